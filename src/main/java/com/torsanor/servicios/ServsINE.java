/*
 * Fetches a citizen's census and electoral-roll PDFs from the INE online service and opens a local
 * copy, reporting progress by broadcast. serviceConection is the entry point: it first loads the
 * holder's name and document number (from the software certificate or from the card's DG1), then,
 * by query code, scrapes JSF pages, runs Cl@ve login when needed, rebuilds the final form's inputs
 * and downloads the PDF. DownloadAndOpenFile and MoveFileSource2Dest then move the download under
 * the app's private folder and copy it into a temp file stored in the inherited temporalFile. Each
 * HTTP step chooses the shared OkHTTPClient when one was given, otherwise a new HTTPClient using
 * the primary SSL socket factory. Cookie and last-query state kept on the application object
 * decides whether a later electoral-roll query can skip Cl@ve.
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

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.http.clave.ClaveAuthentication;
import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;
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
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ServsINE extends Servicio_AGE {
	/**
	 * Second socket factory, used only by the final form POST of query 179, on both client paths.
	 */
	private final SSLSocketFactory sslSocketFactoryAux;

	/**
	 * Builds the per-request HTTPClient variant: okHttpClient stays null, which makes every branch
	 * in serviceConection create a new HTTPClient with pSslSF.
	 */
	public ServsINE (SSLSocketFactory pSslSF, SSLSocketFactory pSslSFAux, Context context, MrtdCard pMrtdCard) {
        okHttpClient = null;
		sslSocketFactory = pSslSF;
	    sslSocketFactoryAux = pSslSFAux;
	    m_context=context;
	    mrtdCard = pMrtdCard;
	}
	/**
	 * Builds the shared-client variant: with okHttpClient set and sslSocketFactory null, every
	 * request except the auxiliary one in query 179 goes through pClient and its cookies.
	 */
	public ServsINE (OkHTTPClient pClient, SSLSocketFactory pSslSFAux, Context context, MrtdCard pMrtdCard) {
		okHttpClient = pClient;
		sslSocketFactory = null;
		sslSocketFactoryAux = pSslSFAux;
		m_context=context;
		mrtdCard = pMrtdCard;
	}

	/**
	 * Moves a downloaded file from the external Downloads folder into the private "Descargados"
	 * folder under a derived name, then copies the moved file into a new temp PDF in external
	 * Downloads and returns that temp file. The caller stores it in temporalFile.
	 */
	private File DownloadAndOpenFile(File file4Rename, 
			String strPrefix, 
			String strPostfix) throws Exception {
		  
		  // Same private app folder that WidgetDNIeMainActivity uses; destination keeps the
		  // original file name under its "Descargados" subfolder.
		  File dir = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);
		  final String destination = new File(
			MiscHelpers.appendFilePath(dir, new StringBuilder(), "/Descargados"), file4Rename.getName())
		    .getPath();
		  
		  // Bounds for the rename, taken from the destination path: if strPrefix (the output name,
		  // 20 chars) starts at index 40, iPosIni is 60; with strPostfix "pdf" found at 70,
		  // iPosFin is 69, the index of the dot before the extension.
		  int iPosIni = destination.indexOf(strPrefix)+strPrefix.length();	 
		  int iPosFin = destination.indexOf(strPostfix, iPosIni)-1;	 
		  final String renameFile = MiscHelpers.appendSubstrings(destination, 0, iPosIni, new StringBuilder(), iPosFin);
		  // The source is expected in external Downloads under file4Rename's name; the returned
		  // path may carry a "(n)" suffix if the target already existed.
		  String fileName = MoveFileSource2Dest(m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/"+ file4Rename.getName(),   renameFile);
		
		
		  // createTempFile adds its own unique part between "temp" and ".pdf", so repeated calls
		  // never overwrite an earlier copy.
		  final File return_file = File.createTempFile("temp", ".pdf", m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
		  try (InputStream inFile2 = new FileInputStream(new File(fileName));
		
		  OutputStream out = new FileOutputStream(return_file)) {
		  byte buf[]=new byte[1024];
		  // read returns -1 at end of stream, which ends the loop; the moved file itself is kept,
		  // only its bytes are duplicated.
		  for (int len; (len = inFile2.read(buf)) > 0;) {   	        	
	         	out.write(buf,0,len);	        		
		  }        
		  }
		  return return_file;
	}    

	/**
	 * Copies source to destination and then deletes the source, behaving like a move that also
	 * works across storage volumes. It returns the absolute destination path actually used, or ""
	 * when the source does not exist. Errors are printed and rethrown unchanged.
	 */
	private String MoveFileSource2Dest(String szSourceFile, String szDestinationFile) throws Exception  {		
		  try {	
		  	boolean bRet = false;
		  	File source_file = new File(szSourceFile);	  	
		  	String szDestinationFileUnic = "";
		  	if (source_file.exists()) {
			  	File dest_file = new File(szDestinationFile);
			  	 
			  	// Collision handling: for "/d/a.pdf" it tries "/d/a(1).pdf", then "/d/a(2).pdf",
			  	// and so on until a free name is found.
			  	if (dest_file.exists())	{
			  		String szExtension = szDestinationFile.substring(szDestinationFile.lastIndexOf("."));
			  		int iPos = szDestinationFile.lastIndexOf(".");
			  		String szNameWithoutExtension = szDestinationFile.substring(0, iPos);
			  		boolean bExist = true;			  		
			  		int iCounter = 0;
			  		
			  		while (bExist) {
			  			iCounter += 1;
			  			// Cuts the name back at the first "(" before adding the next counter, so
			  			// "a(1)" becomes "a(2)" rather than "a(1)(2)".
			  			if (szNameWithoutExtension.contains("(")) {
			  				iPos = szNameWithoutExtension.indexOf("(");
			  				szNameWithoutExtension = szNameWithoutExtension.substring(0, iPos); 
			  			}
			  			szNameWithoutExtension += "(" + String.valueOf(iCounter) + ")";
			  			dest_file = new File(szNameWithoutExtension + szExtension);
			  			if (!dest_file.exists())
			  				bExist = false;
			  		}
			  	}
			  	
			  	// Opening the output first creates or truncates dest_file; the path is captured
			  	// before copying so it can be returned.
			  	try (OutputStream out = new FileOutputStream(dest_file);
			  	InputStream inFile2 = new FileInputStream(source_file)) {
			  	szDestinationFileUnic = dest_file.getAbsolutePath();
			  	byte buf[]=new byte[1024];
			  	for (int len; (len = inFile2.read(buf)) > 0;) {   	        	
			  		out.write(buf,0,len);	        		
			  	}
			  	}
		        
		       // A failed delete is reported as an error even though the copy succeeded, so the
		       // caller never gets a path while the source is left behind.
		       bRet = source_file.delete();		       
		       if (!bRet) {		    	   	   
		    	 throw new Exception(m_context.getString(R.string.result_nok_description));
		       } else
		    	 return szDestinationFileUnic;
		  	}
		  	else
		  	{	
		  		// Missing source is not an error here; the empty path is returned to the caller as
		  		// is.
		  		return "";
		  	}	  	

		} catch (Exception e) {
			e.printStackTrace(); 
			throw e;
		}            	  
	  }
	
	/**
	 * Fills the inherited name and document-number fields from data group 1 of the card. Any
	 * exception is printed and reported as false, which serviceConection turns into a read error.
	 */
	private boolean RecuperarDatosDG() {
		boolean bRet = false;
		try {
			DG1_Dnie dg1 = mrtdCard.getDataGroup1(); 
			// Name is stored surname first, separated by one space.
			sData_NOMBRECOMPLETO = dg1.getSurname() + " " + dg1.getName();
			sData_NUMDOCUMENTO = dg1.getOptData(); 
			
			bRet = true;
		} catch (Exception e) {
			e.printStackTrace();
		} 
			
		return bRet;
	} 
	
	/**
	 * Runs one INE query selected by espTipoConsulta and leaves the opened PDF in temporalFile. It
	 * returns true on success, or for any unhandled code. It returns false only in query 179 when
	 * the server answers with a message page; that page is then rebuilt into _htmlContent. Every
	 * failure is rethrown with a user-facing message, which is also stored in _htmlContent.
	 */
	@SuppressWarnings({ "unchecked", "deprecation", "resource" })
	public boolean serviceConection(int espTipoConsulta) throws Exception {
		HashMap<String, String> parametros = new HashMap<String, String>();
		try {			
			
			// The global flag chooses where identity data comes from; either source must supply
			// sData_NUMDOCUMENTO, which every output file name below uses.
			if (TorsaNor.bSwCertInUse) {				
				if (!RecuperarDatosSW())
					throw new Exception(m_context.getString(R.string.result_nok_readerror));
			} else {
				if (!RecuperarDatosDG())
					throw new Exception(m_context.getString(R.string.result_nok_readerror));
			}
			
			SendMessage2Activity("Conectando con INE...", 25);											
			HTMLParser parser = new HTMLParser(m_context);
			// Selects the cookie handling for this site before any request is made, so session
			// cookies from the INE pages carry over between the steps below.
			WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_INE");			
			
			switch (espTipoConsulta)
			{			
				case 177:
				{					
					// Output name is the fixed prefix plus the document number; the same prefix is
					// later passed to DownloadAndOpenFile to locate the rename bounds.
					final String outFileName = "INE_DatosCensales_###VAR_NIF###".replace("###VAR_NIF###", sData_NUMDOCUMENTO);

					final String _url = "https://sede.ine.gob.es/padronciudadano/pages/frmIndex.xhtml?lang=es_ES";
					// Pattern repeated for every request: the shared OkHTTPClient when present,
					// otherwise a one-off HTTPClient on the primary socket factory.
					if (okHttpClient != null) {
						okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(_url));
						_htmlContent = okHttpClient.getStringResponse(); //<-- Sin parametros GET e indicando COOKIES del usuario
					} else {
						_htmlContent = new HTTPClient(_url)
								.setSSLSocketFactory(sslSocketFactory).getStringResponse(); //<-- Sin parametros GET e indicando COOKIES del usuario
					}
					parser.setContent(_htmlContent);							
					// Si la página aún no ofrece el PDF hay que autenticarse con Cl@ve
					if (!_htmlContent.contains("Obtener PDF"))
					{
						Element eVS = parser.getDocument().getElementById("j_id1:javax.faces.ViewState:0");
						// The index page may not carry the JSF ViewState; the presentation page is
						// then fetched and searched instead.
						if (eVS == null) {							
							final String _urlPres = "https://sede.ine.gob.es/padronciudadano/pages/frmPresentacion.xhtml";
							if (okHttpClient != null) {
								okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(_urlPres));
								_htmlContent = okHttpClient.getStringResponse();
							} else {
								_htmlContent = new HTTPClient(_urlPres)
										.setSSLSocketFactory(sslSocketFactory).getStringResponse(); 
							}
							parser.setContent(_htmlContent);
							eVS = parser.getDocument().getElementById("j_id1:javax.faces.ViewState:0");
						}
					    // The ViewState value must be echoed back in the form post, or the JSF
					    // server rejects the button submission.
					    Elements inputElements = eVS.getElementsByAttributeValue("id", "j_id1:javax.faces.ViewState:0");
						String value = inputElements.get(0).val();
						// Simulates clicking the Cl@ve login button of the presentation form;
						// these form and button ids are specific to this page and differ from the
						// electoral-roll page.
						parametros.clear();			
						parametros.put("j_idt13","j_idt13");						
						parametros.put("j_idt13:j_idt19","Autenticarse+en+Cl@ve");
						parametros.put("javax.faces.ViewState",value);						
						final String _urlPresAut = "https://sede.ine.gob.es/padronciudadano/pages/frmPresentacion.xhtml";
						if (okHttpClient != null) {
							okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(_urlPresAut).setParams(parametros));
							_htmlContent = okHttpClient.getStringResponse();
						} else {
							_htmlContent = new HTTPClient(_urlPresAut, parametros)
									.setSSLSocketFactory(sslSocketFactory).getStringResponse();
						}

						// Hands the redirect form in the post response to the Cl@ve flow; the
						// builder gets the shared client, or the socket factory so its own
						// requests use the same TLS setup.
						try {
							ClaveAuthentication clave2ine = null;
							if (okHttpClient != null) {
								clave2ine = new ClaveAuthentication.Builder(_htmlContent, "name", "redirectForm", m_context).setHttpClient(okHttpClient).build();
							} else {
								clave2ine = new ClaveAuthentication.Builder(_htmlContent, "name", "redirectForm", m_context.getApplicationContext()).setSSLSocketFactory(sslSocketFactory).build();
							}

							// Anything but HTTP 200 from the Cl@ve round trip counts as an expired
							// session.
							int resultado = clave2ine.doClave().getResponseCode();
							if (resultado != 200)
								throw new Exception(m_context.getString(R.string.result_nok_clavesessionexpired));
							// Marks the service as logged in on the application object right after
							// Cl@ve succeeds.
							MyAppWidgetDNIe.setLoggedService(176, true);
						} catch (SocketTimeoutException e) {
							e.printStackTrace();
							throw new SocketTimeoutException(m_context.getString(R.string.result_nok_timeout));
						} catch (Exception e) {
							e.printStackTrace();
							// Any other login failure, including the non-200 case above, becomes
							// an SSLHandshakeException, so the outer handler reports it with the
							// service-session-expired message.
							throw new SSLHandshakeException(e.getMessage());
						}

						((MyAppWidgetDNIe)m_context.getApplicationContext()).setCookiesINE(true, 177);								
						// After login, the .jsf page is loaded with the new session cookies; it
						// should contain the datosPadron form parsed below.
						final String _urlJsf = "https://sede.ine.gob.es/padronciudadano/pages/frmPresentacion.jsf";
						if (okHttpClient != null) {
							okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(_urlJsf));
							_htmlContent = okHttpClient.getStringResponse();
						} else {
							_htmlContent = new HTTPClient(_urlJsf)
									.setSSLSocketFactory(sslSocketFactory).getStringResponse();
						}
						parser.setContent(_htmlContent);
					}	

					// Both the logged-in path and the already-available path end here; without the
					// form or its action the download cannot be built.
					Element eDatoPadrón = parser.getDocument().getElementById("datosPadron");						
					if (eDatoPadrón == null) {
						throw new Exception(m_context.getString(R.string.result_nok_connectionerror));
					}
					if ((eDatoPadrón.attr("action") == null) || (eDatoPadrón.attr("action").length() == 0))
						throw new Exception(m_context.getString(R.string.result_nok_connectionerror));
					// The form action is a path relative to the site, so the host is prefixed.
					String action_padron = "https://sede.ine.gob.es" + eDatoPadrón.attr("action");
													
					ArrayList<Element> inputsPadron = eDatoPadrón.getElementsByTag("input");
					parametros.clear();															
											    
					// Every input of the form, hidden JSF fields included, is resent by name; a
					// repeated name keeps the last value.
					for (Element eInput: inputsPadron)							
					{		 
						 parametros.put(eInput.attr("name"),eInput.val());								
					}						    
				    
				    SendMessage2Activity("Descargando documento...", 75);
				    File file;
				    if (okHttpClient != null) {
				    	okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(action_padron).setParams(parametros));
				    	// The POST response is streamed straight into a file under the given name,
				    	// extension and title; DownloadAndOpenFile then picks that file up.
				    	file = FileUtils.writeDownloadFile(outFileName, "pdf", okHttpClient.getStreamResponse(), m_context, "Datos censales INE");
				    } else {
				    	file = FileUtils.writeDownloadFile(outFileName, "pdf", new HTTPClient(action_padron, parametros).getStreamResponse(), m_context, "Datos censales INE");
				    }
				    ((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);
				    // Resets the pending query type on the application object before opening the
				    // document.
				    SendMessage2Activity("Abriendo documento...", 95);
				    // The temp copy becomes temporalFile, which is what the caller opens.
				    temporalFile = DownloadAndOpenFile(file, outFileName, "pdf");
				    SendMessage2Activity("Operación completada", 100);						    
				}				
				break;
				// Electoral-roll queries: 178 downloads the roll data and 183 the registration
				// certificate from the same form.
				case 178:
				case 183:
				{
					final String outFileName = "INE_CensoElectoral_###VAR_NIF###".replace("###VAR_NIF###", sData_NUMDOCUMENTO);
					final String _url = "https://sede.ine.gob.es/CensoElectoral/pages/frmIndex.xhtml?lang=es_ES";
					HTTPBase client = null;
					if (okHttpClient != null) {
						okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(_url));
						_htmlContent = okHttpClient.getStringResponse(); //<-- Sin parametros GET e indicando COOKIES del usuario 
						client = okHttpClient;
					} else {
						HTTPClient httpClient = new HTTPClient(_url);
						client = httpClient;
						_htmlContent = httpClient.setSSLSocketFactory(sslSocketFactory).getStringResponse(); //<-- Sin parametros GET e indicando COOKIES del usuario 
					}

					client.getLastResponse();
					parser.setContent(_htmlContent);
					// Cl@ve is skipped only when INE cookies are set and the last recorded query
					// is 178; any other previous query forces a new login.
					MyAppWidgetDNIe appStatus = (MyAppWidgetDNIe)m_context.getApplicationContext();
					// Sin las cookies de una consulta 178 previa hay que autenticarse con Cl@ve
					if ((!appStatus.IsSetCookiesINE() || (appStatus.GetLastQuery() != 178)))
					{												
						// Same ViewState lookup and fallback as query 177, against the
						// electoral-roll pages.
						Element eVS = parser.getDocument().getElementById("j_id1:javax.faces.ViewState:0");
						if (eVS == null) {
							String urlPresentacion = "https://sede.ine.gob.es/CensoElectoral/pages/frmPresentacion.xhtml";
							if (okHttpClient != null) {
								okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlPresentacion));
								_htmlContent = okHttpClient.getStringResponse();
							} else {
								_htmlContent = new HTTPClient(urlPresentacion)
										.setSSLSocketFactory(sslSocketFactory).getStringResponse(); 
							}
							parser.setContent(_htmlContent);
							eVS = parser.getDocument().getElementById("j_id1:javax.faces.ViewState:0");
						}
						
						Elements inputElements = eVS.getElementsByAttributeValue("id", "j_id1:javax.faces.ViewState:0");
						String value = inputElements.get(0).val();						
						parametros.clear();			
						// Button ids differ from the census page; these must match the current
						// electoral-roll form.
						parametros.put("j_idt15","j_idt15");								
						parametros.put("j_idt15:j_idt17","Autenticarse+en+Cl@ve");
						parametros.put("javax.faces.ViewState",value);						
						final String _urlPresT = "https://sede.ine.gob.es/CensoElectoral/pages/frmPresentacion.xhtml";
						if (okHttpClient != null) {
							okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(_urlPresT).setParams(parametros));
							_htmlContent = okHttpClient.getStringResponse();
						} else {
							_htmlContent = new HTTPClient(_urlPresT, parametros)
									.setSSLSocketFactory(sslSocketFactory).getStringResponse(); 
						}						

						try {
							ClaveAuthentication clave2ine = null;
							if (okHttpClient != null) {
								clave2ine = new ClaveAuthentication.Builder(_htmlContent, "name", "redirectForm", m_context).setHttpClient(okHttpClient).build();
							} else {
								clave2ine = new ClaveAuthentication.Builder(_htmlContent, "name", "redirectForm", m_context.getApplicationContext()).setSSLSocketFactory(sslSocketFactory).build();
							}

							int resultado = clave2ine.doClave().getResponseCode();
							if (resultado != 200)
								throw new Exception(m_context.getString(R.string.result_nok_clavesessionexpired));
						} catch (SocketTimeoutException e) {
							e.printStackTrace();
							throw new SocketTimeoutException(m_context.getString(R.string.result_nok_timeout));
						} catch (Exception e) {
							e.printStackTrace();
							throw new SSLHandshakeException(e.getMessage());
						}

						((MyAppWidgetDNIe)m_context.getApplicationContext()).setCookiesINE(true, 178);
						// After login the data page is fetched directly; it must contain the
						// datosPadron form.
						final String _urlDatos = "https://sede.ine.gob.es/CensoElectoral/pages/frmDatos.xhtml";
						if (okHttpClient != null) {
							okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(_urlDatos));
							_htmlContent = okHttpClient.getStringResponse();
						} else {
							_htmlContent = new HTTPClient(_urlDatos)
									.setSSLSocketFactory(sslSocketFactory).getStringResponse();
						}
						parser.setContent(_htmlContent);
					}
						
					
					Element eDatoPadrón = parser.getDocument().getElementById("datosPadron");
					if (eDatoPadrón == null) {
						throw new Exception(m_context.getString(R.string.result_nok_connectionerror));
					}
					if ((eDatoPadrón.attr("action") == null) || (eDatoPadrón.attr("action").length() == 0)) {						
						throw new Exception(m_context.getString(R.string.result_nok_connectionerror));
					}					
					String urlFinal = "https://sede.ine.gob.es" + eDatoPadrón.attr("action");													
					ArrayList<Element> inputsPadron = eDatoPadrón.getElementsByTag("input");
					parametros.clear();
					
					for (Element eInput: inputsPadron)										
						parametros.put(eInput.attr("name"),eInput.val());											
					
					// Query 178 keeps the base file name and title; 183 changes them below.
					String outFileLN = outFileName;
					String _docTitle = "Datos censales INE";
					if (espTipoConsulta == 183)
					{
						// Dropping this one input from the resent fields is the only request
						// difference between 178 and 183.
						parametros.remove("datosPadron:j_idt132");
						outFileLN = "INE_CertifCensoElect_###VAR_NIF###".replace("###VAR_NIF###", sData_NUMDOCUMENTO);
						_docTitle = "Certificado de inscripción del censo electoral";						
					}
					
				    SendMessage2Activity("Descargando documento...", 75);
				    File file;
				    if (okHttpClient != null) {
				    	okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlFinal).setParams(parametros));
				    	file = FileUtils.writeDownloadFile(outFileLN, "pdf", okHttpClient.getStreamResponse(), m_context, _docTitle);
				    } else {
				    	file = FileUtils.writeDownloadFile(outFileLN, "pdf", new HTTPClient(urlFinal, parametros).getStreamResponse(), m_context, _docTitle);
				    }
				    ((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);
				    SendMessage2Activity("Abriendo documento...", 95);
				    temporalFile = DownloadAndOpenFile(file, outFileLN, "pdf");
				    SendMessage2Activity("Operación completada", 100);
				}				
				break;				
				// Residents-abroad query: the cookie flag is set with code 179 before any request;
				// then index page, a fixed-id form, and a POST through a separate client.
				case 179:
				{					
					final String outFileName = "INE_PadronPERE_###VAR_NIF###".replace("###VAR_NIF###", sData_NUMDOCUMENTO);					
					((MyAppWidgetDNIe)m_context.getApplicationContext()).setCookiesINE(true, 179);															
					final String urlPadron = "https://sede.ine.gob.es/consultaPERE/index.jsp?lang=es_ES";
					HTTPBase client = null;
					if (okHttpClient != null) {
						okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlPadron));
						_htmlContent = okHttpClient.getStringResponse(); //<-- Sin parametros GET e indicando COOKIES del usuario
						client = okHttpClient;
					} else {
						HTTPClient httpClient = new HTTPClient(urlPadron);
						client = httpClient;
						_htmlContent = httpClient.getStringResponse(); 				
					}
					client.getLastResponse();
					parser.setContent(_htmlContent);
					
					// The form is located by a fixed generated id; its action is also the target
					// of the GET below.
					Element eEspecial = parser.getDocument().getElementById("j_id_jsp_1024853566_3");						
					String action_padron = "https://sede.ine.gob.es" + eEspecial.attr("action");
										
					if (okHttpClient != null) {
						okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(action_padron));
						_htmlContent = okHttpClient.getStringResponse();
						client = okHttpClient;
					} else {
						HTTPClient httpClient = new HTTPClient(action_padron);
						client = httpClient;
						_htmlContent = httpClient.getStringResponse(); 
					}
					client.getLastResponse();
					// Inputs come from the form on the index page; the page returned by the GET
					// just above is not parsed.
					ArrayList<Element> inputs3Padron = eEspecial.getElementsByTag("input");
					parametros.clear();
					for (Element eInput: inputs3Padron)							
						parametros.put(eInput.attr("name"),eInput.val());

					SendMessage2Activity("Solicitando información...", 50);																
					int urlResponseCode = 0;
					if (okHttpClient != null) {
						// The POST uses a new OkHTTPClient on the auxiliary factory with a trust
						// store loaded from a raw resource. On the other path, an HTTPClient uses
						// the auxiliary factory.
						_htmlContent = OkHTTPClient.getBuilder(sslSocketFactoryAux).setTrustCertStore(ToolBox.getKeyStoreFromResource( R.raw.poolcertsadmine, m_context )).build()
								.setRequest(new OkHTTPClient.RequestBuilder(action_padron).setParams(parametros)).getStringResponse();
						urlResponseCode = okHttpClient.getLastResponse();						
					} else {						
						HTTPClient httpClient = new HTTPClient(action_padron, parametros);
						_htmlContent = httpClient.setSSLSocketFactory(sslSocketFactoryAux).getStringResponse();						
						urlResponseCode = httpClient.getLastResponse();						
					}
					// The response code is only logged; the page content decides what happens
					// next.
					System.out.println("Información censo respuesta HTTP:" + urlResponseCode);										
																	
					parser.setContent(_htmlContent);										
					// When the result page lacks the download form, the server sent a message page
					// instead of data.
					Element eDatoPadrón = parser.getDocument().getElementById("datosPadron");
					if (eDatoPadrón == null) {
						// Removes this element by id, when present, before the main body is
						// extracted.
						if (parser.getDocument().getElementById("j_id_jsp_1906561462_8") != null)
							parser.getDocument().getElementById("j_id_jsp_1906561462_8").remove(); 
						
						Elements elements4Clean = parser.getDocument().getElementsByClass("cuerpo_principal");
						
						// No main-body block means an unexpected page, reported as a connection
						// error.
						if (elements4Clean.isEmpty())
							throw new Exception(m_context.getString(R.string.result_nok_connectionerror));
						else {
							String elementos = elements4Clean.toString();
							// A link to the no-certificate page means the session was lost; the
							// SSLProtocolException is caught below and rethrown with the
							// service-session-expired message.
							if (elementos.contains("frmSinCertificado.jsf"))
								throw new SSLProtocolException(m_context.getString(R.string.result_nok_sessionexpired));
							else {
								// Otherwise the first main-body block is appended to the bundled
								// base HTML and kept in _htmlContent for display, and false tells
								// the caller no PDF was produced.
								_htmlContent = Jsoup.parse(m_context.getApplicationContext().getAssets().open("rec_ine/base.html"), "UTF-8", "https://sede.ine.gob.es").body().appendChild(elements4Clean.first()).toString();
								return false;
							}
						}														
					}										
					SendMessage2Activity("Descargando documento...", 75);
					// From here it matches the other queries: rebuild the datosPadron form and
					// stream the PDF.
					action_padron = "https://sede.ine.gob.es" + eDatoPadrón.attr("action");
						
					ArrayList<Element> inputsPadron = eDatoPadrón.getElementsByTag("input");
					parametros.clear();
															    
					for (Element eInput: inputsPadron)							
						parametros.put(eInput.attr("name"),eInput.val());
											
					InputStream fileInputStream;
					if (okHttpClient != null) {
						okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(action_padron).setParams(parametros));
						fileInputStream = okHttpClient.getStreamResponse();
					} else {
						fileInputStream = new HTTPClient(action_padron, parametros).getStreamResponse();
					}
					
					// Saved under the PERE output name with its own document title; the temp copy
					// made below is what the caller opens.
					File file = FileUtils.writeDownloadFile(outFileName, "pdf", fileInputStream, m_context, "Padrón españoles residentes en el extranjero");
						
				    ((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);
					SendMessage2Activity("Abriendo documento...", 95);
					temporalFile = DownloadAndOpenFile(file, outFileName, "pdf");					
					SendMessage2Activity("Operación completada", 100);
				
				}
				break;
			    // Only records the INE cookie flag with code 179; no request is made.
			    case 181:	
			    {	
			    	((MyAppWidgetDNIe)m_context.getApplicationContext()).setCookiesINE(true, 179);			    	
			    }
			    break;
			}

			// Reached by every completed case and by codes without a case, which therefore also
			// return true.
			SendMessage2Activity("Operación completada", 100);
			return true;
				
		} catch (java.security.cert.CertificateExpiredException e) {
			// Each handler below stores a user-facing message in _htmlContent and rethrows the
			// same exception type with that message, so callers can still tell error kinds apart.
			_htmlContent = m_context.getString(R.string.result_nok_cert_expired);
			throw new java.security.cert.CertificateExpiredException(_htmlContent);
		} catch (java.security.SignatureException | SSLHandshakeException | SSLProtocolException e) {
			// Covers the login failures wrapped earlier and the session-expired case of query 179;
			// both end with the service-session-expired message.
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException(_htmlContent);
		} catch (UnknownHostException e) {
			// Fixed texts here and below replace the library messages, including the timeout text
			// set by the inner Cl@ve handler.
			_htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet."; 
			throw new UnknownHostException(_htmlContent);
		} catch (SSLPeerUnverifiedException e) {
			_htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
			throw new SSLPeerUnverifiedException(_htmlContent);
		} catch (SocketTimeoutException e) {
			_htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
			throw new SocketTimeoutException(_htmlContent);
		} catch (Exception e) {			
			// Fallback: appends the exception text when the exception has a message, otherwise a
			// fixed SSL text, and rethrows as a plain Exception.
			e.printStackTrace();
			_htmlContent = "Error en la conexión con el servidor."+
					((e.getMessage() != null)?MiscHelpers.appendExceptionText(e, MiscHelpers.newStringBuilderFrom("\n")):"No se ha podido realizar la conexión SSL.");					
			throw new Exception(_htmlContent);
		}		
	}	
	
	/**
	 * Progress goes out as a broadcast with this action and two extras, a message and a percentage
	 * from 25 to 100; any receiver registered for the action can show it.
	 */
	private void SendMessage2Activity(String some_msg, int some_value){
		Intent intent = new Intent("NfcOperations_broadcast_receiver_intent_filter");
		intent.putExtra("some_msg", some_msg);
		intent.putExtra("some_pctg", some_value);
		m_context.sendBroadcast(intent);
	}
}
