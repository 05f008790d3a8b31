/*
 * Opens a municipal web portal in an Android WebView, signing in with the card's data group or a
 * software certificate, and fetches the portal's HTTPS resources through the app's own HTTPClient
 * instead of the WebView. serviceConection reads the citizen data, sets the site cookie policy and
 * calls LaunchGlobalWBClient, which builds or reuses a WebViewClient stored in the application
 * object per service code and hands it on. doShowSelectionDialog does the same inside its own
 * full-screen dialog and blocks the calling thread until the back button wakes it. Both clients
 * answer client-certificate requests and rewrite JavaScript, AJAX and HTML responses through the
 * nested Ajax and Post helpers, which return results as Response objects. The progress dialog, the
 * client and the load-error flag are static, so every instance shares them.
 */
package com.torsanor.servicios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.widget.menuactions.AytoFuenlabradaOpenWebViewExt;

import com.torsanor.TorsaNor;
import com.torsanor.FileUtils;
import com.torsanor.Fragment03_DNIeReaderOperations;
import com.torsanor.Fragment05_MyWebView_Ext;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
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
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Element;

/**
 * Extends Servicio_AGE, which supplies m_context, myActivity, sslSocketFactory, keyStore,
 * mrtdCard, _htmlContent and the citizen data fields that this class fills in.
 */
public class ServsAytoFuenlabrada_WV extends Servicio_AGE {
	/**
	 * Always null; passed as the parent to LayoutInflater.inflate so the dialog layout is inflated
	 * without being attached to a parent.
	 */
	private final ViewGroup nullView = null;
	private Dialog myMainWBDialog=null;
	private Typeface mFontType;
	private Typeface mFontTypeBold;
	/**
	 * Static, so a failure in one instance is seen by all of them. It is set true when building a
	 * client throws, and doShowSelectionDialog checks it after waking to drop the stored client
	 * and report an expired session.
	 */
	private static boolean bLoadError;
	private boolean bDownloading=false;
	private static final String TAG = "AytoFuenlabrada_WV";
	/**
	 * Text that updateStatus writes into the progress dialog's second label; callers set it just
	 * before posting updateStatus.
	 */
	private String textoProcessDlg;
	/**
	 * Shared by all instances and by the static accessors below. It is recreated at the start of
	 * each launch and created lazily again in onPageStarted if it was nulled.
	 */
	private static Dialog progressDialog;
	/**
	 * Assigned only by doShowSelectionDialog from its inflated layout; the Volver button and the
	 * key listener step back through its history.
	 */
	private WebView webView;
	/**
	 * The client in use, mirrored into the application object under the service code so that a
	 * later launch reuses the client that already proceeded with the certificate.
	 */
	private static WebViewClient globalWB;

	/**
	 * Casts the context to Activity, so callers must pass an Activity; any other Context makes the
	 * constructor throw ClassCastException.
	 */
	public ServsAytoFuenlabrada_WV(SSLSocketFactory sslSocketFactory, Context context, KeyStore keystore, MrtdCard mrtdCard) {
		this.sslSocketFactory = sslSocketFactory;
		this.m_context = context;
		this.keyStore = keystore;
		myActivity = (Activity) m_context;
		this.mrtdCard = mrtdCard;	}

	/**
	 * Same as the other constructor except that keyStore is left as inherited; the same Activity
	 * cast applies.
	 */
	public ServsAytoFuenlabrada_WV(SSLSocketFactory sslSocketFactory, Context context, MrtdCard mrtdCard) {
		this.sslSocketFactory = sslSocketFactory;

		this.m_context = context;
		myActivity = (Activity) m_context;
		this.mrtdCard = mrtdCard;
	}

	/**
	 * Must be posted on a Handler bound to the UI thread. On first show it makes the shared dialog
	 * full-screen and styles both labels, then it sets the message to textoProcessDlg, so that
	 * field must be set before posting.
	 */
	private final Runnable updateStatus=new Runnable() {
		public void run()
		{
			try{
				if (progressDialog==null) {
					progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
				}
				// Layout, fonts and default text are applied only when the dialog is not yet
				// visible; later posts only replace the message text.
				if (!progressDialog.isShowing()) {
					progressDialog.show();
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setContentView(R.layout.progressdialog);
					// getWindow can return null, in which case the full-screen layout is skipped
					// and the dialog keeps its default size.
					if (progressDialog.getWindow()!=null)
						progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
					((TextView)progressDialog.findViewById(R.id.textView0)).setTypeface(mFontTypeBold);
					((TextView)progressDialog.findViewById(R.id.textView1)).setTypeface(mFontType);
					((TextView)progressDialog.findViewById(R.id.textView1)).setText(m_context.getString(R.string.process_msg_web_red));
				}
				if(progressDialog!=null){
					final TextView tw=progressDialog.findViewById(R.id.textView1);
					if(tw!=null) tw.setText(textoProcessDlg);
				}
			} catch(Exception e) {
				Log.e(TAG, "updateStatus: " + e.getMessage());
			}
		}
	};

	/**
	 * Dismisses but keeps the dialog object, so a later updateStatus can show the same dialog
	 * again.
	 */
	private final Runnable closeDialog=new Runnable() {
		@Override
		public void run() {
			if (progressDialog!=null) {
				progressDialog.dismiss();
			}
		}
    };
	
	/**
	 * Casts myActivity to WidgetDNIeMainActivity; a wrong activity type or any other failure is
	 * printed and swallowed.
	 */
	private final Runnable launchNavigationFragment = new Runnable() {
        @Override
        public void run() {
            try {
            	((WidgetDNIeMainActivity) myActivity).ShowWebContentExtended();
            } 
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    

    /**
     * Returns true once the client launch has been posted to the UI thread, without waiting for
     * any page to load. Each failure sets _htmlContent to a user message and is rethrown as an
     * exception of a matching type, so a caller can branch on the type and still show
     * _htmlContent.
     */
    public boolean serviceConection(boolean bReaderMode) throws Exception {

		try {

			// bSwCertInUse chooses the data source: false reads DG1 from the card, true calls
			// RecuperarDatosSW. Either returning false becomes the read-error exception, which the
			// generic catch below wraps again.
			if(!TorsaNor.bSwCertInUse) { //Usamos el modo DNI Multicard
            	if (!ServsAytoFuenlabrada_WV.this.RecuperarDatosDG()) {
					throw new Exception(m_context.getString(R.string.result_nok_readerror));
				}
			} 
			else { //Usamos certificado de Software
				if (!RecuperarDatosSW()) {
					throw new Exception(m_context.getString(R.string.result_nok_readerror));
				}
			}

            //Política de cookies propia del sitio
            WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_FUENLABRADA");

            // Only posts a Runnable to the UI thread, so the return below runs before the WebView
            // has loaded anything.
            LaunchGlobalWBClient();

            return true;
        }
		catch (java.security.cert.CertificateExpiredException certificateExpiredException) {
		    _htmlContent = m_context.getString(R.string.result_nok_cert_expired);
			throw new CertificateExpiredException(_htmlContent);
		}
		catch (java.security.SignatureException signatureException) {
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException(_htmlContent);
		}
		catch (javax.net.ssl.SSLHandshakeException sslHandshakeException) {
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException(_htmlContent);
		}
		catch (UnknownHostException unexpectedConnectionError) {
			_htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
			throw new UnknownHostException(_htmlContent);
		}
		catch (javax.net.ssl.SSLPeerUnverifiedException sslPeerUnverifiedException) {
			_htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
			throw new SSLPeerUnverifiedException(_htmlContent);
		}
		catch (SocketTimeoutException sEx) {
			_htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
			throw new SocketTimeoutException(_htmlContent);
		}
		catch (Exception e) {
			_htmlContent = new StringBuilder("Error en la conexión con el servidor.")
				.append(e.getMessage() != null ?
						"\n" + e.getMessage()
						: "No se ha podido realizar la conexión SSL.").toString();
			throw new Exception(_htmlContent);
		}
    }
    
    /**
     * The lock is held only while posting the Runnable; the Runnable itself runs later on the UI
     * thread outside the lock.
     */
    private void LaunchGlobalWBClient() {
    	synchronized (this) {
      	myActivity.runOnUiThread(new Runnable() {
                
      		@SuppressWarnings("deprecation")
			public void run() {
				// Replaces the shared progress dialog with a fresh, unshown one; onPageStarted
				// later shows it through updateStatus.
				progressDialog=new Dialog(m_context, R.style.Theme_TransparentBlack);
				// Created on the UI thread, so updateStatus and closeDialog posted to it run there
				// in the order they were posted.
				final Handler h = new Handler();
        		try{
					bLoadError=false;
          		    bDownloading=false;
                   
					// Loaded before any page starts, because updateStatus styles the dialog labels
					// with these two fields.
					mFontTypeBold = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-ExtraBold.ttf");
					mFontType = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf");
            
					// Reuses the client stored for this service code; a new client is built only
					// when none is stored, for example after a signature failure cleared it.
					globalWB=((MyAppWidgetDNIe)m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_AYTO_FUENLABRADA);
					if (globalWB==null) {
						globalWB = new WebViewClient() {
							@Override
                    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    			view.loadUrl(url);
                    			return true;
                    		}
							@Override
                            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
								try {
									// The certificate is offered only when isHostIn accepts the
									// requesting host against the portal suffix; other hosts, and
									// any exception while proceeding, get the request cancelled.
									if (!isHostIn(request.getHost(), ".ayto-fuenlabrada.es")) {
										request.cancel();
										return;
									}
									// Proceeds with the private key and chain held by the
									// application object, then stores this client so the next
									// launch reuses it.
									request.proceed(((MyAppWidgetDNIe) m_context.getApplicationContext()).getPrivateKey(), ((MyAppWidgetDNIe) m_context.getApplicationContext()).getCertificateChain());
									//Guardamos este cliente como WebViewClient global
									((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(this, WidgetDNIeMainActivity.SERVICIO_AYTO_FUENLABRADA);
								} catch (Exception e) {
									e.printStackTrace();
									request.cancel();
								}

							}
							@Override
                        	public void onLoadResource(WebView view, String url) {
                    		}
							@Override
                        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
			                    if (progressDialog==null) {
			                        progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
                        		}
			                    if (!progressDialog.isShowing()) {
			                        textoProcessDlg=m_context.getString(R.string.process_msg_web_red);
			                        h.post(updateStatus);
			                    }
			                }
			
							@Override
							public void onPageFinished(WebView view, String url) {
								// After each finished page the query type is reset to 1264, which
								// doShowSelectionDialog's switch handles in its default branch.
								Log.d(this.getClass().toString(), "Finished " + url);

								((MyAppWidgetDNIe)m_context.getApplicationContext()).getTipoConsulta();

								//Resetamos el tipo de consulta del servicio
								((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(1264);

								// Dismisses at once and also posts closeDialog; because the
								// Handler runs posts in order, an updateStatus still queued from
								// onPageStarted runs first and is then closed.
								if (progressDialog!=null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								h.post(closeDialog);
                            super.onPageFinished(view, url);
                        }
                        
						@Override
                    	public void onReceivedError(final WebView webView, WebResourceRequest request, WebResourceError error) {
							Log.e(TAG, "onReceivedError: "+error.getDescription()+","+error.getErrorCode());
				        	
				        	// A client-auth signature failure drops the stored client, so the next
				        	// launch builds a fresh one instead of reusing this one.
				        	if ((error.getDescription().toString().contains("ERR_SSL_CLIENT_AUTH_SIGNATURE_FAILED")))
				        	{
                                ((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(null, WidgetDNIeMainActivity.SERVICIO_AYTO_FUENLABRADA);
				        	}
				        	
							super.onReceivedError(webView, request, error);
						}
                        
						@Override
						public void onReceivedHttpError(final WebView view, WebResourceRequest request, final WebResourceResponse errorResponse) {
							Log.e(TAG, "onReceived Http Error!");
							super.onReceivedHttpError(view, request, errorResponse);
						}

						@Override
						public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                            // Requests whose URL has no query and contains gforms go straight to
                            // the WebView's own loading.
                            if (request.getUrl().toString()!=null){
                                if(request.getUrl().getQuery()==null){
                                    if (request.getUrl().toString().contains("gforms")){
                                        return super.shouldInterceptRequest(view, request);
                                    }
                                }
                            }

							// Other hosts are left to the WebView too, which gives them no certificate.
							if (request.getUrl().getScheme().equalsIgnoreCase("http")
									|| !isHostIn(request.getUrl().getHost(), ".ayto-fuenlabrada.es")) {
								return super.shouldInterceptRequest(view, request);
							}

							// From here on, each HTTPS request to the portal host is fetched by
							// HTTPClient and handed back as a WebResourceResponse, so the WebView
							// itself never contacts the server for it.
							InputStream stream = null;
							String uri = request.getUrl().toString();
							String decodedUri = uri;
							String contentType = null;

							try {
								// decodedUri is used for matching and fetching; the raw URL string
								// is kept for the download check and for injectCustomPost.
								decodedUri = URLDecoder.decode(uri, StandardCharsets.UTF_8.toString());
								String encoding = StandardCharsets.UTF_8.displayName();
								// The first type in the Accept header becomes the fallback content
								// type; for example "text/html,application/xhtml+xml" gives
								// "text/html".
								contentType = request.getRequestHeaders().get("Accept");
								if (contentType != null && contentType.contains(",")) {
									contentType = contentType.substring(0, contentType.indexOf(","));
								}

								HTTPClient myHTTPClient = null;

								// Only these two named scripts are rewritten by
								// Ajax.openInjectedStream; other scripts go on to the remaining
								// checks and the plain fetch.
								if (Ajax.isJavaScriptUri(request.getUrl()) && (decodedUri.contains("sw_grid.js") || decodedUri.contains("sw_treeview.js"))) {
									myHTTPClient = new HTTPClient(decodedUri, request.getMethod());
									InputStream is = Ajax.openInjectedStream(sslSocketFactory, myHTTPClient, request);
									if (is != null) {
										stream = is;
									}
								} else if (Ajax.isAjax(decodedUri)) {
									// Ajax responses carry text/xml from Ajax.getResponse, and
									// that type survives below because the Content-Type override
									// skips Ajax URLs.
									Response ajaxResponse = Ajax.fetchResponse(request);
									if (ajaxResponse != null) {
										stream = ajaxResponse.stream;
										contentType = ajaxResponse.contentType;
										myHTTPClient = ajaxResponse.client;
									}
								} else if (Post.isCustomPostRequest(decodedUri)) {
									Response response = Post.getPostResponse(decodedUri, request.getRequestHeaders(), sslSocketFactory);
									if (response != null) {
										stream = response.stream;
										myHTTPClient = response.client;
									}
								}

								// When no branch created a client, the request is sent with the
								// WebView's own method and headers through the shared
								// SSLSocketFactory.
								if (myHTTPClient == null) {
									myHTTPClient = new HTTPClient(decodedUri, request.getMethod());
									stream = myHTTPClient.setSSLSocketFactory(sslSocketFactory)
											.setRequestProperties(request.getRequestHeaders())
											.getStreamResponse();
								}

								if (stream != null) {

									Map<String, List<String>> responseHeaders = myHTTPClient.getResponseHeaders();

									List<String> contentTypeValue = responseHeaders.get("Content-Type");
									// Charset comes from the response Content-Type: "text/html;
									// charset=ISO-8859-1; x" is cut to "charset=ISO-8859-1; x",
									// and the text up to the next ";" gives "ISO-8859-1". With no
									// later ";" the rest of the header is used, and with no
									// charset UTF-8 stays.
									if (contentTypeValue != null && contentTypeValue.get(0).contains("charset=")) {
										String headerCharset = "charset=";

										String charset = contentTypeValue.get(0).substring(contentTypeValue.get(0).indexOf(headerCharset));
										int end = charset.indexOf(";");
										encoding = charset.substring(headerCharset.length(), end == -1 ? charset.length() : end);
									}

									// For non-Ajax URLs the response type without its parameters
									// replaces the Accept-based guess; "text/html; charset=UTF-8"
									// becomes "text/html".
									List<String> accept = responseHeaders.get("Content-Type");
									if (accept != null && !Ajax.isAjax(decodedUri)) {
										contentType = accept.get(0);
										if (contentType.indexOf(";") != -1) {
											contentType = contentType.substring(0, contentType.indexOf(";")).trim();
										}
									}

									// HTML pages go through Post.injectCustomPost, which turns
									// POST forms into GET forms carrying the marker that
									// Post.isCustomPostRequest detects on the next request.
									if (contentType != null && Post.isHtml(contentType)) {
										stream = Post.injectCustomPost(stream, encoding, m_context, sslSocketFactory, request.getUrl().toString());
									}
								}

								// A null return hands the request back to the WebView's default
								// loading.
								if (stream == null) {
									return null;
								} else {
									// URLs containing descarga are saved as a PDF in the public
									// Downloads folder, under a name from resolveUniqueFilename
									// that does not overwrite an existing file, and offered to an
									// external viewer.
									if (request.getUrl().toString().contains("descarga")) { //PDF
										String fileName = resolveUniqueFilename(ServsAytoFuenlabrada_WV.this, "Solicitud_AytoFuenlabrada.pdf");
										try {
											File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
											FileUtils.writeFile(file, stream);

											// The authority must match a configured FileProvider,
											// otherwise getUriForFile throws and the catch below
											// only prints the error, so no viewer opens.
											String authority = "com.torsanor.fileprovider";
											Uri contentUri = FileProvider.getUriForFile(m_context, authority, file);

											if (progressDialog != null) {
												if (progressDialog.isShowing()) {
													textoProcessDlg = "Fichero descargado";
													h.post(updateStatus);
													progressDialog.dismiss();
												}
											}

											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setDataAndType(contentUri, "application/pdf");

											// Grants read and write on the content URI to every
											// activity that can handle this view intent before it
											// is started.
											List<ResolveInfo> resInfoList = m_context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
											for (ResolveInfo resolveInfo : resInfoList) {
												String packageName = resolveInfo.activityInfo.packageName;
												m_context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
											}
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
											intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
											intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
											m_context.startActivity(intent);

										} catch (Exception e) {
											e.printStackTrace();
										}

										return new WebResourceResponse("application/pdf", null, stream);
									}
									// encoding is either the charset from the response header or
									// the UTF-8 default.
									return new WebResourceResponse(contentType, encoding, stream);
								}
							} catch (IOException e) {
								e.printStackTrace();
								Log.e("URL_MYWEB", decodedUri + " returned null!");
								return null;
							}
						}//shouldInterceptRequest
                    };//globalWB
            	}
            } 
			catch (Exception | Error e) {
				e.printStackTrace();
				bLoadError=true;

				throw new RuntimeException(e);
			}

			//Seteamos el WebViewClient a la variable global
			((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(globalWB, WidgetDNIeMainActivity.SERVICIO_AYTO_FUENLABRADA);

			Fragment05_MyWebView_Ext.newInstance(1264,globalWB);

			// This Runnable is already running on the UI thread, so runOnUiThread runs the
			// handed-over action at once, with this instance as its argument.
			myActivity.runOnUiThread(new AytoFuenlabradaOpenWebViewExt(ServsAytoFuenlabrada_WV.this));
			}//run
		});//runOnUiThread
    	}//synchronized
	}//LaunchGlobalWBClient

	/**
	 * Builds a path under the app-private main folder's Descargados directory and removes the text
	 * between the two marks from it. It then moves the file of the same name from the external
	 * Downloads folder to that path, and returns a new temp .pdf copy made in the external
	 * Downloads folder.
	 */
	private File DownloadAndOpenFile(File file, String sStartMark, String sEndMark) throws Exception {
		File dir = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);
		String path = new File(dir.getAbsolutePath() + "/Descargados", file.getName()).getPath();
		int startIndex = path.indexOf(sStartMark);
		int cutStart = sStartMark.length() + startIndex;
		int cutEnd = path.indexOf(sEndMark, cutStart) - 1;
		//Quitamos del path el tramo entre ambas marcas
		String sDestFile = path.substring(0, cutStart) + path.substring(cutEnd);
		// When the source file is missing, MoveFileSource2Dest returns an empty string and the
		// FileInputStream below throws FileNotFoundException.
		String sMovedFile = MoveFileSource2Dest(m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/"
				+ file.getName(), sDestFile);
		// The returned temp file is a copy; the moved file stays in the private folder.
		File tempFile = File.createTempFile("temp", ".pdf", m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));

		InputStream in = new FileInputStream(new File(sMovedFile));
		OutputStream out = new FileOutputStream(tempFile);
		byte[] buf = new byte[ 1024 ];
		int len;
		while( (len = in.read(buf)) > 0 ) out.write(buf, 0, len);
		in.close();
		out.close();
		return tempFile;
	}

	
	/**
	 * Copies the source to the destination in 1 KB chunks, closes both streams and deletes the
	 * source, returning the final absolute path. It returns "" when the source is missing and
	 * rethrows any failure after printing it.
	 */
	private String MoveFileSource2Dest(String sSrcFile, String sDestFile) throws Exception
	{
			try
			{
				File src = new File (sSrcFile);
				
				if(src.exists())
				{
					File dst;
					String sRetVal;
					dst = new File (sDestFile);
					// When the destination exists, name(1), name(2) and so on are tried until one
					// is free: with a.pdf and a(1).pdf present, "a(1)" exists, the "(" suffix is
					// cut back to "a", and "a(2)" gives a(2).pdf.
					if (dst.exists()) {
						//Si el destino ya existe, buscamos un nombre libre terminado en (número)
						File dst2;
						String sFileSeeker=sDestFile;
						// A destination name without a dot makes lastIndexOf return -1, and
						// substring then throws.
						String myValFileSeeker=sFileSeeker.substring(sFileSeeker.lastIndexOf("."));
						String myFileSeeker;
						boolean bExists=true;
						int myConsecutive=0;
						
						sFileSeeker=sFileSeeker.substring(0, sFileSeeker.lastIndexOf("."));
						
  					    do {
							myConsecutive+=1;

							if (sFileSeeker.contains("(")) {
								sFileSeeker = sFileSeeker.substring(0, sFileSeeker.indexOf("("));

							}
							sFileSeeker += "(" + myConsecutive + ")";
							myFileSeeker = sFileSeeker + myValFileSeeker;
							dst2 = new File(myFileSeeker);

							if (!dst2.exists()) {
    				    		bExists=false;
							}
  					    } while (bExists);
						dst=dst2;
					}
					// The return value is this absolute path, even if a relative destination was
					// passed in.
					sDestFile=dst.getAbsolutePath(); //Ruta final del fichero movido
					
					OutputStream out = new FileOutputStream(dst);
	
		            // Transfer bytes from in to out
		            InputStream in = new FileInputStream(src);
		            byte[] buf = new byte[ 1024 ];
		            int len;
		            while( (len = in.read(buf)) > 0 ) out.write(buf, 0, len);
		            in.close();
		            out.close();
		            // The source is deleted only after both streams close; if the delete fails, an
		            // exception with the generic error text is thrown even though the copy already
		            // exists.
		            boolean bSrcRemoved=src.delete();
		            if (!bSrcRemoved)
		            	throw new Exception(m_context.getString(R.string.result_nok_description));
		            sRetVal=sDestFile;
				    return sRetVal;
				} else return ""; //Indica que NO se ha movido, el origen no existe.
			} catch (Exception e)
			{
				e.printStackTrace();
				throw e;
			}
	}


	/**
	 * Reads DG1 from the card into the inherited fields: full name as "surname name" and document
	 * number from getOptData. Any failure is printed and returned as false, which serviceConection
	 * turns into a read error.
	 */
	private boolean RecuperarDatosDG() {
        try {
	        final DG1_Dnie dg1 = mrtdCard.getDataGroup1();

	    	//Aqui ya tenemos los datos del ciudadano
	    	sData_NOMBRECOMPLETO = dg1.getSurname() + " " + dg1.getName();
	    	sData_NUMDOCUMENTO = dg1.getOptData();

	    	return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


	/**
	 * Shows the portal in its own dialog and blocks the calling thread in wait() until the Volver
	 * button, with no page history left, calls notifyAll. It must not be called on the UI thread:
	 * runOnUiThread would then run the Runnable inline and wait() would block the only thread able
	 * to notify.
	 */
	private boolean doShowSelectionDialog() {
		LayoutInflater li = myActivity.getLayoutInflater();
        
		// The lock is held from posting through wait(); wait() releases it so the button's
		// synchronized notifyAll can run.
		synchronized (this) {
			myActivity.runOnUiThread(new Runnable() {
                
                public void run() {
					progressDialog=new Dialog(m_context, R.style.Theme_TransparentBlack);
                	final Handler h = new Handler();
            			
					try{
                		bLoadError=false;
						bDownloading=false;
            			
                		mFontTypeBold = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-ExtraBold.ttf");
                		mFontType = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf");
            		    		
						// Inflated with a null parent, then set as the whole dialog content below.
						View vWindow=li.inflate(R.layout.paso03_webviewlayout_ext, nullView);
						myMainWBDialog=new Dialog(m_context, R.style.Theme_TransparentBlack);
	        			myMainWBDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						myMainWBDialog.setCancelable(false);
						
						myMainWBDialog.setContentView(vWindow);
						// show is skipped when the activity is finishing; the view lookups below
						// work on the content view either way.
						if (!myActivity.isFinishing()) {
							myMainWBDialog.show();
						}
						
						myMainWBDialog.findViewById(R.id.myLLPortalFuenlabrada).setVisibility(View.VISIBLE);

						// With history, the button steps back; otherwise it wakes the thread
						// waiting below, which then dismisses the dialogs and returns.
						Button btnSalir = (Button) myMainWBDialog.findViewById(R.id.btnVolver);
						btnSalir.setOnClickListener(new View.OnClickListener(){
    			            public void onClick(View v) {
                                if (webView!=null && webView.canGoBack()) {
                                    webView.goBack();
                                } else {
	                                synchronized(ServsAytoFuenlabrada_WV.this) {
                                    ServsAytoFuenlabrada_WV.this.notifyAll();
                                    }
                                }
	    			        }
	    			    });
						
    			       	
                        webView = (WebView) myMainWBDialog.findViewById(R.id.mainwebview);

                        webView.setVisibility(View.VISIBLE);

						//Habilitamos el zoom incorporado y el acceso a contenido
						webView.setInitialScale(1);
						webView.getSettings().setSupportZoom(true);
						webView.getSettings().setBuiltInZoomControls(true);
						webView.getSettings().setJavaScriptEnabled(true);
						webView.getSettings().setUseWideViewPort(true);
						webView.getSettings().setLoadWithOverviewMode(true);
						webView.getSettings().setAllowContentAccess(true);
						webView.getSettings().setAllowFileAccess(true);
						// Pages loaded from file URLs may not read other files or other origins,
						// while content and file access in general stay on.
						webView.getSettings().setAllowFileAccessFromFileURLs(false);
						webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

						//Gestionamos la tecla atrás del WebView
						webView.setOnKeyListener(new View.OnKeyListener() {
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // Every non-down event is consumed, so key-up events for any key
                                // never reach other handlers.
                                if (event.getAction() != KeyEvent.ACTION_DOWN)
                                    return true;

                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    if (webView.canGoBack()) {
										webView.goBack();
									} else {
										// With no history, the activity handles back; only the
										// Volver button wakes the waiting thread.
										myActivity.onBackPressed();
									}

									return true;
								}

								return false;
							}
						});
                   		//SI EXISTE UN WEBVIEW CLIENT GLOBAL UTILIZAMOS ESE
                   		globalWB=((MyAppWidgetDNIe)m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_AYTO_FUENLABRADA);
                   		// Built only when none is stored. Besides the shared fetch logic, this
                   		// client makes the WebView visible on page finish and on HTTP errors, and
                   		// after a failed proceed it prints the error without cancelling the
                   		// request.
                   		if (globalWB==null) {
                   			globalWB = new WebViewClient() {
								@Override
                        		public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        			view.loadUrl(url);
                        			return false;
                        		}

								@Override
								public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
									try {
										if (!isHostIn(request.getHost(), ".ayto-fuenlabrada.es")) {
											request.cancel();
											return;
										}
										request.proceed(((MyAppWidgetDNIe) m_context.getApplicationContext()).getPrivateKey(), ((MyAppWidgetDNIe) m_context.getApplicationContext()).getCertificateChain());
										//Guardamos este cliente como WebViewClient global
										((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(this, WidgetDNIeMainActivity.SERVICIO_AYTO_FUENLABRADA);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onLoadResource(WebView view, String url) {
								}

								@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon) {
				                    if (progressDialog==null) {
				                        progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
                            		}
					                if (!progressDialog.isShowing()) {
										textoProcessDlg=m_context.getString(R.string.process_msg_web_red);
										h.post(updateStatus);
                                    }
                        	}
				
							@Override
                        	public void onPageFinished(WebView view, String url) {
								Log.d(this.getClass().toString(), "Finished " + url);
								webView.setVisibility(View.VISIBLE);

								((MyAppWidgetDNIe)m_context.getApplicationContext()).getTipoConsulta();
								((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(1264);

								if (progressDialog!=null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								h.post(closeDialog);
                                super.onPageFinished(view, url);
                            }
                        
							@Override
                        	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
								Log.e(TAG, "onReceivedError: "+error.getDescription()+","+error.getErrorCode());

								if ((error.getDescription().toString().contains("ERR_SSL_CLIENT_AUTH_SIGNATURE_FAILED")))
								{
									((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(null, WidgetDNIeMainActivity.SERVICIO_AYTO_FUENLABRADA);
								}

								super.onReceivedError(view, request, error);
                            }
                        
						@Override
                        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

							Log.e(TAG, "onReceived Http Error!");

							webView.setVisibility(View.VISIBLE);
                            super.onReceivedHttpError(view, request, errorResponse);
                        }

						@Override
						public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
							if (request.getUrl().toString()!=null) {
								if (request.getUrl().getQuery()==null){
									if(request.getUrl().toString().contains("gforms")){
										return super.shouldInterceptRequest(view, request);
									}
								}
							}

							// Other hosts are left to the WebView too, which gives them no certificate.
							if (request.getUrl().getScheme().equalsIgnoreCase("http")
									|| !isHostIn(request.getUrl().getHost(), ".ayto-fuenlabrada.es")) {
								return super.shouldInterceptRequest(view, request);
							}

							InputStream stream = null;
							String uri = request.getUrl().toString();
							String decodedUri = uri;
							String contentType = null;

							// Same fetch pipeline as the client built in LaunchGlobalWBClient:
							// special handling for scripts, Ajax and converted forms, then a plain
							// fetch, charset detection and HTML rewriting.
							try {
								decodedUri = URLDecoder.decode(uri, StandardCharsets.UTF_8.toString());
								String encoding = StandardCharsets.UTF_8.displayName();
								contentType = request.getRequestHeaders().get("Accept");
								if (contentType.contains(",")) {
									contentType = contentType.substring(0, contentType.indexOf(","));
								}

								HTTPClient myHTTPClient = null;

								if (Ajax.isJavaScriptUri(request.getUrl()) && (decodedUri.contains("sw_grid.js") || decodedUri.contains("sw_treeview.js"))) {
									myHTTPClient = new HTTPClient(decodedUri, request.getMethod());
									InputStream is = Ajax.openInjectedStream(sslSocketFactory, myHTTPClient, request);
									if (is != null) {
										stream = is;
									}
								} else if (Ajax.isAjax(decodedUri)) {
									Response ajaxResponse = Ajax.fetchResponse(request);
									if (ajaxResponse != null) {
										stream = ajaxResponse.stream;
										contentType = ajaxResponse.contentType;
										myHTTPClient = ajaxResponse.client;
									}
								} else if (Post.isCustomPostRequest(decodedUri)) {
									Response response = Post.getPostResponse(decodedUri, request.getRequestHeaders(), sslSocketFactory);
									if (response != null) {
										stream = response.stream;
										myHTTPClient = response.client;
									}
								}

								if (myHTTPClient == null) {
									myHTTPClient = new HTTPClient(decodedUri, request.getMethod());
									stream = myHTTPClient.setSSLSocketFactory(sslSocketFactory)
											.setRequestProperties(request.getRequestHeaders())
											.getStreamResponse();
								}
								if (stream != null) {

									Map<String, List<String>> responseHeaders = myHTTPClient.getResponseHeaders();

									List<String> contentTypeValue = responseHeaders.get("Content-Type");
									if (contentTypeValue != null && contentTypeValue.get(0).contains("charset=")) {
										String headerCharset = "charset=";

										String charset = contentTypeValue.get(0).substring(contentTypeValue.get(0).indexOf(headerCharset));
										int end = charset.indexOf(";");
										encoding = charset.substring(headerCharset.length(), end == -1 ? charset.length() : end);
									}

									List<String> accept = responseHeaders.get("Accept");
									if (accept != null) {
										contentType = accept.get(0);
										if (contentType.indexOf(",") != -1) {
											contentType = contentType.substring(0, contentType.indexOf(","));
										}
									}

									if (Post.isHtml(contentType)) {
										stream = Post.injectCustomPost(stream, encoding, m_context, sslSocketFactory, request.getUrl().toString());
									}
								}

								if (stream == null) {
									return null;
								} else {

									if (request.getUrl().toString().contains("descarga")) { //PDF
										resolveUniqueFilename(ServsAytoFuenlabrada_WV.this, "Solicitud_AytoFuenlabrada.pdf");
										try {
											File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Solicitud_AytoFuenlabrada.pdf");
											FileUtils.writeFile(file, stream);

											String authority = "com.torsanor.fileprovider";
											Uri contentUri = FileProvider.getUriForFile(m_context, authority, file);

											if (progressDialog != null) {
												if (progressDialog.isShowing()) {
													textoProcessDlg = "Fichero descargado";
													h.post(updateStatus);
													progressDialog.dismiss();
												}
											}

											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setDataAndType(contentUri, "application/pdf");

											List<ResolveInfo> resInfoList = m_context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
											for (ResolveInfo resolveInfo : resInfoList) {
												String packageName = resolveInfo.activityInfo.packageName;
												m_context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
											}
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
											intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
											intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
											m_context.startActivity(intent);

										} catch (Exception e) {
											e.printStackTrace();
										}

										return new WebResourceResponse("application/pdf", null, stream);
									}
									return new WebResourceResponse(contentType, encoding, stream);
								}
							} catch
							(IOException e) {
								e.printStackTrace();
								Log.e("URL_MYWEB", decodedUri + " returned null!");
								return null;
							}
						}//shouldInterceptRequest
											
                    }; //globalWB
                   		}
                } 
                catch(Exception | Error e){
					e.printStackTrace();
					bLoadError=true;
					throw new RuntimeException(e);
                }

                //Seteamos el WebViewClient global
                webView.setWebViewClient(globalWB);
                //Almacenamos el WebViewClient
				((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(globalWB, WidgetDNIeMainActivity.SERVICIO_AYTO_FUENLABRADA);
				// Picks the start page from the query-type code 1265 to 1268. Any other code,
				// including the 1264 that onPageFinished stores, dismisses the progress dialog and
				// loads nothing, leaving the main dialog blank until Volver is pressed.
				final String sectionUrl;
				switch (((MyAppWidgetDNIe)m_context.getApplicationContext()).getTipoConsulta()) {
					case 1265: sectionUrl = Fragment03_DNIeReaderOperations.URL_AYTO_FUENLABRADA_SEDE;break;
					case 1266: sectionUrl= Fragment03_DNIeReaderOperations.URL_AYTO_FUENLABRADA_CARPETA;break;
					case 1267: sectionUrl = Fragment03_DNIeReaderOperations.URL_AYTO_FUENLABRADA_PADRON;break;
					case 1268: sectionUrl=Fragment03_DNIeReaderOperations.URL_AYTO_FUENLABRADA_OVT;break;
					default: {
						if ((progressDialog!=null)&&(progressDialog.isShowing())) {
							progressDialog.dismiss();
						}
						return;
					}
				}
				webView.loadUrl(sectionUrl);
            }
            });

            // Runs on the calling thread right after the post; wait() is legal here only because
            // the synchronized block above holds this object's lock.
            try {
                wait();
                // After waking, both dialogs are dismissed and nulled, so the next launch creates
                // new ones.
                if (myMainWBDialog!=null) {
                	myMainWBDialog.dismiss();
					myMainWBDialog=null;
                }
    		    if (progressDialog!=null) {
    		    	progressDialog.dismiss();
    		    	progressDialog=null;
    		    }
				
				// The client remains stored in the application object unless a load error clears
				// it just below.
				if (globalWB!=null) {
					//Solo eliminamos la referencia al WebViewClient
					globalWB=null;
				}
				
				// A load error clears the stored client and is raised as an InterruptedException
				// with the session-expired text, which the catch below turns into a false return.
				if (bLoadError){
					((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(null, WidgetDNIeMainActivity.SERVICIO_AYTO_FUENLABRADA);
					throw new InterruptedException(m_context.getString(R.string.result_nok_sessionexpired));
				}

				return true;
			} catch (InterruptedException e) {
                return false;
			}
		}
    }

	/**
	 * Returns a name that is free in the public Downloads folder: the given name if it is unused,
	 * otherwise base(1), base(2) and so on. With x.pdf and x(1).pdf present, "x(1)" is tried, cut
	 * back to "x", and x(2).pdf is returned. The name must contain a dot.
	 */
	private String getUniqueFilename(String fileName) {
		String myValFileSeeker=fileName.substring(fileName.lastIndexOf("."));
		String baseName=fileName.substring(0, fileName.lastIndexOf("."));

		String candidatePath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;
		File candidateFile=new File(candidatePath);
		if (candidateFile.exists()) {
			boolean bExists=true;
			int myConsecutive=0;
			
			do {
				myConsecutive+=1;
				if (baseName.contains("(")) {
					baseName = baseName.substring(0, baseName.indexOf("("));
				}
				baseName=baseName + "(" + myConsecutive + ")";
				candidatePath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + baseName + myValFileSeeker;
				candidateFile=new File(candidatePath);
				if (!candidateFile.exists()) bExists=false;
			} while (bExists);
		}
		
		return baseName + myValFileSeeker;
	}
	/**
	 * These static accessors take the owning instance so code outside the class can read and set
	 * its private fields; each setter returns the value it stored.
	 */
	public static ViewGroup getNullView(ServsAytoFuenlabrada_WV owner) {
		return owner.nullView;
	}
	public static Dialog getMainWBDialog(ServsAytoFuenlabrada_WV owner) {
		return owner.myMainWBDialog;
	}
	/**
	 * progressDialog, bLoadError and globalWB are static, so their accessors take no owner.
	 */
	public static Dialog getProgressDialog() {
		return progressDialog;
	}
	public static Dialog setProgressDialog(Dialog progressDialog) {
		ServsAytoFuenlabrada_WV.progressDialog = progressDialog;
		return progressDialog;
	}
	public static Dialog setMainWBDialog(ServsAytoFuenlabrada_WV owner, Dialog myMainWBDialog) {
		owner.myMainWBDialog = myMainWBDialog;
		return myMainWBDialog;
	}
	public static WebView getWebView(ServsAytoFuenlabrada_WV owner) {
		return owner.webView;
	}
	public static WebView setWebView(ServsAytoFuenlabrada_WV owner, WebView webView) {
		owner.webView = webView;
		return webView;
	}
	public static Typeface getFontType(ServsAytoFuenlabrada_WV owner) {
		return owner.mFontType;
	}
	public static Typeface getFontTypeBold(ServsAytoFuenlabrada_WV owner) {
		return owner.mFontTypeBold;
	}
	public static Typeface setFontTypeBold(ServsAytoFuenlabrada_WV owner, Typeface mFontTypeBold) {
		owner.mFontTypeBold = mFontTypeBold;
		return mFontTypeBold;
	}
	public static Typeface setFontType(ServsAytoFuenlabrada_WV owner, Typeface mFontType) {
		owner.mFontType = mFontType;
		return mFontType;
	}
	/**
	 * Exposes the private getUniqueFilename to the anonymous clients and to other classes.
	 */
	public static String resolveUniqueFilename(ServsAytoFuenlabrada_WV owner, String file) {
		return owner.getUniqueFilename(file);
	}
	public static boolean setLoadError(boolean bLoadError) {
		ServsAytoFuenlabrada_WV.bLoadError = bLoadError;
		return bLoadError;
	}
	public static boolean setDownloading(ServsAytoFuenlabrada_WV owner, boolean bDownloading) {
		owner.bDownloading = bDownloading;
		return bDownloading;
	}
	public static String getTextoProcessDlg(ServsAytoFuenlabrada_WV owner) {
		return owner.textoProcessDlg;
	}
	public static String setTextoProcessDlg(ServsAytoFuenlabrada_WV owner, String textoProcessDlg) {
		owner.textoProcessDlg = textoProcessDlg;
		return textoProcessDlg;
	}
	public static WebViewClient getGlobalWB() {
		return globalWB;
	}
	public static WebViewClient setGlobalWB(WebViewClient globalWB) {
		ServsAytoFuenlabrada_WV.globalWB = globalWB;
		return globalWB;
	}
	public static Runnable getUpdateStatus(ServsAytoFuenlabrada_WV owner) {
		return owner.updateStatus;
	}
	public static Runnable getCloseDialog(ServsAytoFuenlabrada_WV owner) {
		return owner.closeDialog;
	}

	/**
	 * WebResourceRequest exposes no request body, so the body of a page's AJAX send is carried as
	 * a header instead. injectSendInfo rewrites the scripts to set a Content-Params header holding
	 * the send arguments, and getResponse turns that header back into request parameters.
	 */
	public static class Ajax {
		private static final String CUSTOM_HEADER = "Content-Params";

		/**
		 * Substring that marks a URL as an AJAX call in isAjaxRequest.
		 */
		private static final String AJAX_RELATIVE_URL = "Environment/ajax";
		/**
		 * Script text after which the header call is inserted; the match includes the closing
		 * parenthesis and semicolon.
		 */
		private static final String AJAX_REQUEST_HEADER = "AJAX.REQUEST_HEADER);";
		private static final String AJAX_REQUEST_SEND = "this.ajaxConnection.send(";

		private Ajax() { }

		/**
		 * The public methods only forward to the private implementations below.
		 */
		public static InputStream openInjectedStream(SSLSocketFactory sslSocketFactory, HTTPClient httpClient, WebResourceRequest request) throws IOException {
			return injectSendInfo(sslSocketFactory, httpClient, request);
		}

		public static boolean isAjax(String uri) {
            return isAjaxRequest(uri);
        }

		public static Response fetchResponse(WebResourceRequest request) throws IOException {
            return getResponse(request);
        }

		public static boolean isJavaScriptUri(Uri uri) {
			return isJavaScript(uri);
		}

		/**
		 * Builds the parameters from the Content-Params header, if present, and fetches the URL
		 * with them; the result is always labelled text/xml.
		 */
		private static Response getResponse(WebResourceRequest request) throws IOException {
			String uri = request.getUrl().toString();

			Map<String, String> headers = request.getRequestHeaders();
			HashMap<String, String> params = new HashMap<>();
			String contentParams = headers.get(CUSTOM_HEADER);

			if (contentParams != null) {
				// Line breaks and tabs are removed first because the header value comes from a
				// script expression that may span lines.
				contentParams = contentParams.trim().replace("\n", "").replace("\t", "");
				// The header is removed from the request headers before they are forwarded, so it
				// never reaches the server.
				headers.remove(CUSTOM_HEADER);

				String[] sParams = contentParams.split("&");
				params.clear();
				for (String param : sParams) {
					String[] nameVal = param.split("=");
					// "a=1&b" gives a→1 and b→"". A value containing "=" keeps only the part
					// before its next "="; for example "q=x=y" gives q→x.
					params.put(nameVal[0], nameVal.length > 1 ? nameVal[1] : "");
				}
			}

			HTTPClient myHTTPClient = new HTTPClient(uri, params);
			InputStream stream = myHTTPClient.setRequestProperties(headers).getStreamResponse();

			return new Response(stream, "text/xml", myHTTPClient);
		}

		/**
		 * Downloads the script and reads it as UTF-8. If the header marker is followed somewhere
		 * by a send call, each marker gets a setRequestHeader call inserted that passes the send
		 * call's argument expression as Content-Params.
		 */
		private static InputStream injectSendInfo(SSLSocketFactory sslSocketFactory, HTTPClient httpClient, WebResourceRequest request) throws IOException {
			InputStream result = null;
			String encoding = StandardCharsets.UTF_8.displayName();

			byte[] byteBuffer = ToolBox.streamToByteArray(httpClient.setSSLSocketFactory(sslSocketFactory)
					.setRequestProperties(request.getRequestHeaders()).getStreamResponse());

			// A null buffer leaves the result null, which the caller treats as no stream.
			if (byteBuffer != null) {
				String content = new String(byteBuffer, encoding);

				int index = content.indexOf(AJAX_REQUEST_HEADER);
				if (index != -1 && content.indexOf(AJAX_REQUEST_SEND, index) != -1) {
					while (index != -1) {
						// For "...AJAX.REQUEST_HEADER); ... this.ajaxConnection.send(body);",
						// params points just after "send(" and sendParams is "body". The marker is
						// then replaced by itself followed by a setRequestHeader call passing
						// "Content-Params" and body.
						int params = content.indexOf(AJAX_REQUEST_SEND, index) + AJAX_REQUEST_SEND.length();
						String sendParams = content.substring(params, content.indexOf(");", params)).trim().replace("\n", "").replace("\r", "").replace("\t", "");
						String toAppendSend = content.substring(index, params).replace(AJAX_REQUEST_HEADER, AJAX_REQUEST_HEADER + " this.ajaxConnection.setRequestHeader(\"" + CUSTOM_HEADER + "\"," + sendParams + ");");

						String head = content.substring(0, index);
						String tail = content.substring(params);
						content = head + toAppendSend + tail;
						// Searching from one past the current index skips the marker just handled;
						// the loop ends when no later marker exists.
						index = content.indexOf(AJAX_REQUEST_HEADER, ++index);
					}

					result = new ByteArrayInputStream(content.getBytes(encoding));
				} else {
					// Scripts without the pattern are returned unchanged from the buffered bytes.
					result = new ByteArrayInputStream(byteBuffer);
				}
			}

			return result;
		}

		private static boolean isAjaxRequest(String uri) {
			return uri.contains(AJAX_RELATIVE_URL);
		}

		private static boolean isJavaScript(Uri uri) {
			// True when the last path segment contains ".js" anywhere, so a segment such as
			// app.json matches as well.
			return uri != null && uri.getLastPathSegment() != null && uri.getLastPathSegment().contains(".js");
		}
	}

	/**
	 * Handles form posts that the WebView cannot expose to shouldInterceptRequest.
	 * injectCustomPost turns POST forms into GET forms with an ISPOSTMETHOD=true field, so the
	 * fields arrive in the query string, and getPostResponse hands them to HTTPClient as
	 * parameters.
	 */
	public static class Post {

		/**
		 * A parameter with this name is URL-decoded and appended to the target URL instead of
		 * being sent as a parameter.
		 */
		private static final String CUSTOM_PARAMETER_QUERYSTRING = "QUERYSTRING";
		private static final String CUSTOM_PARAMETER = "ISPOSTMETHOD";

		public static Response getPostResponse(String uri, Map<String, String> headers, SSLSocketFactory sslSocketFactory) throws IOException {
			Response response = null;

			String queryString = uri.replace(CUSTOM_PARAMETER + "=true", "").substring(uri.indexOf("?"));
			String url = uri.substring(0, uri.indexOf("?"));

			HashMap<String, String> parameters = new HashMap<>();
			String[] pairs = queryString.replace("?", "").split("&");

			for (String pair : pairs) {
				String[] nameValue = pair.split("=");
				if (!nameValue[0].isEmpty()) {
					if (nameValue[0].contentEquals(CUSTOM_PARAMETER_QUERYSTRING)) {
						url = url + URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8.toString());
					} else {
						// A pair with no "=" or with more than one "=" gets an empty value.
						parameters.put(nameValue[0], nameValue.length==2?nameValue[1]:"");
					}
				}
			}

			HTTPClient client = new HTTPClient(url, parameters);
			InputStream mStream = client.setSSLSocketFactory(sslSocketFactory).setRequestProperties(headers).getStreamResponse();
			// Labelled text/xml, but for non-Ajax URLs the caller replaces this type with the
			// response Content-Type.
			response = new Response(mStream, "text/xml", client);

			return response;
		}

		/**
		 * Buffers the whole stream; download URLs get the same bytes back unmodified. Otherwise
		 * each form whose method is POST, in any case, becomes GET with a hidden ISPOSTMETHOD=true
		 * input, and the serialized HTML is returned.
		 */
		public static InputStream injectCustomPost(InputStream stream, String encoding, Context context, SSLSocketFactory sslSocketFactory, String uri) throws IOException {
			byte[] bytes = ToolBox.streamToByteArray(stream);

			if (uri.contains("descarga")) {
				return new ByteArrayInputStream(bytes);
			}

			String data = new String(bytes, encoding);

			// Replaces the quoted literal "POST" anywhere in the text, scripts included, before
			// the HTML is parsed.
			data = data.replace("\"POST\"", "\"GET\"");

			HTMLParser htmlParser = new HTMLParser(data, context);
			Element body = htmlParser.getDocument();

			org.jsoup.select.Elements forms = body.getElementsByTag("form");
			for (Element form : forms) {
				if (form.attr("method").equalsIgnoreCase("POST")) {
					form.attr("method", "GET");
					form.appendChild(new Element("input").attr("name", CUSTOM_PARAMETER)
							.attr("type", "hidden")
							.attr("value", "true"));
				}
			}

			// Re-encoded with the same charset used to decode it, which matches the encoding the
			// caller reports in its WebResourceResponse.
			byte[] b = body.html().getBytes(encoding);
			return new ByteArrayInputStream(b);
		}

		public static boolean isCustomPostRequest(String uri) {
			// Any URL containing the marker text is treated as a converted form submission.
			return uri.contains(CUSTOM_PARAMETER);
		}

		public static boolean isHtml(String contentType) {
			// Exact match ignoring case, so parameters such as "; charset=" must be stripped from
			// the type before calling.
			return contentType.equalsIgnoreCase("text/html");
		}
	}

	/**
	 * Bundles a fetched stream, the content type to report and the HTTPClient whose response
	 * headers the caller reads for charset and type; only the nested helpers create it, through
	 * the private constructor.
	 */
	public static class Response {
		public InputStream stream;
		public String contentType;
		public HTTPClient client;

		private Response(InputStream stream, String contentType, HTTPClient client) {
			this.stream = stream;
			this.contentType = contentType;
			this.client = client;
		}
	}
}
