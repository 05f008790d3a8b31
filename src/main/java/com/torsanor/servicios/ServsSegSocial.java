/*
 * Fetches personal reports from the social security online service over a caller-supplied SSL
 * socket factory, and updates the user's contact phone and email there. serviceConection drives
 * each request: it checks the site root for an error banner, opens the chosen service page, then
 * follows a path per service id. PDF paths scrape a document link, save the stream, move it into
 * the app's private download folder and copy it to a temp file kept in temporalFile. The contact
 * path blocks on a UI dialog, then posts the form and keeps cleaned HTML in _htmlContent. Progress
 * goes out as broadcasts.
 */
package com.torsanor.servicios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torsanor.FileUtils;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ServsSegSocial extends Servicio_AGE {

	/**
	 * Set on every HTTPClient this class builds, so all requests to the server share the same
	 * socket factory.
	 */
	private SSLSocketFactory _sslSocketFactory;

    /**
     * Created and shown on the UI thread by doShowContactDataDialog and dismissed by its button
     * handlers.
     */
    private Dialog alertDialogCerts;
    /**
     * Both typefaces are loaded once from assets in the constructor and reused by every dialog
     * this instance shows.
     */
    private final Typeface fontTypeBold;
	private final Typeface fontType;

	/**
	 * The context must be an Activity, because it is cast to one for runOnUiThread and the layout
	 * inflater; any other Context fails the cast here.
	 */
	public ServsSegSocial( SSLSocketFactory sslSocketFactory, Context context) {
		super();
		this._sslSocketFactory = sslSocketFactory;
		m_context = context;
		myActivity = (Activity) context;

		fontTypeBold = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-ExtraBold.ttf");
		fontType = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf");
	}

	/**
	 * Returns null on the PDF and contact-update paths, leaving the outcome in temporalFile or
	 * _htmlContent, and returns the raw page only for ids outside 33 to 38. Failures are rethrown
	 * with a user-facing message that is also stored in _htmlContent.
	 */
	public String serviceConection(int p_servicesId) throws Exception {

		try {

			String tipoServicio =  "";
			String urlServicio = "";
			String nombrePDF = "";

			// Chooses the cookie handling for this site before any request, so the session cookies
			// from the first request are there for the later ones.
			WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_SEGSOCIAL");

			Document pageDocument;
			HTMLParser parser = new HTMLParser(m_context);
			String serverResponseString = "";

			// Picks the service URL, the file-name prefix and the PDF title. Ids 33 and any
			// unlisted id fall into default, so both use the work-history report URL; the later
			// branches then tell 33 (PDF download) apart from unlisted ids (plain HTML fetch).
			switch (p_servicesId) {
				case 35:
					urlServicio = "https://w2.seg-social.es/ProsaInternet/OnlineAccess?ARQ.SPM.ACTION=LOGIN&ARQ.SPM.APPTYPE=SERVICE&ARQ.IDAPP=INAF0007";
					tipoServicio = "DocumentoAfiliacion";
					nombrePDF = "Documento de afiliación";
				break;
				case 37:
					urlServicio = "https://w2.seg-social.es/ProsaInternet/OnlineAccess?ARQ.SPM.ACTION=LOGIN&ARQ.SPM.APPTYPE=SERVICE&ARQ.IDAPP=INAF0008";
					tipoServicio = "DatosIdentificativos";
					nombrePDF = "Informe datos identificativos";
				break;
				case 34:
					urlServicio = "https://w2.seg-social.es/ProsaInternet/OnlineAccess?ARQ.SPM.ACTION=LOGIN&ARQ.SPM.APPTYPE=SERVICE&ARQ.IDAPP=INAF0004&INFORME=INAF0001";
					tipoServicio = "SituacionLaboral";
					nombrePDF = "Informe situac. laboral actual";
				break;
				case 36:
					urlServicio = "https://w2.seg-social.es/ProsaInternet/OnlineAccess?ARQ.SPM.ACTION=LOGIN&ARQ.SPM.APPTYPE=SERVICE&ARQ.IDAPP=AESRCC03";
					tipoServicio = "CertCorrientePagos";
					nombrePDF = "Informe pagos pendientes a la SegSocial";
				break;
				default:
					urlServicio = "https://w2.seg-social.es/ProsaInternet/OnlineAccess?ARQ.SPM.ACTION=LOGIN&ARQ.SPM.APPTYPE=SERVICE&ARQ.IDAPP=INAF0004&INFORME=INAF0002";
					tipoServicio = "VidaLaboral";
					nombrePDF = "Informe vida laboral";
				break;
				case 38:
					urlServicio = "https://w2.seg-social.es/ProsaInternet/OnlineAccess?ARQ.SPM.ACTION=LOGIN&ARQ.SPM.APPTYPE=SERVICE&ARQ.IDAPP=XV204300";
					tipoServicio = "DocumentoContacto";
					nombrePDF = "Documento de teléfono de contacto";
				break;
			}

			// Locale.UK keeps the digits Western whatever the device locale; a name looks like
			// "VidaLaboral_" plus 8 date digits, an underscore and 6 time digits, so repeated runs
			// get distinct names down to the second.
			String tiempoEjecucion = new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.UK).format(Calendar.getInstance().getTime());
			String fileName = tipoServicio + tiempoEjecucion;
			String url = "";

			SendMessage2Activity(  "Conectando con Seg. Social", 25);
			// The first request goes to the site root only to detect a server-side error banner
			// before opening the service itself.
			HTTPClient httpclientToPage = new HTTPClient("https://w2.seg-social.es").setSSLSocketFactory(_sslSocketFactory);

			serverResponseString = httpclientToPage.getStringResponse();
			parser.setContent(serverResponseString);
			pageDocument = (Document) parser.getDocument();
			Element errorDoc = pageDocument.getElementsByAttributeValue("class", "mensajeError").first();
			// The contact-update service (38) ignores the banner and carries on to its own page.
			if ((errorDoc != null)&&(p_servicesId!= 38)){
				String divMsgError = errorDoc.childNode(0).toString();
				throw new Exception(divMsgError);
			}

			///////////////////
			SendMessage2Activity("Conectando con servicio",  25);
			url = urlServicio;
			// Opening the service URL is where the client certificate is checked; the reply is
			// parsed once and reused by every branch below.
			httpclientToPage = new HTTPClient(url).setSSLSocketFactory(_sslSocketFactory);
			serverResponseString = httpclientToPage.getStringResponse();

			parser.setContent(serverResponseString);
			serverResponseString = parser.getContent();
			// The server reports certificate problems inside the page, so these markers are
			// matched as plain substrings; the page is kept in _htmlContent before throwing.
			if (serverResponseString.contains("noAuthError")) {
				_htmlContent = parser.getContent();
				throw new Exception(m_context.getString(R.string.result_nok_cert_invalid));			
			}
			else if (serverResponseString.contains("revokedError")) {
				_htmlContent = parser.getContent();
				throw new Exception(m_context.getString(R.string.result_nok_cert_revoked));
			}
			else if (p_servicesId== 38){
				pageDocument = (Document) parser.getDocument();
				Elements datosTelefono;
					String numTfFijoPersonal;
					String numTfMovil;
					String emailRecuperado;
					String ticket;
					String datosTitulo = "";
					String datosDetalle = "";

					// Each form value falls back to an empty string when its input is missing, so
					// the dialog simply shows an empty field.
					datosTelefono = pageDocument.getElementsByAttributeValue("id", "TFNO");
					if (datosTelefono.size() > 0) {
						numTfFijoPersonal = datosTelefono.first().val();
					} else {
						numTfFijoPersonal = "";
					}
					datosTelefono = pageDocument.getElementsByAttributeValue("id", "TFNO_MOVIL");
					if (datosTelefono.size() > 0) {
						numTfMovil = datosTelefono.first().val();
					} else {
						numTfMovil = "";
					}

					datosTelefono = pageDocument.getElementsByAttributeValue("id", "emailDIRECCION_EMAIL");
					if (datosTelefono.size() > 0) {
						emailRecuperado = datosTelefono.first().val();
					} else {
						emailRecuperado = "";
					}

				// The session ticket from the form must be sent back in the POST, or the server
				// cannot tie the update to this session.
				datosTelefono = pageDocument.getElementsByAttributeValue("id", "ARQ.SPM.TICKET");
				if (datosTelefono.size() > 0) {
					ticket = datosTelefono.first().val();
				} else {
					ticket = "";
				}

				// The first "p2" element gives the title with non-breaking spaces removed; the
				// last one gives its own text plus the text of each child span, space-separated.
				Elements etiquetaP2 = pageDocument.getElementsByAttributeValue("class","p2");
				if (etiquetaP2.size() > 0) {
					datosTitulo = etiquetaP2.first().html().replace("&nbsp;", "");
					datosDetalle = etiquetaP2.last().ownText();
					Elements appendSpan = etiquetaP2.last().getElementsByTag("span");
					for (Element span : appendSpan) {
						datosDetalle += " " + span.text() ;
					}
				}

				//to get action form url
				Elements idForm = pageDocument.getElementsByAttributeValue("id", "formDatos");
				// When the form is present its action replaces the service URL, so the POST goes
				// to the path the server just issued; otherwise the original URL is reused.
				if (idForm.size() > 0) {
					urlServicio  = "https://w2.seg-social.es" + idForm.first().attr("action");
				}
				// Blocks this thread until the user presses a dialog button; 0 means cancel, and
				// the cancel exception is then wrapped by the generic catch below.
				int respuesta = doShowContactDataDialog(datosTitulo, datosDetalle, numTfFijoPersonal, numTfMovil, emailRecuperado);
				if (respuesta == 0 ){   // the user cancelled the dialog
					throw new Exception(m_context.getString(R.string.result_nok_canceled));
				}

				// The dialog wrote the confirmed values into the application object, so they are
				// read back from there rather than from the scraped ones.
				String contacttlfFijo = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getContactTlfFijo();
				String contacttlfMovil = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getContactTlfMovil();
				String contactmail = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getContactMail();

				// Mirrors the server form: each phone and email is sent twice, as value and repeat
				// field, SMS acceptance is fixed to "N", the mobile prefix fields are fixed and
				// the second-set fields go empty.
				final HashMap<String, String> postData = new HashMap<String, String>();
				postData.put("ARQ.SPM.TICKET", ticket);
				postData.put("SPM.CONTEXT", "internet");
				postData.put("SPM.HAYJS", "1");
				postData.put("SPM.ISPOPUP", "0");
				postData.put("SPM.PORTALTYPE", "HTML");
				postData.put("TFNO", contacttlfFijo);
				postData.put("REP_TFNO", contacttlfFijo);
				postData.put("TFNO_MOVIL", contacttlfMovil);
				postData.put("REP_TFNOMOVIL", contacttlfMovil);
				postData.put("ACEPTACION_SMS", "N");
				postData.put("emailDIRECCION_EMAIL", contactmail);
				postData.put("emailREP_EMAIL", contactmail);
				postData.put("codPrefijoDefecto", "34");
				postData.put("desPrefijoDefecto", "Espa%F1a");
				postData.put("PREFIJO_TFNOMOVILSE", "34");
				postData.put("ARQ_descPREFIJO_TFNOMOVILSE", "Espa%F1a");
				postData.put("TFNO_MOVILSE", "");
				postData.put("REP_PREFIJOSE", "");
				postData.put("REP_TFNOMOVILSE", "");
				postData.put("emailDIRECCION_EMAILSE", "");
				postData.put("emailREP_EMAILSE", "");
				postData.put("SPM.ACC.ACEPTAR", "Confirmar");

				SendMessage2Activity("Actualizando datos...",  50);
				httpclientToPage = new HTTPClient(urlServicio, postData).setSSLSocketFactory(_sslSocketFactory);
				serverResponseString = httpclientToPage.getStringResponse();
				parser.setContent(serverResponseString);
				pageDocument = (Document) parser.getDocument();
				// Only the cleaned page is kept for display; the method returns null like the PDF
				// paths.
				_htmlContent = LimpiarContenidoHtml(pageDocument);
				return null;
			}
			else if (p_servicesId == 33 || p_servicesId == 34) {

				pageDocument = (Document) parser.getDocument();				
				// Report links carry a class containing this exact substring; when none are
				// present the page is checked for a server message instead.
				Elements elements = pageDocument.getElementsByAttributeValueContaining("class", "marg-t-2 pr_enlaceVentana");
				if (elements == null || elements.size() == 0) {
					// An error block whose message span has text means the server explained the
					// failure, so that page is shown and no exception is raised.
					elements = pageDocument.getElementsByClass("ERROR");
					for (Element divError : elements) {
						ArrayList<Element> divMensaje = divError.getElementsByClass("pr_spanMensaje");
						if (divMensaje != null && !divMensaje.isEmpty() && divMensaje.get(0).hasText()) {
							_htmlContent = parser.getContent();
							return null;
						}
					}
					// No link and no error block at all means the page is not one this code
					// recognises.
					if (elements.size() == 0) {
						throw new Exception(m_context.getString(R.string.result_nok_loading));
					}
					
					// An error block without text may still hold a popup link to the document;
					// with none, the page itself is shown.
					elements = elements.get(0).getElementsByAttributeValue("data-pc_tipo", "enlaceapopup");
					if (elements == null || elements.size() == 0) {
						_htmlContent = parser.getContent();
						return null;
					}
				}

                // Only the first matching link is followed; its href is relative, so the host is
                // prefixed.
                url = "https://w2.seg-social.es" + elements.get(0).attr("href");
                SendMessage2Activity("Descargando documento...",  75);				

				InputStream i_filepdfbytes = new HTTPClient(url).setSSLSocketFactory(_sslSocketFactory).getStreamResponse();			

				// The stream is written under the timestamped name; the app-wide query type is
				// reset to 0 after each successful download.
				File filepdf = FileUtils.writeDownloadFile(fileName, "pdf", i_filepdfbytes, m_context, nombrePDF);
			    ((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);				

			    SendMessage2Activity("Abriendo documento...", 100);				

			    // The returned file is a copy in the external downloads folder, while the saved
			    // original ends up in the app's private folder.
			    temporalFile = DownloadAndOpenFile( filepdf, fileName, "pdf");
			    return null;
			}
			else if (p_servicesId == 35) {

				String divURLPDF = "";
				serverResponseString = parser.getContent();
				// The link is cut straight from the markup: for
				// href="/ProsaInternet/ViewDoc?a=1&amp;b=2" it takes the text from the path up to
				// the next quote, then removes spaces and unescapes &amp;, giving the host plus
				// "/ProsaInternet/ViewDoc?a=1&b=2".
				int viewDocPos = serverResponseString.indexOf("/ProsaInternet/ViewDoc");
				if (viewDocPos < 0) {
					_htmlContent = serverResponseString;
					throw new Exception(m_context.getString(R.string.result_nok_loading));
				}
				
				int ultViewDoc = serverResponseString.indexOf("\"", viewDocPos);
				divURLPDF = "https://w2.seg-social.es" + serverResponseString.substring(viewDocPos, ultViewDoc);
			    divURLPDF = divURLPDF.replace(" ", "");
			    divURLPDF = divURLPDF.replace("&amp;", "&");

                SendMessage2Activity( "Descargando documento...",  75);				

				InputStream i_filepdfbytes = new HTTPClient(divURLPDF).setSSLSocketFactory(_sslSocketFactory).getStreamResponse();			

				File filepdf = FileUtils.writeDownloadFile(fileName, "pdf", i_filepdfbytes, m_context, nombrePDF);
			    ((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);				

			    SendMessage2Activity("Abriendo documento...",  100);				

				temporalFile = DownloadAndOpenFile(filepdf, fileName, "pdf");
				return null;
			}			
			else if (p_servicesId == 36) {

				String divURLPDF = "";
				
                SendMessage2Activity("Solicitando datos...", 50);
				
				serverResponseString = parser.getContent();
				// The payment certificate needs three requests: a continue step, a print step,
				// then the document link, each read from the form action after the
				// "ARQOnSubmitForm" marker.
				int viewDocPos = serverResponseString.indexOf("ARQOnSubmitForm");
				if (viewDocPos < 0) {
					_htmlContent = serverResponseString;
					throw new Exception(m_context.getString(R.string.result_nok_loading));
				}				
				
				viewDocPos = serverResponseString.indexOf("/ProsaInternet/OnlineAccess", viewDocPos);
				int ultViewDoc = serverResponseString.indexOf("\">", viewDocPos);
				divURLPDF = "https://w2.seg-social.es" + serverResponseString.substring(viewDocPos, ultViewDoc);
			    divURLPDF = divURLPDF.replace(" ", "");
			    divURLPDF = divURLPDF.replace("&amp;", "&");
			    
				// 15 is the length of "ARQ.SPM.TICKET=", so the ticket is the text from just after
				// that marker up to the next "&".
				int ticketPos = divURLPDF.indexOf("ARQ.SPM.TICKET=")+15;
				int ultTicket = divURLPDF.indexOf("&", ticketPos);
			    String tinkect = divURLPDF.substring(ticketPos, ultTicket);
			    
			    // The fresh ticket replaces the VAR_TICKET placeholder; tipInf=6 and AC_CONTINUAR
			    // select the continue step of the form.
			    divURLPDF = divURLPDF + "?ARQ.SPM.TICKET=VAR_TICKET&SPM.ACC.AC_CONTINUAR=Continuar&SPM.CONTEXT=internet&SPM.HAYJS=0&SPM.ISPOPUP=0&SPM.PORTALTYPE=HTML&tipInf=6";
			    divURLPDF = divURLPDF.replace("VAR_TICKET", tinkect);
			    
				httpclientToPage = new HTTPClient(divURLPDF).setSSLSocketFactory(_sslSocketFactory);
				serverResponseString = httpclientToPage.getStringResponse();				
				parser.setContent(serverResponseString);        		
				serverResponseString = parser.getContent();    		
								
                SendMessage2Activity("Generando informe...", 75);
				
				viewDocPos = serverResponseString.indexOf("ARQOnSubmitForm");
				if (viewDocPos < 0) {
					_htmlContent = serverResponseString;
					throw new Exception(m_context.getString(R.string.result_nok_loading));
				}				

				// The second page carries a new ticket, which is extracted the same way and sent
				// with the print action.
				viewDocPos = serverResponseString.indexOf("/ProsaInternet/OnlineAccess", viewDocPos);
				ultViewDoc = serverResponseString.indexOf("\">", viewDocPos);
				divURLPDF = "https://w2.seg-social.es" + serverResponseString.substring(viewDocPos, ultViewDoc);
			    divURLPDF = divURLPDF.replace(" ", "");
			    divURLPDF = divURLPDF.replace("&amp;", "&");

				ticketPos = divURLPDF.indexOf("ARQ.SPM.TICKET=")+15;
				ultTicket = divURLPDF.indexOf("&", ticketPos);
			    tinkect = divURLPDF.substring(ticketPos, ultTicket);
			    
			    divURLPDF = divURLPDF + "?ARQ.SPM.TICKET=VAR_TICKET&SPM.ACC.AC_IMPRIMIR=Imprimir&SPM.CONTEXT=internet&SPM.HAYJS=0&SPM.ISPOPUP=0&SPM.PORTALTYPE=HTML";
			    divURLPDF = divURLPDF.replace("VAR_TICKET", tinkect);
		    
				httpclientToPage = new HTTPClient(divURLPDF).setSSLSocketFactory(_sslSocketFactory);
				serverResponseString = httpclientToPage.getStringResponse();				

				parser.setContent(serverResponseString);        		
				serverResponseString = parser.getContent();    		
				
				// Here the link ends at the closing quote and bracket, unlike ids 35 and 37, which
				// stop at the first quote.
				viewDocPos = serverResponseString.indexOf("/ProsaInternet/ViewDoc");
				if (viewDocPos < 0) {
					_htmlContent = serverResponseString;
					throw new Exception(m_context.getString(R.string.result_nok_loading));
				}			
				
				ultViewDoc = serverResponseString.indexOf("\">", viewDocPos);
				divURLPDF = "https://w2.seg-social.es" + serverResponseString.substring(viewDocPos, ultViewDoc);
			    divURLPDF = divURLPDF.replace(" ", "");
			    divURLPDF = divURLPDF.replace("&amp;", "&");

                SendMessage2Activity("Descargando documento...",  100);				

				
				InputStream i_filepdfbytes = new HTTPClient(divURLPDF).setSSLSocketFactory(_sslSocketFactory).getStreamResponse();			

				File filepdf = FileUtils.writeDownloadFile(fileName, "pdf", i_filepdfbytes, m_context, nombrePDF);
			    ((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);				

			    SendMessage2Activity("Abriendo documento...",  125);				

				temporalFile = DownloadAndOpenFile(filepdf, fileName, "pdf");
				return null;
			}
			else if (p_servicesId == 37) {

				String divURLPDF = "";
				serverResponseString = parser.getContent();

				pageDocument = (Document) parser.getDocument();
				
				// A server message in an error block is shown as the result before any document
				// link is looked for.
				Elements divMensaje = pageDocument.getElementsByClass("ERROR");
				for (Element divError : divMensaje) {
					ArrayList<Element> elements = divError.getElementsByClass("pr_spanMensaje");
					if (elements != null && !elements.isEmpty() && elements.get(0).hasText()) {
						_htmlContent = parser.getContent();
						return null;
					}
				}
				
				int viewDocPos = serverResponseString.indexOf("/ProsaInternet/ViewDoc");
				if (viewDocPos < 0) {
					_htmlContent = serverResponseString;
					throw new Exception(m_context.getString(R.string.result_nok_loading));
				}				
				
				int ultViewDoc = serverResponseString.indexOf("\"", viewDocPos);
				divURLPDF = "https://w2.seg-social.es" + serverResponseString.substring(viewDocPos, ultViewDoc);
			    divURLPDF = divURLPDF.replace(" ", "");
			    divURLPDF = divURLPDF.replace("&amp;", "&");
	
                SendMessage2Activity(  "Descargando documento...", 50);				
	
				
				InputStream i_filepdfbytes = new HTTPClient(divURLPDF).setSSLSocketFactory(_sslSocketFactory).getStreamResponse();			

				File filepdf = FileUtils.writeDownloadFile(fileName, "pdf", i_filepdfbytes, m_context, nombrePDF);
			    ((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);				

			    SendMessage2Activity("Abriendo documento...", 75);				

				temporalFile = DownloadAndOpenFile(filepdf, fileName, "pdf");
				return null;
			}
			else {

                SendMessage2Activity("Generando documento...",  25);

				// Ids outside 33 to 38 only fetch the service page and return its HTML.
				_htmlContent = new HTTPClient(urlServicio).setSSLSocketFactory(_sslSocketFactory).getStringResponse();
		        
                SendMessage2Activity("Operación completada", 100);				
	            
				Thread.sleep(50);
			}

		} catch (CertificateExpiredException exCE) {
			// Certificate has expired
			_htmlContent = m_context.getString(R.string.result_nok_cert_expired);
			throw new CertificateExpiredException(_htmlContent);
		} catch (SignatureException| SSLHandshakeException exPCE) {
			// Signature failures and handshake failures both surface as an expired service
			// session, rethrown as a handshake exception.
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException(_htmlContent);
		} catch (UnknownHostException exUH) {
			_htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
			throw new UnknownHostException(_htmlContent);
		} catch (SSLPeerUnverifiedException exSSL) {
			_htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
			throw new SSLPeerUnverifiedException(_htmlContent);
		} catch (SocketTimeoutException exSTE) {
			_htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
			throw new SocketTimeoutException(_htmlContent);
		} catch (RuntimeException rumEx) {
			// Runtime failures, including an interrupted dialog wait, become a checked Exception
			// with the server-connection prefix.
			rumEx.printStackTrace();

			_htmlContent = "Error en la conexión con el servidor."
					+ ((rumEx.getMessage() != null) ? new StringBuilder().append("\n").append(rumEx.getMessage()).toString() : "Ocurrió un error en la conexión.");
			throw new Exception(_htmlContent);
		} catch (Exception e) {
			// Also catches the exceptions thrown above inside the try, such as cancel or loading
			// errors, so their text reaches callers prefixed with the connection-error line.
			_htmlContent = new StringBuilder().append("Error en la conexión con el servidor.")
					.append(((e.getMessage() != null) ? new StringBuilder().append("\n").append(e.getMessage()).toString() : "No se ha podido realizar la conexión SSL."))
					.toString();
			throw new Exception(_htmlContent);
		}
		
		return _htmlContent;
	}

	private String LimpiarContenidoHtml(Document p_pageDocument) {
		// Serialised first so that, if any edit fails, the unedited page is returned.
		String serverResponse = p_pageDocument.toString();
		try {
		    // When the personal-data form exists, it replaces the first portal frame, leaving the
		    // form as the visible content.
		    Elements appendElem =  p_pageDocument.getElementsByAttributeValueContaining("action", "/wps/myportal/tussR/tuss/DatosPersonales/Datos/!ut/p/a1");
		    if (appendElem.size()!=0){
				// The clone is independent of the original node, so it survives the frame being
				// swapped out even if the original sits inside that frame.
				Element append = appendElem.first().clone();
				Elements replaceElem =  p_pageDocument.getElementsByAttributeValue("class", "wpthemeFrame");
				if (replaceElem.size()!=0){
					Element replace = replaceElem.first();
					replace.replaceWith(append);
				}
			}
			// Exact attribute match, trailing space included; every match is removed, while the
			// lookups below remove only the first match.
			Elements eliminarElem =  p_pageDocument.getElementsByAttributeValue("class", "correctWidth ");
			for (Element element : eliminarElem) {
				element.remove();
			}
		    eliminarElem =  p_pageDocument.getElementsByAttributeValue("id", "ARQcab");
		    if (eliminarElem.size()!=0){
		    	eliminarElem.first().remove();
		    }

		    eliminarElem =  p_pageDocument.getElementsByAttributeValue("id", "ARQsubCab");
		    if (eliminarElem.size()!=0){
		    	eliminarElem.first().remove();
		    }

		    eliminarElem =  p_pageDocument.getElementsByAttributeValue("class", "banda");
		    if (eliminarElem.size()!=0){
		    	eliminarElem.first().remove();
		    }

		    eliminarElem =  p_pageDocument.getElementsByAttributeValue("id", "capaTfnofijoRep");
		    if (eliminarElem.size()!=0){
		    	eliminarElem.first().remove();
		    }

		    eliminarElem =  p_pageDocument.getElementsByAttributeValue("id", "capaTfnomovilRep");
		    if (eliminarElem.size()!=0){
		    	eliminarElem.first().remove();
		    }

		    eliminarElem =  p_pageDocument.getElementsByAttributeValue("id", "capaEmailRep");
		    if (eliminarElem.size()!=0){
		    	eliminarElem.first().remove();
		    }

		    eliminarElem =  p_pageDocument.getElementsByAttributeValue("id", "capaTfMovilCompletoSERep");
		    if (eliminarElem.size()!=0){
		    	eliminarElem.first().remove();
		    }

		    eliminarElem =  p_pageDocument.getElementsByAttributeValue("id", "capaEmailSERep");
		    if (eliminarElem.size()!=0){
		    	eliminarElem.first().remove();
		    }

		    eliminarElem =  p_pageDocument.getElementsByAttributeValue("id", "tgss_sms");
		    if (eliminarElem.size()!=0){
		    	eliminarElem.first().remove();
		    }

			// Re-serialised after the edits, since Document.toString reflects the modified tree.
			serverResponse = p_pageDocument.toString();
		} catch (Exception ex) {
            ex.printStackTrace();
		}
        return serverResponse;
	}

	/**
	 * Moves the saved file into the private download folder under the item name, then copies it to
	 * a temp PDF in the external downloads folder and returns that copy.
	 */
	private File DownloadAndOpenFile(File p_fileOrigin, String p_itemname, String fileExt) throws Exception {
		File staticFolder = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);
		File sdcard =  new File(new StringBuilder().append(staticFolder).append("/Descargados").toString());

		// Worked case: item "Doc_A" and origin name "Doc_A-99.pdf"; pos falls just after "Doc_A",
		// posUltimo lands on the dot before "pdf", and the new path ends in "Doc_A.pdf".
		String pathFolderOld = new File(sdcard, p_fileOrigin.getName()).getPath();
		int pos = pathFolderOld.indexOf(p_itemname) + p_itemname.length();
		int posUltimo = pathFolderOld.indexOf(fileExt, pos) - 1;

		// Keep the item name and the extension, dropping whatever lies between them
		String pathFolderNew = new StringBuilder().append(pathFolderOld.substring(0, pos)).append(pathFolderOld.substring(posUltimo)).toString();
		// Returns the path actually used, which may carry a "(n)" suffix when the target name was
		// taken.
		String fileNameDest = MoveFileSource2Dest(p_fileOrigin.getAbsolutePath(), pathFolderNew);
		

		// Emulate temporal file creation
		File fileTemp = File.createTempFile("temp", ".pdf", m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
		// Copies in 1024-byte chunks; both streams close through try-with-resources even if a read
		// or write fails.
		try (InputStream in = new FileInputStream(new File(fileNameDest));
				OutputStream out = new FileOutputStream(fileTemp)) {
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}

		return fileTemp;
	}

	/**
	 * Copies source to destination, then deletes the source; if the source does not exist nothing
	 * happens and the empty path is returned.
	 */
	private String MoveFileSource2Dest(String p_sourcepath, String p_destpath) throws Exception {
		String absolutePath = "";
		
		try {
			
			File  origFile  = new File( p_sourcepath );

			if (origFile.exists()) {
				File  destFile  = new File( p_destpath );
				if (destFile.exists()) {
					// The path is split at its last dot, so the suffix is inserted before the
					// extension.
					String extFile = p_destpath.substring(p_destpath.lastIndexOf("."));
					String pathFile = p_destpath.substring(0, p_destpath.lastIndexOf("."));
			
					boolean exists = true;
					int ind = 0;
					while (exists) {
			
						ind++;
				
						// Each try strips the previous "(n)" before adding the next, so "a.pdf" is
						// tried as "a(1).pdf", then "a(2).pdf", until a free name is found.
						if (pathFile.contains("("))
							pathFile = pathFile.substring(0, pathFile.indexOf("("));
			
						pathFile += "(" + ind + ")";
						destFile  = new File( pathFile + extFile );
				
						exists = (destFile.exists());
					}
				}
		
				// absolutePath is set only once the destination opens; a failure while copying is
				// rethrown by the outer catch.
				try (OutputStream out = new FileOutputStream(destFile);
						InputStream in = new FileInputStream(origFile)) {
					absolutePath = destFile.getAbsolutePath();
		
					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				}
		
				// Delete the original file
				if (!origFile.delete())
					throw new Exception(m_context.getString(R.string.result_nok_description));
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

		return absolutePath;
	}
		
	/**
	 * Reports progress to whichever receiver listens for this action, sending the text and the
	 * percentage as extras.
	 */
	private void SendMessage2Activity(String p_pctTxt, int p_pctg) {
		Intent intentAction = new Intent("NfcOperations_broadcast_receiver_intent_filter")
				.putExtra("some_msg", p_pctTxt);
		intentAction.putExtra("some_pctg", p_pctg);
		m_context.sendBroadcast(intentAction);
	}

	/**
	 * A typed null used as the inflate root, so the layout is inflated without attaching it to a
	 * parent.
	 */
	private final ViewGroup nullView = null;
	/**
	 * Must run off the UI thread: it posts the dialog to the UI thread and waits on this object
	 * until a button handler notifies it, returning 1 for accept and 0 for cancel.
	 */
	private int doShowContactDataDialog(final String textdatos, final String textdatos2, String contali01, String contali02, String contali03) {
		final LayoutInflater layoutInflater = myActivity.getLayoutInflater();
		// A one-element array lets the click handlers, which can only capture final variables,
		// hand the result back.
		final int[] result = {0};

		// The caller holds the monitor until wait() releases it, and the handlers synchronise on
		// the same object, so a click cannot notify before the caller is waiting.
		synchronized (this) {
			myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						final View view = layoutInflater.inflate(R.layout.servs_segsocial_contactentry, nullView);

						Button btnAceptar =  view.findViewById(R.id.btnAceptar);
						btnAceptar.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								synchronized (ServsSegSocial.this) {
									String tlf03 = ((EditText) view.findViewById(R.id.et_contact03)).getText().toString();

									// The mobile must be exactly 9 characters and start with 6 or
									// 7: "612345678" passes, "512345678" and "61234" are rejected
									// with a toast and the dialog stays open.
									if (tlf03.length() != 9){
										Toast.makeText( m_context.getApplicationContext(), m_context.getString(R.string.result_nok_contactmovilinvalido),Toast.LENGTH_SHORT).show();
										return;
									}
									else if(!tlf03.startsWith("6") && !tlf03.startsWith("7")){
										Toast.makeText( m_context.getApplicationContext(), m_context.getString(R.string.result_nok_contactmovil67),Toast.LENGTH_SHORT).show();
										return;
									}
									String tlf04 = ((EditText) view.findViewById(R.id.et_contact04)).getText().toString();
									String email5 = ((EditText) view.findViewById(R.id.et_contact05)).getText().toString();

									((MyAppWidgetDNIe)m_context.getApplicationContext()).setContactData(tlf04, tlf03, email5);
									// The result is set before notifyAll; the waiting thread only
									// resumes once this handler leaves the synchronized block.
									result[0] = 1;
									ServsSegSocial.this.notifyAll();
									alertDialogCerts.dismiss();
								}
							}
						});

						Button btnCancelar =  view.findViewById(R.id.btnCancelar);
						btnCancelar.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								synchronized (ServsSegSocial.this) {
									ServsSegSocial.this.notifyAll();
									alertDialogCerts.dismiss();
									// Setting 0 after notifyAll is still seen, because the waiter
									// cannot resume until the monitor is released.
									result[0] = 0;
								}
							}
						});

						TextView textv1 = (TextView) view.findViewById(R.id.descrtext0);
						textv1.setTypeface(fontTypeBold);
						textv1 = (TextView) view.findViewById(R.id.text_contact01);
						textv1.setTypeface(fontTypeBold);
						textv1 = (TextView) view.findViewById(R.id.text_contact02);
						textv1.setTypeface(fontType);
						textv1 = (TextView) view.findViewById(R.id.text_contact03);
						textv1.setTypeface(fontType);
						textv1 = (TextView) view.findViewById(R.id.text_contact04);
						textv1.setTypeface(fontType);
						textv1 = (TextView) view.findViewById(R.id.text_contact05);
						textv1.setTypeface(fontType);
						textv1 = (TextView) view.findViewById(R.id.text_contact06);
						textv1.setTypeface(fontType);
						textv1 = (TextView) view.findViewById(R.id.text_contact07);
						textv1.setTypeface(fontType);
						textv1 = (TextView) view.findViewById(R.id.text_contact08);
						textv1.setTypeface(fontType);

						EditText editv1 = (EditText) view.findViewById(R.id.et_contact03);
						editv1.setTypeface(fontTypeBold);
						editv1 = (EditText) view.findViewById(R.id.et_contact04);
						editv1.setTypeface(fontTypeBold);
						editv1 = (EditText) view.findViewById(R.id.et_contact05);
						editv1.setTypeface(fontTypeBold);

						// The second argument (mobile) prefills the first entry field, the first
						// argument (fixed phone) the second, and the third (email) the third;
						// empty values leave the fields blank.
						if (contali02 != null && contali02.length() > 0) {
							editv1 = (EditText) view.findViewById(R.id.et_contact03);
							editv1.setText(contali02);
						}
						if (contali01 != null && contali01.length() > 0) {
							editv1 = (EditText) view.findViewById(R.id.et_contact04);
							editv1.setText(contali01);
						}
						if (contali03 != null && contali03.length() > 0) {
							editv1 = (EditText) view.findViewById(R.id.et_contact05);
							editv1.setText(contali03);
						}
						if (textdatos != null && textdatos.length() > 0) {
							textv1 = (TextView) view.findViewById(R.id.text_contact07);
							textv1.setText(textdatos);
						}

						if (textdatos2 != null && textdatos2.length() > 0) {
							textv1 = (TextView) view.findViewById(R.id.text_contact08);
							textv1.setText(textdatos2);
						}

						alertDialogCerts = new Dialog(m_context, R.style.Theme_TransparentBlack);
						
						alertDialogCerts.requestWindowFeature(Window.FEATURE_NO_TITLE); //Removido título del dialog
						// Not cancelable, so only the two buttons can close it and wake the
						// waiting thread.
						alertDialogCerts.setCancelable(false);

						alertDialogCerts.setContentView(view);
						alertDialogCerts.show();

					} catch (final Exception | Error e) {
						e.printStackTrace();
						if (alertDialogCerts.isShowing())
							alertDialogCerts.dismiss();
					}
				}
			});

			try {
				// InterruptedException is turned into a RuntimeException, which serviceConection
				// reports as a connection error.
				wait();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

		return result[0];
	}

}
