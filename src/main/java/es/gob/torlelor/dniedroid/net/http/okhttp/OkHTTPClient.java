package es.gob.torlelor.dniedroid.net.http.okhttp;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Cliente HTTP que utiliza como librería subyacente okhttp de SquareUp.
 */
public class OkHTTPClient extends HTTPBase
{
	/**
	 * Static and shared by every instance. Each build() that has to create its own cookie jar
	 * replaces it, so it always points at the cookie store of the most recently built client that
	 * had no jar.
	 */
	public static CookieManager _cookieManager;

	private final OkHttpClient client;
	/**
	 * Stays null until setRequest runs. Every response method passes this field to execute, which
	 * rejects null.
	 */
	private RequestBuilder.RequestSpec requestSpec = null;

	/**
	 * Tipo de respuesta.
	 */
	public enum ResponseType
	{
		/**
		 * Controls what execute returns. none discards the body and returns null. The other values
		 * read the whole body before the response is closed.
		 */
		none, string, byteArray, inputStream
	}

	/**
	 * Construye un cliente HTTP con configuración establecida desde {@linkplain Builder}.
	 *
	 * @param client
	 *            Instancia de cliente HTTP con la configuración seleccionada.
	 */
	private OkHTTPClient(final OkHttpClient client)
	{
		this.client = client;
	}

	/**
	 * Método interno para gestionar la petición HTTP y la recuperación de la respuesta.
	 *
	 * @param rt
	 *            Tipo de respuesta esperada.
	 * @param spec
	 *            Definición de la petición realizada.
	 * @return La respuesta en el tipo especificado.
	 * @throws IOException
	 *             Lanzada cuando se produce alguna alteración del flujo de comunicación.
	 */
	private Object execute(final ResponseType rt, RequestBuilder.RequestSpec spec) throws IOException
	{
		// Callers always pass this.requestSpec as spec, so this check rejects any response call
		// made before setRequest.
		if (this.requestSpec == null)
		{
			throw new IllegalArgumentException("Build a request first! (Use HTTPClient.RequestBuilder class)");
		}

		// CREAMOS LA ESTRUCTURA DE LA PETICION
		final Request.Builder builder = new Request.Builder().url(RequestBuilder.RequestSpec.getUrl(spec));

		// Asignamos el metodo solicitado
		if(RequestBuilder.RequestSpec.getMethod(spec).equalsIgnoreCase("GET"))
		{
			builder.get();
		}
		else if(RequestBuilder.RequestSpec.getMethod(spec).equalsIgnoreCase("POST"))
		{
			// The body is multipart when at least one file was added and form-urlencoded
			// otherwise. The files map is never null, but params may be.
			RequestBody body;
			// Preparamos el cuerpo de la petición
			// Comprobamos si hay ficheros para formar un cuerpo u otro
			if (!(RequestBuilder.RequestSpec.getFiles(spec).isEmpty()))
			{
				// ---> Envio de mensaje en formato multipart/form-data
				final MultipartBody.Builder mpb = new MultipartBody.Builder().setType(MultipartBody.FORM);

				// Añadimos los parametros
				String key;
				String value;
				// Params are null when only files were added and neither addParam nor setParams
				// was called.
				if (RequestBuilder.RequestSpec.getParams(spec) != null)
				{
					for (final Map.Entry<String, String> e : (Set<Map.Entry<String, String>>) RequestBuilder.RequestSpec.getParams(spec).entrySet())
					{
						// Revisamos la codificación solicitada
						if (RequestBuilder.RequestSpec.getCharset(spec) != null)
						{
							// Multipart parts are not URL-decoded by servers, so names and values
							// are added exactly as given.
							key = e.getKey();
							value = e.getValue();
						}
						else
						{
							// Codificación por defecto (se asume UTF-8)
							key = e.getKey();
							value = e.getValue();
						}

						// Añadimos los parametros de la peticion
						mpb.addFormDataPart(key, value);
					}
				}

				// Each file becomes a part named by its map key, using the file's own name as the
				// filename and a media type guessed from that name's extension.
				for (final Map.Entry<String, File> f : (Set<Map.Entry<String, File>>) RequestBuilder.RequestSpec.getFiles(spec).entrySet())
				{
					// Añadimos los ficheros como contenidos binarios
					final String type = URLConnection.guessContentTypeFromName(f.getValue().getName());
					mpb.addFormDataPart(f.getKey(), f.getValue().getName(),
							RequestBody.create(f.getValue(),
									MediaType.parse(type != null ? type : "application/octet-stream")));
				}

				// Preparamos el cuerpo de la peticion
				body = mpb.build();

			} // Fin (!(RequestBuilder.RequestSpec.getFiles(spec).isEmpty()))
			else
			{
				// ---> Envio de datos codificando los parametros como application/x-www-form-urlencoded
				final FormBody.Builder params = new FormBody.Builder(RequestBuilder.RequestSpec.getCharset(spec));

				// Revisamos los parametros para comprobar si hay alguno
				if (RequestBuilder.RequestSpec.getParams(spec) != null)
				{
					String key;
					String value;
					// The form body URL-encodes names and values in the requested charset.
					for (final Map.Entry<String, String> e : (Set<Map.Entry<String, String>>) RequestBuilder.RequestSpec.getParams(spec).entrySet())
					{
						// Revisamos la codificación de caracteres solicitada
						if (RequestBuilder.RequestSpec.getCharset(spec) != null)
						{
							key = e.getKey();
							value = e.getValue();
						}
						else
						{
							// Codificación por defecto (se asume UTF-8)
							key = e.getKey();
							value = e.getValue();
						}

						// Annadimos los parametros de la peticion
						params.add(key, value);
					}
				}

				// Preparamos el contenido del mensaje a enviar
				body = params.build();

			} // Fin (!(RequestBuilder.RequestSpec.getFiles(spec).isEmpty()))

			// Terminamos el procesamiento de la peticion
			builder.post(body);

		} // Fin else if(RequestBuilder.RequestSpec.getMethod(spec).equalsIgnoreCase("POST"))


		// Insertamos las cabeceras a la peticion si hubiere especificadas
		if (RequestBuilder.RequestSpec.getHeaders(spec) != null)
		{
			// addHeader appends without replacing earlier values of the same name, so each map
			// entry adds one header line.
			for (final Map.Entry<String, String> e : (Set<Map.Entry<String, String>>) RequestBuilder.RequestSpec.getHeaders(spec).entrySet())
			{
				builder.addHeader(e.getKey(), e.getValue());
			}
		}

		// Realizamos la peticion
		synchronized (this)
		{
			// Serializes calls on this instance so that lastResponseCode, responseHeaders and
			// charset are written by one request at a time. The try-with-resources closes the
			// response on every exit, including the returns inside it.
			try (Response response = this.client.newCall(builder.build()).execute())
			{
				// Almacenamos los datos relativos a la repsuesta del servidor (código y cabeceras)
				lastResponseCode = response.code();
				responseHeaders = response.headers().toMultimap();

				// Si se ha capturado alguna cabecera revisamos si se ha establecido el juego
				// de caracteres (por defecto UTF-8)
				if (!responseHeaders.isEmpty())
				{
					// The charset is replaced only when the headers announce one. Otherwise it
					// keeps the UTF-8 set by setRequest or the value left by an earlier response.
					final Charset cs = ToolBox.getEncondingFromHeaders(responseHeaders);
					charset = cs != null ? cs : charset;
				}

				// Devolvemos datos aportados para debug en ejecucion
				if (ShowConnectionTrace)
				{
					// The message is built only when tracing is on. Successful (2xx) codes are
					// logged at debug level and all others as errors.
					final String message =
							"HTTP response code " + lastResponseCode + '(' + statusMessage(lastResponseCode) + ") from " + RequestBuilder.RequestSpec.getUrl(spec) + '.';
					if (response.isSuccessful())
					{
						logger.d(message);
					}
					else
					{
						logger.e(message);
					}
				}

				// A null body, or rt == none, falls through to the final return null.
				if (response.body() != null)
				{
					switch (rt)
					{
					case byteArray:
						return response.body().bytes();

					case string:
						return response.body().string();

					case inputStream:
						// The body is copied into memory because closing the response at the end
						// of the try block also closes its stream.
						return new ByteArrayInputStream(response.body().bytes());

					case none:
					default:
						break;
					}
				}
			} // Fin from try (Response response = this.client.newCall(builder.build()).execute())
		}

		// Fin del proceso sin devolver respuesta
		return null;
	}

	/**
	 * Construye un builder para la implementación de este cliente HTTP.
	 *
	 * @param sf
	 *            Socket factory que se utilizará durante el establecimiento de la conexión.
	 * @return builder para la implementación de este cliente HTTP.
	 */
	public static Builder getBuilder(final SSLSocketFactory sf)
	{
		return new Builder(sf);
	}

	@Override
	public byte[] getByteArrayResponse() throws IOException
	{
		// Returns null when the response has no body.
		return (byte[]) this.execute(ResponseType.byteArray, this.requestSpec);
	}

	@Override
	public int getResponse() throws IOException
	{
		this.execute(ResponseType.none, this.requestSpec);
		// The code comes from the call just made. If execute throws, this line is never reached.
		return lastResponseCode;
	}

	@Override
	public InputStream getStreamResponse() throws IOException
	{

		return (InputStream) this.execute(ResponseType.inputStream, this.requestSpec);
	}

	@Override
	public String getStringResponse() throws IOException
	{
		return (String) this.execute(ResponseType.string, this.requestSpec);
	}

	@Override
	public String getStringResponse(final Charset cs) throws IOException
	{
		// getStreamResponse runs before the fallback is evaluated, so charset already holds the
		// encoding announced by this response, or UTF-8.
		return ToolBox.streamToString(getStreamResponse(), cs != null ? cs : charset);
	}

	/**
	 * Establece los parámetros de la peticion.
	 *
	 * @param rb
	 *            Definición de la petición a realizar.
	 */
	public OkHTTPClient setRequest(final RequestBuilder rb)
	{
		// Inicializamos lo valores de la conexión. Estos valores se rellenaran posteriormente con el resultado de
		// su proceso.
		this.responseHeaders = null;

		// Codigo de error de la conexion
		this.lastResponseCode = -1;

		// Codificacion por defecto
		this.charset = StandardCharsets.UTF_8;

		// The resets above keep a failed call from leaving the previous request's code and headers
		// visible. The spec is the builder's own object, so later changes through rb still affect
		// the next call.
		this.requestSpec = RequestBuilder.getSpec(rb);

		return this;
	}

	/**
	 * Constructor del cliente HTTP okhttp.
	 */
	public static final class Builder
	{
		private final SSLSocketFactory socketFactory;
		private X509TrustManager trustManager = null;
		private int keepAliveMinutes = 0;
		private CookieJar cookieJar = null;

		/**
		 * Prepara un builder para la implementación de un HTTP Client con soporte
		 * SSL y las librerías subyacentes de okhttp (por defecto).
		 *
		 * @param socketFactory
		 *            Socket factory a utilizar en el SSL handshake.
		 */
		private Builder(final SSLSocketFactory socketFactory)
		{
			this.socketFactory = socketFactory;
		}

		/**
		 * Genera un cliente HTTP okhttp con el socket indicado y las
		 * configuraciones de cookies y conexión especificadas.
		 *
		 * @return Cliente HTTP.
		 */
		public OkHTTPClient build()
		{
			final OkHttpClient.Builder builder = new OkHttpClient.Builder();

			if (this.cookieJar == null)
			{
				// Only reached when no jar was set. The new jar is then kept in this builder, so a
				// second build() reuses it and leaves _cookieManager unchanged.
				_cookieManager = new CookieManager();
				_cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
				this.cookieJar = new JavaNetCookieJar(_cookieManager);
			}

			builder.cookieJar(this.cookieJar);

			if (this.keepAliveMinutes > 0)
			{
				// Keeps at most 20 idle connections, each for keepAliveMinutes. Zero or a negative
				// value keeps okhttp's default pool.
				builder.connectionPool(new ConnectionPool(20, this.keepAliveMinutes, TimeUnit.MINUTES));
			}

			// Without a trust manager only the factory is passed to okhttp. When one is set, it is
			// passed along with the factory.
			if (this.trustManager == null)
			{
				builder.sslSocketFactory(this.socketFactory);
			}
			else
			{
				builder.sslSocketFactory(this.socketFactory, this.trustManager);
			}

			return new OkHTTPClient(builder.build());
		}

		/**
		 * Máximo tiempo que se mantendrá activa la conexión.
		 *
		 * @param minutes
		 *            Tiempo de espera máximo en minutos.
		 * @return Referencia al builder actual.
		 */
		public Builder keepAliveConnection(final int minutes)
		{
			this.keepAliveMinutes = minutes;
			return this;
		}

		/**
		 * Establece los certificados de confianza que deben considerarse durante el handshake.
		 *
		 * @param ks
		 *            KeyStore con los certificados raíz de confianza.
		 * @return Referencia al builder actual.
		 * @throws KeyStoreException
		 * @throws NoSuchAlgorithmException
		 */
		public Builder setTrustCertStore(final KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException
		{
			// Passing a null ks makes the factory use the platform's default trust store. Only the
			// first trust manager returned is kept, cast to X509TrustManager.
			final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
			trustManagerFactory.init(ks);
			this.trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
			return this;
		}

		/**
		 * Establece el TrustManager que resuelve la verificación del certificado de origen.
		 *
		 * @param tm
		 *            TrustManager para realizar la verificación.
		 * @return Referencia al builder actual.
		 */
		public Builder setX509TrustManager(final X509TrustManager tm)
		{
			this.trustManager = tm;
			return this;
		}
	}

	/**
	 * Constructor de peticiones HTTP.
	 */
	public static final class RequestBuilder
	{
		private final RequestSpec spec;

		/**
		 * Genera un constructor de peticiones para una URL.
		 *
		 * @param url
		 *            URL a la que se va a realizar la petición
		 */
		public RequestBuilder(final String url)
		{
			this.spec = new RequestSpec(url);
		}

		/**
		 * Obtiene una referencia a la especificación de la petición que se está generando
		 * con este builder.
		 *
		 * @param rb
		 *            Instancia del builder actual.
		 * @return Especificación de la petición.
		 */
		public static RequestSpec getSpec(final RequestBuilder rb)
		{
			return rb.spec;
		}

		/**
		 * Añade un parámetro de tipo fichero que se transmitirá durante la
		 * petición de acuerdo a formato multiparte.
		 *
		 * @param name
		 *            Nombre del parámetro.
		 * @param file
		 *            Objeto fichero.
		 * @return Referencia al builder actual.
		 */
		public RequestBuilder addFileParam(final String name, final File file)
		{
			RequestSpec.getFiles(this.spec).put(name, file);
			// Adding a file forces POST. A later setMethod("GET") switches back, and then neither
			// files nor params are sent.
			RequestSpec.setMethod2(this.spec, "POST");
			return this;
		}

		/**
		 * Añade un parámetro codificado en el cuerpo de la petición de tipo 'application/x-www-form-urlencoded' o
		 * 'multipart/form-data' (si hay ficheros).
		 *
		 * @param key
		 *            Nombre del parámetro.
		 * @param value
		 *            Valor del parámetro.
		 * @return Referencia al builder actual.
		 */
		public RequestBuilder addParam(final String key, final String value)
		{
			// The map is created lazily. If setParams supplied an unmodifiable map, the put below
			// throws.
			if (RequestSpec.getParams(this.spec) == null)
			{
				RequestSpec.setParams2(this.spec, new HashMap<>());
			}
			RequestSpec.getParams(this.spec).put(key, value);
			RequestSpec.setMethod2(this.spec, "POST");
			return this;
		}

		/**
		 * Especifica el juego de caracteres por el que se va a codificar el cuerpo de la petición de datos.
		 * Aplicable para los métodos POST.
		 *
		 * @param charset
		 *            Juego de caracteres.
		 * @return Referencia al builder actual.
		 */
		public RequestBuilder setEncodeCharsetParams(final Charset charset)
		{
			RequestSpec.setCharset(this.spec, charset);
			return this;
		}

		/**
		 * Establece el método a utilizar para la petición HTTP a generar.
		 *
		 * @param method
		 *            Método de la petición, valores esperados GET o POST.
		 * @return Referencia al builder actual.
		 */
		public RequestBuilder setMethod(final String method)
		{
			// A null method throws NullPointerException. The method is matched case-insensitively
			// and stored as given; execute compares it the same way.
			if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("POST"))
			{
				RequestSpec.setMethod2(this.spec, method);
			}
			else
			{
				throw new IllegalArgumentException("Method must be 'GET' or 'POST'.");
			}
			return this;
		}

		/**
		 * Establece los parámetros de la petición transmitidos en el cuerpo de la misma.
		 *
		 * @param params
		 *            Mapa con los parámetros <i>(nombre, valor)</i>.
		 * @return Referencia al builder actual.
		 */
		public RequestBuilder setParams(final Map<String, String> params)
		{
			// Replaces all params added earlier and forces POST. Passing null removes them.
			RequestSpec.setParams2(this.spec, params);
			RequestSpec.setMethod2(this.spec, "POST");
			return this;
		}

		/**
		 * Modifica las cabeceras que usualmente se utilizan durante la comunicación.
		 * Estas cabeceras se transmiten durante la petición.
		 *
		 * @param headers
		 *            Cabeceras que se incluirán en la petición.
		 * @return Referencia al builder actual.
		 */
		public RequestBuilder setRequestProperties(final Map<String, String> headers)
		{
			// Replaces the whole header map. With null, no extra headers are added.
			RequestSpec.setHeaders(this.spec, headers);
			return this;
		}

		/**
		 * Define el conjunto de parámetros para definir una comunicación HTTP.
		 * Este objeto será utilizado posteriormente por el cliente HTTP para preparar la petición.
		 */
		public static class RequestSpec
		{
			private final String url;
			private String method;
			private Charset charset;
			private Map<String, String> params;
			private final Map<String, File> files;
			private Map<String, String> headers;

			/**
			 * Construye una instancia de la especificación de una conexión.
			 *
			 * @param url
			 *            URL de la petición
			 */
			public RequestSpec(final String url)
			{
				// Defaults are GET with no charset, params or headers. The files map is never
				// null, so execute can call isEmpty on it directly.
				this.params = null;
				this.files = new HashMap<>();
				this.headers = null;
				this.url = url;
				this.method = "GET";
				this.charset = null;
			}

			/**
			 * Método obtiene el valor privado de url.
			 *
			 * @param spec
			 *            Instancia de la especificación.
			 * @return url Valor de url.
			 */
			public static String getUrl(RequestSpec spec) { return spec.url; }

			/**
			 * Método establece el valor privado de method.
			 *
			 * @param method
			 *            Valor de method.
			 */
			public static String setMethod2(RequestSpec spec, final String method) { spec.method = method; return method;}

			/**
			 * Método establece el valor privado de charset.
			 *
			 * @param charset
			 *            Valor de charset.
			 */
			public static Charset setCharset(RequestSpec spec, final Charset charset) { spec.charset = charset; return charset;}

			/**
			 * Método establece el valor privado de params.
			 *
			 * @param params
			 *            Valor de params.
			 */
			public static Map setParams2(RequestSpec spec, final Map params) { spec.params = params; return params;}

			/**
			 * Método establece el valor privado de headers.
			 *
			 * @param headers
			 *            Valor de headers.
			 */
			public static Map setHeaders(RequestSpec spec, final Map headers) {spec.headers = headers; return headers;}

			/**
			 * Método obtiene el valor privado de method.
			 *
			 * @param spec
			 *            Instancia de la especificación.
			 * @return method Valor de method.
			 */
			public static String getMethod(RequestSpec spec) { return spec.method; }

			/**
			 * Método obtiene el valor privado de files.
			 *
			 * @param spec
			 *            Instancia de la especificación.
			 * @return files Valor de files.
			 */
			public static Map getFiles(RequestSpec spec) { return spec.files; }

			/**
			 * Método obtiene el valor privado de params.
			 *
			 * @param spec
			 *            Instancia de la especificación.
			 * @return params Valor de params.
			 */
			public static Map getParams(RequestSpec spec) { return spec.params; }

			/**
			 * Método obtiene el valor privado de charset.
			 *
			 * @param spec
			 *            Instancia de la especificación.
			 * @return charset Valor de charset.
			 */
			public static Charset getCharset(RequestSpec spec) { return spec.charset; }

			/**
			 * Obtiene la lista de cabeceras que acompañarán a la petición.
			 *
			 * @param spec
			 *            Instancia de la especificación.
			 * @return Mapa con el nombre de cabecera como clave asociado a su contenido.
			 */
			public static Map getHeaders(RequestSpec spec) { return spec.headers; }
		}

	} // Fin public static final class RequestBuilder
}
