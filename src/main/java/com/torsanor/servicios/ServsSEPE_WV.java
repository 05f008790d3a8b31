/*
 * Runs the SEPE service inside a shared WebView: it reads the holder's name and document number,
 * prepares cookies, then builds or reuses an application-wide WebViewClient and shows it through
 * SepeShowWebContent. That client proxies HTTPS requests through HTTPClient and rewrites HTML so
 * POST forms submit as GET with a hidden ISPOSTMETHOD marker; the marked request is then caught
 * and replayed as a real POST by Post.getPostResponse. PDF download URLs go to the DownloadManager
 * instead, and a broadcast receiver moves the file into private storage, copies it to a temporary
 * file and opens it. A static progress dialog, updated through the updateStatus runnable and the
 * textoProcessDlg field, reflects each step.
 */
package com.torsanor.servicios;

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
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.util.MiscHelpers;
import app.widget.menuactions.SepeShowWebContent;

import com.torsanor.TorsaNor;
import com.torsanor.Fragment05_MyWebView_Ext;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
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
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Element;

/**
 * Fields such as okHttpClient, sslSocketFactory, m_context, myActivity, mrtdCard,
 * sData_NUMDOCUMENTO and _htmlContent are inherited from Servicio_AGE and set by the constructors
 * or by serviceConection.
 */
public class ServsSEPE_WV extends Servicio_AGE {

    private final String TAG = "ServsSEPE_WV";

    /**
     * Static, so one dialog is shared by every instance and by the WebViewClient cached in the
     * application; it is recreated each time LaunchGlobalWBClient runs.
     */
    private static Dialog progressDialog = null;
    /**
     * Both fonts stay null until LaunchGlobalWBClient loads them from assets, and updateStatus
     * applies them to the dialog's text views.
     */
    private Typeface mFontTypeBold;
    private Typeface mFontType;

    /**
     * Together these helpers carry a form POST through the WebView as a GET, then turn it back
     * into a POST when it is intercepted.
     */
    public static class Post{
        private static final String CUSTOM_PARAMETER = "ISPOSTMETHOD";
        private static final String CUSTOM_PARAMETER_QUERYSTRING = "QUERYSTRING";

        public static Response getPostResponse(String sURL, Map<String, String> requestHeaders, SSLSocketFactory sslSocketFactory) throws IOException {
            String sQuery = sURL.replace(CUSTOM_PARAMETER + "=true", "").substring(sURL.indexOf("?"));
            sURL = sURL.substring(0, sURL.indexOf("?"));

            String charset = StandardCharsets.UTF_8.toString();
            String param2;
            String key;
            String value = "";

            Map<String, String> mapParams = new LinkedHashMap<>();

            sQuery = sQuery.replace("?", "");
            String[] params = sQuery.split("&");
            // String.split never returns null and always returns at least one element, so this
            // check always adds '?'.
            if (params != null && params.length > 0)
                sURL = MiscHelpers.concat2(sURL, "?");

            for (String param : params) {
                value = "";
                key = "";
                String[] keyValue = param.split("=");

                // Empty keys come from "&&" or from the gap left where the marker was removed, and
                // they are dropped.
                if (keyValue[0].isEmpty())
                    continue;

                if (keyValue[0].contentEquals(CUSTOM_PARAMETER_QUERYSTRING)) {
                    // QUERYSTRING in the required URL has precedence over generating a new QUERYSTRING (Could be useful for CustomPost)
                    param2 = MiscHelpers.newStringBuilderFrom(sURL).append(URLDecoder.decode(keyValue[1], charset)).toString();
                    continue;
                }

                // Every pair is preceded by '&', so the first one yields "?&", which the replace
                // after the loop collapses to '?'.
                sURL = MiscHelpers.concat2(sURL, "&");

                charset = StandardCharsets.UTF_8.toString();
                // Only the key is URL-decoded; the value is copied still encoded, and a pair
                // without '=' gets an empty value.
                key = URLDecoder.decode(keyValue[0], charset);
                if (keyValue.length == 2) {
                    value = keyValue[1];
                }
                mapParams.put(key, value);
                sURL = MiscHelpers.appendKeyValue(new StringBuilder().append(sURL).append(key), "=", value);
            }

            sURL = sURL.replace("?&", "?");

            Map<String, String> headers = requestHeaders;

            // The rebuilt URL, with its query, is sent with method POST and the WebView's original
            // request headers. The returned Response pairs the stream with the client so the
            // caller can read the response headers.
            HTTPClient httpClient = new HTTPClient(sURL, "POST");
            InputStream stream = httpClient
                    .setSSLSocketFactory(sslSocketFactory)
                    .setRequestProperties(headers)
                    .getStreamResponse();
            return new Response(stream, "text/xml", httpClient);
        }
        /**
         * The whole body is read into memory. When it looks like HTML, each form whose method is
         * POST (case-insensitive) is switched to GET and given the hidden ISPOSTMETHOD=true input,
         * so the browser's submission URL carries the marker that isCustomPostRequest detects.
         */
        public static InputStream injectCustomPost(InputStream bodystream, String charSet, Context context, SSLSocketFactory sslSocketFactory) throws IOException {
            byte[] body = ToolBox.streamToByteArray(bodystream);
            String bodyStr = new String(body, charSet);
            if (bodyStr.contains("html>")){
                HTMLParser parser = new HTMLParser(bodyStr, context);
                Element doc = parser.getDocument();
                List<Element> forms = doc.getElementsByTag("form");

                boolean replace = false;
                for(Element form_ : forms){
                    // A form with no method attribute yields "", so it is left untouched.
                    if (!form_.attr("method").equalsIgnoreCase("POST"))
                        continue;
                    replace = true;
                    form_.attr("method", "GET");
                    form_.appendChild(new Element("input").attr("name", CUSTOM_PARAMETER).attr("type", "hidden").attr("value", "true"));
                }
                // The document is re-serialised only when at least one form changed, so other HTML
                // passes through byte for byte.
                if (replace)
                    body = doc.html().getBytes(charSet);
            }
            return new ByteArrayInputStream(body);
        }
        /**
         * A plain substring test over the whole URL, so the marker is recognised anywhere in it.
         */
        public static boolean isCustomPostRequest(String path){
            return path.contains(CUSTOM_PARAMETER);
        }
        /**
         * Only an exact "text/html" (case-insensitive) matches; the caller strips parameters such
         * as charset beforehand.
         */
        public static boolean isHtml (String value){
            return "text/html".equalsIgnoreCase(value);
        }
    }
    /**
     * Holds the response stream and the HTTPClient that produced it; the second constructor
     * argument is not kept.
     */
    public static class Response{
        public InputStream stream;
        public HTTPClient client;
        public Response(InputStream stream, String uri, HTTPClient client){
            this.stream = stream;
            this.client = client;
        }
    }

    /**
     * Uses the OkHTTPClient transport and leaves sslSocketFactory null. The context must be an
     * Activity because it is cast to one for runOnUiThread.
     */
    public ServsSEPE_WV(OkHTTPClient okHttpClient, Context context, MrtdCard mrtdCard){
        super();
        this.okHttpClient = okHttpClient;
        this.sslSocketFactory = null;
        this.m_context = context;
        this.myActivity = (Activity)this.m_context;
        this.mrtdCard = mrtdCard;
    }

    /**
     * Uses the SSLSocketFactory transport and leaves okHttpClient null. Like the other
     * constructor, it requires the context to be an Activity.
     */
    public ServsSEPE_WV(SSLSocketFactory sslSocketFactory, Context context, MrtdCard mrtdCard){
        super();
        this.okHttpClient = null;
        this.sslSocketFactory = sslSocketFactory;
        this.m_context = context;
        this.myActivity = (Activity)this.m_context;
        this.mrtdCard = mrtdCard;
    }

    /**
     * Either returns true or throws, since every catch rethrows. Each known failure stores a
     * user-facing message in _htmlContent and rethrows the same exception type carrying that
     * message. The final catch also wraps the read-error Exception thrown at the start, so that
     * message is prefixed with the generic connection text.
     */
    public boolean serviceConection(boolean bRestart) throws Exception {
        boolean bRetorno = false;
        try {
            // Identity data comes from the card's DG1 when no software certificate is in use, and
            // from RecuperarDatosSW otherwise.
            if (!TorsaNor.bSwCertInUse && !RecuperarDatosDG())
                throw new Exception(m_context.getString(R.string.result_nok_readerror));

            if (TorsaNor.bSwCertInUse && !RecuperarDatosSW())
                throw new Exception(m_context.getString(R.string.result_nok_readerror));

            // On restart the stored cookies are deleted before the SEPE cookie handling is
            // selected, so the session starts fresh.
            if (bRestart) {
                // Clean up cookies
                WidgetDNIeMainActivity._cookiePolicy.deleteCookies(WidgetDNIeMainActivity._cookieManager.getCookieStore());
            }
            WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_SEPE");

            // The work is posted to the UI thread, so failures inside it do not reach this try
            // block.
            LaunchGlobalWBClient();
            bRetorno = true;
        }catch(CertificateExpiredException cee) {
            _htmlContent = m_context.getString(R.string.result_nok_cert_expired);
            throw new CertificateExpiredException(_htmlContent);
        }catch(SignatureException | SSLHandshakeException sge) {
            _htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
            throw new SSLHandshakeException(_htmlContent);
        }catch(UnknownHostException uhe) {
            // No se ha podido realizar la conexión
            _htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
            throw new UnknownHostException(_htmlContent);
        }catch(SSLPeerUnverifiedException spue) {
            // Hubo problemas con el certificado del servidor
            _htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
            throw new SSLPeerUnverifiedException(_htmlContent);
        }catch(SocketTimeoutException ste) {
            // Fallo de comunicación por intervalo de tiempo
            _htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
            throw new SocketTimeoutException(_htmlContent);
        }catch (Exception e) {
            // No se ha podido realizar la conexión SSL
            _htmlContent = MiscHelpers.newStringBuilderFrom("Error en la conexión con el servidor.")
                    .append((e.getMessage() != null) ? MiscHelpers.appendExceptionText(e, MiscHelpers.newStringBuilderFrom("\n")) : "No se ha podido realizar la conexión SSL.")
                    .toString();
            throw new Exception(_htmlContent);
        }
        return bRetorno;
    }

    /**
     * Returns false, after printing the stack trace, if reading DG1 or any of its fields throws.
     */
    private boolean RecuperarDatosDG(){
        boolean bRetorno = false;
        try {
            DG1_Dnie aux = mrtdCard.getDataGroup1();

            // The full name is the surname, a space, then the given name. The optional data field
            // is used as the document number, which later names downloaded files.
            sData_NOMBRECOMPLETO = aux.getSurname() + " " + aux.getName();
            sData_NUMDOCUMENTO = aux.getOptData();

            bRetorno = true;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return bRetorno;
    }

    /**
     * Must run on the UI thread; callers on other threads post it through the UI-thread Handler.
     * It creates the dialog if needed and initialises its layout and fonts only when the dialog is
     * not yet showing. It then always writes the current textoProcessDlg into textView1.
     */
    private final Runnable updateStatus = new Runnable() {
        @Override
        public void run() {
            try {
                if (getProgressDialog() == null)
                    progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);

                // setContentView is called after show, so the layout lookups that follow find the
                // views.
                if (!getProgressDialog().isShowing()) {
                    getProgressDialog().show();
                    getProgressDialog().setCanceledOnTouchOutside(false);
                    getProgressDialog().setContentView(R.layout.progressdialog);
                    if (getProgressDialog().getWindow() != null)
                        getProgressDialog().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                    TextView textView0 = getProgressDialog().findViewById(R.id.textView0);
                    textView0.setTypeface(mFontTypeBold);
                    TextView textView1 = getProgressDialog().findViewById(R.id.textView1);
                    textView1.setTypeface(mFontType);
                    textView1 = getProgressDialog().findViewById(R.id.textView1);
                    textView1.setText(m_context.getString(R.string.process_msg_web));
                }
                // This overwrites the default text set above whenever textoProcessDlg is set; a
                // null value clears the text.
                if (getProgressDialog() != null) {
                    TextView textView1 = getProgressDialog().findViewById(R.id.textView1);
                    if (textView1 != null) {
                        textView1.setText(textoProcessDlg);
                    }
                }
            } catch (Exception e) {
                MiscHelpers.logExceptionMessage(e, MiscHelpers.newStringBuilderFrom("updateStatus: "), TAG);
            }
        }
    };
    /**
     * Written through setTextoProcessDlg just before updateStatus is posted, so the next run shows
     * the latest step.
     */
    private String textoProcessDlg;
    /**
     * True while a download URL is being handled; while it is set, shouldInterceptRequest proxies
     * even download URLs instead of starting another download.
     */
    private boolean bDownloading = false;

    // Muestra el contenido web navegable
    private final Runnable launchNavigationFragment = new Runnable() {
        @Override
        public void run() {
            try {
                ((WidgetDNIeMainActivity)myActivity).ShowWebContentExtended();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * The whole setup runs on the UI thread because it creates a Dialog and a Handler; the
     * synchronized block covers only the posting of that work.
     */
    private void LaunchGlobalWBClient(){
        synchronized (this) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A fresh dialog replaces any earlier one, so leftover state from a previous
                    // session is not reused.
                    progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);

                    // Created on the UI thread, so it is bound to the main looper. Callbacks such
                    // as shouldInterceptRequest, which WebView runs on a background thread, use it
                    // to post dialog updates.
                    final Handler handler = new Handler();
                    try {
                        bDownloading = false;
                        mFontTypeBold = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-ExtraBold.ttf");
                        mFontType = Typeface.createFromAsset(m_context.getAssets(), "fonts/Raleway-Regular.ttf");

                        // A client already cached by the application for SERVICIO_SEPE is reused,
                        // so a new one is built only when none exists.
                        globalWB = ((MyAppWidgetDNIe) (m_context.getApplicationContext())).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_SEPE);

                        if (globalWB == null) {
                            globalWB = new WebViewClient() {
                                @Override
                                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                                    // Plain http requests are not proxied; super returns null, so
                                    // the WebView loads them itself.
                                    if (request.getUrl().getScheme().equalsIgnoreCase("http")) {
                                        return super.shouldInterceptRequest(view, request);
                                    }

                                    String url = request.getUrl().toString();
                                    InputStream stream = null;
                                    // UTF-8 is the default. Two certificate pages start with
                                    // ISO-8859-1. A charset in the response's Content-Type
                                    // overrides either.
                                    String charset = StandardCharsets.UTF_8.displayName();
                                    String contentType;

                                    if (url.contains("CertificadosPrestaWeb.do") || url.contains("tipoCertAction.do")) {
                                        charset = StandardCharsets.ISO_8859_1.displayName();
                                    }

                                    // Because && binds tighter than ||, a request is proxied when
                                    // its URL contains neither download marker, or whenever a
                                    // download is already in progress; otherwise it takes the
                                    // download branch.
                                    if (!url.contains("descargarDocumento.action") && !url.contains("DescargaCertificadoAction") || isDownloading(ServsSEPE_WV.this)) {
                                        try {
                                            // Until the response says otherwise, the content type
                                            // is the first entry of the Accept header. Example:
                                            // "text/html,application/xhtml+xml" gives "text/html".
                                            contentType = request.getRequestHeaders().get("Accept");
                                            if (contentType != null && contentType.indexOf(",") != -1)
                                                contentType = contentType.substring(0, contentType.indexOf(","));

                                            HTTPClient httpClient = null;

                                            // A URL carrying the marker is replayed as a POST, and
                                            // the client from that POST is kept so its response
                                            // headers are read below.
                                            if (ServsSEPE_WV.Post.isCustomPostRequest(url)) {
                                                ServsSEPE_WV.Response response = ServsSEPE_WV.Post.getPostResponse(
                                                        url,
                                                        request.getRequestHeaders(),
                                                        HttpsURLConnection.getDefaultSSLSocketFactory());

                                                stream = response.stream;
                                                httpClient = response.client;
                                            }
                                            if (httpClient == null) {
                                                httpClient = new HTTPClient(url, request.getMethod());
                                                // These URLs get a client but no request, so stream
                                                // stays null and null is returned, leaving the
                                                // WebView to fetch them itself.
                                                if (!url.toLowerCase().contains("config.json?") && !url.contains("i4tservice/ModelService/")) {
                                                    stream = httpClient.
                                                            setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory()).
                                                            setRequestProperties(request.getRequestHeaders()).
                                                            getStreamResponse();
                                                }
                                            }
                                            if (stream != null) {
                                                Map<String, List<String>> headers = httpClient.getResponseHeaders();

                                                // Example: "text/html; charset=ISO-8859-1" yields
                                                // the substring "charset=ISO-8859-1"; with no ';'
                                                // after it, the charset becomes "ISO-8859-1".
                                                int iCharset = 0;
                                                List<String> hdValue = headers.get("Content-Type");
                                                if (hdValue != null) {
                                                    if (hdValue.get(0).contains("charset=")) {
                                                        String chainset = hdValue.get(0).substring(hdValue.get(0).indexOf("charset="));
                                                        iCharset = chainset.indexOf(";");
                                                        charset = chainset.substring("charset=".length(), iCharset == -1 ? chainset.length() : iCharset);
                                                    }
                                                }
                                                iCharset = 0;
                                                // The response's Content-Type, when present, overrides
                                                // the type taken from the request.
                                                hdValue = headers.get("Content-Type");
                                                if (hdValue != null) {
                                                    contentType = hdValue.get(0);
                                                    iCharset = contentType.indexOf(";");
                                                    if (iCharset != -1)
                                                        contentType = contentType.substring(0, iCharset).trim();
                                                }
                                                // HTML responses are rewritten so their POST forms
                                                // come back through the marker path on the next
                                                // submission.
                                                if (ServsSEPE_WV.Post.isHtml(contentType)) {
                                                    stream = ServsSEPE_WV.Post.injectCustomPost(stream, charset, m_context, HttpsURLConnection.getDefaultSSLSocketFactory());
                                                }
                                            }
                                            // A null return lets the WebView perform the request
                                            // itself; an IOException below ends the same way.
                                            if (stream != null) {
                                                return new WebResourceResponse(contentType, charset, stream);
                                            } else {
                                                return null;
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            Log.e("URL_MYWEB", url + " returned null!");
                                            return null;
                                        }
                                    } else { // Procesar descarga
                                        // The flag makes further requests to download URLs go
                                        // through the proxy branch while this one is set up.
                                        setDownloading(ServsSEPE_WV.this, true);

                                        // Primero sacamos el proceso...
                                        setTextoProcessDlg(ServsSEPE_WV.this, m_context.getString(R.string.process_msg_filedownloading));
                                        // The download message is shown through the Handler
                                        // because this callback runs off the UI thread.
                                        handler.post(updateStatus);

                                        String downloadfile;

                                        // Example: with the document number 123 this gives
                                        // "SEPE_Docum_123.pdf", or "SEPE_Docum_123(1).pdf" if that
                                        // name already exists in the public Downloads folder.
                                        downloadfile = "SEPE_Docum_" + sData_NUMDOCUMENTO;

                                        DownloadManager.Request dwnRequest = new DownloadManager.Request(Uri.parse(url));
                                        dwnRequest.allowScanningByMediaScanner();
                                        dwnRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                        final String destFileName = uniqueFilename(ServsSEPE_WV.this, downloadfile + ".pdf");
                                        dwnRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destFileName);
                                        // The WebView's cookies for the URL are attached so the
                                        // DownloadManager request reuses the logged-in session.
                                        String cookie = CookieManager.getInstance().getCookie(url);
                                        dwnRequest.setMimeType("application/pdf");
                                        dwnRequest.addRequestHeader("cookie", cookie);
                                        dwnRequest.setDescription("Descargando fichero...");

                                        DownloadManager manager = (DownloadManager) m_context.getSystemService(Context.DOWNLOAD_SERVICE);

                                        final long downloadId = manager.enqueue(dwnRequest);

                                        final String finalDownloadfile = downloadfile;

                                        // The receiver ignores completions of other downloads and
                                        // unregisters itself on its own completion, so it handles
                                        // exactly one file. It then moves and copies the file,
                                        // shows a toast, clears the flag, closes the dialog and
                                        // opens the copy.
                                        BroadcastReceiver cmpreceiver = new BroadcastReceiver() {
                                            @Override
                                            public void onReceive(Context context, Intent intent) {
                                                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId)
                                                    return;
                                                m_context.unregisterReceiver(this);
                                                File descargado = null;

                                                try {
                                                    // new File(destFileName) only supplies the name;
                                                    // DownloadAndOpenFile locates the file in the public
                                                    // Downloads folder itself.
                                                    descargado = downloadAndOpen(ServsSEPE_WV.this, new File(destFileName), finalDownloadfile, "pdf");
                                                    Toast toast = Toast.makeText(m_context, m_context.getString(R.string.result_ok_download), Toast.LENGTH_SHORT);
                                                    toast.show();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                setDownloading(ServsSEPE_WV.this, false);
                                                if (getProgressDialog() != null)
                                                    getProgressDialog().dismiss();

                                                if (descargado != null) {
                                                    try {
                                                        Intent intent2 = new Intent(Intent.ACTION_VIEW,
                                                                FileProvider.getUriForFile(m_context, "com.torsanor.fileprovider", descargado));
                                                        intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        m_context.startActivity(intent2);
                                                    } catch (final ActivityNotFoundException e) {
                                                        e.printStackTrace();
                                                        Intent intent2 = new Intent(Intent.ACTION_VIEW,
                                                                FileProvider.getUriForFile(m_context, "com.torsanor.fileprovider", descargado));
                                                        intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        intent2.setDataAndType(intent2.getData(), "*/*");
                                                        try {
                                                            m_context.startActivity(intent2);
                                                        } catch (ActivityNotFoundException e2) {
                                                            e2.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        };
                                        // The receiver is registered only after enqueue, because
                                        // it needs the returned id to filter broadcasts.
                                        m_context.registerReceiver(cmpreceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                                        setDownloading(ServsSEPE_WV.this, false);
                                        // Returning null lets the WebView handle the URL itself,
                                        // while the DownloadManager fetches the file separately.
                                        return null;
                                    }
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Every navigation is loaded in the same WebView, and the
                                    // progress text is reset to the web-loading message.
                                    view.loadUrl(url);

                                    setTextoProcessDlg(ServsSEPE_WV.this, m_context.getString(R.string.process_msg_web));
                                    handler.post(updateStatus);

                                    return true;
                                }

                                @Override
                                public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                                    // Client-certificate authentication from the SEPE's hosts is
                                    // answered with the key and chain held by the application
                                    // object; other hosts are refused. The client is then cached
                                    // under the same id 160.
                                    if (!isHostIn(request.getHost(), ".sepe.gob.es")) {
                                        request.cancel();
                                        return;
                                    }
                                    request.proceed(((MyAppWidgetDNIe) (m_context.getApplicationContext())).getPrivateKey(), ((MyAppWidgetDNIe) (m_context.getApplicationContext())).getCertificateChain());
                                    ((MyAppWidgetDNIe) (m_context.getApplicationContext())).setGlobalWebView(this, WidgetDNIeMainActivity.SERVICIO_SEPE);
                                }

                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    Log.e(TAG, "Loading " + url);
                                    // The dialog is created if absent and updated only when not
                                    // already showing, so a message shown for an ongoing step is
                                    // not replaced.
                                    if (getProgressDialog() == null)
                                        progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
                                    if (!getProgressDialog().isShowing()) {
                                        setTextoProcessDlg(ServsSEPE_WV.this, m_context.getString(R.string.process_msg_web_red));
                                        handler.post(updateStatus);
                                    }

                                    if (url.contains("tipoCertAction")) {
                                        Log.e(TAG, "Loading tipoCertAction!");
                                    }
                                }

                                // Every finished page dismisses the dialog, including one opened
                                // for a download.
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    Log.e(TAG, "Finished " + url);
                                    if (getProgressDialog() != null && getProgressDialog().isShowing())
                                        getProgressDialog().dismiss();
                                }

                                @Override
                                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                    super.onReceivedError(view, request, error);
                                }
                            };
                        }
                    } catch (Exception | Error e) {
                        // Setup failures are rethrown unchecked from the UI-thread runnable; they
                        // do not reach serviceConection.
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                    ((MyAppWidgetDNIe)(m_context.getApplicationContext())).setGlobalWebView(globalWB, WidgetDNIeMainActivity.SERVICIO_SEPE);

                    // The fragment is built with the id 160 and the client; SepeShowWebContent
                    // then displays the content.
                    Fragment05_MyWebView_Ext.newInstance(160, globalWB);

                    myActivity.runOnUiThread(new SepeShowWebContent((ServsSEPE_WV)ServsSEPE_WV.this));
                }
            });
        }
    }

    /**
     * Static accessors let the anonymous callbacks and other classes share the single dialog.
     */
    public static Dialog getProgressDialog() {
        return progressDialog;
    }

    public static Dialog setProgressDialog(Dialog value) {
        progressDialog = value;
        return progressDialog;
    }

    /**
     * Static, so every instance and the application cache refer to the same client.
     */
    private static WebViewClient globalWB;

    /**
     * Moves the finished download from the public Downloads folder into the private "Descargados"
     * folder, then copies it into a temporary PDF in the app's external Downloads directory and
     * returns that copy. beginFilename is the base name without any "(n)" suffix, and endFilename
     * is the extension.
     */
    private File DownloadAndOpenFile(final File file, final String beginFilename, final String endFilename) throws Exception{
        // Primero copiamos el fichero
        File fileFolder = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);
        StringBuilder sbPath = new StringBuilder(MiscHelpers.appendFilePath(fileFolder, new StringBuilder(), "/Descargados"));
        String sPath = new File(sbPath.toString(), file.getName()).getPath();
        // iBegin locates beginFilename in the path, and iEnd is the index just before endFilename,
        // which is the '.' before the extension. appendSubstrings rebuilds the private path from
        // these indices.
        int iBegin = sPath.indexOf(beginFilename);
        int iEnd = sPath.indexOf(endFilename, iBegin + beginFilename.length()) - 1;
        sPath = MiscHelpers.appendSubstrings(sPath, 0, iBegin + beginFilename.length(), new StringBuilder(), iEnd);
        // This returns the path actually written, which may carry a "(n)" suffix, and deletes the
        // public file. If the public file is missing it returns "", and opening that path below
        // throws.
        sPath = MoveFileSource2DestAEAT(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + file.getName(), sPath);

        // Creamos una carpeta temporal para el fichero
        File outputDir = m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // createTempFile gives a new unique name on each call, so earlier copies are not
        // overwritten.
        File FileSepe = File.createTempFile("temp", ".pdf", outputDir);

        // Copiamos al fichero temporal eso
        // Abrimos el fichero origen
        try (InputStream inStream = new FileInputStream(new File(sPath));
             OutputStream outStream = new FileOutputStream(FileSepe)) {
            byte[] buffer = new byte[1024];
            int length;
            //copy the file content in bytes
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
        }

        return FileSepe;
    }

    /**
     * Copies sPathOrigen to sPathDest, choosing a free "(n)" name if the target exists, then
     * deletes the source. Returns the absolute target path, or "" when the source does not exist.
     */
    private String MoveFileSource2DestAEAT(String sPathOrigen, String sPathDest) throws Exception{
        String sPathFileTarget = "";
        boolean exist = true;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            File fileSource = new File(sPathOrigen);
            if(fileSource.exists()){
                File filedest = new File(sPathDest);
                String sExtension;
                int i = 0;
                // Example: if "doc.pdf" exists, "doc(1).pdf" is tried, then "doc(2).pdf", and so
                // on. Any existing "(" suffix is cut before the new counter is added.
                if(filedest.exists()) {
                    sExtension = sPathDest.substring(sPathDest.lastIndexOf("."));
                    sPathDest = sPathDest.substring(0, sPathDest.lastIndexOf("."));
                    while (exist) {
                        i++;
                        // Si ya existe el fichero le asignamos un nuevo nombre extrayendo el sufijo si lo tiene
                        if(sPathDest.contains("(")) sPathDest = sPathDest.substring(0, sPathDest.indexOf("("));
                        sPathDest += "(" + i + ")";
                        filedest = new File(sPathDest + sExtension);
                        if (!filedest.exists())
                            exist = false;
                    }
                }

                inStream = new FileInputStream(fileSource);
                outStream = new FileOutputStream(filedest);
                sPathFileTarget = filedest.getAbsolutePath();
                //copy the file content in bytes
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, length);
                }
                inStream.close();
                outStream.close();
                // The copy counts as a move only if the source is deleted; otherwise an exception
                // is thrown, and the copy remains.
                if (!fileSource.delete()) throw new Exception(m_context.getString(R.string.result_nok_description));
            }
        }catch(Exception e){
            e.printStackTrace();
            // On any failure both streams are closed quietly and the original exception is
            // rethrown.
            if (inStream != null) try { inStream.close(); } catch (Exception eIn) { }
            if (outStream != null) try { outStream.close(); } catch (Exception eOut) { }
            throw e;
        }
        return sPathFileTarget;
    }

    /**
     * Static bridges like this let the anonymous callbacks reach private instance methods given
     * the service object.
     */
    public static File downloadAndOpen(ServsSEPE_WV service, final File file, final String beginFilename, final String endFilename) throws Exception{
        return service.DownloadAndOpenFile(file, beginFilename, endFilename);
    }
    public static WebViewClient getGlobalWB() {
        return globalWB;
    }
    public static WebViewClient setGlobalWB(WebViewClient value) {
        globalWB = value;
        return globalWB;
    }
    /**
     * Precondition: the name must contain '.', since the extension is split at the last dot.
     * Example: when "a.pdf" exists in public Downloads, "a(1).pdf" is tried, then "a(2).pdf",
     * until a free name is found.
     */
    private String getUniqueFilename(String downloadfile) {
        String sufijo = downloadfile.substring(downloadfile.lastIndexOf("."));
        String nombre = downloadfile.substring(0, downloadfile.lastIndexOf("."));
        if(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + downloadfile).exists()){
            int attempt = 0;
            boolean exists = true;
            while (exists) {
                attempt++;
                if(nombre.contains("(")) nombre = nombre.substring(0, nombre.indexOf("("));
                nombre = MiscHelpers.concatMixed(nombre, "(", attempt, ")");
                // Check if the file already exist
                if(!new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + nombre + sufijo).exists()){
                    exists = false;
                }
            }
        }
        // When the original name is free, it comes back rebuilt from its own base name and
        // extension.
        return MiscHelpers.concat2(nombre, sufijo);
    }
    public static String uniqueFilename(ServsSEPE_WV service, String downloadfile) {
        return service.getUniqueFilename(downloadfile);
    }

    /**
     * Static getters and setters expose the per-instance font, text and flag fields to code
     * holding only the service object.
     */
    public static Typeface getFontTypeBold(ServsSEPE_WV service) { return service.mFontTypeBold; }
    public static Typeface setFontTypeBold(ServsSEPE_WV service, Typeface value) { service.mFontTypeBold = value; return service.mFontTypeBold; }
    public static Typeface getFontType(ServsSEPE_WV service) { return service.mFontType; }
    public static Typeface setFontType(ServsSEPE_WV service, Typeface value) { service.mFontType = value; return service.mFontType; }
    public static String getTextoProcessDlg(ServsSEPE_WV service) { return service.textoProcessDlg; }
    public static String setTextoProcessDlg(ServsSEPE_WV service, String value) { service.textoProcessDlg = value; return service.textoProcessDlg; }
    public static boolean isDownloading(ServsSEPE_WV service) { return service.bDownloading; }
    public static boolean setDownloading(ServsSEPE_WV service, boolean value) { service.bDownloading = value; return service.bDownloading; }
    public static Runnable getUpdateStatus(ServsSEPE_WV service) { return service.updateStatus; }
}
