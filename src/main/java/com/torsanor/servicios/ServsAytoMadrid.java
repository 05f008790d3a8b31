/*
 * Fetches one of several pages from the city of Madrid's online office over HTTPS and rebuilds it
 * as a local HTML document, returned as a string and also kept in _htmlContent. serviceConection
 * first fills the inherited personal-data fields from the card's DG1 and DG13 groups through
 * RecuperarDatosDG, unless a software certificate is in use. It then picks a page by service
 * number, trims it to the tax summary block and frames it with a base page from the app assets.
 * Progress reaches the UI as broadcasts from SendMessage2Activity, and every failure is rethrown
 * as a typed exception whose user-facing message is also left in _htmlContent.
 */
package com.torsanor.servicios;

import android.content.Context;
import android.content.Intent;

import com.torsanor.TorsaNor;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Element;

public class ServsAytoMadrid extends Servicio_AGE {

    /**
     * One instance is shared by every call to RecuperarDatosDG, and SimpleDateFormat keeps parse
     * state, so it must not be used from two threads at once.
     */
    private final SimpleDateFormat sdCardDateFormat = cardBirthDateFormat();	// Formato para el parseo de la fecha de nacimiento del DNI
    /**
     * Card whose data groups supply the personal fields; set once by either constructor.
     */
    private final MrtdCard m_mrtdCardInfo;

    /**
     * Only this constructor assigns okHttpClient, the client that every request in
     * serviceConection goes through; sslSocketFactory is cleared here.
     */
    public ServsAytoMadrid(OkHTTPClient i_okHTTPClient, Context i_Context, MrtdCard i_Mrtd) {
        super();

        okHttpClient = i_okHTTPClient;
        sslSocketFactory = null;
        m_context = i_Context;

        m_mrtdCardInfo = i_Mrtd;
    }
    
    /**
     * Stores the socket factory and the card; unlike the other constructor it does not assign
     * okHttpClient.
     */
    public ServsAytoMadrid(SSLSocketFactory i_SSLFactory, Context i_Context, MrtdCard i_Mrtd) {
    	super();
    	
    	sslSocketFactory = i_SSLFactory;
    	m_context = i_Context;

        m_mrtdCardInfo = i_Mrtd;
    }
    
    /**
     * Copies the name, document number, birth data, sex and parents' names from DG1 and DG13 into
     * inherited fields and returns true. Any exception, such as from an absent group or an
     * unparsable date, is printed and becomes false, so the caller handles a single read-error
     * case. Fields assigned before the failure keep their new values.
     */
    private boolean RecuperarDatosDG() {
    	try	{
        	// Recuperar información del DNIe
        	DG1_Dnie m_DG1 = m_mrtdCardInfo.getDataGroup1();
        	DG11 m_DG11 = m_mrtdCardInfo.getDataGroup11();
        	DG13 m_DG13 = m_mrtdCardInfo.getDataGroup13();


        	// The full name is stored surname first: surname "GARCIA" and name "ANA" give "GARCIA,
        	// ANA".
        	sData_NOMBRECOMPLETO = m_DG1.getSurname() + ", " + m_DG1.getName();
        	sData_NUMDOCUMENTO = m_DG13.getPersonalNumber();
        	// birthDate holds the raw yyMMdd birth date until it is overwritten below with
        	// the long form.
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
        	// Locale.UK keeps the output independent of the device locale; a birth date of 3 March
        	// 1985 ends up as "03/03/1985".
        	birthDate = new SimpleDateFormat ("dd/MM/yyyy", Locale.UK).format(FEC_NAC);
        	
        	return true;
        	
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }    
    
    // Para mostrar información en la barra de progreso
    private void SendMessage2Activity (String message, int pctg) {
    	// The action string and the extra keys some_msg and some_pctg are what the activity's
    	// receiver matches on; changing any of them stops progress updates without an error.
    	Intent intent = new Intent("NfcOperations_broadcast_receiver_intent_filter").putExtra("some_msg", message);
    	intent.putExtra("some_pctg", pctg);
        m_context.sendBroadcast(intent);    	
    }     
    
    /**
     * Returns the finished HTML for numServicio: 66 to 70 each select a page, and any other value
     * selects the default one. The card is read and this site's cookie handling is selected before
     * any request. Progress goes 25, 50, 100, with service 68 adding a step: 25, 50, 75, 100.
     */
    public String serviceConection(int numServicio) throws Exception {

    	// Cleared so no page from an earlier call survives into this one.
    	_htmlContent = "";
    	
    	try	{        	

    		// With a software certificate no card data is needed. Otherwise a failed read throws
    		// here, and the generic catch below wraps that message with the connection-error
    		// prefix.
    		if (!TorsaNor.bSwCertInUse && !RecuperarDatosDG())
    			throw new Exception(m_context.getString(R.string.result_nok_readerror));
    		
        	// Cargar las cookies del sitio
    		WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_AYTOMADRID");
        	    		
    		int m_PctGnr = 25;
    		SendMessage2Activity(this.m_context.getString(R.string.process_msg_web3), m_PctGnr);        	

            HTMLParser parser = new HTMLParser(m_context);
            OkHTTPClient client;
        	
        	switch (numServicio) {
        		case 66:
        			client = okHttpClient.setRequest (new OkHTTPClient.RequestBuilder("https://sede.madrid.es/portal/site/tramites/menuitem.0d1df42f88c5b5b380d480d45141b2a0/?vgnextoid=85e5eb4119989210VgnVCM100000171f5a0aRCRD&vgnextchannel=85e5eb4119989210VgnVCM100000171f5a0aRCRD&vgnextfmt=default"));
        			parser.setContent (client.getStringResponse());
        			break;
        		case 67:
        			client = okHttpClient.setRequest (new OkHTTPClient.RequestBuilder("https://sede.madrid.es/portal/site/tramites/menuitem.29e9b77c901fb5b380d480d45141b2a0/?vgnextoid=23d8adb92e389210VgnVCM100000171f5a0aRCRD&hash=eOztmjV3ta/ybktFTLaYRPS3HVcEnHC7YrAKNXTp2fg8oqT4eWzzPJEg4ktQbjCdejIjt48lS2xmGT0ynYGK5COYZLkZOW2jF1d8nbm54bwvuFD0ahnBg8hmqrO7PiANAXUmF4WbilKXt1jHRPGCQpV8F10n8Vn+mTQqjG9rfXn1oQZccxdJghzRJgG2P8M691p526JrWL+rvPcZxSZJEYsrZ/LwimWYcrUj4Yb3WqfHlNCUgTOYRpHv1OCS5/zPVHbXdA9Jyz9seE775lW+otRKGzVUbri5IW+eJBSecx9RxF1V9zExYkjv5LyS3reT23PT4Cf9hSgk6TuZ4ZQ40F/cPPdQs4l9&rl=/portal/site/tramites/menuitem.29e9b77c901fb5b380d480d45141b2a0/?vgnextoid=23d8adb92e389210VgnVCM100000171f5a0aRCRD"));
        			parser.setContent (client.getStringResponse());
        			break;
        		// Histórico de multas
        		case 68:
        			
        			parser.setContent (okHttpClient.setRequest (new OkHTTPClient.RequestBuilder("https://sede.madrid.es/portal/site/tramites/menuitem.29e9b77c901fb5b380d480d45141b2a0/?vgnextoid=23d8adb92e389210VgnVCM100000171f5a0aRCRD&hash=eOztmjV3ta/ybktFTLaYRPS3HVcEnHC7YrAKNXTp2fg8oqT4eWzzPJEg4ktQbjCdejIjt48lS2xmGT0ynYGK5COYZLkZOW2jF1d8nbm54bwvuFD0ahnBg8hmqrO7PiANAXUmF4WbilKXt1jHRPGCQpV8F10n8Vn+mTQqjG9rfXn1oQZccxdJghzRJgG2P8M691p526JrWL+rvPcZxSZJEYsrZ/LwimWYcrUj4Yb3WqfHlNCUgTOYRpHv1OCS5/zPVHbXdA9Jyz9seE775lW+otRKGzVUbri5IW+eJBSecx9RxF1V9zExYkjv5LyS3reT23PT4Cf9hSgk6TuZ4ZQ40F/cPPdQs4l9&rl=/portal/site/tramites/menuitem.29e9b77c901fb5b380d480d45141b2a0/?vgnextoid=23d8adb92e389210VgnVCM100000171f5a0aRCRD"))
        					.getStringResponse());

           			// Parsear de la página actual el enlace del histórico de multas
        			String sContent = parser.getContent();
        			// Marker of the fines-history link inside the fetched page; if it is absent, a
        			// connection error is reported.
        			final String sRegExp = "/portal/site/tramites/template.PAGE/MultasNav/";
        			int iPos = sContent.indexOf(sRegExp);
        			
        			if (iPos < 0)
        				throw new Exception(this.m_context.getString(R.string.result_nok_connectionerror));        				  
        			int iPctg = iPos + sRegExp.length();
        			
        			// The href runs from the marker's start to the next double quote. For example,
        			// the marker at 1000 and the quote at 1080 give the 80 characters 1000 to
        			// 1079. If no quote follows, indexOf gives -1, substring throws, and the
        			// generic catch handles it.
        			iPctg = sContent.indexOf("\"", iPctg);
        			
        			String sHrefParam = sContent.substring(iPos, iPctg);
        			// Undoes the HTML and URL escaping. Example: "MultasNav/?x%3D1&amp;y%3D2"
        			// becomes "MultasNav/?x=1&y=2".
        			sHrefParam = sHrefParam.replace("&amp;", "&");
        			sHrefParam = sHrefParam.replace("%3D", "=");
        			sHrefParam = sHrefParam.replace("%26", "&");
        			
        			// Service 68 makes an extra request, so it reports an extra 25 percent step:
        			// 50 here and 75 before the document is built.
        			m_PctGnr += 25;
        			SendMessage2Activity("Consultando histórico...", m_PctGnr);        			
        			        			
        			// Volver a realizar la llamada al enlace del histórico de multas
        			String sURL = "https://sede.madrid.es" + sHrefParam;
        			// The extracted href is host-relative, so the site origin is prepended, and
        			// the history page is requested with POST.
        			parser.setContent (okHttpClient.setRequest (new OkHTTPClient.RequestBuilder(sURL).setMethod("POST")).getStringResponse());
        			break;
        		case 69:
        			client = okHttpClient.setRequest (new OkHTTPClient.RequestBuilder("https://sede.madrid.es/portal/site/tramites/menuitem.0565b7da5bd5cb942e102e1084f1a5a0/?vgnextoid=e965a951b5a4a310VgnVCM100000171f5a0aRCRD&vgnextchannel=e965a951b5a4a310VgnVCM100000171f5a0aRCRD&vgnextfmt=default"));
        			parser.setContent (client.getStringResponse());
        			break;
        		case 70:
        			client = okHttpClient.setRequest (new OkHTTPClient.RequestBuilder("https://sede.madrid.es/portal/site/tramites/menuitem.378c1b1111a70f38c134c1344680a5a0/?vgnextoid=273fec942a6d9210VgnVCM100000171f5a0aRCRD"));
        			parser.setContent (client.getStringResponse());
        			break;
        			
        		default:
        			client = okHttpClient.setRequest (new OkHTTPClient.RequestBuilder("https://sede.madrid.es/portal/site/tramites/menuitem.4ad7dd58d462bf7f2d522d5284f1a5a0/?vgnextoid=a134864eacbfc310VgnVCM100000171f5a0aRCRD&vgnextchannel=a134864eacbfc310VgnVCM100000171f5a0aRCRD&vgnextfmt=default"));
        			parser.setContent (client.getStringResponse());
        			break;
        	} 
        	
        	// The page is narrowed to its main element and its links are removed, so the class
        	// lookups below search only that part.
        	parser.filterByTag("main");
        	parser.removeLinks();	

        	// A missing "tributes" block means the page is not the signed-in result. It is raised
        	// as SSLProtocolException so that the first catch reports an expired session.
        	Element Msg = parser.getDocument().getElementsByClass("tributes").first();
        	//Comprobar si la sesion ha sido inicializada con el servicio
        	if (Msg == null) throw new SSLProtocolException(this.m_context.getString(R.string.result_nok_sessionexpired)); 
        	Element Msg1 = Msg.getElementsByClass("summary-intro").first();
        	// Pages without a "summary-intro" block fall back to the first "table" element; if
        	// neither exists, no toggle link is added.
        	if (Msg1 == null) Msg1 = Msg.getElementsByClass("table").first();
        	// Inserts a "more information" link just before that element; its onclick calls the
        	// script function mas_info with the ids "tiny-text" and "one".
        	if (Msg1 != null) Msg1.before("<a href='#' id='one' title='Pinchar para mostrar más información.' onclick='mas_info(\"tiny-text\",\"one\")'>Más Información</a>");
        	
        	m_PctGnr += 25;
        	SendMessage2Activity("Generando documento...", m_PctGnr);       	
        	
        	// Loads base.html from the app assets, decoded as UTF-8 and with the site address as
        	// base URL, as the frame for the trimmed content; getContent then yields the final
        	// HTML.
        	parser.setBaseDocument(m_context.getApplicationContext().getAssets().open("rec_aytomadrid/web/html/base.html"),"UTF-8","https://sede-c.madrid.es");
        	_htmlContent = parser.getContent();
        	
        	SendMessage2Activity("Operación completada", 100);
        	
        } catch (SSLProtocolException e) {
        	// Comprobar si la sesión SSL ha caducado
        	_htmlContent = m_context.getString(R.string.result_nok_sessionexpired);
        	// Rethrown carrying only the localized session-expired text, which is also what
        	// _htmlContent shows.
        	throw new SSLProtocolException(_htmlContent);
	    } catch (CertificateExpiredException sslcee) {
			// Each specific failure maps to a fixed message, stored in _htmlContent and rethrown
			// as the same exception type; a SignatureException is reported as an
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
    		e.printStackTrace();
    		// The cause's message follows a newline. With no message, the fallback text is
    		// appended directly: "Error en la conexión con el servidor.No se ha podido realizar la
    		// conexión SSL."
    		_htmlContent = "Error en la conexión con el servidor." + ((e.getMessage () != null) ? "\n" + e.getMessage() : "No se ha podido realizar la conexión SSL.");
    		throw new Exception(_htmlContent);
    	}

        // Reached only on success, since every catch rethrows.
        return _htmlContent;
    }    
}
