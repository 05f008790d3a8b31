/*
 * Signs a user in to the social security portal at URL_SEDE_TUSS_DOMAIN and then fetches a chosen
 * service as cleaned HTML or as a downloaded PDF. serviceConection is the entry point. It reads
 * the user's identity from the card or a software certificate, then either runs the login redirect
 * chain or reuses an open session. It may run the portal's reload calculation, and then branches
 * on the service id. The parsed page is passed to actualizarInicio, which records the start-page
 * URL in a static field, and to LimpiarContenidoHtml, which strips the portal frame. PDF services
 * go through DownloadAndOpenFile and MoveFileSource2Dest, which store the PDF under the app's
 * private folder and return a temporary copy. Progress is broadcast to the activity at each stage.
 */
package com.torsanor.servicios;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.torsanor.TorsaNor;
import com.torsanor.FileUtils;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;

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
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class ServsTUSS extends Servicio_AGE
{
    /**
     * Prefix for the relative links and form actions that the code reads out of portal pages and
     * then requests.
     */
    private static final String URL_SEDE_TUSS_DOMAIN = "https://sede-tu.seg-social.gob.es";
    private static final String URL_TUSS_DOMAIN = "https://tuc.seg-social.gob.es";
    private static final String URL_SS_LOGIN_PROPIO_DNI = "https://sede-tu.seg-social.gob.es/wps/portal/tussR/!ut/p/a0/04_Sj9CPykssy0xPLMnMz0vMAfIj83Kt8jNTrMoLivV88tMz8_QLsh0VAVTAxWw!/";
    private static final String URL_SS_LOGIN = URL_SEDE_TUSS_DOMAIN + "/wps/myportal/tussR/tuss/Inicio/?DINAMICO_CERTIFICADO";
    private static final String URL_SS_LOGIN_PROPIO1_DNI = "https://tu.seg-social.gob.es/wps/myportal/tussR/tuss/Inicio/?DINAMICO_CERTIFICADO";
    private static final String URL_SS_LOGIN_PROPIO2 = "https://tu.seg-social.gob.es/wps/portal/tussR/!ut/p/z0/04_Sj9CPykssy0xPLMnMz0vMAfIj8nKt8jNTrMoLivV88tMz8_QLsh0VAZSk7Xs!/";
    private static final String URL_SS_LOGIN_PROPIO21 = URL_SEDE_TUSS_DOMAIN + "/wps/portal/tussR/!ut/p/z0/04_Sj9CPykssy0xPLMnMz0vMAfIj8nKt8jNTrMoLivV88tMz8_QLsh0VAZSk7Xs!/";
    private static final String URL_SS_LOGIN_2PROPIO_DNI = URL_SEDE_TUSS_DOMAIN + "/wps/portal/tussR/!ut/p/z1/04_Sj9CPykssy0xPLMnMz0vMAfIjo8zi_QwdXQ09gg0C3M19HA0CLd0D_ExDvIwNDAz0wwkpiAJKG-AAjjD9eBREEbI_Ck1JiJezQaCHl1mot7OnYbCZGVQBPiuwKHA0cAoycgJa4W5hoF-QGxphkOmpCACbTY8j/dz/d5/L2dBISEvZ0FBIS9nQSEh/p0/IZ7_J0M2HA42PG6M80QLMJ7L3SJ930=CZ6_N1AE1HS0PG7LA0Q9GPN5TJ3000=LA0=/";
    private static final String URL_SS_LOGIN_PROPIO = "https://sede-tu.seg-social.gob.es/wps/portal/tussR/!ut/p/a0/04_Sj9CPykssy0xPLMnMz0vMAfIj83Kt8jNTrMoLivV88tMz8_QLsh0VAVTAxWw!/";
    /**
     * Static, so the start-page URL found by actualizarInicio is shared by every instance and
     * keeps the last value written, even across calls.
     */
    private static String URL_TUSS_INICIO;

    /**
     * Carries a user-facing message through getMessage. The private constructor means only this
     * class creates it, and it is thrown once, on the "noAuthError" page marker.
     */
    public static class ServiceException extends Exception
    {
        public String message;

        private ServiceException(String fmessage)
        {
            this.message = fmessage;
        }

        @Override
        public String getMessage()
        {
            return this.message;
        }
    }

    /**
     * Stores the socket factory and context in inherited fields. Every later HTTPS request that
     * calls setSSLSocketFactory uses this factory, and every message string and broadcast uses
     * this context.
     */
    public ServsTUSS( SSLSocketFactory fsslSocketFactory, Context fcontext)
    {
        sslSocketFactory = fsslSocketFactory;
        m_context = fcontext;
    }

    /**
     * Returns cleaned HTML for services 17, 18, 19 and 21. Service 20 returns the raw response of
     * the certificate request, and service 22 returns the raw HTML of the certificate page.
     * Services 20, 22 and 23 also leave the PDF copy in temporalFile; ids with no case return
     * null. Progress is the running total in prg. For example, a fresh login for service 19 sends
     * 5 + 25 = 30, while an open session sends 30 and then 55. Any failure is rethrown as one of
     * the exception types caught at the end, with a localised or fixed message.
     */
    public String serviceConection(int srv_id)
            throws Exception
    {
        String resp_content = null;
        int prg = 0;
        try {
            //********** 1) Recuperar información del DNI ************************************************
            if( !TorsaNor.bSwCertInUse)
            {
                // Reads identity data from the chip when no software certificate is in use. A
                // false result aborts the whole call with the read-error message before any
                // network request is made.
                if( !RecuperarDatosDG()) //DG1
                    throw new Exception(m_context.getString(R.string.result_nok_readerror));
            }
            else
            {
                if( !RecuperarDatosSW())
                    throw new Exception(m_context.getString(R.string.result_nok_readerror));
            }

            //********** 2) INICIAR SESIÓN EN EL SERVICIO ************************************************
            WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_TUSS");
            // params and htmlParser are reused for each request in the chain. params is cleared
            // before each new form is copied in, and htmlParser always holds the most recent
            // response, which the later steps parse.
            HashMap<String,String> params = new HashMap<>();
            HTMLParser htmlParser = new HTMLParser(m_context);
            // Session 16 is checked on the application object. When it is already open, the login
            // chain is skipped and a fixed portal page is loaded instead.
            if( !MyAppWidgetDNIe.isLogged( 16))
            {
                // Iniciamos la sesión en el portal de la Seguridad Social TUSS
                params.put("loginFormSubmit", "ACCESO");
                // The first request sends only loginFormSubmit=ACCESO. Its response is expected to
                // contain the form with id "P017_login"; if that form is absent, the attr call
                // throws a NullPointerException, which reaches the generic catch.
                htmlParser.setContent(
                        new HTTPClient(URL_SS_LOGIN_2PROPIO_DNI, params)
                            .getStringResponse());

                // Every input inside the form is copied as a name/value pair. If two inputs share
                // a name, the later one overwrites the earlier in the HashMap.
                Element form_login = htmlParser.getDocument().getElementById("P017_login");
                String action = form_login.attr("action");
                Elements hiddens = form_login.getElementsByTag("input");

                params.clear();
                for(Element e : hiddens) {
                    params.put(e.attr("name"), e.attr("value"));
                }

                // The Accept-Language header is sent on this step and on the first Banner-movil
                // step, but not on the others.
                HashMap<String,String> props = new HashMap<>();
                props.put("Accept-Language", "es-ES,es;q=0.8,en-US;q=0.5,en;q=0.3");
                htmlParser.setContent(
                        new HTTPClient(action, params)
                                .setSSLSocketFactory(sslSocketFactory)
                                .setRequestProperties(props)
                                .getStringResponse());

                // The redirect form's action is relative, so it is joined to the sp.seg-social.es
                // host rather than to URL_SEDE_TUSS_DOMAIN. If no element is named "redirectForm",
                // first() returns null and the call fails.
                action = "https://sp.seg-social.es" + htmlParser.getDocument().getElementsByAttributeValue("name","redirectForm").first().attr("action");

                params.clear();
                // Chooses the certificate-based access option on the identity provider's selection
                // page, replacing all the hidden fields gathered before.
                params.put("seleccion", "IPCE");
                htmlParser.setContent(
                        new HTTPClient(action, params)
                                .setSSLSocketFactory(sslSocketFactory)
                                .getStringResponse());

                // The same redirect step is repeated three times, on this response and on the two
                // that follow. Each time the redirectForm inside the "Banner-movil" element gives
                // the action, and every input inside "Banner-movil", not only those in the form,
                // becomes a parameter.
                form_login = htmlParser.getDocument().getElementById("Banner-movil");
                action = form_login.getElementById("redirectForm").attr("action");
                hiddens = form_login.getElementsByTag("input");

                params.clear();
                for(Element e : hiddens) {
                    params.put(e.attr("name"), e.attr("value"));
                }

                props.clear();
                props.put("Accept-Language", "es-ES,es;q=0.8,en-US;q=0.5,en;q=0.3");
                htmlParser.setContent(
                        new HTTPClient(action, params)
                                .setSSLSocketFactory(sslSocketFactory)
                                .setRequestProperties(props)
                                .getStringResponse());

                form_login = htmlParser.getDocument().getElementById("Banner-movil");
                action = form_login.getElementById("redirectForm").attr("action");
                hiddens = form_login.getElementsByTag("input");

                params.clear();
                for(Element e : hiddens) {
                    params.put(e.attr("name"), e.attr("value"));
                }
                htmlParser.setContent(
                        new HTTPClient(action, params)
                                .setSSLSocketFactory(sslSocketFactory)
                                .getStringResponse());

                form_login = htmlParser.getDocument().getElementById("Banner-movil");
                action = form_login.getElementById("redirectForm").attr("action");
                hiddens = form_login.getElementsByTag("input");

                params.clear();
                for(Element e : hiddens) {
                    params.put(e.attr("name"), e.attr("value"));
                }

                htmlParser.setContent(
                        new HTTPClient(action, params)
                                .setSSLSocketFactory(sslSocketFactory)
                                .getStringResponse());

                // The last response is searched as plain text for the portal's error markers, in
                // this order. noAuthError throws this class's ServiceException, which falls
                // through to the generic catch and gains its connection-error prefix. revokedError
                // and systemError throw the protobuf ServiceException, which is rethrown with its
                // message unchanged.
                String contenido = htmlParser.getContent();
                if(contenido.contains("noAuthError")){
                    throw new ServiceException(m_context.getString(R.string.result_nok_cert_invalid));
                }
                else if(contenido.contains("revokedError")){
                    throw new com.google.protobuf.ServiceException(m_context.getString(R.string.result_nok_cert_revoked));
                }
                else if(contenido.contains("systemError")){
                    throw new com.google.protobuf.ServiceException(m_context.getString(R.string.result_nok_cert_unchecked));
                }
                else{
                    ((MyAppWidgetDNIe) m_context.getApplicationContext()).setUserNumAfiliacion( sData_NUMDOCUMENTO);
                    // On success the document number read in step 1 is saved on the application
                    // object as the user's affiliation number, and 5 is added to the progress.
                    prg+=5;
                }
            }
            else
           {
                // prg+=30 is evaluated before the call, so the activity sees 30.
                SendMessage2Activity("Autenticando usuario...", prg+=30);
                htmlParser.setContent(new HTTPClient("https://sede-tu.seg-social.gob.es/wps/portal/tussR/!ut/p/z1/04_Sj9CPykssy0xPLMnMz0vMAfIjo8zi_QwdXQ09gg0C3M19HA0CLd0D_ExDvIwNDAz0wwkpiAJKG-AAjiD9UWAlCBNCvJwNAj28zEK9nT0Ng83MoArwmFGQG2GQ6aioCADgGaSh/dz/d5/L2dBISEvZ0FBIS9nQSEh/")
                        .setSSLSocketFactory(sslSocketFactory)
                        .getStringResponse());
            }

            // Services 17, 20 and 22 never run the reload calculation. The others run it only when
            // the current page has a "urlRecarga" element. The page must also have "paginaActual"
            // and "trabPen_calculando_to_home", or a NullPointerException ends the call.
            if( srv_id != 17 &&
                srv_id != 20 &&
                srv_id != 22 &&
                htmlParser.getDocument().getElementById("urlRecarga") != null ) {

                SendMessage2Activity("Calculando datos...", prg);

                String urlRecarga = URL_SEDE_TUSS_DOMAIN + htmlParser.getDocument().getElementById("urlRecarga").val();
                String paginaActual = URL_SEDE_TUSS_DOMAIN + htmlParser.getDocument().getElementById("paginaActual").val();
                // Polls the reload URL with paso=1, 2 and 3 in turn and stops early once a
                // response contains "calculado". The loop makes at most three requests, and it
                // goes on to the next step even if none of them reports the result ready.
                int i = 0;
                do {
                    String ul = urlRecarga + "?paso=" + (++i);
                    String html1 = new HTTPClient(ul).setSSLSocketFactory(sslSocketFactory).getStringResponse();
                    if (html1.contains("calculado")) {
                        break;
                    }
                } while (i < 3);
                // The result fragment is always read from paso=3 of the current page's URL,
                // whichever step the polling loop stopped at.
                String url2 = paginaActual + "?paso=3";
                String html2 = new HTTPClient(url2).setSSLSocketFactory(sslSocketFactory).getStringResponse();
                /* Esto que viene a continuación es para almacenar el resultado del cálculo (fragmento de html) en el documento,
                concretamente en el atributo inner html del elemento con identificador id="trabPen_calculando_to_home"
                y asi poder efectuar posteriormente más manipulación del html final.*/
                htmlParser.getDocument().getElementById("trabPen_calculando_to_home").html(html2);
            }

            // Each case starts from the page left by the login or reload step, and ids with no
            // case leave resp_content null.
            switch(srv_id)
            {
                //*********************** I N I C I O   S E R V I C I O S ***********************************************************************************
                case 18:
                    actualizarInicio(htmlParser.getDocument());
                    htmlParser.removeLinks();
                    resp_content = LimpiarContenidoHtml((Document)htmlParser.getDocument());
                    break;
                case 19: {
                    // resp_content is reused here to hold the form action URL. If it is still null
                    // after the loop, no form on the page has a child with the cotization-periods
                    // title.
                    prg+=25;
                    SendMessage2Activity("Descargando datos...", prg);
                    // Se busca el formulario que da acceso a los periodos de cotización
                    for (Element form : htmlParser.getDocument().getElementsByTag("form")) {
                        if (!form.getElementsByAttributeValue("title", "Acceso a tus periodos de cotizaci\u00f3n").isEmpty()) {
                            resp_content = URL_SEDE_TUSS_DOMAIN + form.attr("action").trim();
                            break;
                        }
                    }
                    if (resp_content == null)
                        throw new com.google.protobuf.ServiceException(m_context.getString(R.string.result_nok_connection_unknown));

                    htmlParser.setContent(
                            new HTTPClient(resp_content)
                                    .setSSLSocketFactory(sslSocketFactory)
                                    .getStringResponse());

                    actualizarInicio(htmlParser.getDocument());
                    htmlParser.removeLinks();
                    resp_content = LimpiarContenidoHtml((Document)htmlParser.getDocument());
                    break;
                }
                // Looks first for the link titled "Ir a TusDatos" and then for "TusDatos", and
                // follows the href of the first match.
                case 17:
                    prg+=40;
                    SendMessage2Activity("Descargando datos...", prg);
                    Elements tmp = htmlParser.getDocument().getElementsByAttributeValue("title", "Ir a TusDatos");
                    if (tmp.isEmpty()) {
                        tmp = htmlParser.getDocument().getElementsByAttributeValue("title", "TusDatos");
                        if (tmp.isEmpty())
                            throw new com.google.protobuf.ServiceException(m_context.getString(R.string.result_nok_connection_unknown));
                    }

                    htmlParser.setContent(
                            new HTTPClient(URL_SEDE_TUSS_DOMAIN+tmp.first().attr("href"))
                                    .setSSLSocketFactory(sslSocketFactory)
                                    .getStringResponse());

                    actualizarInicio(htmlParser.getDocument());
                    htmlParser.removeLinks();
                    resp_content = LimpiarContenidoHtml((Document)htmlParser.getDocument());
                    break;
                // Requests the certificate through the first form inside "ayudaMultiIdiomaTASB",
                // posting the language and certificate-type fields. The response HTML is kept as
                // the return value before the status check. A status other than 200 throws
                // ConnectException, which reaches the generic catch.
                case 20: {
                    prg+=25;
                    SendMessage2Activity("Calculando datos...", prg);
                    //Vamos a lanzar una petición para obtener el certificado
                    Elements allInputs = htmlParser.getDocument().getElementById("ayudaMultiIdiomaTASB").getElementsByTag("form");
                    if (allInputs.isEmpty())
                        throw new com.google.protobuf.ServiceException(m_context.getString(R.string.result_nok_connection_unknown));
                    String with_background_url = "https://sede-tu.seg-social.gob.es" + allInputs.first().attr("action");

                    HashMap<String, String> hidparams = new HashMap<>();
                    hidparams.put("multiidiomaTASB", "ES");
                    hidparams.put("AceptarIdioma", "ACEPTAR");
                    hidparams.put("tipoCertificado", "certAsegMulti");

                    HTTPClient clienttmp = new HTTPClient(with_background_url, hidparams);
                    htmlParser.setContent( clienttmp.setSSLSocketFactory(sslSocketFactory).getStringResponse());
                    //Es necesario capturar el contenido porque para el caso de la tarjeta sanitaria el html de la respuesta si que es importante
                    resp_content = htmlParser.getContent();

                    if( clienttmp.getLastResponse()!=200)
                        throw new ConnectException(m_context.getString(R.string.result_nok_connectionerror));

                    prg+=25;
                    SendMessage2Activity("Descargando documento...", prg);
                    // "urlCertificado" holds a relative path whose value is read with val().
                    // paso=2 on that path returns the PDF stream, which is written as a download
                    // named "TarjetaSanitaria". The moved copy then becomes temporalFile.
                    String ul = "https://sede-tu.seg-social.gob.es" + htmlParser.getDocument().getElementById("urlCertificado").val() + "?paso=2";
                    //Se construye la url de salida del certificado y se descarga el pdf
                    File fileSalida = DownloadAndOpenFile(FileUtils.writeDownloadFile("TarjetaSanitaria", "pdf", new HTTPClient(ul)
                            .setSSLSocketFactory(sslSocketFactory).getStreamResponse(), m_context, "TarjetaSanitaria"), "TarjetaSanitaria", "pdf");
                    temporalFile = fileSalida;
                    break;
                }
                // Both services open the retirement simulator. The title sits on a child of the
                // form, so the action is read from its parent. If nothing has that title, first()
                // returns null and the call fails.
                case 21:
                case 22: {
                    prg+=25;
                    SendMessage2Activity("Accediendo al servicio...", prg);
                    String url = htmlParser.getDocument().getElementsByAttributeValue("title", "Acceso a tu simulador de tu jubilaci\u00f3n").first().parent().attr("action");
                    url = URL_SEDE_TUSS_DOMAIN + url;

                    htmlParser.setContent(
                            new HTTPClient(url)
                                    .setSSLSocketFactory(sslSocketFactory)
                                    .getStringResponse());

                    HTTPClient client;
                    // Each of the two rounds either accepts a "modalText informa" notice, by
                    // reloading the simulator URL with accionAvisoSimulacion=ACEPTAR, or follows
                    // the "Jubilación Cálculo" link. The check is repeated after the first
                    // response, so a notice shown at either step is handled.
                    if( !htmlParser.getDocument().getElementsByClass("modalText informa").isEmpty() )
                    {
                        client = new HTTPClient(url+"?accionAvisoSimulacion=ACEPTAR").setSSLSocketFactory(sslSocketFactory);
                    }
                    else {
                        Elements tmp1 = htmlParser.getDocument().getElementsByAttributeValue("title", "Jubilaci\u00f3n C\u00e1lculo");
                        if (tmp1.isEmpty()) {
                            throw new com.google.protobuf.ServiceException(m_context.getString(R.string.result_nok_connection_unknown));
                        }
                        client = new HTTPClient(URL_SEDE_TUSS_DOMAIN + tmp1.attr("href")).setSSLSocketFactory(sslSocketFactory);
                    }

                    htmlParser.setContent(client.getStringResponse());

                    if( !htmlParser.getDocument().getElementsByClass("modalText informa").isEmpty())
                    {
                        client = new HTTPClient(url+"?accionAvisoSimulacion=ACEPTAR").setSSLSocketFactory(sslSocketFactory);
                    }
                    else
                    {
                        Elements tmp1 = htmlParser.getDocument().getElementsByAttributeValue("title", "Jubilaci\u00f3n C\u00e1lculo");
                        if (tmp1.isEmpty()) {
                            throw new com.google.protobuf.ServiceException(m_context.getString(R.string.result_nok_connection_unknown));
                        }
                        client = new HTTPClient(URL_SEDE_TUSS_DOMAIN + tmp1.attr("href")).setSSLSocketFactory(sslSocketFactory);
                    }
                    htmlParser.setContent(client.getStringResponse());

                    // Service 22 follows the first form on the result page and then downloads the
                    // report linked by "informeLink" as "InformeJubilacion". Its break leaves the
                    // switch with resp_content set to the raw HTML of the certificate page, and
                    // the HTML cleanup below is not applied.
                    if(srv_id == 22) {
                        prg+=25;
                        SendMessage2Activity("Descargando documento...", prg);
                        String url_certificado = htmlParser.getDocument().getElementsByTag("form").first().attr("action");

                        url_certificado = URL_SEDE_TUSS_DOMAIN + url_certificado;

                        resp_content = new HTTPClient(url_certificado).setSSLSocketFactory(sslSocketFactory).getStringResponse();
                        htmlParser.setContent(resp_content);

                        String url_informe = URL_SEDE_TUSS_DOMAIN + htmlParser.getDocument().getElementById("informeLink").attr("href");

                        File fileSalida = DownloadAndOpenFile(FileUtils.writeDownloadFile("InformeJubilacion", "pdf", new HTTPClient(url_informe)
                                .setSSLSocketFactory(sslSocketFactory).getStreamResponse(), m_context, "Informe Jubilaci\u00f3n"), "InformeJubilacion", "pdf");
                        temporalFile = fileSalida;
                        break;
                    }

                    htmlParser.removeLinks();
                    resp_content = LimpiarContenidoHtml((Document)htmlParser.getDocument());
                    break;
                }
                // Uses the non-pension certificate link when the page has one and falls back to
                // the pension certificate link. Both paths download the PDF through
                // "urlCertificado" with paso=2, the same way service 20 does.
                case 23: {
                    prg+=25;
                    SendMessage2Activity("Calculando datos...", prg);
                    Node noPens = htmlParser.getDocument().getElementById("enlaceCertNoPens");
                    String url;
                    if(noPens != null) {
                        url = URL_SEDE_TUSS_DOMAIN + noPens.attr("href").trim();

                        htmlParser.setContent(
                                new HTTPClient(url)
                                        .setSSLSocketFactory(sslSocketFactory)
                                        .getStringResponse());

                        actualizarInicio(htmlParser.getDocument());
                    }
                    else
                    {
                        noPens = htmlParser.getDocument().getElementById("enlaceCertPens");
                        if( noPens == null)
                            throw new com.google.protobuf.ServiceException(m_context.getString(R.string.result_nok_connection_unknown));

                        url = URL_SEDE_TUSS_DOMAIN + noPens.attr("href").trim();
                        htmlParser.setContent(
                                new HTTPClient(url)
                                        .setSSLSocketFactory(sslSocketFactory)
                                        .getStringResponse());

                        actualizarInicio(htmlParser.getDocument());
                    }

                    url = URL_SEDE_TUSS_DOMAIN + htmlParser.getDocument().getElementById("urlCertificado").val() + "?paso=2";
                    //Se construye la url de salida del certificado y se descarga el pdf
                    File fileSalida = DownloadAndOpenFile(FileUtils.writeDownloadFile("CertPension", "pdf", new HTTPClient(url)
                            .setSSLSocketFactory(sslSocketFactory).getStreamResponse(), m_context, "CertPensionista"), "CertPension", "pdf");
                    temporalFile = fileSalida;
                    break;
                }
                default:
                    break;
            }
            // The completion message is broadcast only when no exception was thrown, so a failed
            // call never reports 100.
            SendMessage2Activity("Operación completada", 100);
        }
        catch( com.google.protobuf.ServiceException e) {
            // Only the protobuf ServiceException is rethrown with its message unchanged. This
            // class's own ServiceException falls through to the last catch.
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
        catch( CertificateExpiredException cee) {
            String exp_message = m_context.getString( R.string.result_nok_cert_expired);
            throw new CertificateExpiredException(exp_message);
        }
        catch( SignatureException | SSLHandshakeException sssle) {
            throw new SSLHandshakeException("La sesión para este servicio no ha podido ser abierta o ha caducado.\nCierre la sesión del Panel y repita la operación.");
        }
        catch( UnknownHostException uhe) {
            throw new UnknownHostException("No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.");
        }
        catch( SSLPeerUnverifiedException spue) {
            throw new SSLPeerUnverifiedException("Error en la conexión SSL.\nEl certificado del servidor no es válido. ");
        }
        catch( SocketTimeoutException se) {
            throw new SocketTimeoutException("Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.");
        }
        catch( Exception e) {
            String excString = "Error en la conexión con el servidor.";
            if( e.getMessage()!=null && !e.getMessage().contains("Attempt"))
                excString += "\n" + e.getMessage();
            else
                excString+= "\nNo se ha podido realizar la conexión SSL.";
            throw new Exception(excString);
        }
        return resp_content;
    }

    /**
     * Builds the full name as surname, a space, then given name, both from DG1. The document
     * number comes from the optional-data field. Any exception, including one from reading the
     * chip, is logged and turned into false.
     */
    private boolean RecuperarDatosDG()
    {
        try {
            DG1_Dnie dg1 = mrtdCard.getDataGroup1();
            sData_NOMBRECOMPLETO = dg1.getSurname() + " " + dg1.getName();
            sData_NUMDOCUMENTO = dg1.getOptData();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends an intent with the action "NfcOperations_broadcast_receiver_intent_filter", carrying
     * the text under "some_msg" and the percentage under "some_pctg". Only receivers registered
     * for that action get the progress.
     */
    private void SendMessage2Activity(String fmessage, int fpercentage)
    {
        Intent intent = new Intent("NfcOperations_broadcast_receiver_intent_filter").putExtra("some_msg", fmessage);
        intent.putExtra("some_pctg", fpercentage);
        m_context.sendBroadcast(intent);
    }

    /**
     * Looks for the start-page link by three titles in order and stores URL_SEDE_TUSS_DOMAIN plus
     * the first match's href. Errors are only logged, and a page with no link and no matching path
     * leaves URL_TUSS_INICIO unchanged.
     */
    private void actualizarInicio(Element felement)
    {
        if (felement == null)
            return;
        try {
            Elements enlaces = felement.getElementsByAttributeValue("title", "Enlace a la p\u00e1gina de Inicio del portal");
            if (enlaces.isEmpty()) {
                enlaces = felement.getElementsByAttributeValue("title", "Ir a Inicio");
                if (enlaces.isEmpty()) {
                    enlaces = felement.getElementsByAttributeValue("title", "Inicio");
                    if (enlaces.isEmpty()) {
                        // Sin enlace con título: se busca la ruta de inicio directamente en el html
                        String html = felement.toString();
                        // Fallback when no title matches. The raw HTML is scanned for the
                        // start-page path, which is cut at the next double quote. For example,
                        // href="/wps/portal/tussR/tuss/Inicio/!ut/p/ab" gives URL_SEDE_TUSS_DOMAIN
                        // + "/wps/portal/tussR/tuss/Inicio/!ut/p/ab". Without a closing quote,
                        // substring throws and the catch only logs it.
                        int idx = html.indexOf("/wps/portal/tussR/tuss/Inicio/!ut/p");
                        if (idx < 0)
                            return;
                        URL_TUSS_INICIO = URL_SEDE_TUSS_DOMAIN + html.substring(idx, html.indexOf("\"", idx + 1));
                        return;
                    }
                }
            }
            URL_TUSS_INICIO = URL_SEDE_TUSS_DOMAIN + enlaces.first().attr("href");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips portal chrome from the document in place. A null document gives an empty string. Most
     * class lookups compare the whole class attribute text, and most of them remove only the first
     * match, while three of them remove every match.
     */
    private String LimpiarContenidoHtml(Document fdocument)
    {
        if (fdocument == null)
            return "";
        // The snapshot is taken before any change, so a failure part-way through returns the page
        // as it was received and not the half-edited tree.
        String original = fdocument.toString();
        try {
            // Se sustituye el marco del portal por el formulario de datos personales
            Elements formDatos = fdocument.getElementsByAttributeValueContaining("action", "/wps/myportal/tussR/tuss/DatosPersonales/Datos/!ut/p/a1");
            if (formDatos.size() != 0) {
                Element copia = formDatos.first().clone();
                Elements frame = fdocument.getElementsByAttributeValue("class", "wpthemeFrame");
                if (frame.size() != 0)
                    frame.first().replaceWith(copia);
            }
            Elements tmp = fdocument.getElementsByAttributeValue("class", "sr-only");
            if (tmp.size() != 0)
                tmp.first().remove();
            tmp = fdocument.getElementsByAttributeValue("class", "inputLabelCommon pr15 text-right-xs");
            if (tmp.size() != 0)
                tmp.first().remove();
            tmp = fdocument.getElementsByAttributeValue("class", "wpthemeFooter");
            if (tmp.size() != 0)
                tmp.first().remove();
            tmp = fdocument.getElementsByAttributeValue("class", "yourDates__titleSeccion-3");
            if (tmp.size() != 0)
                tmp.first().remove();
            tmp = fdocument.getElementsByAttributeValue("class", "col-xs-12 col-sm-9 col-md-9");
            if (tmp.size() != 0)
                tmp.first().remove();
            tmp = fdocument.getElementsByAttributeValue("class", "yourDates__messageError");
            if (tmp.size() != 0)
                tmp.first().remove();
            for (Element e : fdocument.getElementsByAttributeValue("class", "correctWidth "))
                e.remove();
            Node nodo = fdocument.getElementById("ayudaHijos");
            if (nodo != null)
                nodo.remove();
            for (Element e : fdocument.getElementsByAttributeValue("class", "infoButBox__subContainer bckLightGreen container-fluid br_br br_bl"))
                e.remove();
            nodo = fdocument.getElementById("masInformacion2");
            if (nodo != null)
                nodo.remove();
            nodo = fdocument.getElementById("ayudaMultiIdiomaTASB");
            if (nodo != null)
                nodo.remove();
            nodo = fdocument.getElementById("grafico");
            if (nodo != null)
                nodo.remove();
            tmp = fdocument.getElementsByAttributeValue("class", "contenedorCabecera");
            if (tmp.size() != 0)
                tmp.first().remove();
            tmp = fdocument.getElementsByAttributeValue("class", "wpthemeHeader");
            if (tmp.size() != 0)
                tmp.first().remove();
            tmp = fdocument.getElementsByAttributeValue("class", "col-xs-12 col-sm-5 back1 col-mdTuss-4 padding-10-xs eqItem containerTab__mainB");
            if (tmp.size() != 0)
                tmp.first().remove();
            tmp = fdocument.getElementsByAttributeValue("class", "col-xs-12 col-sm-12 col-md-4");
            if (tmp.size() != 0)
                tmp.first().remove();
            for (Element e : fdocument.getElementsByAttributeValue("class", "containerTab__main "))
                e.remove();
            // Se deja como contenido principal sólo el bloque de pestañas
            Elements contenedor = fdocument.getElementsByAttributeValueContaining("class", "row containerTab__fixBorderBottom2 eqContainer");
            // Last step. The first tab block replaces the first "wpthemeMainContent" element, so
            // only that block remains as the main content. It is cloned first for the same reason
            // as the data form above.
            if (contenedor.size() != 0) {
                Element copia = contenedor.first().clone();
                Elements mainContent = fdocument.getElementsByAttributeValue("class", "wpthemeMainContent");
                if (mainContent.size() != 0)
                    mainContent.first().replaceWith(copia);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return original;
        }
        return fdocument.toString();
    }

    /**
     * Copies fsource to fdest and then deletes the source, returning the absolute destination
     * path. If the source is missing, nothing is written and an empty string is returned. If the
     * source cannot be deleted, an exception is thrown after the copy has already been made.
     */
    private String MoveFileSource2Dest(String fsource, String fdest)
            throws Exception
    {
        File fileSource = new File(fsource);
        if (!fileSource.exists())
            return "";

        File fileDest = new File(fdest);
        // Finds a free name. For example, when "doc.pdf" exists it tries "doc(1).pdf", then cuts
        // "doc(1)" at its first "(" and tries "doc(2).pdf", and so on. fdest must contain a dot. A
        // base that already holds "(" is cut at that point too, so "a(b).pdf" becomes "a(1).pdf".
        if (fileDest.exists()) {
            // Si el destino ya existe se busca un nombre libre del tipo nombre(n).ext
            String extension = fdest.substring(fdest.lastIndexOf("."));
            String base = fdest.substring(0, fdest.lastIndexOf("."));
            boolean bExists = true;
            int n = 0;
            while (bExists) {
                n++;
                if (base.contains("("))
                    base = base.substring(0, base.indexOf("("));
                base = base + "(" + n + ")";
                fileDest = new File(base + extension);
                if (!fileDest.exists())
                    bExists = false;
            }
        }
        String destPath = fileDest.getAbsolutePath();
        try (OutputStream out = new FileOutputStream(fileDest);
             InputStream in = new FileInputStream(fileSource)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        // A failed delete leaves two copies and reports the generic description error instead of
        // returning the path.
        if (!fileSource.delete())
            throw new Exception(m_context.getString(R.string.result_nok_description));
        return destPath;
    }

    /**
     * Moves the file of the same name from the external Downloads folder into the private
     * "Descargados" folder under a shortened name. It then copies that file to a new temporary
     * ".pdf" in the external Downloads folder and returns the temporary copy, leaving the private
     * one in place.
     */
    private File DownloadAndOpenFile(File frefTemporalFile, String fstrSearch1, String fstrSearch2)
            throws Exception {

        String clientFilesDir = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE).getPath();
        File refDir = new File(clientFilesDir + "/Descargados");
        String fileToOpen = new File(refDir, frefTemporalFile.getName()).getPath();
        // Drops the text between fstrSearch1 and the dot before fstrSearch2. For a name such as
        // "TarjetaSanitaria_7.pdf" with "TarjetaSanitaria" and "pdf", idx1 points just after the
        // prefix and idx2 points at the dot, giving "TarjetaSanitaria.pdf". Both strings must
        // occur in the path, and the first occurrence of fstrSearch1 is used.
        int idx1 = fileToOpen.indexOf(fstrSearch1);
        idx1+=fstrSearch1.length();
        int idx2 = fileToOpen.indexOf( fstrSearch2, idx1) - 1;
        // Se quita del nombre lo que hay entre el prefijo buscado y la extensión
        fileToOpen = fileToOpen.substring(0, idx1) + fileToOpen.substring(idx2);
        // The source is rebuilt from the external Downloads folder plus the file's name. The file
        // passed in must therefore live there for the move to happen; otherwise an empty path is
        // returned and opening it below fails.
        fileToOpen = MoveFileSource2Dest(m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + frefTemporalFile.getName(), fileToOpen);

        //aqui hay que, mediante copia, duplicar fileToOpen en el storage/extern/0/non-Data/downloads/temp(…) para visualizarlo con el visor pdf.
        File retFile = File.createTempFile("temp", ".pdf", m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
        try (InputStream in = new FileInputStream(new File(fileToOpen));
             OutputStream out = new FileOutputStream(retFile)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        // The caller stores this temporary copy in temporalFile, and the PDF in the private folder
        // stays where the move put it.
        return  retFile;
    }
}
