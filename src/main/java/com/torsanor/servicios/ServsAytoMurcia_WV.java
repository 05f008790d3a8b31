package com.torsanor.servicios;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.widget.menuactions.AytoMurciaShowWebContent;

import com.torsanor.TorsaNor;
import com.torsanor.Fragment03_DNIeReaderOperations;
import com.torsanor.Fragment05_MyWebView_Ext;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.clave.ClaveAuthentication;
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
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Extends Servicio_AGE, from which it inherits sslSocketFactory, m_context, mrtdCard,
 * sData_NUMDOCUMENTO, sData_NOMBRECOMPLETO, _htmlContent, isHostIn and RecuperarDatosSW, all of
 * which it uses without declaring them.
 */
public class ServsAytoMurcia_WV extends Servicio_AGE {

	/**
	 * Log tag, also read by the static Post helper.
	 */
	private static final String TAG = "AytoMurcia_WV";
	/**
	 * Bold and regular typefaces, loaded again on each launch and applied by updateStatus to the
	 * two labels of the progress layout.
	 */
	private Typeface mFontTypeBold;
	private Typeface mFontType;
	/**
	 * Set once from the context, so the constructor throws ClassCastException when it is given a
	 * context that is not an Activity.
	 */
	private final Activity myActivity;
	/**
	 * Only assigned in doShowSelectionDialog; the Volver button and the key listener read it for
	 * back navigation.
	 */
	private WebView webView;
	/**
	 * Static, so all instances share it; it is also stored in the application object under the
	 * service id, which lets a later launch reuse a client that has already answered a certificate
	 * request.
	 */
	private static WebViewClient globalWB;
	/**
	 * Static progress overlay. Each launch recreates it, the callbacks recreate it lazily when it
	 * is null, and closeDialog and the download receiver dismiss it.
	 */
	private static Dialog progressDialog  = null;
	/**
	 * Always null; passed as the root to inflate so the layout is built without being attached to
	 * a parent.
	 */
	private final ViewGroup nullView=null;
	/**
	 * Dialog that hosts the WebView in doShowSelectionDialog; it is dismissed and cleared once the
	 * waiting thread wakes.
	 */
	private Dialog myMainWBDialog = null;
	/**
	 * Message that the next run of updateStatus writes into the progress dialog; callers set it
	 * before posting.
	 */
	private String textoProcessDlg;
	/**
	 * Set when building the client throws; doShowSelectionDialog checks it after waking and then
	 * turns the result into false.
	 */
	private static boolean bLoadError;
	private boolean bDownloading = false;
	
	/**
	 * Constructor
	 */
	public ServsAytoMurcia_WV( final SSLSocketFactory _sslSocketFactory, final Context _context, final MrtdCard _mrtdCard) {
		// The inherited fields are only assigned after super() has returned.
		super();
       sslSocketFactory  = _sslSocketFactory;
       m_context = _context;
       myActivity = (Activity) m_context;
       mrtdCard  = _mrtdCard;       
	}

	/**
	 * Gives code that only holds an instance the Activity that instance was built with.
	 */
	public static Activity getMyActivity(ServsAytoMurcia_WV ip) { return ip.myActivity; }
	
	/**
	 * Crea el cliente para la conexión webview.
	 */
    @SuppressLint("SetJavaScriptEnabled")
    private void LaunchGlobalWBClient() {
    	// The lock only covers posting the runnable. runOnUiThread runs the body at once when
    	// called on the UI thread and queues it otherwise, so the body may run after this method
    	// has returned.
    	synchronized (this) {
    		myActivity.runOnUiThread(new Runnable() {
    			public void run(){
    				// A fresh overlay for each launch replaces the dialog that any earlier session
    				// left in the static field.
    				progressDialog = new Dialog(m_context,R.style.Theme_TransparentBlack);
                    // Created inside the UI-thread runnable, so updateStatus and closeDialog,
                    // which the callbacks post through it, run on the main looper in the order
                    // they were posted.
                    final Handler handler = new Handler();
                    try {
                		bLoadError = false;
                		bDownloading = false;
                		// A missing font asset throws here. The catch below then sets bLoadError
                		// and rethrows, so neither the client is registered nor the content shown.
                		mFontTypeBold = Typeface.createFromAsset(m_context.getAssets(),
                	    		"fonts/Raleway-ExtraBold.ttf");
                    	mFontType = Typeface.createFromAsset(m_context.getAssets(),
                	    		"fonts/Raleway-Regular.ttf");                		
                    	       
                		// A client already stored for this service is reused as is; a new one is
                		// only built when the application object has none.
                		globalWB = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_AYTO_MURCIA);
                		
                    	if (globalWB == null) {                					
                    		globalWB = new WebViewClient() { 
                				@Override
                				public void onPageFinished(final WebView view, final String url) {
                					Log.e(this.getClass().toString(),
                							"Finished " + url);
                					
                					// The overlay is closed at the end of every page load, and the
                					// query type on the application object is reset to 0.
                					if (progressDialog.isShowing()) {
                						progressDialog.dismiss();
                					}
                					((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);
                	      			//Cerramos el dialogo
   			    	               if (progressDialog != null && progressDialog.isShowing()) {
   			    	            	   progressDialog.dismiss();
   	 			                	}   			    	               
   			    	               // Posting closeDialog puts the dismissal behind any
   			    	               // updateStatus already queued by onPageStarted, so a late
   			    	               // status update cannot leave the overlay showing after the page
   			    	               // is done.
   			    	               handler.post(closeDialog);			                	
                					super.onPageFinished(view, url);
                				}
                				
                			@SuppressLint("NewApi")
                            @Override
                    		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                				// Recreated lazily because doShowSelectionDialog sets the static
                				// field to null when its session ends.
                				if (progressDialog == null) {
                					progressDialog = new Dialog(m_context,R.style.Theme_TransparentBlack);
                	            }
                				// The network message is only posted when the overlay is hidden,
                				// so loading several frames or redirects does not keep re-showing
                				// it.
                				if (!progressDialog.isShowing()) {
                					textoProcessDlg = m_context.getString(R.string.process_msg_web_red);
                					handler.post(updateStatus);
                				}
                    		}
                			
                			@SuppressLint("NewApi")
                            @Override
                			public void onReceivedClientCertRequest(final WebView view, final ClientCertRequest request) {
                				try {
	                				// Hosts that isHostIn rejects against the two suffixes are
	                				// cancelled, so the key and chain from the application object
	                				// are only offered to hosts it accepts.
	                				if (!isHostIn(request.getHost(), ".murcia.es", ".clave.gob.es")) {
	                					request.cancel();
	                					return;
	                				}
	                				// After proceeding, this client is stored in the application
	                				// object, so the next launch reuses the client that has
	                				// already presented the certificate.
	                				request.proceed(((MyAppWidgetDNIe) m_context.getApplicationContext()).getPrivateKey(), 
					             			((MyAppWidgetDNIe) m_context.getApplicationContext()).getCertificateChain());	
	                				((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(this, WidgetDNIeMainActivity.SERVICIO_AYTO_MURCIA);
	                				         				
                				}
                				catch (Exception ex) {
                					// Any failure while getting the key or chain cancels the
                					// request, so the WebView does not wait for an answer.
                					ex.printStackTrace();
                					request.cancel();
                				}
                			}
                			@Override
    						public void onReceivedError(final WebView view,
    								final WebResourceRequest request,
    								final WebResourceError error) {
    							// Errors are only logged, and the default handling still runs.
    							Log.e(TAG, new StringBuilder("onReceivedError: ").append(error.getDescription()).append(",").append(error.getErrorCode()).toString());
    							super.onReceivedError(view, request, error);
    						}
                			@Override
    						public void onReceivedHttpError(final WebView view,
    								final WebResourceRequest request,
    								final WebResourceResponse errorResponse) {
                				Log.e(TAG, "onReceived Http Error!");
    							super.onReceivedHttpError(view, request, errorResponse);
    						}
                			
                            // Runs on a WebView worker thread. HTTPS requests to accepted hosts
                            // are fetched with HTTPClient over sslSocketFactory, and the body is
                            // returned to the WebView, rewritten where needed.
                            @Override
                            public WebResourceResponse shouldInterceptRequest(final WebView view,
                                                                              final WebResourceRequest request) {
                                // Get Content-Type and charset
                                // Other hosts are left to the WebView too, which gives them no certificate.
                                if (request.getUrl().getScheme().equalsIgnoreCase("http")
                                        || !isHostIn(request.getUrl().getHost(), ".murcia.es", ".clave.gob.es")) {
                                    // Plain http, and hosts outside the two suffixes, are loaded
                                    // by the WebView itself.
                                    return super.shouldInterceptRequest(view, request);
                                }
                                final String url = request.getUrl().toString();
                                // UTF-8 is the charset unless the response's Content-Type names
                                // another.
                                String charset = StandardCharsets.UTF_8.displayName();
                                try {
                                	// The first entry of the request's Accept header is an initial
                                	// guess at the content type; for example
                                	// "text/html,application/xhtml+xml" becomes "text/html".
                                	String contentType = request.getRequestHeaders().get("Accept");
                                	HTTPClient client = null;
                                	
                                	if (contentType != null && contentType.contains(",")) {
                                        contentType = contentType.substring(0, contentType.indexOf(","));
                                    }
                                	
                                    InputStream stream = null;
                                    
                                    // Only the two named grid and treeview scripts are rewritten
                                    // by injectSendInfo, so that each Ajax send body also goes out
                                    // in the Content-Params header; other scripts fall through to
                                    // the plain fetch below.
                                    if (ServsAytoMurcia_WV.Ajax.isJavaScript(request.getUrl())
                                    		&& (url.contains("sw_grid.js") || url.contains("sw_treeview.js"))) {
                                        client = new HTTPClient (url, request.getMethod());
                                        stream = ServsAytoMurcia_WV.Ajax.injectSendInfo(sslSocketFactory, client, request);
                                    }
                                    else if (ServsAytoMurcia_WV.Ajax.isAjaxRequest(url)) {
                                    	Response response = ServsAytoMurcia_WV.Ajax.getResponse(request);
                                    	stream = response.stream;
                                        contentType = response.contentType;
                                        client = response.client;
                                    }
                                    else if (ServsAytoMurcia_WV.Post.isCustomPostRequest(url)) {
                                    	Response response = ServsAytoMurcia_WV.Post.getPostResponse(url, request.getRequestHeaders(), sslSocketFactory);
                                    	stream = response.stream;
                                        client = response.client;
                                    }
                                    
                                    // Every other request is sent with its own method and headers,
                                    // over the card socket factory.
                                    if (client == null) {
                                    	client = new HTTPClient (url, request.getMethod());                                    	
                                    	stream = client.setSSLSocketFactory(sslSocketFactory).setRequestProperties(request.getRequestHeaders()).getStreamResponse();                                    	
                                    }
                                    
                                    if (stream != null) {
                                    	final Map<String, List<String>> headers = client.getResponseHeaders();
                                        final List<String> headerContent_Type = headers.get("Content-Type");
                                        // Charset from the response header: "text/html;
                                        // charset=ISO-8859-1" is cut to "charset=ISO-8859-1",
                                        // which has no ";", so the charset becomes "ISO-8859-1".
                                        // With "charset=UTF-8; x" it stops at the ";" and gives
                                        // "UTF-8".
                                        if (headerContent_Type != null && headerContent_Type.get(0).contains("charset=")) {
                                        	final String content_Type = headerContent_Type.get(0).substring(headerContent_Type.get(0).indexOf("charset="));                  
                                            final int index = content_Type.indexOf(";");
                                            charset = content_Type.substring("charset=".length(), index == -1 ? content_Type.length() : index);
                                        }
                                        // For anything but Ajax, the response's Content-Type minus
                                        // its parameters replaces the guess, so "text/html;
                                        // charset=UTF-8" becomes "text/html", the exact form that
                                        // isHtml needs. Ajax keeps its text/xml.
                                        final List<String> responseAccept = headers.get("Content-Type");
                                        if (responseAccept != null && !ServsAytoMurcia_WV.Ajax.isAjaxRequest(url)) {
                                        	final String responseAccept_0 = responseAccept.get(0);
                                        	contentType = responseAccept_0.indexOf(";")!=-1? responseAccept_0.substring(0, responseAccept_0.indexOf(";")).trim() : responseAccept_0;
                                        }                                        
                                    	// HTML pages are rewritten so that their POST forms submit
                                    	// as GET with the marker, and the Clave login runs for the
                                    	// page URLs that injectCustomPost tests.
                                    	if (contentType != null && ServsAytoMurcia_WV.Post.isHtml(contentType)) {
                                    		stream = ServsAytoMurcia_WV.Post.injectCustomPost(stream, charset, m_context, sslSocketFactory, request.getUrl().toString());                                        	
                                        }
                                    }
                                    
                                	// The rewritten or proxied body is handed to the WebView with
                                	// the resolved type and charset.
                                	if (stream != null) {
                                		//Intercepción del html, js o imagen, etc y devolución al webview
                                		return new WebResourceResponse(contentType, charset, stream);                                    		
                                    }                                     
                                } catch (IOException e) {
                                    // An IOException, including a failed Clave login, only logs,
                                    // and the method returns null.
                                    e.printStackTrace();
                                    Log.e("URL_MYWEB", url + " returned null!");
                                }
                                // Returning null tells the WebView to load the resource itself,
                                // which also happens when no stream came back.
                                return null;
                                
                            }
        
            				// Loads every navigation in the same view and returns true to mark it
            				// as handled here. Links containing "listpdf=" also start a download.
            				@Override
            				public boolean shouldOverrideUrlLoading(
            						final WebView view, final String url) {
            					if (progressDialog == null) {
                					progressDialog = new Dialog(m_context,R.style.Theme_TransparentBlack);
                	            }
            					if (!progressDialog.isShowing()) {
            						textoProcessDlg = m_context.getString(R.string.process_msg_web_red);
            						handler.post(updateStatus);
            					}										
            					Log.e(TAG, "shouldOverrideUrlLoading:" + url);			
            					if (url.contains("listpdf=")) {
            						textoProcessDlg = m_context.getString(R.string.process_msg_filedownloading);
            						handler.post(updateStatus);
            						
            						// Files are named after the document number read from DG1.
            						// getUniqueFilename then adds "(n)" when that name is already
            						// taken in Downloads.
            						final String fileName = "AytoMurcia" + sData_NUMDOCUMENTO;
            						final DownloadManager.Request request = new DownloadManager.Request(
            								Uri.parse(url));
            						request.allowScanningByMediaScanner();
            						request.setNotificationVisibility(DownloadManager.Request.
            								VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!

            						final String filename = getUniqueFilename(fileName + ".pdf");	
            						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,filename);
            						// The WebView's cookies for this URL go on the download
            						// request, so DownloadManager fetches the file within the same
            						// portal session.
            						final String cookies = CookieManager.getInstance().getCookie(url);
            						request.setMimeType("application/pdf");
            						request.addRequestHeader("cookie", cookies);
            						request.setDescription("Descargando fichero...");

            						//Init Download
            						final DownloadManager dm = (DownloadManager) m_context.getSystemService(Context.DOWNLOAD_SERVICE);
            						// The id that enqueue returns is not kept, so the receiver
            						// below acts on the first completion broadcast it sees.
            						dm.enqueue(request);

            						//Launch PDF when download is complete 
            						final BroadcastReceiver onComplete = new BroadcastReceiver() { 
            							public void onReceive(final Context ctxt, final Intent intent) {
            								File fichOpen = null;
            								m_context.unregisterReceiver(this);
            								try {
            									// Moves the finished file from public Downloads into
            									// the private folder and returns a temporary copy to
            									// open. On failure the exception is only logged and
            									// nothing is opened.
            									fichOpen = DownloadAndOpenFile(new File(filename), fileName, "pdf");
            									Toast.makeText(m_context, m_context.getString(R.string.result_ok_download), Toast.LENGTH_SHORT).show();
            								} catch (Exception e) {
            									e.printStackTrace();
            								}											
            								//Cerramos el dialogo
            								if (progressDialog != null) progressDialog.dismiss();

            								if (fichOpen != null) {
            									//Abrimos el fichero
            									try {								
            										// The authority must match the FileProvider declared
            										// for the app. The read grant lets the viewer open a
            										// file the app owns.
            										Intent intentPDF = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(m_context
            												,"com.torsanor.fileprovider", fichOpen));
            										intentPDF.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
               										m_context.startActivity(intentPDF);
            									}
            									catch (ActivityNotFoundException noactivity){
            										noactivity.printStackTrace();
            										Intent intentPDF = new Intent(Intent.ACTION_VIEW,FileProvider.getUriForFile(m_context
            												,"com.torsanor.fileprovider", fichOpen));
            										intentPDF.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            										// setDataAndType keeps the FileProvider URI and only
            										// replaces the MIME type.
            										intentPDF.setDataAndType(intentPDF.getData(), "*/*");
            										try {
            											m_context.startActivity(intentPDF);
            										} catch (ActivityNotFoundException e2) {
            											e2.printStackTrace();
            										}
            									}	
            								}
            							}
            						};
            						//Para asociar esta acción posteriormente, se hace de la siguiente manera:
            						m_context.registerReceiver(onComplete, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
            					}
            					view.loadUrl(url);
            					return true;
            				}
            				
                		};
                    	}
                		   				
                	} catch (final Exception | Error e) {
	  			           // Any exception or Error while building the client marks the load as
	  			           // failed and is rethrown wrapped, so the lines that register the client
	  			           // and show the content do not run.
	  			           e.printStackTrace();
			        	   bLoadError = true;
			        	   throw new RuntimeException(e);
					}
                    ((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(globalWB, WidgetDNIeMainActivity.SERVICIO_AYTO_MURCIA);
                    // The web fragment is created with the shared client; the number is passed
                    // through as is.
                    Fragment05_MyWebView_Ext.newInstance(240, globalWB);                	
                	// Shows the web content through AytoMurciaShowWebContent, which receives this
                	// instance.
                	myActivity.runOnUiThread(new AytoMurciaShowWebContent(ServsAytoMurcia_WV.this));
    			}}
    		);
    	}
	}
	//Actualiza el diálogo de progreso con el texto en curso
	private final Runnable updateStatus = new Runnable()
    {
        // Shows the overlay when it is hidden, then always writes textoProcessDlg into it. Posting
        // it again with new text therefore only changes the message, for example from the network
        // message to the downloading message.
        public void run()
        {	            
        	try
	        {
              	// Recreated when null, because doShowSelectionDialog clears the static field when
              	// it ends.
              	if ((progressDialog == null))
            	{
            		progressDialog = new Dialog(m_context,R.style.Theme_TransparentBlack);
            	}
             	    	
             	// The content view is set after show(), and the window is stretched to fill the
             	// screen so the transparent theme covers the page.
             	if (!progressDialog.isShowing()) {  
	             	progressDialog.show();
	    			progressDialog.setCanceledOnTouchOutside(false);
	    			progressDialog.setContentView(R.layout.progressdialog);
	    			if (progressDialog.getWindow() != null) {
	    				progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); //Controlling width and height.
	    			}
	    			
             	   ((TextView) progressDialog.findViewById(R.id.textView0)).setTypeface(mFontTypeBold);
             	  ((TextView) progressDialog.findViewById(R.id.textView1)).setTypeface(mFontType);
             	  ((TextView) progressDialog.findViewById(R.id.textView1)).setText(m_context.getString(R.string.process_msg_web_red));             
             	}
             	
             	// Runs on every post, showing or not, so a status change reaches a dialog that is
             	// already open.
             	if (progressDialog != null) {        		
    				TextView myTextView = (TextView) progressDialog.findViewById(R.id.textView1);
    				if (myTextView != null)  myTextView.setText(textoProcessDlg);
             	}
             		
	        }
	        catch (final Exception e)
	        {
	            // Failures, such as showing the dialog after its window has gone, are only logged,
	            // so a status update never stops the caller.
	            Log.d(TAG, new StringBuilder("updateStatus: ").append(e.getMessage()).toString());            
	        }
		}
    };   
    
	/**
	 * @param nameFile Nombre del fichero.
	 * @return Nombre del fichero que no sobrescribe ninguno existente en la carpeta de descargas
	 */
	private String getUniqueFilename(final String nameFile) { 
		// Returns a bare file name, not a path, that is free in public Downloads; an existing
		// "AytoMurcia123.pdf" leads to "AytoMurcia123(1).pdf", then "(2)", and so on.
		int loop = 1;
		int i=0;
  	  	String fileName = nameFile;
  	  	// Needs a "." in the name, otherwise lastIndexOf gives -1 and substring throws; the
  	  	// callers always pass ".pdf".
  	  	final String extensionFile = fileName.substring(fileName.lastIndexOf("."));
  	  	fileName = fileName.substring(0, fileName.lastIndexOf("."));
  	  	File fich = null;

  	  	fich = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) 
  	  								+"/"
										+nameFile);
  	  	// The name is returned unchanged when no file of that name exists.
  	  	if (fich.exists()) {
  	  		i=0;
  	  		while (loop != 0) {//Incrementamos el indice
  	  			i++;
  	  			// The "(i-1)" suffix of the previous try is cut at the first "(" before the next
  	  			// index is added.
  	  			if (fileName.contains("(")) {
  	  				fileName = fileName.substring(0, fileName.indexOf("("));  	  				
  	  			}
  	  			fileName += "("+i+")";    	  				
  	  			//Actualizar el nombre del fichero
            	fich = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) 
            			+"/"+fileName+extensionFile);
            	// The loop ends at the first index whose file does not exist.
            	if (!fich.exists()) loop = 0;
  	  		}
  	  	}
  	  	return fileName + extensionFile;
    }
	
	//Mueve el fichero descargado a la carpeta interna y devuelve una copia temporal para abrirlo.
	private File DownloadAndOpenFile(final File fichDownload, final String fileName, final String fileExtension) throws Exception {
		// The private app folder holds a "Descargados" subfolder that receives the moved download.
		final File fDirInternalAppStorage = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);
		final StringBuilder pathDnieFolder = new StringBuilder();
		// Target in the private folder, initially named like the downloaded file.
		final File fich = new File(pathDnieFolder.append(fDirInternalAppStorage).append("/Descargados").toString(),fichDownload.getName());
  	  	final String pathFichCompleto = fich.getPath(); 
		// Cuts out whatever lies between the base name and the extension's dot. With base
		// "AytoMurcia123" and ".../Descargados/AytoMurcia123(2).pdf", npos ends after "123" and
		// nposFin is at ".", so the target is ".../Descargados/AytoMurcia123.pdf".
		final int npos = pathFichCompleto.indexOf(fileName)+fileName.length();
  	  	final int nposFin = pathFichCompleto.indexOf(fileExtension,npos)-1;    	  			  	  	
  	  	//Se quita lo que haya entre el nombre base y la extensión
  	  	final String pathFichDestino = new StringBuilder().append(pathFichCompleto.substring(0, npos)).append(pathFichCompleto.substring(nposFin)).toString();		
	  	  	
  	  	// The source is the name the download was saved under in public Downloads.
  	  	final String fichCopySource = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
  	  			+"/"+fichDownload.getName();
  	  		
  	  	//Se mueve el fichero sin sobrescribir uno existente con el mismo nombre
		final String fichOrigen = MoveFileSource2DestAEAT(fichCopySource, pathFichDestino);
  	  
  	  	//convert to temp
		final File fileTemp = File.createTempFile("temp", ".pdf", m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
		// try-with-resources closes both streams before the temporary file is returned.
		try (final InputStream input = new FileInputStream(new File(fichOrigen));
		     final OutputStream output = new FileOutputStream(fileTemp)) {
		
		final byte[] buf = new byte[1024];
  	  	int len;
  	  	while ((len = input.read(buf)) > 0) {
  	  		output.write(buf, 0, len);
  	  	}
		}
  	  		
	   // The viewer gets the temporary copy, while the moved file stays in the private folder.
	   return fileTemp;		
    }
    
    /**
	 * Función de que se encarga de mover el fichero a su carpeta definitiva
	 * 
	 * @param sFichOrigen Ruta origen del fichero.
	 * @param sFichDestino Ruta destino definitivo del fichero.
	 * @return Ruta absoluta definitiva del fichero, o cadena vacía si no existe el origen.
	 */
	private String MoveFileSource2DestAEAT(final String sFichOrigen, final String sFichDestino) throws Exception  {
		// Copies the source to the target, picking a free "(n)" name, then deletes the source. It
		// returns the absolute target path, or "" when the source does not exist.
		try {
			final File fichSource = new File(sFichOrigen);
			// A missing source skips everything and yields "".
			if (fichSource.exists()) {
				int loop = 1;
				int i=0;
				File fichDest = new File(sFichDestino);
				// On a collision, "/x/AytoMurcia123.pdf" becomes "/x/AytoMurcia123(1).pdf", then
				// "(2)" and onward until a name is free.
				if (fichDest.exists()) {
					final String extensionFile = sFichDestino.substring(sFichDestino.lastIndexOf("."));
					String sFichDestinoDef = sFichDestino.substring(0, sFichDestino.lastIndexOf(".")); 
					i=0;
			  	  	while (loop != 0) {//Incrementamos el indice
			  	  			i++;    
			  	  			// The previous "(n)" is cut at the first "(" in the path before the
			  	  			// next index is added.
			  	  			if (sFichDestinoDef.contains("(")) {
			  	  				sFichDestinoDef = sFichDestinoDef.substring(0, sFichDestinoDef.indexOf("("));    	  				
			  	  			}
		  	  				sFichDestinoDef += "("+i+")";
	  	  				
		  	  				fichDest = new File(sFichDestinoDef+extensionFile);
			            	if (!fichDest.exists()) loop = 0;
			  	  	}
				}
		  	  	// The path is taken before copying, so it is the value returned on success.
		  	  	final String result = fichDest.getAbsolutePath();
		  	  	// Both streams close before the source is deleted.
		  	  	try (final InputStream in = new FileInputStream(fichSource);
		  	  	     final OutputStream out = new FileOutputStream(fichDest)) {
		  	  	// Copy the bits from in to out	        	
		  	  	final byte[] buf = new byte[1024];
		  	  	int len;
		  	  	while ((len = in.read(buf)) > 0) {
		  	  		out.write(buf, 0, len);
		  	  	}
		  	  	}
		  	  	//Eliminamos el fichero origen
		  	  	if (!fichSource.delete())  {  
		  	  		throw new Exception(m_context.getString(R.string.result_nok_description));
		  	  	}
		  	  	return result;
			}
  	  		else return "";
		}
		catch (final Exception ex) {
			// Logged here and rethrown to DownloadAndOpenFile.
			ex.printStackTrace();
			throw ex;
		}
	}
	
	
	/**
	 * Obtiene el nombre, los apellidos y el número de documento del DG1.
	 * @return Devuelve true si se han leído correctamente
	 */
	private boolean RecuperarDatosDG() {
		// Reads DG1 from the card. The full name is built as surname, a space and name, and the
		// document number comes from the optional data. Any exception makes it return false.
		try {
			final DG1_Dnie dg1 = this.mrtdCard.getDataGroup1();
			this.sData_NOMBRECOMPLETO = dg1.getSurname() + " " + dg1.getName();	
			// The download file names depend on this value.
			sData_NUMDOCUMENTO = dg1.getOptData();
			  
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Shows the WebView in a dialog and blocks the calling thread until the Volver button finds no
	 * more history. It returns true, or false when the load failed or the wait was interrupted.
	 */
	private boolean doShowSelectionDialog() {
		// The inflater is taken on the calling thread; inflating happens later on the UI thread.
		final LayoutInflater inflater = myActivity.getLayoutInflater();	
				
		// wait() below releases this monitor, which lets the UI thread's notifyAll, synchronized
		// on the same object through self, run. Called on the UI thread, the wait would block the
		// very thread that has to deliver the click.
		synchronized (this) {
			// The outer instance, kept so the button listener can lock and notify it.
			final Object self = this;
			myActivity.runOnUiThread(new Runnable() {
				public void run() {	
					progressDialog = new Dialog(m_context,R.style.Theme_TransparentBlack);
					final Handler handler = new Handler();
		  			try	{
		  				bLoadError = false;
		  				bDownloading = false;
		  				mFontTypeBold = Typeface.createFromAsset(m_context.getAssets(),
		                			  	 	"fonts/Raleway-ExtraBold.ttf");
		  				mFontType = Typeface.createFromAsset(m_context.getAssets(),
		  						"fonts/Raleway-Regular.ttf");		
		  				//Get New Dialog
		  				final View layout = inflater.inflate(R.layout.paso03_webviewlayout_ext, nullView); //inflate LAYOUT
	
		  				//Creación del dialog
		  				myMainWBDialog = new Dialog(m_context,R.style.Theme_TransparentBlack);
		  				// Without a title, and not cancelable, so the back key cannot dismiss it;
		  				// leaving goes through the Volver button, which wakes the waiting thread.
		  				myMainWBDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  				myMainWBDialog.setCancelable(false);
					
		  				////Cargamos el layaout elegido
		  				myMainWBDialog.setContentView(layout);
		  				// Not shown while the activity is finishing; the views below are still
		  				// looked up on the unshown dialog.
		  				if (!myActivity.isFinishing()) {
		  					myMainWBDialog.show();
		  				}
		  				// Shows the portal's container inside the shared layout.
		  				myMainWBDialog.findViewById(R.id.myLLPortalMurcia).setVisibility(View.VISIBLE);
		  				
		  				// Volver first goes back in the WebView history. Only when there is none
		  				// does it call notifyAll, which ends the session in the waiting thread.
		  				final Button btnOk = myMainWBDialog.findViewById(R.id.btnVolver);     
						btnOk.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(final View v)
							{
		  						if(webView!=null && webView.canGoBack()){
									webView.goBack();
			        			}
			        			else{
			        				synchronized (self) {
			        					self.notifyAll();					
									}
			        			}	      							      							
							}
						});
		  				
		  				// Zoom, wide viewport, overview mode and an initial scale of 1 make pages
		  				// open fitted to the screen.
		  				webView = myMainWBDialog.findViewById(R.id.mainwebview);
		  				webView.setVisibility(View.VISIBLE);
		  				webView.setInitialScale(1);
		  				webView.getSettings().setSupportZoom(true);
		  				webView.getSettings().setBuiltInZoomControls(true);		          
	                    // JavaScript is required because the portal's grids call the Ajax scripts
	                    // that injectSendInfo rewrites.
	                    webView.getSettings().setJavaScriptEnabled(true);
	                    webView.getSettings().setUseWideViewPort(true);
	                    webView.getSettings().setLoadWithOverviewMode(true);
	                    webView.getSettings().setAllowContentAccess(true);
	                    webView.getSettings().setAllowFileAccess(true);
	                    // Pages loaded from file URLs may not read other files or other origins.
	                    webView.getSettings().setAllowFileAccessFromFileURLs(false);
	                    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
	                    // Key-up and all other non-down events are consumed. Back goes back in
	                    // history, or otherwise passes to the activity; other keys are left to the
	                    // view.
	                    webView.setOnKeyListener(new View.OnKeyListener()
	                    {
	                		public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
	                		    if (event.getAction() != KeyEvent.ACTION_DOWN) {
	                		        return true;
	                		    }
	                		    if (keyCode == KeyEvent.KEYCODE_BACK) {
	                		        if (webView.canGoBack()) {
	                		            webView.goBack();
	                		        } else {
	                		            myActivity.onBackPressed();                		                    
	                		        }
	                		        return true;
	                		    }
	                		    return false;
	                		 }
	                    });
	                        
		  				//Ponemos el wv al ultimo cliente si lo hay
		  				globalWB = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_AYTO_MURCIA);
			                
	                    if (globalWB == null) {                					
	                		// Builds the dialog variant of the client: the same certificate gate,
	                		// routing and PDF download as in LaunchGlobalWBClient, with WebView
	                		// visibility handling for this dialog.
	                		globalWB = new WebViewClient() { 
	                			
	                			@SuppressLint("NewApi")
	                            @Override
	                			public void onReceivedClientCertRequest(final WebView view, final ClientCertRequest request) {
	                				try {
		                				// Hosts that isHostIn rejects against the two suffixes are
		                				// cancelled, so the certificate only goes to hosts it
		                				// accepts.
		                				if (!isHostIn(request.getHost(), ".murcia.es", ".clave.gob.es")) {
		                					request.cancel();
		                					return;
		                				}
		                				// After proceeding, this client is stored for reuse by
		                				// later launches.
		                				request.proceed(((MyAppWidgetDNIe) m_context.getApplicationContext()).getPrivateKey(), 
						             			((MyAppWidgetDNIe) m_context.getApplicationContext()).getCertificateChain());	
		                				((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(this, WidgetDNIeMainActivity.SERVICIO_AYTO_MURCIA);
		                				
	                				}
	                				catch (Exception ex) {
	                					// A failure here is only logged.
	                					ex.printStackTrace();		                					
	                				}
	                			}		                			
	                				
	                								
	                			@Override
	                			public void onPageFinished(final WebView view, final String url) {
	                				Log.e(this.getClass().toString(), "Finished " + url);
	                				// The WebView is made visible again once a page has finished.
	                				webView.setVisibility(View.VISIBLE);
	                				if (progressDialog.isShowing()) {
	                					progressDialog.dismiss();
	                				}
	                				((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);
	                			  	//Cerramos el dialogo
		                	    	if (progressDialog != null && progressDialog.isShowing()) {
		                	    			progressDialog.dismiss();
		                	    	}
		                	    	// Posted so the dismissal runs after any updateStatus that
		                	    	// onPageStarted has already queued.
		                	    	handler.post(closeDialog);			                	
	                	      				                				
	                				super.onPageFinished(view, url);
	                			}

								@SuppressLint("NewApi")
	                            @Override
	                    		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
	                				// Recreated when null, because the end of the previous session
	                				// cleared the static field.
	                				if (progressDialog == null) {
	                					progressDialog = new Dialog(m_context,R.style.Theme_TransparentBlack);
	                	            }
	                				if (!progressDialog.isShowing()) {
	                					textoProcessDlg = m_context.getString(R.string.process_msg_web_red);
	                					handler.post(updateStatus);
	                				}
	                    		}	                			
	                			
	                			@Override
	                			public void onReceivedError(final WebView view,
	                					final WebResourceRequest request,
	                					final WebResourceError error) {
	                				Log.e(TAG, new StringBuilder("onReceivedError: ").append(error.getDescription()).append(",").append(error.getErrorCode()).toString());
	                				super.onReceivedError(view, request, error);
	                			}
	                			@Override
								public void onReceivedHttpError(final WebView view,
										final WebResourceRequest request,
										final WebResourceResponse errorResponse) {
	                				Log.e(TAG, "onReceived Http Error!");
	                				// The WebView stays visible on an HTTP error, so the user can
	                				// see the error page.
	                				webView.setVisibility(View.VISIBLE);
									super.onReceivedHttpError(view, request, errorResponse);
								}
	                			
	                            @Override
	                            public WebResourceResponse shouldInterceptRequest(final WebView view,
	                                                                              final WebResourceRequest request) {
	                                // Get Content-Type and charset
	                                // Other hosts are left to the WebView too, which gives them no certificate.
	                                if (request.getUrl().getScheme().equalsIgnoreCase("http")
	                                		|| !isHostIn(request.getUrl().getHost(), ".murcia.es", ".clave.gob.es")) {
	                                    // Plain http, and hosts outside the two suffixes, are
	                                    // loaded by the WebView itself.
	                                    return super.shouldInterceptRequest(view, request);
	                                }
	                                final String url = request.getUrl().toString();
	                                String charset = StandardCharsets.UTF_8.displayName();
	                                
	                                try {
	                                	String contentType = request.getRequestHeaders().get("Accept");
	                                	HTTPClient client = null;	                                	
	                                	
	                                	// The first Accept entry is taken as the initial type
	                                	// guess; "text/html,application/xhtml+xml" gives
	                                	// "text/html".
	                                	if (contentType.contains(",")) {
	                                        contentType = contentType.substring(0, contentType.indexOf(","));
	                                    }
	                                	
	                                    InputStream stream = null;
	                                    
	                                    // The two named scripts are rewritten so that each Ajax
	                                    // send body also goes out in a header.
	                                    if (ServsAytoMurcia_WV.Ajax.isJavaScript(request.getUrl())
	                                    		&& (url.contains("sw_grid.js") || url.contains("sw_treeview.js"))) {
	                                        client = new HTTPClient (url, request.getMethod());
	                                        stream = ServsAytoMurcia_WV.Ajax.injectSendInfo(sslSocketFactory, client, request);
	                                    }
	                                    else if (ServsAytoMurcia_WV.Ajax.isAjaxRequest(url)) {
	                                    	Response response = ServsAytoMurcia_WV.Ajax.getResponse(request);
	                                    	stream = response.stream;
	                                        contentType = response.contentType;
	                                        client = response.client;
	                                    }
	                                    else if (ServsAytoMurcia_WV.Post.isCustomPostRequest(url)) {
	                                    	Response response = ServsAytoMurcia_WV.Post.getPostResponse(url, request.getRequestHeaders(), sslSocketFactory);
	                                    	stream = response.stream;
	                                        client = response.client;
	                                    }
	                                    
	                                    // Every other request is fetched with its own method and
	                                    // headers.
	                                    if (client == null) {
	                                    	client = new HTTPClient (url, request.getMethod());	    
	                                    	stream = client.setSSLSocketFactory(sslSocketFactory).setRequestProperties(request.getRequestHeaders()).getStreamResponse();
	                                    }
	                                    
	                                    
	                                    if (stream != null) {
	                                    	final Map<String, List<String>> headers = client.getResponseHeaders();
	                                        final List<String> headerContent_Type = headers.get("Content-Type");
	                                   	
	                                        // Charset parsing: "text/html; charset=ISO-8859-1"
	                                        // gives "ISO-8859-1".
	                                        if (headerContent_Type != null && headerContent_Type.get(0).contains("charset=")) {
	                                        	final String content_Type = headerContent_Type.get(0).substring(headerContent_Type.get(0).indexOf("charset="));                  
	                                            final int index = content_Type.indexOf(";");
	                                            charset = content_Type.substring("charset=".length(), index == -1 ? content_Type.length() : index);
	                                        }
	                                        // This variant takes the content type from a response
	                                        // header named "Accept", up to its first comma; when
	                                        // that header is absent, the request's first Accept
	                                        // entry is kept.
	                                        final List<String> responseAccept = headers.get("Accept");
	                                        if (responseAccept != null) {
	                                        	final String responseAccept_0 = responseAccept.get(0);
	                                        	contentType = responseAccept_0.indexOf(",")!=-1? responseAccept_0.substring(0, responseAccept_0.indexOf(",")) : responseAccept_0;
	                                        }     
	                                        // Only an exact "text/html" type triggers the form
	                                        // rewrite and the Clave step.
	                                        if (ServsAytoMurcia_WV.Post.isHtml(contentType)) {
	                                        	stream = ServsAytoMurcia_WV.Post.injectCustomPost(stream, charset, m_context, sslSocketFactory, request.getUrl().toString());                                        	
	                                        }
	                                    }
	                                    
	                                    if (stream != null) {
	                                		//Intercepción del html, js o imagen, etc y devolución al webview
	                                    	return new WebResourceResponse(contentType, charset, stream);                                    		
	                                    }                                     
	                                } catch (IOException e) {
	                                    e.printStackTrace();
	                                    Log.e("URL_MYWEB", url + " returned null!");
	                                }
	                                // null lets the WebView load the resource itself, both after
	                                // an IOException and when no stream came back.
	                                return null;
	                                
	                            }
	        
	            				@Override
	            				public boolean shouldOverrideUrlLoading(
	            						final WebView view, final String url) {
	            					// Recreated when null, since the end of a session clears the
	            					// static dialog.
	            					if (progressDialog == null) {
	                					progressDialog = new Dialog(m_context,R.style.Theme_TransparentBlack);
	                	            }
	            					if (!progressDialog.isShowing()) {
	            						textoProcessDlg = m_context.getString(R.string.process_msg_web_red);
	            						handler.post(updateStatus);
	            					}
	            					Log.e(TAG, "shouldOverrideUrlLoading:" + url);
	            					
	            					// Downloads PDF lists into public Downloads under a unique
	            					// name built from the document number, then moves and opens
	            					// them when the download completes.
	            					if (url.contains("listpdf=")) {
	            						textoProcessDlg = m_context.getString(R.string.process_msg_filedownloading);
	            						handler.post(updateStatus);
	            						
	            						final String fileName = "AytoMurcia" + sData_NUMDOCUMENTO;
	            						final DownloadManager.Request request = new DownloadManager.Request(
	            								Uri.parse(url));
	            						request.allowScanningByMediaScanner();
	            						request.setNotificationVisibility(DownloadManager.Request.
	            								VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!	            						

	            						final String filename = getUniqueFilename(fileName + ".pdf");	    	            	
	            						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,filename);
	            						// Session cookies are copied onto the download request.
	            						final String cookies = CookieManager.getInstance().getCookie(url);
	            						request.setMimeType("application/pdf");
	            						request.addRequestHeader("cookie", cookies);
	            						request.setDescription("Descargando fichero...");

	            						//Init Download
	            						final DownloadManager dm = (DownloadManager) m_context.getSystemService(Context.DOWNLOAD_SERVICE);
	            						// The returned id is not kept, so the first completion
	            						// broadcast triggers the receiver.
	            						dm.enqueue(request);

	            						//Launch PDF when download is complete 
	            						final BroadcastReceiver onComplete = new BroadcastReceiver() { 
	            							public void onReceive(final Context ctxt, final Intent intent) {
	            								File fichOpen = null;
	            								// Unregistered on the first broadcast, so each link
	            								// is handled once.
	            								m_context.unregisterReceiver(this);
	            								try {
	            									// A failed move or copy is only logged, and nothing
	            									// is opened.
	            									fichOpen = DownloadAndOpenFile(new File(filename), fileName, "pdf");
	            									Toast.makeText(m_context, m_context.getString(R.string.result_ok_download), Toast.LENGTH_SHORT).show();
	            								} catch (Exception e) {
	            									e.printStackTrace();
	            								}            								
	            								//Cerramos el dialogo
	            								if (progressDialog != null){
	               	            	    			progressDialog.dismiss();
	            								}
	            								
	            								if (fichOpen != null) {
	            									//Abrimos el fichero
	            									try {								
	            										// Opens the temporary copy with a read grant through
	            										// the app's FileProvider authority.
	            										Intent intentPDF = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(m_context
	            												, "com.torsanor.fileprovider", fichOpen));
	            										intentPDF.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	               										m_context.startActivity(intentPDF);
	            									}
	            									catch (ActivityNotFoundException noactivity){
	            										// Retried with a wildcard type when no PDF viewer is
	            										// present.
	            										noactivity.printStackTrace();
	            										Intent intentPDF = new Intent(Intent.ACTION_VIEW,FileProvider.getUriForFile(m_context
	            												, "com.torsanor.fileprovider", fichOpen));
	            										intentPDF.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

	            										intentPDF.setType("*/*");
	               										m_context.startActivity(intentPDF);
	            									}	
		            							}
	            							}
	            						};
	            						//Para asociar esta acción posteriormente, se hace de la siguiente manera:
	            						m_context.registerReceiver(onComplete, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));		            						
	            					}
	            					
	            					// Loads the URL in this view before returning false.
	            					view.loadUrl(url);
	            					return false;
	            				}
	            				
	                		};
	                    	}
		  				}
		  				catch (final Exception | Error e) {
		  					e.printStackTrace();
		  					bLoadError = true;	  					
		  					throw new RuntimeException(e);
		  				}	            
		  				// The client is attached before the home page loads, so the first request
		  				// is already intercepted and can be answered with the certificate.
		  				webView.setWebViewClient(globalWB);
		  				((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(globalWB, WidgetDNIeMainActivity.SERVICIO_AYTO_MURCIA);
	                    webView.loadUrl(Fragment03_DNIeReaderOperations.URL_AYTO_MURCIA_HOME);
					}
			});
			// The wait ends when Volver calls notifyAll, or with InterruptedException, which is
			// caught below.
			try {
				//Espera a que el usuario cierre la navegación
				wait();
				
				// Runs on the calling thread after waking; it closes both dialogs and clears the
				// static dialog, so the next session creates its own.
				if (myMainWBDialog != null) {
					myMainWBDialog.dismiss();
					myMainWBDialog = null;
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Only the static field is cleared. The application object keeps its copy unless
				// the load failed, so the next launch reuses that client.
				if (globalWB != null) {globalWB = null;}
					
				// A failed load also drops the stored client and is turned into false through the
				// InterruptedException path below.
				if (bLoadError) { 
					((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(null, WidgetDNIeMainActivity.SERVICIO_AYTO_MURCIA);
					throw new InterruptedException (m_context.getString(R.string.result_nok_sessionexpired));
				}
				//devolución si no error
				return true;
			} catch (final InterruptedException ie) {
				// Both a real interrupt and a failed load end here with false.
				return false;
			}
		}
	}    

	//Cierra el diálogo de progreso
	private final Runnable closeDialog = new Runnable()
    {
		// Posted after page loads, so that it runs behind any queued status update.
		@Override
		public void run() {
  		  //Cerramos el dialogo
  	      if (progressDialog != null)  progressDialog.dismiss();
		}
    };
    
    //Muestra el contenido web en la actividad principal
  	private final Runnable launchNavigationFragment = new Runnable()
      {
  		// Switches the main activity to its extended web view; failures are only logged.
  		@Override
  		public void run() {
  			try	{	  	     	  			
  	  			((WidgetDNIeMainActivity)ServsAytoMurcia_WV.this.myActivity).ShowWebContentExtended();
  			  } catch	(Exception exep)
  			 {
  				 exep.printStackTrace();
  			 }	  	  
  		}
      };	
    
	/**
	 * Validación/Autenticación contra el servidor.
	 * @return Devuelve true si no se han producido errores.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public boolean serviceConection(final boolean bPinAlreadyValidated) throws Exception {
			  
	    // Picks the data source: without the software certificate, DG1 must be readable; with it,
	    // RecuperarDatosSW must succeed. Either failure throws the read-error message.
	    try {  
	    	// For example, with bSwCertInUse false and a failed DG1 read, the condition is !(false
	    	// || false), which is true, and the read error is thrown.
	    	if (!((TorsaNor.bSwCertInUse) || RecuperarDatosDG())) {
	    		throw new Exception(m_context.getString(R.string.result_nok_readerror));
	    	}
	    	
	    	if ((TorsaNor.bSwCertInUse) && !RecuperarDatosSW()) {
	    		throw new Exception(m_context.getString(R.string.result_nok_readerror));	    		
	    	}
	    	
			// Returns true once the client is being set up. The page loads later on the UI thread,
			// so load errors do not reach this method's result.
			LaunchGlobalWBClient();
		  	return true;
	    }
	    catch (final CertificateExpiredException certex) { 
	    	_htmlContent = m_context.getString(R.string.result_nok_cert_expired);
	    	throw new CertificateExpiredException (_htmlContent);
		}
		catch (final SignatureException|SSLHandshakeException sslhex) {
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException (_htmlContent);
		}
		catch (final UnknownHostException uhex) {
				_htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
				throw new UnknownHostException (_htmlContent);
		} 
		catch (final SSLPeerUnverifiedException se) {
			_htmlContent = "Error en la conexión SSL."+
						"\nEl certificado del servidor no es válido. ";
			throw new SSLPeerUnverifiedException(_htmlContent);
		}		
		catch (final SocketTimeoutException ste) {
			_htmlContent = "Error en la conexión con el servidor."+
					"\nSe ha superado el tiempo de respuesta.";
			throw new SocketTimeoutException (_htmlContent);
		}
		catch (final Exception ex) {
			// The generic case adds the cause's message on a new line, or a fixed SSL text when
			// the cause has no message.
			_htmlContent = new StringBuilder("Error en la conexión con el servidor.").append(ex.getMessage() != null? 
					new StringBuilder("\n").append(ex.getMessage()).toString(): "No se ha podido realizar la conexión SSL.").toString();
			throw new Exception (_htmlContent);
		}
	}
	
	/**
	 * Keeps Ajax calls working through the interceptor: injectSendInfo copies each send() argument
	 * into the Content-Params header, and getResponse turns that header back into request
	 * parameters.
	 */
	public static class Ajax {
	    /**
	     * URL fragment that marks an Ajax endpoint, plus the header name and the two script
	     * markers that injectSendInfo searches for.
	     */
	    private static final String AJAX_RELATIVE_URL = "Environment/ajax";
	    private static final String CUSTOM_HEADER = "Content-Params";
	    private static final String AJAX_REQUEST_SEND = "this.ajaxConnection.send(";
	    private static final String AJAX_REQUEST_HEADER = "AJAX.REQUEST_HEADER);";
	
	    private Ajax() {}
		    
	    /**
	     * Parses Content-Params, for example "a=1&b=2" into {a=1, b=2}. A pair without "=" such as
	     * "c" maps to "", and for "x=y=z" only "y" is kept as the value.
	     */
	    private static Response getResponse(WebResourceRequest request) throws IOException {
	        final String url = request.getUrl().toString();
	        final Map<String, String> headers = request.getRequestHeaders();
	
	        final HashMap<String, String> contentParams = new HashMap<> ();
			final String sContentHeader = headers.get(CUSTOM_HEADER);
			if (sContentHeader != null) {
				// Trims the value and drops newlines and tabs before splitting, so a body that
				// send() built over several lines still parses.
				final String s = sContentHeader.trim().replace("\n", "").replace("\t", "");
				// Removed from the header map before the request is sent, so the server does not
				// receive the internal header.
				headers.remove(CUSTOM_HEADER);

				final String[] keyValues = s.split("&");
				contentParams.clear();
				for (final String keyValue : keyValues) {
					final String[] key_value = keyValue.split("=");
					contentParams.put(key_value[0], (key_value.length > 1) ? key_value[1] : "");
				}
			}
			
			// The parameters go to the two-argument HTTPClient constructor together with the
			// endpoint URL.
			final HTTPClient client = new HTTPClient (url, contentParams);
			final InputStream stream = client.setRequestProperties(headers).getStreamResponse();				

			// The type is fixed, and the interceptor does not replace it with the response header
			// for Ajax URLs.
			final String contentType = "text/xml";
			return new Response(stream, contentType, client);
	    }
	
	    /**
	     * Fetches the script and, after each request-header marker that a send() call follows,
	     * inserts a setRequestHeader of Content-Params carrying the send argument. A script
	     * without both markers comes back byte for byte.
	     */
	    private static InputStream injectSendInfo(final SSLSocketFactory sslSocketFactory, final HTTPClient client, final WebResourceRequest request ) throws IOException {
	    	final String charset = StandardCharsets.UTF_8.displayName();
	    	InputStream result = null;
		  	   	
            // Read InputStream
			final byte[] bBuffer = ToolBox.streamToByteArray(client.setSSLSocketFactory(sslSocketFactory).setRequestProperties(request.getRequestHeaders()).getStreamResponse());
	
	        if (bBuffer != null) {
	            String InputData = new String(bBuffer,charset);

	            final int nPosHeader = InputData.indexOf(AJAX_REQUEST_HEADER);	            	            
	            // Leaves the script unchanged when either the header marker or a later send() is
	            // missing.
	            if (nPosHeader == -1 || InputData.indexOf(AJAX_REQUEST_SEND, nPosHeader) == -1) { 
		            result = new ByteArrayInputStream(bBuffer);
	            }
	            else {
		            int nPosBegin = nPosHeader;
					do {
						//Se añade la cabecera con los parámetros enviados por send()
						final int nPosEnd = InputData.indexOf(AJAX_REQUEST_SEND, nPosBegin) + AJAX_REQUEST_SEND.length();
						// The argument is the text between "send(" and the next ");", with
						// whitespace removed. For "send( params );" it is "params", and the
						// inserted call becomes setRequestHeader("Content-Params",params).
						final String s = InputData.substring(nPosEnd, InputData.indexOf(");", nPosEnd)).trim().replace("\n", "").replace("\r", "").replace("\t", "");
						InputData = InputData.substring(0, nPosBegin)
								+ InputData.substring(nPosBegin, nPosEnd).replace(AJAX_REQUEST_HEADER, 
										AJAX_REQUEST_HEADER + " this.ajaxConnection.setRequestHeader(\"" + CUSTOM_HEADER + "\"," + s + ");")
								+ InputData.substring(nPosEnd);
						
						// The next search starts one past the current marker; the inserted text
						// does not contain the marker, so each marker is handled once.
						nPosBegin = InputData.indexOf(AJAX_REQUEST_HEADER, nPosBegin+1);				
					} while (nPosBegin != -1);			
	                // The rewritten script is encoded as UTF-8, whatever charset the server sent.
	                result = new ByteArrayInputStream(InputData.getBytes(charset));
	            }	            
	        }
	        return result;
	    }
	
	    /**
	     * Substring test anywhere in the URL.
	     */
	    private static boolean isAjaxRequest(final String url) {
	        return url.contains(AJAX_RELATIVE_URL);
	    }
	
	    /**
	     * Checks the last path segment, so a query string cannot make a URL look like a script.
	     */
	    private static boolean isJavaScript(final Uri uri) {
	        if (uri != null) {
	            final String lastPath = uri.getLastPathSegment();
	                if (lastPath != null) {
	                    return lastPath.contains(".js");
	                }
	            }
	        return false;
	    }
	    
	}
	
	/**
	 * Carries a fetched body, its content type and the client that fetched it, so the interceptor
	 * can read the response headers afterwards. Only the nested helpers can create one.
	 */
	public static class Response {
	
	    public String contentType;
	    public HTTPClient client;
	    public InputStream stream;
	
	    private Response(final InputStream stream, final String contentType, final HTTPClient client) {
	    	this.stream = stream;
	        this.contentType = contentType;
	        this.client = client;
	    }
	}
	
	/**
	 * Replays forms that injectCustomPost turned into GET. A marker parameter flags them, and a
	 * QUERYSTRING parameter is added to the path rather than sent as a field.
	 */
	public static class Post {
	    private static final String CUSTOM_PARAMETER = "ISPOSTMETHOD";
	    private static final String CUSTOM_PARAMETER_QUERYSTRING = "QUERYSTRING";
	
	    // Convierte  url=param1=val1&param2=val2&ISPOSTMETHOD=true
	    // a Map de parametros.
	    public static Response getPostResponse(final String requestUri, final Map<String, String> reqHeaders, final SSLSocketFactory sslSocketFactory) throws IOException  {
	    	// Taking the original "?" index is correct because the removed marker lies after the
	    	// "?". The example gives "?a=1&", whose trailing empty pair is skipped below.
	    	final String query = requestUri.replace(CUSTOM_PARAMETER + "=true", "").substring(requestUri.indexOf("?"));
	        String url = requestUri.substring(0, requestUri.indexOf("?"));
	        
	        final Map<String, String> paramMap = new HashMap<>();
	        final String[] queryValues = query.replace("?", "").split("&");
	        for (final String aQueryValue: queryValues) {
	            final String[] pair = aQueryValue.split("=");
	            
	            // A QUERYSTRING value is URL-decoded and appended to the path; for example
	            // "%3Fx%3D1" adds "?x=1". The other values are passed on as they appear in the
	            // URL.
	            if (!pair[0].isEmpty() ) {	            	
		            if (pair[0].contentEquals(CUSTOM_PARAMETER_QUERYSTRING)) {
		            	url = new StringBuilder(url).append(URLDecoder.decode(pair[1], StandardCharsets.UTF_8.toString())).toString();
		            }           	
		            else 
		                paramMap.put(pair[0], (pair.length == 2) ? pair[1] : "");
	            }
	        }
	    	final HTTPClient client = new HTTPClient (url, paramMap);
			final InputStream stream = client.setSSLSocketFactory(sslSocketFactory).setRequestProperties(reqHeaders).getStreamResponse();				
	
			// The interceptor's Post branch ignores this type and reads the type from the response
			// headers.
			return new Response(stream, "text/xml", client);
	    }
	
	    /**
	     * Reads the whole page, changes every quoted "POST" to "GET", runs the Clave step for
	     * matching URLs, and then rewrites all POST forms. The result is encoded in the given
	     * charset.
	     */
	    public static InputStream injectCustomPost(final InputStream stream, final String charset, final Context _context, final SSLSocketFactory _sslSock, final String url)  throws IOException {
			// Read InputStream
			final byte[] bBuffer = ToolBox.streamToByteArray(stream);
	
	        // The replacement covers the whole text, scripts included, not only form attributes.
	        String InputData = new String(bBuffer,charset).replace("\"POST\"", "\"GET\"");
	        Log.e(TAG, "injectCustomPost");
	        	
	        // For URLs that match this marker, the Clave flow runs first.
	        if (url.contains("gexflow-clave")) {
	        	boolean bSuccess = false;
		        Log.e(TAG, "bDoClave!!! injectCustomPost");
	        	try {
	        		final Map<String, String> datos_param = new HashMap <>();
				    datos_param.put("returnUrl","https://sede.murcia.es/gexflow-clave/ReturnPage?datosRedireccion="+
				    		"SWowejlibzVlMy13UjdHWGhfanZ6QWU3cXh5ajMxMzc2bkNUVVNrWjIzQW5BMVMtQUVNcU9qc2ZoSXl5dmd4ZG9lLWFHZXZuOHZpUA0KeDliWGNuTkJEcHVtbFhmRGNmQXYxNTQ3RlpyNng1QVQyMDVoYjdTQXQybDh3NlNjUUQ1dDIyTldrVllJdGpXV1pMVEVzdkJmV3VjVQ0KUTZwd2lUMFFMOFF6S2h3cEtndUJRdjl0TFJFWFhYYkt3ODdNeE5ad18yTVVHRk5ZYVBoeUd4dlhQWW1YekJrRUN0U1ZCSGQ3aTNYVA0KbmZZM3lzOEV5ekgtZmF6WTYwQ3puN29RZTFVcw0K");
	
				    datos_param.put("providerName","P3003000A_L01300308");
				    datos_param.put("spApplication","P3003000A_L01300308;GEXFLOW");
				    datos_param.put("nodeServiceUrl","https://pasarela.clave.gob.es/Proxy2/ServiceProvider");
				    datos_param.put("eidasloa","http://eidas.europa.eu/LoA/low");
				    datos_param.put("nameIDPolicy","urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
				    datos_param.put("forceCheck","true");
				    datos_param.put("afirmaCheck","false");
				    datos_param.put("gissCheck","false");
				    datos_param.put("aeatCheck","false");
				    datos_param.put("eidasCheck","true");
				    	
				    // The page text is replaced by the index page fetched here with the fixed
				    // parameters above, so that page, not the intercepted one, is the one
				    // rewritten and returned.
				    final HTTPClient client = new HTTPClient ("https://sede.murcia.es/gexflow-clave/IndexPage", datos_param);
	 		        InputData = client.
	 						setSSLSocketFactory(_sslSock).
	 						getStringResponse();
	 		        	
	 		       //construcción de la clase
	 			   final ClaveAuthentication ca = new ClaveAuthentication.Builder(InputData, "name", "redirectForm", _context).
	 		        			setSSLSocketFactory(_sslSock).
	 		        			build();
	 				   				
	 		        // Only HTTP 200 from doClave counts as success. Any exception becomes an
	 		        // IOException with its message, and the interceptor then returns null.
	 		        final ClaveAuthentication.ClaveBean response = ca.doClave();
	 		        if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
	 		        	bSuccess = true;
	 		        }
	 		    }
		        catch (final Exception e) {
		        	throw new IOException(e.getMessage());
		        }
		        	
		        if (!bSuccess) {
		        	// A non-200 result throws the session-expired message.
		        	throw new IOException(_context.getString(R.string.result_nok_clavesessionexpired));
		        }
	        }
	        	
	        final HTMLParser m_HTMLParsed = new HTMLParser(InputData, _context);
			final Element document = m_HTMLParsed.getDocument();				
	        // Forms whose method is POST, in any case, become GET with a hidden ISPOSTMETHOD=true
	        // input, so submitting puts the fields in the query string, where isCustomPostRequest
	        // finds them. Forms without a method attribute are left as they are.
	        final Elements forms = document.getElementsByTag("form");
	
	        for (final Element e: forms) {
	            if (e.attr("method").equalsIgnoreCase("POST")) {
	                e.attr("method", "GET");
	                e.appendChild(new Element("input").attr("name", CUSTOM_PARAMETER).attr("type", "hidden").attr("value", "true"));
	            }
	        }
	        // The edited document is serialized again and encoded in the charset that the response
	        // declared.
	        InputData = document.html();	            
	        final byte[] bData = InputData.getBytes(charset);
	      	return new ByteArrayInputStream(bData);
	    }
	
	    /**
	     * True when the marker appears anywhere in the URL, as it does in the query of a rewritten
	     * form.
	     */
	    public static boolean isCustomPostRequest(final String url) {
	        return url.contains(CUSTOM_PARAMETER);
	    }
	
	    /**
	     * Exact comparison that ignores case, so the type must already be stripped of parameters:
	     * "text/html; charset=UTF-8" is false.
	     */
	    public static boolean isHtml(final String contentType) {
	        return contentType.equalsIgnoreCase("text/html");
	    }
	}
}
