package es.gob.torlelor.dniedroid.net.http;

import app.lib.common.util.log.Logger;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;

/**
 * Abstract class with the basic functionality needed to create a HTTP client.
 */
public abstract class HTTPBase {

    /** Logger */
	public static final Logger logger = new Logger("HTTPClient");

	/**
	 * Flag para mostrar la traza de conexiones por la consola del sistema.
	 */
	public static boolean ShowConnectionTrace = false;

	/**
	 * Charset used to encode the URL items
	 */
	public Charset charset = StandardCharsets.UTF_8;
	/**
	 * Last response code from the server
	 */
	public int lastResponseCode = -1;
	/**
	 * Last response headers from the server
	 */
	public Map<String, List<String>> responseHeaders = null;

	/**
	 * Obtiene el c&oacute;digo devuelto por la &uacute;ltima respuesta del
	 * servidor.
	 *
	 * @return c&oacute;digo HTTP
	 * @throws IOException
	 *                     Si a&uacute;n no se ha obtenido una respuesta del servidor
	 */
	public int getLastResponse() throws IOException {
		// -1 means no response has been obtained yet. Only HTTPClient instances throw here; other
		// subclasses get -1 returned.
		if ((this.lastResponseCode == -1) && (this instanceof HTTPClient)) {
			throw new IOException(
				"Must get HTTP response first!. See 'get[Stream | String | ByteArray]Response()' available methods."
			);
		}
		return this.lastResponseCode;
	}

	/**
	 * Obtiene la cabeceras devueltas por la &uacute;ltima respuesta del servidor.
	 *
	 * @return Cabeceras HTTP
	 * @throws IOException
	 *                     Si a&uacute;n no se ha obtenido una respuesta del servidor
	 */
	public Map<String, List<String>> getResponseHeaders() throws IOException {
		// Headers are guarded by the response code, not by their own value. A subclass that sets
		// the code must set the headers too, or callers get null.
		if ((this.lastResponseCode == -1) && (this instanceof HTTPClient)) {
			throw new IOException(
				"Must get HTTP response first!. See 'get[Stream | String | ByteArray]Response()' available methods."
			);
		}
		return this.responseHeaders;
	}

	/**
	 * Obtains the HTTP return code.
	 *
	 * @return Return code of the request.
	 * @throws IOException
	 *                     If an I/O error occurs during connection.
	 */
	public abstract int getResponse() throws IOException;

	/**
	 * Obtains the server response and returns its content as a <code>String</code>.
	 *
	 * @return Server response as <code>String</code>.
	 * @throws IOException
	 *                     If an I/O error occurs during connection.
	 */
	public abstract String getStringResponse() throws IOException;

	/**
	 * Obtains the server response and returns its content as a <code>String</code> using a specific <code>Charset</code>.
	 *
	 * @param finalCharset
	 *            Charset to use for the content.
	 * @return Server response as <code>String</code>.
	 * @throws IOException
	 *                     If an I/O error occurs during connection.
	 */
	public abstract String getStringResponse(final Charset finalCharset) throws IOException;

	/**
	 * Obtains the server response content and returns its content as a byte array.
	 *
	 * @return Server response as byte array.
	 * @throws IOException
	 *                     If an I/O error occurs during connection.
	 */
	public abstract byte[] getByteArrayResponse() throws IOException;

	/**
	 * Obtains content server retrieved as an InputStream.
	 *
	 * @return Server response content.
	 * @throws IOException
	 *                     If an I/O error occurs during connection.
	 */
	public abstract InputStream getStreamResponse() throws IOException;

	/**
	 * Get status message given a status code.
	 *
	 * @param code
	 *            code to obtain its status message.
	 * @return status message.
	 */
	public static String statusMessage(final int code) {
		// Maps standard HttpURLConnection status codes to short names. It never returns null.
		switch (code) {
			// SUCCESS CODES
			case 200 : // HttpURLConnection.HTTP_OK
				return "OK";  //$NON-NLS-1$

			case 201 : // HttpURLConnection.HTTP_CREATED
				return "CREATED";  //$NON-NLS-1$

			case 202 : // HttpURLConnection.HTTP_ACCEPTED
				return "ACCEPTED";  //$NON-NLS-1$

			case 203 : // HttpURLConnection.HTTP_NOT_AUTHORITATIVE
				return "NOT_AUTHORITATIVE";  //$NON-NLS-1$

			case 204 : // HttpURLConnection.HTTP_NO_CONTENT
				return "NO_CONTENT";  //$NON-NLS-1$

			case 205 : // HttpURLConnection.HTTP_RESET
				return "RESET";  //$NON-NLS-1$

			case 206 : // HttpURLConnection.HTTP_PARTIAL
				return "PARTIAL";  //$NON-NLS-1$

			// REDIRECTION
			case 300 : // HttpURLConnection.HTTP_MULT_CHOICE
				return "MULT_CHOICE";  //$NON-NLS-1$

			case 301 : // HttpURLConnection.HTTP_MOVED_PERM
				return "MOVED_PERM";  //$NON-NLS-1$

			case 302 : // HttpURLConnection.HTTP_MOVED_TEMP
				return "MOVED_TEMP";  //$NON-NLS-1$

			case 303 : // HttpURLConnection.HTTP_SEE_OTHER
				return "SEE_OTHER";  //$NON-NLS-1$

			case 304 : // HttpURLConnection.HTTP_NOT_MODIFIED
				return "NOT_MODIFIED";  //$NON-NLS-1$

			case 305 : // HttpURLConnection.HTTP_USE_PROXY
				return "USE_PROXY";  //$NON-NLS-1$

			// CLIENT ERROR
			case 400 : // HttpURLConnection.HTTP_BAD_REQUEST
				return "BAD_REQUEST";  //$NON-NLS-1$

			case 401 : // HttpURLConnection.HTTP_UNAUTHORIZED
				return "UNAUTHORIZED";  //$NON-NLS-1$

			case 402 : // HttpURLConnection.HTTP_PAYMENT_REQUIRED
				return "PAYMENT_REQUIRED";  //$NON-NLS-1$

			case 403 : // HttpURLConnection.HTTP_FORBIDDEN
				return "FORBIDDEN";  //$NON-NLS-1$

			case 404 : // HttpURLConnection.HTTP_NOT_FOUND
				return "NOT_FOUND";  //$NON-NLS-1$

			case 405 : // HttpURLConnection.HTTP_BAD_METHOD
				return "BAD_METHOD";  //$NON-NLS-1$

			case 406 : // HttpURLConnection.HTTP_NOT_ACCEPTABLE
				return "NOT_ACCEPTABLE";  //$NON-NLS-1$

			case 407 : // HttpURLConnection.HTTP_PROXY_AUTH
				return "PROXY_AUTH";  //$NON-NLS-1$

			case 408 : // HttpURLConnection.HTTP_CLIENT_TIMEOUT
				return "CLIENT_TIMEOUT";  //$NON-NLS-1$

			case 409 : // HttpURLConnection.HTTP_CONFLICT
				return "CONFLICT";  //$NON-NLS-1$

			case 410 : // HttpURLConnection.HTTP_GONE
				return "GONE";  //$NON-NLS-1$

			case 411 : // HttpURLConnection.HTTP_LENGTH_REQUIRED
				return "LENGTH_REQUIRED";  //$NON-NLS-1$

			case 412 : // HttpURLConnection.HTTP_PRECON_FAILED
				return "PRECON_FAILED";  //$NON-NLS-1$

			case 413 : // HttpURLConnection.HTTP_ENTITY_TOO_LARGE
				return "ENTITY_TOO_LARGE";  //$NON-NLS-1$

			case 414 : // HttpURLConnection.HTTP_REQ_TOO_LONG
				return "REQ_TOO_LONG";  //$NON-NLS-1$

			case 415 : // HttpURLConnection.HTTP_UNSUPPORTED_TYPE
				return "HTTP_UNSUPPORTED_TYPE";  //$NON-NLS-1$

			// SERVER ERROR
			case 500 : // HttpURLConnection.HTTP_INTERNAL_ERROR
				return "INTERNAL_ERROR";  //$NON-NLS-1$

			case 501 : // HttpURLConnection.HTTP_NOT_IMPLEMENTED
				return "NOT_IMPLEMENTED";  //$NON-NLS-1$

			case 502 : // HttpURLConnection.HTTP_BAD_GATEWAY
				return "BAD_GATEWAY";  //$NON-NLS-1$

			case 503 : // HttpURLConnection.HTTP_UNAVAILABLE
				return "UNAVAILABLE";  //$NON-NLS-1$

			case 504 : // HttpURLConnection.HTTP_GATEWAY_TIMEOUT
				return "GATEWAY_TIMEOUT";  //$NON-NLS-1$

			case 505 : // HttpURLConnection.HTTP_VERSION
				return "VERSION";  //$NON-NLS-1$

			default :
				// Any code not listed, including -1 and codes such as 100 or 307, maps to an empty
				// string.
				return "";  //$NON-NLS-1$
		}
	}

	/**
	 * Establece el algoritmo de firma compatible con TLS.
	 */
	public static void SetTlsClientCompatibleAlgorithm() {
		try {
		    // The property write runs with this class's own permissions when a security manager is
		    // installed, instead of depending on every caller on the stack.
		    AccessController.doPrivileged(
		        new PrivilegedAction<Object>() {
		            @Override
				    public Object run() {
		                // Restricts the signature schemes the TLS client offers to RSA PKCS#1 with
		                // SHA-256, SHA-384 or SHA-512. It is a JVM-wide system property, so
		                // it affects every TLS client in the process, not only this one.
		                System.setProperty("jdk.tls.client.SignatureSchemes", "rsa_pkcs1_sha256, rsa_pkcs1_sha384, rsa_pkcs1_sha512"); //$NON-NLS-1$ //$NON-NLS-2$
						return null; // nothing to return
		            }
		        }
		    );
		}
		catch(final RuntimeException re) {
			// A runtime failure such as a SecurityException is only logged, so callers get no
			// signal that the property was not set.
			logger.error("Failed to get system property: " + re.getMessage()); //$NON-NLS-1$
		}
	}
}
