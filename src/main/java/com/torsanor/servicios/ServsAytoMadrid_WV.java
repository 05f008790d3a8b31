package com.torsanor.servicios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.util.MiscHelpers;
import app.widget.menuactions.AytoMadridShowExceptionMenu;
import app.widget.menuactions.AytoMadridShowExceptionMenuTask;
import app.widget.menuactions.AytoMadridShowWebContent;
import app.widget.menuactions.AytoMadridShowWebContentSecond;

import com.torsanor.TorsaNor;
import com.torsanor.FileUtils;
import com.torsanor.Fragment05_MyWebView_Ext;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sede del Ayuntamiento de Madrid en el WebView compartido, cliente 64 (certificado de
 * empadronamiento, 70). The WebView does its own networking and answers the client certificate
 * request with the certificate in use. A link to the padrón portlet (javax.portlet.sync) is
 * replayed by MyDownloadingTask as the portlet POST that issues the volante, with the WebView's
 * cookies; the PDF is kept in "Descargados" and opened.
 */
public class ServsAytoMadrid_WV extends Servicio_AGE {

	private static Dialog				progressDialog;
	private static WebViewClient		globalWB;

	private final String				TAG 				= "ServsAytoMadrid_WV";
	private boolean						bDownloading		= false;
	private boolean						bWebViewAlreadyLogged;
	private String						textoProcessDlg;
	private Typeface					mFontType;

	public ServsAytoMadrid_WV(final OkHTTPClient okHttpClient, final Context context, final MrtdCard mrtdCard) {
		this.okHttpClient = okHttpClient;
		this.sslSocketFactory = null;
		m_context = context;
		myActivity = (Activity) context;
		this.mrtdCard = mrtdCard;
	}

	public ServsAytoMadrid_WV(final SSLSocketFactory sslSocketFactory, final Context context, final MrtdCard mrtdCard) {
		this.okHttpClient = null;
		this.sslSocketFactory = sslSocketFactory;
		m_context = context;
		myActivity = (Activity) context;
		this.mrtdCard = mrtdCard;
	}

	public static Activity getMyActivity(ServsAytoMadrid_WV ip) { return ip.myActivity; }

	/**
	 * The padrón portlet is called with its sync token, followed by "&".
	 */
	private static boolean isDocumentUrl(String url) {
		return url.contains("javax.portlet.sync=") && url.indexOf("&", url.indexOf("javax.portlet.sync=")) > 0;
	}

	// Shows the shared progress dialog with textoProcessDlg
	private final Runnable updateStatus = new Runnable() {
		public void run() {
			try {
				if (progressDialog == null)
					progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
				if (!progressDialog.isShowing()) {
					progressDialog.show();
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setContentView(R.layout.progressdialog);
					if (progressDialog.getWindow() != null)
						progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					((TextView) progressDialog.findViewById(R.id.textView0)).setTypeface(mFontType);
					((TextView) progressDialog.findViewById(R.id.textView1)).setTypeface(mFontType);
				}
				TextView mTxtInfo1 = (TextView) progressDialog.findViewById(R.id.textView1);
				if (mTxtInfo1 != null)
					mTxtInfo1.setText(textoProcessDlg);
			} catch (Exception e) { MiscHelpers.logExceptionMessage(e, MiscHelpers.newStringBuilderFrom("updateStatus: "), TAG); }
		}
	};

	private void LaunchGlobalWBClient() {
		synchronized (this) {
			myActivity.runOnUiThread(new Runnable() {
				public void run() {
					final Handler handler = new Handler();
					try {
						bDownloading = false;
						mFontType = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf");

						globalWB = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getGlobalWebView(64);
						bWebViewAlreadyLogged = (globalWB != null);
						if (globalWB == null) {
							globalWB = new WebViewClient() {

								@Override
								public void onPageFinished(WebView view, String url) {
									Log.e(TAG, "Finished " + url);
									if (progressDialog != null) progressDialog.dismiss();
								}

								@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon) {
									Log.e(TAG, "Loading " + url);
									// One download at a time; the task clears the flag when it ends.
									if (isDocumentUrl(url) && !bDownloading) {
										bDownloading = true;
										new MyDownloadingTask(url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									} else {
										textoProcessDlg = m_context.getString(R.string.process_msg_web);
										handler.post(updateStatus);
									}
								}

								@Override
								public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
									request.proceed(((MyAppWidgetDNIe) m_context.getApplicationContext()).getPrivateKey(), ((MyAppWidgetDNIe) m_context.getApplicationContext()).getCertificateChain());
								}

								@Override
								public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
									Log.e(TAG, "onReceivedError: " + error.getDescription() + "," + error.getErrorCode());
									// A failed card signature drops the stored client, so the next
									// launch builds a new one.
									if (error.getDescription().toString().contains("ERR_SSL_CLIENT_AUTH_SIGNATURE_FAILED")) {
										((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(null, 64);
										temporalFilePath = m_context.getString(R.string.result_nok_sessionexpired);
										myActivity.runOnUiThread(new AytoMadridShowExceptionMenu(ServsAytoMadrid_WV.this));
									} else
										super.onReceivedError(view, request, error);
								}
							};
						}
					} catch (Exception | Error e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					}

					((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(globalWB, 64);
					Fragment05_MyWebView_Ext.newInstance(64, globalWB);
					// A stored client keeps its session, so the page is shown again as it was.
					if (bWebViewAlreadyLogged)
						myActivity.runOnUiThread(new AytoMadridShowWebContentSecond(ServsAytoMadrid_WV.this));
					else
						myActivity.runOnUiThread(new AytoMadridShowWebContent(ServsAytoMadrid_WV.this));
				}
			});
		}
	}

	/**
	 * Replays the padrón portlet link as the POST that issues the volante (tipoVolante=I), with
	 * the sync token of the link and the WebView's cookies. The PDF is kept as sFilename.pdf in
	 * "Descargados" (a "(n)" suffix keeps earlier files). Returns a temporary copy in the app's
	 * external downloads folder.
	 */
	private File DescargarFichero(String sFilename, String sUrl) throws Exception {
		int iIdx = sUrl.indexOf("javax.portlet.sync=") + "javax.portlet.sync=".length();
		String sSync = sUrl.substring(iIdx, sUrl.indexOf("&", iIdx));
		String sPostUrl = sUrl.substring(0, sUrl.indexOf("?"));

		Map<String, String> params = new HashMap<>();
		params.put("javax.portlet.sync", sSync);
		params.put("javax.portlet.tpst", "f0994f1357130f4bcbb60027c8a409a0");
		params.put("javax.portlet.prp_f0994f1357130f4bcbb60027c8a409a0", "opMenu=padronConfirmacion");
		params.put("javax.portlet.rcl_f0994f1357130f4bcbb60027c8a409a0", "cacheLevelPage");
		params.put("javax.portlet.begCacheTok", "com.vignette.cachetoken");
		params.put("javax.portlet.endCacheTok", "com.vignette.cachetoken");
		params.put("tipoVolante", "I");
		params.put("autorizado", "N");

		Map<String, String> headers = new HashMap<>();
		String sCookies = CookieManager.getInstance().getCookie(sUrl);
		if (sCookies != null) headers.put("Cookie", sCookies);

		InputStream is;
		if (okHttpClient != null)
			is = okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(sPostUrl).setParams(params).setRequestProperties(headers)).getStreamResponse();
		else
			is = new HTTPClient(sPostUrl, params).setRequestProperties(headers).setSSLSocketFactory(sslSocketFactory).getStreamResponse();

		File downloaded = FileUtils.writeDownloadFile(sFilename, "pdf", is, m_context, sUrl);
		is.close();

		File folder = new File(m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE), "Descargados");
		if (!folder.exists()) folder.mkdir();
		File dstFile = new File(folder, sFilename + ".pdf");
		for (int i = 1; dstFile.exists(); i++)
			dstFile = new File(folder, sFilename + "(" + i + ").pdf");
		try (InputStream in = new FileInputStream(downloaded)) { FileUtils.writeFile(dstFile, in); }

		File tempFile = File.createTempFile("temp", ".pdf", m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
		try (InputStream in = new FileInputStream(dstFile)) { FileUtils.writeFile(tempFile, in); }
		return tempFile;
	}

	/**
	 * Downloads a document in the background and opens it. A failure shows the exception screen.
	 */
	public class MyDownloadingTask extends AsyncTask<Void, Void, File> {
		private final String sDownloadingUrl;

		private MyDownloadingTask(String url) {
			sDownloadingUrl = url;
		}

		@Override
		protected void onPreExecute() {
			textoProcessDlg = m_context.getString(R.string.process_msg_webdownloading);
			updateStatus.run();
		}

		@Override
		protected File doInBackground(Void... voids) {
			try {
				return DescargarFichero("VolantePadron_###VAR_NIF###".replace("###VAR_NIF###", sData_NUMDOCUMENTO), sDownloadingUrl);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(File file) {
			if (progressDialog != null) progressDialog.dismiss();
			bDownloading = false;
			if (file == null) {
				temporalFilePath = m_context.getString(R.string.result_nok_download);
				myActivity.runOnUiThread(new AytoMadridShowExceptionMenuTask(ServsAytoMadrid_WV.this));
				return;
			}
			temporalFile = file;
			Intent intent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(m_context, "com.torsanor.fileprovider", file));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			m_context.startActivity(intent);
		}
	}

	private boolean RecuperarDatosDG() {
		try {
			DG1_Dnie dg1 = mrtdCard.getDataGroup1();
			sData_NOMBRECOMPLETO = dg1.getSurname() + " " + dg1.getName();
			sData_NUMDOCUMENTO = dg1.getOptData();
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads the holder's data, sets the Madrid cookie handling and opens the WebView. Returns true
	 * once the client is launched; the pages themselves run in the WebView.
	 */
	public boolean serviceConection(final boolean bRESTART) throws Exception {
		try {
			if (!TorsaNor.bSwCertInUse) {
				if (!RecuperarDatosDG())
					throw new Exception(m_context.getString(R.string.result_nok_readerror));
			} else if (!RecuperarDatosSW())
				throw new Exception(m_context.getString(R.string.result_nok_readerror));

			if (bRESTART) WidgetDNIeMainActivity._cookiePolicy.deleteCookies(WidgetDNIeMainActivity._cookieManager.getCookieStore());
			WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_AYTOMADRID");

			LaunchGlobalWBClient();
			return true;

		} catch (final CertificateExpiredException cee) {
			_htmlContent = m_context.getString(R.string.result_nok_cert_expired);
			throw new CertificateExpiredException(_htmlContent);
		} catch (SSLHandshakeException | SignatureException e) {
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException(_htmlContent);
		} catch (final UnknownHostException uhe) {
			_htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
			throw new UnknownHostException(_htmlContent);
		} catch (final SSLPeerUnverifiedException spue) {
			_htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
			throw new SSLPeerUnverifiedException(_htmlContent);
		} catch (final SocketTimeoutException ste) {
			_htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
			throw new SocketTimeoutException(_htmlContent);
		} catch (final Exception exe) {
			_htmlContent = MiscHelpers.newStringBuilderFrom("Error en la conexión con el servidor.")
					.append((exe.getMessage() != null) ? MiscHelpers.appendExceptionText(exe, MiscHelpers.newStringBuilderFrom("\n")) : "No se ha podido realizar la conexión SSL.").toString();
			throw new Exception(_htmlContent);
		}
	}
}
