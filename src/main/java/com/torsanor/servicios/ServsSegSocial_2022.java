/*
 * Drives the Social Security online services over HTTPS for one report or form chosen by an
 * integer code, and broadcasts progress along the way. serviceConection picks a service URL and a
 * timestamped file name, then fetches the site root and the service page through the SSL socket
 * factory and checks both for error markers. It then downloads a PDF found through page links,
 * keeps the returned HTML in _htmlContent, or shows a contact-data dialog and posts the edits.
 * PDFs pass through FileUtils, MoveFileSource2Dest and DownloadAndOpenFile, ending as a temporary
 * copy in temporalFile. The dialog path blocks the caller until a UI-thread button wakes it, so
 * callers must run off the UI thread.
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

public class ServsSegSocial_2022 extends Servicio_AGE
{
	/**
	 * The contact dialog last built by doShowContactDataDialog. It is kept so the button handlers
	 * and the error path can dismiss it, and each call replaces it.
	 */
	private Dialog alertDialogCerts;
	/**
	 * Final and null, so it is passed as the root to inflate and the dialog layout is built
	 * without a parent.
	 */
	private final ViewGroup nullView = null;

    /**
     * Loaded once from assets in the constructor and applied to the dialog's labels and inputs.
     */
    private final Typeface fontTypeBold;
    private final Typeface fontType;


	/**
	 * context must be an Activity, because it is cast here for the UI thread and the layout
	 * inflater; any other Context type fails with a ClassCastException.
	 */
	public ServsSegSocial_2022(SSLSocketFactory sslSocketFactory, Context context)
	{
		super();

		this.sslSocketFactory= sslSocketFactory;
		this.m_context= context;
		this.myActivity= (Activity)context;


		fontTypeBold= Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-ExtraBold.ttf");
		fontType= Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf");
	}

	/**
	 * Codes 34 to 38 pick their own service, and any other code uses the working-life URL. Codes
	 * 33 and 34 follow a download link on the page, 35 and 37 take a document link from the raw
	 * HTML, 36 walks two form steps before its link, 38 edits contact data, and any other code
	 * just fetches the page. Only that last case returns the HTML; the others return null or
	 * throw, with the user's text left in _htmlContent.
	 */
	public String serviceConection(int nTipoSituacionLaboral) throws Exception
	{
		try
		{
            WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_SEGSOCIAL");

            HTMLParser oHTLMParser= new HTMLParser(this.m_context);

			String sUrl="";
			String sFileName="";
			String sFileTitle="";

			switch(nTipoSituacionLaboral)
			{
				case 34: //////////  SITUACION LABORAL ACTUAL ////////////
					sUrl= "https://w2.seg-social.es/ProsaInternet/OnlineAccess?ARQ.SPM.ACTION=LOGIN&ARQ.SPM.APPTYPE=SERVICE&ARQ.IDAPP=INAF0004&INFORME=INAF0001";
					sFileName="SituacionLaboral";
					sFileTitle="Informe situac. laboral actual";
					break;

				case 35: //////////  DOCUMENTO AFILIACION ////////////
					sUrl= "https://w2.seg-social.es/ProsaInternet/OnlineAccess?ARQ.SPM.ACTION=LOGIN&ARQ.SPM.APPTYPE=SERVICE&ARQ.IDAPP=INAF0007";
					sFileName="DocumentoAfiliacion";
					sFileTitle="Documento de afiliación";
					break;

				case 36: //////////  PAGOS PENDIENTES  ////////////
					sUrl= "https://w2.seg-social.es/ProsaInternet/OnlineAccess?ARQ.SPM.ACTION=LOGIN&ARQ.SPM.APPTYPE=SERVICE&ARQ.IDAPP=AESRCC03";
					sFileName="CertCorrientePagos";
					sFileTitle="Informe pagos pendientes a la SegSocial";
					break;

				case 37: //////////  DATOS IDENTIFICATIVOS  ////////////
					sUrl= "https://w2.seg-social.es/ProsaInternet/OnlineAccess?ARQ.SPM.ACTION=LOGIN&ARQ.SPM.APPTYPE=SERVICE&ARQ.IDAPP=INAF0008";
					sFileName="DatosIdentificativos";
					sFileTitle="Informe datos identificativos";
					break;

				case 38: //////////  DATOS DE CONTACTO  ////////////
					sUrl= "https://w2.seg-social.es/ProsaInternet/OnlineAccess?ARQ.SPM.ACTION=LOGIN&ARQ.SPM.APPTYPE=SERVICE&ARQ.IDAPP=XV204300";
					sFileName="DocumentoContacto";
					sFileTitle="Documento de teléfono de contacto";
					break;

				default: //////////  VIDA LABORAL ////////////
					sUrl= "https://w2.seg-social.es/ProsaInternet/OnlineAccess?ARQ.SPM.ACTION=LOGIN&ARQ.SPM.APPTYPE=SERVICE&ARQ.IDAPP=INAF0004&INFORME=INAF0002";
					sFileName="VidaLaboral";
					sFileTitle="Informe vida laboral";
					break;
			}

			// Appends an underscore plus the date and the time to the second, so downloads made in
			// different seconds get distinct names. The fixed UK locale keeps the digits
			// independent of the device language.
			sFileName+= new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.UK).format(Calendar.getInstance().getTime());

			SendMessage2Activity("Conectando con Seg. Social", 25);

			String sLoginUrl= "https://w2.seg-social.es";
			// Every request in this class uses the socket factory given to the constructor. This
			// first request fetches the site root, whose page is checked for an error banner
			// before any service is asked for.
			HTTPClient oHttpClient= new HTTPClient(sLoginUrl).setSSLSocketFactory(this.sslSocketFactory);

			String sLoginHtml= oHttpClient.getStringResponse();

			oHTLMParser.setContent(sLoginHtml);

			Document oDocument=  (Document) oHTLMParser.getDocument();

			Element oElementError= oDocument.getElementsByAttributeValue("class","mensajeError").first();

			// For code 38 the root-page error banner is ignored, and the flow goes straight on to
			// its service page.
			if (oElementError != null && nTipoSituacionLaboral != 38)
			{
				// The message is the banner's first child node, rendered as HTML. A banner with no
				// child makes childNode(0) throw, which ends in the RuntimeException handler
				// below.
				String sError = oElementError.childNode(0).toString();
				throw new Exception(sError);
			}

			SendMessage2Activity("Conectando con servicio", 25);

			HTTPClient oHttp_client_servicio= new HTTPClient(sUrl).setSSLSocketFactory(this.sslSocketFactory);

			oHTLMParser.setContent(oHttp_client_servicio.getStringResponse());

			// The raw string kept here is what the link searches of codes 35, 36 and 37 scan,
			// rather than the parsed document.
			String sHtmlServicioInicial= oHTLMParser.getContent();


			// The certificate markers are plain substring checks on the raw HTML, done for every
			// code.
			if (sHtmlServicioInicial.contains("noAuthError"))
			{
				this._htmlContent= oHTLMParser.getContent();
				throw new Exception(this.m_context.getString(R.string.result_nok_cert_invalid));
			}
			if (sHtmlServicioInicial.contains("revokedError"))
			{
				this._htmlContent= oHTLMParser.getContent();
				throw new Exception(this.m_context.getString(R.string.result_nok_cert_revoked));
			}

			// Code 38 reads the current contact values, the hidden ticket, the legal texts and the
			// form action from the service page. It lets the user edit them in a dialog and sends
			// the result back.
			if (nTipoSituacionLaboral == 38)
			{
				String sActionFormDatosPersonales;
				String sTFNO= "";
				String sTFNO_MOVIL= "";
				String sEMAIL= "";
				String sTicket= "";
				String sLegal= "";
				String sLegalFirma= "";

				Document oDocumentServicioInicial =  (Document) oHTLMParser.getDocument();

				Elements oElementsTFNO= oDocumentServicioInicial.getElementsByAttributeValue("id","TFNO");

				// A field missing from the page stays empty, and the dialog then leaves its
				// matching input blank.
				if (oElementsTFNO.size()>0)
					sTFNO= oElementsTFNO.first().val();

				Elements oElementsTFNO_MOVIL= oDocumentServicioInicial.getElementsByAttributeValue("id","TFNO_MOVIL");

				if (oElementsTFNO_MOVIL.size()>0)
					sTFNO_MOVIL= oElementsTFNO_MOVIL.first().val();

				Elements oElementsEMAIL= oDocumentServicioInicial.getElementsByAttributeValue("id","emailDIRECCION_EMAIL");

				if (oElementsEMAIL.size()>0)
					sEMAIL= oElementsEMAIL.first().val();

				Elements oElementsTicket= oDocumentServicioInicial.getElementsByAttributeValue("id","ARQ.SPM.TICKET");

				if (oElementsTicket.size()>0)
					sTicket= oElementsTicket.first().val();

				// The first element of class p2 gives the legal notice as HTML, with
				// non-breaking-space entities stripped. The last one gives the signature line: its
				// own text plus the text of each span, each joined by a space. With a single p2
				// element, both texts come from it.
				Elements oElementsLegal= oDocumentServicioInicial.getElementsByAttributeValue("class","p2");

				if (oElementsLegal.size()>0)
				{
					sLegal= oElementsLegal.first().html();
					sLegal= sLegal.replace("&nbsp;", "");

					sLegalFirma= oElementsLegal.last().ownText();
					Elements elements= oElementsLegal.last().getElementsByTag("span");
					for(Element elementSpan: elements)
						sLegalFirma+= " "+ elementSpan.text();
				}

				Elements oElementsForm= oDocumentServicioInicial.getElementsByAttributeValue("id","formDatos");

				if (oElementsForm.size()>0)
				{
					// The form action is a site-relative path joined to the site root. With no
					// such form, the fields go back to the service URL.
					sActionFormDatosPersonales= sLoginUrl+ oElementsForm.first().attr("action");
				}
				else
					sActionFormDatosPersonales= sUrl;

				// Blocks until the user presses a dialog button. 0 means cancel, and 0 is also
				// returned if the dialog could not be built.
				int nResult= doShowContactDataDialog(sLegal, sLegalFirma, sTFNO, sTFNO_MOVIL, sEMAIL);

				if (nResult == 0) //IGUAL A 0... CANCELADO
					throw new Exception(this.m_context.getString(R.string.result_nok_canceled));

				// The accept handler stored the edited values on the application object, so they
				// are read back from there and not from the dialog.
				String sNuevoTFNO= ((MyAppWidgetDNIe)this.m_context.getApplicationContext()).getContactTlfFijo();
				String sNuevoTFNO_MOVIL= ((MyAppWidgetDNIe)this.m_context.getApplicationContext()).getContactTlfMovil();
				String sNuevoEMAIL= ((MyAppWidgetDNIe)this.m_context.getApplicationContext()).getContactMail();
				// The same prefix code fills both the default prefix field and the mobile prefix
				// field.
				String sCODPREFIJO= "34";

				HashMap<String, String> hashMapServicePost= new HashMap<String, String>();

				hashMapServicePost.put("ARQ.SPM.TICKET", sTicket);
				hashMapServicePost.put("SPM.CONTEXT", "internet");
				hashMapServicePost.put("SPM.HAYJS", "1");
				hashMapServicePost.put("SPM.ISPOPUP", "0");
				hashMapServicePost.put("SPM.PORTALTYPE", "HTML");
				// Each phone and email value is sent twice, in its own field and in its REP_
				// counterpart, so both hold the same text.
				hashMapServicePost.put("TFNO", sNuevoTFNO);
				hashMapServicePost.put("REP_TFNO", sNuevoTFNO);
				hashMapServicePost.put("TFNO_MOVIL", sNuevoTFNO_MOVIL);
				hashMapServicePost.put("REP_TFNOMOVIL", sNuevoTFNO_MOVIL);
				hashMapServicePost.put("ACEPTACION_SMS", "N");
				hashMapServicePost.put("emailDIRECCION_EMAIL", sNuevoEMAIL);
				hashMapServicePost.put("emailREP_EMAIL", sNuevoEMAIL);
				hashMapServicePost.put("codPrefijoDefecto", sCODPREFIJO);
				hashMapServicePost.put("desPrefijoDefecto", "Espa%F1a");
				hashMapServicePost.put("PREFIJO_TFNOMOVILSE", sCODPREFIJO);
				hashMapServicePost.put("ARQ_descPREFIJO_TFNOMOVILSE", "Espa%F1a");
				// The fields ending in SE are sent empty, apart from the mobile prefix and its
				// description.
				hashMapServicePost.put("TFNO_MOVILSE", "");
				hashMapServicePost.put("REP_PREFIJOSE", "");
				hashMapServicePost.put("REP_TFNOMOVILSE", "");
				hashMapServicePost.put("emailDIRECCION_EMAILSE", "");
				hashMapServicePost.put("emailREP_EMAILSE", "");
				hashMapServicePost.put("SPM.ACC.ACEPTAR", "Confirmar");

				SendMessage2Activity("Actualizando datos...", 50);

				String sUrlCompleta= sActionFormDatosPersonales;

				HTTPClient oHttp_client_servicio_inicial= new HTTPClient(sUrlCompleta, hashMapServicePost).setSSLSocketFactory(this.sslSocketFactory);

				String sPaginaInicial= oHttp_client_servicio_inicial.getStringResponse();

				oHTLMParser.setContent(sPaginaInicial);

				Document oDocumentAcuse =  (Document) oHTLMParser.getDocument();

				// The answer page is trimmed by LimpiarContenidoHtml and left in _htmlContent. The
				// method returns null, so the caller reads the page from the field.
				this._htmlContent= LimpiarContenidoHtml(oDocumentAcuse);

				return null;
			}

			// Code 33, which reaches the switch's default case, and code 34 both look for a
			// download link on the parsed page.
			if (nTipoSituacionLaboral==33 || nTipoSituacionLaboral==34) // VIDA LABORAL Y SITUACION LABORAL//////////
			{
				Element oDocumentServicio=  oHTLMParser.getDocument();

				// Matches any element whose class attribute contains this text, so extra classes
				// around it still match.
				ArrayList<Element> terminaciones_url= oDocumentServicio.getElementsByAttributeValueContaining("class","marg-t-2 pr_enlaceVentana");

				// Without a direct link, the ERROR blocks are tried. A block with a non-empty
				// message span ends with the page kept and null returned. No block at all raises a
				// loading error. Otherwise a popup link is sought in the first block only.
				if (terminaciones_url==null || terminaciones_url.size()==0)
				{
					terminaciones_url = oDocumentServicio.getElementsByClass("ERROR");

					for (Element elementError : terminaciones_url)
					{
						ArrayList<Element> panel_msgErrores = elementError.getElementsByClass("pr_spanMensaje");

						if (panel_msgErrores != null && !panel_msgErrores.isEmpty())
						{
							if (panel_msgErrores.get(0).hasText())
							{
								this._htmlContent= oHTLMParser.getContent();
								return null;
							}
						}
					}

					if (terminaciones_url.size()==0)
						throw new Exception(this.m_context.getString(R.string.result_nok_loading));

					terminaciones_url= terminaciones_url.get(0).getElementsByAttributeValue("data-pc_tipo", "enlaceapopup");

					// A first ERROR block without a popup link also ends with the page kept for
					// display.
					if (terminaciones_url==null || terminaciones_url.size()==0)
					{
						this._htmlContent= oHTLMParser.getContent();
						return null;
					}
				}

				String url_server= "https://w2.seg-social.es";
				// Only the first link is used; its href is a site-relative path joined here to the
				// site root.
				String url_terminacion= terminaciones_url.get(0).attr("href");

				final String dir_fichero= url_server + url_terminacion;

				SendMessage2Activity("Descargando documento...", 75);

				InputStream oInputStream= new HTTPClient(dir_fichero).setSSLSocketFactory(this.sslSocketFactory).getStreamResponse();

				// FileUtils writes the stream as a pdf under the timestamped name and title. The
				// query type on the application object is reset to 0 right after.
				final File fileRequested = FileUtils.writeDownloadFile(sFileName, "pdf", oInputStream, this.m_context, sFileTitle);

				((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);

				SendMessage2Activity("Abriendo documento...", 100);

				// DownloadAndOpenFile moves the file into the private download folder and returns
				// a temporary copy, which is kept in temporalFile.
				this.temporalFile= DownloadAndOpenFile(fileRequested, sFileName, "pdf");

				return null;
			}
			// DOCUMENTO AFILIACION..... VSS.INAF0007
			else if (nTipoSituacionLaboral==35)
			{
				// The link is searched in the raw HTML, not the parsed page, and only its first
				// occurrence is used.
				int posPattern= sHtmlServicioInicial.indexOf("/ProsaInternet/ViewDoc");

				if (posPattern>=0)
				{
					// The link is cut from the raw HTML up to the next double quote, so it is
					// still HTML-escaped. Spaces are dropped and "&amp;" becomes "&", e.g.
					// "ViewDoc?a=1&amp;b=2" gives "ViewDoc?a=1&b=2".
					String terminaciones_url_temp= sHtmlServicioInicial.substring(posPattern, sHtmlServicioInicial.indexOf("\"", posPattern));

					String dir_fichero= "https://w2.seg-social.es" + terminaciones_url_temp;

					dir_fichero= dir_fichero.replace(" ", "");
					dir_fichero = dir_fichero.replace("&amp;","&");

					SendMessage2Activity("Descargando documento...", 75);

					InputStream oInputStream= new HTTPClient(dir_fichero).setSSLSocketFactory(this.sslSocketFactory).getStreamResponse();

					final File fileRequested = FileUtils.writeDownloadFile(sFileName, "pdf", oInputStream, this.m_context, sFileTitle);

					((MyAppWidgetDNIe)this.m_context.getApplicationContext()).setTipoConsulta(0);

					SendMessage2Activity("Abriendo documento...", 100);

					this.temporalFile= DownloadAndOpenFile(fileRequested, sFileName, "pdf");

					return null;
				}
				else
				{
					// Without a document link, the page is stored and a loading error is raised.
					this._htmlContent= sHtmlServicioInicial;
					throw new Exception(this.m_context.getString(R.string.result_nok_loading));
				}
			}
			// CERTIFICADO CORRIENTE PAGOS.....  VSS.AESRCC03
			else if (nTipoSituacionLaboral==36)
			{
				// Code 36 walks two form steps. The service page leads to a continue request, its
				// answer leads to a print request, and that answer holds the document link.
				SendMessage2Activity("Solicitando datos...", 50);

				// The marker locates the form script. The action path is taken from the next
				// OnlineAccess occurrence after it, up to the closing quote and bracket.
				int posPattern= sHtmlServicioInicial.indexOf("ARQOnSubmitForm");

				if (posPattern<0)
				{
					this._htmlContent= sHtmlServicioInicial;
					throw new Exception(this.m_context.getString(R.string.result_nok_loading));
				}

				int posActionInicio= sHtmlServicioInicial.indexOf("/ProsaInternet/OnlineAccess", posPattern);

				String sUrlGETFinal= "https://w2.seg-social.es" + sHtmlServicioInicial.substring(posActionInicio, sHtmlServicioInicial.indexOf("\">", posActionInicio));

				sUrlGETFinal= sUrlGETFinal.replace(" ", "");
				sUrlGETFinal= sUrlGETFinal.replace("&amp;","&");

				// Reads the ticket value between its key and the next ampersand. For
				// "...ARQ.SPM.TICKET=ABC&X=1", posTicket lands on the A and strTicket is ABC.
				int posTicket= sUrlGETFinal.indexOf("ARQ.SPM.TICKET=")+"ARQ.SPM.TICKET=".length();
				String strTicket= sUrlGETFinal.substring(posTicket, sUrlGETFinal.indexOf("&", posTicket));

				// The fixed parameter string, with the continue action and tipInf=6, is appended
				// after a question mark to the extracted URL. VAR_TICKET is then swapped for the
				// ticket just read.
				String strFinalGET= sUrlGETFinal+"?ARQ.SPM.TICKET=VAR_TICKET&SPM.ACC.AC_CONTINUAR=Continuar&SPM.CONTEXT=internet&SPM.HAYJS=0&SPM.ISPOPUP=0&SPM.PORTALTYPE=HTML&tipInf=6";

				strFinalGET= strFinalGET.replace("VAR_TICKET", strTicket);

				HTTPClient oHttp_client_post3= new HTTPClient(strFinalGET).setSSLSocketFactory(this.sslSocketFactory);

				oHTLMParser.setContent(oHttp_client_post3.getStringResponse());

				String sWebPageImprimirPDF= oHTLMParser.getContent();

				SendMessage2Activity("Generando informe...", 75);

				// The continue answer is scanned the same way for the next form and its fresh
				// ticket.
				posPattern= sWebPageImprimirPDF.indexOf("ARQOnSubmitForm");

				if (posPattern<0)
				{
					this._htmlContent= sWebPageImprimirPDF;
					throw new Exception(this.m_context.getString(R.string.result_nok_loading));
				}

				posActionInicio= sWebPageImprimirPDF.indexOf("/ProsaInternet/OnlineAccess", posPattern);

				sUrlGETFinal= "https://w2.seg-social.es" + sWebPageImprimirPDF.substring(posActionInicio, sWebPageImprimirPDF.indexOf("\">", posActionInicio));

				sUrlGETFinal= sUrlGETFinal.replace(" ", "");
				sUrlGETFinal= sUrlGETFinal.replace("&amp;","&");

				posTicket= sUrlGETFinal.indexOf("ARQ.SPM.TICKET=")+"ARQ.SPM.TICKET=".length();
				strTicket= sUrlGETFinal.substring(posTicket, sUrlGETFinal.indexOf("&", posTicket));
				// This request sends the print action instead of continue, and it carries no
				// tipInf.
				strFinalGET= sUrlGETFinal+"?ARQ.SPM.TICKET=VAR_TICKET&SPM.ACC.AC_IMPRIMIR=Imprimir&SPM.CONTEXT=internet&SPM.HAYJS=0&SPM.ISPOPUP=0&SPM.PORTALTYPE=HTML";
				strFinalGET= strFinalGET.replace("VAR_TICKET", strTicket);

				HTTPClient oHttp_client_post4= new HTTPClient(strFinalGET).setSSLSocketFactory(this.sslSocketFactory);

				oHTLMParser.setContent(oHttp_client_post4.getStringResponse());

				sWebPageImprimirPDF= oHTLMParser.getContent();

				// The print answer must hold the document link. Unlike codes 35 and 37, this link
				// is cut at a quote followed by a closing bracket.
				posPattern= sWebPageImprimirPDF.indexOf("/ProsaInternet/ViewDoc");

				if (posPattern<0)
				{
					this._htmlContent= sWebPageImprimirPDF;
					throw new Exception(this.m_context.getString(R.string.result_nok_loading));
				}

				sUrlGETFinal= "https://w2.seg-social.es" + sWebPageImprimirPDF.substring(posPattern, sWebPageImprimirPDF.indexOf("\">", posPattern));

				sUrlGETFinal= sUrlGETFinal.replace(" ", "");
				sUrlGETFinal= sUrlGETFinal.replace("&amp;","&");

				SendMessage2Activity("Descargando documento...", 100);

				InputStream oInputStream= new HTTPClient(sUrlGETFinal).setSSLSocketFactory(this.sslSocketFactory).getStreamResponse();

				final File fileRequested = FileUtils.writeDownloadFile(sFileName, "pdf", oInputStream, this.m_context, sFileTitle);

				((MyAppWidgetDNIe)this.m_context.getApplicationContext()).setTipoConsulta(0);

				// The percentage sent here is 125, above the 100 sent for the download step;
				// receivers get the value as is.
				SendMessage2Activity("Abriendo documento...", 100+25);

				this.temporalFile= DownloadAndOpenFile(fileRequested, sFileName, "pdf");

				return null;
			}
			// DATOS IDENTIFICATIVOS..... VSS.INAF0008
			else if (nTipoSituacionLaboral==37)
			{
				// Code 37 checks the ERROR blocks first. A block with a non-empty message span
				// ends with the page kept and null returned.
				for (Element elementError : oHTLMParser.getDocument().getElementsByClass("ERROR"))
				{
					ArrayList<Element> panel_msgErrores = elementError.getElementsByClass("pr_spanMensaje");

					if (panel_msgErrores != null && !panel_msgErrores.isEmpty())
					{
						if (panel_msgErrores.get(0).hasText())
						{
							this._htmlContent= oHTLMParser.getContent();
							return null;
						}
					}
				}

				int posPattern= sHtmlServicioInicial.indexOf("/ProsaInternet/ViewDoc");

				if (posPattern<0)
				{
					this._htmlContent= sHtmlServicioInicial;
					throw new Exception(this.m_context.getString(R.string.result_nok_loading));
				}

				// The document link is cut at the next double quote and then cleaned as in code
				// 35.
				String dir_fichero= "https://w2.seg-social.es" + sHtmlServicioInicial.substring(posPattern, sHtmlServicioInicial.indexOf("\"", posPattern));

				dir_fichero= dir_fichero.replace(" ", "");
				dir_fichero= dir_fichero.replace("&amp;","&");

				SendMessage2Activity("Descargando documento...", 50);

				InputStream oInputStream= new HTTPClient(dir_fichero).setSSLSocketFactory(this.sslSocketFactory).getStreamResponse();

				final File fileRequested = FileUtils.writeDownloadFile(sFileName, "pdf", oInputStream, this.m_context, sFileTitle);

				((MyAppWidgetDNIe)this.m_context.getApplicationContext()).setTipoConsulta(0);

				SendMessage2Activity("Abriendo documento...", 75);

				this.temporalFile= DownloadAndOpenFile(fileRequested, sFileName, "pdf");

				return null;
			}
			else
			{
				// Codes outside 33 to 38 end here. The default URL is fetched once more, its HTML
				// is stored, and that text is what the method returns.
				SendMessage2Activity("Generando documento...", 25);

				this._htmlContent= new HTTPClient(sUrl).setSSLSocketFactory(this.sslSocketFactory).getStringResponse();

				SendMessage2Activity("Operación completada", 100);

				Thread.sleep(50);
			}
		}
		catch(CertificateExpiredException e)
		{
			this._htmlContent= this.m_context.getString(R.string.result_nok_cert_expired);
			throw new CertificateExpiredException(this._htmlContent);
		}
		catch(SignatureException | SSLHandshakeException e)
		{
			this._htmlContent= this.m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException(this._htmlContent);
		}
		catch(UnknownHostException e)
		{
			this._htmlContent= "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
			throw new UnknownHostException(this._htmlContent);
		}
		catch(SSLPeerUnverifiedException e)
		{
			this._htmlContent= "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
			throw new SSLPeerUnverifiedException(this._htmlContent);
		}
		catch (SocketTimeoutException e)
		{
			this._htmlContent= "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
			throw new SocketTimeoutException(this._htmlContent);
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();

			this._htmlContent= "Error en la conexión con el servidor." +
					((e.getMessage()!= null)?
							new StringBuilder().append("\n").append(e.getMessage()).toString():
							"Ocurrió un error en la conexión."
					);

			throw new Exception(this._htmlContent);
		}
		catch(Exception e)
		{
			this._htmlContent= new StringBuilder().append("Error en la conexión con el servidor.")
					.append((e.getMessage()!= null)?
							new StringBuilder().append("\n").append(e.getMessage()).toString():
							"No se ha podido realizar la conexión SSL."
					).toString();

			throw new Exception(this._htmlContent);
		}

		// Reached only from the final else branch; every other path has already returned null or
		// thrown.
		return this._htmlContent;
	}

	/**
	 * Moves the downloaded file into the Descargados folder of the app's private widget directory,
	 * dropping any text between the base name and the extension. It then copies the file into a
	 * new temp*.pdf in the app's external downloads directory and returns that copy; the method
	 * does not open anything itself.
	 */
	private File DownloadAndOpenFile(File fileRequested, String sFileName, String sExtension) throws Exception
	{
		File WIDGET_DIR= m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);

		String pathAccessFullDownload= new StringBuilder().append(WIDGET_DIR).append("/Descargados").toString();

		File fileTemp= new File(pathAccessFullDownload, fileRequested.getName());

		String path= fileTemp.getPath();

		// Se quita lo que haya entre el nombre base del fichero y su extensión
		int posFinNombre= path.indexOf(sFileName)+sFileName.length();
		// For a path ending in "VidaLaboral_X-7.pdf" with sFileName "VidaLaboral_X", posFinNombre
		// points just after the X and posExtension at the dot before pdf, so sTempPath ends in
		// "VidaLaboral_X.pdf". If no extension follows the name, indexOf gives -1 and substring
		// throws.
		int posExtension= path.indexOf(sExtension, posFinNombre)-1;

		String sTempPath= new StringBuilder().append(path.substring(0, posFinNombre)).append(path.substring(posExtension)).toString();

		// The returned path may carry a (n) suffix if the target name is taken. It is an empty
		// string when the source file is missing.
		String fileMovidoDownload= MoveFileSource2Dest(fileRequested.getAbsolutePath(), sTempPath);

		// createTempFile picks a unique name starting with temp and ending in .pdf. If
		// getExternalFilesDir returns null, Java uses the system temporary directory instead.
		File fileTemporal= File.createTempFile("temp", ".pdf", m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));

		// try-with-resources closes both streams, even when a read or write fails. The moved file
		// stays where it is.
		try (InputStream in= new FileInputStream(new File(fileMovidoDownload));
				OutputStream out= new FileOutputStream(fileTemporal))
		{
			byte[] buffer= new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, length);
			}
		}

		return fileTemporal;
	}

	/**
	 * Returns the answer page as HTML after stripping the header, the band and the repeated-entry
	 * blocks. When both exist, the first wpthemeFrame element is replaced by a deep copy of the
	 * personal-data form.
	 */
	private String LimpiarContenidoHtml(Document oDocument)
	{
		// Taken before any edit. If an edit throws, this unedited text is returned, even though
		// the document object may already be partly changed.
		String sHtmlLimpio= oDocument.toString();

		try
		{
			Elements oDocumentsAction= oDocument.getElementsByAttributeValueContaining("action","/wps/myportal/tussR/tuss/DatosPersonales/Datos/!ut/p/a1");

            if (oDocumentsAction.size()!=0)
            {
                // The copy of the form takes the frame's place, and the frame leaves the document
                // with everything it held.
                Element anexo= oDocumentsAction.first().clone();

                Elements oFrames= oDocument.getElementsByAttributeValue("class","wpthemeFrame");

                if (oFrames.size()!=0)
                    oFrames.first().replaceWith(anexo);
            }

            // Every element with this class value is removed; the lookups below remove only the
            // first match each.
            for (Element element : oDocument.getElementsByAttributeValue("class","correctWidth "))
                element.remove();

			Elements elements = oDocument.getElementsByAttributeValue("id", "ARQcab");

			if (elements.size()!=0)
				elements.first().remove();

			elements = oDocument.getElementsByAttributeValue("id", "ARQsubCab");

			if (elements.size()!=0)
				elements.first().remove();

			elements = oDocument.getElementsByAttributeValue("class", "banda");

			if (elements.size()!=0)
				elements.first().remove();

			elements = oDocument.getElementsByAttributeValue("id", "capaTfnofijoRep");

			if (elements.size()!=0)
				elements.first().remove();

			elements = oDocument.getElementsByAttributeValue("id", "capaTfnomovilRep");

			if (elements.size()!=0)
				elements.first().remove();

			elements = oDocument.getElementsByAttributeValue("id", "capaEmailRep");

			if (elements.size()!=0)
				elements.first().remove();

			elements = oDocument.getElementsByAttributeValue("id", "capaTfMovilCompletoSERep");

			if (elements.size()!=0)
				elements.first().remove();

			elements = oDocument.getElementsByAttributeValue("id", "capaEmailSERep");

			if (elements.size()!=0)
				elements.first().remove();

			elements = oDocument.getElementsByAttributeValue("id", "tgss_sms");

			if (elements.size()!=0)
				elements.first().remove();

			// Reached only when every edit above has succeeded.
			sHtmlLimpio= oDocument.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

		return sHtmlLimpio;
	}

    /**
     * Moves a file by copying it and then deleting the source. If the destination exists, the
     * first free name with a (n) suffix before the extension is used: when "Doc.pdf" is taken it
     * tries "Doc(1).pdf", then "Doc(2).pdf". Returns the absolute path written, or an empty string
     * when the source is missing.
     */
    private String MoveFileSource2Dest(String pathFileOrigen, String pathFileDest) throws Exception
    {
        try
        {
			File fileOrigen= new File(pathFileOrigen);
            File fileDestino= new File(pathFileDest);

			String pathFinal= "";

			if (fileOrigen.exists())
			{
				if (fileDestino.exists())
				{
					boolean bNewFileIncorrecto= true;
					int contNewFileIncorrecto= 0;

					// The split is at the last dot. A destination without a dot makes lastIndexOf
					// return -1, and substring then throws.
					String sNewFileExtension= pathFileDest.substring(pathFileDest.lastIndexOf("."));
					String sNewFileFilename= pathFileDest.substring(0, pathFileDest.lastIndexOf("."));

					while (bNewFileIncorrecto)
					{
						contNewFileIncorrecto++;

						// Drops the previous suffix before adding the next number. The cut is at
						// the first parenthesis, so one already in the base name is cut there too.
						if (sNewFileFilename.contains("("))
							sNewFileFilename= sNewFileFilename.substring(0, sNewFileFilename.indexOf("("));

						sNewFileFilename+= "("+ contNewFileIncorrecto +")";

						fileDestino= new File(sNewFileFilename + sNewFileExtension);

						if (!fileDestino.exists())
							bNewFileIncorrecto= false;
					}
				}

				pathFinal= fileDestino.getAbsolutePath();

				try (OutputStream outFinal= new FileOutputStream(fileDestino);
						InputStream inFinal= new FileInputStream(fileOrigen))
				{
					byte[] buffer= new byte[1024];
					int length;

					while ((length= inFinal.read(buffer)) > 0)
						outFinal.write(buffer, 0, length);
				}

				// The source is deleted only after the copy has closed. A failed delete raises an
				// error and leaves both copies on disk.
				boolean deleted= fileOrigen.delete();

				if (!deleted)
					throw new Exception(this.m_context.getString(R.string.result_nok_description));
			}

			return pathFinal;
		}
		catch(Exception e)
		{
			// Failures are logged and rethrown unchanged.
			e.printStackTrace();
			throw e;
		}
	}

	private void SendMessage2Activity(final String sMessage, int iProgressPctg)
	{
		// Receivers registered for this action string get the status text under some_msg and the
		// percentage under some_pctg.
		Intent intentMessage= new Intent("NfcOperations_broadcast_receiver_intent_filter").putExtra("some_msg", sMessage);
		intentMessage.putExtra("some_pctg", iProgressPctg);

		this.m_context.sendBroadcast(intentMessage);
	}

	/**
	 * Blocks the calling worker thread until the user accepts or cancels the contact dialog shown
	 * on the UI thread. It returns 1 for accept and 0 otherwise. The result sits in a one-element
	 * array so the anonymous handlers can write it.
	 */
	private int doShowContactDataDialog(final String sLegal, final String sLegalFirma, final String sTlffijoOriginal, String sTlfMovilOriginal, String sEmailOriginal)
	{
		final LayoutInflater layoutInflater= myActivity.getLayoutInflater();
		final int[] nResult= new int[1];

        // The worker holds this monitor from before posting until wait() releases it. Every
        // notifyAll below must first take the same monitor, so a wake-up cannot come before the
        // wait begins and be lost.
        synchronized (this)
        {
            myActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {

                    try
                    {
                        final View alertLayout= layoutInflater.inflate(R.layout.servs_segsocial_contactentry, nullView);

                        Button btnAceptar= alertLayout.findViewById(R.id.btnAceptar);
                        btnAceptar.setOnClickListener(new View.OnClickListener() //ACEPTAR
                        {
                            @Override
                            public void onClick(View view)
                            {
                                synchronized (ServsSegSocial_2022.this)
                                {
                                    String sTlfMovil= ((EditText) alertLayout.findViewById(R.id.et_contact03)).getText().toString();

                                    // The mobile number must be exactly 9 characters and start
                                    // with 6 or 7. Otherwise a toast is shown, the dialog stays
                                    // open, and the worker keeps waiting.
                                    if (sTlfMovil.length() != 9)
                                    {
                                        Toast.makeText(m_context.getApplicationContext(), m_context.getString(R.string.result_nok_contactmovilinvalido), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    else if (!sTlfMovil.startsWith("6") && !sTlfMovil.startsWith("7"))
                                    {
                                        Toast.makeText(m_context.getApplicationContext(), m_context.getString(R.string.result_nok_contactmovil67), Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    ((MyAppWidgetDNIe) m_context.getApplicationContext()).setContactData(
                                            ((EditText) alertLayout.findViewById(R.id.et_contact04)).getText().toString(),
                                            ((EditText) alertLayout.findViewById(R.id.et_contact03)).getText().toString(),
                                            ((EditText) alertLayout.findViewById(R.id.et_contact05)).getText().toString()
                                    );

                                    // The fixed phone, mobile and email were stored on the
                                    // application object just above, for serviceConection to read.
                                    // This value is set under the monitor, so the worker sees it
                                    // once it gets the lock back after this block.
                                    nResult[0]= 1;

                                    ServsSegSocial_2022.this.notifyAll();
                                    getAlertDialogCerts(ServsSegSocial_2022.this).dismiss();
                                }
                            }
                        });
                        Button btnCancelar= alertLayout.findViewById(R.id.btnCancelar);

                        btnCancelar.setOnClickListener(new View.OnClickListener() //CANCELAR
                        {
                            @Override
                            public void onClick(View view)
                            {
                                synchronized (ServsSegSocial_2022.this)
                                {
                                    ServsSegSocial_2022.this.notifyAll();
                                    getAlertDialogCerts(ServsSegSocial_2022.this).dismiss();
                                    // Written after notifyAll but still inside the block. The
                                    // woken worker needs this monitor back before it runs, so it
                                    // reads 0.
                                    nResult[0]= 0;
                                }
                            }
                        });

                        ((TextView) alertLayout.findViewById(R.id.descrtext0)).setTypeface(getFontTypeBold(ServsSegSocial_2022.this));
                        ((TextView) alertLayout.findViewById(R.id.text_contact01)).setTypeface(getFontTypeBold(ServsSegSocial_2022.this));
                        ((TextView) alertLayout.findViewById(R.id.text_contact02)).setTypeface(getFontType(ServsSegSocial_2022.this));
                        ((TextView) alertLayout.findViewById(R.id.text_contact03)).setTypeface(getFontType(ServsSegSocial_2022.this));
                        ((TextView) alertLayout.findViewById(R.id.text_contact04)).setTypeface(getFontType(ServsSegSocial_2022.this));
                        ((TextView) alertLayout.findViewById(R.id.text_contact05)).setTypeface(getFontType(ServsSegSocial_2022.this));
                        ((TextView) alertLayout.findViewById(R.id.text_contact06)).setTypeface(getFontType(ServsSegSocial_2022.this));
                        ((TextView) alertLayout.findViewById(R.id.text_contact07)).setTypeface(getFontType(ServsSegSocial_2022.this));
                        ((TextView) alertLayout.findViewById(R.id.text_contact08)).setTypeface(getFontType(ServsSegSocial_2022.this));
                        ((EditText) alertLayout.findViewById(R.id.et_contact03)).setTypeface(getFontTypeBold(ServsSegSocial_2022.this));
                        ((EditText) alertLayout.findViewById(R.id.et_contact04)).setTypeface(getFontTypeBold(ServsSegSocial_2022.this));
                        ((EditText) alertLayout.findViewById(R.id.et_contact05)).setTypeface(getFontTypeBold(ServsSegSocial_2022.this));

                        // Inputs are prefilled only with non-empty values taken from the page.
                        if (sTlfMovilOriginal!= null && sTlfMovilOriginal.length() > 0)
                            ((EditText) alertLayout.findViewById(R.id.et_contact03)).setText(sTlfMovilOriginal);

                        if (sTlffijoOriginal!= null && sTlffijoOriginal.length() > 0)
                            ((EditText) alertLayout.findViewById(R.id.et_contact04)).setText(sTlffijoOriginal);

                        if (sEmailOriginal!= null && sEmailOriginal.length() > 0)
                            ((EditText) alertLayout.findViewById(R.id.et_contact05)).setText(sEmailOriginal);

                        if (sLegal!= null && sLegal.length() > 0)
                            ((TextView) alertLayout.findViewById(R.id.text_contact07)).setText(sLegal);

                        if (sLegalFirma!= null && sLegalFirma.length() > 0)
                            ((TextView) alertLayout.findViewById(R.id.text_contact08)).setText(sLegalFirma);

                        // The dialog is not cancelable, so the back key cannot close it and leave
                        // the worker waiting; the buttons are what resume the worker.
                        ServsSegSocial_2022.setAlertDialogCerts(ServsSegSocial_2022.this, new Dialog(m_context, R.style.Theme_TransparentBlack));
                        getAlertDialogCerts(ServsSegSocial_2022.this).requestWindowFeature(Window.FEATURE_NO_TITLE);
                        getAlertDialogCerts(ServsSegSocial_2022.this).setCancelable(false);
                        getAlertDialogCerts(ServsSegSocial_2022.this).setContentView(alertLayout);
                        getAlertDialogCerts(ServsSegSocial_2022.this).show();
                    }
                    catch (Exception | Error e)
                    {
                        // If building the dialog fails, the worker is woken with the result still
                        // 0, which serviceConection treats as a cancel.
                        e.printStackTrace();

                        synchronized (ServsSegSocial_2022.this)
                        {
                            ServsSegSocial_2022.this.notifyAll();
                        }

                        if (getAlertDialogCerts(ServsSegSocial_2022.this) != null && getAlertDialogCerts(ServsSegSocial_2022.this).isShowing())
                            getAlertDialogCerts(ServsSegSocial_2022.this).dismiss();
                    }
                }
            });

            try
            {
                // wait() releases the monitor so the UI thread's handlers can take it. An
                // interruption is rethrown as a RuntimeException, which serviceConection's runtime
                // handler turns into a connection error.
                wait();
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
		}

		return nResult[0];
	}

	/**
	 * These static accessors read or set one instance's fields. The dialog code calls them with
	 * ServsSegSocial_2022.this from its anonymous classes.
	 */
	public static ViewGroup getNullView(ServsSegSocial_2022 servsSegSocial_2022) {
		return servsSegSocial_2022.nullView;
	}

	public static Dialog getAlertDialogCerts(ServsSegSocial_2022 servsSegSocial_2022) {
		return servsSegSocial_2022.alertDialogCerts;
	}

	public static Dialog setAlertDialogCerts(ServsSegSocial_2022 servsSegSocial_2022, Dialog alertDialogCerts) {
		servsSegSocial_2022.alertDialogCerts = alertDialogCerts;
		return alertDialogCerts;
	}

	public static Typeface getFontTypeBold(ServsSegSocial_2022 servsSegSocial_2022) {
		return servsSegSocial_2022.fontTypeBold;
	}

	public static Typeface getFontType(ServsSegSocial_2022 servsSegSocial_2022) {
		return servsSegSocial_2022.fontType;
	}
}
