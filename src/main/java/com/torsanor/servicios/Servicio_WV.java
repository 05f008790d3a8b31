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

import com.torsanor.TorsaNor;
import com.torsanor.FileUtils;
import com.torsanor.Fragment05_MyWebView_Ext;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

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

/**
 * A service shown in the shared WebView (Fragment05_MyWebView_Ext) under one client id: ServsAEAT_WV,
 * ServsAytoMadrid_WV, ServsCamSalud_WV. The WebView does its own networking and answers the client
 * certificate request with the certificate in use. A page that delivers a document is fetched again
 * by MyDownloadingTask with the WebView's cookies, kept in "Descargados" and opened.
 */
public abstract class Servicio_WV extends Servicio_AGE {

	private static Dialog				progressDialog;
	private static WebViewClient		globalWB;

	private final String				TAG;
	private final int					iClient;
	private final String				sCookieSite;
	private boolean						bDownloading		= false;
	private String						textoProcessDlg;
	private Typeface					mFontType;

	protected Servicio_WV(final OkHTTPClient okHttpClient, final Context context, final MrtdCard mrtdCard, final String tag, final int client, final String cookieSite) {
		this.okHttpClient = okHttpClient;
		this.sslSocketFactory = null;
		m_context = context;
		myActivity = (Activity) context;
		this.mrtdCard = mrtdCard;
		TAG = tag;
		iClient = client;
		sCookieSite = cookieSite;
	}

	/** Whether the page that starts loading delivers a document. */
	protected abstract boolean isDocumentUrl(String url);

	/** Whether the host that asks for a client certificate (null when it has none) is the service's own. */
	protected abstract boolean isServiceHost(String host);

	/** The name, without ".pdf", the document of that URL is kept under. */
	protected abstract String getFileName(String url);

	/** Shows errorMessage on the exception screen. */
	protected abstract Runnable showException();

	/** Opens the WebView; bAlreadyLogged when the client was kept from an earlier session. */
	protected abstract Runnable openWebView(boolean bAlreadyLogged);

	/** Shows errorMessage on the exception screen after a failed download. */
	protected Runnable showDownloadException() {
		return showException();
	}

	/** Fetches the document with the request headers given. */
	protected InputStream fetchDocument(String sUrl, Map<String, String> headers) throws Exception {
		return okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(sUrl).setRequestProperties(headers)).getStreamResponse();
	}

	// Shows the shared progress dialog with textoProcessDlg
	private final Runnable updateStatus = new Runnable() {
		public void run() {
			try {
				if (progressDialog == null || progressDialog.getOwnerActivity() != myActivity) {
					progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
					progressDialog.setOwnerActivity(myActivity);
				}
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
					final boolean bWebViewAlreadyLogged;
					try {
						bDownloading = false;
						mFontType = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf");

						globalWB = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getGlobalWebView(iClient);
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
									if (!isServiceHost(request.getHost())) {
										request.cancel();
										return;
									}
									request.proceed(((MyAppWidgetDNIe) m_context.getApplicationContext()).getPrivateKey(), ((MyAppWidgetDNIe) m_context.getApplicationContext()).getCertificateChain());
								}

								@Override
								public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
									Log.e(TAG, "onReceivedError: " + error.getDescription() + "," + error.getErrorCode());
									// A failed card signature drops the stored client, so the next
									// launch builds a new one.
									if (error.getDescription().toString().contains("ERR_SSL_CLIENT_AUTH_SIGNATURE_FAILED")) {
										((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(null, iClient);
										errorMessage = m_context.getString(R.string.result_nok_sessionexpired);
										myActivity.runOnUiThread(showException());
									} else
										super.onReceivedError(view, request, error);
								}
							};
						}
					} catch (Exception | Error e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					}

					((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(globalWB, iClient);
					Fragment05_MyWebView_Ext.newInstance(iClient, globalWB);
					myActivity.runOnUiThread(openWebView(bWebViewAlreadyLogged));
				}
			});
		}
	}

	/**
	 * Fetches the document with the WebView's cookies and keeps it as sFilename.pdf in
	 * "Descargados" (a "(n)" suffix keeps earlier files). Returns a temporary copy in the app's
	 * external downloads folder.
	 */
	private File DescargarFichero(String sFilename, String sUrl) throws Exception {
		Map<String, String> headers = new HashMap<>();
		String sCookies = CookieManager.getInstance().getCookie(sUrl);
		if (sCookies != null) headers.put("Cookie", sCookies);

		File downloaded;
		try (InputStream is = fetchDocument(sUrl, headers)) {
			downloaded = FileUtils.writeDownloadFile(sFilename, "pdf", is, m_context, sUrl);
		}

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
				return DescargarFichero(getFileName(sDownloadingUrl), sDownloadingUrl);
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
				errorMessage = m_context.getString(R.string.result_nok_download);
				myActivity.runOnUiThread(showDownloadException());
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
	 * Reads the holder's data, sets the site's cookie handling and opens the WebView. Returns true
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
			WidgetDNIeMainActivity._cookiePolicy.setSiteHandling(sCookieSite);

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
