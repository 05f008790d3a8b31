/*
 * Requests a COVID certificate through a multi-step web form that sits behind Clave
 * authentication, filling it with identity data from either the card chip or a software
 * certificate. serviceConection picks the data source from TorsaNor.bSwCertInUse, authenticates,
 * then walks a chain of form posts. Each post's response yields either a javax.faces.ViewState
 * token to send back or a url attribute to follow with a GET. Progress goes out as broadcasts, and
 * errors are rethrown with a user-facing message that is also left in _htmlContent. The file
 * helpers Base64-decode a PDF, copy it into the app's private folder with an "(n)" suffix when the
 * name is taken, and return a temporary copy.
 */
package com.torsanor.servicios;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.util.MiscHelpers;

import com.torsanor.TorsaNor;
import com.torsanor.FileUtils;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.clave.ClaveAuthentication;
import es.gob.torlelor.dniedroid.net.http.clave.ClaveAuthentication.ClaveBean;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient.RequestBuilder;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ServsSanidadCovid extends Servicio_AGE {

	/**
	 * Only RecuperarDatosSW fills these, from the default preferences, using "---" for missing
	 * keys; the chip path leaves them unset.
	 */
	private String motherName, fatherName, birthCountry, municipalityName, provinceName, gender;

/***************************************************************
 * 
 * Constructores
 * 
 ***************************************************************/
	public ServsSanidadCovid(OkHTTPClient okHttpClient, Context m_context, MrtdCard mrtdCard)
	{
		// serviceConection sends every request through okHttpClient, and only this constructor
		// assigns it; sslSocketFactory is cleared here.
		this.okHttpClient = okHttpClient;
		sslSocketFactory = null;
		this.m_context = m_context;
		this.mrtdCard = mrtdCard;
		// The context must be an Activity or this cast throws ClassCastException.
		myActivity = (Activity) m_context;
	}

	/**
	 * This constructor leaves okHttpClient as inherited, so it holds whatever the superclass gives
	 * it.
	 */
	public ServsSanidadCovid(SSLSocketFactory sslSocketFactory, Context m_context, MrtdCard mrtdCard)
	{
		this.sslSocketFactory = sslSocketFactory;
		this.m_context = m_context;
		this.mrtdCard = mrtdCard;
		myActivity = (Activity) m_context;
	}

/***************************************************************
 * 
 * private Method DescargarFichero
 * 
 * decodifica el PDF en Base64, lo guarda en Descargados y
 * devuelve una copia temporal
 * 
 ***************************************************************/
	private File DescargarFichero(InputStream inputStream, String fileName) throws Exception
	{
		// The whole Base64 text is buffered in memory before decoding, so the stream must hold the
		// complete encoded PDF.
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		FileUtils.write(encoded, inputStream);
		// Flag 0 is Base64.DEFAULT, which accepts line breaks in the input.
		byte[] decoded = Base64.decode(encoded.toByteArray(), 0);
		File downloaded = FileUtils.writeDownloadFile(fileName, "pdf", new ByteArrayInputStream(decoded), m_context,
				"Acuse recibo solicitud Certificado Covid EU");
		// The caller's stream is closed here only on success; if an earlier step throws, it stays
		// open.
		inputStream.close();
		// Pauses 1.5 seconds between writing the download file and moving it.
		Thread.sleep(1500L);
		File mainDir = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, 0);
		// fileName is given without an extension because the three-argument MoveFileSource2Dest
		// appends ".pdf" itself.
		String destPath = new File(MiscHelpers.appendFilePath(mainDir, new StringBuilder(), "/Descargados"), fileName).getPath();
		// If the downloaded file does not exist, movedPath is "" and the FileInputStream below
		// throws FileNotFoundException.
		String movedPath = MoveFileSource2Dest(downloaded.getAbsolutePath(), destPath, "pdf");
		// The returned copy lives in the app's external Downloads folder, while the kept file
		// stays in the private folder.
		File tempFile = File.createTempFile("temp", ".pdf", m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
		try (InputStream in = new FileInputStream(new File(movedPath));
				OutputStream out = new FileOutputStream(tempFile)) {
			byte[] buffer = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while (true) {
				int read = in.read(buffer);
				if (read <= 0)
					break;
				out.write(buffer, 0, read);
			}
		}
		return tempFile;
	}

/***************************************************************
 * 
 * private Method DownloadAndOpenFile
 * 
 * mueve el fichero descargado a Descargados y devuelve una
 * copia temporal
 * 
 ***************************************************************/
	private File DownloadAndOpenFile(File file, String startMarker, String endMarker) throws Exception
	{
		File mainDir = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, 0);
		// Builds the private-folder target path from the file's name, then trims a span of it
		// between the two markers.
		String path = new File(MiscHelpers.appendFilePath(mainDir, new StringBuilder(), "/Descargados"), file.getName()).getPath();
		int startIndex = path.indexOf(startMarker);
		// cutStart is just past the first startMarker; if the marker is absent, indexOf gives -1
		// and cutStart becomes the marker length minus 1.
		int cutStart = startMarker.length() + startIndex;
		// cutEnd is one character before the next endMarker found at or after cutStart.
		int cutEnd = path.indexOf(endMarker, cutStart) - 1;
		String destPath = MiscHelpers.appendSubstrings(path, 0, cutStart, new StringBuilder(), cutEnd);
		// The source is the same-named file in external Downloads; this two-argument move copies
		// it without deleting the source.
		String movedPath = MoveFileSource2Dest(m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/"
				+ file.getName(), destPath);
		// As in DescargarFichero, the caller gets a temp copy rather than the stored file.
		File tempFile = File.createTempFile("temp", ".pdf", m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
		try (InputStream in = new FileInputStream(new File(movedPath));
				OutputStream out = new FileOutputStream(tempFile)) {
			byte[] buffer = new byte[1024];
			while (true) {
				int read = in.read(buffer);
				if (read <= 0)
					break;
				out.write(buffer, 0, read);
			}
		}
		return tempFile;
	}

/***************************************************************
 * 
 * private Method MoveFileSource2Dest
 * 
 * copia el fichero origen al destino; si el destino existe
 * añade un sufijo "(n)" al nombre
 * 
 ***************************************************************/
	private String MoveFileSource2Dest(String sourcePath, String destPath) throws Exception
	{
		try {
			File source = new File(sourcePath);
			// A missing source makes the method return "" without creating anything.
			if (source.exists()) {
				File dest = new File(destPath);
				// An existing destination is never overwritten; a free numbered name is searched
				// instead.
				if (dest.exists()) {
					// The destination needs a "." here, else lastIndexOf gives -1, substring
					// throws, and the exception is printed and rethrown.
					String extension = destPath.substring(destPath.lastIndexOf("."));
					String baseName = destPath.substring(0, destPath.lastIndexOf("."));
					int searching = 1;
					int counter = 0;
					while (searching != 0) {
						// Each attempt strips the previous "(n)" and appends the next number. For
						// example, when acuse.pdf exists it tries acuse(1).pdf, then acuse(2).pdf,
						// until one is free.
						counter++;
						if (baseName.contains("("))
							baseName = baseName.substring(0, baseName.indexOf("("));
						baseName = baseName + "(" + counter + ")";
						dest = new File(baseName + extension);
						if (!dest.exists())
							searching = 0;
					}
				}
				// The path is taken before copying, so the return value matches the file written
				// even when a suffix was added.
				String absolutePath = dest.getAbsolutePath();
				// FileOutputStream truncates or creates dest, and try-with-resources closes both
				// streams even if the copy fails.
				try (OutputStream out = new FileOutputStream(dest);
						InputStream in = new FileInputStream(source)) {
					byte[] buffer = new byte[1024];
					while (true) {
						int read = in.read(buffer);
						if (read <= 0)
							break;
						out.write(buffer, 0, read);
					}
				}
				return absolutePath;
			}
			return "";
		} catch (Exception e) {
			// The trace is logged and the same exception is rethrown, so callers still see the
			// failure.
			e.printStackTrace();
			throw e;
		}
	}

/***************************************************************
 * 
 * private Method MoveFileSource2Dest
 * 
 * mueve el fichero origen al destino con la extensión indicada;
 * si el destino existe añade un sufijo "(n)" al nombre
 * 
 ***************************************************************/
	private String MoveFileSource2Dest(String sourcePath, String destPath, String extension) throws Exception
	{
		try {
			File source = new File(sourcePath);
			if (source.exists()) {
				// The extension is added here, so destPath must not already end in it or the name
				// gets a double extension.
				File dest = new File(destPath + "." + extension);
				// Uses the same numbered-suffix search as the two-argument version. Here "(n)"
				// goes before the added extension, so "/d/acuse" with pdf becomes
				// "/d/acuse(1).pdf".
				if (dest.exists()) {
					int searching = 1;
					int counter = 0;
					do {
						counter++;
						if (destPath.contains("("))
							destPath = destPath.substring(0, destPath.indexOf("("));
						String suffix = "(" + counter + ")";
						destPath = destPath + suffix;
						dest = new File(destPath + "." + extension);
						if (!dest.exists())
							searching = 0;
					} while (searching != 0);
				}
				String absolutePath = dest.getAbsolutePath();
				try (InputStream in = new FileInputStream(source);
						OutputStream out = new FileOutputStream(dest)) {
					byte[] buffer = new byte[1024];
					while (true) {
						int read = in.read(buffer);
						if (read <= 0)
							break;
						out.write(buffer, 0, read);
					}
				}
				// The source is deleted only after a full copy, making this a move; a failed
				// delete still returns the new path.
				if (!source.delete())
					m_context.getString(R.string.result_nok_filesystemerror);
				return absolutePath;
			}
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

/***************************************************************
 * 
 * private Method RecuperarDatosDG
 * 
 * leo nombre, número de documento y fecha de nacimiento del chip
 * 
 ***************************************************************/
	private boolean RecuperarDatosDG()
	{
		// cardBirthDateFormat supplies the parser for the chip's date string.
		SimpleDateFormat format = cardBirthDateFormat();
    Date date;
    
		try {
			// Both data groups are read from the card here; any read or parse error drops to the
			// catch and yields false.
			DG1_Dnie DG1ChipFoto = mrtdCard.getDataGroup1();
			DG13 DG13 = mrtdCard.getDataGroup13();
			
			// The name is stored as "Surname, Name", the same field RecuperarDatosSW fills from
			// the certificate CN.
			sData_NOMBRECOMPLETO = DG1ChipFoto.getSurname()+", "+DG1ChipFoto.getName();
			// The document number comes from DG13's personal number, not from DG1.
			sData_NUMDOCUMENTO = DG13.getPersonalNumber();
			
			// birthDate holds the birth date. The chip gives it as yyMMdd, and
			// it is rewritten as dd/MM/yyyy because that is the form sent in
			// fechaNacimientoSol_input. The formatter places a two-digit year within the 100
			// years before the moment it was created.
			date = format.parse(birthDate=DG1ChipFoto.getDateOfBirth());
			SimpleDateFormat form = new SimpleDateFormat("dd/MM/yyyy",Locale.UK);
      
			// With the format noted above, a chip value of 850312 becomes "12/03/1985".
			birthDate=form.format(date);
			
		} catch (Exception e) {
			// serviceConection turns a false result into a read-error exception.
			e.printStackTrace();
			return false;
		}
		return true;
		
	}

/********************************************************************
* 
* SendMessage2Activity
* 
********************************************************************/
  private void SendMessage2Activity(String sMessage2Send, int iPctg2Send)
  {
		// Any receiver registered for this action gets the text in "some_msg" and the percentage
		// in "some_pctg". serviceConection sends 10 through 100.
		Intent intent = new Intent("NfcOperations_broadcast_receiver_intent_filter").
				putExtra("some_msg", sMessage2Send);
		intent.putExtra("some_pctg", iPctg2Send);
		m_context.sendBroadcast(intent);
  }

/***************************************************************
 * 
 * RecuperarDatosSW
 * 
 * leo los datos del certificado software y de las preferencias
 * 
 ***************************************************************/
	@Override
	public boolean RecuperarDatosSW()
	{
		try {
			// The application object must be a MyAppWidgetDNIe, which holds the keystore and the
			// alias of the chosen software certificate.
			String swCertAlias = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getSwCertAlias();
			String subject = ((X509Certificate) ((MyAppWidgetDNIe) m_context.getApplicationContext()).getKeyStore()
					.getCertificate(swCertAlias)).getSubjectDN().toString();
			sData_NOMBRECOMPLETO = subject;
			// These defaults stay in place when the subject has no "CN=".
			sData_NUMDOCUMENTO = "12345678A";
			if (subject.contains("CN=")) {
				int cnIndex = subject.indexOf("CN=");
				// The name runs from after "CN=" to the next " - ". For example, "CN=APELLIDO
				// NOMBRE - 11111111H, C=ES" gives "APELLIDO NOMBRE".
				sData_NOMBRECOMPLETO = subject.substring(cnIndex + 3, subject.indexOf(" - ", cnIndex));
				int separatorIndex = subject.indexOf(" - ");
				// The number runs from after the first " - " to the following comma; in the
				// example above that is "11111111H". A subject without " - " or a comma there
				// throws, and the method returns false.
				sData_NUMDOCUMENTO = subject.substring(separatorIndex + 3, subject.indexOf(",", separatorIndex));
			}
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_context);
			// The default "01/01/2000" is already in the dd/MM/yyyy form the form field expects,
			// matching what RecuperarDatosDG produces.
			birthDate = defaultSharedPreferences.getString("setting_fecha_nacimiento", "01/01/2000");
			motherName = defaultSharedPreferences.getString("setting_nombre_madre", "---");
			fatherName = defaultSharedPreferences.getString("setting_nombre_padre", "---");
			defaultSharedPreferences.getString("setting_nombre_pais_nacim", "---");
			birthCountry = defaultSharedPreferences.getString("setting_nombre_pais_nacim", "---");
			municipalityName = defaultSharedPreferences.getString("setting_catastro_municipioname", "---");
			provinceName = defaultSharedPreferences.getString("setting_catastro_provincia_name", "---");
			gender = defaultSharedPreferences.getString("setting_gender", "---");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
		
/***************************************************************
 * 
 * serviceConection
 * 
 * solicita el certificado COVID en la sede de Sanidad
 * autenticándose con Cl@ve
 * 
 * @throws Exception 
 * 
 ***************************************************************/
	public boolean serviceConection(int iPinBlockState) throws Exception
	{
		int comunidadValue;
		boolean pautaCompleta;
		boolean send2Wallet;
		
		// _htmlContent is cleared first because it carries either the last response or the final
		// error message back to the caller.
		_htmlContent = "";
		
		HashMap<String, String> parameters= new HashMap<>();
		
		try
		{
			// bSwCertInUse is tested twice, so exactly one data source is read. A false result
			// throws a read-error message, which the generic catch below prefixes with the
			// connection-error text.
			if (!TorsaNor.bSwCertInUse)
				if (!RecuperarDatosDG())
					throw new Exception(m_context.getString(R.string.result_nok_readerror));
			if (TorsaNor.bSwCertInUse)
				if (!RecuperarDatosSW())
					throw new Exception(m_context.getString(R.string.result_nok_readerror));
			
			// The cookie handling mode is switched before the first request so that the session
			// cookies for this site are kept across the chain.
			WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_SANIDADCOVID");
		    // Form choices come from the "com.sp.main_preferences" file, while RecuperarDatosSW
		    // reads the default preferences.
		    SharedPreferences prefs = m_context.getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
			String sUrl = "https://cvd.sanidad.gob.es/cvdcovid/cvdcovid-formulario/peticion";
			
			{
				// ClaveAssertion //////////////////////////////////////////////////////////////////
				SendMessage2Activity("Conectando Cl@ve...", 10);
				
				// The first GET returns the page that starts the Clave login, which
				// ClaveAuthentication is built from.
				okHttpClient.setRequest(new RequestBuilder(sUrl));
				_htmlContent=okHttpClient.getStringResponse();
				
				ClaveAuthentication clave = new ClaveAuthentication.Builder(_htmlContent,
      						"name", "redirectForm",m_context)
      						.setHttpClient(okHttpClient).build();	
					
					ClaveBean cBean = clave.doClave();
					// Any Clave result other than HTTP 200 aborts with the session-expired
					// message.
					if (cBean.getResponseCode()!=200)
						throw new Exception(m_context.getString(R.string.result_nok_clavesessionexpired));
					
					Document doc = Jsoup.parse(cBean.getStringResponse(StandardCharsets.UTF_8));
					// Each form post must carry the latest ViewState token, so it is re-read after
					// every response. A missing element makes first() return null, and the
					// NullPointerException goes to the generic catch.
					Element id3 = doc.getElementsByAttributeValue ("name", "javax.faces.ViewState").first();
					String impId3 = id3.val();
	      
        // The region value defaults to 13 and is sent as lugarAdministracion in both the recovery
        // and vaccination branches.
        comunidadValue = prefs.getInt("setting_covid_comunidad_value", 13);
				prefs.getBoolean("setting_covid_tipo_vacu", false);
        // The recovery type first needs a change event on tipoCertificado so the server re-renders
        // the panel before the real submit.
        if (prefs.getBoolean("setting_covid_tipo_recu", false))
				{
					parameters.clear();
					parameters.put("j_idt18", "j_idt18");
					parameters.put("j_idt18:tipoCertificado", "recu");
					parameters.put("j_idt18:lugarAdministracion", String.valueOf(comunidadValue));
					pautaCompleta = prefs.getBoolean("setting_covid_pautacompleta", false);
					parameters.put("j_idt18:dosisAdministrada", pautaCompleta ? "SI" : "NO");
					parameters.put("javax.faces.ViewState", impId3);
					parameters.put("javax.faces.source", "j_idt18:tipoCertificado");
					parameters.put("javax.faces.partial.event", "change");
					parameters.put("javax.faces.partial.execute", "j_idt18:tipoCertificado");
					parameters.put("javax.faces.partial.render", "panelVacu");
					parameters.put("javax.faces.behavior.event", "valueChange");
					parameters.put("javax.faces.partial.ajax", "true");
					okHttpClient.setRequest(new RequestBuilder("https://cvd.sanidad.gob.es/cvdcovid/cvdcovid-formulario/sede.xhtml").setParams(parameters));
					_htmlContent=okHttpClient.getStringResponse();

          doc = Jsoup.parse(_htmlContent);
          // Partial responses carry the new token in the element with this id rather than in an
          // input named javax.faces.ViewState.
          id3 = doc.getElementsByAttributeValue("id", "j_id1:javax.faces.ViewState:0").first();
          impId3 = id3.val();
				}

        // This is the submit for step one; tipoCertificado is "recu" or "vacu" from the same
        // preference, and dosisAdministrada is SI or NO.
        parameters.clear();
				parameters.put("javax.faces.partial.ajax", "true");
				parameters.put("javax.faces.source", "j_idt18:j_idt53");
				parameters.put("javax.faces.partial.execute", "@all");
				parameters.put("javax.faces.partial.render", "j_idt18");
				parameters.put("j_idt18:j_idt53", "j_idt18:j_idt53");
				parameters.put("j_idt18", "j_idt18");
				parameters.put("j_idt18:tipoCertificado", prefs.getBoolean("setting_covid_tipo_recu", false) ? "recu" : "vacu");
				parameters.put("j_idt18:lugarAdministracion", String.valueOf(comunidadValue));
        pautaCompleta = prefs.getBoolean("setting_covid_pautacompleta", false);
        parameters.put("j_idt18:dosisAdministrada", pautaCompleta ? "SI" : "NO");
				parameters.put("javax.faces.ViewState", impId3);
				okHttpClient.setRequest(new RequestBuilder("https://cvd.sanidad.gob.es/cvdcovid/cvdcovid-formulario/sede.xhtml").setParams(parameters));
				_htmlContent=okHttpClient.getStringResponse();
				
				doc = Jsoup.parse(_htmlContent);
				// After each submit the server answers with an element carrying a url attribute;
				// the site host is prepended and the page is fetched with a GET.
				Element id1 = doc.getElementsByAttribute("url").first();
				sUrl = "https://cvd.sanidad.gob.es"+id1.attr("url");
				okHttpClient.setRequest(new RequestBuilder(sUrl));
				_htmlContent=okHttpClient.getStringResponse();
	
				// From here the pattern repeats: post step, follow url, read the new ViewState,
				// report progress.
				SendMessage2Activity("Paso 1/5...", 25);
				doc = Jsoup.parse(_htmlContent);
				Element id2 = doc.getElementsByAttributeValue ("name", "javax.faces.ViewState").first();
				impId3 = id2.val();

        parameters.clear();
        parameters.put("javax.faces.partial.ajax", "true");
        parameters.put("javax.faces.source", "j_idt18:j_idt67");
        parameters.put("javax.faces.partial.execute", "@all");
        parameters.put("j_idt18:j_idt67", "j_idt18:j_idt67");
        parameters.put("j_idt18", "j_idt18");
        // Step two selects "propia" in radio1.
        parameters.put("j_idt18:radio1", "propia");
        parameters.put("javax.faces.ViewState", impId3);
        okHttpClient.setRequest(new RequestBuilder("https://cvd.sanidad.gob.es/cvdcovid/cvdcovid-formulario/sede.xhtml").setParams(parameters));
        _htmlContent=okHttpClient.getStringResponse();

        doc = Jsoup.parse(_htmlContent);
        id1 = doc.getElementsByAttribute("url").first();
        sUrl = "https://cvd.sanidad.gob.es"+id1.attr("url");
        okHttpClient.setRequest(new RequestBuilder(sUrl));
        _htmlContent=okHttpClient.getStringResponse();

        SendMessage2Activity("Paso 2/5...", 40);
        doc = Jsoup.parse(_htmlContent);
        id2 = doc.getElementsByAttributeValue ("name", "javax.faces.ViewState").first();
        impId3 = id2.val();

				parameters.clear();
				parameters.put("javax.faces.partial.ajax", "true");
				parameters.put("javax.faces.source", "j_idt18:j_idt118");
				parameters.put("javax.faces.partial.execute", "@all");
				parameters.put("javax.faces.partial.render", "j_idt18");
				parameters.put("j_idt18:j_idt118", "j_idt18:j_idt118");
				parameters.put("j_idt18", "j_idt18");
				// birthDate must be dd/MM/yyyy here, as produced by either RecuperarDatosDG or the
				// preference default.
				parameters.put("j_idt18:fechaNacimientoSol_input", birthDate);				
				// The region is sent as "-1" and the regional id left empty, so the request relies
				// on the birth date and the authenticated identity.
				parameters.put("j_idt18:comunidadAutonomaSol", "-1");
				parameters.put("j_idt18:cipAutonomicoSol", "");
				parameters.put("javax.faces.ViewState", impId3);
				okHttpClient.setRequest(new RequestBuilder("https://cvd.sanidad.gob.es/cvdcovid/cvdcovid-formulario/sede.xhtml").setParams(parameters));
				_htmlContent=okHttpClient.getStringResponse();

				doc = Jsoup.parse(_htmlContent);
                id1 = doc.getElementsByAttribute("url").first();
                sUrl = "https://cvd.sanidad.gob.es"+id1.attr("url");
                okHttpClient.setRequest(new RequestBuilder(sUrl));
                _htmlContent=okHttpClient.getStringResponse();

                SendMessage2Activity("Paso 3/5...", 55);
                doc = Jsoup.parse(_htmlContent);
                impId3 = doc.getElementsByAttributeValue ("name", "javax.faces.ViewState").first().val();

                // Wallet delivery defaults to on when the preference is absent.
                send2Wallet = prefs.getBoolean("setting_covid_send2wallet", true);
                // Ticking checkPKPass sends a click event first so the server renders the wallet
                // fields and returns a new ViewState.
                if (send2Wallet) {
                  parameters.clear();
                  parameters.put("j_idt18", "j_idt18");
                  parameters.put("j_idt18:email", prefs.getString("setting_covid_email", ""));
                  parameters.put("j_idt18:confirmEmail", prefs.getString("setting_covid_email", ""));
                  parameters.put("j_idt18:checkPKPass", "on");
                  parameters.put("javax.faces.ViewState", impId3);
                  parameters.put("javax.faces.source", "j_idt18:checkPKPass");
                  parameters.put("javax.faces.partial.event", "click");
                  parameters.put("javax.faces.partial.execute", "j_idt18:checkPKPass");
                  parameters.put("javax.faces.partial.render", "j_idt18:panelPkpassData");
                  parameters.put("javax.faces.behavior.event", "valueChange");
                  parameters.put("javax.faces.partial.ajax", "true");
                  okHttpClient.setRequest(new RequestBuilder("https://cvd.sanidad.gob.es/cvdcovid/cvdcovid-formulario/sede.xhtml").setParams(parameters));
                  _htmlContent = okHttpClient.getStringResponse();

                  doc = Jsoup.parse(_htmlContent);
                  id2 = doc.getElementsByAttributeValue ("id", "j_id1:javax.faces.ViewState:0").first();
                  impId3 = id2.val();
                }

                // Step four submits the email twice, as address and confirmation, both from the
                // same preference (empty by default).
                parameters.clear();
				parameters.put("javax.faces.partial.ajax", "true");
				parameters.put("javax.faces.source", "j_idt18:j_idt173");
				parameters.put("javax.faces.partial.execute", "@all");
				parameters.put("javax.faces.partial.render", "j_idt18");
				parameters.put("j_idt18:j_idt173", "j_idt18:j_idt173");
				parameters.put("j_idt18", "j_idt18");
				parameters.put("j_idt18:email", prefs.getString("setting_covid_email", ""));
				parameters.put("j_idt18:confirmEmail", prefs.getString("setting_covid_email", ""));
				if (send2Wallet)
        {
          boolean useWalletEsp;
          useWalletEsp = prefs.getBoolean("setting_covid_wallet_esp", true);
          parameters.put("j_idt18:checkPKPass", "on");
          // The wallet language is ES when setting_covid_wallet_esp is true or absent, else EN.
          parameters.put("j_idt18:idioma", useWalletEsp ? "ES" : "EN");
          parameters.put("j_idt18:telefonoPkpass", prefs.getString("setting_covid_telefono_wallet", ""));
        }
        parameters.put("javax.faces.ViewState", impId3);
        okHttpClient.setRequest(new RequestBuilder("https://cvd.sanidad.gob.es/cvdcovid/cvdcovid-formulario/sede.xhtml").setParams(parameters));
        _htmlContent=okHttpClient.getStringResponse();

        doc = Jsoup.parse(_htmlContent);
        id1 = doc.getElementsByAttribute("url").first();

				sUrl = "https://cvd.sanidad.gob.es"+id1.attr("url");


                okHttpClient.setRequest(new RequestBuilder(sUrl));
                _htmlContent=okHttpClient.getStringResponse();

                SendMessage2Activity("Paso 4/5...", 70);
                doc = Jsoup.parse(_htmlContent);
                impId3 = doc.getElementsByAttributeValue ("name", "javax.faces.ViewState").first().val();

				// The last submit posts only the button and ViewState.
				parameters.clear();
				parameters.put("javax.faces.partial.ajax", "true");
				parameters.put("javax.faces.source", "j_idt18:j_idt181");
				parameters.put("javax.faces.partial.execute", "@all");
				parameters.put("j_idt18:j_idt181", "j_idt18:j_idt181");
				parameters.put("j_idt18", "j_idt18");
				parameters.put("javax.faces.ViewState", impId3);
				okHttpClient.setRequest(new RequestBuilder("https://cvd.sanidad.gob.es/cvdcovid/cvdcovid-formulario/sede.xhtml").setParams(parameters));
				_htmlContent=okHttpClient.getStringResponse();


				doc = Jsoup.parse(_htmlContent);
				id1 = doc.getElementsByAttribute("url").first();

				sUrl = "https://cvd.sanidad.gob.es"+id1.attr("url");
                okHttpClient.setRequest(new RequestBuilder(sUrl));

				// The response of the final redirect is not kept; reaching this point without an
				// exception is what counts as success.
				okHttpClient.getStringResponse();
				SendMessage2Activity("Paso 5/5...", 85);				

				((MyAppWidgetDNIe) m_context.getApplicationContext()).setTipoConsulta(0);
				// The only normal exit reports 100% and returns true; every failure leaves by an
				// exception.
				SendMessage2Activity("Operación completada", 100);				
			}		

		}
		catch (CertificateExpiredException e) {
			// Each specific catch stores a user-facing message in _htmlContent and rethrows the
			// same exception type with that message, so callers can branch on the type.
			_htmlContent = m_context.getString(R.string.result_nok_cert_expired);
			throw new CertificateExpiredException(_htmlContent);
		}
		catch (SignatureException | SSLHandshakeException e) {
			// A SignatureException is also rethrown as SSLHandshakeException, so callers see both
			// as an expired service session.
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException(_htmlContent);
		}
		catch(UnknownHostException  e){
			_htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
			throw new UnknownHostException(_htmlContent);
		}
		catch (SSLPeerUnverifiedException e){
			_htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
			throw new SSLPeerUnverifiedException(_htmlContent);
		}
		catch(SocketTimeoutException ste){
			_htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
			throw new SocketTimeoutException(_htmlContent);
		
		} catch (Exception e) {
			// Any other exception, including the read-error and Clave exceptions thrown above,
			// ends up here.
			e.printStackTrace();
			_htmlContent = "Error en la conexión con el servidor.";
			// When the exception has a message, it is appended after a newline; otherwise the
			// generic SSL text is appended without a separator.
			if (e.getMessage()!=null)
			{
				StringBuilder addException = MiscHelpers.newStringBuilderFrom("\n");
				_htmlContent = _htmlContent + MiscHelpers.appendExceptionText(e, addException);
			}
			else
				_htmlContent = _htmlContent + "No se ha podido realizar la conexión SSL.";
			
			// The rethrown plain Exception drops the original type and stack trace and keeps only
			// the combined message.
			throw new Exception(_htmlContent);
		}			
		
		// Reached only after step five, since every catch path rethrows.
		return true;
	}

}
