/*
 * Opens a city portal in a WebView that authenticates with the user's client certificate.
 * serviceConection first reads the holder's name and document number, either from the software
 * certificate or from the card's DG1, and then LaunchGlobalWBClient builds or reuses a
 * WebViewClient that is stored in the application under this service's key. That client answers
 * certificate requests only for the portal and identity hosts, and fetches HTTPS requests to those
 * hosts itself through HTTPClient with the given SSL socket factory. The Post helpers rewrite HTML
 * forms and rebuild marked URLs into requests with parameters. doShowSelectionDialog is a blocking
 * path that shows its own dialog and waits until the back button calls notifyAll. The static
 * progressDialog, globalWB, iConnState and postParams are shared by every instance.
 */
package com.torsanor.servicios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import app.util.MiscHelpers;
import app.widget.menuactions.AytoTarragonaOpenWebViewExt;

import com.torsanor.TorsaNor;
import com.torsanor.Fragment05_MyWebView_Ext;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Extends Servicio_AGE, whose fields sslSocketFactory, m_context, myActivity, mrtdCard,
 * _htmlContent and the sData_ values are filled and read here without being declared in this
 * class.
 */
public class ServsAytoTarragona_WV extends Servicio_AGE {
	private static final String TAG = "AytoTRGNA_WV";
	/**
	 * Passed as the parent to inflate, so the layout is inflated without being attached to any
	 * parent view.
	 */
	private final ViewGroup nullView = null;
	/**
	 * Set only by doShowSelectionDialog. The back button, the key listener and that path's client
	 * callbacks read it.
	 */
	private WebView webView;

	private Dialog myMainWBDialog = null;
	/**
	 * Receives the text between "code=1/" and "&refresh_token" from a ControlAcces URL, as cut out
	 * in onPageStarted.
	 */
	private String _token="";
	private Typeface mFontTypeBold;

	private Typeface mFontType;
	/**
	 * The message that updateStatus writes into the progress dialog. onPageStarted sets it before
	 * posting updateStatus.
	 */
	private String textoProcessDlg;
	/**
	 * Set to true when setting up the client throws. After its wait, doShowSelectionDialog checks
	 * it to clear the stored client and return false.
	 */
	private static boolean bLoadError;
	private static final boolean bRedirected = false;
	/**
	 * A single dialog shared across instances. Each launch replaces it, and onPageStarted or
	 * updateStatus recreate it when it is null.
	 */
	private static Dialog progressDialog;
	private static WebViewClient globalWB;

	private boolean bDownloading = false;
	/**
	 * Login-step counter for injectCustomPost. It starts at 0 and is only increased there.
	 */
	private static  int iConnState;

	/**
	 * Raw map of form input names to values that injectCustomPost fills from the portal's login
	 * pages.
	 */
	private static final HashMap postParams = new HashMap();

	/**
	 * Runs on the UI thread via a Handler. It creates the dialog if needed, and only when the
	 * dialog is not yet showing does it show it and set its content view and fonts. The text views
	 * exist only after that setContentView. Exceptions are logged, not thrown, because nothing
	 * above a posted Runnable could catch them.
	 */
	private final Runnable updateStatus = new Runnable() {
		public void run() {

			try {
				if (progressDialog == null)
					progressDialog = new Dialog(m_context,
							R.style.Theme_TransparentBlack);

				if(!progressDialog.isShowing()) {
					progressDialog.show();
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setContentView(R.layout.progressdialog);

					if (progressDialog.getWindow() != null) {
						progressDialog.getWindow().setLayout(
								WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.MATCH_PARENT);
					}

					((TextView) progressDialog.findViewById(R.id.textView0))
							.setTypeface(ServsAytoTarragona_WV.this.mFontTypeBold);
					((TextView) progressDialog.findViewById(R.id.textView1))
							.setTypeface(ServsAytoTarragona_WV.this.mFontType);
					((TextView) progressDialog.findViewById(R.id.textView1))
							.setText(m_context.getString(R.string.process_msg_web_red));
				}

				// Runs on every post, so the message from textoProcessDlg replaces the default
				// text set just above.
				if (progressDialog != null) {
					TextView textView = progressDialog.findViewById(R.id.textView1);
					if (textView != null) {
						textView.setText(ServsAytoTarragona_WV.this.textoProcessDlg);
					}
				}

			} catch (Exception e) {
				MiscHelpers.logExceptionMessage(e, new StringBuilder("updateStatus: "), TAG);
			}

		}
	};

	/**
	 * Posted after a page finishes. It dismisses whatever progress dialog is current at that
	 * moment.
	 */
	private final Runnable closeDialog = new Runnable() {
		public void run() {
			if (progressDialog != null)
				progressDialog.dismiss();

		}
	};

	/**
	 * Casts myActivity to WidgetDNIeMainActivity. A failed cast or call is only printed.
	 */
	private final Runnable launchNavigationFragment = new Runnable() {
		public void run() {

			try {

				((WidgetDNIeMainActivity)myActivity).ShowWebContentExtended();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}	
	};


	/**
	 * Only the host of this URL is used here, as one of the two hosts that get the certificate and
	 * whose requests are intercepted.
	 */
	public static final String urlTARRACO_00SELECT="https://identitats.aoc.cat/o/oauth2/auth?scope=autenticacio_usuari&state=LEFVVEVOVElDQVQsNU5NUDE5NDRUMA==&redirect_uri=https://tramits.tarragona.cat/valid.aspx&response_type=code&client_id=YOUR_CLIENT_ID&approval_prompt=auto&access_type=offline#";
	public static final String urlTARRACO_01SELECT="https://identitats.aoc.cat/o/oauth2/cert?identifier=&identifier_type=NIF&phone_prefix=&phone_number=&authorization_process_id=YOUR_AUTHORIZATION_PROCESS_ID&certificat=certificat&certificat=certificat&botoIdcat=novullIDCAT&idcatsms=&mobileconnect=&mobileid=&clave=";


	/**
	 * Its host is the second allowed host. doShowSelectionDialog loads this page first.
	 */
	public static final String urlTARRACO_HOME="https://tramits.tarragona.cat/MevaCarpeta.aspx";

	public static  String urlTARRACO_AUTHENTICATION ="https://identitats.aoc.cat/o/oauth2/cert?identifier=&identifier_type=NIF&phone_prefix=&phone_number=&authorization_process_id=###PROYECTID###&certificat=certificat&certificat=certificat&botoIdcat=novullIDCAT&idcatsms=&mobileconnect=&mobileid=&clave=";


	/**
	 * The context must be an Activity, or the cast throws ClassCastException. The socket factory
	 * is later used for every intercepted request.
	 */
	public ServsAytoTarragona_WV(SSLSocketFactory sFactory, Context context, MrtdCard mrtdDie_DNIe) {

		sslSocketFactory 	= sFactory;
		m_context			= context;
		myActivity			= (Activity) m_context;
		mrtdCard			= mrtdDie_DNIe;
	}

	/**
	 * The lock covers only the posting of the Runnable. Everything inside runs later on the UI
	 * thread, so failures there do not reach serviceConection.
	 */
	private void LaunchGlobalWBClient(){

		synchronized (this) {
			myActivity.runOnUiThread(new Runnable() {
				public void run() {

					// A fresh dialog on each launch replaces the shared static one.
					ServsAytoTarragona_WV.progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
					// Created on the UI thread, so updateStatus and closeDialog posts run on the
					// UI thread in the order they were posted.
					final Handler handler = new Handler();

					try {
						bLoadError = false;
						bDownloading = false;
						// A missing font asset throws here. The catch below then sets bLoadError
						// and rethrows on the UI thread.
						mFontTypeBold = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-ExtraBold.ttf");
						mFontType = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf");

						// Reuses the client the application already holds for this service. A new
						// one is built only when none is stored.
						globalWB = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_AYTO_TARRAGONA);

						if (globalWB == null) {

							globalWB = new WebViewClient(){

								@Override
								public void onPageFinished(WebView view, String url)
								{
									// Besides the direct dismiss, closeDialog is posted so that it
									// runs after any updateStatus still queued from onPageStarted.
									// That keeps the dialog from reappearing once the page is
									// done.
									Log.e(getClass().toString(),"Finished "+url);
									if(progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									handler.post(closeDialog);
									super.onPageFinished(view, url);
								}

								@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon) {

									if (progressDialog == null)
										progressDialog = new Dialog(m_context,
												R.style.Theme_TransparentBlack);
									// Posting only when the dialog is not showing avoids stacking
									// repeated updates during redirects.
									if(!progressDialog.isShowing()) {
										// For the loading layout chargeLayout
										textoProcessDlg = m_context.getString(R.string.process_msg_web_red);
										handler.post(updateStatus);
									}

									// Example: for a URL of the form
									// "...ControlAcces.aspx?code=1/abc&refresh_token=x", j points
									// just past "code=1/" and i points at "&refresh_token", so
									// _token becomes "abc". Without "&refresh_token", _token keeps
									// its old value.
									if(url.contains("https://tramits.tarragona.cat/ControlAcces.aspx"))
									{
										int j=url.indexOf("code=1/");
										if(j>0)
										{
											j=url.indexOf("code=1/")+"code=1/".length();
											int i=url.indexOf("&refresh_token",j);
											if(i!=-1)
												_token=url.substring(j, i);
										}
									}
								}
								// Answers a client-certificate request from the portal or identity
								// hosts with the key and chain held by the application; other hosts
								// are refused. The client then stores itself
								// under the same key, so later getGlobalWebView calls reuse it.
								public void onReceivedClientCertRequest (WebView view, ClientCertRequest request){
									try {
										// Hosts are compared without regard to case. A null host
										// is refused like any other host.
										String host = request.getHost();
										if (host == null || !(host.equalsIgnoreCase(Uri.parse(urlTARRACO_00SELECT).getHost())
												|| host.equalsIgnoreCase(Uri.parse(urlTARRACO_HOME).getHost()))) {
											request.cancel();
											return;
										}

										// Uses the key and chain the application holds. If
										// anything throws, the request is cancelled in the catch.
										request.proceed(((MyAppWidgetDNIe)m_context.getApplicationContext()).getPrivateKey(),((MyAppWidgetDNIe)m_context.getApplicationContext()).getCertificateChain());
										((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(this,WidgetDNIeMainActivity.SERVICIO_AYTO_TARRAGONA);

									} catch (Exception e){
										e.printStackTrace();
										request.cancel();
									}

								}
								@Override
								public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
									// Errors are only logged. Loading continues under the default
									// handling.
									Log.e(TAG, "onReceivedError: "+error.getDescription()+","+error.getErrorCode());
									super.onReceivedError(view, request, error);
								}

								@Override
								public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
									Log.e(TAG, "onReceived Http Error!");
									super.onReceivedHttpError(view, request, errorResponse);
								}

								@Override
								public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
									// Plain http, and hosts other than the portal's and the
									// identity's, are left to the WebView's own loading, which gives
									// those hosts no certificate. The rest is fetched here through
									// HTTPClient with the given SSL socket factory.
									if (request.getUrl().getScheme().equalsIgnoreCase("http")
											|| request.getUrl().getHost() == null || !(request.getUrl().getHost().equalsIgnoreCase(Uri.parse(urlTARRACO_00SELECT).getHost()) || request.getUrl().getHost().equalsIgnoreCase(Uri.parse(urlTARRACO_HOME).getHost()))) {
										return super.shouldInterceptRequest(view, request);
									}

									// From here on, only HTTPS requests to the two allowed hosts
									// are handled.
									String url = request.getUrl().toString();
									try {

										InputStream stream = null;
										// The first Accept entry is the fallback MIME type. For
										// example, "text/html,application/xhtml+xml" gives
										// "text/html". A Content-Type in the response replaces it.
										String mimeType = request.getRequestHeaders().get("Accept");
										// UTF-8 is kept unless the response names a charset.
										String encoding = StandardCharsets.UTF_8.displayName();

										if(mimeType != null && mimeType.contains(",")){
											mimeType = mimeType.substring(0,mimeType.indexOf(","));
										}
										es.gob.torlelor.dniedroid.net.http.java.HTTPClient client = null;

										// URLs carrying the ISPOSTMETHOD marker go through
										// getPostResponse. All other URLs use HTTPClient with the
										// request's own method and headers.
										if (Post.isCustomPostRequest(url)) {
											Response response = Post.getPostResponse(url, request.getRequestHeaders(), sslSocketFactory);
											stream = response.stream;
											client = response.client;
										}

										if(client == null) {
											client = new es.gob.torlelor.dniedroid.net.http.java.HTTPClient(url,request.getMethod());
											stream = client.setSSLSocketFactory(sslSocketFactory).setRequestProperties(request.getRequestHeaders()).getStreamResponse();
										}

										if (stream != null) {
											final Map<String, List<String>> responseHeaders = client.getResponseHeaders();

											// Example: "text/html; charset=utf-8; x" gives the
											// substring "charset=utf-8; x", with ";" at index 13.
											// substring(8, 13) is "utf-8".
											final List<String> contentTypes = responseHeaders.get("Content-Type");
											if (contentTypes != null && contentTypes.get(0).contains("charset=")) {
												String charset = contentTypes.get(0).substring(contentTypes.get(0).indexOf("charset="));
												int delimiterIndex = charset.indexOf(";");
												encoding = charset.substring("charset=".length(), delimiterIndex != -1 ? delimiterIndex : charset.length());
											}

											// The response's Content-Type replaces the mime type,
											// cut at the first ";".
											List<String> accept = responseHeaders.get("Content-Type");
											if (accept != null) {
												mimeType = accept.get(0);
												mimeType = mimeType.indexOf(";") != -1 ? mimeType.substring(0, mimeType.indexOf(";")).trim() : mimeType;
											}

											// Only HTML responses are rewritten by
											// injectCustomPost. Other types pass through
											// unchanged.
											if (mimeType != null && Post.isHtml(mimeType)) {
												stream = Post.injectCustomPost(stream, encoding, m_context, sslSocketFactory,request.getUrl().toString());
											}
										}

										// A null result leaves the WebView to load the request
										// itself, which happens after a null stream or an
										// IOException.
										return stream != null ? new WebResourceResponse(mimeType, encoding, stream) : null;

									} catch (IOException e) {
										e.printStackTrace();
										Log.e("URL_MYWEB", url + " returned null!");
										return null;
									}
								}
							};

						}
					}
					catch (Exception | Error e) {
						// Marks the failure for doShowSelectionDialog and rethrows on the UI
						// thread, which stops the launch before the client is stored.
						e.printStackTrace();
						bLoadError = true;
						throw new RuntimeException(e);
					}

					((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(globalWB, WidgetDNIeMainActivity.SERVICIO_AYTO_TARRAGONA);

					// Hands the client to the fragment factory before the open action runs.
					Fragment05_MyWebView_Ext.newInstance(496, globalWB);

					// Already on the UI thread here, so runOnUiThread runs the open action at
					// once.
					myActivity.runOnUiThread(new AytoTarragonaOpenWebViewExt(ServsAytoTarragona_WV.this));

				}
			});
		}
	}



	/**
	 * Builds the full name as "surname name" and takes the document number from DG1's optional
	 * data. Any exception while reading gives false.
	 */
	private boolean RecuperarDatosDG() {

	
		try {

			DG1_Dnie dg1 = mrtdCard.getDataGroup1();

			sData_NOMBRECOMPLETO = dg1.getSurname() + " " + dg1.getName();
			sData_NUMDOCUMENTO = dg1.getOptData();

			return true;

		} catch (Exception e){
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Returns true as soon as the WebView launch is posted, before any page loads. Each typed
	 * catch stores a user message in _htmlContent and rethrows the same exception type with it,
	 * except SignatureException, which becomes SSLHandshakeException. The read-error Exception
	 * thrown inside the try is caught by the last catch and re-wrapped with its prefix. bIsTest is
	 * not read.
	 */
	public boolean serviceConection(boolean bIsTest) throws Exception{

		try {



			if (TorsaNor.bSwCertInUse){
				if(!RecuperarDatosSW())
					throw new Exception(m_context.getString(R.string.result_nok_readerror));

			}else{
				// --------------------------------------------------------------
				// ------------------- RECUPERAR DATOS DEL DNI ------------------
				// --------------------------------------------------------------
				if(!RecuperarDatosDG())
					throw new Exception(m_context.getString(R.string.result_nok_readerror));

			}


			LaunchGlobalWBClient();

			return true;

		}
		catch(CertificateExpiredException u)
		{
			_htmlContent = m_context.getString(R.string.result_nok_cert_expired);
			throw new CertificateExpiredException(_htmlContent);
		}

		catch(SSLHandshakeException s)
		{
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException(_htmlContent);
		}

		catch(SignatureException s)
		{
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException(_htmlContent);
		}

		catch(UnknownHostException uhe)
		{
			_htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
			throw new UnknownHostException(_htmlContent);
		}

		catch(SSLPeerUnverifiedException spue)
		{
			_htmlContent = "Error en la conexión SSL.\n"+
					"El certificado del servidor no es válido. ";
			throw new SSLPeerUnverifiedException(_htmlContent);

		}

		catch(SocketTimeoutException ste)
		{
			_htmlContent = "Error en la conexión con el servidor.\n"+
					"Se ha superado el tiempo de respuesta.";
			throw new SocketTimeoutException(_htmlContent);
		}
		catch(Exception e)
		{							
			// When the exception has no message, a fixed SSL connection text is used instead of
			// the exception text.
			_htmlContent = "Error en la conexión con el servidor."+ ((e.getMessage()!=null) ? 
					MiscHelpers.appendExceptionText(e, new StringBuilder("\n")) : "No se ha podido realizar la conexión SSL.");
			throw new Exception(_htmlContent);
		}

	}

	/**
	 * Blocks the calling thread in wait() until the back button calls notifyAll. Calling it on the
	 * UI thread would block the thread that delivers that click. It returns false after an
	 * interruption or a load error, and true otherwise.
	 */
	private boolean doShowSelectionDialog() {


		// Obtained before the UI Runnable, which captures it for the inflate call.
		LayoutInflater inflaterSL = myActivity.getLayoutInflater();


		synchronized (this) {
			// The click listener needs the enclosing instance as the monitor that the waiting
			// caller is blocked on.
			final ServsAytoTarragona_WV outer = this;
			myActivity.runOnUiThread(new Runnable() {
				public void run() {


					progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
					final Handler handler = new Handler();

					try {
						bLoadError = false;
						bDownloading = false;
						mFontTypeBold = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-ExtraBold.ttf");
						mFontType = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf");

						View layoutView = inflaterSL.inflate(R.layout.paso03_webviewlayout_ext, nullView);


						myMainWBDialog = new Dialog(m_context,R.style.Theme_TransparentBlack);
						myMainWBDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
						myMainWBDialog.setCancelable(false);
						myMainWBDialog.setContentView(layoutView);

						// The dialog is shown only while the activity is alive. Its views are
						// looked up either way, since setContentView has already run.
						if(!myActivity.isFinishing()){

							myMainWBDialog.show();

						}

						myMainWBDialog.findViewById(R.id.myLLPortalTarragona).setVisibility(View.VISIBLE);
						((Button) myMainWBDialog.findViewById(R.id.btnVolver)).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// Steps back through history until there is none or the current
								// page is ControlAcces. Then it wakes the waiting caller, which
								// closes the dialogs.
								if (webView != null && webView.canGoBack()&& !webView.getUrl().contains("https://tramits.tarragona.cat/ControlAcces.aspx")) {
									webView.goBack();
								}
								else{

									synchronized (outer){
										outer.notifyAll();
									}

								}

							}
						});
						// Zoom, JavaScript and a wide viewport are enabled. Content and file
						// access are allowed, but file URLs may not reach other files or origins.
						webView = (WebView) myMainWBDialog.findViewById(R.id.mainwebview);
						webView.setInitialScale(1);
						webView.getSettings().setSupportZoom(true);
						webView.getSettings().setBuiltInZoomControls(true);
						webView.getSettings().setJavaScriptEnabled(true);
						webView.getSettings().setUseWideViewPort(true);
						webView.getSettings().setLoadWithOverviewMode(true);
						webView.getSettings().setAllowContentAccess(true);
						webView.getSettings().setAllowFileAccess(true);
						webView.getSettings().setAllowFileAccessFromFileURLs(false);
						webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

						// Every non-down key event is consumed. Back goes through the WebView's
						// history first and then to the activity.
						webView.setOnKeyListener(new View.OnKeyListener() {

							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {

								if (event.getAction() != KeyEvent.ACTION_DOWN) {
									return true;
								}

								if (keyCode == KeyEvent.KEYCODE_BACK) {
									if (webView.canGoBack())
										webView.goBack();
									else
										myActivity.onBackPressed();
									return true;
								}
								return false;
							}
						});

						

						globalWB = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_AYTO_TARRAGONA);

						if (globalWB == null) {

							globalWB = new WebViewClient(){

								@Override
								public void onPageFinished(WebView view, String url)
								{
									Log.e(getClass().toString(),"Finished "+url);
									if(progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									// This path's client also reveals the WebView once a page
									// finishes.
									webView.setVisibility(View.VISIBLE);
									handler.post(closeDialog);
									super.onPageFinished(view, url);
								}

								@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon) {

									if (progressDialog == null)
										progressDialog = new Dialog(m_context,
												R.style.Theme_TransparentBlack);
									if(!progressDialog.isShowing()) {
										// For the loading layout chargeLayout
										textoProcessDlg = m_context.getString(R.string.process_msg_web_red);
										handler.post(updateStatus);
									}

									if(url.contains("https://tramits.tarragona.cat/ControlAcces.aspx"))
									{
										int j=url.indexOf("code=1/");
										if(j>0)
										{
											j=url.indexOf("code=1/")+"code=1/".length();
											int i=url.indexOf("&refresh_token",j);
											_token=url.substring(j, i);
										}
									}
								}
								public void onReceivedClientCertRequest (WebView view, ClientCertRequest request){
									try {
										String host = request.getHost();
										if (host == null || !(host.equalsIgnoreCase(Uri.parse(urlTARRACO_00SELECT).getHost())
												|| host.equalsIgnoreCase(Uri.parse(urlTARRACO_HOME).getHost()))) {
											request.cancel();
											return;
										}
										// Unlike the launcher's client, a failure here is only
										// printed and the request is not cancelled.
										request.proceed(((MyAppWidgetDNIe)m_context.getApplicationContext()).getPrivateKey(),((MyAppWidgetDNIe)m_context.getApplicationContext()).getCertificateChain());
										((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(this,WidgetDNIeMainActivity.SERVICIO_AYTO_TARRAGONA);
									} catch (Exception e){
										e.printStackTrace();
									}

								}
								@Override
								public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
									Log.e(TAG, "onReceivedError: "+error.getDescription()+","+error.getErrorCode());
									super.onReceivedError(view, request, error);
								}

								@Override
								public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
									Log.e(TAG, "onReceived Http Error!");
									// An HTTP error also makes the WebView visible, so the error
									// page can be seen.
									webView.setVisibility(View.VISIBLE);

									super.onReceivedHttpError(view, request, errorResponse);
								}

								@Override
								public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
									// Other hosts are left to the WebView too, which gives them no certificate.
									if (request.getUrl().getScheme().equalsIgnoreCase("http")
											|| request.getUrl().getHost() == null || !(request.getUrl().getHost().equalsIgnoreCase(Uri.parse(urlTARRACO_00SELECT).getHost()) || request.getUrl().getHost().equalsIgnoreCase(Uri.parse(urlTARRACO_HOME).getHost()))) {
										return super.shouldInterceptRequest(view, request);
									}

									String url = request.getUrl().toString();
									try {

										InputStream stream = null;
										String mimeType = request.getRequestHeaders().get("Accept");
										String encoding = StandardCharsets.UTF_8.displayName();

										if(mimeType.contains(",")){
											mimeType = mimeType.substring(0,mimeType.indexOf(","));
										}
										es.gob.torlelor.dniedroid.net.http.java.HTTPClient client = null;

										if (Post.isCustomPostRequest(url)) {
											Response response = Post.getPostResponse(url, request.getRequestHeaders(), sslSocketFactory);
											stream = response.stream;
											client = response.client;
										}

										if(client == null) {
											client = new es.gob.torlelor.dniedroid.net.http.java.HTTPClient(url,request.getMethod());
											stream = client.setSSLSocketFactory(sslSocketFactory).setRequestProperties(request.getRequestHeaders()).getStreamResponse();
										}

										if (stream != null) {
											final Map<String, List<String>> responseHeaders = client.getResponseHeaders();

											final List<String> contentTypes = responseHeaders.get("Content-Type");
											if (contentTypes != null && contentTypes.get(0).contains("charset=")) {
												String charset = contentTypes.get(0).substring(contentTypes.get(0).indexOf("charset="));
												int delimiterIndex = charset.indexOf(";");
												encoding = charset.substring("charset=".length(), delimiterIndex != -1 ? delimiterIndex : charset.length());
											}

											// In this path the MIME type is replaced from an
											// "Accept" response header, cut at its first comma,
											// rather than from Content-Type.
											List<String> accept = responseHeaders.get("Accept");
											if (accept != null) {
												mimeType = accept.get(0);
												mimeType = mimeType.indexOf(",") != -1 ? mimeType.substring(0, mimeType.indexOf(",")) : mimeType;
											}

											if (Post.isHtml(mimeType)) {
												stream = Post.injectCustomPost(stream, encoding, m_context, sslSocketFactory,request.getUrl().toString());
											}
										}

										return stream != null ? new WebResourceResponse(mimeType, encoding, stream) : null;

									} catch (IOException e) {
										e.printStackTrace();
										Log.e("URL_MYWEB", url + " returned null!");
										return null;
									}
								}
							};

						}




					}
					catch (Exception | Error e) {
						e.printStackTrace();
						bLoadError = true;
						throw new RuntimeException(e);
					}

					// The client is attached and stored before the portal's home page starts
					// loading.
					webView.setWebViewClient(globalWB);
					((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(globalWB, WidgetDNIeMainActivity.SERVICIO_AYTO_TARRAGONA);

					webView.loadUrl(urlTARRACO_HOME);

				}
			});

			// Wait for the end of the user interaction.
			try { 
				// wait releases the monitor until notifyAll from the back button. Cleanup then
				// closes both dialogs and drops the static client.
				wait(); 

				if (myMainWBDialog != null) {
					myMainWBDialog.dismiss();
					myMainWBDialog = null;
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				if (globalWB != null) {
					globalWB = null;
				}

				// After a setup failure, the application's stored client is cleared so the next
				// run builds a new one. The thrown InterruptedException is caught below and
				// returns false.
				if (bLoadError) {
					((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(null, WidgetDNIeMainActivity.SERVICIO_AYTO_TARRAGONA);
					throw new InterruptedException(m_context.getString(R.string.result_nok_sessionexpired));
				}
			} catch (InterruptedException e) { return false;  } 

			return true;
		}


	}


	/**
	 * Pairs the response stream with its client, so the interceptor can read the response headers.
	 */
	public static class Response{
		public InputStream stream;
		public HTTPClient client;

		private Response(InputStream stream, String mime, HTTPClient client) {
			this.stream = stream;
			this.client = client;
		}
	}

	/**
	 * isCustomPostRequest recognises URLs carrying the ISPOSTMETHOD marker, and getPostResponse
	 * rebuilds a request with parameters from such a URL's query. injectCustomPost turns quoted
	 * "POST" into "GET" in HTML and records the inputs of the portal's login forms.
	 */
	public static class Post{

		private static final String CUSTOM_PARAMETER = "ISPOSTMETHOD";

		private static String __EVENTTARGET = null;
		private static String __EVENTARGUMENT = null;
		private static String __VIEWSTATE = null;
		private static String __VIEWSTATEGENERATOR = null;

		/**
		 * The marker may appear anywhere in the URL, not only as a query name.
		 */
		public static boolean isCustomPostRequest(String url){
			return url.contains(CUSTOM_PARAMETER);
		}

		/**
		 * Requires the bare type. "text/html; charset=utf-8" does not match, which is why the
		 * first interceptor cuts at ";".
		 */
		public static boolean isHtml(String mimeType) {
			return mimeType.equalsIgnoreCase("text/html");
		}

		public static Response getPostResponse(String url, Map<String,String> headers, SSLSocketFactory sslSocketFactory) throws IOException {

			HashMap<String,String> params = new HashMap<>();
			String query = url.replace(CUSTOM_PARAMETER+"=true","").substring(url.indexOf("?"));
			url = url.substring(0,url.indexOf("?"));

			for(String param : query.replace("?","").split("&")){
				String variables[] = param.split("=");
				if(!variables[0].isEmpty()) {
					if (variables[0].contentEquals("QUERYSTRING")) {
						url += URLDecoder.decode(variables[1], StandardCharsets.UTF_8.toString());
					} else {
						params.put(variables[0], variables.length == 2 ? variables[1] : "");
					}
				}
			}

			// Built from the rebuilt URL and the parameter map, and sent with the WebView's
			// headers through the given socket factory.
			HTTPClient client = new HTTPClient(url,params);
			InputStream stream = client.setSSLSocketFactory(sslSocketFactory).setRequestProperties(headers).getStreamResponse();

			return new Response(stream,"text/xml",client);
		}
		/**
		 * Reads the whole body into memory. An unknown charset throws an IOException, which makes
		 * the interceptor return null.
		 */
		public static InputStream injectCustomPost(InputStream stream, String charset, Context context, SSLSocketFactory sslSocketFactory, String url) throws IOException {

			byte[] content = ToolBox.streamToByteArray(stream);
			String input_content = new String(content,charset);

			// Replaces the form method for custom POST requests
			String processed_content = input_content.replace("\"POST\"","\"GET\"");
			content = processed_content.getBytes(charset);

			Log.e(TAG,  "injectCustomPost");

			// Matches both .asp and .aspx pages. Because iConnState only goes up in this method,
			// each branch below runs once, while the counter holds 0 or 1.
			if(url.contains("MevaCarpeta.asp")){
				Document document = Jsoup.parse(processed_content);
				if (iConnState == 0) {
					iConnState++;
					// Jsoup's Elements extends ArrayList<Element>, so the cast holds. A page
					// without this form id makes getElementById return null.
					final ArrayList<Element> loginElements = (ArrayList<Element>) document.getElementById("aspnetForm").getElementsByTag("input");
					postParams.clear();
					for (Element e : loginElements) {
						postParams.put(e.attr("name"), e.attr("value"));
					}
					// The first step collects aspnetForm's inputs and sets the event target to the
					// form's authenticate control.
					postParams.put("__EVENTTARGET", "ctl00$Contingut$VALId$Autenticar");

					InputStream in_stream = new ByteArrayInputStream(content);
					return in_stream;
				}
				else if(iConnState == 1){
					iConnState++;
					final ArrayList<Element> loginDNIElement = (ArrayList<Element>) document.getElementById("loginform").getElementsByTag("input");
					postParams.clear();
					for (Element e : loginDNIElement) {
						postParams.put(e.attr("name"), e.attr("value"));
					}

					// The second step collects loginform's inputs and adds the same certificat and
					// botoIdcat values as the identity URLs above.
					postParams.put("certificat","certificat");
					postParams.put("botoIdcat","novullIDCAT");

					InputStream in_stream = new ByteArrayInputStream(content);
					return in_stream;
				}

			}

			// Pages of any other kind, and later portal pages, get only the POST-to-GET rewrite.
			return new ByteArrayInputStream(content);

		}
	}
}
