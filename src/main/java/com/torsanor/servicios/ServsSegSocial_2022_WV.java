/*
 * Opens a web service session in a shared WebView, answers its client-certificate request with the
 * application's key, and turns some document URLs into PDF downloads that open in a viewer.
 * serviceConection reads identity data, resets cookie handling and calls LaunchGlobalWBClient,
 * which on the UI thread reuses or builds a static WebViewClient, stores it in the application
 * object and shows the navigation view. The client's callbacks show and close a static progress
 * dialog by posting updateStatus and closeDialog to a Handler. Matched URLs start
 * MyDownloadingTask, which runs DescargarFichero off the UI thread and then opens a temporary copy
 * of the file.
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
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.widget.menuactions.SegSocialShowWebContent;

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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class ServsSegSocial_2022_WV extends Servicio_AGE {

	/**
	 * Tag used for this class's log lines.
	 */
	private final String TAG = ServsSegSocial_2022_WV.class.getSimpleName();
	/**
	 * Loaded from assets in LaunchGlobalWBClient and applied by updateStatus to the dialog's title
	 * and message views.
	 */
	private Typeface mFontTypeBold;
	private Typeface mFontType;
	/**
	 * Static, so every instance and the WebViewClient callbacks show and dismiss the same dialog;
	 * LaunchGlobalWBClient replaces it each time it runs.
	 */
	private static Dialog progressDialog = null;
	/**
	 * Message written into textView1 on every updateStatus run; callers set it before posting the
	 * runnable.
	 */
	private String textoProcessDlg;
	/**
	 * True while a MyDownloadingTask is running: shouldInterceptRequest sets it and
	 * onDownloadFinished clears it, so a second matching URL is not downloaded meanwhile.
	 */
	private boolean bDownloading = false;

	/**
	 * Static and also stored in the application object, so one client and the instance its
	 * callbacks captured serve later sessions.
	 */
	private static WebViewClient globalWB = null;
	/**
	 * Filled lazily on the first onPageFinished from the application's fragment WebView and then
	 * used to post the login form.
	 */
	private WebView webView = null;
	/**
	 * Guards the one form POST on the login page: set when the POST is sent, cleared when the
	 * login page finishes loading again, so the responses alternate between posting and closing
	 * the dialog.
	 */
	private boolean bRedirected = false;

	/**
	 * The context must be an Activity because it is cast. With no socket factory, DescargarFichero
	 * fetches through the OkHTTPClient.
	 */
	public ServsSegSocial_2022_WV(OkHTTPClient okHttpClient, Context context, MrtdCard mrtdCard)  {
		this.okHttpClient = okHttpClient;
		this.sslSocketFactory = null;
		this.m_context = context;
		this.myActivity = (Activity)context;
		this.mrtdCard = mrtdCard;
	}

	/**
	 * With okHttpClient left null, DescargarFichero builds an HTTPClient on this socket factory
	 * for each request.
	 */
	public ServsSegSocial_2022_WV(SSLSocketFactory sslSocketFactory, Context context, MrtdCard mrtdCard)  {
		this.okHttpClient = null;
		this.sslSocketFactory = sslSocketFactory;
		this.m_context = context;
		this.myActivity = (Activity)context;
		this.mrtdCard = mrtdCard;
	}

	/**
	 * Posted to the UI Handler. The dialog's content view, fonts and default message are set up
	 * only when it is not yet showing.
	 */
	private final Runnable updateStatus = new Runnable() {
		@Override
		public void run() {
			try {
				if (getProgressDialog() == null)
					setProgressDialog(new Dialog(m_context, R.style.Theme_TransparentBlack));
				if (!getProgressDialog().isShowing()) {
					getProgressDialog().show();
					getProgressDialog().setCanceledOnTouchOutside(false);
					getProgressDialog().setContentView(R.layout.progressdialog);
					//Cambiamos la anchura de nuestro mensaje del progress dialog al 100%
					if (getProgressDialog().getWindow() != null)
						getProgressDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
					((TextView)getProgressDialog().findViewById(R.id.textView0)).setTypeface(getFontTypeBold(ServsSegSocial_2022_WV.this));
					((TextView)getProgressDialog().findViewById(R.id.textView1)).setTypeface(getFontType(ServsSegSocial_2022_WV.this));
					((TextView)getProgressDialog().findViewById(R.id.textView1)).setText(m_context.getString(R.string.process_msg_web_red));
				}
				// Runs on every post, even when the dialog is already showing, so a new
				// textoProcessDlg replaces the message without rebuilding the dialog.
				if (getProgressDialog() != null) {
					TextView txtProcessMsg = (TextView)getProgressDialog().findViewById(R.id.textView1);
					if (txtProcessMsg != null)
						txtProcessMsg.setText(getTextoProcessDlg(ServsSegSocial_2022_WV.this));
				}
			} catch (Exception e) {
				// Failures such as a missing view are only logged, so the posted runnable cannot
				// crash the UI thread.
				Log.e(TAG, "updateStatus: " + e.getMessage());
			}
		}
	};

	/**
	 * Dismisses but keeps the reference, so a later isShowing() check returns false and the same
	 * dialog can be shown again.
	 */
	private final Runnable closeDialog = new Runnable() {
		@Override
		public void run() {
			if (getProgressDialog() != null) {
				getProgressDialog().dismiss();
			}
		}
	};

	private final Runnable launchNavigationFragment = new Runnable() {
		@Override
		public void run() {
			// Requires myActivity to be a WidgetDNIeMainActivity; a failed cast or call is only
			// printed.
			try {
				((WidgetDNIeMainActivity)myActivity).ShowWebContentExtended();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * All setup runs inside runOnUiThread because the Dialog, the WebViewClient and the Handler
	 * built below belong to the UI thread.
	 */
	private void LaunchGlobalWBClient() {
		synchronized(this){
			myActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Each launch starts with a fresh dialog in the static slot.
					setProgressDialog(new Dialog(m_context, R.style.Theme_TransparentBlack));
					// Created on the UI thread, so it posts to the UI looper.
					// shouldInterceptRequest runs on a WebView worker thread, so every dialog
					// change goes through this Handler.
					final Handler handler = new Handler();
					try {
						setDownloading(ServsSegSocial_2022_WV.this, false);
						setFontTypeBold(ServsSegSocial_2022_WV.this,
								Typeface.createFromAsset(ServsSegSocial_2022_WV.this.m_context.getAssets(),"fonts/Raleway-ExtraBold.ttf"));
						setFontType(ServsSegSocial_2022_WV.this,
								Typeface.createFromAsset(ServsSegSocial_2022_WV.this.m_context.getAssets(),"fonts/Raleway-Regular.ttf"));
						// A client already held by the application is reused as is, and its
						// callbacks keep the instance and Handler of the launch that built it. A
						// new client is built only when none is stored.
						setGlobalWB(((MyAppWidgetDNIe)m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL));
						if (getGlobalWB() == null) {
							setGlobalWB(new WebViewClient(){
								@Override
								public void onPageFinished(WebView view, String url) {
									Log.e(getClass().toString(), "PageFinished " + url);
									// The fragment's WebView is fetched on the first finished
									// page, when it exists.
									if (getWebView(ServsSegSocial_2022_WV.this) == null)
										setWebView(ServsSegSocial_2022_WV.this, ((MyAppWidgetDNIe)m_context.getApplicationContext()).getFragmentWebView());
									// First finish on the login URL: the form body
									// "seleccion=IPCE" is posted back to the same URL and the
									// dialog stays up for the response.
									if ((url.compareToIgnoreCase("https://sp.seg-social.es/PGIS/Login") == 0) &&
											!isRedirected(ServsSegSocial_2022_WV.this)) {
										setRedirected(ServsSegSocial_2022_WV.this, true);
										getWebView(ServsSegSocial_2022_WV.this).postUrl("https://sp.seg-social.es/PGIS/Login",
												"seleccion=IPCE".getBytes());
									} else {
										// Any other page, or the second finish on the login URL,
										// ends the sequence: the redirect flag is cleared, the
										// query type is reset to 0 and the dialog is closed.
										if (url.compareToIgnoreCase("https://sp.seg-social.es/PGIS/Login") == 0)
											setRedirected(ServsSegSocial_2022_WV.this, false);
										((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);
										handler.post(getCloseDialog(ServsSegSocial_2022_WV.this));
										super.onPageFinished(view, url);
									}
								}

								@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon) {
									Log.e(getClass().toString(), "PageStarted "+url);
									// The dialog is created if needed, and updateStatus is posted
									// only when it is not showing, so repeated starts do not reset
									// the message.
									if (getProgressDialog() == null)
										setProgressDialog(new Dialog(m_context, R.style.Theme_TransparentBlack));
									if (!getProgressDialog().isShowing()) {
										setTextoProcessDlg(ServsSegSocial_2022_WV.this, ServsSegSocial_2022_WV.this.m_context.getString(R.string.process_msg_web_red));
										handler.post(getUpdateStatus(ServsSegSocial_2022_WV.this));
									}
								}

								@Override
								public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
									try {
										// The handshake of the Seguridad Social's hosts is answered
										// with the key and chain held by the application; other
										// hosts are refused. On success this client is stored in
										// slot 32 so later sessions reuse it.
										if (!isHostIn(request.getHost(), ".seg-social.gob.es", ".seg-social.es")) {
											request.cancel();
											return;
										}
										request.proceed(((MyAppWidgetDNIe)m_context.getApplicationContext()).getPrivateKey(), ((MyAppWidgetDNIe)m_context.getApplicationContext()).getCertificateChain());
										((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(this, WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
									Log.e(TAG, "onReceivedError: "+error.getDescription()+","+error.getErrorCode());
									// After a client-certificate signature failure the stored
									// client is cleared, so the next serviceConection builds a new
									// one, and the user is shown an expired-session toast on the
									// UI thread.
									if (error.getDescription().toString().contains("ERR_SSL_CLIENT_AUTH_SIGNATURE_FAILED")) {
										((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(null, WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL);
										errorMessage = m_context.getString(R.string.result_nok_sessionexpired);
										myActivity.runOnUiThread(() -> Toast.makeText(m_context, errorMessage, Toast.LENGTH_LONG).show());
									} else
										super.onReceivedError(view, request, error);
								}

								@Override
								public void onReceivedHttpError(
										WebView view, WebResourceRequest request, WebResourceResponse errorResponse){
									// HTTP errors are only logged, then handled as the default
									// client does.
									Log.e(TAG, "onReceived Http Error!");
									super.onReceivedHttpError(view, request, errorResponse);
								}

								@Override
								public WebResourceResponse shouldInterceptRequest(final WebView view,
																				  final WebResourceRequest request) {
									// Called for every resource, including subresources, so the
									// dialog is shown for any network activity.
									if (getProgressDialog() == null)
										setProgressDialog(new Dialog(m_context, R.style.Theme_TransparentBlack));
									if (!getProgressDialog().isShowing()) {
										setTextoProcessDlg(ServsSegSocial_2022_WV.this, ServsSegSocial_2022_WV.this.m_context.getString(R.string.process_msg_web_red));
										handler.post(getUpdateStatus(ServsSegSocial_2022_WV.this));
									}
									// Plain http requests never start a download and are left to
									// the default handling.
									if (request.getUrl().getScheme().equalsIgnoreCase("http")){
										return super.shouldInterceptRequest(view, request);
									}
									String url = request.getUrl().toString();
									// Known report URLs start a download only while no other
									// download is running. Later tests override earlier ones, so a
									// URL with both "NEinforme" and "DOCUMENTO_AFI" gives
									// "DocAfiliacion_" + document number, and "paso=2" always
									// wins.
									if (((url.contains("Certificados/Certificado") && (url.contains("paso=2"))) ||
											url.contains("=NEinforme") ||
											url.contains("accion!AC_DESC") ||
											url.contains("accion!AC_AEIM") ||
											url.contains("accion=AC_GENERAR_DOCUMENTO") ||
											url.contains("AC_DESC")) && !isDownloading(ServsSegSocial_2022_WV.this)){
										Log.e("ServsSegSocial_2022_WV", "shouldOverrideUrlLoading:" + url);
										setDownloading(ServsSegSocial_2022_WV.this, true);
										String sNombre = "InformeSegSoc_"+ServsSegSocial_2022_WV.this.sData_NUMDOCUMENTO;
										if (url.contains("VIDA_LABORAL")) {
											sNombre = ("VidaLaboral_") + ServsSegSocial_2022_WV.this.sData_NUMDOCUMENTO;
										}
										if (url.contains("NEinforme")) {
											sNombre = "JubilacionCalculo_"+ServsSegSocial_2022_WV.this.sData_NUMDOCUMENTO;
										}
										if (url.contains("DOCUMENTO_AFI")) {
											sNombre = "DocAfiliacion_"+ServsSegSocial_2022_WV.this.sData_NUMDOCUMENTO;
										}
										if (url.contains("paso=2")) {
											sNombre = "TarjetaTUSS_"+ServsSegSocial_2022_WV.this.sData_NUMDOCUMENTO;
										}
										// Checks the public Downloads folder for a free name: if
										// "VidaLaboral_X.pdf" exists, the result is
										// "VidaLaboral_X(1).pdf". The ".pdf" is then removed
										// because DescargarFichero adds the extension itself.
										String sFileName= getUniqueFilenameFor(ServsSegSocial_2022_WV.this, sNombre+".pdf");
										// The thread pool keeps this download from queuing behind
										// serial AsyncTasks.
										new MyDownloadingTask(url, sFileName.replace(".pdf",""))
												.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									} else {
										// Queued after any show posted above, so the Handler runs
										// the show and the close in that order.
										handler.post(getCloseDialog(ServsSegSocial_2022_WV.this));
										return super.shouldInterceptRequest(view, request);
									}

									// Returning null, like the default implementation, leaves
									// loading to the WebView, while the file is fetched separately
									// by the task.
									return null;
								}
							});

						}

					} catch (Exception | Error e) {
						// Wrapped and rethrown, so a failure loading the fonts or building the
						// client stops the launch before the client is registered or the view is
						// shown.
						e.printStackTrace();
						throw new RuntimeException(e);
					}

					((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(getGlobalWB(), WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL);
					Fragment05_MyWebView_Ext.newInstance(32, getGlobalWB());
					// Mostramos el fragmento de navegación desde otro hilo
					new Thread(() -> myActivity.runOnUiThread(new SegSocialShowWebContent(ServsSegSocial_2022_WV.this))).start();
				}
			});
		}
	}


	/**
	 * Requests the URL in template through whichever client the constructor supplied and reads the
	 * whole body into memory. The body is Base64-decoded, so the server must send Base64 text. An
	 * empty body is requested once more. Errors from the first request are thrown to the caller,
	 * while errors inside the try are shown as a toast and give null.
	 */
	private File DescargarFichero(String sFileName, String sExtension, String template) throws Exception {
		File fileResponse = null;
		OkHTTPClient.RequestBuilder _postData = null;
		InputStream inputStream = null;
	    byte[] decodedString = null;
		if (okHttpClient != null) {
			_postData = new OkHTTPClient.RequestBuilder(template);
			okHttpClient.setRequest(_postData);
			inputStream = okHttpClient.getStreamResponse();
		} else {
			inputStream = new HTTPClient(template).setSSLSocketFactory(sslSocketFactory).getStreamResponse();
		}
		try {
			ByteArrayOutputStream _outTemp = new ByteArrayOutputStream();
			FileUtils.write(_outTemp, inputStream);
	        decodedString = Base64.decode(_outTemp.toByteArray(), Base64.DEFAULT);
			//  Hay algun caso en el que se descarga un fichero vacio, reintentamos una vez en esos casos...
			if ((_outTemp.size() == 0)) {
				if (okHttpClient != null) {
					_postData = new OkHTTPClient.RequestBuilder(template);
					okHttpClient.setRequest(_postData);
					inputStream = okHttpClient.getStreamResponse();
				} else {
					inputStream = new HTTPClient(template).setSSLSocketFactory(sslSocketFactory).getStreamResponse();
				}
				_outTemp = new ByteArrayOutputStream();
				FileUtils.write(_outTemp, inputStream);
				decodedString = Base64.decode(_outTemp.toByteArray(), Base64.DEFAULT);
			}
			// If the body is still empty after the retry, nothing is written and the method
			// returns null.
			if (_outTemp.size() > 0)
				fileResponse = FileUtils.writeDownloadFile(sFileName, sExtension, new ByteArrayInputStream(decodedString), m_context, "Document Seg.Social");
		} catch (Exception e) {
			e.printStackTrace();
			myActivity.runOnUiThread(() -> Toast.makeText(m_context, e.getMessage(), Toast.LENGTH_LONG).show());
		}
		inputStream.close();
		if (fileResponse == null) return null;
		Thread.sleep(1500);

		// Now copy from APP Private to WidgetDNIe\Descargados...
		File _sWidgetDNIeDir = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);
		File finalParentdir = new File(_sWidgetDNIeDir, "Descargados");
		if (!finalParentdir.exists())
			finalParentdir.mkdir();
		// This path has no extension. It is appended here, and the copy picks a "(n)" name if the
		// file already exists and returns the path actually written.
		final String finalFileName = new File(_sWidgetDNIeDir + "/Descargados", sFileName).getPath();
		final String movedFileName = MoveFileSource2DestAEAT(fileResponse.getAbsolutePath(), finalFileName + "." + sExtension);
		// Each call creates a new "temp*.ext" file in the app-specific external Downloads folder.
		// This is the file the task exposes through FileProvider.
		fileResponse = File.createTempFile("temp", "." + sExtension, m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
		try (InputStream in = new FileInputStream(new File(movedFileName));
				OutputStream out = new FileOutputStream(fileResponse)) {
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
		return fileResponse;
	}

	/**
	 * doInBackground fetches the file off the UI thread, and onPostExecute runs on the UI thread
	 * to clear the download flag and launch a viewer. sFilename carries no extension.
	 */
	public class MyDownloadingTask extends AsyncTask<Void, Void, Void> {
		private final String sDownloadingUrl;
		private final String sFilename;
		private File dwnlTemporalFile;

		private MyDownloadingTask(String url, String sFilename) {
			this.sDownloadingUrl = url;
			this.sFilename = sFilename;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... params) {
			return downloadInBackground();
		}

		@Override
		public void onPostExecute(Void result) {
			onDownloadFinished();
		}


		/**
		 * Any failure leaves dwnlTemporalFile null, so onDownloadFinished only clears the flag.
		 */
		public Void downloadInBackground() {
			try {
				dwnlTemporalFile = downloadFileFor(ServsSegSocial_2022_WV.this, sFilename, "pdf", sDownloadingUrl);
			} catch (Exception e) {
				e.printStackTrace();
				dwnlTemporalFile = null;
			}
			return null;
		}

		public void onDownloadFinished()  {
			// Cleared before the null check, so a failed download does not block later ones.
			setDownloading(ServsSegSocial_2022_WV.this, false);
			if (dwnlTemporalFile == null) return;
			// FileProvider only grants this if the authority matches a declared provider whose
			// paths cover the app's external files folder; otherwise getUriForFile throws.
			Uri sourceUri = FileProvider.getUriForFile(m_context, "com.torsanor.fileprovider", dwnlTemporalFile);
			Intent viewDoc = new Intent(Intent.ACTION_VIEW, sourceUri);
			viewDoc.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				// Without an app that can show the document, the error is only logged.
				m_context.startActivity(viewDoc);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "onDownloadFinished: " + e.getMessage());
			}
		}
	}

	/**
	 * Copies sFileSource to sFileName.sFileExt, choosing a "(n)" name if that file exists, and
	 * deletes the source when bDeleteOrig is set. If deletion fails it throws with the
	 * result_nok_description text. It does nothing when the source is missing.
	 */
	private void MoveFileSource2Dest(String sFileSource, String sFileName, String sFileExt, boolean bDeleteOrig)  throws Exception {
		File fLocalCopy = new File(sFileSource);
		if (fLocalCopy.exists()) {
			File fDestPath = new File(sFileName + "." + sFileExt);
			if (fDestPath.exists()) {
				String s2FileName = sFileName;
				boolean bDupName = true;
				int iFileCounter = 0;
				while (bDupName) {
					iFileCounter = iFileCounter + 1;
					// Anything from the first "(" onward is cut before adding the next counter, so
					// "Informe(1)" becomes "Informe(2)" and a base name "A(b)" becomes "A(1)".
					if (s2FileName.contains("("))
						s2FileName = s2FileName.substring(0, s2FileName.indexOf("("));
					s2FileName= s2FileName + "(" + iFileCounter + ")";
					fDestPath = new File(s2FileName + "." + sFileExt);
	        		if (!fDestPath.exists())
	        			bDupName = false;
				}
			}
			InputStream in = new FileInputStream(fLocalCopy);
			OutputStream out = new FileOutputStream(fDestPath);
		    // Transfer bytes from in to out
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
		    in.close();
		    out.close();
		    if (bDeleteOrig)
		    	if (!fLocalCopy.delete())
		    		throw new Exception(m_context.getString(R.string.result_nok_description));

		}		
	}
	
	/**
	 * Returns only a file name, not a path, that is free in the public Downloads folder. sFileName
	 * must contain a "." because its extension is split at the last one. Example: "Doc.pdf" taken
	 * gives "Doc(1).pdf".
	 */
	private String	getUniqueFilename( String sFileName) {
		final String sExtension = sFileName.substring(sFileName.lastIndexOf("."));
		String sFilePath = sFileName.substring(0, sFileName.lastIndexOf("."));
		File fDestPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ "/"+sFileName);
		if (fDestPath.exists()) {
			String s2FileName = sFilePath;
			boolean bDupName = true;
			int iFileCounter = 0;
			while (bDupName) {
				iFileCounter = iFileCounter + 1;
				if (s2FileName.contains("("))
					s2FileName = s2FileName.substring(0, s2FileName.indexOf("("));
				s2FileName= s2FileName + "(" + iFileCounter + ")";
				fDestPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+s2FileName+sExtension);
				if (!fDestPath.exists())
					bDupName = false;
			}
			sFilePath = s2FileName;
		}
		return sFilePath + sExtension;
	}
	
	/**
	 * Copies the source and keeps it, returning the path actually written. If the source is
	 * missing it copies nothing and returns sFileDestination unchanged.
	 */
	private String MoveFileSource2DestAEAT(String sFileSource, String sFileDestination) throws Exception {
		try {
			File fLocalCopy = new File(sFileSource);
			if (fLocalCopy.exists()) {
				File fDestPath = new File(sFileDestination);
				String sExtension = "";
				if (fDestPath.exists()) {
					// The extension is split off only when the target exists, so
					// "/d/Descargados/VidaLaboral_X.pdf" becomes
					// "/d/Descargados/VidaLaboral_X(1).pdf".
					sExtension = sFileDestination.substring(sFileDestination.lastIndexOf("."));
					String s2FileName = sFileDestination.substring(0, sFileDestination.lastIndexOf("."));
					boolean bDupName = true;
					int iFileCounter = 0;
					while (bDupName) {
						iFileCounter = iFileCounter + 1;
						if (s2FileName.contains("("))
							s2FileName = s2FileName.substring(0, s2FileName.indexOf("("));
						s2FileName = s2FileName + "(" + iFileCounter + ")";
						fDestPath = new File(s2FileName + sExtension);
						if (!fDestPath.exists())
							bDupName = false;
					}
				}
				String sNewFilePath = fDestPath.getAbsolutePath();
				try (InputStream in = new FileInputStream(fLocalCopy);
						OutputStream out = new FileOutputStream(fDestPath)) {
					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				}
				return sNewFilePath;
			}
			return sFileDestination;
		} catch (Exception e) {
			// Printed and rethrown, so DescargarFichero's caller sees the copy failure.
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Builds a private "Descargados" path from the temporary file's name by cutting out the text
	 * between startText and endText. It copies the same-named file from public Downloads there,
	 * then copies that into a new temporary PDF, which it returns. Both texts must appear, in that
	 * order, in the path.
	 */
	private File DownloadAndOpenFile(final File fTemporalFile, String startText, String endText) throws Exception {
		File _sWidgetDNIeDir = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);
		final File finalParentdir = new File(_sWidgetDNIeDir, "Descargados");
		if (!finalParentdir.exists())
			finalParentdir.mkdir();
		final String finalFileName = new File(_sWidgetDNIeDir + "/Descargados", fTemporalFile.getName()).getPath();
		// Example: for "…/Doc_XYZ_B.pdf" with "Doc_" and "_B", iInicio points at X and iFinal at
		// Z, giving "…/Doc_Z_B.pdf"; the character just before endText is kept.
		int iInicio = finalFileName.indexOf(startText)+startText.length();
		int iFinal = finalFileName.indexOf(endText, iInicio) - 1;
		String sLocalFile = finalFileName.substring(0, iInicio) + finalFileName.substring(iFinal);
		sLocalFile = MoveFileSource2DestAEAT(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ "/"+fTemporalFile.getName(), sLocalFile);
		File sourceFile = File.createTempFile("temp", ".pdf", m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
		// Copy Data
		try (InputStream in = new FileInputStream(new File(sLocalFile));
				OutputStream out = new FileOutputStream(sourceFile)) {
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
		return sourceFile;
	}

	/**
	 * Fills the full name as "surname name" and the document number from DG1's optional data. Any
	 * read failure returns false, which serviceConection turns into a read-error exception.
	 */
	private boolean RecuperarDatosDG() {
		DG1_Dnie _myDG1;
		try {
			_myDG1 = mrtdCard.getDataGroup1();
	
			// Apellidos y Nombre 
			sData_NOMBRECOMPLETO = _myDG1.getSurname()  + " " + _myDG1.getName() ;
			// DNI
			sData_NUMDOCUMENTO = _myDG1.getOptData();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}


	public static Dialog getProgressDialog() {
		return progressDialog;
	}

	/**
	 * Static setters here return the value they were given.
	 */
	public static Dialog setProgressDialog(Dialog progressDialog) {
		ServsSegSocial_2022_WV.progressDialog = progressDialog;
		return progressDialog;
	}

	/**
	 * Static accessors take the instance explicitly; the anonymous client, the runnables and the
	 * task reach instance state through them.
	 */
	public static Typeface getFontTypeBold(ServsSegSocial_2022_WV servsSegSocial2022WV) {
		return servsSegSocial2022WV.mFontTypeBold;
	}

	public static WebView getWebView(ServsSegSocial_2022_WV servsSegSocial2022WV) {
		return servsSegSocial2022WV.webView;
	}

	public static WebView setWebView(ServsSegSocial_2022_WV servsSegSocial2022WV, WebView webView) {
		servsSegSocial2022WV.webView = webView;
		return webView;
	}

	public static Typeface setFontTypeBold(ServsSegSocial_2022_WV servsSegSocial2022WV, Typeface fontTypeBold) {
		servsSegSocial2022WV.mFontTypeBold = fontTypeBold;
		return fontTypeBold;
	}

	public static boolean isRedirected(ServsSegSocial_2022_WV servsSegSocial2022WV) {
		return servsSegSocial2022WV.bRedirected;
	}

	public static boolean setRedirected(ServsSegSocial_2022_WV servsSegSocial2022WV, boolean bRedirected) {
		servsSegSocial2022WV.bRedirected = bRedirected;
		return bRedirected;
	}

	/**
	 * Lets MyDownloadingTask call the private DescargarFichero for the given instance.
	 */
	public static File downloadFileFor(ServsSegSocial_2022_WV servsSegSocial2022WV, String sFileName, String sExtension, String url) throws Exception {
		return servsSegSocial2022WV.DescargarFichero(sFileName, sExtension, url);
	}

	public static Typeface getFontType(ServsSegSocial_2022_WV servsSegSocial2022WV) {
		return servsSegSocial2022WV.mFontType;
	}

	public static Typeface setFontType(ServsSegSocial_2022_WV servsSegSocial2022WV, Typeface fontType) {
		servsSegSocial2022WV.mFontType = fontType;
		return fontType;
	}

	public static String getTextoProcessDlg(ServsSegSocial_2022_WV servsSegSocial2022WV) {
		return servsSegSocial2022WV.textoProcessDlg;
	}

	public static String setTextoProcessDlg(ServsSegSocial_2022_WV servsSegSocial2022WV, String textoProcessDlg) {
		servsSegSocial2022WV.textoProcessDlg = textoProcessDlg;
		return textoProcessDlg;
	}

	public static boolean isDownloading(ServsSegSocial_2022_WV servsSegSocial2022WV) {
		return servsSegSocial2022WV.bDownloading;
	}

	public static boolean setDownloading(ServsSegSocial_2022_WV servsSegSocial2022WV, boolean bDownloading) {
		servsSegSocial2022WV.bDownloading = bDownloading;
		return bDownloading;
	}

	public static WebViewClient getGlobalWB() {
		return globalWB;
	}

	public static WebViewClient setGlobalWB(WebViewClient globalWB) {
		ServsSegSocial_2022_WV.globalWB = globalWB;
		return globalWB;
	}

	public static Runnable getUpdateStatus(ServsSegSocial_2022_WV servsSegSocial2022WV) {
		return servsSegSocial2022WV.updateStatus;
	}

	/**
	 * Pass-through to getUniqueFilename, which checks the public Downloads folder.
	 */
	public static String getUniqueFilenameFor(ServsSegSocial_2022_WV servsSegSocial2022WV, String sFileName) {
		return servsSegSocial2022WV.getUniqueFilename(sFileName);
	}

	public static Runnable getCloseDialog(ServsSegSocial_2022_WV servsSegSocial2022WV) {
		return servsSegSocial2022WV.closeDialog;
	}

	/**
	 * Returns true once the WebView launch has been queued; it does not wait for any page. Each
	 * failure type is rethrown as the same type with a user message, which is also stored in
	 * _htmlContent. A SignatureException comes back as an SSLHandshakeException.
	 */
	public boolean serviceConection(boolean bResetAppVars) throws Exception {
		try {
			// TorsaNor.bSwCertInUse picks the source of the identity data: the card's DG1 or the
			// software certificate.
			if (!TorsaNor.bSwCertInUse) { // No software Cert
				if (!RecuperarDatosDG())
					throw new Exception(m_context.getString(R.string.result_nok_readerror));
			} 
			if (TorsaNor.bSwCertInUse) { // Software Cert
				if (!RecuperarDatosSW())
					throw new Exception(m_context.getString(R.string.result_nok_readerror));
			}
			// Stored cookies are deleted only when bResetAppVars is false. Cookie handling is then
			// switched to this service in every case.
			if (!bResetAppVars)
				WidgetDNIeMainActivity._cookiePolicy.deleteCookies(WidgetDNIeMainActivity._cookieManager.getCookieStore());
			WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_SEGSOCIAL");
			LaunchGlobalWBClient();
		} catch (java.security.cert.CertificateExpiredException e) {
			_htmlContent = m_context.getString(R.string.result_nok_cert_expired);
			throw new java.security.cert.CertificateExpiredException(_htmlContent);
		} catch (java.security.SignatureException | SSLHandshakeException e) {
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException(_htmlContent);
		} catch (java.net.UnknownHostException e) {
			_htmlContent = "No se ha podido conectar con el servidor. Aseg\u00farese de que est\u00e1 conectado a Internet.";
			throw new UnknownHostException(_htmlContent);
		} catch (SSLPeerUnverifiedException e) {
			_htmlContent = "Error en la conexi\u00f3n SSL.\nEl certificado del servidor no es v\u00e1lido. ";
			throw new SSLPeerUnverifiedException(_htmlContent);
		} catch (java.net.SocketTimeoutException e) {
			_htmlContent = "Error en la conexi\u00f3n con el servidor.\nSe ha superado el tiempo de respuesta.";
			throw new SocketTimeoutException(_htmlContent);
		} catch (Exception e) {
			// A generic failure gets its own message appended, or a fixed SSL text when the
			// message is null.
			_htmlContent = "Error en la conexi\u00f3n con el servidor."+((e.getMessage() != null)?"\n" + e.getMessage():
					"No se ha podido realizar la conexi\u00f3n SSL.");
			throw new Exception(_htmlContent);
		}
		return true;
	}

}
