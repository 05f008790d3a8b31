/*
 * Opens a web service in a shared WebView client after reading the holder's identity data, and
 * saves PDFs that the service returns. serviceConection runs first: it reads the full name and
 * document number, either from the card's data group 1 or through RecuperarDatosSW, and resets
 * cookie handling. It then calls LaunchGlobalWBClient, which on the UI thread reuses or builds a
 * WebViewClient stored in the application object under SERVICIO_INE and starts the web-content
 * screen. The client shows a full-screen progress dialog through updateStatus and answers
 * client-certificate requests. When a page URL contains ".pdf", the client queues a
 * DownloadManager request named after the document number, and its completion receiver moves the
 * file into the app's private folder and makes a temporary copy of it. The progress dialog and the
 * client are static and shared by every instance, while the download and load-error flags belong
 * to each instance.
 */
package com.torsanor.servicios;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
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
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import app.util.MiscHelpers;
import app.widget.menuactions.IneShowWebContent;

import com.torsanor.TorsaNor;
import com.torsanor.Fragment05_MyWebView_Ext;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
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

public class ServsINE_WV extends Servicio_AGE {

	/**
	 * Static, so one dialog is shared by every instance. updateStatus and onPageStarted create it
	 * lazily when it is null, and onPageFinished and the download receiver dismiss it.
	 */
	private static Dialog				progressDialog;

	/**
	 * Filled from the application object on each launch; a new client is built only when the
	 * application object returns null.
	 */
	private static WebViewClient		globalWB							= null	;

	// Common Data
	private final ViewGroup				nullView 							= null	;
	private final Dialog				myMainWBDialog						= null	;

	/**
	 * Set from m_context in both constructors, so the context passed in must be an Activity or the
	 * cast throws ClassCastException.
	 */
	private final Activity				myActivity											;

	// Local Data
	private Typeface					mFontTypeBold						;
	private Typeface					mFontType							;

	/**
	 * Message for the dialog's second text line; it is set before each post of updateStatus, which
	 * copies it into the view.
	 */
	private String						textoProcessDlg						;

	private final String				TAG 								= "ServsINE_WV"		;

	private boolean						bLoadError							= false	;
	/**
	 * Stops the same PDF from being queued twice while a download is pending; the completion
	 * receiver clears it.
	 */
	private boolean						bDownloading						= false	;
	/**
	 * Name the DownloadManager saves under in public Downloads; the completion receiver rebuilds
	 * the full path from it.
	 */
	private String						downloadedFile						;
	private WebView						webView;

	// Threads
	private final Runnable				updateStatus						= new Runnable() {
		// On the first show it builds the dialog's layout and fonts. On every run, including when
		// the dialog is already visible, it replaces the second line with textoProcessDlg.
		public void run() {
			try {
				if (getProgressDialog() == null)
					setProgressDialog(new Dialog(m_context, R.style.Theme_TransparentBlack));

				// The content view is set after show(), and the text set at the end of this block
				// is overwritten by the block below in the same run.
				if (!getProgressDialog().isShowing()) {
					getProgressDialog().show();

					getProgressDialog().setCanceledOnTouchOutside(false);
					getProgressDialog().setContentView(R.layout.progressdialog);
					if  (getProgressDialog().getWindow() != null)
						getProgressDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

					final TextView mTxtInfo0 = ((TextView) getProgressDialog().findViewById(R.id.textView0));
					mTxtInfo0.setTypeface(getFontTypeBold(ServsINE_WV.this));

					final TextView mTxtInfo1 = ((TextView) getProgressDialog().findViewById(R.id.textView1));
					mTxtInfo1.setTypeface(getFontType(ServsINE_WV.this));
					mTxtInfo1.setText(m_context.getString(R.string.process_msg_web));
				}

				if (ServsINE_WV.getProgressDialog() != null) {
					final TextView mTxtInfo1 = ((TextView) ServsINE_WV.getProgressDialog().findViewById(R.id.textView1));
					if (mTxtInfo1 != null)
						mTxtInfo1.setText(ServsINE_WV.getTextoProcessDlg(ServsINE_WV.this));
				}
			} catch (Exception e) { MiscHelpers.logExceptionMessage(e, MiscHelpers.newStringBuilderFrom("updateStatus: "), TAG); }
		}
	};

	// Runnable
	private final Runnable launchNavigationFragment = new Runnable() {
		public void run() {
			try {
				((WidgetDNIeMainActivity) ServsINE_WV.getMyActivity(ServsINE_WV.this)).ShowWebContentExtended();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Only one transport is set per instance: this constructor leaves sslSocketFactory null, and
	 * the other one leaves okHttpClient null.
	 */
	public ServsINE_WV(final OkHTTPClient okHttpClient, final Context context, final MrtdCard mrtdCard) {

		this.okHttpClient = okHttpClient;
        this.sslSocketFactory = null;

		m_context = context;
		myActivity = (Activity) m_context;

		this.mrtdCard = mrtdCard;
	}

	public ServsINE_WV(final SSLSocketFactory sslSocketFactory, final Context context, final MrtdCard mrtdCard) {

        this.okHttpClient = null;
		this.sslSocketFactory = sslSocketFactory;

		m_context = context;
		myActivity = (Activity) m_context;

		this.mrtdCard = mrtdCard;

	}

	// SSL LAUNCHERS
	@SuppressWarnings("deprecation")
	private void LaunchGlobalWBClient() {
		// The lock covers only handing the runnable to runOnUiThread; the client setup happens
		// inside that runnable.
		synchronized(this) {
			myActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Each launch replaces the shared dialog with a new, not yet shown one.
					setProgressDialog(new Dialog(m_context, R.style.Theme_TransparentBlack));
					// Created inside the UI-thread runnable, so updateStatus posts made through it
					// run on the UI thread.
					final Handler handler = new Handler();

					try {
						setLoadError(ServsINE_WV.this, false);
						setDownloading(ServsINE_WV.this, false);

						setFontTypeBold(ServsINE_WV.this, Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-ExtraBold.ttf"));
						setFontType(ServsINE_WV.this, Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf"));

						// If a client is already registered for SERVICIO_INE, for example after a
						// certificate request, it is reused, and the new callbacks below are not
						// built.
						setGlobalWB(((MyAppWidgetDNIe) m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_INE));

						if (getGlobalWB() == null) {

							setGlobalWB(new WebViewClient() {

								@Override
								public void onPageFinished(WebView view, String url) {
									Log.e(TAG, "Finished "+ url);
									if (getProgressDialog() != null) getProgressDialog().dismiss();
								}

								@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon) {
									Log.e(TAG, "Loading "+ url);

									if (getProgressDialog() == null)
										setProgressDialog(new Dialog(m_context, R.style.Theme_TransparentBlack));

									// Posts a status update only when the dialog is hidden; both
									// branches below post again with their own message.
									if (!getProgressDialog().isShowing()) {
										// Mostramos el dialogo
										setTextoProcessDlg(ServsINE_WV.this, m_context.getString(R.string.process_msg_web_red));
										// Arrancamos thread
										handler.post(getUpdateStatus(ServsINE_WV.this));
									}

									// Matches ".pdf" anywhere in the URL, including a query
									// string. The downloading flag blocks a second request until
									// the receiver clears it.
									if (url.contains(".pdf") && !isDownloading(ServsINE_WV.this)) {
										// Iniciamos la descarga
										setDownloading(ServsINE_WV.this, true);

										// Mostramos el dialogo
										setTextoProcessDlg(ServsINE_WV.this, m_context.getString(R.string.process_msg_webdownloading));
										// Arrancamos thread
										handler.post(getUpdateStatus(ServsINE_WV.this));

										// Types 180 and 182 pick their own prefixes and any other
										// type uses the generic one. For example, with type 180
										// and document number ABC the name becomes
										// INE_Solicitud_VOTOABC.pdf.
										switch (((MyAppWidgetDNIe) m_context.getApplicationContext()).getTipoConsulta()) {
											case 180 : setDownloadedFile(ServsINE_WV.this, "INE_Solicitud_VOTO###VAR_NIF###.pdf".replace("###VAR_NIF###", sData_NUMDOCUMENTO)); break;
											case 182 : setDownloadedFile(ServsINE_WV.this, "INE_Solicitud_PERE###VAR_NIF###.pdf".replace("###VAR_NIF###", sData_NUMDOCUMENTO)); break;

											default: setDownloadedFile(ServsINE_WV.this, "INE_Docum_INE_###VAR_NIF###.pdf".replace("###VAR_NIF###", sData_NUMDOCUMENTO)); break;
										}

										// The request reuses the page URL and sends the WebView's
										// cookies for it, so the server sees the same session.
										DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
										String nombreficheroDefault=null;
										String sCookies = CookieManager.getInstance().getCookie(url);
										String guardarcomodefault=null;

										request.allowScanningByMediaScanner();
										request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

										// Builds the same names as the switch above, so
										// guardarcomodefault always equals downloadedFile and the
										// receiver looks for the file that was saved.
										switch (((MyAppWidgetDNIe) m_context.getApplicationContext()).getTipoConsulta()) {
											case 180 : nombreficheroDefault = "INE_Solicitud_VOTO###VAR_NIF###".replace("###VAR_NIF###", sData_NUMDOCUMENTO) ; guardarcomodefault = nombreficheroDefault + ".pdf"; break;
											case 182 : nombreficheroDefault = "INE_Solicitud_PERE###VAR_NIF###".replace("###VAR_NIF###", sData_NUMDOCUMENTO); guardarcomodefault = nombreficheroDefault + ".pdf"; break;
											default : guardarcomodefault = "INE_Docum_INE_###VAR_NIF###.pdf".replace("###VAR_NIF###", sData_NUMDOCUMENTO); break;
										}

										request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, guardarcomodefault ) ;

										request.setMimeType("application/pdf");
										request.addRequestHeader("cookie", sCookies);
										request.setDescription("Descargando fichero...");
										DownloadManager downloadManager = (DownloadManager) m_context.getSystemService(Context.DOWNLOAD_SERVICE);
										downloadManager.enqueue(request);

										BroadcastReceiver onComplete = new BroadcastReceiver() {
											@Override
											public void onReceive(final Context context, final Intent intent) {
												// Unregisters on the first ACTION_DOWNLOAD_COMPLETE
												// it gets, so each PDF request is handled once.
												m_context.unregisterReceiver(this);
												try {
													String nombrefichero = null;

													// The name without an extension becomes the start
													// mark that DownloadAndOpenFile searches for in the
													// target path.
													switch (((MyAppWidgetDNIe) m_context.getApplicationContext()).getTipoConsulta()) {
														case 180 : nombrefichero = "INE_Solicitud_VOTO###VAR_NIF###".replace("###VAR_NIF###", sData_NUMDOCUMENTO) ; break;
														case 182 : nombrefichero = "INE_Solicitud_PERE###VAR_NIF###".replace("###VAR_NIF###", sData_NUMDOCUMENTO); break;
														default : nombrefichero = "INE_Docum_INE_###VAR_NIF###".replace("###VAR_NIF###", sData_NUMDOCUMENTO); break;
													}

													// The client is kept under 176 for the next services: the next PDF downloads again
													setDownloading(ServsINE_WV.this, false);
													downloadFileAndOpen(ServsINE_WV.this, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + getDownloadedFile(ServsINE_WV.this)), nombrefichero, "pdf" );
													Toast.makeText(m_context, m_context.getString(R.string.result_ok_download), Toast.LENGTH_SHORT).show();

												} catch (Exception e) { e.printStackTrace(); Toast.makeText(m_context, m_context.getString(R.string.result_nok_description), Toast.LENGTH_SHORT).show(); }

												// Runs whether the move succeeded or failed, so the
												// dialog never stays up after a completion
												// broadcast.
												if (getProgressDialog() != null) getProgressDialog().dismiss();
											}
										};
										m_context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
									} else {
										// Mostramos el dialogo
										setTextoProcessDlg(ServsINE_WV.this, m_context.getString(R.string.process_msg_web));
										// Arrancamos thread
										handler.post(getUpdateStatus(ServsINE_WV.this));
									}
								}

								@Override
								public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
									// Only the INE's hosts and Cl@ve's, through which the INE identifies, get the certificate.
									if (!isHostIn(request.getHost(), ".ine.gob.es", ".clave.gob.es")) {
										request.cancel();
										return;
									}
									// Stores this client in the application object so that later
									// launches reuse it instead of building a new one.
									request.proceed(((MyAppWidgetDNIe)m_context.getApplicationContext()).getPrivateKey(), ((MyAppWidgetDNIe)m_context.getApplicationContext()).getCertificateChain());
									((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(this, WidgetDNIeMainActivity.SERVICIO_INE);
								}

								@Override
								public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
									// Records the failure and leaves the default handling to the
									// base class.
									setLoadError(ServsINE_WV.this, true);
									super.onReceivedError(view, request, error);
								}

								@Override
								public boolean shouldOverrideUrlLoading(WebView view, String url) {
									// Loads every link in the same WebView and returns true so the
									// system does not hand the URL to another app.
									view.loadUrl(url);

									// Mostramos el dialogo
									setTextoProcessDlg(ServsINE_WV.this, m_context.getString(R.string.process_msg_web));

									// Arrancamos thread
									handler.post(getUpdateStatus(ServsINE_WV.this));

									return true;
								}
							});
						}
					}
					catch (final Exception | Error exe) {
						exe.printStackTrace();
						setLoadError(ServsINE_WV.this, true);
						throw new RuntimeException(exe);
					}

					((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(getGlobalWB(), WidgetDNIeMainActivity.SERVICIO_INE);
					Fragment05_MyWebView_Ext.newInstance(176, getGlobalWB());
					// Launch web content
					myActivity.runOnUiThread(new IneShowWebContent(ServsINE_WV.this));
				}
			});
		}
	}

	/** 
	* Moves the downloaded file into the private "Descargados" folder and
	* returns a temporary PDF copy of it in the external downloads folder.
	*/
	private File DownloadAndOpenFile( final File srcFile, final String markin, final String markfin ) throws Exception {

			// Private app directory; the "Descargados" subfolder below sits inside it.
			final File destinationDir = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE)			;

			final StringBuilder aux1 = new StringBuilder()		;
			final StringBuilder aux2 = new StringBuilder()		;
			aux1.setLength(0);
			aux2.setLength(0);

			// Target is <private dir>/Descargados/<source name>, so for INE_Solicitud_VOTOABC.pdf
			// the last part stays the same.
			final String targetFile = new File( MiscHelpers.appendFilePath(destinationDir, aux1, "/Descargados"), srcFile.getName()).getPath();
			// For that name with start mark INE_Solicitud_VOTOABC and end mark "pdf", starti
			// points at the dot and endi = (dot + 1) - 1, the same dot. If the start mark is
			// missing, indexOf gives -1 and starti becomes the mark's length minus one.
			final int starti = targetFile.indexOf(markin) + markin.length()									;
			final int endi = targetFile.indexOf(markfin, starti)-1												;
			// If the source is missing, the move returns "", and opening new File("") below throws
			// FileNotFoundException, which the receiver catches.
			final File destFile = new File(MoveFileSource2Dest(srcFile.getPath(), MiscHelpers.appendSubstrings(targetFile, 0, starti, aux2, endi)));

			// Temporary copy with a random name under the app-specific external Downloads folder.
			File mihtml = File.createTempFile("temp", ".pdf", m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))				;
			try (InputStream in = new FileInputStream(destFile)	;
			OutputStream out = new FileOutputStream(mihtml)	) {
			byte[] buffer = new byte[1024]					;
			int read = 0									;

			// Copies in 1 KB blocks until read returns -1; the streams close at the end of the
			// try-with-resources.
			while (( read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read)					;
			}
			}

			return mihtml;
	}
	/** 
	* Copies inputPath to outputPath (adding a "(n)" suffix while the target exists),
	* deletes the source and returns the new path, or "" if the source does not exist.
	*/
	private String MoveFileSource2Dest( final String inputPath, final String outputPath) throws Exception {

		// Ends the suffix search below once a free name is found.
		boolean fileIsCreated = false	;
		File mihtml = new File(inputPath)	;
		if (mihtml.exists() )		{

				File destinationDir = new File(outputPath)	;
				if (destinationDir.exists()) {

					// Requires a dot in outputPath; without one, ind is -1 and substring(-1)
					// throws StringIndexOutOfBoundsException.
					int ind = outputPath.lastIndexOf(".")	;
					String aux_ext = outputPath.substring(ind)	;
					String aux_path = outputPath.substring(0, ind);
					int indice = 0		;

					while ( !fileIsCreated ) {
							indice++	;
							// Cuts off the previous "(n)" before adding the next, so with a.pdf
							// taken the loop tries a(1).pdf, then a(2).pdf, and so on.
							if (aux_path.contains("("))
									aux_path = aux_path.substring(0, aux_path.indexOf("("));
							aux_path = MiscHelpers.concatMixed(aux_path, "(", indice, ")");
							destinationDir = new File(MiscHelpers.concat2(aux_path, aux_ext));

							if (!destinationDir.exists()) fileIsCreated = true;

					}
				}

				// Path of the chosen free name, taken before the copy creates the file.
				final String resultPath = destinationDir.getAbsolutePath()							;
				try (OutputStream out = new FileOutputStream(destinationDir);
				InputStream in = new FileInputStream(mihtml)	) {
				final byte[] buffer = new byte[1024]								;
				for (int read = 0 ; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read)		;
				}

				// The source is deleted only after the full copy; if deletion fails it throws, and
				// the copy stays at the target.
				if (mihtml.delete()) 	 {
						return resultPath;
				}
				else					{
						throw new Exception(m_context.getString(R.string.result_nok_description));
				}
		}

		// Returned only when the source file does not exist.
		return "";
	}

	// Readers
	private boolean RecuperarDatosDG() {
		// Builds the name as surname, a space, then given name, and takes the document number from
		// the optional data. Any exception makes it return false.
		DG1_Dnie dg1 = null ;
		try {
			dg1 = mrtdCard.getDataGroup1();
			sData_NOMBRECOMPLETO = dg1.getSurname() + " " + dg1.getName();
			sData_NUMDOCUMENTO = dg1.getOptData();


			return true;
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	// Getters and Setter
	public static Dialog getProgressDialog() { return progressDialog; }
	/**
	 * These static helpers take the instance explicitly, and each setter returns the value it
	 * stored.
	 */
	public static Dialog setProgressDialog(Dialog progressDialog) { ServsINE_WV.progressDialog = progressDialog; return progressDialog; }
	public static Typeface getFontTypeBold(ServsINE_WV ip) { return ip.mFontTypeBold; }
	/**
	 * Passes the source file, then the start mark, then the end mark, in that order, to
	 * DownloadAndOpenFile.
	 */
	public static File downloadFileAndOpen (ServsINE_WV ip, File Downloads,  String ag, String eje) throws Exception { return ip.DownloadAndOpenFile(Downloads, ag, eje); }
	public static Typeface setFontTypeBold(ServsINE_WV ip, Typeface fontTypeBold) { ip.mFontTypeBold = fontTypeBold; return fontTypeBold; }
	public static Typeface getFontType(ServsINE_WV ip) { return ip.mFontType; }
	public static Typeface setFontType(ServsINE_WV ip, Typeface fontType) { ip.mFontType = fontType; return fontType; }
	public static String getTextoProcessDlg(ServsINE_WV ip) { return ip.textoProcessDlg; }
	public static String setTextoProcessDlg(ServsINE_WV ip, String textoProcessDlg) { ip.textoProcessDlg = textoProcessDlg; return textoProcessDlg; }
	public static Activity getMyActivity(ServsINE_WV ip) { return ip.myActivity; }
	public static boolean setLoadError(ServsINE_WV ip, boolean bLoadError) { ip.bLoadError = bLoadError; return bLoadError; }
	public static boolean isDownloading(ServsINE_WV ip) { return ip.bDownloading; }
	public static boolean setDownloading(ServsINE_WV ip, boolean bDownloading) { ip.bDownloading = bDownloading; return bDownloading; }
	public static WebViewClient getGlobalWB() { return globalWB; }
	public static WebViewClient setGlobalWB(WebViewClient myWB) { globalWB = myWB; return myWB; }
	public static Runnable getUpdateStatus(ServsINE_WV ip) { return ip.updateStatus; }
	public static String getDownloadedFile(ServsINE_WV ip) { return ip.downloadedFile; }
	public static String setDownloadedFile(ServsINE_WV ip, String downloadedFile) { ip.downloadedFile = downloadedFile; return downloadedFile; }

	/**
	 * @throws Exception
	 */
	public boolean serviceConection (final boolean bRESTART)
	throws	Exception {
			// The do/while(false) runs once, and its only normal exit is the return true.
			try {
				do {
				// Read DG1 data or software certificate data
					if ( !TorsaNor.bSwCertInUse ) {
						if (!(RecuperarDatosDG())) {
							throw new Exception(m_context.getString(R.string.result_nok_readerror));
						}
					}

					if ( TorsaNor.bSwCertInUse ) {
						if (!(RecuperarDatosSW())) {
							throw new Exception(m_context.getString(R.string.result_nok_readerror));
						}
					}

						// Clear stored cookies when restarting the session
					if (bRESTART) WidgetDNIeMainActivity._cookiePolicy.deleteCookies(WidgetDNIeMainActivity._cookieManager.getCookieStore());
					// Sets the cookie site handling on every call, whether or not cookies were
					// cleared.
					WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_INE");

						// Launch global client
					LaunchGlobalWBClient();

					// Returns once the UI-thread runnable is handed over. When called from a
					// thread other than the UI thread, failures inside that runnable happen later
					// and do not reach the catches below.
					return true;
				} while (false);

			} catch (final CertificateExpiredException cee) {
				_htmlContent = m_context.getString(R.string.result_nok_cert_expired);
				throw new CertificateExpiredException(_htmlContent);
			} catch (SSLHandshakeException | SignatureException e) {
				_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
				throw new SSLHandshakeException(_htmlContent);
			} catch (final UnknownHostException uhe) {
				_htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
				throw new UnknownHostException (_htmlContent);
			} catch (final SSLPeerUnverifiedException spue) {
				_htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
				throw new SSLPeerUnverifiedException(_htmlContent);
			} catch (final SocketTimeoutException ste) {
				_htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
				throw new SocketTimeoutException(_htmlContent);
			} catch (final Exception exe) {
				// If the exception has a message, its text is added after a newline; otherwise a
				// fixed message about the SSL connection is added.
				_htmlContent = MiscHelpers.newStringBuilderFrom("Error en la conexión con el servidor.")
						.append((exe.getMessage() != null) ? MiscHelpers.appendExceptionText(exe, MiscHelpers.newStringBuilderFrom("\n")) : "No se ha podido realizar la conexión SSL.").toString();
				throw new Exception(_htmlContent);
			}
	}
}
