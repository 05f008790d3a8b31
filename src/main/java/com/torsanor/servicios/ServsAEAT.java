/*
 * Fetches a holder's tax data pages and PDF documents from the tax agency's web services, choosing
 * the request sequence in serviceConection by a numeric document id. Before any request it fills
 * the inherited identity fields, sData_NOMBRECOMPLETO and sData_NUMDOCUMENTO, either from the DNIe
 * data group or from the subject DN of a software certificate, depending on TorsaNor.bSwCertInUse.
 * HTML answers are parsed with HTMLParser into jsoup Documents, unwanted elements are removed, and
 * the reduced HTML is stored in the inherited _htmlContent and returned. PDF cases instead save
 * the download, move it into the app's private folder, copy it to a temp file kept in
 * temporalFile, and report progress through broadcasts.
 */
package com.torsanor.servicios;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import app.util.MiscHelpers;

import com.torsanor.TorsaNor;
import com.torsanor.FileUtils;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Clase que implementa todos los accesos a la AEAT (Agencia Estatal de Administracion Tributaria)
 */
public class ServsAEAT extends Servicio_AGE {
	
	/**
	 * DNIe card handle, read only by RecuperarDatosDG, which runs only when no software
	 * certificate is in use; it may be null when the software certificate path is taken.
	 */
	private final MrtdCard m_mrtdCardInfo;

	/**
	 * Constructor
	 * @param okh Cliente HTTP utilizado para las conexiones
	 * @param cts Contexto de la aplicacion
	 * @param mrtd Objeto con la informacion del DNIE (cuando se usa cerficado de hardware)
	 */
	public ServsAEAT(OkHTTPClient okh, Context cts, MrtdCard mrtd)	{

		// Each instance gets one transport: this constructor keeps the OkHttp client and clears
		// the socket factory, and the other constructor does the reverse.
		okHttpClient = okh;
		sslSocketFactory = null;
		m_context = cts;
		m_mrtdCardInfo = mrtd;
		
	}
	
	/**
	 * Constructor
	 * @param sslsf Socket factory utilizado para las conexiones
	 * @param cts Contexto de la aplicacion
	 * @param mrtd Objeto con la informacion del DNIE (cuando se usa cerficado de hardware)
	 */
	public ServsAEAT(SSLSocketFactory sslsf, Context cts, MrtdCard mrtd)	{

		// Mirror of the first constructor: the socket factory is kept and the OkHttp client is
		// cleared.
		okHttpClient = null;
		sslSocketFactory = sslsf;
		m_context = cts;
		m_mrtdCardInfo = mrtd;
		
	}
	
	/**
	 * Recupera los datos de filiacion del usuario desde el DNIE (cuando se utiliza certificado de hardware)
	 */
	private boolean RecuperarDatosDG() {

		// Starts true and turns false only when an exception is caught below, so the caller only
		// learns success or failure, never the cause.
		boolean bOk = true;
		
		try {
			
			// Reads data group 1 from the card; a null card handle or any read failure throws and
			// ends up in the catch, which returns false.
			DG1_Dnie mrz = m_mrtdCardInfo.getDataGroup1();
			
			// The full name is the surname, a space, then the given name; the document number
			// comes from the optional-data field of the same data group.
			sData_NOMBRECOMPLETO = mrz.getSurname() + " " + mrz.getName();
    		sData_NUMDOCUMENTO = mrz.getOptData();
			
		} catch (Exception e) { bOk = false; e.printStackTrace(); }
		
		return bOk;		
		
	}
	
	/**
	 * Recupera los datos de filiacion del usuario desde el certificado de software
	 */
	@Override
	public boolean RecuperarDatosSW() {
		
		// Same contract as RecuperarDatosDG: true unless something in the block throws.
		boolean bOk = true;
		
		try {
			
			// The application object must be a MyAppWidgetDNIe; otherwise the cast throws and the
			// method returns false.
			String swCertAlias = ((MyAppWidgetDNIe)m_context.getApplicationContext()).getSwCertAlias();
				
			// The certificate is looked up by alias in the application's key store; a missing
			// alias yields null, and the next line then throws and the method returns false.
			X509Certificate x509 = (X509Certificate) ((MyAppWidgetDNIe)m_context.getApplicationContext()).getKeyStore().getCertificate(swCertAlias);
			
			// The subject DN in string form is the only source of the name and document number
			// below.
			String dn = x509.getSubjectDN().toString();
    		
			// Defaults that stay in place when the DN has no "CN=" part: the whole DN as the name
			// and the fixed number on the next line.
			sData_NOMBRECOMPLETO = dn;
    		sData_NUMDOCUMENTO = "12345678A";
    		
    		if (dn.contains("CN=")) {

    			// The name runs from just after "CN=" up to the first " - " that follows it; for
    			// "CN=SURNAME NAME - 11111111H,C=ES" it becomes "SURNAME NAME". If no " - "
    			// follows, indexOf returns -1, substring throws and the method returns false.
    			sData_NOMBRECOMPLETO = dn.substring(dn.indexOf("CN=")+3, dn.indexOf(" - ", dn.indexOf("CN=")));
    			// The number runs from just after the first " - " in the DN up to the next comma;
    			// in the example above this gives "11111111H". A DN with no comma after it throws
    			// and yields false.
    			sData_NUMDOCUMENTO = dn.substring(dn.indexOf(" - ")+3, dn.indexOf(",", dn.indexOf(" - ")));
    			
    		}
			
		} catch (Exception e) { bOk = false; e.printStackTrace(); }
		
		return bOk;
		
	}
	
	/**
     * Mueve un archivo (descargado previamente) a la ruta de la carpeta de descargas indicada
     * @param sFilePathOrigen Nombre y ruta completa del fichero a mover
     * @param sFilePathDestino Ruta completa del destino del fichero
     * @return Nombre completo (con ruta) del fichero descargado
     * @throws Exception Cualquier excepcion
     */
	private String MoveFileSource2Dest(String sFilePathOrigen, String sFilePathDestino) throws Exception {
		
		// Result path: the absolute path of the copy, or an empty string when the source file does
		// not exist.
		String sNewFileName;
		OutputStream outputStream;
		
		try {
			
			File origenfile = new File(sFilePathOrigen);
			
			// When the source is missing, the destination is left untouched and the empty string
			// is returned without an exception.
			if (origenfile.exists()) {
				
				File filedestino = new File(sFilePathDestino);
				
				// If the destination name is taken, a free name is found by adding a counter in
				// brackets before the extension.
				if (filedestino.exists()) {
					
					boolean bFind=true;
					int iVeces=0;
					String sFileNameWithoutExtension;
					String sExtension;
					
					// The extension keeps its dot; a destination path with no dot gives index -1,
					// substring throws, and the catch rethrows.
					sExtension = sFilePathDestino.substring(sFilePathDestino.lastIndexOf("."));
					sFileNameWithoutExtension = sFilePathDestino.substring(0, sFilePathDestino.lastIndexOf("."));
					
					// Counter loop: for an existing "/x/Mod.pdf" it tries "/x/Mod(1).pdf", then
					// "/x/Mod(2).pdf", and so on until a name does not exist.
					while (bFind) {
						
						iVeces++;
						
						// Everything from the first "(" in the whole path is cut before the new
						// counter is added, so "Mod(1)" becomes "Mod(2)" rather than "Mod(1)(2)".
						if (sFileNameWithoutExtension.contains("(")) sFileNameWithoutExtension = sFileNameWithoutExtension.substring(0, sFileNameWithoutExtension.indexOf("("));
			    		
						sFileNameWithoutExtension += "(" + String.valueOf(iVeces) + ")";
			    		sNewFileName = sFileNameWithoutExtension + sExtension;
						
						// The loop stops at the first candidate that does not exist; filedestino
						// then points to that free name.
						filedestino = new File(sNewFileName);
			    		
						if (!filedestino.exists()) {
							
							bFind = false;
							
						}
						
			    	}
					
		    		// Streams are closed in finally blocks, on success and on error alike.
		    		outputStream = new FileOutputStream(filedestino); 
		    		try {
		    		// The input stream is opened inside the output stream's try, so each stream is
		    		// closed by its own finally, even when the copy fails.
		    		InputStream in = new FileInputStream(origenfile);
		    		try {
		    		
		    		// The result is set before copying, so it already holds the new absolute path;
		    		// on failure the catch replaces it with an empty string before rethrowing.
		    		sNewFileName = filedestino.getAbsolutePath();
		            
		            byte[] buf = new byte[1024];
		            int len;
		            // Copies in 1024-byte chunks until read returns -1 at end of stream; an empty
		            // source gives an empty destination.
		            while ((len = in.read(buf)) > 0) {
		                outputStream.write(buf, 0, len);
		            }
		            
		            } finally { in.close(); }
		            } finally { outputStream.close(); }
					
				} else {
					
					// Free destination: the copy goes straight to the requested path, with the
					// same stream handling as the branch above.
					outputStream = new FileOutputStream(filedestino); 
		    		try {
		    		InputStream in = new FileInputStream(origenfile);
		    		try {
		    		
		    		sNewFileName = filedestino.getAbsolutePath();
		            
		            byte[] buf = new byte[1024];
		            int len;
		            while ((len = in.read(buf)) > 0) {
		                outputStream.write(buf, 0, len);
		            }
		            
		            } finally { in.close(); }
		            } finally { outputStream.close(); }
					
				}
		        
				// The source is deleted only after both streams are closed; if deletion fails, a
				// localized error is thrown and the finished copy stays at the destination.
				if (!origenfile.delete()) throw new Exception(m_context.getString(R.string.result_nok_description));
				
			} else { sNewFileName=""; }
			
		} catch (Exception e) { sNewFileName=""; e.printStackTrace(); throw e;}
	
		return sNewFileName;
		
	}
	
	/**
	 * Descarga documento PDF y lo copia al directorio indicado
	 * @param file Fichero con la informacion del archivo
	 * @param sStrInicialedt String utilizado para eliminar de la ruta completa
	 * @param sSufijoOriginal String utilizado para eliminar de la ruta completa
	 * @return Nombre completo del fichero
	 * @throws Exception Cualquier excepcion
	 */
	private File DownloadAndOpenFile(File file, String sStrInicialedt, String sSufijoOriginal) throws Exception {
		
		String sNewFileName;
		
		// getDir returns the app's private folder with the main-folder name, and creates it if it
		// does not exist.
		File fLocalPath = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);
		// The target is the downloaded file's name inside the "/Descargados" subfolder of that
		// private folder, joined by MiscHelpers.appendFilePath.
		File fNewFileName = new File(MiscHelpers.appendFilePath(fLocalPath, new StringBuilder(), "/Descargados"), file.getName());
		String sFilePathDest =  fNewFileName.getPath();
		
		// Finds where the caller's base name (for example the Mod100 or JustificanteDatos name)
		// starts in the target path; the cut points on the next line are measured from it.
		int ipos = sFilePathDest.indexOf(sStrInicialedt);
		// MiscHelpers.appendSubstrings builds the new target name from the path using two cut
		// points: the end of sStrInicialedt and one character before the next sSufijoOriginal,
		// which for "name.pdf" is the position of the dot.
		sNewFileName = MiscHelpers.appendSubstrings(sFilePathDest, 0, ipos+sStrInicialedt.length(), new StringBuilder(), sFilePathDest.indexOf(sSufijoOriginal, ipos+sStrInicialedt.length())-1);
		
		// The downloaded file is taken from the app's external Downloads folder under the same
		// file name.
		String sFilePathOrigen = m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + file.getName();
		// If the source is missing, the move returns an empty path, and opening it on the next
		// steps throws.
		sNewFileName = MoveFileSource2Dest(sFilePathOrigen, sNewFileName);
		
		// The temp file ("temp…pdf" in the external Downloads folder) is what the caller keeps;
		// the moved copy in the private folder stays where it is.
		File fFinal = File.createTempFile("temp", ".pdf", m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));

		// Same chunked copy as in MoveFileSource2Dest, with each stream closed in its own finally.
		InputStream in = new FileInputStream(new File(sNewFileName));
		try {
		OutputStream out = new FileOutputStream(fFinal); 
		try {
        
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        } finally { out.close(); }
		} finally { in.close(); }
		
		return fFinal;
		
	}
        
    /**
     * Envia un mensaje a la vista (Activity) para actualizar el estado de la descarga en la interfaz de la app
     * @param message Mensaje que se mostrara en la vista
     * @param percentage Porcentaje de progreso que se mostrara en la vista
     */
	private void SendMessage2Activity(String message, int percentage) {
		
		// Receivers registered for this action string get the text under "some_msg" and the
		// progress under "some_pctg".
		Intent intent = new Intent("NfcOperations_broadcast_receiver_intent_filter")
        // Adds data to the Intent
        .putExtra("some_msg", message);
		intent.putExtra("some_pctg", percentage);
        // sendBroadcast returns at once without waiting for the receivers, so progress updates
        // never block the download sequence.
        m_context.sendBroadcast(intent);
		
	}

	/**
     * Obtiene informacion sobre las declaraciones y datos fiscales de la AEAT
     * @param iIdDocumento: Identificador del documento a consultar
     * @return Contenido HTML resultante de la consulta
     */
    public String serviceConection(int iIdDocumento) throws Exception {
    	
    	// Set only by the PDF cases (147 and 153) and then passed on to DownloadAndOpenFile.
    	File fPdf;
		Elements e;
		// Filled by the form-based cases from a hidden form field on the first page and sent back
		// in the POST that follows.
		String sNIF="";
		int iStartValor, iEndValor;
		HTMLParser parser;
		Document document;
		
		// Form fields for the POSTs and extra request headers (a Referer) for the cases that need
		// them; each case clears them before use.
		HashMap<String,String> htPost = new HashMap<String,String>();
		HashMap<String,String> headerProperties = new HashMap<String,String>();
		
		try {

			// Because of short-circuit evaluation, only one reader runs: RecuperarDatosSW with a
			// software certificate, otherwise RecuperarDatosDG. A failure throws the read-error
			// message, and the generic catch at the end wraps it.
			if ((!TorsaNor.bSwCertInUse && !RecuperarDatosDG()) || (TorsaNor.bSwCertInUse && !RecuperarDatosSW())) throw new Exception(m_context.getString(R.string.result_nok_readerror));
			
			// Set before the first request, so every fetch in this call runs under this site
			// handling.
			WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_AEAT");
			
			// ACCEDO AL PROVEEDOR AEAT
			SendMessage2Activity("Conectando con AEAT...", 25);
			
			parser = new HTMLParser(m_context);
			// Landing page fetched first; each known case overwrites _htmlContent, but for an
			// unknown id this HTML is what the method returns.
			_htmlContent = fetchString("https://www.agenciatributaria.es/AEAT.internet/Renta.shtml");
			
			// Ids with no case fall to default and make no further request.
			switch (iIdDocumento) {
        	
				// Two-step form flow: a GET returns a form holding the NIF, then a POST with that
				// NIF and the fixed fields returns the data page, which is then trimmed.
				case 145: // Datos fiscales 2017
					
					SendMessage2Activity("Descargando datos fiscales...", 50);
					
					// The first response is kept in both the parser and _htmlContent, so the raw
					// form page is the content until the POST replaces it.
					parser.setContent(fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/DFPA-D172/SvVisDF17Net", null, null));
        			_htmlContent = parser.getContent();
					
        			document = (Document)parser.getDocument();
    			    
					// OBTENGO EL CAMPO NIF
					e = document.getElementsByAttributeValue("name", "nif");
					// Without a "nif" field the sequence cannot continue; the exception message is
					// later wrapped by the generic catch.
					if (!e.isEmpty()) {
						
						sNIF = e.first().val();
						
					} else {
						
						throw new Exception("No se han podido descargar los datos solicitados");
						
					}
    			    
					// Fields replayed from the form; this endpoint's action key is "CAB-accion",
					// while the later data cases use "accion".
					htPost.clear();
					htPost.put("CAB-accion", "iravalidar");
					htPost.put("ejf", "2017");
					htPost.put("idbotonaceptar", "Acceder");
					htPost.put("idi", "ES");
					htPost.put("nif", sNIF);
					
					_htmlContent = fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/DFPA-D172/SvVisDF17Net", htPost, null);
					
					// isLastResponseError reports on the POST just made; the ConnectException is
					// not caught on its own and ends up wrapped by the generic catch.
					if (isLastResponseError()) {
						
						throw new ConnectException(m_context.getString(R.string.result_nok_connectionerror));
						
					}
					
					parser.setContent(_htmlContent);
					
					document = ((Document)parser.getDocument());
					
					// Quitamos las notas del pie
					e = document.getElementsByClass("filaTotal");
					// Removes total rows whose HTML contains "nota:" in any letter case; other
					// total rows stay.
					for (Element v : e) {
						
						if (v.toString().toLowerCase().contains("nota:")) {

							v.remove();
							
						}
						
					}
					
					// Quitamos los Datos identificativos y Domicilio fiscal
					e = document.getElementsByClass("seccionSalida");
					// A section is removed only when its whole text equals one of the two titles,
					// ignoring case; sections with any extra text stay.
					for (Element v : e) {
						
						if (v.text().equalsIgnoreCase("DATOS IDENTIFICATIVOS") || v.text().equalsIgnoreCase("DOMICILIO FISCAL")) {

							v.remove();
							
						}
						
					}
					
					// Quitamos el titular de la sección correspondiente
					e = document.getElementsByClass("conborde");
					// Every element with class "conborde" is removed, with no condition.
					for (Element v : e) {
						
						v.remove();
						
					}
					
					// Quitamos las notas de información
					e = document.getElementsByClass("AEAT_form lista_espaciada");
					// Same "nota:" filter as above, applied to elements matched by this class
					// string.
					for (Element v : e) {
						
						if (v.toString().toLowerCase().contains("nota:")) {

							v.remove();
							
						}
						
					}
					
					// The trimmed page is serialized back to HTML, and this becomes the method's
					// result for this case.
					_htmlContent = document.html();
					
					break;
					
				// Same GET and POST as case 145, but the filtering is reversed: only the
				// identification and fiscal address sections are kept.
				case 146: // Datos censales 2017
					
					SendMessage2Activity("Descargando datos censales...", 50);
					
					parser.setContent(fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/DFPA-D172/SvVisDF17Net", null, null));
        			_htmlContent = parser.getContent();
					
        			document = (Document)parser.getDocument();
    			    
					// OBTENGO EL CAMPO NIF
					e = document.getElementsByAttributeValue("name", "nif");
					if (!e.isEmpty()) {
						
						sNIF = e.first().val();
						
					} else {
						
						throw new Exception("No se han podido descargar los datos solicitados");
						
					}
    			    
					htPost.clear();
					htPost.put("CAB-accion", "iravalidar");
					htPost.put("ejf", "2017");
					htPost.put("idbotonaceptar", "Acceder");
					htPost.put("idi", "ES");
					htPost.put("nif", sNIF);
					
					// The POST response is parsed directly, and _htmlContent still holds the first
					// form page until it is replaced at the end of the case.
					parser.setContent(fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/DFPA-D172/SvVisDF17Net", htPost, null));
					
					document = ((Document)parser.getDocument());
					
					// Quitamos el titular de la sección correspondiente
					if (document.getElementById("TablaRta") != null) document.getElementById("TablaRta").remove();
					// Each table is removed only if it exists, so a missing id is skipped instead
					// of causing a null dereference.
					if (document.getElementById("TablaPh") != null) document.getElementById("TablaPh").remove();
					if (document.getElementById("TablaCb0") != null) document.getElementById("TablaCb0").remove();
					if (document.getElementById("TablaUr") != null) document.getElementById("TablaUr").remove();
					
					// Dejamos solo los Datos identificativos y el Domicilio fiscal
					e = document.getElementsByClass("seccionSalida");
					for (Element v : e) {
						
						// Keeps a section only if its text is exactly one of the two titles,
						// ignoring case; every other section is removed.
						if (!v.text().equalsIgnoreCase("DATOS IDENTIFICATIVOS") && !v.text().equalsIgnoreCase("DOMICILIO FISCAL")) {
	
							v.remove();
							
						}
						
					}
					
					// Quitamos las notas del pie
					e = document.getElementsByClass("filaTotal");
					for (Element v : e) {
						
						if (v.toString().toLowerCase().contains("nota:")) {

							v.remove();
							
						}
						
					}
					
					// Quitamos las notas de información
					e = document.getElementsByClass("AEAT_form lista_espaciada");
					for (Element v : e) {
						
						if (v.toString().toLowerCase().contains("nota:")) {

							v.remove();
							
						}
						
					}
					
					_htmlContent = document.html();
					
					break;
					
				// Lists returns filed in a previous year, follows the result's pop-up link, and
				// downloads the PDF that page points to.
				case 147: // Modelo 100 de un ejercicio anterior
					
	        		SendMessage2Activity("Solicitando datos...", 45);
					
	        		// OBTENGO EL NIF PARA PASARSELO LUEGO A LA URL
	        		parser.setContent(fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/SCEJ-MANT/SvqueryEDOV?MODELO=100&EJERCICIO=-2", null, null));
					
					// The first query page is used only to read the NIF for the search URL built
					// below.
					document = (Document)parser.getDocument();
					
					// Saco el NIF
					e = document.getElementsByAttributeValue("name", "FNIFOBLIGADO");
					// Here the NIF comes from the "FNIFOBLIGADO" field rather than "nif".
					if (!e.isEmpty()) {
						
						sNIF = e.first().val();
						
					} else {
						
						throw new Exception("No se han podido descargar los datos solicitados");
						
					}
    			    
					// Search URL template with two placeholders, filled in with the NIF here and
					// the year on the lines below.
					String sUrlModelo100Final = ("https://www1.agenciatributaria.gob.es/wlpl/SCEJ-MANT/SvqueryEDOV"
							+ "?FNIFOBLIGADO=###VAR_NIF###&FNOMBRE=&MODELO=100&FEJERCICIO=###VAR_ANYOFISCAL###&FPERIODO=&FFECHADESDE=&FFECHAHASTA=&HORADESDE=00&MINDESDE=00&SEGDESDE=00&HORAHASTA=23&MINHASTA=59&SEGHASTA=59&CLASGTE=20/0/&QUE_MODO=NORMAL&ESTADO_COLS=1&NUM_RESULTADOS_RS=0&VEZ=BUSCAR1&COLUMNA_ORDEN=&MODO_ORDEN=&checkColExpediente=1&checkColPeriodo=1&checkColFecha_y_hora_de_presentaci%F3n=1&checkColObtenci%F3n_de_Justificante=1&checkColDescarga_fichero_presentado=1")
							.replace("###VAR_NIF###", sNIF);
        			
					// The year comes from the application object, not from the document id.
					int iAnyo = ((MyAppWidgetDNIe)m_context.getApplicationContext()).getAnyoConsulta();
        	        sUrlModelo100Final = sUrlModelo100Final.replace("###VAR_ANYOFISCAL###", String.valueOf(iAnyo));
        	        
        	        SendMessage2Activity("Descargando renta...", 65);
        	        
        	        // Download base name: for year Y and NIF N it becomes "Mod100_EJERCY_N";
        	        // DownloadAndOpenFile later finds this name in the path to build the final
        	        // name.
        	        String sNombreFichero = "Mod100_EJERC###VAR_ANYOFISCAL###_###VAR_NIF###";
        	        sNombreFichero = sNombreFichero.replace("###VAR_ANYOFISCAL###", String.valueOf(iAnyo));
        	        sNombreFichero = sNombreFichero.replace("###VAR_NIF###", sNIF);
        	        
        	        // The search is sent as a POST to the full URL, query string included.
        	        _htmlContent = fetchStringWithMethod(sUrlModelo100Final, "POST");
        	        
        	        // Unescaping "&quot;" lets the plain-quote marker below match the onclick
        	        // attribute in the result.
        	        _htmlContent = _htmlContent.replace("&quot;", "\"");
        	        // The first "window.open('" in the page marks the link to the filed return; if
        	        // it is absent, the year has no result.
        	        iStartValor = _htmlContent.indexOf("onclick=\"window.open('");
					
					if (iStartValor >= 0) {
						
						// The URL runs from just after the marker to the next single quote; for
						// "window.open('A?x=1&amp;y=2')" it gives "A?x=1&y=2".
						iStartValor += ("onclick=\"window.open('").length();
						iEndValor = _htmlContent.indexOf("'", iStartValor);
						
						// "&amp;" is turned back into '&' so the extracted URL can be requested.
						_htmlContent = _htmlContent.substring(iStartValor, iEndValor).replace("&amp;", "&");
						// The second page holds the document link in a "urlSaveDoc='…'"
						// assignment, found the same way after unescaping "&quot;".
						_htmlContent = fetchStringWithParams(_htmlContent, null, null);
            			_htmlContent = _htmlContent.replace("&quot;", "\"");
						iStartValor = _htmlContent.indexOf("urlSaveDoc='");
						
						if (iStartValor >= 0) {
							
				        	iStartValor += ("urlSaveDoc='").length();
	            			iEndValor = _htmlContent.indexOf("'", iStartValor);
	            			
	            			// Display name passed to FileUtils.writeDownloadFile together with the
	            			// base name and the "pdf" extension.
	            			String sFileName = "Modelo 100 ejercicio fiscal histórico";
	            			// The stream opened from the urlSaveDoc URL is written as the download
	            			// file whose location DownloadAndOpenFile then expects.
	            			fPdf = FileUtils.writeDownloadFile(sNombreFichero, "pdf", 
									openStreamWithParams(_htmlContent.substring(iStartValor, iEndValor), null, null), 
									m_context, sFileName);
	            			
	            			((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);
	            			
	            			// Progress is reported before the file is moved and copied.
	            			SendMessage2Activity("Abriendo documento...", 85);
	            			
	            			// The result is the temp copy, stored in the inherited temporalFile;
	            			// _htmlContent keeps the second page's HTML and is still returned.
	            			temporalFile = DownloadAndOpenFile(fPdf, sNombreFichero, "pdf");
	            			
						} else throw new Exception("El modelo y el ejercicio seleccionados no están disponibles para esta consulta");
						
					} else throw new Exception("El modelo y el ejercicio seleccionados no están disponibles para esta consulta");
					
					// Both missing-marker paths above throw the "not available" message, which the
					// generic catch wraps.
					break;
				// Same flow as case 145 on a different endpoint with year "2018" and the "accion"
				// key; the information-note filter is not applied here.
				case 148: // Datos fiscales 2018
					
					SendMessage2Activity("Descargando datos fiscales...", 50);
					
					// OBTENGO EL HTML INICIAL CON EL NIF
					parser.setContent(fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/DFPA-D182/SvVisDF18Net", null, null));
        			_htmlContent = parser.getContent();
					
        			document = (Document)parser.getDocument();
    			    
					// OBTENGO EL CAMPO NIF
					e = document.getElementsByAttributeValue("name", "nif");
					if (!e.isEmpty()) {
						
						sNIF = e.first().val();
						
					} else {
						
						throw new Exception("No se han podido descargar los datos solicitados");
						
					}
    			    
					// The form action key here is "accion", not the "CAB-accion" used by cases 145
					// and 146.
					htPost.clear();
					htPost.put("accion", "iravalidar");
					htPost.put("ejf", "2018");
					htPost.put("idbotonaceptar", "Acceder");
					htPost.put("idi", "ES");
					htPost.put("nif", sNIF);
					
					_htmlContent = fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/DFPA-D182/SvVisDF18Net", htPost, null);
					
					if (isLastResponseError()) {
						
						throw new ConnectException(m_context.getString(R.string.result_nok_connectionerror));
						
					}
					
					parser.setContent(_htmlContent);
					
					document = ((Document)parser.getDocument());
					
					// Quitamos las notas del pie
					e = document.getElementsByClass("filaTotal");
					for (Element v : e) {
						
						if (v.toString().toLowerCase().contains("nota:")) {

							v.remove();
							
						}
						
					}
					
					// Quitamos los Datos identificativos y Domicilio fiscal
					e = document.getElementsByClass("seccionSalida");
					for (Element v : e) {
						
						if (v.text().equalsIgnoreCase("DATOS IDENTIFICATIVOS") || v.text().equalsIgnoreCase("DOMICILIO FISCAL")) {
							
							v.remove();
							
						}
						
					}
					
					// Quitamos el titular de la sección correspondiente
					e = document.getElementsByClass("conborde");
					for (Element v : e) {
						
						v.remove();
						
					}
					
					_htmlContent = document.html();
					
					break;
				// Mirrors case 146 on the 2018 endpoint: only the identification and address
				// sections are kept.
				case 149: // Datos identificativos 2018
					SendMessage2Activity("Descargando datos identificativos...", 50);
					
					// OBTENGO EL HTML INICIAL CON EL NIF
					parser.setContent(fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/DFPA-D182/SvVisDF18Net", null, null));
        			_htmlContent = parser.getContent();
					
        			document = (Document)parser.getDocument();
    			    
					// OBTENGO EL CAMPO NIF
					e = document.getElementsByAttributeValue("name", "nif");
					if (!e.isEmpty()) {
						
						sNIF = e.first().val();
						
					} else {
						
						throw new Exception("No se han podido descargar los datos solicitados");
						
					}
    			    
					htPost.clear();
					htPost.put("accion", "iravalidar");
					htPost.put("ejf", "2018");
					htPost.put("idbotonaceptar", "Acceder");
					htPost.put("idi", "ES");
					htPost.put("nif", sNIF);
					
					parser.setContent(fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/DFPA-D182/SvVisDF18Net", htPost, null));
					
					document = ((Document)parser.getDocument());
					
					// Quitamos el titular de la sección correspondiente
					if (document.getElementById("TablaRta") != null) document.getElementById("TablaRta").remove();
					if (document.getElementById("TablaPh") != null) document.getElementById("TablaPh").remove();
					if (document.getElementById("TablaCb0") != null) document.getElementById("TablaCb0").remove();
					if (document.getElementById("TablaUr") != null) document.getElementById("TablaUr").remove();
					
					// Dejamos solo los Datos identificativos y el Domicilio fiscal
					e = document.getElementsByClass("seccionSalida");
					for (Element v : e) {
						
						if (!v.text().equalsIgnoreCase("DATOS IDENTIFICATIVOS") && !v.text().equalsIgnoreCase("DOMICILIO FISCAL")) {
	
							v.remove();
							
						}
						
					}
					
					// Quitamos las notas del pie
					e = document.getElementsByClass("filaTotal");
					for (Element v : e) {
						
						if (v.toString().toLowerCase().contains("nota:")) {

							v.remove();
							
						}
						
					}
					
					// Quitamos las notas de información
					e = document.getElementsByClass("AEAT_form lista_espaciada");
					for (Element v : e) {
						
						if (v.toString().toLowerCase().contains("nota:")) {

							v.remove();
							
						}
						
					}
					
					_htmlContent = document.html();
					
					break;
				// Same flow as case 148 with year "2019" on its own endpoint; the field order in
				// the map does not affect the request content.
				case 150: // Datos fiscales 2019
					SendMessage2Activity("Descargando datos fiscales...", 50);
					
					// OBTENGO EL HTML INICIAL CON EL NIF
					parser.setContent(fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/DFPA-D182/SvVisDF19Net", null, null));
        			_htmlContent = parser.getContent();
					
    			    document = ((Document)parser.getDocument());
    			    
					// OBTENGO EL CAMPO NIF
					e = document.getElementsByAttributeValue("name", "nif");
					if (!e.isEmpty()) {
						
						sNIF = e.first().val();
						
					} else {
						
						throw new Exception("No se han podido descargar los datos solicitados");
						
					}
    			    
					htPost.clear();
					htPost.put("accion", "iravalidar");
					htPost.put("ejf", "2019");
					htPost.put("idi", "ES");
					htPost.put("nif", sNIF);
					htPost.put("idbotonaceptar", "Acceder");
					
					_htmlContent = fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/DFPA-D182/SvVisDF19Net", htPost, null);
					
					if (isLastResponseError()) {
						
						throw new ConnectException(m_context.getString(R.string.result_nok_connectionerror));
						
					}
					
					parser.setContent(_htmlContent);
					
					document = ((Document)parser.getDocument());
					
					// Quitamos las notas del pie
					e = document.getElementsByClass("filaTotal");
					for (Element v : e) {
						
						if (v.toString().toLowerCase().contains("nota:")) {

							v.remove();
							
						}
						
					}
					
					// Quitamos los Datos identificativos y Domicilio fiscal
					e = document.getElementsByClass("seccionSalida");
					for (Element v : e) {
						
						if (v.text().equalsIgnoreCase("DATOS IDENTIFICATIVOS") || v.text().equalsIgnoreCase("DOMICILIO FISCAL")) {
							
							v.remove();
							
						}
						
					}
					
					// Quitamos el titular de la sección correspondiente
					e = document.getElementsByClass("conborde");
					for (Element v : e) {
						
						v.remove();
						
					}
					
					_htmlContent = document.html();
					
					break;
				// Opens the identification page, takes the CSV code found in it, and downloads the
				// matching PDF receipt.
				case 153: // Justificante de datos validados 2019
					
					// Uses the document number set by the identity readers at the start of this
					// call, not a NIF scraped from a page.
					String sVAR_NIFF = sData_NUMDOCUMENTO;
					
					// Base file name; for number N it becomes "JustificanteDatos2019_N", and
					// DownloadAndOpenFile later finds it in the path.
					String sUrlFinal = "JustificanteDatos2019_###VAR_NIF###";
					sUrlFinal = sUrlFinal.replace("###VAR_NIF###", sVAR_NIFF);

					headerProperties.clear();

					// The Referer header is sent with this request only.
					headerProperties.put("Referer", "https://www1.agenciatributaria.gob.es/");

					_htmlContent = fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/TOAG-JDIT/Identificacion?COD_SERVICIO=MDAPL", null, headerProperties);
					parser.setContent(_htmlContent);

					// The search is case-insensitive because the page is lowercased with a fixed
					// locale; positions are then used on the original text.
					iStartValor = _htmlContent.toLowerCase(Locale.UK).indexOf("csv=");
					
					if (iStartValor >= 0) {

						// The code ends at the first single quote after "csv=".
						iEndValor = _htmlContent.toLowerCase(Locale.UK).indexOf("'", iStartValor);

						if (iEndValor >= 0) {

							String sUrlModelo = "https://www1.agenciatributaria.gob.es/wlpl/inwinvoc/es.aeat.dit.adu.eeca.catalogo.vis.VisualizaSc?COMPLETA=SI&ORIGEN=D&CSV=###VAR_CSV###";
							// iStartValor+5-1 skips the four characters of "csv="; for
							// "…CSV=ABC123'…" the value is "ABC123".
							sUrlModelo = sUrlModelo.replace("###VAR_CSV###", _htmlContent.substring(iStartValor+5-1, iEndValor));

							SendMessage2Activity("Descargando documento...", 45);

							// The PDF stream is saved under the base name, with a display name for
							// the receipt.
							fPdf = FileUtils.writeDownloadFile(sUrlFinal, "pdf",
									openStreamWithParams(sUrlModelo, null, null), m_context, "Justificante de datos validados 2019");
        					
    	        			((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);
        					
    	        			SendMessage2Activity("Abriendo documento...", 65);
        					
    	        			temporalFile = DownloadAndOpenFile(fPdf, sUrlFinal, "pdf");
        					
						} else {

							// A missing quote after "csv=" gives the loading-error message; the
							// same happens below when "csv=" is absent.
							String sMensajeParaToast = m_context.getString(R.string.result_nok_loading);
							throw new Exception(sMensajeParaToast);

						}
						
					} else {

						String sMensajeParaToast = m_context.getString(R.string.result_nok_loading);
						throw new Exception(sMensajeParaToast);

					}
					
					break;
					
				// Same flow as case 150 on the 2020 endpoint, and the page header block is also
				// removed.
				case 154: // Datos fiscales 2020
					SendMessage2Activity("Descargando datos fiscales...", 50);
					
					// OBTENGO EL HTML INICIAL CON EL NIF
					parser.setContent(fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/DFPA-D182/SvVisDF20Net", null, null));
        			_htmlContent = parser.getContent();
					
    			    document = ((Document)parser.getDocument());
    			    
					// OBTENGO EL CAMPO NIF
					e = document.getElementsByAttributeValue("name", "nif");
					if (!e.isEmpty()) {
						
						sNIF = e.first().val();
						
					} else {
						
						throw new Exception("No se han podido descargar los datos solicitados");
						
					}
    			    
					htPost.clear();
					htPost.put("accion", "iravalidar");
					htPost.put("ejf", "2020");
					htPost.put("idi", "ES");
					htPost.put("nif", sNIF);
					htPost.put("idbotonaceptar", "Acceder");
					
					_htmlContent = fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/DFPA-D182/SvVisDF20Net", htPost, null);
					
					if (isLastResponseError()) {
						
						throw new ConnectException(m_context.getString(R.string.result_nok_connectionerror));
						
					}
					
					parser.setContent(_htmlContent);
					
					document = ((Document)parser.getDocument());
					
					// Quitamos la cabecera
					e = document.getElementsByClass("header-sup_aeat w-100 fondo-pro");
					// Removes elements matched by this page-header class string.
					for (Element v : e) {
						
						v.remove();
						
					}
					
					// Quitamos las notas del pie
					e = document.getElementsByClass("filaTotal");
					for (Element v : e) {
						
						if (v.toString().toLowerCase().contains("nota:")) {

							v.remove();
							
						}
						
					}
					
					// Quitamos los Datos identificativos y Domicilio fiscal
					e = document.getElementsByClass("seccionSalida");
					for (Element v : e) {
						
						if (v.text().equalsIgnoreCase("DATOS IDENTIFICATIVOS") || v.text().equalsIgnoreCase("DOMICILIO FISCAL")) {
							
							v.remove();
							
						}
						
					}
					
					// Quitamos el titular de la sección correspondiente
					e = document.getElementsByClass("conborde");
					for (Element v : e) {
						
						v.remove();
						
					}
					
					_htmlContent = document.html();
					
					break;
					
				// Ids 151 and 155 share one flow: a single GET with a Referer, then navigation and
				// buttons are removed and the rest is kept.
				case 151: // Datos censales
				case 155:
					
					SendMessage2Activity("Descargando datos censales...", 50);
					
					headerProperties.clear();

					headerProperties.put("Referer", "https://www1.agenciatributaria.gob.es/");

					parser.setContent(fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/BUGC-JDIT/MdcAcceso", null, headerProperties));
					_htmlContent = parser.getContent();
					
					document = ((Document)parser.getDocument());
					
					// The "fDatAct" element is removed only if it exists.
					if (document.getElementById("fDatAct") != null) document.getElementById("fDatAct").remove();

					// Every element with role "navigation" is removed.
					e = document.getElementsByAttributeValue("role", "navigation");
					for (Element v : e) {
						
						v.remove();
						
					}
					
					// Every element with class "AEAT_boton" is removed.
					e = document.getElementsByClass("AEAT_boton");
					for (Element v : e) {
						
						v.remove();
						
					}
					
					_htmlContent = document.html();
					
					break;
					
				// Same request as cases 151 and 155, but the page is trimmed like the fiscal data
				// cases: header, navigation menu, notes, identification and address sections, and
				// "conborde" blocks.
				case 157: // Datos censales
					
					SendMessage2Activity("Descargando datos censales...", 50);
					
					headerProperties.clear();

					headerProperties.put("Referer", "https://www1.agenciatributaria.gob.es/");

					parser.setContent(fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/BUGC-JDIT/MdcAcceso", null, headerProperties));
					_htmlContent = parser.getContent();
					
					document = ((Document)parser.getDocument());
					
					// Quitamos la cabecera
					e = document.getElementsByClass("header-sup_aeat w-100 fondo-pro");
					for (Element v : e) {
						
						v.remove();
						
					}
					
					// Quitamos el menu de navegacion
					e = document.getElementsByClass("AEAT_navegacion");
					for (Element v : e) {
						
						v.remove();
						
					}
					
					// Quitamos las notas del pie
					e = document.getElementsByClass("filaTotal");
					for (Element v : e) {
						
						if (v.toString().toLowerCase().contains("nota:")) {

							v.remove();
							
						}
						
					}
					
					// Quitamos los Datos identificativos y Domicilio fiscal
					e = document.getElementsByClass("seccionSalida");
					for (Element v : e) {
						
						if (v.text().equalsIgnoreCase("DATOS IDENTIFICATIVOS") || v.text().equalsIgnoreCase("DOMICILIO FISCAL")) {
							
							v.remove();
							
						}
						
					}
					
					// Quitamos el titular de la sección correspondiente
					e = document.getElementsByClass("conborde");
					for (Element v : e) {
						
						v.remove();
						
					}
					
					// dejo la web parseada
					_htmlContent = document.html();
					
					break;
					
				// Identification page shown as HTML: unlike case 153, no PDF is downloaded, and no
				// progress message is sent before the request.
				case 152: // Datos identificativos
					
					headerProperties.clear();
					headerProperties.put("Referer", "https://www1.agenciatributaria.gob.es/");
					_htmlContent = fetchStringWithParams("https://www1.agenciatributaria.gob.es/wlpl/TOAG-JDIT/Identificacion?COD_SERVICIO=MDAPL", null, headerProperties);
					parser.setContent(_htmlContent);
					document = ((Document)parser.getDocument());
					
					// Quitamos la parte superior de la página
					e = document.getElementsByClass("header-sup_aeat w-100 fondo-pro");
					for (Element v : e) {
						
						v.remove();
						
					}
					
					// Quitamos los enlaces de los justificantes
					e = document.getElementsByAttributeValue("class", "azul");
					// Matches elements whose class attribute is exactly "azul"; those whose HTML
					// does not mention "justificante" are skipped.
					for (Element v : e) {
						
						if ( !v.toString().toLowerCase(Locale.UK).contains("justificante")) {
							continue;
						}
						
						// The parent is removed, not just the link, so the whole element holding
						// the receipt link disappears.
						v.parent().remove();
					}
					
					// Quitamos los botones de envio
					e = document.getElementsByAttributeValue("type","submit");
					// Submit buttons are removed so the returned HTML has no form actions.
					for (Element v : e) {
						
						v.remove();
						
					}
					
					// dejo la web parseada
					_htmlContent = document.html();
										     
					break;
					
					
				// A single GET with no NIF form step; success is judged by whether the page has
				// data sections.
				case 156: // Datos fiscales 2021
					
					SendMessage2Activity("Descargando datos fiscales...", 50);
					
					parser.setContent(fetchString("https://www1.agenciatributaria.gob.es/wlpl/DFPA-D182/SvVisDF21Net"));
        			_htmlContent = parser.getContent();
					
    			    document = ((Document)parser.getDocument());
    			    
    			    // Compruebo que la respuesta contiene las secciones de datos
					e = document.getElementsByClass("seccionSalida");
					// A page with no "seccionSalida" element is treated as a failed download
					// before any trimming.
					if (e == null || e.isEmpty()) {
						
						throw new Exception("No se han podido descargar los datos solicitados");
						
					}

					// Quitamos la cabecera
					e = document.getElementsByClass("header-sup_aeat w-100 fondo-pro");
					for (Element v : e) {

						v.remove();

					}
					
					// Quitamos las notas del pie
					e = document.getElementsByClass("filaTotal");
					for (Element v : e) {
						
						if (v.toString().toLowerCase().contains("nota:")) {

							v.remove();
							
						}
						
					}
					
					// Quitamos los Datos identificativos y Domicilio fiscal
					e = document.getElementsByClass("seccionSalida");
					for (Element v : e) {
						
						if (v.text().equalsIgnoreCase("DATOS IDENTIFICATIVOS") || v.text().equalsIgnoreCase("DOMICILIO FISCAL")) {
							
							v.remove();
							
						}
						
					}
					
					// Quitamos el titular de la sección correspondiente
					e = document.getElementsByClass("conborde");
					for (Element v : e) {
						
						v.remove();
						
					}
					
					_htmlContent = document.html();
					
					break;
				
				// Unknown ids keep the landing page HTML fetched before the switch.
				default: break;
				
			}
			
			// The 100% message is sent only when every step of the case has finished without an
			// exception.
			SendMessage2Activity("Operación completada", 100);
			
		} catch (CertificateExpiredException cee) { // El certificado ha caducado
			
			// Each catch replaces _htmlContent with a user-facing text and rethrows the same
			// exception type carrying only that text.
			_htmlContent = m_context.getString(R.string.result_nok_cert_expired);
			throw new CertificateExpiredException(_htmlContent);
						
		} catch (SignatureException|SSLHandshakeException throwed) { // No se pudo verificar durante el handshake SSL
			
			// Sesión caducada en el servicio
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			// Both a SignatureException and a handshake failure reach the caller as
			// SSLHandshakeException with the session-expired message.
			throw new SSLHandshakeException(_htmlContent);
			
		} catch (UnknownHostException throwed) {
			
			// Host lookup failure is reported as a no-internet message.
			_htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
			throw new UnknownHostException(_htmlContent);
			
		} catch (SSLPeerUnverifiedException throwed) { // No se puede verificar la identidad del servidor
			
			// Failure to verify the server's identity keeps its exception type with a certificate
			// message.
			_htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
			throw new SSLPeerUnverifiedException(_htmlContent);
			 
		} catch (SocketTimeoutException throwed) { // Se ha superado el tiempo de respuesta
		
			// A timeout keeps its exception type with a response-time message.
			_htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
			throw new SocketTimeoutException(_htmlContent);
			
		} catch (Exception ex) {
			
			// Every other failure ends here, including ConnectException and the messages thrown
			// inside the cases: the text is a fixed prefix plus a newline and the exception text,
			// or an SSL fallback when the message is null.
			_htmlContent = MiscHelpers.newStringBuilderFrom("Error en la conexión con el servidor.")
					.append(ex.getMessage() != null ? 
							MiscHelpers.appendExceptionText(ex, MiscHelpers.newStringBuilderFrom("\n"))
							: "No se ha podido realizar la conexión SSL."
							).toString();

			// This path always throws, so on failure the method never returns a value, and
			// _htmlContent keeps the error text.
			throw new Exception(_htmlContent);
			
		}

    	// On success, returns the last HTML stored; for the PDF cases this is the intermediate
    	// page, while the document itself is in temporalFile.
    	return _htmlContent;
        
    }
    
}
