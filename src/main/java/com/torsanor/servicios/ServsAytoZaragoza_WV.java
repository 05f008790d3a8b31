/*
 * Opens the council's citizen web office in a WebView and answers its TLS client-certificate
 * request with the key and chain held by the application object. serviceConection first reads the
 * holder's name and document number, then posts LaunchGlobalWBClient to the UI thread, which
 * builds or reuses a WebViewClient kept in the application under the SERVICIO_AYTO_ZARAGOZA key
 * and hands this instance to AytoZaragozaOpenWebViewExt. The client shows a full-screen progress
 * dialog through updateStatus when a page starts and closes it through closeDialog when it
 * finishes. doShowSelectionDialog builds its own WebView dialog instead and blocks its caller
 * until a back action notifies it. The file helpers copy downloads out of the public Downloads
 * folder, adding a (n) suffix on name collisions.
 */
package com.torsanor.servicios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import app.util.MiscHelpers;
import app.widget.menuactions.AytoZaragozaOpenWebViewExt;

import com.torsanor.TorsaNor;
import com.torsanor.Fragment05_MyWebView_Ext;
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

public class ServsAytoZaragoza_WV extends Servicio_AGE {

	private static final String TAG = "AytoZaragoza_WV";

	/**
	 * SSO entry page; its host is one of the two hosts that receive the client certificate.
	 */
	public static final String urlZARAGOZA_00MAIN =
			"https://www.zaragoza.es/recursos_unicos/firma/IdentificacionSSO.jsp?SSO_PeticionOriginal=" +
			"https%3A%2F%2Fwww.zaragoza.es%2FseaV2Ciudadano%2Finicio.faces";
	/**
	 * Certificate-login servlet; its host is the other accepted host, and doShowSelectionDialog
	 * loads it directly when the software certificate is in use.
	 */
	public static final String urlZARAGOZA_01CERT =
			"https://firmasso2.zaragoza.es/identityServer/IndentityServlet?SSO_PeticionOriginal=" +
			"https%3A%2F%2Fwww.zaragoza.es%2FseaV2Ciudadano%2Finicio.faces&SSO_PAGINA_ERROR=" +
			"http://www.zaragoza.es/recursos_unicos/firma/paginaErrorLogin.jsp";

	/**
	 * Static, so every instance shares one dialog, including clients reused from the application
	 * object that were created by an earlier instance.
	 */
	private static Dialog progressDialog = null;
	/**
	 * Always null; passed as the parent to inflate so the layout is inflated without being
	 * attached to a root.
	 */
	private final ViewGroup nullView = null;
	private Dialog myMainWBDialog = null;

	private Typeface mFontTypeBold, mFontType;
	private WebView webView = null;
	private boolean bDownloading = false;
	/**
	 * Static flag set when building the WebViewClient fails; doShowSelectionDialog reads it after
	 * waking to choose between true and an error.
	 */
	private static boolean bLoadError = false;
	/**
	 * Holds the client taken from, or about to be stored in, the application object;
	 * doShowSelectionDialog resets it to null after its wait.
	 */
	private static WebViewClient globalWB = null;
	private String textoProcessDlg;

	/**
	 * Posted through a Handler made on the UI thread, so it runs there. It creates the dialog if
	 * none exists, sets the layout and fonts only on the first show, then refreshes the message on
	 * every run. The fonts must already be loaded, which both launch paths do before any page
	 * starts.
	 */
	private final Runnable updateStatus = new Runnable() {
		@Override
		public void run() {
			try {
				if (getProgressDialog() == null ) {
					setProgressDialog(new Dialog(m_context, R.style.Theme_TransparentBlack ));
				}

				// setContentView runs after show() and only when the dialog is not yet showing, so
				// repeated posts while it is visible only update the text.
				if (!getProgressDialog().isShowing()) {
					getProgressDialog().show();
					getProgressDialog().setCanceledOnTouchOutside(false);
					getProgressDialog().setContentView(R.layout.progressdialog);
					if ( getProgressDialog().getWindow() != null ) {
						getProgressDialog().getWindow().setLayout(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					}

					((TextView) getProgressDialog().findViewById(R.id.textView0)).setTypeface(getFontTypeBold(ServsAytoZaragoza_WV.this));
					((TextView) getProgressDialog().findViewById(R.id.textView1)).setTypeface(getFontType(ServsAytoZaragoza_WV.this));
					((TextView) getProgressDialog().findViewById(R.id.textView1)).setText(m_context.getString(R.string.process_msg_web_red));
				}

				// Runs on every call, so a new textoProcessDlg value replaces the text of a dialog
				// that is already showing.
				if ( getProgressDialog() != null ) {
					TextView textView = (TextView) getProgressDialog().findViewById(R.id.textView1);
					if (textView != null) {
						textView.setText(getTextoProcessDlg(ServsAytoZaragoza_WV.this));
					}
				}
			} catch (Exception e) {
				// Failures are logged, not rethrown, so a dialog error cannot escape the Handler
				// message.
				MiscHelpers.logExceptionMessage(e, MiscHelpers.newStringBuilderFrom("updateStatus: "), TAG);
			}
		}
	};

	/**
	 * onPageFinished also dismisses directly; posting this afterwards also closes a dialog shown
	 * by an updateStatus message queued before it, because the Handler runs messages in the order
	 * they were posted.
	 */
	private final Runnable closeDialog = new Runnable() {
			@Override
			public void run() {
				if ( getProgressDialog() != null ) {
					getProgressDialog().dismiss();
				}
			}
		};

	/**
	 * The context must be an Activity, otherwise the cast throws ClassCastException; the socket
	 * factory, context and card go into superclass fields.
	 */
	public ServsAytoZaragoza_WV(SSLSocketFactory factory, Context context, MrtdCard nfcCard) {
		super();
		sslSocketFactory = factory;
		m_context = context;
		myActivity = (Activity) m_context;
		mrtdCard = nfcCard;
	}

	/**
	 * These static accessors let the anonymous runnables, the listeners and
	 * AytoZaragozaOpenWebViewExt read and change instance state; each setter returns the value it
	 * stored.
	 */
	public static Dialog getProgressDialog() {
		return progressDialog;
	}

	public static Dialog setProgressDialog(Dialog dialog) {
		progressDialog = dialog;
		return dialog;
	}

	public static Typeface getFontTypeBold(ServsAytoZaragoza_WV service) {
		return service.mFontTypeBold;
	}

	public static Dialog getMainWBDialog(ServsAytoZaragoza_WV service) {
		return service.myMainWBDialog;
	}

	public static Dialog setMainWBDialog(ServsAytoZaragoza_WV service, Dialog dialog) {
		service.myMainWBDialog = dialog;
		return dialog;
	}

	public static Typeface setFontTypeBold(ServsAytoZaragoza_WV service, Typeface typeface) {
		service.mFontTypeBold = typeface;
		return typeface;
	}

	public static WebView getWebView(ServsAytoZaragoza_WV service) {
		return service.webView;
	}

	public static WebView setWebView(ServsAytoZaragoza_WV service, WebView view) {
		service.webView = view;
		return view;
	}

	public static Typeface getFontType(ServsAytoZaragoza_WV service) {
		return service.mFontType;
	}

	public static Typeface setFontType(ServsAytoZaragoza_WV service, Typeface typeface) {
		service.mFontType = typeface;
		return typeface;
	}

	public static String getTextoProcessDlg(ServsAytoZaragoza_WV service) {
		return service.textoProcessDlg;
	}

	public static String setTextoProcessDlg(ServsAytoZaragoza_WV service, String texto) {
		service.textoProcessDlg = texto;
		return texto;
	}

	public static boolean setLoadError(boolean loadError) {
		bLoadError = loadError;
		return loadError;
	}

	public static boolean setDownloading(ServsAytoZaragoza_WV service, boolean downloading) {
		service.bDownloading = downloading;
		return downloading;
	}

	public static WebViewClient getGlobalWB() {
		return globalWB;
	}

	public static WebViewClient setGlobalWB(WebViewClient client) {
		globalWB = client;
		return client;
	}

	public static Runnable getUpdateStatus(ServsAytoZaragoza_WV service) {
		return service.updateStatus;
	}

	public static Runnable getCloseDialog(ServsAytoZaragoza_WV service) {
		return service.closeDialog;
	}

	public static ViewGroup getNullView(ServsAytoZaragoza_WV service) {
		return service.nullView;
	}

	/**
	 * Returns true once the web client has been handed to the UI thread, not once a page loads.
	 * bMode is not read. Each failure is rethrown with a user message also kept in _htmlContent,
	 * and SignatureException is rethrown as SSLHandshakeException. The specific catches must stay
	 * above the final Exception catch, or they would never be reached.
	 */
	public boolean serviceConection( boolean bMode ) throws Exception {
		try {
			// With no software certificate the data comes from the card's DG1; otherwise
			// RecuperarDatosSW supplies it. A false result from either becomes the read-error
			// exception.
			if ( !TorsaNor.bSwCertInUse ) {
				if ( !RecuperarDatosDG() )
					throw new Exception(m_context.getString(R.string.result_nok_readerror));
			} else
				if ( !RecuperarDatosSW() )
					throw new Exception(m_context.getString(R.string.result_nok_readerror));


			// Only posts work to the UI thread, so exceptions raised inside that work never reach
			// the catch clauses below.
			LaunchGlobalWBClient();

		} catch (CertificateExpiredException e) {
			_htmlContent = m_context.getString(R.string.result_nok_cert_expired);
			throw new CertificateExpiredException(_htmlContent);
		} catch (SignatureException | SSLHandshakeException e) {
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException(_htmlContent);
		} catch (UnknownHostException e) {
			_htmlContent = "No se ha podido conectar con el servidor. "
					+ "Asegúrese de que está conectado a Internet.";
			throw new UnknownHostException(_htmlContent);
		} catch (SSLPeerUnverifiedException e) {
			_htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
			throw new SSLPeerUnverifiedException(_htmlContent);
		} catch (SocketTimeoutException e) {
			_htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
			throw new SocketTimeoutException(_htmlContent);
		} catch (Exception e) {
			_htmlContent = MiscHelpers.newStringBuilderFrom("Error en la conexión con el servidor.")
					.append(e.getMessage() != null ?
							MiscHelpers.appendExceptionText(e, MiscHelpers.newStringBuilderFrom("\n")) :
							"No se ha podido realizar la conexión SSL.").toString();
			throw new Exception(_htmlContent);
		}

		return true;
	}

	/**
	 * The lock only covers the posting; the runnable runs later on the UI thread, outside it.
	 */
	private void LaunchGlobalWBClient( ) {
		synchronized( this ) {
			// Los cambios en GUI deberán ser desde el main Thread
			myActivity.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					// Each launch replaces the shared dialog with a fresh one.
					setProgressDialog(new Dialog( m_context, R.style.Theme_TransparentBlack));
					// Created on the UI thread, so updateStatus and closeDialog, posted from the
					// client callbacks, run on the main Looper.
					final Handler handler = new Handler();
					try {
						setLoadError( false );
						setDownloading( ServsAytoZaragoza_WV.this, false );
						// Fonts are loaded before any page can start, because updateStatus reads
						// them when it first shows the dialog.
						setFontTypeBold(ServsAytoZaragoza_WV.this, Typeface.createFromAsset(m_context.getAssets(),"fonts/Raleway-ExtraBold.ttf"));
						setFontType(ServsAytoZaragoza_WV.this, Typeface.createFromAsset(m_context.getAssets(),"fonts/Raleway-Regular.ttf"));

						// A client cached by an earlier run is reused as is and keeps the handler
						// and instance it captured. A new one is built only when the application
						// holds none.
						setGlobalWB (
								((MyAppWidgetDNIe) m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_AYTO_ZARAGOZA));
						if ( getGlobalWB() == null ) {
							setGlobalWB (new WebViewClient() {
								@Override
								public void onPageFinished(WebView view, String url) {
									Log.e(getClass().toString(), "Finished " + url);
									// Dismisses now and posts closeDialog too, so an updateStatus
									// still waiting in the queue cannot leave the dialog open.
									if ( getProgressDialog() != null && getProgressDialog().isShowing()) getProgressDialog().dismiss();
									handler.post(closeDialog);
									super.onPageFinished(view, url);
								}

								@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon) {
									// Sets the message, then shows or refreshes the dialog through
									// the Handler, but only when no dialog is already showing.
									if ( getProgressDialog() == null )
										setProgressDialog(new Dialog( m_context, R.style.Theme_TransparentBlack));

									if ( !getProgressDialog().isShowing()) {
										setTextoProcessDlg(ServsAytoZaragoza_WV.this, m_context.getString(R.string.process_msg_web_red));
										handler.post(updateStatus);
									}
								}

								@Override
								public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
									// The key is offered only when the requesting host exactly
									// matches the host of either URL constant; a null or different
									// host cancels the request.
									String host = request.getHost();
									if (host == null || (!host.equals(Uri.parse(urlZARAGOZA_01CERT).getHost())
											&& !host.equals(Uri.parse(urlZARAGOZA_00MAIN).getHost()))) {
										request.cancel();
										return;
									}
									try {
										// After a successful proceed, this client is stored in the
										// application so later launches reuse it. If getting the
										// key or chain throws, the request is cancelled, so it
										// still gets an answer.
										request.proceed(
												((MyAppWidgetDNIe) m_context.getApplicationContext()).getPrivateKey(),
												((MyAppWidgetDNIe) m_context.getApplicationContext()).getCertificateChain());

										((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView( this,  WidgetDNIeMainActivity.SERVICIO_AYTO_ZARAGOZA );
									} catch (Exception e) { e.printStackTrace(); request.cancel(); }
								}

								@Override
								public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
									Log.e(TAG, MiscHelpers.newStringBuilderFrom("onReceivedError: ")
											.append(error.getDescription()).append(",")
											.append(error.getErrorCode()).toString());
									super.onReceivedError(view, request, error);
								}

								@Override
								public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse error) {
									Log.e(TAG, "onReceived Http Error!");
									super.onReceivedHttpError(view, request, error);

								}
							});
						}
					}
					catch ( Exception | Error  e ) {
						// Marks the load as failed and rethrows on the UI thread, where
						// serviceConection's catches do not apply.
						e.printStackTrace();
						setLoadError(true);
						throw new RuntimeException(e);
					}

					((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(getGlobalWB(), WidgetDNIeMainActivity.SERVICIO_AYTO_ZARAGOZA);

					Fragment05_MyWebView_Ext.newInstance(1008, getGlobalWB());

					// Posted again to the UI queue, so the web view action runs after this
					// runnable has stored the client in the application.
					myActivity.runOnUiThread(new AytoZaragozaOpenWebViewExt(ServsAytoZaragoza_WV.this));

				}
			});
		}
	}

	/**
	 * Builds the full name as surname, a space, then name, and takes the document number from
	 * DG1's optional data. Any exception, including a missing card, gives false.
	 */
	private boolean RecuperarDatosDG() {

		try {

			// Leer datos del DNIe
			DG1_Dnie dg1Dnie = mrtdCard.getDataGroup1();

			sData_NOMBRECOMPLETO = dg1Dnie.getSurname() + " " + dg1Dnie.getName();

			sData_NUMDOCUMENTO = dg1Dnie.getOptData();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Must run off the UI thread. There, runOnUiThread would run the builder inline and wait()
	 * would then block the only thread that can deliver the notifying click or key. Returns false
	 * on a load error or interruption, true otherwise.
	 */
	private boolean doShowSelectionDialog() {

		final LayoutInflater inflater;
		inflater = myActivity.getLayoutInflater();

		synchronized( this ) {
			// Kept as a local because inside the anonymous classes `this` refers to the listener,
			// not the service; notifyAll must use the monitor that wait() uses.
			final Object lock = this;
			myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setProgressDialog(new Dialog(m_context, R.style.Theme_TransparentBlack));
					final Handler handler = new Handler();

					try {
						setLoadError( false );
						setDownloading( ServsAytoZaragoza_WV.this, false );
						setFontTypeBold(ServsAytoZaragoza_WV.this, Typeface.createFromAsset(m_context.getAssets(),"fonts/Raleway-ExtraBold.ttf"));
						setFontType(ServsAytoZaragoza_WV.this, Typeface.createFromAsset(m_context.getAssets(),"fonts/Raleway-Regular.ttf"));

						// The dialog content is inflated from its layout with no parent view.
						View myWBDialogView = inflater.inflate(R.layout.paso03_webviewlayout_ext, getNullView(ServsAytoZaragoza_WV.this));
						myMainWBDialog = new Dialog( m_context, R.style.Theme_TransparentBlack );

						getMainWBDialog(ServsAytoZaragoza_WV.this).requestWindowFeature(Window.FEATURE_NO_TITLE);
						getMainWBDialog(ServsAytoZaragoza_WV.this).setCancelable(false);

						getMainWBDialog(ServsAytoZaragoza_WV.this).setContentView(myWBDialogView);

						// Mostrar Diálogo de captura de Datos, salvo aplicación finalizada
						if (! myActivity.isFinishing() ) getMainWBDialog(ServsAytoZaragoza_WV.this).show();

						getMainWBDialog(ServsAytoZaragoza_WV.this).findViewById(R.id.myLLPortalZaragoza).setVisibility(View.VISIBLE);
						Button btnVolver = (Button) getMainWBDialog(ServsAytoZaragoza_WV.this).findViewById(R.id.btnVolver);
						// Steps back in the page history while there is any; with no history, or
						// no WebView yet, it wakes the waiting caller.
						btnVolver.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (getWebView(ServsAytoZaragoza_WV.this) != null) {
									if (getWebView(ServsAytoZaragoza_WV.this).canGoBack()) getWebView(ServsAytoZaragoza_WV.this).goBack();
									else {
										synchronized (lock) {
											lock.notifyAll();
										}
									}
								}
								else {
									synchronized (lock) {
										lock.notifyAll();
									}
								}
							}
						});

						setWebView(ServsAytoZaragoza_WV.this,
								(WebView) getMainWBDialog(ServsAytoZaragoza_WV.this).findViewById(R.id.mainwebview));
						getWebView(ServsAytoZaragoza_WV.this).setVisibility(View.VISIBLE);
						getWebView(ServsAytoZaragoza_WV.this).setInitialScale(1);
						getWebView(ServsAytoZaragoza_WV.this).getSettings().setSupportZoom(true);
						getWebView(ServsAytoZaragoza_WV.this).getSettings().setBuiltInZoomControls(true);
						getWebView(ServsAytoZaragoza_WV.this).getSettings().setJavaScriptEnabled(true);
						getWebView(ServsAytoZaragoza_WV.this).getSettings().setUseWideViewPort(true);	// Toda la ventana de Web
						getWebView(ServsAytoZaragoza_WV.this).getSettings().setLoadWithOverviewMode(true);	// Cargar todo y no adecuar ancho
						getWebView(ServsAytoZaragoza_WV.this).getSettings().setAllowContentAccess(true);
						// Content and file access stay on, but pages loaded from file URLs can
						// read neither other files nor other origins.
						getWebView(ServsAytoZaragoza_WV.this).getSettings().setAllowFileAccess(true);
						getWebView(ServsAytoZaragoza_WV.this).getSettings().setAllowFileAccessFromFileURLs(false);
						getWebView(ServsAytoZaragoza_WV.this).getSettings().setAllowUniversalAccessFromFileURLs(false);

						// Events other than key-down are consumed, so a back key-up cannot reach
						// the dialog. With no history left, BACK wakes the waiting caller and then
						// passes the back press to the activity. Other keys go on to normal
						// handling.
						getWebView(ServsAytoZaragoza_WV.this).setOnKeyListener(new View.OnKeyListener() {
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								if (event.getAction() != KeyEvent.ACTION_DOWN) {
									return true;
								}
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									if (getWebView(ServsAytoZaragoza_WV.this).canGoBack()) {
										getWebView(ServsAytoZaragoza_WV.this).goBack();
									} else {
										synchronized (lock) {
											lock.notifyAll();
										}
										myActivity.onBackPressed();
									}
									return true;
								}
								return false; //false: sigue el procesamiento
							}
						});

						setGlobalWB(
								((MyAppWidgetDNIe) m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_AYTO_ZARAGOZA));
						if ( getGlobalWB() == null ) {
							setGlobalWB(new WebViewClient() {
								@Override
								public void onPageFinished(WebView view, String url) {
									MiscHelpers.logConcat("Finished ", url, getClass().toString());
									// Also keeps the WebView visible once a page has loaded.
									getWebView(ServsAytoZaragoza_WV.this).setVisibility(View.VISIBLE);

									if ( getProgressDialog() != null && getProgressDialog().isShowing())
										getProgressDialog().dismiss();

									handler.post(closeDialog);
									super.onPageFinished(view, url);
								}

								@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon) {
									if ( getProgressDialog() == null )
										setProgressDialog(new Dialog(m_context, R.style.Theme_TransparentBlack));

									if ( !getProgressDialog().isShowing()) {
										setTextoProcessDlg(ServsAytoZaragoza_WV.this, m_context.getString(R.string.process_msg_web_red));
										handler.post(updateStatus);
									}

								}

								@Override
								public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {

									try {
										// The client certificate request of the sede's hosts is
										// answered with the key and chain held by the application;
										// other hosts are refused. After that the client is stored
										// under 1008 so later loads reuse it.
										String host = request.getHost();
										if (host == null || (!host.equals(Uri.parse(urlZARAGOZA_01CERT).getHost())
												&& !host.equals(Uri.parse(urlZARAGOZA_00MAIN).getHost()))) {
											request.cancel();
											return;
										}
										request.proceed(
												((MyAppWidgetDNIe) m_context.getApplicationContext()).getPrivateKey(),
												((MyAppWidgetDNIe) m_context.getApplicationContext()).getCertificateChain());
										((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView( this,  WidgetDNIeMainActivity.SERVICIO_AYTO_ZARAGOZA );
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
									Log.e(TAG, MiscHelpers.newStringBuilderFrom("onReceivedError: ")
											.append(error.getDescription()).append(",")
											.append(error.getErrorCode()).toString());
									super.onReceivedError(view, request, error);
								}

								@Override
								public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse error) {
									Log.e(TAG, "onReceived Http Error!");
									// Keeps the WebView visible so the server's error page is
									// shown.
									getWebView(ServsAytoZaragoza_WV.this).setVisibility(View.VISIBLE);
									super.onReceivedHttpError(view, request, error);

								}
							});
						}
					}
					catch ( Exception | Error  e ) {
						e.printStackTrace();
						setLoadError(true);
						throw new RuntimeException(e);
					}

					// The client must be attached before loadUrl below, or the certificate request
					// and the progress callbacks would not reach it.
					getWebView(ServsAytoZaragoza_WV.this).setWebViewClient(getGlobalWB());
					((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(getGlobalWB(), WidgetDNIeMainActivity.SERVICIO_AYTO_ZARAGOZA);

					// With the software certificate the certificate servlet loads directly;
					// otherwise the portal's start page loads.
					if (TorsaNor.bSwCertInUse)
						getWebView(ServsAytoZaragoza_WV.this)
								.loadUrl( urlZARAGOZA_01CERT );
					else
						getWebView(ServsAytoZaragoza_WV.this)
								.loadUrl("https://www.zaragoza.es/seaV2Ciudadano/inicio.faces");
				}
			});

			// Blocks until the Volver button or BACK calls notifyAll on this. It then closes both
			// dialogs and drops the static client, whose application copy is kept unless loading
			// failed.
			try {
				synchronized (this) {
					wait();
				}

				if (myMainWBDialog != null) { myMainWBDialog.dismiss(); myMainWBDialog = null; }
				if (progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
				if ( globalWB != null ) globalWB = null;


				// On a failed load the cached client is removed from the application as well, and
				// the thrown InterruptedException is caught below, so the method returns false.
				if ( bLoadError ) {
					((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView( null, WidgetDNIeMainActivity.SERVICIO_AYTO_ZARAGOZA );
					throw new InterruptedException(m_context.getString(R.string.result_nok_sessionexpired));
				}

				return true;

			} catch(InterruptedException ex) {
				return false;
			}
		}

	}

	/**
	 * Shows the extended web content through the main activity; any failure, including a failed
	 * cast, is only printed.
	 */
	private final Runnable launchNavigationFragment = new Runnable() {
		@Override
		public void run() {
			try {
				( (WidgetDNIeMainActivity) myActivity ).ShowWebContentExtended();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Moves the named file from the public Downloads folder to a path derived from a private
	 * Descargados location, then copies it into a new temporary .pdf in the app's external
	 * Downloads folder and returns that copy; the moved file remains.
	 */
	private File DownloadAndOpenFile(File file, String startMark, String endMark) throws Exception {

		File mainDir = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, 0);
		String sPath = new File(MiscHelpers.appendFilePath(mainDir, new StringBuilder(), "/Descargados"),
				file.getName()).getPath();

		// For example, a start mark of length 4 found at index 10 gives endOfStart 14. If the end
		// mark is then found at 20, endIndex is 19. A missing start mark gives startIndex -1, so
		// endOfStart is the mark length minus one.
		int startIndex = sPath.indexOf(startMark);
		int endOfStart = startMark.length() + startIndex;
		int endIndex = sPath.indexOf(endMark, endOfStart) - 1;
		String sDestPath = MiscHelpers.appendSubstrings(sPath, 0, endOfStart, new StringBuilder(), endIndex);

		String sMovedFile = MoveFileSource2DestAEAT(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
						+ "/" + file.getName(), sDestPath);

		// createTempFile adds a unique middle part to the name, so repeated calls never overwrite
		// an earlier copy.
		File tempFile = File.createTempFile("temp", ".pdf",
				m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));

		InputStream in = new FileInputStream (new File(sMovedFile));
		OutputStream out = new FileOutputStream (tempFile);

		byte[] buf = new byte[1024];
		int len;
		// FileInputStream.read returns -1 at end of file, which ends the loop.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();

		return tempFile;
	}

	/**
	 * Returns a name free in the public Downloads folder. If "doc.pdf" and "doc(1).pdf" both
	 * exist, the result is "doc(2).pdf". Anything from the first "(" is cut off first, so
	 * "a(b).pdf" becomes "a(1).pdf". A name without a dot makes substring throw.
	 */
	private String getUniqueFilename(String fileName) {

		String extArchivo = fileName.substring(fileName.lastIndexOf("."));
		String nextFich = fileName.substring(0, fileName.lastIndexOf("."));

		if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				+ "/" + fileName).exists()) {
			boolean bExiste = true;
			int contDup = 0;

			while (bExiste) {
				contDup++;

				if (nextFich.contains("("))
					nextFich = nextFich.substring(0, nextFich.indexOf("("));

				nextFich = MiscHelpers.concat4(nextFich, "(", ""+contDup, ")");

				// saldrá del while cuando no exista el archivo
				if (! new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
						+ "/" + nextFich + extArchivo).exists()) bExiste = false;
			}
		}

		return MiscHelpers.concat2(nextFich, extArchivo);
	}

	/**
	 * Copies the source to the destination, then deletes the source, and returns the destination's
	 * absolute path. An existing destination "x.pdf" becomes "x(1).pdf", then "x(2).pdf", up to
	 * the first free name. Returns "" when the source does not exist.
	 */
	private String MoveFileSource2DestAEAT (String fichSource, String fichDest) throws Exception {

		try {
			File dest;
			File src = new File (fichSource);
			if (src.exists()) {

				dest = new File (fichDest);
				if (dest.exists()) {
					// Hay que renombrar el nombre del archivo
					boolean bExiste = true;
					int contDup = 0;
					String extArchivo = fichDest.substring(fichDest.lastIndexOf("."));
					String nextFich = fichDest.substring(0, fichDest.lastIndexOf("."));

					while (bExiste) {
						contDup++;

						if (nextFich.contains("("))
							nextFich = nextFich.substring(0, nextFich.indexOf("("));

						nextFich = nextFich + "(" + contDup + ")";

						dest = new File (nextFich + extArchivo);

						// saldrá del while cuando no exista el archivo
						if (! dest.exists()) bExiste = false;
					}

				}

				InputStream in = new FileInputStream (src);
				OutputStream out = new FileOutputStream (dest);
				String sDefFileName = dest.getAbsolutePath();

				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();

				// The source is deleted only after the copy has finished. If the delete fails, the
				// copy stays and a localized error is thrown.
				if (! src.delete())
					throw new Exception(m_context.getString(R.string.result_nok_description));

				return sDefFileName;
			}
		}
		catch (Exception e) { e.printStackTrace(); throw e; }

		// Reached only when the source file does not exist.
		return "";
	}

}
