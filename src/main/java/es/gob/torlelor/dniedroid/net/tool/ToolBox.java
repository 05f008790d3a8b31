package es.gob.torlelor.dniedroid.net.tool;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

/** Clase que manejan utilidades privadas para el funcionamiento de la librer&iacute;a. Ofrece
 * un conjunto de m&eacute;todos est&aacute;ticos que ahorran o simplifican el desarrollo,
 * la revisi&oacute;n de parametros y tratamiento de informaci&oacute;n de diversas operaciones
 * asociadas al funcionamiento de la aplicaci&oacute;n, tales como la gesti&oacute;n de cadenas
 * de texto, flujos de datos, comprobaci&oacute;n de disponibilidad de equipos, URLs, etc. */
public class ToolBox {

	/** Tipo de almac&eacute;n KeyStore por defecto. */
	public final static String DEFAULT_TRUSTED_KEYSTORE_TYPE = "BKS";

	/** Proveedor por defecto del almac&eacute;n de datos indicado como parte de confianza. */
	public final static String DEFAUTL_TRUSTED_KEYSTORE_PROVIDER = "BC";

	/** Constructor privado. */
	private ToolBox() {
		// No se necesita constructor
	}

	/** Resoluci&oacute;n de nombres que comprueba si un equipo es accesible desde la aplicaci&oacute;n.
	 * @param addr Equipo contra el que se debe comprobar la accesibilidad.
	 * @param to Tiempo m&aacute;ximo que emplear&aacute; para comprobar la accesibilidad del equipo.
	 * @throws UnknownHostException Cuando no se proporciona una direcci&oacute;n de un equipo o &eacute;sta no es v&aacute;lida.
	 * @throws IllegalArgumentException Cuando no se proporciona una direcci&oacute;n de un equipo. */
	public static void checkHostAvailable(final String addr, final int to) throws UnknownHostException {

		notNull(addr);

		final ResolveHostTask rhtask = new ResolveHostTask (addr);
        final Thread t = new Thread (rhtask);
        t.start ();

        long timeout;
        // to is in seconds and 0 means the 10-second default. For example, to = 5 waits 5000 ms. A
        // negative value makes join throw IllegalArgumentException.
        if (to == 0) {
        	timeout = 10 * 1000;
        }
        else {
            timeout = to * 1000;
        }
        try {
            // join waits at most timeout ms and does not stop the resolver thread. If the name is
            // still resolving, the address is still null and the host is reported unreachable.
            t.join (timeout);
        }
        catch (final InterruptedException e) {
            throw new UnknownHostException ("Host resolution was interrupted." + (e == null ?  //$NON-NLS-1$
            		"" : " " + e.getMessage())); //$NON-NLS-1$ //$NON-NLS-2$
        }
        final InetAddress inetAddr = rhtask.getResolvedAddress ();

        if (inetAddr == null) {
        	throw new UnknownHostException ("Host is not reachable."); //$NON-NLS-1$
        }
	}

	/** Recupera del objeto y contenido de las cabeceras del objeto de respuesta de una comunicaci&oacute;n
	 * la codificaci&oacute;n del documento, siempre y cuando se halla indicado en la cabecera
	 * <b>Content-Type</b>. Para inferir que tipo de codificaci&oacute;n contiene en la cabecera y devolver
	 * tipo <code>Charset</code> correspondiente se revisa el contenido en busca del texto
	 * <code>charset=</code>.
	 * @param headers Listado con el contenido de las cabeceras.
	 * @return Tipo de codificaci&oacute;n del contenido de la comunicaci&oacute;n, o <code>null</code> si
	 * 		   no se conoce o no se ha indicado.
	 * @throws IllegalCharsetNameException Si la codificaci&oacute;n especificada tiene caracteres ilegales
	 * 									   o no es v&aacute;lida. */
	public static Charset getEncondingFromHeaders(final Map<String, List<String>> headers) {

		// Recuperamos el valor de la cabecera Content-Type. Si no tiene valor devolvemos null.
		final List<String> contentType = headers.get("Content-Type"); //$NON-NLS-1$
		// The key is looked up exactly as "Content-Type", so a map stored under another letter
		// case returns null here.
		if (contentType == null|| contentType.isEmpty()) {
			return null;
		}

		// Recorremos los valores de Content-Type en busca de informacion el juego de caracteres.
		boolean encontrado = false;
		String charsetTag = null;
		for (final String i : contentType) {

			// Si la cabecera incluye informacion de la codificacion este bloque manejara
			// la cadenaa completa, incluido el tag charset=
			if (i.toLowerCase().contains("charset=")){ //$NON-NLS-1$
				encontrado = true;
				// Worked example: "text/html; charset=UTF-8" gives "charset=UTF-8". There is no
				// ";" after it, so the end is the length and substring(8) yields "UTF-8".
				charsetTag = i.substring(i.toLowerCase().indexOf("charset=")); //$NON-NLS-1$
				break;
			}
		}
		if (encontrado) {

			// Obtenemos la posicion donde se va a almacenar el nombre de la codificacion
			int charsetEnd = charsetTag.indexOf(";"); //$NON-NLS-1$
			if (charsetEnd == -1) {
				charsetEnd = charsetTag.length();
			}

			// Almacenamos y devolvemos el nombre de la codificacion. 8 es la longitud del tag "charset="
			// que debemos eliminar.
			return Charset.forName(charsetTag.substring(8, charsetEnd));
		}

		return null;
	}

    /** Obtiene el almac&eacute;n de datos con el que debemos inicializar el <code>SSLContext</code>
	 * que emplearemos en las comunicaciones de la aplicaci&oacute;n. Este almac&eacute;n contendr&aacute;
	 * contendr&aacute; las CA que deben considerarse como de confianza.
     * @param certId Identificador del recurso al contenedor de certificados.
     * @param ctx Contexto de la actividad en la que se materializa la ejecuci&oacute;n.
     * @return Almac&eacute;n de confianza de la aplicaci&oacute;n.
     * @throws IOException Cuando el almac&eacute;n no se pudo leer o encontrar.
     * @throws CertificateException Cuando los certificados no son v&aacute;lidos.
     * @throws NoSuchAlgorithmException Cuando el algoritmo del almac&eacute;n no es v&aacute;lido.
     * @throws KeyStoreException Cuando el almac&eacute;n de datos no es compatible o no se encuentra.
     * @throws NoSuchProviderException Cuando el proveedor de seguridad indicado para leer el
     *         contenedor del certificado no es v&aacute;lido.
     * @see #getKeyStoreFromResource(int, String, Context)
     * @see #getKeyStoreFromResource(int, String, String, String, Context) */
	public static KeyStore getKeyStoreFromResource(final int certId, final Context ctx) throws
    NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		
		// Same as the four-argument overload with type BKS and provider BC.
		return getKeyStoreFromResource(certId, "", //$NON-NLS-1$
				DEFAULT_TRUSTED_KEYSTORE_TYPE, DEFAUTL_TRUSTED_KEYSTORE_PROVIDER, ctx);
	}

	/** Obtiene el almac&eacute;n de datos con el que debemos inicializar el <code>SSLContext</code>
	 * que emplearemos en las comunicaciones de la aplicaci&oacute;n. Este almac&eacute;n contendr&aacute;
	 * contendr&aacute;n los certificados con las CAs que deben considerarse como de confianza.
     * @param certId Identificador del recurso al contenedor de certificados.
     * @param ksPass Contrase&ntilde;a necesaria para leer el contenedor de los certificados.
     * @param ctx Contexto de la actividad en la que se materializa la ejecuci&oacute;n.
     * @return Almac&eacute;n de confianza de la aplicaci&oacute;n.
     * @throws IOException Cuando el almac&eacute;n no se pudo leer o encontrar.
     * @throws CertificateException Cuando los certificados no son v&aacute;lidos.
     * @throws NoSuchAlgorithmException Cuando el algoritmo del almac&eacute;n no es v&aacute;lido.
     * @throws KeyStoreException Cuando el almac&eacute;n de datos no es compatible o no se encuentra.
     * @throws NoSuchProviderException Cuando el proveedor de seguridad indicado para leer el
     *         contenedor del certificado no es v&aacute;lido.
     * @see #getKeyStoreFromResource(int, Context)
     * @see #getKeyStoreFromResource(int, String, String, String, Context) */
	public static KeyStore getKeyStoreFromResource(final int certId, final String ksPass, final Context ctx)
			throws NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {

		return getKeyStoreFromResource(certId, ksPass, DEFAULT_TRUSTED_KEYSTORE_TYPE,
				DEFAUTL_TRUSTED_KEYSTORE_PROVIDER, ctx);
	}

	/** Obtiene el almac&eacute;n de datos con el que debemos inicializar el <code>SSLContext</code>
	 * que emplearemos en las comunicaciones de la aplicaci&oacute;n. Este almac&eacute;n contendr&aacute;
	 * contendr&aacute;n los certificados con las CAs que deben considerarse como de confianza.
     * @param certId Identificador del recurso al contenedor de certificados.
     * @param ksPass Contrase&ntilde;a necesaria para leer el contenedor de los certificados.
     * @param ksType Formato en el que se encuentra el contenedor de certificados.
     * @param ksProvider Proveedor de seguridad capacitado para leer el contenedor de los certificados.
     * @param ctx Contexto de la actividad en la que se materializa la ejecuci&oacute;n.
     * @return Almac&eacute;n de confianza de la aplicaci&oacute;n.
     * @throws IOException Cuando el almac&eacute;n no se pudo leer o encontrar.
     * @throws CertificateException Cuando los certificados no son v&aacute;lidos.
     * @throws NoSuchAlgorithmException Cuando el algoritmo del almac&eacute;n no es v&aacute;lido.
     * @throws KeyStoreException Cuando el almac&eacute;n de datos no es compatible o no se encuentra.
     * @throws NoSuchProviderException Cuando el proveedor de seguridad indicado para leer el
     *         contenedor del certificado no es v&aacute;lido.
     * @see #getKeyStoreFromResource(int, Context)
     * @see #getKeyStoreFromResource(int, String, Context) */
	public static KeyStore getKeyStoreFromResource(final int certId, final String ksPass, final String ksType,
    final String ksProvider, final Context ctx) throws NoSuchProviderException, KeyStoreException,
    CertificateException, NoSuchAlgorithmException, IOException {

		notNull(ctx);

		InputStream caInput = null;
		KeyStore keyStore = null;
		try {

			// Si se indico el proveedor se usa ese. Ahora bien, hay que tener en cuenta
			// que si no existe y se proporciono, se produce un error.
			if (ksProvider == null) {
				keyStore = java.security.KeyStore.getInstance(ksType);
			}
			else {
				keyStore = java.security.KeyStore.getInstance(ksType, ksProvider);
			}

			// Leemos los certificados que constituiran el almacen
			caInput = ctx.getResources().openRawResource(certId);
			// ksPass must not be null because toCharArray is called on it. The resource stream is
			// closed in finally whether loading succeeds or fails.
			keyStore.load(caInput, ksPass.toCharArray());
		} catch (final NoSuchProviderException e) {
			throw new NoSuchProviderException("BC JCE provider must be added. " + e.getMessage()); //$NON-NLS-1$
		} finally {
			if (caInput != null) {
				caInput.close();
			}
		}

		return keyStore;
	}

	/** Componer una cadena con la colecci&oacute;n de datos indicada en formato de una petici&oacute;n
	 * web en concreto application/x-www-form-urlencoded o m&oacute;dulo de prefijo de la URL. Los nombres
	 * y valores de las propiedades se codifican como indican los est&aacute;ndares establecidos.
	 * @param rawData Colecci&oacute;n de datos que se debe poblar en el par&aacute;metro de los datos crudos
	 * 				  de la petici&oacute;n.
	 * @param charset Juego de caracteres con el que se debe codificar.
	 * @return Cadena con los datos codificados.
	 * @throws IOException Cuando se produce alg&uacute;n error al codificar los datos.
	 * @throws IllegalArgumentException Cuando no se proporciona alguno de los par&aacute;metros.
	 * @throws IllegalCharsetNameException Cuando el nombre del conjunto de caracteres tiene un formato incompatible.
	 * @throws UnsupportedCharsetException Cuando el juego de caracteres indicado no se encuentra disponible.
	 * @see #notNull(Object...)
	 * @see #writePostDataToStream(OutputStream, Map)
	 * @see #writePostDataToStream(OutputStream, Map, Charset)
	 * @see #writePostDataToStream(OutputStream, String)
	 * @see #writePostDataToStream(OutputStream, String, Charset)
	 * @see Charset
	 * @see IllegalArgumentException */
	public static String getURLEncodedStringData(final Map<String, String> rawData, final Charset charset)
																throws IOException {

		// Comprobamos los parametros de entrada
		notNull(rawData, charset);

		boolean first = true;
		final StringBuilder result = new StringBuilder();
		for (final Map.Entry<String, String> entry : rawData.entrySet()) {

			// Si no es el primer elemento separamos con el caracter separador
			if (!first) {
				result.append("&"); //$NON-NLS-1$
			}
			else {
				first = false;
			}

			// Componemos la cadena separando con el = el nombre de los datos de sus valores.
			// No se agregan los valores vacios.
			result.append(URLEncoder.encode(entry.getKey(), charset.name())).append("=") //$NON-NLS-1$
				.append(entry.getValue().isEmpty() ? "" : //$NON-NLS-1$
						URLEncoder.encode(entry.getValue(), charset.name()));
		}

		// Devolvemos la cadena con el juego de datos
		return result.toString();
	}

	/** S&eacute;rie de utilidades para la comprobaci&oacute;n de argumentos en la aplicaci&oacute;n. Estos m&eacute;todos
	 * lanzaran la excepci&oacute;n establecida si se encuentra alg&uacute;n argumento que no se haya proporcionado sobre el
	 * que se artica algunas prevenci&oacute;n.
	 * @param args Cualquier tipo de datos de un sola o m&uacute;ltiple dimensi&oacute;n (array).
	 * @throws IllegalArgumentException Cuando no se proporciona alguno de los par&aacute;metros. */
	public static void notNull(final Object... args) {
		// Fails on the first null found. A call with no arguments passes.
		for (final Object i : args) {
			if (i == null) {
				throw new IllegalArgumentException("Argument == null"); //$NON-NLS-1$
			}
		}
	}

	/** Reescribir un flujo de datos en un array de bytes con el mismo contenido.
	 * @param istream flujo de datos a leer para crear el array del mismo contenido.
	 * @return Array de bytes con el contenido del flujo.
	 * @throws IOException Cuando se produce alg&uacute;n error en la lectura, escritura o apertura del flujo. */
	public static byte[] streamToByteArray(final InputStream istream) throws IOException {

		// Comprobamos los parametros de entrada
		notNull(istream);

		// Realiza una lectura del stream y lo escribe en el array de bytes
		final ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		final byte[] buffer = new byte[4096];
		int length;
		while ((length = istream.read (buffer)) != - 1) {
			baos.write (buffer, 0, length);
		}
		// The caller's stream is closed here and cannot be read again afterwards.
		istream.close ();
		baos.flush ();
		baos.close ();
		return baos.toByteArray ();
	}

	/** Reescribir un flujo de datos en una cadena de texto con el mismo contenido.
	 * @param str flujo de reader a leer para crear la cadena del mismo contenido.
	 * @return "" cadena con el contenido del flujo con el juego de caracteres UTF-8.
	 * @throws IOException Cuando se produce alg&uacute;n error en la lectura, escritura o apertura del flujo.
	 * @throws IllegalArgumentException Cuando no se proporciona alguno de los par&aacute;metros.
	 * @see #notNull(Object...)
	 * @see #streamToString(InputStream)
	 * @see #streamToString(InputStream, Charset)
	 * @see IllegalArgumentException */
	public static String streamToString(final InputStream str) throws IOException {
		return streamToString(str, StandardCharsets.UTF_8);
	}

	/** Reescribir un flujo de datos en una cadena de texto con el mismo contenido.
	 * @param is flujo de datos a leer.
	 * @param charset Juego de caracteres en el que se debe encontrar el flujo de datos.
	 * @return Cadena con el contenido del flujo.
	 * @throws IOException Cuando se produce alg&uacute;n error en la lectura, escritura o apertura del flujo.
	 * @throws IllegalArgumentException Cuando no se proporciona alguno de los par&aacute;metros.
	 * @see #notNull(Object...)
	 * @see #streamToString(InputStream)
	 * @see #streamToString(InputStream, Charset)
	 * @see Charset
	 * @see IllegalArgumentException */
	public static String streamToString(final InputStream is, final Charset charset) throws IOException {

		// Comprobamos los parametros de entrada
		notNull(is, charset);

		// Creamos un String que contendra el resultado
		final StringBuilder str = new StringBuilder();

		// Preparamos el lector de flujo con el juego de caracteres indicado
		try (final BufferedReader reader = new BufferedReader (new InputStreamReader (is, charset))) {

			// Leemos el contenido
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line terminators, so the returned text has no line breaks
				// between lines.
				str.append (line);
			}
			is.close ();
		}

		// Tras leer, devolvemos el texto a nuestro metodo
		return str.toString();
	}

	/** Escribir en un flujo de salida los datos indicados con juego de caracteres UTF-8. El flujo de datos
	 * se cierra tras escribir los datos.
	 * @param pstream flujo de datos a escribir, que debe tener abierta la conexi&oacute;n.
	 * @param str Cadena a escribir en el flujo.
	 * @throws IOException Cuando se produce alg&uacute;n error en la lectura, escritura o apertura del flujo.
	 * @throws IllegalArgumentException Cuando no se proporciona alguno de los par&aacute;metros.
	 * @see #notNull(Object...)
	 * @see #writePostDataToStream(OutputStream, String, Charset)
	 * @see #writePostDataToStream(OutputStream, Map)
	 * @see #writePostDataToStream(OutputStream, Map, Charset) */
	public static void writePostDataToStream(final OutputStream pstream, final String str) throws IOException {
		writePostDataToStream(pstream, str, StandardCharsets.UTF_8);
	}

	/** Escribir en un flujo de salida los datos indicados con el juego de caracteres indicado. El flujo de datos
	 * se cierra tras escribir los datos.
	 * @param pstream flujo de datos a escribir, que debe tener abierta la conexi&oacute;n.
	 * @param str Cadena a escribir en el flujo.
	 * @param charset Juego de caracteres en el que se debe encontrar el flujo de datos tras escribir la cadena.
	 * @throws IOException Cuando se produce alg&uacute;n error en la lectura, escritura o apertura del flujo.
	 * @throws IllegalArgumentException Cuando no se proporciona alguno de los par&aacute;metros.
	 * @throws UnsupportedEncodingException Wrapper y manejador de excepciones para el juego de caracteres deseado IllegalArgumentException.
	 * @see #notNull(Object..)
	 * @see #writePostDataToStream(OutputStream, String)
	 * @see #writePostDataToStream(OutputStream, Map)
	 * @see #writePostDataToStream(OutputStream, Map, Charset)
	 * @see UnsupportedEncodingException */
	public static void writePostDataToStream(final OutputStream pstream, final String str, final Charset charset)
		throws UnsupportedEncodingException, IOException {

		// Comprobamos los parametros de entrada
		notNull(pstream, str, charset);

		// Creamos el escritor del flujo de datos y escribimos la cadena para luego devolver
		// el flujo cerrado
		final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(pstream, charset));
		writer.write(str);
		writer.flush();
		// Closing the writer also closes pstream, so the caller's stream is unusable after this
		// call.
		writer.close();
		pstream.flush();
		pstream.close();
	}

	/** Escribir en un flujo de salida los datos indicados con juego de caracteres UTF-8. El flujo de datos
	 * se cierra tras escribir los datos.
	 * @param pstream flujo de datos a escribir, que debe tener abierta la conexi&oacute;n.
	 * @param rawData Colecci&oacute;n de datos que se debe poblar en el par&aacute;metro de los datos crudos
	 * 				  de la petici&oacute;n.
	 * @throws IOException Cuando se produce alg&uacute;n error en la lectura, escritura o apertura del flujo.
	 * @throws IllegalArgumentException Cuando no se proporciona alguno de los par&aacute;metros.
	 * @see #notNull(Object..)
	 * @see #writePostDataToStream(OutputStream, String)
	 * @see #writePostDataToStream(OutputStream, String, Charset)
	 * @see #writePostDataToStream(OutputStream, Map, Charset) */
	public static void writePostDataToStream(final OutputStream pstream, final Map<String, String> rawData) throws IOException {
		writePostDataToStream(pstream, rawData, StandardCharsets.UTF_8);
	}

	/** Escribir en un flujo de salida los datos indicados en una colecci&oacute;n de datos. El flujo de datos
	 * se cierra tras escribir los datos.
	 * @param pstream flujo de datos a escribir, que debe tener abierta la conexi&oacute;n.
	 * @param rawData Colecci&oacute;n de datos que se debe poblar en el par&aacute;metro de los datos crudos
	 * 				  de la petici&oacute;n.
	 * @param charset Juego de caracteres en el que se debe encontrar el flujo de datos tras escribir los datos de la colecci&oacute;n.
	 * @throws IOException Cuando se produce alg&uacute;n error en la lectura, escritura o apertura del flujo.
	 * @throws IllegalArgumentException Cuando no se proporciona alguno de los par&aacute;metros.
	 * @throws UnsupportedEncodingException Wrapper y manejador de excepciones para el juego de caracteres deseado IllegalArgumentException.
	 * @see #notNull(Object..)
	 * @see #writePostDataToStream(OutputStream, String)
	 * @see #writePostDataToStream(OutputStream, String, Charset)
	 * @see #writePostDataToStream(OutputStream, Map)
	 * @see UnsupportedEncodingException */
	public static void writePostDataToStream(final OutputStream pstream, final Map<String, String> rawData, final Charset charset)
																		throws UnsupportedEncodingException, IOException {

		// Comprobamos los parametros de entrada
		notNull(pstream, rawData, charset);

		// Llamamos al metodo que serializa la informacion de una KeyValue Collection y luego
		// empleamos este metodo para escribir los datos en un flujo
		writePostDataToStream(pstream, getURLEncodedStringData(rawData, charset), charset);
	}

	/** Tarea as&iacute;ncrona que resuelve el nombre del equipo indicado devolviendo una direcci&oacute;n IP o nulo
	 * si el equipo no existe o no se encontr&oacute; al resolverlo. */
	public static class ResolveHostTask implements Runnable {

		/** Direcci&oacute;n de equipo a resolver. */
		private final String host;
		/** IP resultante del equipo. */
		private InetAddress resolvedAddress;

		/** Construye el objeto. */
		public ResolveHostTask (final String address) {
			// The name is resolved only when run executes, not in the constructor.
			this.host = address;
		}

		/** Obtiene una IP desde el nombre del equipo si &eacute;ste es v&aacute;lido y accesible.
		 * @return IP del equipo, o <code>null</code> si no se pude resolver o verificar. */
		public synchronized InetAddress getResolvedAddress () {
			// Synchronized together with the write in run, so the caller thread sees the value
			// stored by the resolver thread.
			return this.resolvedAddress;
		}

		/** Tarea que ejecuta la obtenci&oacute;n de la IP del nombre de equipo. */
		@Override
		public void run () {
			try {
				// Blocking resolution; this is why checkHostAvailable runs it on its own thread
				// with a timeout.
				final InetAddress result = InetAddress.getByName (this.host);
				synchronized (this) {
					this.resolvedAddress = result;
				}
			}
			catch (final UnknownHostException e) {
				// Sin salida. Continua para devolver nulo.
				this.resolvedAddress = null;
			}
		}
	}
}
