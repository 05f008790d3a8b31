/*
 * Connects the app to the DGT's electronic sede through an in-app WebView that authenticates with
 * the private key and certificate chain held by the application object. serviceConection reads the
 * holder's name and document number from the card when needed, then LaunchGlobalWBClient builds or
 * reuses one WebViewClient, kept in the application object, and hands it to a web fragment. That
 * client sends each HTTPS request for the DGT and Cl@ve domains through the shared OkHTTPClient,
 * under a lock on it, instead of the WebView's own stack. On the way, Post turns HTML forms from
 * POST into GET with a marker field, so their next submission can be recognised and re-sent with
 * its fields as parameters. Ajax rewrites two scripts so that their send() payload travels in a
 * header, which is turned back into parameters. The progress dialog, the load-error flag and the
 * client are static, so every instance shares them.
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
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.util.MiscHelpers;
import app.widget.menuactions.WebPageLoader;

import com.torsanor.TorsaNor;
import com.torsanor.Fragment05_MyWebView_Ext;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.clave.ClaveAuthentication;
import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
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

/**
 * Service for the DGT sede; it sets or reads the inherited fields okHttpClient, sslSocketFactory,
 * m_context, myActivity, mrtdCard, sData_NOMBRECOMPLETO, sData_NUMDOCUMENTO and _htmlContent.
 */
public class ServsSedeDGT_2020 extends Servicio_AGE {

    private final String TAG = "ServsDGT_2020";
    public static final String URL_DGT_2019_GENERAL_MISEDE_ClaveOK = "https://sede-org.dgt.gob.es/sede-electronica/es/mi_dgt/index.shtml";

    public static final String URL_DGT_2019_INFORME_VEHICULOS = "https://sedeclave.dgt.gob.es/WEB_INTV_INTER/xhtml/acciones/iniciarDatosVerificacion.jsf";

    public static final String URL_DGT_2019_MIS_PERMISOS = "https://sede-org.dgt.gob.es/es/mi_dgt/permisos/index.shtml";
    public static final String URL_DGT_2019_MIS_VEHICULOS = "https://sede-org.dgt.gob.es/es/mi_dgt/vehiculos/index.shtml";

    public static final String URL_DGT_PUNTOS_CERTIFICADO_2019 = "https://sedeclave.dgt.gob.es/WEB_COPACI3/certificado/irAntecedentes.faces";
    public static final String URL_DGT_2019_MULTAS_DNIE = "https://sedeclave.dgt.gob.es/WEB_IWPS5_INET/jsp/concertificado/index.jspx";


    private Typeface mFontType;
    private Typeface mFontTypeBold;
    /**
     * Static, so one dialog is shared by all instances and kept between launches; onPageStarted or
     * updateStatus creates it on first need.
     */
    private static Dialog progressDialog = null;
    /**
     * Text that updateStatus writes into the dialog's second line: the network message when a page
     * starts loading, and the plain web message when a link is followed.
     */
    private String textoProcessDlg;
    /**
     * Created inside the UI-thread runnable, so it is bound to the main looper and the posts from
     * onPageStarted run updateStatus on the UI thread.
     */
    private Handler myHandler;

    private WebView webView;
    /**
     * Set when a finished URL reports an incorrect login, when a main-frame load fails or when
     * building the client throws, and reset to false at each launch; once it is set,
     * onPageFinished only dismisses the dialog.
     */
    private static boolean bLoadError;
    /**
     * Local copy of the client that the application object stores under the DGT service key, so
     * later launches reuse it instead of building a new one.
     */
    private static WebViewClient globalWB;

    /**
     * The context must be an Activity because it is cast to one; any other Context makes the
     * constructor throw ClassCastException.
     */
    public ServsSedeDGT_2020(OkHTTPClient okHttpClient, Context context,
                               MrtdCard m_mrtdCard) {
        this.okHttpClient = okHttpClient;
        this.sslSocketFactory = null;
        m_context = context;
        myActivity = (Activity) m_context;
        mrtdCard = m_mrtdCard;
    }

    /**
     * Takes an SSL socket factory instead of an OkHTTP client; the factory is only passed on to
     * Post.injectCustomPost from the interception code.
     */
    public ServsSedeDGT_2020(SSLSocketFactory sslSocketFactory, Context context, MrtdCard m_mrtdCard) {
        this.sslSocketFactory = sslSocketFactory;
        m_context = context;
        myActivity = (Activity) m_context;
        mrtdCard = m_mrtdCard;
    }

    /**
     * Runs entirely on the UI thread: it prepares the handler, fonts and WebView, reuses the
     * stored client or builds a new one, stores it back, creates the web fragment and posts the
     * page loader. The synchronized block only guards the posting, not the work done later in the
     * runnable, so the method returns before any page loads.
     */
    private void LaunchGlobalWBClient(){
        synchronized (this) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A Handler created here is tied to the UI thread's looper, which updateStatus
                    // needs in order to touch the dialog's views.
                    myHandler = new Handler();

                    // The WebView is owned by the application object; this instance only keeps a
                    // reference to it for redirects in onPageFinished.
                    webView = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getFragmentWebView();

                    try {
                        bLoadError = false;

                        // Both typefaces are read later by updateStatus when it styles the two
                        // dialog labels.
                        mFontTypeBold = Typeface.createFromAsset(m_context.getAssets(),
                                "fonts/Raleway-ExtraBold.ttf");
                        mFontType = Typeface.createFromAsset(m_context.getAssets(),
                                "fonts/Raleway-Regular.ttf");

                        // A client stored by an earlier launch is reused as is, so the callbacks
                        // below are only built the first time or after the stored one is cleared.
                        globalWB = ((MyAppWidgetDNIe)m_context.getApplicationContext()).getGlobalWebView(WidgetDNIeMainActivity.SERVICIO_DGT);

                        if (globalWB == null) {
                            globalWB = new WebViewClient() {

                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    MiscHelpers.logConcat("Finished ", url, TAG);

                                    // The field can still be null if the callback fires before it
                                    // was filled, so it is fetched again from the application
                                    // object.
                                    if (ServsSedeDGT_2020.this.webView == null) {
                                        webView = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getFragmentWebView();
                                    }

                                    // Both sides are lower-cased, so a URL containing
                                    // "IncorrectLogin" or "INCORRECTLOGIN" also marks the load as
                                    // failed.
                                    if (url.toLowerCase().contains("incorrectlogin".toLowerCase())) {
                                        bLoadError = true;
                                    }
                                    if (bLoadError) {
                                        progressDialog.dismiss();
                                        return;
                                    }

                                    // When the Cl@ve proxy's service-provider page finishes, the
                                    // WebView moves on to the Cl@ve citizen authentication page
                                    // and the dialog stays up; any other page closes it.
                                    if (url.equalsIgnoreCase("https://pasarela.clave.gob.es/Proxy2/ServiceProvider")) {
                                        webView.loadUrl("https://pasarela-ident.clave.gob.es/IdP2/AuthenticateCitizen");
                                    } else {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }

                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    Log.e(TAG, "Loading " + url);

                                    // Created lazily here because the first page may start before
                                    // updateStatus has ever run.
                                    if (progressDialog == null) {
                                        progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
                                    }
                                    // Posting only while the dialog is hidden keeps repeated page
                                    // starts from rebuilding its layout; a visible dialog keeps
                                    // its current text.
                                    if (!progressDialog.isShowing()) {
                                        textoProcessDlg = m_context.getString(R.string.process_msg_web_red);
                                        myHandler.post(updateStatus);
                                    }
                                }

                                @Override
                                public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                                    // Only the DGT's hosts and Cl@ve's get the certificate.
                                    if (!isHostIn(request.getHost(), ".dgt.gob.es", ".clave.gob.es")) {
                                        request.cancel();
                                        return;
                                    }
                                    // Answers the server's certificate request with the
                                    // application's private key and chain, then stores this client
                                    // again under the DGT key so it is reused.
                                    request.proceed(((MyAppWidgetDNIe) m_context.getApplicationContext()).getPrivateKey(),
                                            ((MyAppWidgetDNIe) m_context.getApplicationContext()).getCertificateChain());
                                    ((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(this, WidgetDNIeMainActivity.SERVICIO_DGT);
                                }

                                @Override
                                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
                                    // Only failures of the main document count; a failing image or
                                    // script inside the page does not stop the flow.
                                    if (request.isForMainFrame()) bLoadError = true;
                                    super.onReceivedError(view, request, errorResponse);
                                }


                                @Override
                                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                                    // Other hosts are left to the WebView too, which gives them no certificate.
                                    if (request.getUrl().getScheme().equalsIgnoreCase("http")
                                            || !isHostIn(request.getUrl().getHost(), ".dgt.gob.es", ".clave.gob.es")) {
                                        return super.shouldInterceptRequest(view, request);
                                    }

                                    // A null stream at the end hands the request back to the
                                    // WebView, which then loads it itself.
                                    InputStream byteArrayInputStream = null;
                                    OkHTTPClient updatedClient = null;
                                    String mimeType = null;
                                    // Defaults to "UTF-8" and is replaced only when the response's
                                    // Content-Type names a charset.
                                    String encoding = StandardCharsets.UTF_8.displayName();
                                    String contentType;
                                    String myResourceUrl = request.getUrl().toString();

                                    // The shared client keeps the last request and its response
                                    // headers between setRequest, getStreamResponse and
                                    // getResponseHeaders; since the WebView calls this method off
                                    // the UI thread for many resources, the lock keeps one
                                    // resource's headers from being read for another.
                                    synchronized (okHttpClient) {
                                    try {
                                        // The first Accept entry is a first guess at the MIME
                                        // type, e.g. "text/html,application/xhtml+xml" becomes
                                        // "text/html"; the response's Content-Type replaces it
                                        // later if present.
                                        contentType = request.getRequestHeaders().get("Accept");

                                        if (contentType != null && contentType.contains(",")) {
                                            contentType = contentType.substring(0, contentType.indexOf(","));
                                        }

                                            // Three special routes: the two grid and treeview
                                            // scripts are rewritten by Ajax, URLs on the ajax path
                                            // have their header payload turned into parameters,
                                            // and URLs carrying the marker field are re-sent with
                                            // their query fields as parameters. Each route sets
                                            // updatedClient, so the plain request below is
                                            // skipped.
                                            if (Ajax.isJavaScriptUri(request.getUrl()) && (myResourceUrl.contains("sw_grid.js") || myResourceUrl.contains("sw_treeview.js"))) {
                                                updatedClient = okHttpClient;
                                                byteArrayInputStream = Ajax.getStream(updatedClient, request);
                                            } else if (Ajax.isAjax(myResourceUrl)) {
                                                Response response = Ajax.getAjaxResponse(okHttpClient, request);
                                                byteArrayInputStream = response.stream;
                                                contentType = response.contentType;
                                                updatedClient = response.client;
                                            } else if (Post.isCustomPostRequest(myResourceUrl)) {
                                                Response response = Post.getPostResponse(m_context, myResourceUrl, request.getRequestHeaders(), okHttpClient);
                                                byteArrayInputStream = response.stream;
                                                updatedClient = response.client;
                                            }

                                        // Any other resource is fetched with the WebView's own
                                        // method and headers through the shared client.
                                        if (updatedClient == null) {
                                            byteArrayInputStream = okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(myResourceUrl)
                                                            .setMethod(request.getMethod())
                                                            .setRequestProperties(request.getRequestHeaders()))
                                                    .getStreamResponse();
                                        }

                                        if (byteArrayInputStream != null) {
                                            // Read from the shared client, so these are the
                                            // headers of whichever request the chosen route sent
                                            // last.
                                            Map<String, List<String>> headers = okHttpClient.getResponseHeaders();
                                            if (headers != null) {
                                                if (headers.get("Content-Type") != null) {
                                                    String type = headers.get("Content-Type").get(0);
                                                    // For "text/html; charset=ISO-8859-1" the substring
                                                    // from "charset=" is "charset=ISO-8859-1", and
                                                    // dropping its first 8 characters up to any ";"
                                                    // leaves "ISO-8859-1".
                                                    if (type.contains("charset=")) {
                                                        encoding = type.substring(type.indexOf("charset="));
                                                        encoding = encoding.substring(8, encoding.indexOf(";") == -1 ?
                                                                encoding.length() : encoding.indexOf(";"));
                                                    }
                                                }

                                                // Parameters are cut off, so "text/html;
                                                // charset=UTF-8" becomes "text/html", which lets the
                                                // exact match in isHtml succeed.
                                                if (headers.get("Content-Type") != null) {
                                                    contentType = headers.get("Content-Type").get(0);
                                                    if (contentType.indexOf(";") != -1) {
                                                        contentType = contentType.substring(0, contentType.indexOf(";")).trim();
                                                    }
                                                }
                                            }
                                            // Only HTML pages are rewritten; scripts, images and
                                            // XML from the ajax route pass through as they are.
                                            if (Post.isHtml(contentType)) {
                                                byteArrayInputStream = Post.injectCustomPost(m_context, byteArrayInputStream,
                                                        encoding, m_context, okHttpClient, sslSocketFactory, request.getUrl().toString());
                                            }
                                            mimeType = contentType;
                                        }

                                        // A non-null stream is returned with the derived MIME type
                                        // and charset; mimeType stays null if neither Accept nor
                                        // the response gave one.
                                        return (byteArrayInputStream == null ? null:
                                                new WebResourceResponse(mimeType, encoding, byteArrayInputStream));
                                    } catch (IOException e) {
                                        // On an I/O failure the request goes back to the WebView
                                        // by returning null.
                                        e.printStackTrace();
                                        Log.e("URL_MYWEB", myResourceUrl + " returned null!");
                                        return null;
                                    }
                                    }
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Every navigation is loaded in the same WebView and reported
                                    // as handled, so no link leaves the app; the dialog text
                                    // switches to the plain web message for the next load.
                                    view.loadUrl(url);
                                    textoProcessDlg = m_context.getString(R.string.process_msg_web);
                                    return true;
                                }
                            };
                        }
                    } catch (Exception | Error e) {
                        bLoadError = true;
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                    ((MyAppWidgetDNIe) m_context.getApplicationContext()).setGlobalWebView(globalWB, WidgetDNIeMainActivity.SERVICIO_DGT);
                    Fragment05_MyWebView_Ext.newInstance(96, globalWB);
                    // Activity.runOnUiThread runs the loader at once here, since this code is
                    // already on the UI thread.
                    myActivity.runOnUiThread(new WebPageLoader(ServsSedeDGT_2020.this));
                }
            });
        }
    }

    /**
     * Asks the main activity to show the extended web content view; it assumes myActivity is a
     * WidgetDNIeMainActivity, and a failing cast is only printed.
     */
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
     * Shows the full-screen progress dialog if it is hidden, styling and sizing it only then, and
     * in every case puts the current textoProcessDlg into its second label; errors are logged
     * instead of thrown.
     */
    private final Runnable updateStatus = new Runnable() {
        @Override
        public void run() {
            try {
                if (progressDialog == null) {
                    progressDialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
                }

                // show() comes before setContentView and the lookups, and the layout is set only
                // when the dialog was hidden, so a visible dialog keeps its views and only gets
                // new text.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setContentView(R.layout.progressdialog);
                    if (progressDialog.getWindow() != null) {
                        progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    ((TextView) progressDialog.findViewById(R.id.textView0)).setTypeface(mFontTypeBold);
                    ((TextView) progressDialog.findViewById(R.id.textView1)).setTypeface(mFontType);
                    ((TextView) progressDialog.findViewById(R.id.textView1)).setText(m_context.getString(R.string.process_msg_web));
                }

                // Runs even when the dialog was already visible, so a message change made by
                // shouldOverrideUrlLoading reaches the screen on the next page start.
                if (progressDialog != null) {
                    TextView textView = (TextView) progressDialog.findViewById(R.id.textView1);
                    if (textView != null) {
                        textView.setText(textoProcessDlg);
                    }
                }
            } catch (Exception e) {
                MiscHelpers.logExceptionMessage(e, MiscHelpers.newStringBuilderFrom("updateStatus: "), "ServsAytoBarna");
            }
        }
    };

    /**
     * Lets POST forms work through interception: injectCustomPost rewrites each POST form to GET
     * with a hidden marker field, the browser then sends its fields in the query string, and
     * getPostResponse recognises the marker and re-sends those fields as request parameters.
     */
    public static class Post {

        private static final String CUSTOM_PARAMETER = "ISPOSTMETHOD";

        /**
         * Splits the query into parameters after removing the marker. Example:
         * "/p?x=1&QUERYSTRING=%3Fid%3D5&ISPOSTMETHOD=true" gives the request URL "/p?id=5" and the
         * parameters {x=1}; the trailing empty piece left by removing the marker is dropped by
         * split.
         */
        public static Response getPostResponse(Context context, String url, Map<String, String> headers,
                                        OkHTTPClient okHttpClient) throws IOException {

            String params = url.replace(CUSTOM_PARAMETER + "=true", "").substring(url.indexOf("?"));
            url = url.substring(0, url.indexOf("?"));
            Map<String, String> urlParams = new HashMap<>();

            String[] singleParam = params.replace("?", "").split("&");

            for (String param : singleParam) {
                String[] key_value = param.split("=");

                // Skips pieces with no name, such as "=v" or the empty piece between two "&".
                if (key_value[0].isEmpty()) continue;

                // A QUERYSTRING field carries the form action's own query, which is URL-decoded
                // and appended to the base URL instead of being sent as a parameter.
                if (key_value[0].contentEquals("QUERYSTRING")) {
                    url = MiscHelpers.newStringBuilderFrom(url)
                            .append(URLDecoder.decode(key_value[1], StandardCharsets.UTF_8.toString()))
                            .toString();
                } else {
                    // A field with no "=" is sent with an empty value; with several "=", only the
                    // part before the second one is kept.
                    urlParams.put(key_value[0], key_value.length == 2 ? key_value[1] : "");
                }
            }

            okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(url).setParams(urlParams)
                    .setRequestProperties(headers));
            InputStream inputStream = okHttpClient.getStreamResponse();

            // The response is labelled "text/xml", but the caller keeps its own MIME guess on this
            // route and then overrides it with the response's Content-Type.
            return new Response(inputStream, "text/xml", okHttpClient);
        }


        /**
         * Reads the whole page using the given charset and, for sedeclave pages, fetches the page
         * again; if that copy holds a SAML request, the Cl@ve authentication is run through the
         * shared client and its final page replaces the body. The forms are then rewritten and the
         * page is returned encoded in the same charset.
         */
        public static InputStream injectCustomPost(Context htmlNotifContext, InputStream inputStream, String encoding,
                                            Context context, OkHTTPClient okHttpClient,
                                            SSLSocketFactory sslSocketFactory, String relUrl)
                throws IOException {

            String htmlBody = new String(ToolBox.streamToByteArray(inputStream), encoding);

            if (relUrl.contains("sedeclave.dgt.gob.es")) {
                try {
                    okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(relUrl));
                    String response = okHttpClient.getStringResponse();

                    // Only a page holding a SAMLRequest needs the Cl@ve exchange; any other copy
                    // is dropped and the original body is kept.
                    if (response.contains("SAMLRequest")) {
                        htmlBody = new ClaveAuthentication.Builder(response, "id", "redirectForm", htmlNotifContext)
                                .setHttpClient(okHttpClient)
                                .build()
                                .doClave()
                                .getStringResponse();
                    }
                } catch (Exception e) {
                    // Any failure in the refetch or the Cl@ve exchange becomes an IOException with
                    // the same message, which the interceptor turns into a null response.
                    throw new IOException(e.getMessage());
                }
            }

            Element element = new HTMLParser(htmlBody, context).getDocument();

            // Each POST form becomes GET and gets the hidden marker input, so its submission
            // carries the marker in the query string.
            for (Element child : element.getElementsByTag("form")) {
                if (child.attr("method").equalsIgnoreCase("POST")) {
                    child.attr("method", "GET");
                    child.appendChild(new org.jsoup.nodes.Element("input")
                            .attr("name", CUSTOM_PARAMETER)
                            .attr("type", "hidden")
                            .attr("value", "true"));
                }
            }

            // Also replaces the quoted word "POST" anywhere else in the markup, such as in scripts
            // or inline attributes, with "GET".
            return new ByteArrayInputStream(element.html().replace("\"POST\"", "\"GET\"").getBytes(encoding));
        }

        /**
         * Same rewriting as the method above, but the refetch uses a new HTTPClient and the Cl@ve
         * exchange uses the given SSL socket factory, decoding its final page with the page's
         * charset.
         */
        public static InputStream injectCustomPost(InputStream inputStream, String encoding, Context context,
                                            SSLSocketFactory sslSocketFactory, String relUrl)
                throws IOException {

            String htmlBody = new String(ToolBox.streamToByteArray(inputStream), encoding);

            if (relUrl.contains("sedeclave.dgt.gob.es")) {
                try {
                    HTTPClient httpClient = new HTTPClient(relUrl);
                    String response = httpClient.getStringResponse();

                    if (response.contains("SAMLRequest")) {
                        htmlBody = new ClaveAuthentication.Builder(response, "id", "redirectForm", context)
                                .setSSLSocketFactory(sslSocketFactory)
                                .build()
                                .doClave()
                                .getStringResponse(Charset.forName(encoding));
                    }
                } catch (Exception e) {
                    throw new IOException(e.getMessage());
                }
            }

            Element element = new HTMLParser(htmlBody, context).getDocument();

            for (Element child : element.getElementsByTag("form")) {
                if (child.attr("method").equalsIgnoreCase("POST")) {
                    child.attr("method", "GET");
                    child.appendChild(new org.jsoup.nodes.Element("input")
                            .attr("name", CUSTOM_PARAMETER)
                            .attr("type", "hidden")
                            .attr("value", "true"));
                }
            }
            return new ByteArrayInputStream(element.html().replace("\"POST\"", "\"GET\"").getBytes(encoding));
        }

        // Indica si la petición es del tipo CUSTOM POST
        public static boolean isCustomPostRequest(String url) {
            return url.contains(CUSTOM_PARAMETER);
        }

        /**
         * Exact, case-insensitive match, so the caller must strip parameters such as ";
         * charset=UTF-8" beforehand.
         */
        public static boolean isHtml(String contentType) {
            return "text/html".equalsIgnoreCase(contentType);
        }
    }
    
    /**
     * Moves ajax payloads into a header and back: injectSendInfo rewrites scripts so that each
     * send(data) also sets data as the Content-Params header, and getResponse turns that header
     * into request parameters for the ajax URL.
     */
    public static class Ajax {

        /**
         * Header that carries the send() payload from the rewritten scripts to the interceptor.
         */
        private static final String CUSTOM_HEADER = "Content-Params";

        /**
         * Path fragment that marks a request as ajax in isAjaxRequest.
         */
        private static final String AJAX_RELATIVE_URL = "Environment/ajax";

        /**
         * Marker text after which the extra setRequestHeader call is inserted.
         */
        private static final String AJAX_REQUEST_HEADER = "AJAX.REQUEST_HEADER);";

        /**
         * Start of the send call whose arguments are copied into the header.
         */
        private static final String AJAX_REQUEST_SEND = "this.ajaxConnection.send(";

        private Ajax() {}

        /**
         * Public entry points that only delegate to the private helpers below.
         */
        public static InputStream getStream(OkHTTPClient client, WebResourceRequest request) throws IOException {
            return injectSendInfo(client, request);
        }

        public static boolean isAjax(String url) {
            return isAjaxRequest(url);
        }

        public static Response getAjaxResponse(OkHTTPClient client, WebResourceRequest request) throws IOException {
            return getResponse(client, request);
        }

        public static boolean isJavaScriptUri(Uri url) {
            return isJavaScript(url);
        }

        /**
         * Reads the payload from the custom header, removes the header, and sends the remaining
         * headers with the payload's fields as parameters, labelling the result "text/xml".
         */
        private static Response getResponse(OkHTTPClient okHttpClient, WebResourceRequest request)
                throws IOException {

            String url = request.getUrl().toString();
            Map<String, String> headers = request.getRequestHeaders();
            Map<String, String> customParameters = new HashMap<>();

            // Tabs and newlines are stripped because the payload was copied from script source and
            // may span lines.
            String parameters = headers.get(CUSTOM_HEADER);
            if (parameters != null) {
                parameters = parameters.trim()
                        .replace("\n", "")
                        .replace("\t", "");

                // Removed so the server never receives the internal header; this edits the map
                // returned by the request itself, which is the same map then set as request
                // properties.
                headers.remove(CUSTOM_HEADER);

                String[] params = parameters.split("&");
                customParameters.clear();

                for (String param : params) {
                    String[] param_value = param.split("=");
                    // Example: "a=1&b" gives {a=1, b=""}; in "a=1=2" only "1" is kept for "a".
                    customParameters.put(param_value[0], param_value.length > 1 ? param_value[1] : "");
                }
            }

            okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(url)
                    .setParams(customParameters)
                    .setRequestProperties(headers));
            InputStream inputStream = okHttpClient.getStreamResponse();

            return new Response(inputStream, "text/xml", okHttpClient);
        }

        /**
         * Fetches the script, and if it contains the header marker followed by a send call,
         * inserts after each marker a setRequestHeader call that copies that send's arguments;
         * otherwise the fetched bytes are returned unchanged, and null bytes give a null stream.
         */
        private static InputStream injectSendInfo(OkHTTPClient okHttpClient, WebResourceRequest request)
                throws IOException {

            InputStream inputStream;
            String encoding = StandardCharsets.UTF_8.displayName();
            String url = request.getUrl().toString();

            byte[] bytes = ToolBox.streamToByteArray(okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(url)
                    .setRequestProperties(request.getRequestHeaders())).getStreamResponse());

            if (bytes != null) {
                // Decoded and re-encoded as UTF-8 regardless of the response's charset.
                String content = new String(bytes, encoding);
                int index = content.indexOf(AJAX_REQUEST_HEADER);

                if (index != -1
                        && content.indexOf(AJAX_REQUEST_SEND, index) != -1) {
                    // Copia los argumentos de send() en la cabecera Content-Params
                    while (index != -1) {
                        // Points just past "this.ajaxConnection.send(", so the payload runs from
                        // here to the next ");".
                        int ajaxDataStart = content.indexOf(AJAX_REQUEST_SEND, index) + AJAX_REQUEST_SEND.length();

                        String ajaxData = content.substring(ajaxDataStart, content.indexOf(");", ajaxDataStart))
                                .trim()
                                .replace("\n", "")
                                .replace("\r", "")
                                .replace("\t", "");

                        String ajaxCall = content.substring(index, ajaxDataStart);
                        // Example: the text "AJAX.REQUEST_HEADER); ...
                        // this.ajaxConnection.send(data" becomes "AJAX.REQUEST_HEADER);
                        // this.ajaxConnection.setRequestHeader(\"Content-Params\",data); ...
                        // this.ajaxConnection.send(data"; the part from the send's arguments
                        // onwards is kept as it was.
                        ajaxCall = ajaxCall.replace(AJAX_REQUEST_HEADER, AJAX_REQUEST_HEADER +
                                " this.ajaxConnection.setRequestHeader(\"" + CUSTOM_HEADER + "\"," + ajaxData + ");");

                        content = MiscHelpers.concat3(content.substring(0, index), ajaxCall, content.substring(ajaxDataStart));
                        // Searching from index + 1 skips the marker just handled, and the inserted
                        // text holds no new marker, so each occurrence is rewritten once.
                        index = content.indexOf(AJAX_REQUEST_HEADER, index + 1);
                    }
                    inputStream = new ByteArrayInputStream(content.getBytes(encoding));
                } else {
                    // Without the marker and a later send call the original bytes are served as
                    // they came.
                    inputStream = new ByteArrayInputStream(bytes);
                }
            } else {
                inputStream = null;
            }

            return inputStream;
        }

        private static boolean isAjaxRequest(String url) {
            return url.contains(AJAX_RELATIVE_URL);
        }

        /**
         * True when the last path segment contains ".js", e.g. "sw_grid.js"; a null URI or a URI
         * without path segments gives false.
         */
        private static boolean isJavaScript(Uri url) {
            if (url != null && url.getLastPathSegment() != null) {
                return url.getLastPathSegment().contains(".js");
            }
            return false;
        }
    }


    /**
     * Bundles what a special route produced: the body stream, a MIME label and the client used,
     * whose non-null value tells the interceptor to skip the plain fetch.
     */
    public static class Response {

        public InputStream stream;
        public String contentType;
        public OkHTTPClient client;

        private Response(InputStream stream, String contentType, OkHTTPClient client) {
            this.stream = stream;
            this.contentType = contentType;
            this.client = client;
        }
    }

    /**
     * Reads data group 1 from the card and fills the holder's full name as surname then name, and
     * the document number from the group's optional data; any exception gives false.
     */
    private boolean RecuperarDatosDG() {
        boolean result;
        try {
            DG1_Dnie oDG1 = mrtdCard.getDataGroup1();

            sData_NOMBRECOMPLETO =
                    oDG1.getSurname() + " " + oDG1.getName();
            sData_NUMDOCUMENTO = oDG1.getOptData();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Reads the card's data group 1 first only while the software-certificate flag is false, then
     * starts the WebView setup. It returns true as soon as the setup is posted, before any page
     * loads.
     */
    public boolean serviceConection(boolean bALE) throws Exception {
        try {
            if (!TorsaNor.bSwCertInUse) {
                if (!RecuperarDatosDG()){
                    throw new Exception(m_context.getString(R.string.result_nok_readerror));
                }
            }

            LaunchGlobalWBClient();
            return true;
        } catch(CertificateExpiredException e) {
            _htmlContent = m_context.getString(R.string.result_nok_cert_expired);
            throw new CertificateExpiredException(_htmlContent);
        } catch(SignatureException | SSLHandshakeException e) {
            _htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
            throw new SSLHandshakeException(_htmlContent);
        } catch (UnknownHostException e) {
            _htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que" +
                    " está conectado a Internet.";
            throw new UnknownHostException(_htmlContent);
        } catch (SSLPeerUnverifiedException e) {
            _htmlContent = "Error en la conexión SSL.\n" +
                    "El certificado del servidor no es válido. ";
            throw new SSLPeerUnverifiedException(_htmlContent);
        } catch (SocketTimeoutException ste) {
            _htmlContent = "Error en la conexión con el servidor.\n" +
                    "Se ha superado el tiempo de respuesta.";
            throw new SocketTimeoutException(_htmlContent);
        } catch (Exception e) {
            e.printStackTrace();
            _htmlContent = "Error en la conexión con el servidor." +
                    (e.getMessage()!=null ? MiscHelpers.appendExceptionText(e, MiscHelpers.newStringBuilderFrom("\n")) :
                            "No se ha podido realizar la conexión SSL.");
            throw new Exception(_htmlContent);
        }
    }
}
