package es.gob.torlelor.dniedroid.net.http.clave;

import android.content.Context;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * <p>Class that allows the navigation until the authentication page is reached in CL@VE, following
 * the forms of each page in a complete automatic way.</p>
 */
public class ClaveAuthentication {

    /**
     * This is the prefix of every exception message thrown for a missing form, so callers can
     * recognise these failures.
     */
    public static final String KNOWN_SEARCH_EXCEPTION = ClaveAuthentication.class.getName() + ".Exception";
    public static String CLAVE_HEADER_REFERER = "https://pasarela.clave.gob.es/ ";

    private Map<String, String> requestProperties = null;
    private SSLSocketFactory sslSocketFactory = null;
    private String pageHtml;
    private HTTPBase httpClient = null;
    private final String attributeName;
    private final String attributeValue;
    private final Context context;

    private HTTPBase sendRequest(String url, Map<String, String> parameters, Map<String, String> requestProperties) {
        HTTPBase http;
        // With no injected client, or with an injected HTTPClient, each step gets a new HTTPClient
        // carrying the SSL factory and properties. Any other injected client must be an
        // OkHTTPClient. It is reused for every step, with a new request set on it each time.
        if(httpClient == null || httpClient instanceof HTTPClient) {
            http = new HTTPClient(url, parameters);
            ((HTTPClient)http).setSSLSocketFactory(sslSocketFactory);
            ((HTTPClient)http).setRequestProperties(requestProperties);
        } else {
            http = httpClient;
            ((OkHTTPClient)http).setRequest(new OkHTTPClient.RequestBuilder(url)
                    .setParams(parameters)
                    .setRequestProperties(requestProperties));
        }
        return http;
    }

    /**
     * <p>Method that performs the navigation until authentication in CL@VE Web.</p>
     */
    public ClaveBean doClave() throws Exception {
        HTTPBase http = null;
        ArrayList<Element> inputList;
        String url;
        String referer = null;
        String runBaseUrl = null;
        byte[] response = null;
        int responseCode = 200;

        // La navegacion es diferente si la pagina de partida procede de la pasarela
        // Proxy2/ServiceProvider. Se revisa para elegir el tipo de navegacion
        if (this.pageHtml.contains("https://pasarela.clave.gob.es/Proxy2/ServiceProvider")) {
            ToolBox.notNull(pageHtml, attributeName, attributeValue, context);
            ArrayList<FormSelector> formularios = new ArrayList<>();
            // Estos formularios se pueden construir fiables siempre y cuando no se
            // reconstruya completamente la pagina html
            formularios.add(new FormSelector(attributeName, attributeValue, "own:action"));
            formularios.add(new FormSelector("name", "idpRedirect", "own:action"));
            formularios.add(new FormSelector("name", "redirectForm", "own:action"));
            // redirectForm is listed three times because each entry consumes one page. Every
            // selector posts one form, and the response becomes the page for the next selector.
            formularios.add(new FormSelector("name", "redirectForm", "own:action"));
            formularios.add(new FormSelector("name", "redirectForm", "own:action"));

            for (final FormSelector selector : formularios) {
                // El "own:action" nos indica que el action del formulario debe recuperarse buscando el
                // valor del campo "action" dentro del form, y que la cadena obtenida será la url siguiente

                Map<String, String> parameters = new HashMap<>();   // parámetros a introducir como entrada a la petición
                url = null;

                HTMLParser htmlParser = new HTMLParser(pageHtml, context);
                Document htmlDocument = (Document) htmlParser.getDocument();
                Element form = null;

                ArrayList<Element> forms = htmlDocument.getElementsByTag("form");

                // Only a page with no form at all throws here. If forms exist but none matches,
                // url stays null, no request is sent, and the next selector is tried on the same
                // page.
                if (forms == null || forms.size() == 0) {
                    throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Element 'form' search result not expected");
                } else {
                    for (Element f : forms) {
                        if (f.attr(selector.attributeName).equalsIgnoreCase(selector.attributeValue)) {
                            form = f;
                            break;
                        }
                    }
                }

                // Extraemos el siguiente elemento al que debemos hacer el envío de la petición
                if (form != null) {
                    // A target is either "own:attr" or "name:value:attr". "own:attr" is read from
                    // the matched form itself. "name:value:attr" is read from the first element in
                    // the whole page whose attribute name has that value. For example,
                    // "id:redirectTo:value" yields the value attribute of the element with id
                    // redirectTo.
                    String[] target = selector.target.split(":");
                    if(target[0].equalsIgnoreCase("own")) {
                        url = form.attr(target[1]);
                    }
                    else {
                        url = htmlDocument.getElementsByAttributeValue(target[0], target[1]).attr(target[2]);
                    }
                    // Si todavia la url es una direcion relativa le concatenamos el principio
                    // (el de la pasarela Proxy2 mientras no haya otro)
                    if (!url.startsWith("http")) {
                        url = (runBaseUrl != null ? runBaseUrl : "https://pasarela.clave.gob.es/Proxy2/") + url;
                    }
                    // Obtenemos todos los inputs y sus parametros del formulario
                    inputList = form.getElementsByTag("input");

                    if (!inputList.isEmpty()) {
                        for (Element el : inputList) {
                            String name = el.attr("name");
                            // Inputs without a name are not posted.
                            if (name == null || name.isEmpty()) {
                                continue;
                            }
                            // Si IdpRedirect viene sin valor debemos informarlo
                            if (selector.attributeValue.equalsIgnoreCase("idpRedirect") && el.val().isEmpty()) {
                                el.val("AFIRMA");
                            }
                            // Inputs that share a name collapse into one parameter, and the last
                            // one in the form wins.
                            parameters.put(name, el.val());
                        }
                    }
                }
                if (url != null) {
                    if (runBaseUrl == null) {
                        runBaseUrl = url.substring(0, url.lastIndexOf("/") + 1);
                    }

                    // A caller-supplied property map is used instead of the default one, so no
                    // Referer is added to it.
                    Map<String, String> properties = requestProperties;
                    if (properties == null) {
                        properties = new HashMap<>();
                        properties.put("Referer", CLAVE_HEADER_REFERER);
                    }

                    // una vez recogido el formulario procedemos a realizar la peticion en cuestion
                    http = sendRequest(url, parameters, properties);
                    // The request is sent by getByteArrayResponse. getLastResponse only reads the
                    // code it left behind, so this order must be kept.
                    response = http.getByteArrayResponse();
                    responseCode = http.getLastResponse();

                    //  Si la respuesta es correcta y vamos a hacer una nueva petición
                    if (responseCode == 200) {
                        // The body is decoded as UTF-8 whatever charset the response declares.
                        pageHtml = new String(response, StandardCharsets.UTF_8);
                    } else { // Si la respuesta NO ha sido correcta devolvemos la respuesta.
                        break;
                    }
                }
            }
            if (response == null) {
                throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Can not build request. Form element not found.");
            }
            return new ClaveBean(responseCode, response);
        }
        else {
            ToolBox.notNull(pageHtml, attributeName, attributeValue, context);
            ArrayList<FormSelector> formularios = new ArrayList<>();
            // Estos formularios se pueden construir fiables siempre y cuando no se
            // reconstruya completamente la página html
            formularios.add(new FormSelector(attributeName, attributeValue, "own:action"));
            formularios.add(new FormSelector("name", "nationalRedirect", "own:action"));
            formularios.add(new FormSelector("id", "AuthenticateCitizen", "own:action"));
            formularios.add(new FormSelector("id", "prepareResponseAfirma", "own:action"));
            formularios.add(new FormSelector("name", "redirectForm", "id:redirectTo:value"));

            for (final FormSelector selector : formularios) {
                // El "own:action" nos indica que el action del formulario debe recuperarse buscando el
                // valor del campo "action" dentro del form, y que la cadena obtenida será la url siguiente

                Map<String, String> parameters = new HashMap<>();   // parámetros a introducir como entrada a la petición
                url = null;

                HTMLParser htmlParser = new HTMLParser(pageHtml, context);
                Document htmlDocument = (Document) htmlParser.getDocument();
                Element f = null;

                ArrayList<Element> forms = htmlDocument.getElementsByTag("form");

                if (forms == null || forms.size() == 0) {
                    throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Element 'form' search result not expected");
                }
                else {
                    // Forms are scanned in document order. The first one that either matches the
                    // selector or holds a SAMLResponse input is used. A SAMLResponse form rewrites
                    // this selector's target to "id:redirectTo:value", which also makes this step
                    // the last one.
                    for (Element el : forms) {
                        if (el.attr(selector.attributeName).equalsIgnoreCase(selector.attributeValue)) {
                            f = el;
                            break;
                        }
                        else {
                            // Un form con 'SAMLResponse' indica que es necesario cambiar el String del target
                            if (!el.getElementsByAttributeValue("name", "SAMLResponse").isEmpty()) {
                                // Cambiamos el atributo target para este paso
                                selector.target = "id:redirectTo:value";
                                f = el;
                                break;
                            }
                        }
                    }
                }

                if (f != null) {
                    // La manera de encontrar la url siguiente depende del target del paso actual
                    String[] target = selector.target.split(":");
                    if(target[0].equalsIgnoreCase("own")) {
                        url = f.attr(target[1]);
                    }
                    else {
                        url = htmlDocument.getElementsByAttributeValue(target[0], target[1]).attr(target[2]);
                    }
                    // Si todavia la url es una direcion relativa le concatenamos el principio
                    if (url.startsWith("/")) {
                        url = "https://pasarela.clave.gob.es" + url;
                    }
                    // Obtenemos todos los inputs y sus parámetros del formulario
                    inputList = f.getElementsByTag("input");

                    if (!inputList.isEmpty()) {
                        for (Element el : inputList) {
                            String name = el.attr("name");
                            if (name == null || name.isEmpty()) {
                                continue;
                            }
                            parameters.put(name, el.val());
                        }
                    }
                }
                else {
                    // Unlike the Proxy2 branch, a step with no matching form ends the whole
                    // navigation with an exception.
                    throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Can not build request. Form element not found.");
                }

                Map<String, String> properties = requestProperties;
                if (properties == null) {
                    properties = new HashMap<>();
                    // The first step uses CLAVE_HEADER_REFERER. Later steps use the origin of the
                    // previous url.
                    properties.put("Referer", (referer != null) ? referer : CLAVE_HEADER_REFERER);
                }

                // una vez recogido el formulario procedemos a realizar la petición
                http = sendRequest(url, parameters, properties);
                response = http.getByteArrayResponse();
                responseCode = http.getLastResponse();

                //  Si la respuesta es correcta y vamos a hacer una nueva petición
                if (responseCode == 200 && !selector.target.equalsIgnoreCase("id:redirectTo:value")) {
                    pageHtml = new String(response, StandardCharsets.UTF_8);
                    // Extraemos el origen de la url como Referer para la siguiente request
                    URL myUrl = new URL(url);
                    referer = String.format("%s://%s/", myUrl.getProtocol(), myUrl.getHost());
                }
                else { // si la respuesta NO ha sido correcta o es el último paso devolvemos la respuesta
                    break;
                }
            }
            return new ClaveBean(responseCode, response);
        }
    }

    /**
     * Constructor privado de clase
     * @param pageHtml       Código HTML de la página de acceso a la autenticación con CL@VE
     * @param attributeName  Nombre del atributo del formulario que permite el acceso.
     * @param attributeValue Valor del atributo del formulario que permite el acceso.
     * @param context        Contexto de la aplicación de Android.
     */
    private ClaveAuthentication(String pageHtml, String attributeName, String attributeValue, Context context) {
        this.pageHtml = pageHtml;
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
        this.context = context;
    }

    /**
     * <p>Class that defines the instance creation parameters.</p>
     */
    public static final class Builder {

        /**
         * build returns this same instance every time, so setters called after build still change
         * it.
         */
        private final ClaveAuthentication authentication;

        public Builder(String pageHtml, String attributeName, String attributeValue, Context context) {
            this.authentication = new ClaveAuthentication(pageHtml, attributeName, attributeValue, context);
        }

        public Builder setRequestProperties(Map<String, String> requestProperties) {
            authentication.requestProperties = requestProperties;
            return this;
        }

        public Builder setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.authentication.sslSocketFactory = sslSocketFactory;
            return this;
        }

        /**
         * The client must be an HTTPClient or an OkHTTPClient, because sendRequest casts to one of
         * them.
         */
        public Builder setHttpClient(HTTPBase http) {
            authentication.httpClient = http;
            return this;
        }
        public ClaveAuthentication build() {
            return authentication;
        }
    }

    /**
     * <p>Class that determines the response object for the request performed iteratively on
     * Cl@ve.</p>
     */
    public static class ClaveBean {

        private final int responseCode;
        private final byte[] response;

        private ClaveBean(int responseCode, byte[] response) {
            this.responseCode = responseCode;
            // The array is copied, so later changes to the caller's array do not reach the bean.
            // response must not be null.
            this.response = new byte[response.length];
            //Hacer copia del array
            System.arraycopy(response, 0, this.response, 0, response.length);
        }

        /**
         * This returns the internal array itself, so changes made through it stay in the bean.
         */
        public byte[] getResponse() {
            return response;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getStringResponse() {
            return getStringResponse(StandardCharsets.UTF_8);
        }

        public String getStringResponse(Charset charset) {
            return new String(response, charset);
        }
    }

    public static class FormSelector {
        /**
         * These fields are mutable. doClave rewrites target when it meets a SAMLResponse form.
         */
        public String attributeName, attributeValue;
        public String target;

        public FormSelector(String attributeName, String attributeValue, String target) {
            this.attributeName = attributeName;
            this.attributeValue = attributeValue;
            this.target = target;
        }
    }
}
