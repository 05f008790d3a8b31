/*
 * Opens a web service inside a WebView for the holder of a DNIe card or a software certificate,
 * and downloads a PDF certificate from it. serviceConection reads the holder's name and document
 * number, sets the cookie handling, then calls LaunchGlobalWBClient. That method builds a
 * WebViewClient on the UI thread, or reuses the one kept in the application object. The client
 * routes HTTPS traffic through the shared OkHTTPClient. HTML forms that use POST are rewritten to
 * GET with a marker, so their submissions come back through the Post helper. The progress dialog
 * and the WebViewClient are static, so they are shared by every instance and every callback.
 */
package com.torsanor.servicios;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.util.MiscHelpers;
import app.widget.menuactions.SanidadCovidShowExceptionMenu;
import app.widget.menuactions.SanidadCovidShowWebContent;
import app.widget.menuactions.SanidadCovidShowExceptionMenuTask;

import com.torsanor.TorsaNor;
import com.torsanor.FileUtils;
import com.torsanor.Fragment05_MyWebView_Ext;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.java.MultipartData;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ServsSanidadCovid_WV extends Servicio_AGE {
	/**
	 * Log tag used by the WebView callbacks and the download task.
	 */
	private final String TAG = "CamSalud_WV";

	/**
	 * Constant false; shouldInterceptRequest only writes it to the log.
	 */
	private static final boolean bClaveDone = false;
	/**
	 * Set to true by the MyDownloadingTask constructor and reset to false in finishDownload.
	 */
	private boolean bDownloading = false;
	/**
	 * Set to zero each time the client is launched, and incremented by shouldInterceptRequest for
	 * every POST to the form page.
	 */
	private int iStep = 0;

	/**
	 * Static, so a failure while building the client is seen by every instance until the next
	 * launch clears it.
	 */
	private static boolean bLoadError;

	/**
	 * Address that the downloadFile runnable passes to MyDownloadingTask.
	 */
	private String urlDescarga;

	/**
	 * One dialog is shared by the page callbacks, updateStatus, closeDialog and the download task;
	 * each of them checks for null or recreates it before use.
	 */
	private static Dialog progressDialog;

	/**
	 * Holds the client that is stored in, and reused from, the application object under
	 * SERVICIO_SANIDAD_COVID.
	 */
	private static WebViewClient globalWB;
	/**
	 * True when LaunchGlobalWBClient found a stored client and did not build a new one.
	 */
	private static boolean bWebViewAlreadyLogged;

	/**
	 * Loaded in LaunchGlobalWBClient; updateStatus applies them to the dialog's text views, so
	 * they are null until a launch has run.
	 */
	private Typeface mFontTypeBold;
	private Typeface mFontType;

	/**
	 * Text that updateStatus copies into the dialog's second text view; MoveFileSource2Dest also
	 * writes it when deleting a file fails.
	 */
	private String textoProcessDlg;

	//--Request Header properties----------------------------------------------------------
	private final Map<String, String> mapRequestHeaders = null;

	private final List<Map> _formList = new ArrayList<Map>();
	//-------------------------------------------------------------------------------------

	public ServsSanidadCovid_WV (SSLSocketFactory sslSocFactory, Context context, MrtdCard mrtdcard, String pendingUrl) {
		okHttpClient = null;
		sslSocketFactory = sslSocFactory;
		m_context = context;
		myActivity = (Activity) context;
		mrtdCard = mrtdcard;
		this.pendingUrl = pendingUrl;

	}

	public ServsSanidadCovid_WV (SSLSocketFactory sslSocFactory, Context context, MrtdCard mrtdcard) {
		okHttpClient = null;
		sslSocketFactory = sslSocFactory;
		m_context = context;
		myActivity = (Activity) context;
		mrtdCard = mrtdcard;
		pendingUrl = null;

	}

	public ServsSanidadCovid_WV(OkHTTPClient httpClient, Context context, MrtdCard mrtdcard, String pendingUrl) {
		okHttpClient = httpClient;
		sslSocketFactory = null;
		m_context = context;
		myActivity = (Activity) context;
		mrtdCard = mrtdcard;
		this.pendingUrl = pendingUrl;

	}




	/**
	 * Takes the javax.portlet.sync value out of URL, requests the file with a fixed parameter set,
	 * and saves the stream as a download. It copies the file under a unique name into the private
	 * Descargados folder, then copies it again to a temp file in the app's external Downloads
	 * folder. That temp file is returned so it can be shared through FileProvider.
	 */
	private File DescargarFichero(String sFilename, String sExtension, String URL) throws Exception {

		int iIdx = URL.indexOf("javax.portlet.sync=");
		String sSync = URL.substring(iIdx + 19, URL.indexOf("&", iIdx + 19));
		URL = URL.substring(0, URL.indexOf("?"));

		HashMap<String, String> Parameters = new HashMap<>();
		Parameters.put("javax.portlet.sync", sSync);
		Parameters.put("javax.portlet.tpst", "f0994f1357130f4bcbb60027c8a409a0");
		Parameters.put("javax.portlet.prp_f0994f1357130f4bcbb60027c8a409a0", "opMenu=padronConfirmacion");
		Parameters.put("javax.portlet.rcl_f0994f1357130f4bcbb60027c8a409a0", "cacheLevelPage");
		Parameters.put("javax.portlet.begCacheTok", "com.vignette.cachetoken");
		Parameters.put("javax.portlet.endCacheTok", "com.vignette.cachetoken");


		MultipartData oPostData = new MultipartData();
		oPostData.addPart("javax.portlet.sync", sSync);
		oPostData.addPart("javax.portlet.tpst", "f0994f1357130f4bcbb60027c8a409a0");
		oPostData.addPart("javax.portlet.prp_f0994f1357130f4bcbb60027c8a409a0", "opMenu=padronConfirmacion");
		oPostData.addPart("javax.portlet.rcl_f0994f1357130f4bcbb60027c8a409a0", "cacheLevelPage");
		oPostData.addPart("javax.portlet.begCacheTok", "com.vignette.cachetoken");
		oPostData.addPart("javax.portlet.endCacheTok", "com.vignette.cachetoken");

		Map<String, String> formData = new HashMap<String, String>();
		formData.put("tipoVolante", "I");
		formData.put("autorizado", "N");


		Map<String, String> mapCookiesPage = new HashMap<String, String>();

		mapCookiesPage.put("_ga", "YOUR_GA_COOKIE");
		mapCookiesPage.put("_hjid", "YOUR_HJID_COOKIE");
		mapCookiesPage.put("MadridCookiesPolicy", "");
		mapCookiesPage.put("JSESSIONID", "YOUR_JSESSIONID");
		mapCookiesPage.put("ROUTEID", ".app03");
		mapCookiesPage.put("miMadridLastVisited", "Informaci%C3%B3n%20importante%20para%20la%20tramitaci%C3%B3n%20electr%C3%B3nica%2C%2Chttps%253A%252F%252Fsede.madrid.es%252Fportal%252Fsite%252Ftramites%252Fmenuitem.1f3361415fda829be152e15284f1a5a0%252F%253Fvgnextoid%253Debe1733c31216510VgnVCM1000001d4a900aRCRD%2526vgnextchannel%253Db77737c190180210VgnVCM100000c90da8c0RCRD%2526vgnextfmt%253Ddefault%3B%3B");

		// Only URL and Parameters go into this request; the query string removed above is carried
		// by Parameters instead.
		HTTPClient formHTTPclient = new HTTPClient(URL, Parameters);
		formHTTPclient.setSSLSocketFactory(sslSocketFactory);
		formHTTPclient.setRequestProperties(mapRequestHeaders);

		InputStream inpStream = formHTTPclient.getStreamResponse();

		//--Download file------------------------------------------------------------
		File downloadedFile = FileUtils.writeDownloadFile(
				sFilename,
				sExtension,
				inpStream,
				m_context,
				"Descripción");

		// Creates the Descargados folder if it is missing, so the copy below has a target
		// directory.
		File oBaseFolder = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);
		File oDownloadFolder = new File(oBaseFolder, "Descargados");
		if (!oDownloadFolder.exists()) oDownloadFolder.mkdir();

		String sDownloadedFilesFolder = MiscHelpers.appendFilePath(oBaseFolder, new StringBuilder(), "/Descargados").toString();
		String sFullPathFilename = new File(sDownloadedFilesFolder, sFilename).getPath();

		//--Rename file--------------------------------------------------------------------------
		MoveFileSource2Dest(downloadedFile.getAbsolutePath(), sFullPathFilename, sExtension, false);

		// createTempFile gives a unique name of the form tempNNNN.<ext> under getExternalFilesDir.
		File tempFileTOU=File.createTempFile("temp",MiscHelpers.concat2(".", sExtension),m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));

		// Copies from downloadedFile, which is still in place because the move above was called
		// with bRemoveSrc false.
		try (InputStream in = new FileInputStream(downloadedFile);
				OutputStream out = new FileOutputStream(tempFileTOU)) {
			byte[] buffer = new byte[1024];
			int read;
			while((read=in.read(buffer))>0){
				out.write(buffer, 0, read);
			}
		}

		return tempFileTOU;
	}

	/**
	 * Takes a file from the public Downloads folder and cuts its name between the two tags. It
	 * moves the file into Descargados under a free name, then returns a temp PDF copy in the app's
	 * external Downloads folder.
	 */
	private File DownloadAndOpenFile(File inpStream, String sNewTagSTART, String sNewTagEND) throws Exception {

		File oBaseFolder = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);
		File oDownloadFolder = new File(oBaseFolder, "Descargados");
		if (!oDownloadFolder.exists()) oDownloadFolder.mkdir();

		String sDownloadedFilesFolder = MiscHelpers.appendFilePath(oBaseFolder, new StringBuilder(), "/Descargados").toString();
		String sFullPathFilename = new File(sDownloadedFilesFolder, inpStream.getName()).getPath();
		// The name is trimmed using the start tag's position and the character just before the end
		// tag; the end tag is searched for only after the start tag.
		int iTagStartIdx = sFullPathFilename.indexOf(sNewTagSTART);

		int iTagEndIdx = sFullPathFilename.indexOf(sNewTagEND, iTagStartIdx + sNewTagSTART.length()) - 1;
		sFullPathFilename = MiscHelpers.appendSubstrings(sFullPathFilename, 0, iTagStartIdx + sNewTagSTART.length(), new StringBuilder(), iTagEndIdx).toString();


		//--Rename file--------------------------------------------------------------------------
		String sDwnlDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
		String sSrcFile = sDwnlDirectory + "/" + inpStream.getName();

		// The source is deleted after the copy; MoveFileSource2DestAEAT returns the path it
		// actually wrote, which may have a "(n)" suffix.
		sFullPathFilename = MoveFileSource2DestAEAT(sSrcFile, sFullPathFilename);

		File tempFileTOU=File.createTempFile("temp",".pdf",m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));

		try (InputStream in = new FileInputStream(new File(sFullPathFilename));
				OutputStream out = new FileOutputStream(tempFileTOU)) {
			byte[] buffer = new byte[1024];
			int read;
			while((read=in.read(buffer))>0){
				out.write(buffer, 0, read);
			}
		}

		return tempFileTOU;
	}

	/**
	 * The lock only covers posting the runnable; the work itself runs later on the UI thread,
	 * where WebView objects and dialogs must be created.
	 */
	private void LaunchGlobalWBClient() {
		synchronized (this) {

			myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A fresh dialog replaces any earlier one for each launch.
					progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);

					// Created inside the UI-thread runnable, so updateStatus and closeDialog are
					// posted back to the main looper.
					final Handler handler = new Handler();

					iStep = 0;

					try {

						bLoadError = false;
						bDownloading = false;

						MyAppWidgetDNIe myapp = (MyAppWidgetDNIe)m_context.getApplicationContext();
						mFontTypeBold = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-ExtraBold.ttf");
						mFontType = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf");

						// A client stored by an earlier launch is reused, which keeps its session;
						// onReceivedError clears it to force a new one.
						globalWB = myapp.getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_SANIDAD_COVID);

						if (globalWB == null) {
							bWebViewAlreadyLogged = false;

							globalWB = new WebViewClient() {
										@Override
										public void onPageFinished(WebView view, String url) {
											// Hides the progress dialog and resets the stored
											// query type to 0 once a page has loaded.
											MiscHelpers.logConcat("Finished ", url, "onPageFinished");

											MyAppWidgetDNIe myapp = (MyAppWidgetDNIe)m_context.getApplicationContext();
											int iTipoConsulta = myapp.getTipoConsulta();

											if(progressDialog != null && progressDialog.isShowing())
												progressDialog.dismiss();

											myapp.setTipoConsulta(0);
											// The dialog is dismissed directly above and again
											// through closeDialog, so it is closed even if the one
											// read here was replaced in the meantime.
											handler.post(closeDialog);
											super.onPageFinished(view, url);

										}

										@Override
										public void onPageStarted(WebView view, String url, Bitmap favicon) {
											Log.e("onPageStarted", "url: " + url + ", bClaveDone = false");

											// Shows the dialog with the network message only when
											// none is showing, so a new page start does not stack
											// a second dialog on top.
											if (null == progressDialog){
												progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
											}

											if (!progressDialog.isShowing()) {
												textoProcessDlg = m_context.getString(R.string.process_msg_web_red);
												handler.post(updateStatus);

											}

										}



										@Override
										public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
											Log.e(TAG, "onReceivedError: " + error.getDescription() + "," + error.getErrorCode());
											// A failed client-certificate signature is treated as
											// an expired session: the stored client is dropped, so
											// the next launch builds a new one, and the exception
											// menu is shown.
											if(error.getDescription().toString().contains("ERR_SSL_CLIENT_AUTH_SIGNATURE_FAILED")) {
												MyAppWidgetDNIe myapp = (MyAppWidgetDNIe)m_context.getApplicationContext();
												myapp.setGlobalWebView(null, WidgetDNIeMainActivity.SERVICIO_SANIDAD_COVID);

												errorMessage = m_context.getString(R.string.result_nok_sessionexpired);
												myActivity.runOnUiThread(new SanidadCovidShowExceptionMenu(ServsSanidadCovid_WV.this));

											} else
												super.onReceivedError(view, request, error);
										}

										@Override
										public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
											Log.e(TAG, "onReceived Http Error!");
											super.onReceivedHttpError(view, request, errorResponse);
										}

										// Runs on a WebView worker thread. Apart from plain http,
										// it serves each request from OkHTTPClient so the
										// connection uses the client's TLS setup, and it rewrites
										// HTML responses on the way back.
										@Override
										public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
											String url = request.getUrl().toString();
											InputStream inputStream = null;
											Log.e("shouldInterceptRequest", "url: " + url + ", bClaveDone = "+String.valueOf(bClaveDone));

											// Counts POST submissions to the form page into iStep.
											if ((url.contains("cvd-cc.sanidad.gob.es/cvdcovid/cvdcovid-formulario/sede.xhtml")) && (request.getMethod().compareToIgnoreCase("POST") == 0)) {
												iStep++;
											}

											// Plain http requests are left to the WebView
											if (request.getUrl().getScheme().equalsIgnoreCase("http")) {
												return super.shouldInterceptRequest(view, request);
											}

											// The shared client keeps per-request state:
											// setRequest, then getStreamResponse, then
											// getResponseHeaders. This lock stops parallel WebView
											// requests from mixing one request's headers with
											// another's response.
											synchronized (okHttpClient) {
											try {
												// Starts from the first type in Accept; for
												// "text/html,application/xhtml+xml" this gives
												// "text/html". The response's own Content-Type
												// replaces it later when present.
												String mimeType = request.getRequestHeaders().get("Accept");
												String charset = StandardCharsets.UTF_8.displayName();

												// Starts as the shared client; each helper returns
												// the client that served its request so the response
												// headers are read from it.
												OkHTTPClient httpc = okHttpClient;

												if (mimeType != null && mimeType.contains(",")) {
													mimeType = mimeType.substring(0, mimeType.indexOf(","));
												}

												// Ajax calls are answered as text/xml, and any
												// Content-Params header is unpacked into request
												// parameters.
												if (Ajax.isAjaxUrl(url)) {
													Response ret = Ajax.getAjaxResponse(httpc, request);
													inputStream = ret.stream;
													mimeType = ret.contentType;
													httpc = ret.client;
												} else if (Post.isCustomPostRequest(url)) {
													Response ret = Post.getPostResponse(m_context, url, request.getRequestHeaders(), okHttpClient);
													inputStream = ret.stream;
													httpc = ret.client;
												}

												if (httpc == null) {
													Map<String, String> requestHeaders = request.getRequestHeaders();
													httpc = httpc.setRequest(requestHeaders == null ? new OkHTTPClient.RequestBuilder(url).setMethod(request.getMethod()).setRequestProperties(request.getRequestHeaders()) : new OkHTTPClient.RequestBuilder(url).setParams(requestHeaders).setRequestProperties(request.getRequestHeaders()));
													inputStream = httpc.getStreamResponse();
												}

												if (inputStream != null) {
													Map<String, List<String>> responseHeaders = httpc.getResponseHeaders();
													List<String> contType = responseHeaders.get("Content-Type");

													// Takes the charset parameter from the first
													// Content-Type value. For "text/html;
													// charset=ISO-8859-1; x" the cut starts at
													// "charset=", ';' is at index 18, and substring(8,
													// 18) gives "ISO-8859-1". Without a ';' it runs to
													// the end.
													if (null != contType && contType.get(0).contains("charset=")) {
														charset = contType.get(0).substring(contType.get(0).indexOf("charset="));
														int idx = charset.indexOf(";");
														charset = charset.substring(8, idx == -1 ? charset.length() : idx);
													}

													// Only the first Content-Type value is used, cut at
													// ',' and ';' so that isHtml can match the bare type
													// exactly.
													List<String> contTypeList = responseHeaders.get("Content-Type");
													if (contTypeList != null) {
														// The content type may carry parameters after ';'
														mimeType = contTypeList.get(0);
														if (mimeType.indexOf(",") != -1) {
															mimeType = mimeType.substring(0, mimeType.indexOf(","));
														}
														if (mimeType.indexOf(";") != -1) {
															mimeType = mimeType.substring(0, mimeType.indexOf(";")).trim();
														}
													}

													if (Post.isHtml(mimeType)) {
														// Replace form Post methods to Get methods to be intercepted again and redirect
														inputStream = Post.injectCustomPost(m_context, inputStream, charset, m_context, okHttpClient, sslSocketFactory, request.getUrl().toString());
													}
												}

												// Returning null tells the WebView to load the
												// resource itself.
												WebResourceResponse response = null;
												if (inputStream != null)
													response = new WebResourceResponse(mimeType, charset, inputStream);

												return response;
											} catch (IOException ioe) {
												// A failed fetch also returns null, so the WebView
												// falls back to its own loading instead of showing
												// an empty response.
												ioe.printStackTrace();
												Log.e("URL_MYWEB", url + " returned null!");
												return null;
											}
											}
										}
							};

						} else {
							bWebViewAlreadyLogged = true;
						}

					}catch(Exception | Error ex){
						ex.printStackTrace();

						// The flag is set and the error is raised out of the UI runnable, so
						// nothing below runs and no client is stored or shown.
						bLoadError = true;
						throw new RuntimeException(ex);
					}
					// The client is stored again even when it was reused. The content is then
					// shown on the UI thread.
					MyAppWidgetDNIe myapp = (MyAppWidgetDNIe)m_context.getApplicationContext();
					myapp.setGlobalWebView(globalWB, WidgetDNIeMainActivity.SERVICIO_SANIDAD_COVID);

					// Passes the client and pendingUrl to the web fragment before the content view
					// is shown on the UI thread.
					Fragment05_MyWebView_Ext.newInstance(1520, globalWB, pendingUrl);
					myActivity.runOnUiThread(new SanidadCovidShowWebContent(ServsSanidadCovid_WV.this));
				}
			});
		}
	}

	/**
	 * Starts the download task for urlDescarga on the thread pool executor, so it can run beside
	 * other AsyncTasks.
	 */
	private final Runnable downloadFile = new Runnable(){
		@Override
		public void run() {
			MyDownloadingTask updateTask = new MyDownloadingTask(urlDescarga);
			updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	};

	/**
	 * Must run on the UI thread; it is posted through the launch handler. It builds the
	 * full-screen progress layout the first time, then shows textoProcessDlg in the second text
	 * view.
	 */
	private final Runnable updateStatus = new Runnable() {
		@Override
		public void run() {
			try {

				if (null == progressDialog)
					progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);

				if (!progressDialog.isShowing()) {
					progressDialog.show();
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setContentView(R.layout.progressdialog);

					if (progressDialog.getWindow() != null)
						progressDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

					((TextView) progressDialog.findViewById(R.id.textView0)).setTypeface(mFontTypeBold);
					((TextView) progressDialog.findViewById(R.id.textView1)).setTypeface(mFontType);
					((TextView) progressDialog.findViewById(R.id.textView1)).setText(m_context.getString(R.string.process_msg_web_red));
				}

				// Runs whether or not the dialog was just built, so a dialog that is already
				// showing still gets the latest text.
				if (progressDialog != null){
					TextView myText = (TextView)progressDialog.findViewById(R.id.textView1);
					if (myText != null)
						myText.setText(textoProcessDlg);
				}

			} catch (Exception ex){
				// Errors while showing the dialog are only logged, so a failed status update does
				// not stop page loading.
				MiscHelpers.logExceptionMessage(ex, MiscHelpers.newStringBuilderFrom("updateStatus: "), TAG);

			}
		}

	};

	/**
	 * Downloads the certificate PDF in the background, then opens it with a viewer app or shows an
	 * error menu. The three steps run in AsyncTask order: onPreExecute, doInBackground,
	 * onPostExecute.
	 */
	public class MyDownloadingTask extends AsyncTask<Void, Void, Void>{
		private final String sDownloadingUrl;
		private File dwnlTemporalFile;
		private final Handler mHandler = new Handler();

		private MyDownloadingTask(String downloadingUrl) {
			sDownloadingUrl = downloadingUrl;
			bDownloading = true;
		}

		@Override
		protected void onPreExecute() {
			// Replaces the shared dialog with a plain one for the download. It is shown only while
			// the activity is not finishing, so show is not called on a closing window.
			progressDialog = new Dialog(m_context);
			progressDialog.setCancelable(false);

			progressDialog.setTitle(R.string.appwidget_title);

			if (null == progressDialog)
				progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);

			if (!progressDialog.isShowing() && !myActivity.isFinishing())
				progressDialog.show();

			progressDialog.setContentView(R.layout.progressdialog);
			if (progressDialog.getWindow() != null)
				progressDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

			((TextView) progressDialog.findViewById(R.id.textView0)).setTypeface(mFontType);
			((TextView) progressDialog.findViewById(R.id.textView1)).setTypeface(mFontType);
			((TextView) progressDialog.findViewById(R.id.textView1)).setText(R.string.process_msg_filedownloading);


		}

		@Override
		protected Void doInBackground(Void... voids) {
			return downloadInBackground();
		}

		/**
		 * Names the file CertCovidEU_ followed by the document number read in RecuperarDatosDG;
		 * for number X the base name is CertCovidEU_X. Any failure leaves the file null.
		 */
		private Void downloadInBackground() {
			try {

				MyAppWidgetDNIe myapp = (MyAppWidgetDNIe)m_context.getApplicationContext();

				int iTipoConsulta = myapp.getTipoConsulta();
				String sFilename = "CertCovidEU_###VAR_NIF###".replace("###VAR_NIF###", sData_NUMDOCUMENTO);
				dwnlTemporalFile = DescargarFichero(sFilename, "pdf", sDownloadingUrl);

			}catch(Exception ex){
				ex.printStackTrace();
				dwnlTemporalFile = null;
			}
			Void aVoid = null;

			return aVoid;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			finishDownload();
		}

		/**
		 * Runs on the UI thread from onPostExecute. A null file means the download failed and is
		 * reported as an expired session; otherwise the temp file is opened through FileProvider.
		 */
		public void finishDownload() {

			progressDialog.dismiss();
			bDownloading = false;

			if (dwnlTemporalFile == null) {
				errorMessage = m_context.getString(R.string.result_nok_sessionexpired);
				myActivity.runOnUiThread(new SanidadCovidShowExceptionMenuTask(ServsSanidadCovid_WV.this));

			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(m_context, "com.torsanor.fileprovider", dwnlTemporalFile));
				// The viewer gets read access to this content URI only; if no app handles a PDF,
				// the error is logged and nothing else is shown.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					m_context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "finishDownload: " + e.getMessage());
				}
			}
		}

	}

	private Map<String, List<String>> headers;


	/**
	 * Loads the holder's data from the card's DG1 or from the software certificate, then starts
	 * the WebView client. Each failure is turned into a user message, stored in _htmlContent and
	 * rethrown with that message. A false return from the readers becomes a read error, caught by
	 * the last handler below.
	 */
	public boolean serviceConection(boolean bErasePreviousCookies) throws Exception {

		try {
			if (!TorsaNor.bSwCertInUse) {
				if(!RecuperarDatosDG())
					throw new Exception(m_context.getString(R.string.result_nok_readerror));

			} else if (TorsaNor.bSwCertInUse) {
				if(!RecuperarDatosSW())
					throw new Exception(m_context.getString(R.string.result_nok_readerror));

			}

			// Borro las cookies del webViewClient para inicializar la sesión
			if (bErasePreviousCookies) WidgetDNIeMainActivity._cookiePolicy.deleteCookies(WidgetDNIeMainActivity._cookieManager.getCookieStore());

			WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_CAMSALUD");

			LaunchGlobalWBClient();
			return true;

		}catch(CertificateExpiredException ex){
			_htmlContent = m_context.getString(R.string.result_nok_cert_expired);
			throw new CertificateExpiredException(_htmlContent);

		}catch (SignatureException | javax.net.ssl.SSLHandshakeException ex1) {
			// A SignatureException is also rethrown as an SSLHandshakeException with the
			// session-expired message.
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException(_htmlContent);
		}catch(UnknownHostException ex){
			_htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
			throw new UnknownHostException(_htmlContent);

		}catch(SSLPeerUnverifiedException ex){
			_htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
			throw new SSLPeerUnverifiedException(_htmlContent);

		}catch(SocketTimeoutException ex){
			_htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
			throw new SocketTimeoutException(_htmlContent);

		}catch(Exception ex){
			// Appends the exception text when there is a message, and a generic SSL text when
			// there is none.
			_htmlContent = MiscHelpers.newStringBuilderFrom("Error en la conexión con el servidor.")
					.append(ex.getMessage() != null ? MiscHelpers.appendExceptionText(ex, MiscHelpers.newStringBuilderFrom("\n")) : "No se ha podido realizar la conexión SSL.")
					.toString();
			throw new Exception(_htmlContent);

		}
	}


	private final Runnable closeDialog = new Runnable() {
		@Override
		public void run() {
			if(progressDialog != null)
				progressDialog.dismiss();
		}
	};

	/**
	 * Asks the main activity to show the extended web content; errors are printed only.
	 */
	private final Runnable launchNavigationFragment = new Runnable() {

		@Override
		public void run() {
			try {
				((WidgetDNIeMainActivity)myActivity).ShowWebContentExtended();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Gives a file name that is free in the public Downloads folder. If "cert.pdf" exists it tries
	 * "cert(1).pdf", then "cert(2).pdf", cutting the name at the first '(' before each new suffix.
	 * The input must contain a '.', or substring throws.
	 */
	private String getUniqueFilename(String sFilename){
		String sExtension = sFilename.substring(sFilename.lastIndexOf("."));
		String sFilenamePart = sFilename.substring(0, sFilename.lastIndexOf("."));

		File srcFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + sFilename);
		if (srcFile.exists()) {
			int iCounter;
			boolean bExists = true;
			for(iCounter = 0; bExists; iCounter++) {
				if(sFilenamePart.contains("("))
					sFilenamePart = sFilenamePart.substring(0, sFilenamePart.indexOf("("));

				sFilenamePart = MiscHelpers.concatMixed(sFilenamePart, "(", iCounter + 1, ")");
				bExists = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + sFilenamePart + sExtension).exists();
			}
		}
		return MiscHelpers.concat2(sFilenamePart, sExtension);

	}

	/**
	 * Copies sSrcFile to sDstFile and adds "(n)" before the extension while the target exists:
	 * "/d/x.pdf" becomes "/d/x(1).pdf". Then it deletes the source, throwing if that fails. A
	 * missing source is not an error; sDstFile is returned unchanged.
	 */
	private String MoveFileSource2DestAEAT(String sSrcFile, String sDstFile) throws Exception {

		try {
			InputStream in = null;
			OutputStream out = null;

			File srcFile = new File(sSrcFile);
			String sRetFile = sDstFile;

			if (srcFile.exists()) {
				File dstFile = new File(sDstFile);
				boolean bExists = false;

				bExists = dstFile.exists();
				if (bExists) {
					String sExtension = sDstFile.substring(sDstFile.lastIndexOf("."));
					String sDstFilePart = sDstFile.substring(0, sDstFile.lastIndexOf("."));

					int iCounter;
					for(iCounter = 0; bExists; iCounter++) {
						if(sDstFilePart.contains("("))
							sDstFilePart = sDstFilePart.substring(0, sDstFilePart.indexOf("("));

						sDstFilePart += "(" + (iCounter + 1) + ")";
						dstFile = new File(sDstFilePart + sExtension);
						bExists = dstFile.exists();
					}
				}

				byte[] buffer = new byte[1024];
				int read;


				in = new FileInputStream(srcFile);
				out = new FileOutputStream(dstFile);

				// The returned path is the name actually written, which may carry a suffix.
				sRetFile = dstFile.getAbsolutePath();
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}

				in.close();
				out.close();

				File prevFile = new File(sSrcFile);
				if (!prevFile.delete()) {
					throw new Exception(m_context.getString(R.string.result_nok_description));
				}
			}

			return sRetFile;

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}


	/**
	 * Same copy-and-rename as above, but sDstFile has no extension and sExtension is added with a
	 * dot. Returns "" when the source is missing. A failed delete only sets textoProcessDlg
	 * instead of throwing.
	 */
	private String MoveFileSource2Dest(String sSrcFile, String sDstFile, String sExtension) throws Exception {

		try {
			InputStream in = null;
			OutputStream out = null;

			File srcFile = new File(sSrcFile);
			String sRetFile = "";

			if (srcFile.exists()) {
				File dstFile = new File(sDstFile + "." + sExtension);
				boolean bExists = false;

				bExists = dstFile.exists();
				if (bExists) {
					int iCounter;
					for(iCounter = 0; bExists; iCounter++) {
						if(sDstFile.contains("("))
							sDstFile = sDstFile.substring(0, sDstFile.indexOf("("));

						sDstFile += "(" + (iCounter + 1) + ")";
						dstFile = new File(sDstFile + "." + sExtension);
						bExists = dstFile.exists();
					}
				}

				byte[] buffer = new byte[1024];
				int read;


				in = new FileInputStream(srcFile);
				out = new FileOutputStream(dstFile);

				sRetFile = dstFile.getAbsolutePath();
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}

				in.close();
				out.close();

				File prevFile = new File(sSrcFile);
				if (!prevFile.delete()) {
					textoProcessDlg =  m_context.getString(R.string.result_nok_filesystemerror);
				}
			}

			return sRetFile;

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}


	/**
	 * Copy-and-rename used by DescargarFichero. The target is sDstFile plus "." and sExtension,
	 * with a "(n)" suffix while it exists. Streams close through try-with-resources, and the
	 * source is deleted only when bRemoveSrc is true. A failed delete throws.
	 */
	private void MoveFileSource2Dest(String sSrcFile, String sDstFile, String sExtension, boolean bRemoveSrc) throws Exception {

		File srcFile = new File(sSrcFile);

		if (srcFile.exists()) {
			File dstFile = new File(MiscHelpers.concat3(sDstFile, ".", sExtension));
			boolean bExists = false;

			bExists = dstFile.exists();
			if (bExists) {
				int iCounter;
				for(iCounter = 0; bExists; iCounter++) {
					if(sDstFile.contains("("))
						sDstFile = sDstFile.substring(0, sDstFile.indexOf("("));

					sDstFile = MiscHelpers.concatMixed(sDstFile, "(", iCounter + 1, ")");
					dstFile = new File(MiscHelpers.concat3(sDstFile, ".", sExtension));
					bExists = dstFile.exists();
				}
			}

			byte[] buffer = new byte[1024];
			int read;


			try (InputStream in = new FileInputStream(srcFile);
					OutputStream out = new FileOutputStream(dstFile)) {
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			}

			if (bRemoveSrc) {
				File prevFile = new File(sSrcFile);
				if (!prevFile.delete()) {
					throw new Exception(m_context.getString(R.string.result_nok_description));
				}
			}
		}
	}

	/**
	 * Reads DG1 from the card: the full name is surname, a space and the given name, and the
	 * document number comes from the optional data field. Any exception returns false, which
	 * serviceConection reports as a read error.
	 */
	private boolean RecuperarDatosDG() {

		try {

			DG1_Dnie oDG1 = mrtdCard.getDataGroup1();

			sData_NOMBRECOMPLETO = oDG1.getSurname() + " " + oDG1.getName();

			//--Nif--
			sData_NUMDOCUMENTO = oDG1.getOptData();

			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Handles requests whose URL contains AJAX_RELATIVE_URL. Parameters may arrive in the
	 * CUSTOM_HEADER request header as a query string; they are sent as request parameters and the
	 * reply is typed text/xml.
	 */
	public static class Ajax {

		private static final String AJAX_RELATIVE_URL = "Environment/ajax";

		private static final String AJAX_REQUEST_HEADER = "AJAX.REQUEST_HEADER);";
		private static final String AJAX_REQUEST_SEND = "this.ajaxConnection.send(";
		/**
		 * injectSendInfo makes page scripts copy each send() argument into this header, so the
		 * parameters reach shouldInterceptRequest.
		 */
		private static final String CUSTOM_HEADER = "Content-Params";	// Carries the params of a modified (custom) ajax request

		private Ajax() {

		}

		public static boolean isAjaxUrl(String url) {

			return isAjaxRequest(url);
		}

		public static Response getAjaxResponse(OkHTTPClient httpc, WebResourceRequest request) throws IOException {

			return getResponse(httpc, request);
		}


		private static Response getResponse(OkHTTPClient httpc, WebResourceRequest request) throws IOException {
			String url = request.getUrl().toString();
			Map<String, String> requestHeaders = request.getRequestHeaders();

			Map<String, String> params = new HashMap<>();
			// For a header of "a=1&b=&c" the map is {a=1, b=, c=}: a pair without a value after
			// '=' gets "". The header is removed so it is not forwarded to the server.
			String json = requestHeaders.get(CUSTOM_HEADER);
			if (json != null) {
				json = json.trim().replace("\n", "").replace("\t", "");
				requestHeaders.remove(CUSTOM_HEADER);

				String[] keyValues = json.split("&");
				params.clear();
				for (String entry : keyValues) {
					String[] keyValue = entry.split("=");
					params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
				}
			}

			httpc.setRequest(new OkHTTPClient.RequestBuilder(url)
					.setParams(params)
					.setRequestProperties(requestHeaders));

			InputStream inputStream = httpc.getStreamResponse();
			return new Response(inputStream, "text/xml", httpc);
		}

		/**
		 * Fetches a script and, after each AJAX_REQUEST_HEADER marker that has a following send(
		 * call, inserts a setRequestHeader(CUSTOM_HEADER, arg) call. Here arg is the text inside
		 * that send(...), with newlines and tabs removed. A null body returns null, and a body
		 * with no marker is returned as it is.
		 */
		private static InputStream injectSendInfo(OkHTTPClient httpc, WebResourceRequest request) throws IOException {
			String charset = StandardCharsets.UTF_8.displayName();
			String url = request.getUrl().toString();

			InputStream inputStream = httpc.setRequest(new OkHTTPClient.RequestBuilder(url).setRequestProperties(request.getRequestHeaders())).getStreamResponse();

			byte[] content = ToolBox.streamToByteArray(inputStream);
			ByteArrayInputStream byteArrayInputStream = null;
			String text, header;
			if (content != null) {
				text = new String(content, charset);
				int headerIdx = text.indexOf(AJAX_REQUEST_HEADER);
				if (headerIdx != -1 && text.indexOf(AJAX_REQUEST_SEND, headerIdx) != -1) {
					do {
						int sendIndex = text.indexOf(AJAX_REQUEST_SEND, headerIdx) + AJAX_REQUEST_SEND.length();
						int sendEndIndex = text.indexOf(");", sendIndex);

						header = text.substring(sendIndex, sendEndIndex).trim().replace("\n", "").replace("\r", "").replace("\t", "");		// this.REQUEST_HEADER
						// The replacement text starts with the marker itself, so the next search
						// from headerIdx + 1 skips this marker and moves on to the next one.
						text = text.substring(0, headerIdx) + text.substring(headerIdx, sendIndex).replace(AJAX_REQUEST_HEADER, AJAX_REQUEST_HEADER + " this.ajaxConnection.setRequestHeader(\"" + CUSTOM_HEADER + "\"," + header + ");") + text.substring(sendIndex);

						headerIdx = text.indexOf(AJAX_REQUEST_HEADER, headerIdx + 1);
					} while (headerIdx != -1);
					byteArrayInputStream = new ByteArrayInputStream(text.getBytes(charset));
				} else
					byteArrayInputStream = new ByteArrayInputStream(content);
			}


			return byteArrayInputStream;

		}

		private static boolean isAjaxRequest(String url) {
			return url.contains(AJAX_RELATIVE_URL);
		}

		/**
		 * True only when the last path segment contains ".js"; a null URI or a URI with no path
		 * segment gives false.
		 */
		private static boolean isJavaScript(Uri uri) {
			if (uri != null && uri.getLastPathSegment() != null)
				return uri.getLastPathSegment().contains(".js");
			else
				return false;
		}
	}

	/**
	 * Pairs with injectCustomPost. Rewritten forms submit by GET with ISPOSTMETHOD=true in the
	 * query, and getPostResponse turns that query back into request parameters.
	 */
	public static class Post {

		private static final String CUSTOM_PARAMETER = "ISPOSTMETHOD";
		private static final String CUSTOM_PARAMETER_QUERYSTRING = "QUERYSTRING";

		public static Response getPostResponse(Context context, String url, Map<String, String> requestHeaders, OkHTTPClient httpc) throws IOException {

			url = url.replace(CUSTOM_PARAMETER + "=true", "");
			String queryString = url.substring(url.indexOf("?"));
			url = url.substring(0, url.indexOf("?"));
			Map<String, String> params = new HashMap<>();

			for (String keyValue: queryString.replace("?", "").split("&")) {
				String[] keyValuePair = keyValue.split("=");
				if (!keyValuePair[0].isEmpty()) {
					if (keyValuePair[0].contentEquals(CUSTOM_PARAMETER_QUERYSTRING)) {
						// A QUERYSTRING value is URL-decoded and appended to the base URL rather
						// than sent as a parameter.
						url = MiscHelpers.newStringBuilderFrom(url).append(URLDecoder.decode(keyValuePair[1], StandardCharsets.UTF_8.toString())).toString();
					} else {
						params.put(keyValuePair[0], keyValuePair.length == 2 ? keyValuePair[1] : "");
					}
				}
			}

			httpc.setRequest(new OkHTTPClient.RequestBuilder(url).setParams(params).setRequestProperties(requestHeaders));
			InputStream inputStream = httpc.getStreamResponse();

			return new Response(inputStream, "text/xml", httpc);
		}

		/**
		 * Parses the HTML and turns every form whose method is POST, in any case, into GET with a
		 * hidden ISPOSTMETHOD=true input. It also replaces every quoted "POST" in the whole markup
		 * with "GET", so script-built submissions are redirected too.
		 */
		public static InputStream injectCustomPost(Context context, InputStream inputStream, String charset, Context uiContext, OkHTTPClient httpc, SSLSocketFactory sslSocketFactory, String theUrl) throws IOException {
			byte[] content = ToolBox.streamToByteArray(inputStream);
			String text = new String(content, charset);
			HTMLParser htmlParser = new HTMLParser(text, uiContext);
			Element html = htmlParser.getDocument();
			Elements form = html.getElementsByTag("form");

			for (Element element: form) {
				if (element.attr("method").equalsIgnoreCase("POST")) {
					element.attr("method", "GET");
					element.appendChild(new Element("input")
							.attr("name", CUSTOM_PARAMETER)
							.attr("type", "hidden")
							.attr("value", "true"));
				}
			}

			content = html.html().replace("\"POST\"", "\"GET\"").getBytes(charset);
			return new ByteArrayInputStream(content);
		}

		public static boolean isCustomPostRequest(String url) {
			return url.contains(CUSTOM_PARAMETER);
		}

		/**
		 * Matches only the bare type "text/html", which is why callers strip ';' and ','
		 * parameters first.
		 */
		public static boolean isHtml(String mimeType) {
			return "text/html".equalsIgnoreCase(mimeType);
		}

	}

	/**
	 * Carries the body stream, the declared content type and the client that served the request,
	 * so the caller reads the response headers from that same client.
	 */
	public static class Response {
		public InputStream stream;
		public String contentType;
		public OkHTTPClient client;

		public Response(InputStream stream, String contentType, OkHTTPClient client) {
			this.stream = stream;
			this.contentType = contentType;
			this.client = client;
		}
	}


}
