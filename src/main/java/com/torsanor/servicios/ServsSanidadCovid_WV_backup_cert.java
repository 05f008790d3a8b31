/*
 * Opens the Covid results service with the user's certificate and hands the result to a WebView.
 * serviceConection reads the holder's name and document number, prepares cookies and, when no page
 * was passed in, fetches the loginCert page. LaunchGlobalWBClient then installs a WebViewClient on
 * the UI thread and opens the fragment. That client shows and hides a shared progress dialog,
 * answers certificate requests from sanidad.gob.es hosts and routes marked form requests through
 * getPostResponse. The dialog and the client are static, so every instance of this class shares
 * them.
 */
package com.torsanor.servicios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.util.MiscHelpers;
import app.widget.menuactions.SanidadCovidBackupOpenWebViewExt;
import app.widget.menuactions.SanidadCovidBackupShowExceptionFragment;

import com.torsanor.TorsaNor;
import com.torsanor.Fragment05_MyWebView_Ext;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Certificate login to the Covid results service (cvd-cc), the fallback of ServsSanidadCovid_WV
 * under the same client id 1520. Without a Clave response to show, the loginCert page is fetched
 * with the client certificate and handed to Fragment05_MyWebView_Ext, which loads it with forms
 * rewritten to GET + ISPOSTMETHOD. Those requests are replayed here as POSTs through the service's
 * client; the WebView answers any other client certificate request itself.
 */
public class ServsSanidadCovid_WV_backup_cert extends Servicio_AGE {
	/**
	 * Log tag shared by the WebViewClient callbacks and updateStatus.
	 */
	private final String TAG = "SanidadCovid_WV_cert";

	private static final String URL_LOGIN_CERT = "https://cvd-cc.sanidad.gob.es/cvdcovid/cvdcovid-formulario/loginCert";

	/**
	 * Static, so a dialog created with an earlier instance's context is reused by later instances.
	 */
	private static Dialog progressDialog;
	/**
	 * Static, and also stored in the application, so a client built by one instance can be reused
	 * by the next.
	 */
	private static WebViewClient globalWB;

	/**
	 * Written by onPageStarted just before updateStatus is posted; updateStatus shows whatever
	 * value is current when it runs.
	 */
	private String textoProcessDlg;

	/**
	 * Uses the socket-factory transport: okHttpClient stays null, so getPostResponse takes the
	 * HTTPClient branch. The context must be an Activity, or the cast throws. A null pendingUrl
	 * makes serviceConection fetch the loginCert page itself.
	 */
	public ServsSanidadCovid_WV_backup_cert(SSLSocketFactory sslSocFactory, Context context, MrtdCard mrtdcard, String pendingUrl) {
		okHttpClient = null;
		sslSocketFactory = sslSocFactory;
		m_context = context;
		myActivity = (Activity) context;
		mrtdCard = mrtdcard;
		this.pendingUrl = pendingUrl;
	}

	/**
	 * Uses the OkHTTP transport; sslSocketFactory is null, so getPostResponse must take the
	 * okHttpClient branch.
	 */
	public ServsSanidadCovid_WV_backup_cert(OkHTTPClient httpClient, Context context, MrtdCard mrtdcard, String pendingUrl) {
		okHttpClient = httpClient;
		sslSocketFactory = null;
		m_context = context;
		myActivity = (Activity) context;
		mrtdCard = mrtdcard;
		this.pendingUrl = pendingUrl;
	}

	/**
	 * Creates the progress dialog lazily and shows it once. The content view is set after show(),
	 * and the text is refreshed on every run. It must run on the UI thread, which is why it is
	 * posted through a Handler.
	 */
	private final Runnable updateStatus = new Runnable() {
		@Override
		public void run() {
			try {
				if (progressDialog == null)
					progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
				if (!progressDialog.isShowing()) {
					progressDialog.show();
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setContentView(R.layout.progressdialog);
				}
				TextView myText = (TextView) progressDialog.findViewById(R.id.textView1);
				if (myText != null)
					myText.setText(textoProcessDlg);
			} catch (Exception ex) {
				MiscHelpers.logExceptionMessage(ex, MiscHelpers.newStringBuilderFrom("updateStatus: "), TAG);
			}
		}
	};

	/**
	 * Replays a request marked ISPOSTMETHOD=true as a POST of its query fields, with the request
	 * headers. The HTML answer has its POST forms rewritten again.
	 */
	private WebResourceResponse getPostResponse(String url, Map<String, String> requestHeaders) throws IOException {
		url = url.replace("ISPOSTMETHOD=true", "");
		String queryString = url.substring(url.indexOf("?") + 1);
		url = url.substring(0, url.indexOf("?"));
		Map<String, String> params = new HashMap<>();
		for (String keyValue : queryString.split("&")) {
			String[] keyValuePair = keyValue.split("=", 2);
			// An empty key comes from a leftover '&' next to the removed marker, and is skipped. A
			// piece with no '=' gets an empty value. A value that contains '=' stays whole because
			// of the limit 2. A repeated key keeps its last value.
			if (!keyValuePair[0].isEmpty())
				params.put(URLDecoder.decode(keyValuePair[0], "UTF-8"), keyValuePair.length == 2 ? URLDecoder.decode(keyValuePair[1], "UTF-8") : "");
		}

		InputStream inputStream;
		// The branch matches the constructor that was used, since exactly one of okHttpClient and
		// sslSocketFactory is non-null.
		if (okHttpClient != null)
			inputStream = okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(url).setParams(params).setRequestProperties(requestHeaders)).getStreamResponse();
		else
			inputStream = new HTTPClient(url, params).setRequestProperties(requestHeaders).setSSLSocketFactory(sslSocketFactory).getStreamResponse();
		// Returning null from shouldInterceptRequest lets the WebView load the URL itself.
		if (inputStream == null)
			return null;

		// The injected page is declared UTF-8 in the WebResourceResponse.
		String charset = StandardCharsets.UTF_8.displayName();
		inputStream = ServsSanidadCovid_WV.Post.injectCustomPost(m_context, inputStream, charset, m_context, okHttpClient, sslSocketFactory, url);
		return new WebResourceResponse("text/html", charset, inputStream);
	}

	private void LaunchGlobalWBClient() {
		synchronized (this) {
			myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The Handler is created inside the UI-thread runnable, so it is bound to the
					// main looper. This lets updateStatus touch the dialog from WebView callbacks.
					final Handler handler = new Handler();
					try {
						// A stored client is reused as is. Its callbacks keep the handler and
						// fields of the instance that built it.
						globalWB = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_SANIDAD_COVID);
						if (globalWB == null) {
							globalWB = new WebViewClient() {
								@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon) {
									Log.e(TAG, "onPageStarted url: " + url);
									textoProcessDlg = m_context.getString(R.string.process_msg_web_red);
									handler.post(updateStatus);
								}

								@Override
								public void onPageFinished(WebView view, String url) {
									Log.e(TAG, "onPageFinished url: " + url);
									// Only the finish callback dismisses the dialog;
									// onReceivedError leaves it to the next onPageFinished.
									if (progressDialog != null && progressDialog.isShowing())
										progressDialog.dismiss();
									super.onPageFinished(view, url);
								}

								@Override
								public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
									// Requests from other hosts are cancelled, so the card key is
									// offered only to sanidad.gob.es hosts.
									if (!isHostIn(request.getHost(), ".sanidad.gob.es")) {
										request.cancel();
										return;
									}
									// The private key and chain come from the application object,
									// not from this service.
									request.proceed(((MyAppWidgetDNIe) m_context.getApplicationContext()).getPrivateKey(), ((MyAppWidgetDNIe) m_context.getApplicationContext()).getCertificateChain());
								}

								@Override
								public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
									Log.e(TAG, "onReceivedError: " + error.getDescription() + "," + error.getErrorCode());
									// A failed card signature drops the stored client and shows
									// the session-expired message.
									if (error.getDescription().toString().contains("ERR_SSL_CLIENT_AUTH_SIGNATURE_FAILED")) {
										((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(null, WidgetDNIeMainActivity.SERVICIO_SANIDAD_COVID);
										// errorMessage is set before
										// SanidadCovidBackupShowExceptionFragment is posted with
										// this instance.
										errorMessage = m_context.getString(R.string.result_nok_sessionexpired);
										myActivity.runOnUiThread(new SanidadCovidBackupShowExceptionFragment(ServsSanidadCovid_WV_backup_cert.this));
									} else
										super.onReceivedError(view, request, error);
								}

								@Override
								public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
									String url = request.getUrl().toString();
									// Everything but the rewritten forms is loaded by the WebView.
									if (!ServsSanidadCovid_WV.Post.isCustomPostRequest(url))
										return super.shouldInterceptRequest(view, request);
									try {
										return getPostResponse(url, request.getRequestHeaders());
									} catch (IOException ioe) {
										ioe.printStackTrace();
										Log.e(TAG, url + " failed!");
										// A failed replay still gives the WebView a page: a 502
										// with the loading-error text instead of an empty frame.
										return new WebResourceResponse("text/plain", "UTF-8", 502, "Bad Gateway", null,
												new ByteArrayInputStream(m_context.getString(R.string.result_nok_loading).getBytes(StandardCharsets.UTF_8)));
									}
								}
							};
						}
					} catch (Exception | Error ex) {
						ex.printStackTrace();
						// Thrown on the UI thread, which may be after serviceConection has already
						// returned true.
						throw new RuntimeException(ex);
					}
					((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(globalWB, WidgetDNIeMainActivity.SERVICIO_SANIDAD_COVID);
					// The fragment gets its client id, client and page before the runnable that
					// opens it is posted.
					Fragment05_MyWebView_Ext.newInstance(1520, globalWB, pendingUrl);
					myActivity.runOnUiThread(new SanidadCovidBackupOpenWebViewExt(ServsSanidadCovid_WV_backup_cert.this));
				}
			});
		}
	}

	/**
	 * Fills sData_NOMBRECOMPLETO as "surname name" and sData_NUMDOCUMENTO from DG1's optional
	 * data. Any exception gives false, and serviceConection turns that into the read-error
	 * message.
	 */
	private boolean RecuperarDatosDG() {
		try {
			DG1_Dnie oDG1 = mrtdCard.getDataGroup1();
			sData_NOMBRECOMPLETO = oDG1.getSurname() + " " + oDG1.getName();
			sData_NUMDOCUMENTO = oDG1.getOptData();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads the holder's data, logs in with the certificate when no page was given, and launches
	 * the WebView. Each known exception is rethrown as the same type, with a user message that is
	 * also kept in _htmlContent.
	 */
	public boolean serviceConection(boolean bErasePreviousCookies) throws Exception {
		try {
			// A software certificate reads the holder data through RecuperarDatosSW instead of the
			// card's DG1.
			if (!TorsaNor.bSwCertInUse) {
				if (!RecuperarDatosDG())
					throw new Exception(m_context.getString(R.string.result_nok_readerror));
			} else if (!RecuperarDatosSW())
				throw new Exception(m_context.getString(R.string.result_nok_readerror));

			// Cookies are cleared only on request. The COOKIES_CAMSALUD site handling is set on
			// every call.
			if (bErasePreviousCookies) WidgetDNIeMainActivity._cookiePolicy.deleteCookies(WidgetDNIeMainActivity._cookieManager.getCookieStore());
			WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_CAMSALUD");

			// The fragment shows this page in place of a Clave response
			if (pendingUrl == null)
				pendingUrl = fetchString(URL_LOGIN_CERT);
			// Also reached when the caller's page was null and fetchString returned null.
			if (pendingUrl == null)
				throw new Exception(m_context.getString(R.string.result_nok_loading));

			// Returns true once the UI work is posted, before the WebView has loaded anything.
			LaunchGlobalWBClient();
			return true;

		} catch (CertificateExpiredException ex) {
			_htmlContent = m_context.getString(R.string.result_nok_cert_expired);
			throw new CertificateExpiredException(_htmlContent);
		} catch (SignatureException | SSLHandshakeException ex1) {
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException(_htmlContent);
		} catch (UnknownHostException ex) {
			_htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
			throw new UnknownHostException(_htmlContent);
		} catch (SSLPeerUnverifiedException ex) {
			_htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
			throw new SSLPeerUnverifiedException(_htmlContent);
		} catch (SocketTimeoutException ex) {
			_htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
			throw new SocketTimeoutException(_htmlContent);
		} catch (Exception ex) {
			// With no exception message, a fixed SSL text is appended instead of the exception
			// text.
			_htmlContent = MiscHelpers.newStringBuilderFrom("Error en la conexión con el servidor.")
					.append(ex.getMessage() != null ? MiscHelpers.appendExceptionText(ex, MiscHelpers.newStringBuilderFrom("\n")) : "No se ha podido realizar la conexión SSL.")
					.toString();
			throw new Exception(_htmlContent);
		}
	}
}
