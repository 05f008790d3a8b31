/*
 * Downloads one clinical-record PDF from the Madrid health service's patient portal and leaves a
 * temporary copy of it in temporalFile. serviceConection reads the card through RecuperarDatosDG
 * unless a software certificate is in use. It then requests the login page, the certificate step
 * and the clinical-information page in that order, and searches the last page for the list-PDF
 * link chosen by the action code. When that link is present, the PDF is saved with
 * FileUtils.writeDownloadFile, copied under a shortened name into the app's private folder by
 * DownloadAndOpenFile and MoveFileSource2Dest, and copied again to a temporary file. Progress is
 * broadcast throughout, and failures are rethrown with user-facing messages that are also kept in
 * _htmlContent.
 */
package com.torsanor.servicios;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.torsanor.TorsaNor;
import com.torsanor.FileUtils;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class ServsCamSalud extends Servicio_AGE {

    /**
     * Card birth-date pattern from the superclass, used to parse the raw DG1 date; one
     * SimpleDateFormat instance is not for concurrent use.
     */
    private final SimpleDateFormat sdCardDateFormat = cardBirthDateFormat();

    /**
     * @param i_Context Context application.
     */
    public ServsCamSalud(SSLSocketFactory i_SSLFactory, Context i_Context, MrtdCard i_Mrtd) {
    	// The socket factory is attached to every HTTPClient request; the card goes into the
    	// inherited mrtdCard field.
    	sslSocketFactory = i_SSLFactory;
    	m_context = i_Context;
        mrtdCard = i_Mrtd;
    }

    /**
     * Copies the downloaded file under a shortened name into the Descargados subfolder of the
     * private folder, then copies that into a new temporary PDF in the external Downloads folder
     * and returns the temporary file. prefDirectorio is the name's base and postDirectorio its
     * extension, and whatever lies between them is cut out: ".../Descargados/Vacunas_123.pdf" with
     * "Vacunas" and "pdf" becomes ".../Descargados/Vacunas.pdf".
     */
    private File DownloadAndOpenFile(File file, String prefDirectorio, String postDirectorio) throws Exception {		
    	String RutaFichero = this.m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE) + "/Descargados";    	
    	String Fichero = new File(RutaFichero, file.getName()).getPath();
    	// indexOf scans the whole path, so the first place the prefix appears anywhere in it sets
    	// the cut point.
    	int iSplitPos = Fichero.indexOf(prefDirectorio);
    	iSplitPos = iSplitPos + prefDirectorio.length();
    	// Quitar del nombre lo que hay entre el prefijo y la extensión
    	String sSubstring = Fichero.substring(0, iSplitPos) + Fichero.substring(Fichero.indexOf(postDirectorio, iSplitPos) - 1);
    	Fichero = sSubstring;
    	
    	// The source is looked for in the external Downloads folder under the downloaded file's
    	// name. If it is absent, MoveFileSource2Dest returns an empty path and opening that path
    	// below throws.
    	String RutaDescarga    = this.m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + file.getName();
    	String ReturnPDFName = this.MoveFileSource2Dest(RutaDescarga, Fichero);

    	// createTempFile puts a unique part between "temp" and ".pdf", so repeated calls never
    	// reuse an existing file.
    	File pdf_Temp = File.createTempFile("temp",".pdf",this.m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
		
    	try (InputStream Z_FIS = new FileInputStream(new File(ReturnPDFName));
    	     OutputStream T_FOS = new FileOutputStream(pdf_Temp)) {
    	byte[] b = new byte[1024];
    	int byteRead;
    	// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
    	while ((byteRead = Z_FIS.read(b)) > 0) {
    		T_FOS.write(b, 0, byteRead);
    	}
    	Z_FIS.close();
    	T_FOS.close();
    	}
    	
		return pdf_Temp;
	}    
    
	/**
	 * Copies Origen to Destino and returns the absolute path written, leaving the source in place.
	 * Returns an empty string when the source is missing, and rethrows any error after printing
	 * it.
	 */
	private String MoveFileSource2Dest(String Origen, String Destino) throws Exception {
		try {
			
			File uriOrigen = new File(Origen);
			if (!uriOrigen.exists()) return "";

			File uriDestino = new File(Destino);
			if (uriDestino.exists()) {
				// Buscar un nombre libre para el archivo destino cuando ya existe un archivo con ese nombre
				String sExt = Destino.substring(Destino.lastIndexOf("."));
				Destino = Destino.substring(0, Destino.lastIndexOf("."));
				boolean flagNombreEncontrado = true;
				int iPos = 0;
				
				while (flagNombreEncontrado)
				{
					iPos++;
					// Drops the previous counter, from the first "(" onward, before the next one
					// is appended; a "(" that is already in the path is cut the same way.
					if (Destino.contains("(")) Destino = Destino.substring(0, Destino.indexOf("("));
					Destino =  Destino + "(" + String.valueOf(iPos) + ")";
					uriDestino = new File(Destino + sExt);
					if (!uriDestino.exists()) flagNombreEncontrado = false;
				}				
			}	

			byte[] b = new byte[1024];
			
			// When the name search ran, uriDestino already points at the free name; both streams
			// close automatically.
			try (OutputStream T_FOS = new FileOutputStream(uriDestino);
			     InputStream Z_FIS = new FileInputStream(uriOrigen)) {
			
			String Ruta = uriDestino.getAbsolutePath();
			int byteRead;
	    	while ((byteRead = Z_FIS.read(b)) > 0) {
	    		T_FOS.write(b, 0, byteRead);
	    	}
	    	
	    	Z_FIS.close();
	    	T_FOS.close();

			return Ruta;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}	
	}       

    // Método auxiliar para recuperar los datos del DG1, DG11 y DG13
    private boolean RecuperarDatosDG() {
    	// Fills the inherited personal fields from DG1 and DG13. Any exception, including an
    	// unparsable birth date, is printed and yields false.
    	try	{
        	DG1_Dnie m_DG1 = mrtdCard.getDataGroup1();
        	DG11 m_DG11 = mrtdCard.getDataGroup11();
        	DG13 m_DG13 = mrtdCard.getDataGroup13();

        	sData_NOMBRECOMPLETO = m_DG1.getSurname() + ", " + m_DG1.getName();
        	sData_NUMDOCUMENTO = m_DG13.getPersonalNumber();
        	// Holds the raw card date only until it is reformatted below.
        	birthDate   = m_DG1.getDateOfBirth();
        	birthCountry		   = m_DG1.getNationality();
        	gender 	   = m_DG1.getSex(); 
        	m_DG11.getBirthPlace();
        	birthMunicipality = m_DG13.getBirthPopulation();
        	this.birthProvince = m_DG13.getBirthProvince();
        	fatherName = m_DG13.getFatherName();
        	motherName = m_DG13.getMotherName();

        	// Obtener fecha de nacimiento larga dd/MM/yyyy
        	Date FEC_NAC = sdCardDateFormat.parse(birthDate);
        	// Day, month and four-digit year: 3 March 1985 gives "03/03/1985".
        	birthDate = new SimpleDateFormat ("dd/MM/yyyy", Locale.UK).format(FEC_NAC);
        	return true;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }       
        
	// Método para comprobar que la sesión del servicio está iniciada
	private boolean RetryConnection() {
		try {
			
			Log.d (this.getClass().getName(), "RetryConnection...");

        	// Replays the same three-request sequence as serviceConection. Each response replaces
        	// _htmlContent, so only the clinical-information page is tested.
        	_htmlContent = new HTTPClient("https://www.carpetavirtual.sanidadmadrid.org/cavi/mvc/inicio/login", "GET")
        		.setSSLSocketFactory(this.sslSocketFactory)
        		.getStringResponse();
        				        	
        	_htmlContent = new HTTPClient("https://www.carpetavirtual.sanidadmadrid.org/cavi/mvc/inicio/cert", "POST")
    			.setSSLSocketFactory(this.sslSocketFactory)
    			.getStringResponse();

        	_htmlContent = new HTTPClient("https://www.carpetavirtual.sanidadmadrid.org/cavi/mvc/infoclinica")
				.setSSLSocketFactory(this.sslSocketFactory)
				.getStringResponse();
        	
			// The session counts as started when that page no longer shows the certificate-login
			// text; any exception counts as not started.
			if (!_htmlContent.contains ("Acceso con certificado digital")) return true;
			
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

    // Para mostrar información en la barra de progreso
    private void SendMessage2Activity (String message, int pctg) {
    	// The receiver matches on this action and reads some_msg for the text and some_pctg for
    	// the percentage.
    	Intent intent = new Intent("NfcOperations_broadcast_receiver_intent_filter").putExtra("some_msg", message);
    	intent.putExtra("some_pctg", pctg);
        m_context.sendBroadcast(intent);    	
    }
    
    /**
     * Returns true once the PDF for action 83, 84, 85 or 86 is in temporalFile. Returns false for
     * any other code, or when the page lacks the link for that document.
     */
    public boolean serviceConection(int action, boolean activityPrincipal) throws Exception {
    	
    	boolean bGeneracionPDFCompletada = false;

    	// Reset so a page or message from an earlier call cannot carry into this one.
    	_htmlContent = "";
    	
    	try	{
			
    		// Recuperar los datos del DNIe si no se usa un certificado software
    		if (!TorsaNor.bSwCertInUse && !RecuperarDatosDG())
    			throw new Exception(m_context.getString(R.string.result_nok_readerror));

			// Para mostrar información en la barra de progreso
    		int m_PctGnr = 10;
    		// Progress goes 10, then 60 before the download, 85 before the copy, then 100.
    		SendMessage2Activity("Conectando con SaludCAM...", m_PctGnr);
    		
        	// Each call overwrites _htmlContent, so only the last response, the
        	// clinical-information page, is searched for the document link below.
        	_htmlContent = new HTTPClient("https://www.carpetavirtual.sanidadmadrid.org/cavi/mvc/inicio/login", "GET")
        		.setSSLSocketFactory(this.sslSocketFactory)
        		.getStringResponse();

        	_htmlContent = new HTTPClient("https://www.carpetavirtual.sanidadmadrid.org/cavi/mvc/inicio/cert", "POST")
    			.setSSLSocketFactory(this.sslSocketFactory)
    			.getStringResponse();        	
        	
        	_htmlContent = new HTTPClient("https://www.carpetavirtual.sanidadmadrid.org/cavi/mvc/infoclinica")
				.setSSLSocketFactory(this.sslSocketFactory)
				.getStringResponse();

			String strDownUrl = "";
			String m_Desc = "";
			String m_Fichero = "";

			// Shared base URL; the chosen case appends its listpdf query, so action 86 ends in
			// "?listpdf=Vacuna".
			strDownUrl = "https://www.carpetavirtual.sanidadmadrid.org/cavi/mvc/infoclinica";
			bGeneracionPDFCompletada = false;
			
    		switch (action) {
    			case 83:
    				m_Fichero = m_context.getString(R.string.str_file_alergias);
					m_Desc	  = m_context.getString(R.string.str_file_alergias_desc);
					// The PDF is fetched only if the page already contains that same query string.
					bGeneracionPDFCompletada = _htmlContent.contains("?listpdf=AlergiaReacciones");
					strDownUrl = strDownUrl + "?listpdf=AlergiaReacciones";
        			break;
        		case 84:
        			m_Fichero = m_context.getString(R.string.str_file_bajas);
					m_Desc    = m_context.getString(R.string.str_file_bajas_desc);
					bGeneracionPDFCompletada = _htmlContent.contains("?listpdf=InfoclinicaIncapacidad");
					strDownUrl = strDownUrl + "?listpdf=InfoclinicaIncapacidad";					
        			break;
        		case 85:
        			m_Fichero = m_context.getString(R.string.str_file_problemas);
					m_Desc    = m_context.getString(R.string.str_file_problemas_desc);
					bGeneracionPDFCompletada = _htmlContent.contains("?listpdf=InfoclinicaEpisodios");
					strDownUrl = strDownUrl + "?listpdf=InfoclinicaEpisodios";
        			break;
        		case 86:
        			m_Fichero = m_context.getString(R.string.str_file_vacunas);
					m_Desc    = m_context.getString(R.string.str_file_vacunas_desc);
					bGeneracionPDFCompletada = _htmlContent.contains("?listpdf=Vacuna");
					strDownUrl = strDownUrl + "?listpdf=Vacuna";
        			break;
        		default:
            	    // Unknown codes report completion at 100 percent but still return false below.
            	    SendMessage2Activity("Operación completada", 100);
            	    m_PctGnr = 100;
            	    bGeneracionPDFCompletada = false;
        			break;
    		}			
			
    		if (!bGeneracionPDFCompletada) return false;

        	// Para mostrar información en la barra de progreso
			m_PctGnr += 50;
    		SendMessage2Activity("Descargando documento...", m_PctGnr);
			
			// Descargar el documento
			File m_Zip = FileUtils.writeDownloadFile(m_Fichero, "pdf" , new HTTPClient(strDownUrl).setSSLSocketFactory(this.sslSocketFactory).getStreamResponse(), m_context, m_Desc);

			((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);

        	// Para mostrar información en la barra de progreso
			m_PctGnr += 25;
    		SendMessage2Activity("Abriendo documento...", m_PctGnr);
    		
			// Copiar el documento a un fichero temporal
			temporalFile = DownloadAndOpenFile (m_Zip, m_Fichero, "pdf");
			
			// Poner el 100% del proceso
			SendMessage2Activity("Operación completada", 100);    		    		

			Thread.sleep(50);
			
			return true;
			
		} catch (CertificateExpiredException sslcee) {
			// Each specific failure becomes a fixed user message, kept in _htmlContent and
			// rethrown as the same exception type; a SignatureException surfaces as
			// SSLHandshakeException.
			_htmlContent = m_context.getString(R.string.result_nok_cert_expired);
			throw new CertificateExpiredException(_htmlContent);
	    } catch (SignatureException | SSLHandshakeException e) {
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException(_htmlContent); 	    	
	    }  catch (UnknownHostException e) {
	    	_htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
	    	throw new UnknownHostException(_htmlContent);	    	
	    }  catch (SSLPeerUnverifiedException e) {
	    	_htmlContent = "Error en la conexión SSL.\n" + "El certificado del servidor no es válido. ";
	    	throw new SSLPeerUnverifiedException(_htmlContent);
	    }  catch (SocketTimeoutException e) {
	    	_htmlContent = "Error en la conexión con el servidor.\n" + "Se ha superado el tiempo de respuesta.";
	    	throw new SocketTimeoutException(_htmlContent);
    	} catch (Exception e)  {
			// Everything else, including the card read error and a missing source file, is
			// rethrown as a plain Exception. Its message is the connection-error prefix plus the
			// cause's message after a newline, or the fallback text when the cause has no message.
			_htmlContent = "Error en la conexión con el servidor." + ((e.getMessage () != null) ? "\n" + e.getMessage() : "No se ha podido realizar la conexión SSL.");
			throw new Exception(_htmlContent);
    	}
    }
}
