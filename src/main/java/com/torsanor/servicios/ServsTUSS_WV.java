/*
 * Connects the user, identified either from the card's first data group or by a software
 * certificate, to a social-security web service inside a shared WebView, and saves the PDFs that
 * service serves. serviceConection reads the identity data, resets or keeps cookies and picks this
 * site's cookie handling, then LaunchGlobalWBClient builds or reuses the application-wide
 * WebViewClient on the UI thread and shows the web fragment. That client drives one static
 * progress dialog through the updateStatus and closeDialog runnables, answers client-certificate
 * requests and turns certificate or report URLs into DownloadManager jobs. A broadcast receiver
 * then moves each finished file into private storage, copies it to a temp file and opens it
 * through a FileProvider.
 */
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
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.util.MiscHelpers;
import app.widget.menuactions.TussShowExceptionMenu;
import app.widget.menuactions.TussShowWebFragment;

import com.torsanor.TorsaNor;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class ServsTUSS_WV extends Servicio_AGE {	
	private final String TAG = "ServsTUSS_WV";
	/**
	 * Static so that other classes can reach it through getProgressDialog; several callbacks
	 * recreate it when it is null, and each launch replaces it.
	 */
	private static Dialog progressDialog = null;
	private Typeface mFontTypeBold;
	private Typeface mFontType;
	private String textoProcessDlg;
	/**
	 * Set while a download is being enqueued, so that a second matching request arriving during
	 * that step does not enqueue the same file again.
	 */
	private boolean bDownloading = false;
	/**
	 * Static copy of the client that is also stored in the application object, so later instances
	 * can reuse it instead of building a new one.
	 */
	private static WebViewClient globalWB;
	/**
	 * Fetched from the application object on the first onPageFinished, not in the constructor.
	 */
	private WebView webView = null;
	/**
	 * Makes the login page re-post its form once: it is set when the form is sent and cleared when
	 * the re-posted login page finishes, so the next visit re-posts again.
	 */
	private boolean bRedirected = false;
	
	public static Dialog getProgressDialog() {
		return progressDialog;
	}

	public static WebViewClient getWebViewExt() { return globalWB; }
	
    /**
     * m_context must be an Activity, because it is cast for myActivity; any other Context throws
     * ClassCastException here.
     */
    public ServsTUSS_WV(SSLSocketFactory sslSocketFactory, Context m_context, MrtdCard mrtdCard) {
	    	
    	this.sslSocketFactory = sslSocketFactory;    	
    	this.m_context = m_context;
    	this.myActivity = (Activity) m_context;
    	
    	this.mrtdCard = mrtdCard;
    }

   
    /**
     * Returns true or throws; each known failure first stores a user message in _htmlContent and
     * rethrows with that message. The WebView work is only posted to the UI thread, so this
     * returns before any page loads.
     */
    public boolean serviceConection(boolean newRequest) throws Exception {
    	
    	try	{
    		
    		// Identity data comes from the chip's data group unless a software certificate is in
    		// use.
    		if (!TorsaNor.bSwCertInUse)
    		{    			
	    		if (!RecuperarDatosDG()) {
	    			
					throw new Exception(m_context.getString(R.string.result_nok_readerror));
				}
    		}
			else	{
				if (!RecuperarDatosSW()) {
	    			
					throw new Exception(m_context.getString(R.string.result_nok_readerror));
				}
			}
			
		    // A new request starts from an empty cookie store; otherwise the existing session
		    // cookies are kept.
		    if (newRequest)
		    	WidgetDNIeMainActivity._cookiePolicy.deleteCookies(WidgetDNIeMainActivity._cookieManager.getCookieStore());
		    
		    WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_TUSS");

		    LaunchGlobalWBClient();
		}
	    catch (CertificateExpiredException e) {
	    	_htmlContent = m_context.getString(R.string.result_nok_cert_expired);
		    throw new CertificateExpiredException(_htmlContent);
	    }
	     catch (SignatureException e) {
			 // A signature failure is reported as a handshake error with the same session-expired
			 // message.
			 _htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			 throw new SSLHandshakeException(_htmlContent);
		 } catch (SSLHandshakeException e) {
			 _htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
	    	throw new SSLHandshakeException(_htmlContent);
	    } catch (UnknownHostException e) {
	    	_htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
		    throw new UnknownHostException(_htmlContent); 
	    } catch (SSLPeerUnverifiedException e) {
	    	_htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
			throw new SSLPeerUnverifiedException(_htmlContent);	    	
	    } catch (SocketTimeoutException e) {
	    	_htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
			throw new SocketTimeoutException(_htmlContent);	    	
	    } catch (Exception e) {
	    	// With a message, the exception text is appended after a line break; without one, a
	    	// fixed SSL failure text is used.
	    	_htmlContent = "Error en la conexión con el servidor." + ((e.getMessage() != null) ? MiscHelpers.appendExceptionText(e, MiscHelpers.newStringBuilderFrom("\n")) : "No se ha podido realizar la conexión SSL.");
			throw new Exception(_htmlContent);	    	
	    }
			    
	    return true;
    }

private void LaunchGlobalWBClient() {
	// The lock only covers posting the runnable; the body runs later on the UI thread, outside the
	// lock.
	synchronized (this) {
		myActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
				// Created inside run, so on the UI thread; posts from the WebView callbacks that
				// run on other threads land back on the UI thread.
				final Handler handler = new Handler();
				try {
				
						bDownloading = false;
						
						mFontTypeBold = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-ExtraBold.ttf");
						mFontType = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf");
						
						// A stored client is reused as it is, so its callbacks still refer to the
						// instance that first created them; a new client is built only when none
						// is stored.
						globalWB = ((MyAppWidgetDNIe)m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_TUSS);
						
						if (globalWB == null) {
							
							globalWB = new WebViewClient() 
							{
								
								@Override
								public void onPageFinished(WebView view, String url) {
							        
									MiscHelpers.logConcat("PageFinished ", url, getClass().toString());
									
									if (webView == null) {
										webView = (((MyAppWidgetDNIe) m_context.getApplicationContext()).getFragmentWebView());
									}
									
									// Trace: the first load of the login page sends the form body
									// seleccion=IPCE and sets bRedirected; when that post finishes
									// at the same URL, bRedirected is true, so the else branch
									// clears it, resets the query type and closes the dialog.
									if ((url.compareToIgnoreCase("https://sp.seg-social.es/PGIS/Login") == 0) &&
											(!bRedirected)) {
										bRedirected = true;
										webView.postUrl("https://sp.seg-social.es/PGIS/Login", "seleccion=IPCE".getBytes());
									}
									else	{
										if ((url.compareToIgnoreCase("https://sp.seg-social.es/PGIS/Login") == 0))
											bRedirected = false;

										((MyAppWidgetDNIe) m_context.getApplicationContext()).setTipoConsulta(0);
										handler.post(closeDialog);
										super.onPageFinished(view, url);
									}
							    }
								
								
								
								@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon) {
									
									Log.e(getClass().toString(), "PageStarted " + url);
									
									// The dialog is created lazily here because this callback can
									// run before LaunchGlobalWBClient has made one or after it was
									// cleared.
									if (progressDialog == null) {
										progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);											
									}
									
									if (!progressDialog.isShowing()) {
										
				                    	textoProcessDlg = m_context.getString(R.string.process_msg_web_red);
				                    	handler.post(updateStatus);
									}
								}
								
								@SuppressLint("NewApi")
								@Override
				                public void onReceivedClientCertRequest(WebView view,  ClientCertRequest request) {

				                    try {
										// Only the Seguridad Social's hosts get the certificate.
										if (!isHostIn(request.getHost(), ".seg-social.gob.es", ".seg-social.es")) {
											request.cancel();
											return;
										}
										// The private key and chain come from the application
										// object; after proceeding, this client is stored as the
										// service's global client.
										request.proceed(((MyAppWidgetDNIe) m_context.getApplicationContext()).getPrivateKey(),
												((MyAppWidgetDNIe) m_context.getApplicationContext()).getCertificateChain());

				                        ((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(this, WidgetDNIeMainActivity.SERVICIO_TUSS);

				                    } catch (Exception e) {
				                        e.printStackTrace();
				                    }
				                }
								
								@SuppressLint("NewApi")
								@Override
					            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
									
					                Log.e(TAG, "onReceivedError: " + error.getDescription() + "," +  error.getErrorCode());
					                
					                // A failed client-auth signature drops the stored client, so
					                // the next launch builds a fresh one, then shows the
					                // session-expired message through the exception menu.
					                if (error.getDescription().toString().contains("ERR_SSL_CLIENT_AUTH_SIGNATURE_FAILED")) {
					                    // handle this error here
					                	((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(null, WidgetDNIeMainActivity.SERVICIO_TUSS);
					                	errorMessage = m_context.getString(R.string.result_nok_sessionexpired);
										myActivity.runOnUiThread(new TussShowExceptionMenu(ServsTUSS_WV.this));
				
					                }
					                else
					                	super.onReceivedError(view, request, error);
					            }
								
								@SuppressLint("NewApi")
								@Override
					            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
									Log.e(TAG, "onReceived Http Error!");
				
					                super.onReceivedHttpError(view, request, errorResponse);
					            }
								
								@SuppressLint("NewApi")
								@Override
								public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
									
									if (progressDialog == null) {
										progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
									}										
									
									if (!progressDialog.isShowing()) {				
				                    	
				                    	textoProcessDlg = m_context.getString(R.string.process_msg_web_red);
				                    	handler.post(updateStatus);
				                    } 
									
									// Plain http requests are passed through without checking for
									// a download.
									if (request.getUrl().getScheme().equalsIgnoreCase("http"))
										return super.shouldInterceptRequest(view, request);
									
									String strUrl = request.getUrl().toString();
									
									// A certificate URL at step 1 is rewritten to step 2, e.g.
									// "...Certificado?paso=1" becomes "...Certificado?paso=2", so
									// the download test below matches the step-2 document.
									if (strUrl.contains("Certificado"))
									{
										if (strUrl.contains("paso=1"))
											strUrl = strUrl.replace("paso=1", "paso=2");
									}
										
									// Downloads are the step-2 certificate URLs and report URLs
									// containing "=NEinforme", and only while no download is being
									// enqueued.
									if ((((strUrl.contains("Certificados/Certificado") && strUrl.contains("paso=2"))
											|| strUrl.contains("=NEinforme"))) 
											&& !bDownloading) {

											MiscHelpers.logConcat("shouldOverrideUrlLoading:", strUrl, TAG);

											bDownloading = true;
											textoProcessDlg = m_context.getString(R.string.process_msg_filedownloading);
											handler.post(updateStatus);
											
											// Later tests override earlier ones: a certificate URL
											// must contain paso=2 to get here, so it always ends
											// as TarjetaTUSS_ plus the document number; a report
											// URL without paso=2 ends as JubilacionCalculo_ plus
											// that number.
											String fileName = "InformeTUSS_" + sData_NUMDOCUMENTO;
											
											if (strUrl.contains("tipoCertificado"))
												fileName = MiscHelpers.newStringBuilderFrom("CertificadoTUSS_").append(sData_NUMDOCUMENTO).toString();

											if (strUrl.contains("NEinforme"))
												fileName = MiscHelpers.newStringBuilderFrom("JubilacionCalculo_").append(sData_NUMDOCUMENTO).toString();

											if (strUrl.contains("paso=2"))
												fileName = MiscHelpers.newStringBuilderFrom("TarjetaTUSS_").append(sData_NUMDOCUMENTO).toString();
											
											DownloadManager.Request dmRequest = new DownloadManager.Request(Uri.parse(strUrl));
											dmRequest.allowScanningByMediaScanner();
											dmRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
											final String pdfName = fileName + ".pdf";
											// The free name is picked against the public Downloads
											// folder before enqueueing, so an existing file is not
											// overwritten.
											final String uniqueFileName = getUniqueFilename(pdfName);

											dmRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uniqueFileName);
											// The WebView's cookies for this URL are sent as a
											// header so the DownloadManager request carries the
											// same session.
											String cookie = CookieManager.getInstance().getCookie(strUrl);
											
											dmRequest.setMimeType("application/pdf");
											dmRequest.addRequestHeader("cookie", cookie);     
											dmRequest.setDescription("Descargando fichero...");
																						
											DownloadManager dm = (DownloadManager) m_context.getSystemService(Context.DOWNLOAD_SERVICE);
											// The returned id is what the receiver below compares,
											// so it reacts only to this download.
											final long downloadId = dm.enqueue(dmRequest);

											final String fileNameFinal = fileName;

											BroadcastReceiver onComplete = new BroadcastReceiver() {

										            @Override
										            public void onReceive(Context context, Intent intent) {
														// Completions of other downloads are ignored; this
														// receiver unregisters itself after its own download
														// completes.
														if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId)
															return;
														m_context.unregisterReceiver(this);
														File downloadedFile = null;

														try {
															// The file name stem and "pdf" are passed as the
															// markers used to build the private destination
															// path.
															downloadedFile = DownloadAndOpenFile(new File(uniqueFileName), fileNameFinal, "pdf");
															Toast.makeText(m_context, m_context.getString(R.string.result_ok_download), Toast.LENGTH_SHORT).show();
														} catch (Exception e) {
															e.printStackTrace();
														}

														bDownloading = false;
														if (progressDialog != null)
												         	progressDialog.dismiss();
														if(downloadedFile!=null){
															try{

																Intent pdfIntent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(m_context, "com.torsanor.fileprovider", downloadedFile));
																pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
																m_context.startActivity(pdfIntent);
															}catch(ActivityNotFoundException e)
															{
																e.printStackTrace();
																Intent pdfIntent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(m_context, "com.torsanor.fileprovider", downloadedFile));
																pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
																pdfIntent.setDataAndType(FileProvider.getUriForFile(m_context, "com.torsanor.fileprovider", downloadedFile), "*/*");
																try {
																	m_context.startActivity(pdfIntent);
																} catch (ActivityNotFoundException e2) {
																	e2.printStackTrace();
																}
															}
														}

										            }
										        };

												// Registered after enqueueing; the filter is the
												// DownloadManager completion action.
												m_context.registerReceiver(onComplete, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
												bDownloading = false;
											// Returning null lets the WebView load the request
											// itself as well.
											return null;
											
										}
									// Any other intercepted request closes the dialog.
									handler.post(closeDialog);
									
							        return super.shouldInterceptRequest(view, request);
									
								}
								
							};
						}					
					
				}
				catch (Exception | Error e) {
					e.printStackTrace();
					// Wrapped so the failure surfaces on the UI thread instead of being swallowed.
					throw new RuntimeException(e);
				}
				
				((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(globalWB, WidgetDNIeMainActivity.SERVICIO_TUSS);
				
				// The web fragment is started on the UI thread after the client is stored in
				// slot 16.
				myActivity.runOnUiThread(new TussShowWebFragment(ServsTUSS_WV.this));
				
				}					
			});			
		}
	}


	/**
	 * Must run on the UI thread, which the handler posts ensure. On first show the dialog is made
	 * full screen with fonts and a default network message; the text is then always replaced with
	 * textoProcessDlg.
	 */
	private final Runnable updateStatus = new Runnable() {
	    public void run() {
	    	
	    	try {
	    		
	    		if (getProgressDialog() == null) {
	    			progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
	    		}		
	    		
	    		if (!getProgressDialog().isShowing()) {
	    			
	    			
	    			getProgressDialog().show();
	    			getProgressDialog().setCanceledOnTouchOutside(false);
	    			getProgressDialog().setContentView(R.layout.progressdialog);
	    			
	    			if (getProgressDialog().getWindow() != null)
	    				getProgressDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	    			((TextView) getProgressDialog().findViewById(R.id.textView0)).setTypeface(mFontTypeBold);
	    			((TextView) getProgressDialog().findViewById(R.id.textView1)).setTypeface(mFontType);
	    			((TextView) getProgressDialog().findViewById(R.id.textView1)).setText(m_context.getString(R.string.process_msg_web_red));
	    			
	    		}
	    		
	    		if (getProgressDialog() != null) {
	    			
		    		TextView txtView = ((TextView) getProgressDialog().findViewById(R.id.textView1));
		    		
		    		if (txtView != null)
		    			txtView.setText(textoProcessDlg);
	    		}
	    		
	    	}
	    	catch (Exception e) {
				MiscHelpers.logExceptionMessage(e, MiscHelpers.newStringBuilderFrom("updateStatus: "), TAG);
			}
	    }
	  };

	  /**
	   * Dismisses the shared dialog if one exists; it is posted after a page finishes or a
	   * non-download request passes.
	   */
	  private final Runnable closeDialog = new Runnable() {
		    public void run() {

		    	    if (getProgressDialog() != null)
		    	    	getProgressDialog().dismiss();

		    	}
		    };

	  /**
	   * Requires myActivity to be a WidgetDNIeMainActivity; any failure is only printed.
	   */
	  private final Runnable launchNavigationFragment = new Runnable() {
		    public void run() {

		    	try {
		    		((WidgetDNIeMainActivity) myActivity).ShowWebContentExtended();
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}

		    	}
		    };

    /**
     * The name must contain a dot, or substring throws. Trace: if "TarjetaTUSS_X.pdf" exists in
     * public Downloads, it tries "TarjetaTUSS_X(1).pdf", then "(2)", until a name is free; the
     * count grows across passes and the text from the first "(" is cut before each new suffix.
     */
    private String getUniqueFilename(String filename) {

		String name = filename.substring(0, filename.lastIndexOf("."));
		String extension = filename.substring(filename.lastIndexOf("."));
		boolean notUnique = true;
		int count = 0;
		File theDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + filename);

		if(theDir.exists()) {

			while(notUnique) {
				count += 1;

		        if (name.contains("("))
		        	name = name.substring(0, name.indexOf("("));

		        name = MiscHelpers.concatMixed(name, "(", count, ")");

		        theDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + name + extension);
		        if(!theDir.exists())
		            notUnique = false;
		    }
		}

		return MiscHelpers.concat2(name, extension);
    }
    
    /**
     * Moves the downloaded file from public Downloads into the private "Descargados" folder, then
     * copies it to a new temp PDF in the app's external Downloads folder and returns that copy,
     * which is the file the receiver opens.
     */
    private File DownloadAndOpenFile(File pFileInput, String searchFrom, String searchTo) throws Exception {

		File internalStorage = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);
		File directory = new File(internalStorage, "Descargados");

		if (!directory.exists())
			directory.mkdir();

        File mypath = new File(MiscHelpers.appendFilePath(internalStorage, new StringBuilder(), "/Descargados"), pFileInput.getName());
        String fileDest = mypath.getPath();
        // Example: for a path ending ".../Descargados/TarjetaTUSS_X(1).pdf" with searchFrom
        // "TarjetaTUSS_X", index points just past the stem at "(1).pdf", and length is one less
        // than the position of "pdf" after it; both are passed to appendSubstrings.
        int index = fileDest.indexOf(searchFrom) + searchFrom.length();
        int length = fileDest.indexOf(searchTo, index) - 1;
        String fileDestFinal = MiscHelpers.appendSubstrings(fileDest, 0, index, new StringBuilder(), length);

        // The source is the file DownloadManager wrote into public Downloads under the unique
        // name.
        String fileMoved = MoveFileSource2DestAEAT(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + pFileInput.getName(), fileDestFinal);

        // A fresh temp name is used each time, so earlier copies are never overwritten.
        File file = File.createTempFile("temp", ".pdf", m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));

        try (InputStream in = new FileInputStream(new File(fileMoved));
             OutputStream out = new FileOutputStream(file)) {
            // Transfer bytes from in to out.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
              out.write(buf, 0, len);
            }
        }

        return file;
	}
    
    /**
     * Copies sourcePath to destPath, then deletes the source, and returns the path actually
     * written. If the source is missing, destPath is returned unchanged and nothing is written.
     */
    private String MoveFileSource2DestAEAT(String sourcePath, String destPath) throws Exception	{
		
		String pathToSave;

		InputStream in = null;
		OutputStream out = null;

		try {
			
			File temp = new File(sourcePath);
			
			if (temp.exists()) {
				
				File destfile = new File(destPath);
				
				// On a clash it appends "(n)" to the full path before the extension, starting at
				// 1, in the same way as getUniqueFilename.
				if (destfile.exists())	{
					
					String name = destPath.substring(0, destPath.lastIndexOf("."));
					String extension = destPath.substring(destPath.lastIndexOf("."));
					boolean notUnique = true;
					int count = 0;						
					
					while (notUnique){
						count ++;
						
				        if (name.contains("("))
				        	name = name.substring(0, name.indexOf("("));
				        
				        name = name + "(" + count + ")";
				        						        
				        destfile = new File(name + extension);
				        if(!destfile.exists()) notUnique = false;
					}
				}
				
				
				
	
				in = new FileInputStream(temp);
				out = new FileOutputStream(destfile);
				
				String filePathTemp = destfile.getAbsolutePath();
	
				// Transfer bytes from in to out.
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
				  out.write(buf, 0, len);
				}
	
				in.close();
	
				out.close();
				
				pathToSave = filePathTemp;
	
				// delete the original file
				if (!temp.delete())	{
					throw new Exception(m_context.getString(R.string.result_nok_description));
				}
				
			}
			else	{
				pathToSave = destPath;
			}
			
		}
		catch (Exception fnfe1) {
			fnfe1.printStackTrace();
			if (in != null) try { in.close(); } catch (Exception eIn) { }
			if (out != null) try { out.close(); } catch (Exception eOut) { }
			throw fnfe1;
		}

		return pathToSave;
	}
    
    /**
     * Fills the full name as surname then name, and the document number from the optional data of
     * data group 1; any exception is printed and gives false, which serviceConection turns into a
     * read error.
     */
    private boolean RecuperarDatosDG(){
		
		boolean result = false;
		
		try {
						
			DG1_Dnie mrz = mrtdCard.getDataGroup1();
			sData_NOMBRECOMPLETO = mrz.getSurname() + " " + mrz.getName();
			sData_NUMDOCUMENTO = mrz.getOptData();

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
		
	}

} /// end Main class
