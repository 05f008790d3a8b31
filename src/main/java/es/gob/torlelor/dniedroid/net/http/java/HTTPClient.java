package es.gob.torlelor.dniedroid.net.http.java;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>Class that encapsulates a Web request performed through an HTTPS connection to the URL of
 * the service.</p>
 */
public class HTTPClient extends HTTPBase {

    private final String url;
    private final String method;
    private SSLSocketFactory sslSocketFactory = null;
    private Object body = null;
    private Map<String, String> requestProperties = null;
    private Charset charset2;

    /**
     * <p>Constructor to initialize object.</p>
     */
    public HTTPClient(String url) {
        this(url, "GET");
    }

    /**
     * <p>Constructor to initialize object.</p>
     */
    public HTTPClient(String url, Map<String, String> parameters) {
        this(url, parameters, StandardCharsets.UTF_8);
    }

    /**
     * <p>Constructor to initialize object.</p>
     */
    public HTTPClient(String url, Map<String, String> parameters, Charset charset) {
        this.url     = url;
        this.method  = "POST";
        // A null or empty map leaves the body null. The POST then goes out with no body, and
        // doOutput stays unset.
        this.body    = (parameters == null || parameters.isEmpty()) ? null : parameters;
        this.charset2 = charset;
    }

    public HTTPClient(String url, MultipartData multipartData) {
        this.url     = url;
        this.method  = "POST";
        this.body    = multipartData;
    }

    public HTTPClient(String url, String method) {
        this.url    = url;
        this.method = method;
    }

    /**
     * <p>Method that obtains the response of the request in a byte array.</p>
     */
    @Override
    public byte[] getByteArrayResponse() throws IOException {
        // Every call to getStreamResponse opens a new connection and sends the request again, so
        // each response getter on this class makes a separate request.
        InputStream inputStream = getStreamResponse();
        return (inputStream != null) ? ToolBox.streamToByteArray(inputStream) : null;
    }

    /**
     * <p>Method that performs the request and returns the response code.</p>
     */
    @Override
    public int getResponse() throws IOException {
        InputStream inputStream = getStreamResponse();
        // Only the code is wanted, so the body stream is closed unread.
        if (inputStream != null) {
            inputStream.close();
        }
        return lastResponseCode;
    }

    /**
     * <p>Method that obtains the response of the request as a stream.</p>
     */
    @Override
    public InputStream getStreamResponse() throws IOException {
        InputStream inputStream;
        // Se realiza la conexión segura retornando el 'InputStream' recibido, el cual contiene
        // la respuesta o el error en la petición.
        HttpsURLConnection connection = (HttpsURLConnection)(new URL(url)).openConnection();

        // Only GET and POST are accepted. This is checked when the request is made, not in the
        // constructor.
        if (method.equalsIgnoreCase("get") || method.equalsIgnoreCase("post")) {
            connection.setRequestMethod(method.toUpperCase());
        }
        else {
            throw new IllegalArgumentException("Invalid method '" + method + "'.");
        }

        if (this.sslSocketFactory != null) {
            connection.setSSLSocketFactory(sslSocketFactory);
        }

        // Aplicamos la propiedades
        if (requestProperties != null) {
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                // Properties must be set before getOutputStream or getResponseCode connects,
                // because HttpURLConnection refuses new request properties once connected.
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
        }

        if (this.body != null) {
            connection.setDoOutput(true);
            if(this.body instanceof Map) {
                ToolBox.writePostDataToStream(connection.getOutputStream(), (Map<String, String>) this.body, charset2);
            }
            else if (this.body instanceof MultipartData) {
                // This is set before the output stream is opened, for the same reason.
                connection.setRequestProperty("Content-Type", ((MultipartData)this.body).getContentTypeProperty());
                OutputStream os = connection.getOutputStream();
                os.write(((MultipartData)this.body).finishData());
                os.flush();
                os.close();
            }
        }

        try {
            // Reading the code completes the exchange. If it fails, the error reaches the caller.
            lastResponseCode = connection.getResponseCode();
            responseHeaders = connection.getHeaderFields();
            if (!responseHeaders.isEmpty()) {
                // La codificación se toma de las cabeceras si se encuentra; si no, se mantiene la actual
                Charset headerCharset = ToolBox.getEncondingFromHeaders(responseHeaders);
                // When the headers name a charset, it becomes the default used by
                // getStringResponse().
                charset = headerCharset != null ? headerCharset : charset;
            }
        }
        catch (IOException e) {
            logger.w("Connection response cannot be recovered." + e.getMessage());
            throw e;
        }

        String logMessage;
        if (ShowConnectionTrace) {
            logMessage = new StringBuilder("HTTP response code ")
                    .append(lastResponseCode)
                    .append("(")
                    .append(statusMessage(lastResponseCode))
                    .append(") from ")
                    .append(url)
                    .append(".")
                    .toString();
            if (lastResponseCode == 200) {
                logger.d(logMessage);
            }
            else {
                logger.e(logMessage);
            }
        }

        inputStream = null;
        try {
            // HttpURLConnection throws here for error statuses such as 404, so the error stream is
            // returned instead. That stream may be null.
            inputStream = connection.getInputStream();
        }
        catch (IOException e) {
            logger.w("InputStream response cannot be recovered. InputStream error is returned. " +
                    e.getMessage());
        }
        return (inputStream == null) ? connection.getErrorStream() : inputStream;
    }

    /**
     * <p>Method that obtains the response of the request in a string.</p>
     */
    @Override
    public String getStringResponse() throws IOException {
        // Null means the charset taken from the last response headers, or the inherited one if
        // none was found.
        return getStringResponse(null);
    }

    /**
     * <p>Method that obtains the response of the request in a string.</p>
     */
    @Override
    public String getStringResponse(Charset charset) throws IOException {
        InputStream inputStream = getStreamResponse();
        return (inputStream != null) ?
                ToolBox.streamToString(inputStream, (charset == null) ?
                        this.charset : charset) : null;
    }

    /**
     * <p>Sets the properties to add to the connection request.</p>
     */
    public HTTPClient setRequestProperties(Map<String, String> requestProperties) {
        this.requestProperties = requestProperties;
        return this;
    }

    public HTTPClient setSSLSocketFactory(SSLSocketFactory socketFactory) {
        this.sslSocketFactory = socketFactory;
        return this;
    }
}
