/*
 * Connects an identity session, read from an ID card or a software certificate, to a municipal
 * e-services site through an Android WebView whose TLS client-certificate requests are answered
 * with the application's key and chain. serviceConection first fills the name and document number,
 * then LaunchGlobalWBClient builds or reuses a WebViewClient on the UI thread, registers it with
 * the application and passes it to Fragment05_MyWebView_Ext.newInstance and an
 * AytoSabadellOpenWebViewExt action. doShowSelectionDialog is a blocking variant: it shows its own
 * dialog with a WebView and parks the calling thread in wait() until the back button calls
 * notifyAll. The static progress dialog and client are shared by all instances and are driven by
 * the page-start and page-finish callbacks, which post updateStatus and closeDialog. The remaining
 * private helpers move a file out of the public Downloads folder into private storage and copy it
 * into a temporary PDF.
 */
package com.torsanor.servicios;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.MiscHelpers;
import app.widget.menuactions.AytoSabadellOpenWebViewExt;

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

public class ServsAytoSabadell_WV extends Servicio_AGE {

    /**
     * Set to false at the start of each UI setup and to true when that setup throws;
     * doShowSelectionDialog checks it after waking to turn a failed load into a false result.
     * Being static, it is shared by every instance.
     */
    private static boolean bLoadError;
    private static final String TAG = "AytoMurcia_WV";
    /**
     * Always null; passed as the parent to inflate so the dialog layout is inflated without
     * attaching to any view group.
     */
    private final ViewGroup nullView = null;
    private Dialog myMainWBDialog = null;
    /**
     * Static so the page callbacks, the posted runnables and getProgressDialog all see the same
     * dialog; each setup runnable replaces it with a fresh Dialog, and doShowSelectionDialog sets
     * it to null after waking.
     */
    private static Dialog progressDialog;
    private boolean bDownloading = false;
    /**
     * Static copy of the client that is also stored in the application registry under
     * SERVICIO_AYTO_SABADELL; a new one is built only when the registry holds none.
     */
    private static WebViewClient globalWB;
    private WebView webView;
    private Typeface mFontTypeBold,mFontType;
    /**
     * Text that updateStatus writes into textView1; onPageStarted sets it just before posting the
     * runnable.
     */
    private String textoProcessDlg;

    public static final String urlSABADELL_00MAIN = "https://seu.sabadell.cat/opensiac/action/certlogin?method=conectar";
    /**
     * The first URL loaded by doShowSelectionDialog: an OAuth authorization request whose redirect
     * goes back to the site's validation path.
     */
    public static final String urlSABADELL_01SELECT = "https://identitats.aoc.cat/o/oauth2/auth?scope=autenticacio_usuari&state=aHR0cHM6Ly81LjQwLjY0LjYwL29wZW5zaWFjL2FjdGlvbi9tYWluP21ldGhvZD1lbnRlcg==&redirect_uri=https://seu.sabadell.cat/opensiac/action/valid&response_type=code&client_id=tramits.sabadell.cat&approval_prompt=auto&access_type=online";
    public static final String urlTARRACO_00SELECT = "https://identitats.aoc.cat/o/oauth2/auth?scope=autenticacio_usuari&state=LEFVVEVOVElDQVQsNU5NUDE5NDRUMA==&redirect_uri=https://tramits.tarragona.cat/valid.aspx&response_type=code&client_id=tramits.tarragona.cat&approval_prompt=auto&access_type=offline#";

    /**
     * Must run on the UI thread; it is posted through a Handler created inside a runOnUiThread
     * block. The dialog is created lazily and built only when it is not showing: show() comes
     * before setContentView, and the views are looked up after it. The default message set there
     * is then overwritten with textoProcessDlg.
     */
    private final Runnable updateStatus = new Runnable() {
        public void run() {
            try{
                // Actualizamos el Infobox con la información de progreso
                if (progressDialog==null) {
                    progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
                }
                if (!progressDialog.isShowing()){
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setContentView(R.layout.progressdialog);
                    if (progressDialog.getWindow() != null) {
                        progressDialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    }
                    ((TextView) progressDialog.findViewById(R.id.textView0)).setTypeface(mFontTypeBold);
                    ((TextView) progressDialog.findViewById(R.id.textView1)).setTypeface(mFontType);
                    ((TextView) progressDialog.findViewById(R.id.textView1)).setText(m_context.getString(R.string.process_msg_web_red));
                }
                // Always true here because the block above creates the dialog when it is null; any
                // failure, such as a missing view, is logged under TAG rather than thrown.
                if (progressDialog!=null) {
                    TextView textView = (TextView) progressDialog.findViewById(R.id.textView1);
                    if (textView != null) {
                        textView.setText(textoProcessDlg);
                    }
                }
            }
            catch (Exception e) {
                MiscHelpers.logExceptionMessage(e, new StringBuilder("updateStatus: "),TAG);
            }
        }
    };

    /**
     * Dismisses the shared dialog but leaves the field set, so updateStatus can show the same
     * instance again on the next page start.
     */
    private final Runnable closeDialog = new Runnable() {
        public void run() {
            // Cerramos el Infobox
            if (progressDialog!=null)
            {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Any exception, including a ClassCastException when the activity is not a
     * WidgetDNIeMainActivity, is printed and swallowed.
     */
    private final Runnable launchNavigationFragment = new Runnable() {
        public void run() {
            try
            {
                ((WidgetDNIeMainActivity)myActivity).ShowWebContentExtended();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    /**
     * ctx must be an Activity, because it is cast to one for myActivity; any other Context makes
     * the constructor throw ClassCastException.
     */
    public ServsAytoSabadell_WV(SSLSocketFactory sslSocketFactory, final Context ctx, MrtdCard card) {
        this.sslSocketFactory=sslSocketFactory;
        this.m_context=ctx;
        this.myActivity=(Activity) ctx;
        mrtdCard = card;
    }

    /**
     * Gives other classes the shared static dialog, which may be null between sessions.
     */
    public static Dialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Reads DG1 from the card and stores the full name as surname, a space, then given name; for
     * surname "A B" and name "C" the result is "A B C". The optional-data field becomes the
     * document number. Any exception, such as a null card or a failed read, is printed and turned
     * into false.
     */
    private boolean RecuperarDatosDG()
    {
        try
        {
            // Recuperamos el objeto DG1 de la tarjeta
            DG1_Dnie dg1 = mrtdCard.getDataGroup1();
            sData_NOMBRECOMPLETO=dg1.getSurname() + " " + dg1.getName();
            sData_NUMDOCUMENTO=dg1.getOptData();

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true as soon as LaunchGlobalWBClient has posted its UI work; it does not wait for
     * any page to load. Each recognised failure type is rethrown as the same type with a user
     * message, which is also kept in _htmlContent for display.
     */
    public boolean serviceConection(boolean bArriba) throws Exception {
        try
        {
            // The data source follows TorsaNor.bSwCertInUse: software certificate data when
            // set, card DG1 otherwise. Only one of the two checks can throw.
            if (!TorsaNor.bSwCertInUse && !RecuperarDatosDG())
            {
                // This exception does not reach the caller unchanged: the generic handler below
                // catches it, prefixes the connection-error text and appends its message.
                throw new Exception(m_context.getString(R.string.result_nok_readerror));
            }
            if (TorsaNor.bSwCertInUse && !RecuperarDatosSW())
            {
                throw new Exception(m_context.getString(R.string.result_nok_readerror));
            }

            // Reached only after the personal data was read successfully.
            LaunchGlobalWBClient();

            return true;
        }
        catch (CertificateExpiredException ex) {
            _htmlContent = m_context.getString(R.string.result_nok_cert_expired);
            throw new CertificateExpiredException(_htmlContent);
        }
        catch (SignatureException | SSLHandshakeException ex) {
            _htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
            throw new SSLHandshakeException(_htmlContent);
        }
        catch (UnknownHostException ex) {
            _htmlContent="No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
            throw new UnknownHostException(_htmlContent);
        }
        catch (SSLPeerUnverifiedException ex) {
            _htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
            throw new SSLPeerUnverifiedException(_htmlContent);
        }
        catch (SocketTimeoutException ex) {
            _htmlContent="Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
            throw new SocketTimeoutException(_htmlContent);
        }
        catch (Exception ex) {
            _htmlContent ="Error en la conexión con el servidor.";
            _htmlContent+=(ex.getMessage()!=null)?MiscHelpers.appendExceptionText(ex,new StringBuilder("\n")):"No se ha podido realizar la conexión SSL.";
            throw new Exception(_htmlContent);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private boolean doShowSelectionDialog() {
        final LayoutInflater inflater = myActivity.getLayoutInflater();
        final ServsAytoSabadell_WV self = this;
        synchronized (this) {
            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Each call starts with a fresh dialog, replacing whatever the static field
                    // held.
                    progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
                    // Created on the UI thread, so runnables posted to it run there; the page
                    // callbacks use it for updateStatus and closeDialog.
                    final Handler handler = new Handler();
                    try
                    {
                        bLoadError=false;
                        bDownloading=false;

                        // Loaded before any page starts, since updateStatus applies these
                        // typefaces when it builds the dialog.
                        mFontTypeBold = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-ExtraBold.ttf");
                        mFontType = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf");

                        View layout = inflater.inflate(R.layout.paso03_webviewlayout_ext, nullView);

                        myMainWBDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
                        // Window features must be requested before setContentView, which is why
                        // this precedes it.
                        myMainWBDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // Not cancelable, so the system back key cannot close it; the only way out
                        // is btnVolver waking the waiting thread.
                        myMainWBDialog.setCancelable(false);
                        myMainWBDialog.setContentView(layout);

                        // show() is skipped while the activity is finishing, but the views are
                        // still looked up from the dialog below.
                        if (!myActivity.isFinishing()) {
                            myMainWBDialog.show();
                        }

                        myMainWBDialog.findViewById(R.id.myLLPortalSabadell).setVisibility(View.VISIBLE);
                        ((Button)myMainWBDialog.findViewById(R.id.btnVolver)).setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v) {
                                // Walks back through the WebView history. When there is no
                                // history, or the current URL contains the main page path, it
                                // wakes the waiting thread instead, and that thread closes the
                                // dialog.
                                if (webView!=null && webView.canGoBack() && !webView.getUrl().contains("https://seu.sabadell.cat/opensiac/action/main"))
                                {
                                    webView.goBack();
                                }
                                else
                                {
                                    synchronized (self) {
                                        self.notifyAll();
                                    }
                                }
                            }
                        });
                        webView = (WebView)myMainWBDialog.findViewById(R.id.mainwebview);
                        // Kept hidden until a page other than the authorization step finishes or
                        // an HTTP error arrives.
                        webView.setVisibility(View.INVISIBLE);
                        // Scale 1 together with a wide viewport and overview mode starts the page
                        // zoomed out to fit the screen width; built-in zoom lets the user zoom in.
                        webView.setInitialScale(1);
                        webView.getSettings().setSupportZoom(true);
                        webView.getSettings().setBuiltInZoomControls(true);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setUseWideViewPort(true);
                        webView.getSettings().setLoadWithOverviewMode(true);
                        webView.getSettings().setAllowContentAccess(true);
                        webView.getSettings().setAllowFileAccess(true);
                        // Pages loaded from file URLs may not read other files or other origins,
                        // while content and file access themselves stay enabled.
                        webView.getSettings().setAllowFileAccessFromFileURLs(false);
                        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                        webView.setOnKeyListener(new View.OnKeyListener() {
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // Every non-down event, such as key-up, is consumed for all keys;
                                // only key-down events are examined further.
                                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                    return true;
                                }
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    if (webView.canGoBack()) {
                                        webView.goBack();
                                    } else {
                                        // With no history left, the back key goes to the activity
                                        // rather than the page.
                                        myActivity.onBackPressed();
                                    }
                                    return true;
                                }
                                // Key-down events for other keys go on to the WebView.
                                return false;
                            }
                        });

                        // Reuses the client the application has stored for this service; the
                        // anonymous client below is built only when none is stored.
                        globalWB = ((MyAppWidgetDNIe)m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_AYTO_SABADELL);
                        if (globalWB==null)
                        {
                            globalWB = new WebViewClient() {

                                public void onPageFinished(WebView view, String url) {
                                    Log.e(this.getClass().toString(), "Finished " + url);
                                    // The authorization page is never shown: once it finishes, the
                                    // main page is loaded, and that page's own finish takes the
                                    // other branch.
                                    if (url.contains("https://identitats.aoc.cat/o/oauth2"))
                                    {
                                        webView.loadUrl("https://seu.sabadell.cat/opensiac/action/main?method=enter");
                                    }
                                    else
                                    {
                                        webView.setVisibility(View.VISIBLE);
                                        // Terminamos con el diálogo de progreso
                                        if (progressDialog!=null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        // The direct dismiss closes the dialog at once;
                                        // closeDialog is also posted and runs on a later handler
                                        // turn.
                                        handler.post(closeDialog);
                                        super.onPageFinished(view, url);
                                    }
                                }

                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                                    // A page can start after doShowSelectionDialog has set the
                                    // field to null, so the dialog is recreated here. updateStatus
                                    // is posted only when the dialog is not already showing, so a
                                    // chain of redirects does not rebuild it each time.
                                    if (progressDialog==null) {
                                        progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
                                    }
                                    if (!progressDialog.isShowing()) {
                                        textoProcessDlg=m_context.getString(R.string.process_msg_web_red);
                                        handler.post(updateStatus);
                                    }
                                }

                                @Override
                                public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                                    try {
                                        // Answers the TLS client-certificate request of Sabadell's
                                        // and the AOC's hosts (other hosts are refused) with the key
                                        // and chain held by the application, then re-registers this
                                        // client under key 752.
                                        if (!isHostIn(request.getHost(), ".sabadell.cat", ".aoc.cat")) {
                                            request.cancel();
                                            return;
                                        }
                                        request.proceed(((MyAppWidgetDNIe)m_context.getApplicationContext()).getPrivateKey(),((MyAppWidgetDNIe)m_context.getApplicationContext()).getCertificateChain());
                                        ((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(this,WidgetDNIeMainActivity.SERVICIO_AYTO_SABADELL);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                    // Load errors are only logged and then passed to the default
                                    // handling.
                                    Log.e(TAG, "onReceivedError: "+error.getDescription()+","+error.getErrorCode());
                                    super.onReceivedError(view, request, error);
                                }

                                @Override
                                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                                    Log.e(TAG, "onReceived Http Error!");
                                    // An HTTP error reveals the WebView so the error page is
                                    // visible.
                                    webView.setVisibility(View.VISIBLE);
                                    super.onReceivedHttpError(view, request, errorResponse);
                                }
                            };
                        }
                    } catch (Exception|Error e) {
                        e.printStackTrace();
                        bLoadError = true;
                        throw new RuntimeException(e);
                    }
                    // Attached outside the try, once a client exists; it is stored again under the
                    // service key even when it was just read from there.
                    webView.setWebViewClient(globalWB);
                    ((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(globalWB,WidgetDNIeMainActivity.SERVICIO_AYTO_SABADELL);
                    // Starts at the authorization request; onPageFinished then redirects to the
                    // main page.
                    webView.loadUrl(urlSABADELL_01SELECT);
                }
            });

            try {
                // Releases the monitor and sleeps until the back button calls notifyAll; nothing
                // here times out.
                wait();
                if (myMainWBDialog!=null)
                {
                    myMainWBDialog.dismiss();
                    myMainWBDialog=null;
                }
                if (progressDialog!=null)
                {
                    progressDialog.dismiss();
                    progressDialog=null;
                }
                // Clears only the static field; the application registry keeps its copy unless the
                // load failed.
                if (globalWB!=null) {
                    globalWB=null;
                }
                // A failed setup clears the registry entry so the next call builds a new client;
                // the InterruptedException is caught just below and becomes false.
                if (bLoadError) {
                    ((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(null,WidgetDNIeMainActivity.SERVICIO_AYTO_SABADELL);
                    throw new InterruptedException(m_context.getString(R.string.result_nok_sessionexpired));
                }
                return true;
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void LaunchGlobalWBClient() {

        synchronized (this) {
            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Each call replaces the shared dialog with a fresh one.
                    progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
                    final Handler handler = new Handler();
                    try
                    {
                        bLoadError=false;
                        bDownloading=false;

                        mFontTypeBold = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-ExtraBold.ttf");
                        mFontType = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf");

                        globalWB = ((MyAppWidgetDNIe)m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_AYTO_SABADELL);
                        if (globalWB==null)
                        {
                            globalWB = new WebViewClient() {
                                // No WebView field is set up here, so the redirect uses the view
                                // passed to the callback and no visibility is changed.
                                public void onPageFinished(WebView view, String url) {

                                    Log.e(this.getClass().toString(), "Finished " + url);
                                    if (url.contains("https://identitats.aoc.cat/o/oauth2"))
                                    {
                                        view.loadUrl("https://seu.sabadell.cat/opensiac/action/main?method=enter");
                                    }
                                    else
                                    {
                                        // Terminamos con el diálogo de progreso
                                        if (progressDialog!=null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        handler.post(closeDialog);
                                        super.onPageFinished(view, url);
                                    }
                                }

                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                                    if (progressDialog==null) {
                                        progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
                                    }
                                    if (!progressDialog.isShowing()) {
                                        textoProcessDlg=m_context.getString(R.string.process_msg_web_red);
                                        handler.post(updateStatus);
                                    }
                                }

                                @Override
                                public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                                    try {
                                        if (!isHostIn(request.getHost(), ".sabadell.cat", ".aoc.cat")) {
                                            request.cancel();
                                            return;
                                        }
                                        request.proceed(((MyAppWidgetDNIe)m_context.getApplicationContext()).getPrivateKey(),((MyAppWidgetDNIe)m_context.getApplicationContext()).getCertificateChain());
                                        ((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(this,WidgetDNIeMainActivity.SERVICIO_AYTO_SABADELL);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        request.cancel();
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
                                    super.onReceivedHttpError(view, request, errorResponse);
                                }

                            };
                        }
                    } catch (Exception|Error e) {
                        e.printStackTrace();
                        bLoadError = true;
                        throw new RuntimeException(e);
                    }
                    ((MyAppWidgetDNIe)m_context.getApplicationContext()).setGlobalWebView(globalWB,WidgetDNIeMainActivity.SERVICIO_AYTO_SABADELL);
                    Fragment05_MyWebView_Ext.newInstance(752,globalWB);
                    // Already on the UI thread, so runOnUiThread runs the
                    // AytoSabadellOpenWebViewExt action at once, right after
                    // Fragment05_MyWebView_Ext.newInstance has received the client together with
                    // 752.
                    myActivity.runOnUiThread(new AytoSabadellOpenWebViewExt(ServsAytoSabadell_WV.this));
                }
            });
        }
    }

    /**
     * Returns a file name that does not yet exist in the public Downloads folder, or the input
     * unchanged when that name is free. The input must contain a dot: the extension is taken from
     * the last one, and without one substring(-1) throws StringIndexOutOfBoundsException.
     */
    private String getUniqueFilename(String input) {

        String sFileNoExtension = "";
        String sFileExtension = input.substring(input.lastIndexOf("."));
        sFileNoExtension=input.substring(0, input.lastIndexOf("."));

        if(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + input).exists() ) {
            boolean bNotFound = true;
            int i = 0;
            while(bNotFound) {
                i++;
                // Cutting at the first "(" drops the previous counter, so the numbers replace one
                // another instead of piling up; a base that already contained "(" loses everything
                // from it too.
                if (sFileNoExtension.contains("(")) {
                    sFileNoExtension = sFileNoExtension.substring(0, sFileNoExtension.indexOf("("));
                }
                sFileNoExtension = MiscHelpers.concatMixed(sFileNoExtension, "(",i,")");
                if(!new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + sFileNoExtension+sFileExtension).exists() )
                {
                    bNotFound = false;
                }
            }
        }
        return MiscHelpers.concat2(sFileNoExtension,sFileExtension);
    }

    /**
     * Moves a file by copying it and then deleting the source. Returns the absolute path actually
     * written, which may be a numbered variant, or an empty string when the source does not exist.
     */
    private String MoveFileSource2DestAEAT(String sSrcFilePath, String sDestFilePath) throws Exception {
        try {
            InputStream in;
            OutputStream out;

            File fSource = new File(sSrcFilePath);
            if(fSource.exists()) {
                String sDestFilePathNew = "";
                File fDest = new File(sDestFilePath);
                if(fDest.exists()) {
                    boolean bNotFound = true;
                    String sFileExtension = sDestFilePath.substring(sDestFilePath.lastIndexOf("."));
                    String sFileNoExtension = sDestFilePath.substring(0, sDestFilePath.lastIndexOf("."));
                    int i = 0;
                    // For an existing /x/doc.pdf, /x/doc(1).pdf is tried first, then
                    // /x/doc(2).pdf, until a free name turns up.
                    while(bNotFound) {
                        i++;
                        if (sFileNoExtension.contains("(")) {
                            sFileNoExtension = sFileNoExtension.substring(0, sFileNoExtension.indexOf("("));
                        }
                        sFileNoExtension = sFileNoExtension + "(" + i + ")";
                        fDest = new File(sFileNoExtension + sFileExtension);
                        if(!fDest.exists() ) {
                            bNotFound = false;
                        }
                    }
                }
                in = new FileInputStream(fSource);
                try {
                    out = new FileOutputStream(fDest);
                    try {
                        sDestFilePathNew = fDest.getAbsolutePath();

                        byte[] bytes = new byte[1024];
                        int length;
                        // read returns -1 at the end of the stream, so the loop copies in
                        // 1024-byte chunks until then.
                        while ((length = in.read(bytes)) > 0) {
                            out.write(bytes, 0, length);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                //delete the original file
                if (!fSource.delete()) {
                    throw new Exception(m_context.getString(R.string.result_nok_description));
                }
                return sDestFilePathNew;

            }
            else {
                return "";
            }
        } catch (Exception e) {
            // Logs and rethrows the same exception, so callers see the original type.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Moves a file from the public Downloads folder into the private "Descargados" folder and
     * returns a temporary PDF copy of it in the app-specific external Downloads folder. sEndToken
     * is searched only after sStartToken, and the two indices are handed to
     * MiscHelpers.appendSubstrings to form the destination path.
     */
    private File DownloadAndOpenFile(File downloadedFile, String sStartToken, String sEndToken) throws Exception {

        File retFile;
        String fileName;
        // getDir creates the private directory when it is missing.
        File dir = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);
        fileName = new File(MiscHelpers.appendFilePath(dir,new StringBuilder(),"/Descargados"), downloadedFile.getName()).getPath();
        // When sStartToken is absent, indexOf returns -1, so nStartIndex becomes the token length
        // minus one; nEndIndex points one character before sEndToken, or is -2 when sEndToken is
        // not found.
        int nStartIndex = fileName.indexOf(sStartToken) + sStartToken.length();
        int nEndIndex = fileName.indexOf(sEndToken, nStartIndex) - 1;

        fileName = MiscHelpers.appendSubstrings(fileName,0,nStartIndex,new StringBuilder(),nEndIndex);
        File srcFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String srcFilePath = srcFile + "/" + downloadedFile.getName();

        String destFilePath = fileName;

        // When the source is missing, this returns an empty string, so opening new File("") below
        // fails with FileNotFoundException and the temp file is deleted.
        fileName = MoveFileSource2DestAEAT(srcFilePath, destFilePath);

        // The temp file is created before the copy so that it can be deleted if the copy fails;
        // its name starts with "temp" and ends in ".pdf" whatever the source type.
        retFile = File.createTempFile("temp", ".pdf",m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));

        try {
            InputStream in = new FileInputStream(new File(fileName));
            try {
                OutputStream out = new FileOutputStream(retFile);
                try {
                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = in.read(bytes)) > 0) {
                        out.write(bytes, 0, length);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Removes the partial temp copy before rethrowing; the moved file stays in the private
            // folder.
            retFile.delete();
            throw e;
        }
        return retFile;
    }

}
