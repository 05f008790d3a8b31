/*
 * Signs in to the sede web site with an identity card or a software certificate, shows its pages
 * in a shared WebView, and downloads the PDF documents it serves. serviceConection reads the
 * holder's data and, when no credential is given, waits for OpenClaveConnectionTask. It then calls
 * LaunchGlobalWBClient, which on the UI thread builds or reuses a WebViewClient. That client
 * answers the host's client-certificate requests, fetches that host's HTTPS requests through
 * HTTPClient, and rewrites POST forms so their values can be replayed from pendingForms. Download
 * pages start MyDownloadingTask, which saves the PDF and opens it. Static fields (progressDialog,
 * bClaveFinished, bLoadError, globalWB) are shared by all instances, callbacks and tasks.
 */
package com.torsanor.servicios;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.widget.menuactions.MecdShowExceptionMenuTask;
import app.widget.menuactions.MecdShowWebContent;

import com.torsanor.TorsaNor;
import com.torsanor.FileUtils;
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
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * sslSocketFactory, m_context, keyStore, mrtdCard, pendingUrl, _htmlContent, errorMessage and the
 * sData_ fields are not declared here; they are inherited fields written and read by this class.
 */
public class ServsMECD extends Servicio_AGE {
    private final ViewGroup nullView = null;
    private WebView webView;
    private final Dialog myMainWBDialog = null;
    /**
     * Static, so every instance and both tasks share one dialog. It is created in updateStatus or
     * onPageStarted, and replaced by LaunchGlobalWBClient and MyDownloadingTask.onPreExecute;
     * whichever was stored last is the one dismissed.
     */
    private static Dialog progressDialog;
    /**
     * Volatile because serviceConection polls it from a worker thread while
     * OpenClaveConnectionTask.onPostExecute sets it on the main thread; without it the loop could
     * miss the change.
     */
    private static volatile boolean bClaveFinished;
    /**
     * Reset to false by LaunchGlobalWBClient and OpenClaveConnectionTask.onPreExecute, set to true
     * when that task's background work catches an exception.
     */
    private static boolean bLoadError;
    /**
     * Keeps onPageStarted from starting a second MyDownloadingTask while one runs; only that
     * task's onPostExecute clears it.
     */
    private boolean bDownloading = false;
    private Typeface mFontType;
    private Typeface mFontTypeBold;
    private final Activity myActivity;
    /**
     * Static and taken from the application object under SERVICIO_MEC, so a client built by one
     * instance is reused by later ones; a new client is built only when the application returns
     * null.
     */
    private static WebViewClient globalWB;
    /**
     * Only the host of this URL is used by the certificate and interception checks; onPageFinished
     * loads the same address as a literal.
     */
    private final String mec_01_main_logged = "https://sede.educacion.gob.es/sede/login/plogin.jjsp";
    private final String mec_01_main_principal = "https://sede.educacion.gob.es/portada.html";
    private final String mec_02_meces = "https://sede.educacion.gob.es/sede/login/seleccionarConvocatoria.jjsp?convocatoriaForm.id=617&convocatoriaForm.descripcion.descripcion.desc=Correspondencia+entre+T%EDtulos+Universitarios+Oficiales+%28%27pre-Bolonia%27%29+y+niveles+MECES.&convocatoriaForm.idTema=&convocatoriaForm.nivelQaaClave=2&convocatoriaForm.codigoTramite=GTUOF&convocatoriaForm.urlExterna=https://sede.educacion.gob.es/registrotitulos/gestionTitulos/mostrarMensajeTitulosUniv.action?idSesion=&convocatoriaForm.webservice=http://wsdmz.educacion.gob.es/registrotitulosws/Servicioparaguas3?wsdl&convocatoriaForm.misConvocatorias=1&convocatoriaForm.presentacion=S&convocatoriaForm.nivelCert=&paginaVolver=../login/inicio.jjsp&avisescad=true&iA=no&listaConvocatoriaForm[0]=Acceso";
    private final String mec_02_titulUnivOfic = "https://sede.educacion.gob.es/sede/login/seleccionarConvocatoria.jjsp?convocatoriaForm.id=103&convocatoriaForm.descripcion.descripcion.desc=Consulta+de+T%EDtulos+Universitarios+Oficiales&convocatoriaForm.idTema=&convocatoriaForm.nivelQaaClave=2&convocatoriaForm.codigoTramite=TUOF&convocatoriaForm.urlExterna=https://sede.educacion.gob.es/registrotitulos/gestionTitulos/mostrarMensajeTitulosUniv.action?idSesion=&convocatoriaForm.webservice=http://wsdmz.educacion.gob.es/registrotitulosws/Servicioparaguas3?wsdl&convocatoriaForm.misConvocatorias=1&convocatoriaForm.presentacion=S&convocatoriaForm.nivelCert=&paginaVolver=../login/inicio.jjsp&avisescad=true&iA=no&listaConvocatoriaForm[1]=Acceso";
    private final String mec_02_titulNoUniv = "https://sede.educacion.gob.es/sede/login/seleccionarConvocatoria.jjsp?convocatoriaForm.id=104&convocatoriaForm.descripcion.descripcion.desc=Consulta+a+los+Registros+de+T%EDtulos+No+Universitarios&convocatoriaForm.idTema=&convocatoriaForm.nivelQaaClave=2&convocatoriaForm.codigoTramite=TNUOF&convocatoriaForm.urlExterna=https://sede.educacion.gob.es/registrotitulos/gestionTitulos/mostrarMensajeTitulosNoUniv.action?idSesion=&convocatoriaForm.webservice=http://wsdmz.educacion.gob.es/registrotitulosws/Servicioparaguas3?wsdl&convocatoriaForm.misConvocatorias=1&convocatoriaForm.presentacion=S&convocatoriaForm.nivelCert=&paginaVolver=../login/inicio.jjsp&avisescad=true&iA=no&listaConvocatoriaForm[2]=Acceso";
    private final String mec_02_notificaciones = "https://sede.educacion.gob.es/enotificaciones/entradagest.do";
    /**
     * Read by updateStatus when it runs, not when it is posted, so the last value assigned before
     * the post is handled is the text shown.
     */
    private String textoProcessDlg;
    /**
     * m_context is cast to Activity, so passing any other Context throws ClassCastException here.
     */
    public ServsMECD(SSLSocketFactory sslSocketFactory, Context m_context, KeyStore keyStore, MrtdCard mrtdCard) {
        super();
        this.sslSocketFactory = sslSocketFactory;
        this.m_context = m_context;
        this.keyStore = keyStore;
        this.myActivity = (Activity) m_context;
        this.mrtdCard = mrtdCard;
    }

    public static Activity getMyActivity(ServsMECD ip) { return ip.myActivity; }

    /**
     * Each map holds input name to value for one rewritten POST form, plus an "action" key with
     * its UUID-tagged action. It is written and iterated from shouldInterceptRequest off the UI
     * thread, hence the copy-on-write list.
     */
    public List<Map> pendingForms = new CopyOnWriteArrayList<>();

    /** Shows the progress dialog (creating it if needed) and updates its message. */
    private final Runnable updateStatus = new Runnable() {
        @Override
        public void run() {
            try {
                // Created lazily so a post before LaunchGlobalWBClient or onPageStarted still has
                // a dialog to show.
                if (progressDialog == null) {
                    progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
                }
                // Layout, fonts and default text are set only on first show. The default text is
                // then overwritten below by textoProcessDlg, so callers must set that field before
                // posting.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setContentView(R.layout.progressdialog);
                    if (progressDialog.getWindow() != null) {
                        progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                    }
                    ((TextView) progressDialog.findViewById(R.id.textView0)).setTypeface(mFontTypeBold);
                    ((TextView) progressDialog.findViewById(R.id.textView1)).setTypeface(mFontType);
                    ((TextView) progressDialog.findViewById(R.id.textView1))
                            .setText(m_context.getString(R.string.process_msg_web));
                }
                if (progressDialog != null) {
                    TextView view = (TextView) progressDialog.findViewById(R.id.textView1);
                    if (view != null) {
                        view.setText(textoProcessDlg);
                    }
                }
            } catch (Exception e) {
                // Any failure, for example a missing view or a show that fails, is printed so the
                // posting Handler is not brought down.
                e.printStackTrace();
            }
        }
    };

    /**
     * Casts the activity to WidgetDNIeMainActivity and calls ShowWebContentExtended; a
     * ClassCastException or any other failure is printed.
     */
    private final Runnable launchNavigationFragment = new Runnable() {
        @Override
        public void run() {
            try {
                ((WidgetDNIeMainActivity) ServsMECD.this.myActivity).ShowWebContentExtended();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Descarga de fichero
     */
    private File DescargarFichero(String sFileName, String sFileExt, String sUrl)
            throws Exception {

        File rslt = null;

        // The file is fetched outside the WebView through HTTPClient with this class's
        // sslSocketFactory, not through the WebView's own loader.
        HTTPClient httpCliente = new HTTPClient(sUrl);
        httpCliente.setSSLSocketFactory(sslSocketFactory);

        InputStream is = httpCliente.getStreamResponse();
        String sTitle = "Informe correspondencia MECES";
        // FileUtils stores the stream as a file named from sFileName and sFileExt under the title
        // sTitle; the returned File is the source for both copies below.
        final File file = FileUtils.writeDownloadFile(sFileName, sFileExt, is, m_context, sTitle);
        is.close();
        // Waits 1.5 s after writing before the file is read back for copying.
        Thread.sleep(1500L);

        // Private app directory WIDGETDNIE_MAIN_FOLDER/Descargados; getDir creates the parent, so
        // mkdir only has to create the last level.
        File externalDestPath = new File(m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE),
                "Descargados");
        if (!externalDestPath.exists()) {
            externalDestPath.mkdir();
        }

        String sOrg = file.getAbsolutePath();
        // The path has no extension because MoveFileSource2Dest appends it. For example,
        // "Certificado_MECESX" becomes ".../Descargados/Certificado_MECESX.pdf", or "...(1).pdf"
        // if that file already exists.
        String sDstFile = externalDestPath.getPath() + "/" + sFileName;
        // bDeleteSource is false, so the downloaded file stays in place for the temp copy below.
        MoveFileSource2Dest(sOrg, sDstFile, sFileExt, false);

        // Copy to a temporary file in the app's external downloads folder
        final File tempFile = File.createTempFile("temp",
                "." + sFileExt,
                m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new FileOutputStream(tempFile)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        rslt = tempFile;
        return rslt;

    }
    private void LaunchGlobalWBClient() throws Exception {
        myActivity.getLayoutInflater();

        // The lock only covers posting the runnable. The runnable itself runs later on the UI
        // thread, outside this block.
        synchronized (this) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each launch replaces the shared dialog, so one left over from a previous run
                    // is no longer referenced.
                    progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
                    // Created on the UI thread, so updateStatus posts from the callbacks below run
                    // on the main looper.
                    final Handler handler = new Handler();
                    try {
                        // Both flags are cleared on every launch so state from a previous session
                        // cannot block a new download.
                        bLoadError = false;
                        bDownloading = false;
                        mFontTypeBold = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-ExtraBold.ttf");
                        mFontType = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf");
                        globalWB = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_MEC);
                        if (globalWB == null) {
                            globalWB = new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    Log.e(ServsMECD.class.toString(), "onPageFinished url: " + url);

                                    // The fragment's WebView is fetched lazily from the
                                    // application, because it may not exist yet when this client
                                    // is built.
                                    if (webView == null) {
                                        webView = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getFragmentWebView();
                                    }

                                    // Once a document-download URL finishes loading, the
                                    // fragment's WebView is sent back to the login page.
                                    if (url.contains("https://sede.educacion.gob.es/registrotitulos/gestionTitulos/descargarDocumento.action")) {
                                            webView
                                                    .loadUrl("https://sede.educacion.gob.es/sede/login/plogin.jjsp");
                                    }
                                    // Closes the dialog opened in onPageStarted for this page.
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                }

                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    Log.e(ServsMECD.class.toString(), "onPageStarted url: " + url);
                                    if (progressDialog == null) {
                                        progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
                                    }
                                    // Callbacks run on the UI thread, so both posts in this method
                                    // are queued before either runs. For a normal page the two
                                    // assignments happen first, and both runs then show
                                    // process_msg_web; process_msg_web_red is seen only when the
                                    // download branch is taken.
                                    if (!progressDialog.isShowing()) {
                                        textoProcessDlg = m_context.getString(R.string.process_msg_web_red);
                                        handler.post(updateStatus);
                                    }

                                    if (webView == null) {
                                        webView = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getFragmentWebView();
                                    }

                                    // A download URL starts at most one MyDownloadingTask until
                                    // its onPostExecute clears bDownloading. The thread pool lets
                                    // it run beside other AsyncTasks.
                                    if (url.contains("descargarDocumento.action")
                                            && !bDownloading) {
                                        bDownloading = true;
                                        MyDownloadingTask myDownloadingTask = new MyDownloadingTask(
                                                url);
                                        myDownloadingTask
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        textoProcessDlg = m_context.getString(R.string.process_msg_web);
                                        handler.post(updateStatus);
                                    }

                                }

                                @Override
                                public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                                    // Only a request from the same host as mec_01_main_logged gets
                                    // the certificate; requests from any other host, or with no
                                    // host, go to the default handling.
                                    String expectedHost = Uri.parse(mec_01_main_logged).getHost();
                                    if (request.getHost() == null || expectedHost == null
                                            || !request.getHost().equalsIgnoreCase(expectedHost)) {
                                        super.onReceivedClientCertRequest(view, request);
                                        return;
                                    }
                                    try {
                                        // The key is read under alias "CertAutenticacion" with a
                                        // null password and paired with the application's
                                        // certificate chain. After proceeding, this client is
                                        // stored as the application's global client for
                                        // SERVICIO_MEC.
                                        PrivateKey privateKey = (PrivateKey) keyStore.getKey("CertAutenticacion", null);
                                        request.proceed(privateKey,
                                                ((MyAppWidgetDNIe) m_context.getApplicationContext()).getCertificateChain());
                                        ((MyAppWidgetDNIe) m_context.getApplicationContext())
                                                .setGlobalWebView(this, WidgetDNIeMainActivity.SERVICIO_MEC);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Any failure, such as a missing key or chain, cancels the
                                        // request so the page does not wait for an answer that
                                        // never comes.
                                        request.cancel();
                                    }
                                }

                                @Override
                                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                    Log.e(ServsMECD.class.toString(), "onReceivedError: " + error);
                                    super.onReceivedError(view, request, error);
                                }

                                @Override
                                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                                    Log.e(ServsMECD.class.toString(), "onReceived Http Error!");
                                    super.onReceivedHttpError(view, request, errorResponse);
                                }

                                @Override
                                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                                    // Requests whose scheme is http, or for another host than the
                                    // sede's, are left to the WebView, which gives those hosts no
                                    // certificate. All others are fetched through HTTPClient with
                                    // this class's SSL socket factory.
                                    if (request.getUrl().getScheme().equalsIgnoreCase("http")
                                            || request.getUrl().getHost() == null || !request.getUrl().getHost().equalsIgnoreCase(Uri.parse(mec_01_main_logged).getHost())) {
                                        return super.shouldInterceptRequest(view, request);
                                    }

                                    Log.e(ServsMECD.class.toString(), "shouldInterceptRequest url: " + request.getUrl().toString());

                                    String urlRequested = request.getUrl().toString();

                                    try {

                                        // Stays null for GET requests and for POSTs whose URL
                                        // matches no stored action.
                                        Map<String, String> formData = null;

                                        // POST requests to a rewritten form action are sent with the stored form values
                                        if (request.getMethod().equalsIgnoreCase("POST")) {
                                            // WebResourceRequest exposes no request body, so POST
                                            // values come from the map stored when the page was
                                            // served. Removing "action" keeps it out of the sent
                                            // fields, and it also means the same map cannot match
                                            // a second time.
                                            for (Map<String, String> formRegistered: pendingForms) {
                                                if (formRegistered.get("action") != null
                                                        && urlRequested.contains(formRegistered.get("action"))) {
                                                    formData = formRegistered;
                                                    formData.remove("action");
                                                    break;
                                                }
                                            }
                                        }

                                        HTTPClient httpClient;
                                        Map<String, String> requestHeaders;
                                        if (formData != null) {
                                            // Strips the "[uuid]" tag added below, so
                                            // "consulta.do[<uuid>]" is sent as "consulta.do". A
                                            // matched URL always contains "[" because the stored
                                            // action it matched contains one.
                                            String tempUrl = urlRequested.substring(0, urlRequested.indexOf("["));
                                            httpClient = new HTTPClient(tempUrl, formData)
                                                    .setSSLSocketFactory(sslSocketFactory);
                                            requestHeaders = request.getRequestHeaders();
                                        } else {
                                            // Non-form requests keep their URL and method; in both
                                            // branches the WebView's request headers are
                                            // forwarded.
                                            httpClient = new HTTPClient(urlRequested, request.getMethod())
                                                    .setSSLSocketFactory(sslSocketFactory);
                                            requestHeaders = request.getRequestHeaders();
                                        }

                                        InputStream requestedStreamSource = httpClient
                                                .setRequestProperties(requestHeaders)
                                                .getStreamResponse();

                                        // With no stream, the request is left to the WebView to
                                        // load itself.
                                        if (requestedStreamSource == null) {
                                            return super.shouldInterceptRequest(view, request);
                                        }

                                        // The MIME type comes from the first entry of the
                                        // request's Accept header, not from the response. For
                                        // example, "text/html,application/xhtml+xml" gives
                                        // "text/html", and a missing header leaves it null.
                                        String mimeType = request.getRequestHeaders().get("Accept");
                                        if (mimeType != null && mimeType.indexOf(",") != -1) {
                                            mimeType = mimeType.substring(0, mimeType.indexOf(","));
                                        }
                                        String charset = StandardCharsets.UTF_8.displayName();

                                        // HTML is decoded and re-encoded as ISO-8859-1 so that the
                                        // rewritten page keeps the same bytes for the characters
                                        // it already had. The second comparison matches a literal
                                        // backslash form.
                                        if ("text/html".equalsIgnoreCase(mimeType) || "text\\html".equalsIgnoreCase(mimeType)) {
                                            charset = StandardCharsets.ISO_8859_1.displayName();
                                            // Every HTML response drops the forms of the previous
                                            // page, so only forms from the latest HTML document
                                            // can be replayed.
                                            pendingForms.clear();

                                            String htmlContent = ToolBox.streamToString(requestedStreamSource, StandardCharsets.ISO_8859_1);
                                            Element doc = new HTMLParser(htmlContent, m_context).getDocument();

                                            // Give each POST form a unique action so its values can be matched later
                                            Elements forms = doc.getElementsByTag("form");
                                            for (Element form : forms) {

                                                // Only POST forms with at least one input are
                                                // recorded. Values are those in the served HTML, and
                                                // for duplicate input names the last one wins.
                                                if (form.attr("method").equalsIgnoreCase("POST")) {
                                                    ArrayList<Element> inputs = form.getElementsByTag("input");
                                                    if (inputs != null && !inputs.isEmpty()) {
                                                        Map<String, String> formValues = new HashMap<>();
                                                        for (Element input : inputs) {
                                                            formValues.put(input.attr("name"), input.val());
                                                        }
                                                        String uniqueID = UUID.randomUUID().toString();
                                                        // The UUID suffix makes each form's action unique,
                                                        // so two forms posting to the same action stay apart
                                                        // in pendingForms.
                                                        String action = form.attr("action") + "[" + uniqueID + "]";
                                                        formValues.put("action", action);
                                                        pendingForms.add(formValues);
                                                        form.removeAttr("action").attr("action", action);
                                                    }
                                                }
                                            }

                                            requestedStreamSource = new ByteArrayInputStream(doc.html().getBytes(StandardCharsets.ISO_8859_1));
                                        }

                                        // Other content types are passed through unchanged with
                                        // charset UTF-8.
                                        return new WebResourceResponse(mimeType, charset, requestedStreamSource);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // After an IOException, null lets the WebView load the request
                                    // itself; runtime exceptions are not caught here.
                                    return null;
                                }

                            };
                        }

                    } catch (Exception | Error e) {
                        // Any failure while building the client is rethrown on the UI thread
                        // wrapped in a RuntimeException.
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                    // Launch global WebViewClient
                    ((MyAppWidgetDNIe) m_context.getApplicationContext())
                            .setGlobalWebView(globalWB, WidgetDNIeMainActivity.SERVICIO_MEC);

                    // Builds the web-view fragment from the client and pendingUrl.
                    Fragment05_MyWebView_Ext.newInstance(208, globalWB, pendingUrl);

                    // The extra thread only posts MecdShowWebContent back to the UI thread, so it
                    // runs after this runnable has returned and the client is stored.
                    new Thread(() -> myActivity.runOnUiThread(new MecdShowWebContent(ServsMECD.this))).start();

                }

            });
        }

    }

    /**
     * Copies the file byte by byte and deletes the source only when bDeleteSource is true; a
     * missing source is silently ignored.
     */
    private void MoveFileSource2Dest(String sSource, String sDest, String sExt, boolean bDeleteSource) throws Exception {
        File sourceFile = new File(sSource);
        if (sourceFile.exists()) {
            File destFile = new File(sDest + "." + sExt);
            // Look for a free name by appending "(n)"
            if (destFile.exists()) {
                boolean bSearching = true;
                int counter = 0;
                while (bSearching) {
                    counter++;
                    // The text from "(" onward is cut off before each new counter is appended, so
                    // names go A(1), A(2) and so on instead of A(1)(2).
                    if (sDest.contains("(")) {
                        sDest = sDest.substring(0, sDest.indexOf("("));
                    }
                    sDest = sDest + "(" + counter + ")";
                    destFile = new File(sDest + "." + sExt);
                    if (!destFile.exists()) {
                        bSearching = false;
                    }
                }
            }
            try (InputStream in = new FileInputStream(sourceFile);
                 OutputStream out = new FileOutputStream(destFile)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            if (bDeleteSource) {
                sourceFile.delete();
            }
        }
    }

    private boolean RecuperarDatosDG() {
        try {
            DG1_Dnie dg1 = mrtdCard.getDataGroup1();
            // The full name is the surname, a space and the given name, read from data group 1 of
            // the card; any read failure returns false.
            sData_NOMBRECOMPLETO = dg1.getSurname() + " " + dg1.getName();
            sData_NUMDOCUMENTO = dg1.getOptData();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads identity data from the card, or from the software certificate when
     * TorsaNor.bSwCertInUse is set, and then opens the WebView client. Without a credential
     * it waits for OpenClaveConnectionTask by polling every 100 ms. That task's onPostExecute runs
     * on the main thread, so this method must not be called on it. Each failure type is rethrown
     * as the same type carrying a user message, which is also kept in _htmlContent.
     */
    public boolean serviceConection(boolean bCredencial) throws Exception {
        try {
            // Only one reader runs, chosen by TorsaNor.bSwCertInUse, and a failed read ends in the
            // generic catch below.
            if (!TorsaNor.bSwCertInUse && !RecuperarDatosDG()) {
                throw new Exception(m_context.getString(R.string.result_nok_readerror));
            } else if (TorsaNor.bSwCertInUse && !RecuperarDatosSW()) {
                throw new Exception(m_context.getString(R.string.result_nok_readerror));
            }

            // Without a credential, the thread is held here until the task's onPostExecute sets
            // bClaveFinished; with one, the flag left by an earlier run is cleared.
            if (!bCredencial) {
                OpenClaveConnectionTask openClaveConnectionTask = new OpenClaveConnectionTask();
                openClaveConnectionTask
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                while (!bClaveFinished) {
                    Thread.sleep(100);
                }
            } else {
                bClaveFinished = false;
            }

            LaunchGlobalWBClient();

            return true;

        } catch (CertificateExpiredException cex) {
            _htmlContent = m_context.getString(R.string.result_nok_cert_expired);
            throw new CertificateExpiredException(_htmlContent);
        } catch (SSLHandshakeException | SignatureException se) {
            // A SignatureException is reported as an SSLHandshakeException too, with the
            // session-expired message.
            _htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
            throw new SSLHandshakeException(_htmlContent);
        } catch (UnknownHostException uhe) {
            _htmlContent = "No se ha podido conectar con el servidor. " + "Asegúrese" + " de que está conectado a Internet.";
            throw new UnknownHostException(_htmlContent);
        } catch (SSLPeerUnverifiedException spue) {
            _htmlContent = "Error en la conexión SSL.\n" + "El certificado del servidor no es válido. ";
            throw new SSLPeerUnverifiedException(_htmlContent);
        } catch (SocketTimeoutException stoe) {
            _htmlContent = "Error en la conexión con el servidor.\n" + "Se ha superado el tiempo de respuesta.";
            throw new SocketTimeoutException(_htmlContent);
        } catch (Exception ex) {
            _htmlContent = "Error en la conexión con el servidor.";
            // For example, the message "timeout" gives "Error en la conexión con el
            // servidor.\ntimeout". A null message appends the SSL text directly, with no
            // separator.
            _htmlContent = new StringBuilder(_htmlContent)
                    .append((ex.getMessage() != null ?
                            new StringBuilder("\n").append(ex.getMessage()).toString() :
                            "No se ha podido realizar la conexión SSL.")).toString();
            throw new Exception(_htmlContent);
        }
    }

    /**
     * Created by onPageStarted on the UI thread: onPreExecute shows a download dialog,
     * doInBackground saves the file, and onPostExecute opens it or reports the failure.
     */
    public class MyDownloadingTask extends AsyncTask<Void, Integer, Void> {
        private final String sDownloadingUrl;
        private File dwnlTemporalFile;
        private MyDownloadingTask(String url) {
            super();
            Handler handler = new Handler();
            sDownloadingUrl = url;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the shared dialog with a plain-themed one. It is not shown while the
            // activity is finishing, but its content is still set.
            progressDialog = new Dialog(m_context);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.appwidget_title);

            if (progressDialog != null && !progressDialog.isShowing()) {
                if (!((Activity) m_context).isFinishing()) {
                    progressDialog.show();
                }
            }
            progressDialog.setContentView(R.layout.progressdialog);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
            ((TextView) progressDialog.findViewById(R.id.textView0)).setTypeface(mFontType);
            ((TextView) progressDialog.findViewById(R.id.textView1)).setTypeface(mFontType);
            ((TextView) progressDialog.findViewById(R.id.textView1)).setText(R.string.process_msg_filedownloading);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // The document number comes from the earlier data read; if it was never set,
                // string concatenation gives "Certificado_MECESnull".
                String fileName = "Certificado_MECES" + sData_NUMDOCUMENTO;
                dwnlTemporalFile = DescargarFichero(fileName, "pdf", sDownloadingUrl);
            } catch (Exception e) {
                e.printStackTrace();
                // null is the only failure signal passed to onPostExecute.
                dwnlTemporalFile = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Dismisses whichever dialog the static field holds now, which may have been replaced
            // since onPreExecute.
            progressDialog.dismiss();

            // Cleared before the result is checked, so after a failure the next download page can
            // start a new task.
            bDownloading = false;

            // A null file means the download failed, and the exception screen shows it.
            if (dwnlTemporalFile == null) {
                // Sets the inherited errorMessage, then posts MecdShowExceptionMenuTask to the UI
                // thread.
                errorMessage = m_context.getString(R.string.result_nok_download);
                myActivity.runOnUiThread(new MecdShowExceptionMenuTask(ServsMECD.this));
                return;
            }
            // The authority must match a FileProvider declared for the app, and the temp file's
            // directory must be one it serves. The read grant lets the viewing app open the file.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    FileProvider.getUriForFile(m_context, "com.torsanor" +
                            ".fileprovider", dwnlTemporalFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                m_context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If no app can view the file, the failure is only logged.
                Log.e(ServsMECD.class.toString(), "onPostExecute: " + e.getMessage());
            }
        }
    }

    public class OpenClaveConnectionTask extends
            AsyncTask<Void, Integer, Void> {

        public OpenClaveConnectionTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            // Clears the flags and pendingUrl on the main thread before the background work
            // starts.
            bLoadError = false;
            bClaveFinished = false;
            pendingUrl = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sets the shared cookie policy's site handling to "COOKIES_MEC" before the
                // exception below.
                WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_MEC");
                // Always ends in the error path below
                throw new NullPointerException();
            } catch (Exception e) {
                e.printStackTrace();
                // Marks the load as failed; onPostExecute still runs afterwards.
                bLoadError = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread and ends the polling loop in serviceConection.
            bClaveFinished = true;
        }
    }
}
