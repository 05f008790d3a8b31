/*
 * Runs a certificate-authenticated session with a web portal inside a full-screen dialog that
 * hosts a WebView, after reading the holder's name and document number. serviceConection reads the
 * holder data, sets this site's cookie handling and calls doShowSelectionDialog. That method
 * builds the dialog on the UI thread, then blocks the calling thread until the dialog's back
 * button notifies it. HTTPS requests to the portal's own hosts are fetched by the nested Post
 * helpers through the supplied SSLSocketFactory, and HTML POST forms are rewritten so their
 * submissions come back as GET URLs that are replayed as POSTs. The progress dialog, WebView,
 * WebViewClient and load error flag are static, so every instance shares them, as does a client
 * reused from the application.
 */
package com.torsanor.servicios;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.torsanor.TorsaNor;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Element;

public class ServsAytoBarna extends Servicio_AGE {

    /**
     * Dialog that holds the WebView layout; it is set on the UI thread and dismissed and cleared
     * by the waiting thread once the session ends.
     */
    private Dialog myMainWBDialog = null;
    private final Activity myActivity;
    /**
     * Constant false, never read by the code shown.
     */
    private static final boolean bOperationRedirected = false;

    /**
     * Static, so the client kept in the application and every instance show and dismiss the same
     * progress dialog.
     */
    private static Dialog progressDialog;
    private Typeface mFontTypeBold;
    private Typeface mFontType;
    /**
     * Text that statusRunnable puts in the progress dialog; the client's page callbacks set it
     * before posting that runnable.
     */
    private String textoProcessDlg;
    /**
     * Static flag set by a failed load, a login-failure URL or a setup exception, and reset at the
     * start of each session; the waiting thread reads it to choose between true and false.
     */
    private static boolean bLoadError;


    @SuppressLint("StaticFieldLeak")
    private static WebView webView;
    /**
     * Mirrors the client stored in the application for this service, so a later session can reuse
     * it instead of building a new one.
     */
    private static WebViewClient globalWB;

    /**
     * Always null; used as the inflate root, so the WebView layout is inflated without a parent.
     */
    private final ViewGroup nullView = null;

    private final String TAG = "ServsAytoBarna";

    /**
     * The context must be an Activity, because it is cast for runOnUiThread and the layout
     * inflater; any other Context fails here with a ClassCastException.
     */
    public ServsAytoBarna (SSLSocketFactory psssIFactory, Context context, MrtdCard mrtdCard) {
        this.sslSocketFactory = psssIFactory;
        this.m_context = context;
        this.myActivity = (Activity) m_context;
        this.mrtdCard = mrtdCard;
    }

    /**
     * Fills the inherited holder fields from data group 1 of the card: the full name as surname, a
     * space and then the given name, and the document number from the optional data field. Any
     * exception while reading the card is printed and turned into false, which serviceConection
     * reports as a read error.
     */
    private boolean RecuperarDatosDG () {
        try {
            DG1_Dnie dg1 = mrtdCard.getDataGroup1();
            sData_NOMBRECOMPLETO = dg1.getSurname() + " " + dg1.getName();
            sData_NUMDOCUMENTO = dg1.getOptData();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posted to the UI thread by the page callbacks, so the progress dialog is only touched on
     * that thread.
     */
    public final Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Builds a dialog only when none exists, so repeated posts during a session reuse
                // one dialog.
                if (getProgressDialog() == null)
                    setProgressDialog(new Dialog(m_context, R.style.Theme_TransparentBlack));
                // Layout, full-screen size, fonts and default text are applied only when the
                // dialog is first shown, and not on later posts while it is already visible.
                if (getProgressDialog() != null && !getProgressDialog().isShowing()) {
                    getProgressDialog().show();
                    getProgressDialog().setCanceledOnTouchOutside(false);
                    // Views are looked up only after setContentView, so the lookups below depend
                    // on this order.
                    getProgressDialog().setContentView(R.layout.progressdialog);
                    if (getProgressDialog().getWindow() != null)
                        getProgressDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                    ((TextView) getProgressDialog().findViewById(R.id.textView0)).setTypeface(getFontTypeBold());
                    ((TextView) getProgressDialog().findViewById(R.id.textView1)).setTypeface(getFontType());
                    ((TextView) getProgressDialog().findViewById(R.id.textView1)).setText(m_context.getString(R.string.process_msg_web));
                }
                // Runs on every post, even when the dialog was already showing, so each page start
                // refreshes the message; a null textoProcessDlg leaves the view empty.
                if (getProgressDialog() != null) {
                    TextView tv = ((TextView) getProgressDialog().findViewById(R.id.textView1));
                    if (tv != null)
                        tv.setText(getTextoProcessDlg());
                }
            } catch (Exception e) {
                // Failures are only logged, so a missing view or font never stops the WebView
                // callbacks that posted this runnable.
                Log.e(TAG, "updateStatus: " + e.getMessage());
            }
        }
    };

    /**
     * Returns true when the user closes the portal with the back button after a session with no
     * load error, and false when an error was recorded or the wait was interrupted. It must run
     * off the UI thread: runOnUiThread runs at once on that thread, and the wait would then block
     * the thread that must deliver the button's click. b_usarotrocert selects the folder page
     * instead of the login page.
     */
    private boolean doShowSelectionDialog( boolean b_usarotrocert ) {
        final LayoutInflater inflater = myActivity.getLayoutInflater();
        final ServsAytoBarna outer = this;
        final boolean carpetaMode = b_usarotrocert;
        // The monitor is held while the UI work is queued and released by wait below, so a click
        // on the back button can only notify once this thread is waiting.
        synchronized (outer) {
            myActivity.runOnUiThread(new Runnable() {
                public void run() {

                    // A new progress dialog is built for each session, replacing any left in the
                    // static field.
                    setProgressDialog(new Dialog(m_context, R.style.Theme_TransparentBlack));
                    // Created on the UI thread, so its looper is the main one and every
                    // statusRunnable post runs there.
                    final Handler handler = new Handler();

                    try {
                        // Clears the error left by an earlier session, since the flag is static.
                        setLoadError (false);
                        setFontTypeBold (Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-ExtraBold.ttf"));
                        setFontType ((Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf")));

                        final View paso03_webviewlayout = inflater.inflate(R.layout.paso03_webviewlayout_ext, getNullView());
                        setMyMainWBDialog(new Dialog(m_context, R.style.Theme_TransparentBlack));
                        getMyMainWBDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
                        getMyMainWBDialog().setCancelable(false);
                        getMyMainWBDialog().setContentView(paso03_webviewlayout);
                        // The dialog is shown only while the activity is alive; views are still
                        // looked up from its content below.
                        if (!getMyActivity().isFinishing())
                            getMyMainWBDialog().show();

                        getMyMainWBDialog().findViewById(R.id.myLLPortalAytoBarna).setVisibility(View.VISIBLE);

                        final Button btnVolver = getMyMainWBDialog().findViewById(R.id.btnVolver);
                        btnVolver.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Wakes the thread blocked in wait, which then tears down the
                                // dialogs and returns the result.
                                synchronized (outer) {
                                    outer.notifyAll();
                                }
                            }
                        });

                        setWebView (getMyMainWBDialog().findViewById(R.id.mainwebview));
                        getWebView().setVisibility(View.VISIBLE);
                        // Scale 1 together with wide viewport and overview mode opens pages zoomed
                        // out to fit the screen, with zoom controls to enlarge them.
                        getWebView().setInitialScale(1);
                        getWebView().getSettings().setSupportZoom(true);
                        getWebView().getSettings().setBuiltInZoomControls(true);
                        getWebView().getSettings().setJavaScriptEnabled(true);
                        getWebView().getSettings().setUseWideViewPort(true);
                        getWebView().getSettings().setLoadWithOverviewMode(true);

                        // Content and file access are on, but scripts in file URLs get no access
                        // to other files or to other origins.
                        getWebView().getSettings().setAllowContentAccess(true);
                        getWebView().getSettings().setAllowFileAccess(true);
                        getWebView().getSettings().setAllowFileAccessFromFileURLs(false);
                        getWebView().getSettings().setAllowUniversalAccessFromFileURLs(false);

                        getWebView().setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // Every event other than a key press is consumed and ignored, so
                                // each key is handled once, on ACTION_DOWN.
                                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                    return true;
                                } else {
                                    // Back steps through the page history and only leaves the
                                    // activity when there is nothing to go back to.
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        if (getWebView().canGoBack())
                                            getWebView().goBack();
                                        else getMyActivity().onBackPressed();
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });

                        // The WebViewClient is kept in the application under 192 while the session
                        // lasts, and a new one is built only when none is stored. A reused
                        // client still posts to the handler and statusRunnable of the instance
                        // that created it.
                        setGlobalWB (((MyAppWidgetDNIe) m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA));

                        // A new client is built only when the application had none stored for this
                        // service.
                        if (getGlobalWB() == null) {
                            setGlobalWB(new WebViewClient() {

                                @Override
                                public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                                    Log.e(TAG, "Loading " + url);
                                    // Shows or refreshes the progress dialog for every page the
                                    // WebView starts to load.
                                    setTextoProcessDlg(m_context.getString(R.string.process_msg_web));
                                    handler.post(statusRunnable);
                                }

                                @Override
                                public void onPageFinished(WebView view, final String url) {
                                    // Three outcomes: the login page is replaced by the
                                    // certificate page at once, an error closes the progress
                                    // dialog, and otherwise the query type stored in the
                                    // application decides the next page.
                                    Log.e (TAG, "Finished " + url);
                                    /* Página de login: continuar con la autenticación por certificado */
                                    if (url.equalsIgnoreCase("https://w30.bcn.cat/APPS/portaltramits/portal/login/default.html?&loginTarget=folder")) {
                                        // The return keeps the progress dialog open, since another
                                        // load follows at once.
                                        getWebView().loadUrl("https://w30.bcn.cat/APPS/portaltramits/portal/authentication/default.html?FROM_SITE_PARAM=displayLoginCitizenFolder&authenticationTypeChoosen=2&loginTarget=folder&continuarc=Continuar+amb+certificat");
                                        return;
                                    }

                                    // A URL containing incorrectlogin marks the session as failed,
                                    // so the waiting thread will return false.
                                    if (url.toLowerCase().contains("incorrectlogin".toLowerCase()))
                                        setLoadError(true);

                                    if (isLoadError()) {
                                        getProgressDialog().dismiss();
                                        return;
                                    }
                                    else {
                                        // Each of four query values resets the stored type to 0
                                        // and loads its fixed page, so the follow-up load happens
                                        // once and not on every later page; one more value only
                                        // resets it. For example, after a login with the first of
                                        // these values, the finished page loads the residence data
                                        // page and that load's own finish falls to default.
                                        switch (((MyAppWidgetDNIe) m_context.getApplicationContext()).getTipoConsulta()) {
                                            case 193:
                                                ((MyAppWidgetDNIe) m_context.getApplicationContext()).setTipoConsulta(0);
                                                getWebView().loadUrl("https://w30.bcn.cat/APPS/ptbsircarpeta/dadesPadroAc.do?do=dadesResidencia");
                                                break;

                                            case 194:
                                                ((MyAppWidgetDNIe) m_context.getApplicationContext()).setTipoConsulta(0);
                                                getWebView().loadUrl("https://w30.bcn.cat/APPS/ptbsircarpeta/llistatImmoblesAc.do?arbitri=CT");
                                                break;

                                            case 195:
                                                ((MyAppWidgetDNIe) m_context.getApplicationContext()).setTipoConsulta(0);
                                                getWebView().loadUrl("https://w30.bcn.cat/APPS/ptbsircarpeta/multesPendentsAc.do?do=obtenirMultesPendents");
                                                break;

                                            case 196:
                                                ((MyAppWidgetDNIe) m_context.getApplicationContext()).setTipoConsulta(0);
                                                getWebView().loadUrl("https://w30.bcn.cat/APPS/ptbsircarpeta/multesPagadesAc.do?do=obtenirMultesPagades");
                                                break;

                                            case 198:
                                                ((MyAppWidgetDNIe) m_context.getApplicationContext()).setTipoConsulta(0);
                                                break;

                                            default:
                                                if (getProgressDialog() != null)
                                                    getProgressDialog().dismiss();
                                                break;
                                        }
                                    }
                                    // Dismissed even when a new page was just requested;
                                    // onPageStarted for that page shows it again.
                                    if (getProgressDialog() != null)
                                        getProgressDialog().dismiss();
                                }

                                @Override
                                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                                    InputStream stream = null;

                                    // Plain http requests, and those for another host than the
                                    // Ajuntament's, are left to the WebView, which gives those hosts
                                    // no certificate; the rest is fetched here through
                                    // sslSocketFactory.
                                    if (request.getUrl().getScheme().equalsIgnoreCase("http")
                                            || !isHostIn(request.getUrl().getHost(), ".bcn.cat"))
                                        return super.shouldInterceptRequest(view, request);

                                    // Scheme and host are already checked, so everything from here
                                    // on is an HTTPS request for the portal's domain.
                                    String url = request.getUrl().toString();

                                    // Defaults used when neither the request nor the response says
                                    // otherwise.
                                    String contentType = "text/html";
                                    String charset = StandardCharsets.UTF_8.displayName();

                                    try {
                                        String accept = request.getRequestHeaders().get("Accept");
                                        // Only the first type in Accept is kept, for example
                                        // text/html from text/html,application/xhtml+xml; the
                                        // response header may replace it below.
                                        if (accept != null && accept.indexOf(",") != -1)
                                            contentType = accept.substring(0, accept.indexOf(","));
                                        else if (accept != null) contentType = accept;

                                        HTTPClient client = null;
                                        // URLs carrying the marker from injectCustomPost are the
                                        // rewritten form submissions and are sent as POST with the
                                        // fields taken from the URL.
                                        if (Post.isCustomPostRequest(url)) {
                                            Response response = Post.getPostResponse(url, request.getRequestHeaders(), sslSocketFactory);
                                            stream = response.stream;
                                            client = response.client;
                                        }

                                        if (client == null) {
                                            client = new HTTPClient(url, request.getMethod());
                                            // URLs matching either marker string are not fetched
                                            // here; their stream stays null, so the method returns
                                            // null and the WebView loads them itself.
                                            if (!url.toLowerCase(Locale.UK).contains("favicon")
                                                    && !url.toLowerCase(Locale.UK).contains("1millionbot"))
                                                stream = client.setSSLSocketFactory(sslSocketFactory)
                                                        .setRequestProperties(request.getRequestHeaders())
                                                        .getStreamResponse();
                                        }

                                        if (stream != null) {

                                            Map<String, List<String>> headers = client.getResponseHeaders();
                                            List<String> ctHeader = headers.get("Content-Type");
                                            // Reads the charset parameter of the first
                                            // Content-Type value; for example text/html;
                                            // charset=ISO-8859-1 gives ISO-8859-1, and text/html;
                                            // charset=UTF-8; x=y stops at the semicolon and gives
                                            // UTF-8.
                                            if (ctHeader != null && ctHeader.get(0).contains("charset=")) {
                                                String tmp = ctHeader.get(0).substring(ctHeader.get(0).indexOf("charset="));
                                                int end = tmp.indexOf(";");
                                                charset = tmp.substring(8, end == -1 ? tmp.length() : end);
                                            }

                                            List<String> cTypeHeader = headers.get("Content-Type");
                                            if (cTypeHeader != null) {
                                                // Parameters are cut off, so text/html;
                                                // charset=UTF-8 becomes text/html, which is the form
                                                // isHtml compares against.
                                                contentType = cTypeHeader.get(0);
                                                if (contentType.indexOf(";") != -1)
                                                    contentType = contentType.substring(0, contentType.indexOf(";")).trim();
                                            }
                                            // Only HTML bodies are rewritten, so any page whose
                                            // forms post gets them turned into GET forms that come
                                            // back to this method.
                                            if (Post.isHtml(contentType))
                                                stream = Post.injectCustomPost(stream, charset, m_context, sslSocketFactory);
                                        }


                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Log.e("URL_MYWEB", url + " returned null!");
                                        // Null after a network failure lets the WebView try the
                                        // request on its own.
                                        return null;
                                    }

                                    if (stream != null)
                                        return new WebResourceResponse(contentType, charset, stream);

                                    return null;

                                }

                                @Override
                                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                    // Any load error, including one for a subresource, marks the
                                    // whole session as failed.
                                    setLoadError(true);
                                    super.onReceivedError(view, request, error);
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Loads every link in this same WebView and refreshes the
                                    // progress text; returning true stops the system from handing
                                    // the URL to another app.
                                    view.loadUrl(url);
                                    setTextoProcessDlg(m_context.getString(R.string.process_msg_web));
                                    handler.post(statusRunnable);
                                    return true;
                                }

                            });
                        }
                    }
                    catch (Exception|Error exc) {
                        // The error flag is set before rethrowing; the exception is raised on the
                        // UI thread and does not reach serviceConection.
                        exc.printStackTrace();
                        setLoadError(true);
                        throw new RuntimeException(exc);
                    }

                    // Runs only when setup did not throw; it attaches the client and stores it in
                    // the application so a later session can reuse it.
                    getWebView().setWebViewClient(getGlobalWB());
                    ((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(getGlobalWB(), WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA);
                    // The login page leads to the certificate page in onPageFinished, while folder
                    // mode opens the folder page directly.
                    if (!carpetaMode)
                        getWebView().loadUrl("https://w30.bcn.cat/APPS/portaltramits/portal/login/default.html?&loginTarget=folder");
                    else getWebView().loadUrl("https://w30.bcn.cat/APPS/portaltramits/carpeta/default.html");
                }
            }); //Runnable

            try {
                // Releases the monitor and blocks until the back button calls notifyAll.
                outer.wait();

                if (getMyMainWBDialog() != null) {
                    getMyMainWBDialog().dismiss();
                    setMyMainWBDialog(null);
                }

                if (getProgressDialog() != null) {
                    getProgressDialog().dismiss();
                    setProgressDialog (null);
                }

                // The client is dropped both here and in the application, so the next session
                // builds a new one.
                if (getGlobalWB() != null)
                    setGlobalWB(null);
                ((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(null, WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA);

                if (isLoadError()) {
                    ((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(null, WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA);
                    // Turned into a false result by the catch below; the message is never shown.
                    throw new InterruptedException(m_context.getString(R.string.result_nok_sessionexpired));
                }

            } catch (InterruptedException e) {
                return false;
            }
            return true;
        }
    }

    /**
     * Static accessors, so the client kept in the application and every instance read and write
     * the same dialog; the setter returns its argument.
     */
    public static Dialog getProgressDialog() {
        return progressDialog;
    }

    public static Dialog setProgressDialog(Dialog progressDialog) {
        ServsAytoBarna.progressDialog = progressDialog;
        return progressDialog;
    }

    /**
     * Instance fonts loaded on the UI thread at the start of each session and used by
     * statusRunnable; setters return their argument.
     */
    public Typeface getFontTypeBold() {
        return mFontTypeBold;
    }

    public Typeface setFontTypeBold(Typeface fontTypeBold) {
        this.mFontTypeBold = fontTypeBold;
        return fontTypeBold;
    }

    public Typeface getFontType() {
        return mFontType;
    }

    public Typeface setFontType(Typeface fontType) {
        this.mFontType = fontType;
        return fontType;
    }

    public String getTextoProcessDlg() {
        return textoProcessDlg;
    }

    public String setTextoProcessDlg(String textoProcessDlg) {
        this.textoProcessDlg = textoProcessDlg;
        return textoProcessDlg;
    }

    /**
     * Static accessors for the shared error flag, written by the UI and WebView threads and read
     * by the waiting thread.
     */
    public static boolean isLoadError() {
        return bLoadError;
    }

    public static boolean setLoadError(boolean bLoadError) {
        ServsAytoBarna.bLoadError = bLoadError;
        return bLoadError;
    }

    public ViewGroup getNullView() {
        return nullView;
    }

    public Dialog getMyMainWBDialog() {
        return myMainWBDialog;
    }

    public Dialog setMyMainWBDialog(Dialog myMainWBDialog) {
        this.myMainWBDialog = myMainWBDialog;
        return myMainWBDialog;
    }

    public Activity getMyActivity() {
        return myActivity;
    }

    /**
     * Static accessors, so the key listener and the stored client always reach the WebView of the
     * latest session.
     */
    public static WebView getWebView() {
        return webView;
    }

    public static WebView setWebView(WebView webView) {
        ServsAytoBarna.webView = webView;
        return webView;
    }

    /**
     * Static accessors for the client shared by the instance and the application's stored copy;
     * the setter returns its argument.
     */
    public static WebViewClient getGlobalWB() {
        return globalWB;
    }

    public static WebViewClient setGlobalWB(WebViewClient globalWB) {
        ServsAytoBarna.globalWB = globalWB;
        return globalWB;
    }

    /**
     * Reads the holder's name and document number from the card, or from the software certificate
     * when TorsaNor.bSwCertInUse is set. It then selects this site's cookie handling and
     * runs the web session. Each known failure is rethrown as the same type with a user message
     * that is also kept in _htmlContent.
     */
    public boolean serviceConection ( boolean b_usarotrocert ) throws Exception {

        // Exactly one source is read: the card when no software certificate is in use, and the
        // software certificate otherwise; a failed read becomes a read-error message.
        try {
            if ( !TorsaNor.bSwCertInUse && !RecuperarDatosDG() )
                throw new Exception(m_context.getString(R.string.result_nok_readerror));
            if ( TorsaNor.bSwCertInUse && !RecuperarDatosSW() )
                throw new Exception(m_context.getString(R.string.result_nok_readerror));

            // Cookie handling for this site is chosen before any page loads, so every portal
            // request uses it.
            WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_AYTOBARNA");
            // A false result is returned and not thrown, so a failed or expired portal session
            // leaves _htmlContent unchanged.
            return doShowSelectionDialog (b_usarotrocert);
        } catch (CertificateExpiredException e) {
            _htmlContent = m_context.getString(R.string.result_nok_cert_expired);
            throw new CertificateExpiredException(_htmlContent);
        } catch (SSLHandshakeException|SignatureException e) { /* Sesión de servicios expirada */
            _htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
            throw new SSLHandshakeException(_htmlContent);
        } catch (UnknownHostException e) { /* Internet no disponible */
            _htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
            throw new UnknownHostException(_htmlContent);
        } catch (SSLPeerUnverifiedException e) { /* Certificado de servidor inválido */
            _htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
            throw new SSLPeerUnverifiedException(_htmlContent);
        } catch (SocketTimeoutException e) { /* Intervalo máximo de conexión agotado */
            _htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
            throw new SocketTimeoutException(_htmlContent);
        } catch (Exception e) {
            _htmlContent = "Error en la conexión con el servidor.";
            _htmlContent += (e.getMessage() != null ? "\n" + e.getMessage() : "No se ha podido realizar la conexión SSL.");
            throw new Exception(_htmlContent);
        }
    }

    /**
     * Pairs a response stream with the client that fetched it, so shouldInterceptRequest can read
     * that client's response headers.
     */
    public static class Response {
        public Response (InputStream stream, String contentType, HTTPClient client) {
            this.stream = stream;
            this.client = client;
        }
        public InputStream stream;
        public HTTPClient client;
    }

    /**
     * Round trip for form posts: injectCustomPost turns POST forms into GET forms with a hidden
     * marker field, the WebView submits them as URLs, and getPostResponse rebuilds a POST from
     * such a URL.
     */
    public static class Post {

        private static final String CUSTOM_PARAMETER = "ISPOSTMETHOD";
        private static final String CUSTOM_PARAMETER_QUERYSTRING = "QUERYSTRING";

        public static boolean isCustomPostRequest(String url) {
            // Any URL containing the marker name anywhere matches, not only one carrying the
            // marker as a parameter.
            return url.contains(CUSTOM_PARAMETER);
        }

        public static Response getPostResponse(String url, Map<String,String> requestHeaders, SSLSocketFactory sslSocketFactory) throws IOException {

            // Removing the marker leaves a leading & after the question mark; the empty piece it
            // yields in the split is skipped below.
            String query = url.replace(CUSTOM_PARAMETER + "=true", "");
            // The index comes from the original URL, which is valid here because the removed
            // marker lies after the question mark.
            query = query.substring(url.indexOf("?"));
            String basePath = url.substring(0, url.indexOf("?"));

            // Keeps parameters in the order they appear in the URL, which is the order the form
            // listed its fields.
            Map<String, String> postParameters = new LinkedHashMap<String, String>();
            String[] params = query.replace("?","").split("&");
            for (String param : params) {
                // A parameter without = posts an empty value; a raw = inside a value gives three
                // pieces and also an empty value.
                String[] paramData = param.split("=");
                if (paramData[0].isEmpty()) continue;

                if (paramData[0].contentEquals(CUSTOM_PARAMETER_QUERYSTRING))
                    basePath += URLDecoder.decode(paramData[1], StandardCharsets.UTF_8.toString());
                else
                    postParameters.put(URLDecoder.decode(paramData[0], StandardCharsets.UTF_8.toString()),
                            paramData.length == 2 ? URLDecoder.decode(paramData[1], StandardCharsets.UTF_8.toString()) : "");
            }

            HTTPClient client = new HTTPClient(basePath,postParameters);
            InputStream stream = client.setSSLSocketFactory(sslSocketFactory)
                    .setRequestProperties(requestHeaders)
                    .getStreamResponse();

            // The stream comes from the client built here, whose headers the caller reads.
            return new Response(stream, "text/xml", client);
        }

        /**
         * Always reads the whole input into memory and returns a new stream over it, so the input
         * stream is consumed. Pages without html> or without any POST form come back byte for
         * byte; only when a form changes is the document serialized again in the same charset.
         */
        public static InputStream injectCustomPost(InputStream stream, String charset, Context context, SSLSocketFactory sslSocketFactory) throws IOException {

            byte[] dataContent = ToolBox.streamToByteArray(stream);
            String htmlContent = new String(dataContent, charset);
            if (htmlContent.contains("html>")) {
                // Convert html string content into a DOM Document
                HTMLParser htmlParser = new HTMLParser(htmlContent, context);
                Element doc = htmlParser.getDocument();

                boolean needInject = false;
                for (Element form : doc.getElementsByTag("form")) {
                    // Each POST form becomes a GET form with a hidden ISPOSTMETHOD=true field, so
                    // its submission is a URL that isCustomPostRequest recognizes.
                    if (form.attr("method").equalsIgnoreCase("POST")) {
                        needInject = true;
                        form.attr("method", "GET");
                        form.appendChild(new Element("input")
                                .attr("name", CUSTOM_PARAMETER)
                                .attr("type", "hidden")
                                .attr("value", "true"));
                    }
                }

                if (needInject) {
                    // Convert from updated DOM Document to byte array
                    dataContent = doc.html().getBytes(charset);
                }
            }

            return new ByteArrayInputStream(dataContent);
        }

        /**
         * Exact, case-insensitive match, so the content type must already have its parameters
         * stripped, as shouldInterceptRequest does.
         */
        public static boolean isHtml(String contentType) {
            return contentType.equalsIgnoreCase("text/html");
        }
    }

}
