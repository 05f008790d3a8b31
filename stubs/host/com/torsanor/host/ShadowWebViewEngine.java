/*
 * Loads pages for WebView under Robolectric over real HTTP through OkHttp, and keeps only the
 * current page's URL and HTML for tests to read. Each load, back step or data load increments
 * generation and carries its own number. A main-thread task or network answer from a load that has
 * since been superseded then sees a stale number and stops. loading counts network threads whose
 * result has not yet been posted back to the main looper.
 */
package com.torsanor.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stands in for the WebView's engine, which Robolectric lacks (its ShadowWebView only records what
 * is loaded). This shadow, registered for every run in robolectric.properties, loads what loadUrl,
 * postUrl and loadDataWithBaseURL ask for, as tasks on the main looper (so a test idles the looper
 * until isLoading() is false: the network runs on its own thread, where a card's key may ask for
 * its PIN), and calls the WebViewClient on the main thread as a browser does: onPageStarted,
 * shouldInterceptRequest (off the main thread with the network; headers Accept, User-Agent, ...;
 * its response is used when not null),
 * onReceivedClientCertRequest when a server asks for a certificate (proceed's key and chain are
 * then the TLS client certificate and are remembered for that host, cancel is remembered as "none",
 * ignore sends none this time), shouldOverrideUrlLoading for every redirect (true stops the load),
 * then onReceivedHttpError for a status of 400 or more and onPageFinished. A load that fails gives
 * onReceivedError with Chromium's net::ERR_* description, e.g. ERR_SSL_CLIENT_AUTH_SIGNATURE_FAILED
 * when the key given to proceed can't sign the handshake, then onPageFinished. A response that is
 * not a page (a PDF) goes to the DownloadListener and leaves the page as it was. Cookies are
 * android.webkit.CookieManager's. No JavaScript runs: tests play the user with follow() and submit().
 */
@Implements(WebView.class)
public class ShadowWebViewEngine extends ShadowWebView {

    static final String ACCEPT = "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8";
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/124.0.0.0 Mobile Safari/537.36";

    @RealObject
    private WebView view;
    /** host:port → {key, chain} after proceed, {} after cancel. */
    private final Map<String, Object[]> certChoices = new java.util.concurrent.ConcurrentHashMap<>();
    private int generation;
    private int loading;
    private String pageUrl;
    private String pageHtml = "";

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        start("GET", url, additionalHttpHeaders, null, null, true);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        super.loadUrl(url, null);
        start("POST", url, Map.of("Content-Type", "application/x-www-form-urlencoded"), postData, null, true);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        final int gen = ++generation;
        final String url = baseUrl == null ? "about:blank" : baseUrl;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (gen == generation) {
                client().onPageStarted(view, url, null);
                if (gen == generation) {
                    // The history entry gets baseUrl and historyUrl is ignored, unlike WebView,
                    // which records historyUrl as the entry.
                    show(url, data, true);
                    client().onPageFinished(view, url);
                }
            }
        });
    }

    @Implementation
    @Override
    protected void goBack() {
        if (canGoBack()) {
            super.goBack();
            start("GET", getUrl(), null, null, null, false);
        }
    }

    /** The page shown now (HTML as loaded). */
    public String getPage() {
        return pageHtml;
    }

    /** The user follows the first link of the page whose href contains part. */
    public void follow(String part) {
        for (Element a : Jsoup.parse(pageHtml, pageUrl).select("a[href]")) {
            if (a.attr("href").contains(part)) {
                userGet(a.absUrl("href"));
                return;
            }
        }
        throw new AssertionError("No link " + part + " on " + pageUrl);
    }

    /** The user fills the form that cssQuery selects (fields: name, value, ...) and sends it. */
    public void submit(String cssQuery, String... fields) {
        Document doc = Jsoup.parse(pageHtml, pageUrl);
        Element form = doc.selectFirst(cssQuery);
        if (form == null) {
            throw new AssertionError("No form " + cssQuery + " on " + pageUrl);
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (Element in : form.select("input[name], select[name], textarea[name]")) {
            String type = in.attr("type").toLowerCase();
            if (!type.matches("submit|button|image|reset") && (!type.matches("checkbox|radio") || in.hasAttr("checked"))) {
                values.put(in.attr("name"), in.tagName().equals("select") ? in.select("option[selected]").val() : in.val());
            }
        }
        for (int i = 0; i + 1 < fields.length; i += 2) {
            values.put(fields[i], fields[i + 1]);
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        String action = form.attr("action").isEmpty() ? pageUrl : form.absUrl("action");
        if (form.attr("method").equalsIgnoreCase("post")) {
            // a browser doesn't ask shouldOverrideUrlLoading for a POST
            start("POST", action, Map.of("Content-Type", "application/x-www-form-urlencoded"),
                    query.toString().getBytes(StandardCharsets.UTF_8), pageUrl, true);
        } else {
            userGet(action.replaceFirst("[?#].*$", "") + "?" + query);
        }
    }

    private void userGet(String url) {
        int gen = generation;
        if (!client().shouldOverrideUrlLoading(view, new Req(url, "GET", headers(null, pageUrl), false, true)) && gen == generation) {
            start("GET", url, null, null, pageUrl, true);
        }
    }

    private WebViewClient client() {
        return getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
    }

    private Map<String, String> headers(Map<String, String> extra, String referer) {
        Map<String, String> h = new HashMap<>();
        h.put("Accept", ACCEPT);
        String ua = view.getSettings().getUserAgentString();
        h.put("User-Agent", ua == null || ua.isEmpty() ? USER_AGENT : ua);
        h.put("Upgrade-Insecure-Requests", "1");
        if (referer != null) {
            h.put("Referer", referer);
        }
        if (extra != null) {
            h.putAll(extra);
        }
        return h;
    }

    private void start(String method, String url, Map<String, String> extra, byte[] body, String referer, boolean push) {
        final int gen = ++generation;
        Map<String, String> headers = headers(extra, referer);
        new Handler(Looper.getMainLooper()).post(() -> navigate(gen, method, url, headers, body, push, 0));
    }

    /** Whether a load waits for the network (which runs off the main thread, as in a browser). */
    public boolean isLoading() {
        return loading > 0;
    }

    private void navigate(int gen, String method, String url, Map<String, String> headers, byte[] body, boolean push, int hop) {
        WebViewClient c = client();
        if (url.startsWith("javascript:") || gen != generation) {
            return;
        }
        c.onPageStarted(view, url, null);
        Req req = new Req(url, method, headers, hop > 0, false);
        Page p = null;
        try {
            if (hop == 20) {
                throw new IOException("net::ERR_TOO_MANY_REDIRECTS");
            }
            if (!url.startsWith("http")) {
                p = new Page(200, "text/html", null, new byte[0], null);
            } else {
                // the network, and shouldInterceptRequest, on their own thread as in a browser:
                // a card's key may ask for its PIN on the main thread
                Chooser chooser = new Chooser(url, c);
                Handler main = new Handler(Looper.getMainLooper());
                loading++;
                new Thread(() -> {
                    Page got = null;
                    IOException failed = null;
                    try {
                        got = Page.of(c.shouldInterceptRequest(view, req));
                        if (got == null && gen == generation) {
                            got = fetch(method, url, headers, body, chooser, true);
                        }
                    } catch (IOException e) {
                        failed = e;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    Page g = got;
                    IOException f = failed;
                    main.post(() -> {
                        loading--;
                        if (g != null || f != null) {
                            arrived(gen, method, url, headers, body, push, hop, req, g, f);
                        }
                    });
                }, "webview-net").start();
                return;
            }
        } catch (IOException e) {
            arrived(gen, method, url, headers, body, push, hop, req, null, e);
            return;
        }
        arrived(gen, method, url, headers, body, push, hop, req, p, null);
    }

    private void arrived(int gen, String method, String url, Map<String, String> headers, byte[] body, boolean push, int hop,
                         Req req, Page p, IOException e) {
        WebViewClient c = client();
        if (gen != generation) {
            return;
        }
        if (e != null) {
            c.onReceivedError(view, req, error(e));
            c.onPageFinished(view, url);
            return;
        }
        if (p.code / 100 == 3 && p.location != null) {
            String next = resolve(url, p.location);
            boolean keep = p.code == 307 || p.code == 308;
            if (!c.shouldOverrideUrlLoading(view, new Req(next, keep ? method : "GET", headers, true, false))) {
                navigate(gen, keep ? method : "GET", next, headers, keep ? body : null, push, hop + 1);
            }
            return;
        }
        if (p.code >= 400) {
            // The reason phrase is fixed and the headers are empty, unlike WebView, which passes
            // the server's own reason phrase and response headers.
            c.onReceivedHttpError(view, req, new WebResourceResponse(p.type, p.charset, p.code, "Error",
                    Map.of(), new ByteArrayInputStream(p.body)));
        }
        if (p.isPage()) {
            show(url, p.text(), push);
        } else if (getDownloadListener() != null) {
            DownloadListener dl = getDownloadListener();
            // Content-Disposition is always passed as attachment, unlike WebView, which passes the
            // response's own header. The body has also already been read in full here before the
            // listener hears of it.
            dl.onDownloadStart(url, headers.get("User-Agent"), "attachment", p.type, p.body.length);
        }
        c.onPageFinished(view, url);
    }

    private void show(String url, String html, boolean push) {
        pageUrl = url;
        pageHtml = html == null ? "" : html;
        if (push) {
            pushEntryToHistory(url);
        }
    }

    static String resolve(String base, String location) {
        try {
            return new URL(new URL(base), location).toString();
        } catch (IOException e) {
            return location;
        }
    }

    /** One answer: from the network or from shouldInterceptRequest. */
    static final class Page {
        final int code;
        final String type;
        final String charset;
        final byte[] body;
        final String location;

        Page(int code, String type, String charset, byte[] body, String location) {
            this.code = code;
            this.type = type;
            this.charset = charset;
            this.body = body;
            this.location = location;
        }

        static Page of(WebResourceResponse r) throws IOException {
            if (r == null) {
                return null;
            }
            InputStream in = r.getData();
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            Map<String, String> h = r.getResponseHeaders();
            return new Page(r.getStatusCode() == 0 ? 200 : r.getStatusCode(), r.getMimeType(), r.getEncoding(), body,
                    h == null ? null : h.get("Location"));
        }

        boolean isPage() {
            return type == null || type.startsWith("text/") || type.contains("html") || type.contains("xml") || type.contains("json");
        }

        String text() {
            Charset cs = StandardCharsets.UTF_8;
            try {
                cs = charset == null ? cs : Charset.forName(charset);
            } catch (RuntimeException ignored) {
                // an unknown name: UTF-8
            }
            return new String(body, cs);
        }
    }

    /**
     * Fetches url without following redirects, with km (or none) to answer the server's certificate
     * request; the engine's own loads (webCookies) send and keep the CookieManager's cookies.
     */
    static Page fetch(String method, String url, Map<String, String> headers, byte[] body, X509ExtendedKeyManager km,
                      boolean webCookies) throws IOException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(km == null ? null : new KeyManager[] {km}, tmf.getTrustManagers(), null);
            OkHttpClient http = new OkHttpClient.Builder()
                    .sslSocketFactory(tls.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0])
                    .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS))
                    .protocols(List.of(Protocol.HTTP_1_1))
                    .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
                    .build();
            Request.Builder rb = new Request.Builder().url(url);
            String type = "application/x-www-form-urlencoded";
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getValue() != null && h.getKey().equalsIgnoreCase("Content-Type")) {
                    type = h.getValue();
                } else if (h.getValue() != null) {
                    rb.header(h.getKey(), h.getValue());
                }
            }
            String cookie = webCookies ? CookieManager.getInstance().getCookie(url) : null;
            if (cookie != null && !cookie.isEmpty()) {
                rb.header("Cookie", cookie);
            }
            rb.method(method, method.equals("GET") ? null : RequestBody.create(body == null ? new byte[0] : body, MediaType.get(type)));
            try (Response r = http.newCall(rb.build()).execute()) {
                for (String c : webCookies ? r.headers("Set-Cookie") : List.<String>of()) {
                    CookieManager.getInstance().setCookie(url, c);
                }
                Chooser chooser = km instanceof Chooser ? (Chooser) km : null;
                if (chooser != null && chooser.handedOut && r.handshake() != null && r.handshake().localCertificates().isEmpty()) {
                    // the key was taken but no certificate went out: it couldn't sign
                    throw new SignatureFailed(null);
                }
                MediaType mt = r.body().contentType();
                return new Page(r.code(), mt == null ? null : mt.type() + "/" + mt.subtype(),
                        mt == null || mt.charset() == null ? null : mt.charset().name(), r.body().bytes(), r.header("Location"));
            }
        } catch (SSLException e) {
            if (km instanceof Chooser && ((Chooser) km).handedOut && signingFailed(e)) {
                throw new SignatureFailed(e);
            }
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static boolean signingFailed(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            // JSSE: "Cannot produce CertificateVerify signature"; Conscrypt (BoringSSL): "RSA routines"
            if (String.valueOf(t.getMessage()).matches("(?s).*(CertificateVerify|PRIVATE_KEY_OPERATION|RSA routines|EC routines|ECDSA routines).*")
                    || t instanceof ProviderException
                    || (t instanceof GeneralSecurityException && !(t instanceof CertificateException))) {
                return true;
            }
        }
        return false;
    }

    /** The client certificate's key couldn't sign the handshake. */
    static final class SignatureFailed extends SSLHandshakeException {
        SignatureFailed(Throwable cause) {
            super("net::ERR_SSL_CLIENT_AUTH_SIGNATURE_FAILED");
            initCause(cause);
        }
    }

    /** Chromium's error code and description for a failed load. */
    static WebResourceError error(IOException e) {
        int code = WebViewClient.ERROR_CONNECT;
        String d = "net::ERR_EMPTY_RESPONSE";
        if (e instanceof SignatureFailed) {
            code = WebViewClient.ERROR_FAILED_SSL_HANDSHAKE;
            d = e.getMessage();
        } else if (e instanceof UnknownHostException) {
            code = WebViewClient.ERROR_HOST_LOOKUP;
            d = "net::ERR_NAME_NOT_RESOLVED";
        } else if (e instanceof ConnectException) {
            d = "net::ERR_CONNECTION_REFUSED";
        } else if (e instanceof SocketTimeoutException) {
            code = WebViewClient.ERROR_TIMEOUT;
            d = "net::ERR_TIMED_OUT";
        } else if (e instanceof SSLException) {
            code = WebViewClient.ERROR_FAILED_SSL_HANDSHAKE;
            d = "net::ERR_SSL_PROTOCOL_ERROR";
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof CertificateException) {
                    d = "net::ERR_CERT_AUTHORITY_INVALID";
                }
            }
        } else if (String.valueOf(e.getMessage()).startsWith("net::ERR_TOO_MANY_REDIRECTS")) {
            code = WebViewClient.ERROR_REDIRECT_LOOP;
            d = e.getMessage();
        }
        final int errorCode = code;
        final String description = d;
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return errorCode;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        };
    }

    /** A main-frame request as the client sees it. */
    static final class Req implements WebResourceRequest {
        private final Uri url;
        private final String method;
        private final Map<String, String> headers;
        private final boolean redirect;
        private final boolean gesture;

        Req(String url, String method, Map<String, String> headers, boolean redirect, boolean gesture) {
            this.url = Uri.parse(url);
            this.method = method;
            this.headers = new HashMap<>(headers);
            this.redirect = redirect;
            this.gesture = gesture;
        }

        @Override public Uri getUrl() { return url; }
        /**
         * Always true because this stub requests only the page itself. WebView also calls
         * shouldInterceptRequest for subresources such as images, scripts and frames, which never
         * reach the client here.
         */
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return redirect; }
        @Override public boolean hasGesture() { return gesture; }
        @Override public String getMethod() { return method; }
        @Override public Map<String, String> getRequestHeaders() { return headers; }
    }

    /** Answers the server's certificate request of one connection through the client. */
    private final class Chooser extends X509ExtendedKeyManager {
        private final String host;
        private final int port;
        private final WebViewClient client;
        private boolean asked;
        boolean handedOut;
        private PrivateKey key;
        private X509Certificate[] chain;

        Chooser(String url, WebViewClient client) {
            Uri u = Uri.parse(url);
            this.host = u.getHost();
            this.port = u.getPort() < 0 ? 443 : u.getPort();
            this.client = client;
        }

        private String choose(String[] keyTypes, Principal[] issuers) {
            if (!asked) {
                asked = true;
                Object[][] answer = {certChoices.get(host + ":" + port)};
                if (answer[0] == null) {
                    onMain(() -> client.onReceivedClientCertRequest(view, new ClientCertRequest() {
                        // Key types are a fixed pair whatever the server asked for, unlike
                        // WebView, which passes the types from the server's request.
                        @Override public String[] getKeyTypes() { return new String[] {"RSA", "ECDSA"}; }
                        @Override public Principal[] getPrincipals() { return issuers; }
                        @Override public String getHost() { return host; }
                        @Override public int getPort() { return port; }
                        @Override public void proceed(PrivateKey k, X509Certificate[] c) { answer[0] = k == null ? new Object[0] : new Object[] {k, c}; }
                        @Override public void ignore() { answer[0] = null; }
                        @Override public void cancel() { answer[0] = new Object[0]; }
                    }));
                    if (answer[0] != null) {
                        certChoices.put(host + ":" + port, answer[0]);
                    }
                }
                // The answer is read as soon as onReceivedClientCertRequest returns. A proceed or
                // cancel that the client calls later, for example from a KeyChain callback on
                // another thread, therefore counts here as ignore, whereas WebView lets the client
                // answer asynchronously.
                Object[] choice = answer[0];
                if (choice != null && choice.length == 2) {
                    key = (PrivateKey) choice[0];
                    chain = (X509Certificate[]) choice[1];
                }
            }
            return key != null && Arrays.asList(keyTypes).contains(key.getAlgorithm()) ? "client" : null;
        }

        /** Runs r on the main thread (the client's thread) and waits for it. */
        private void onMain(Runnable r) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();
                return;
            }
            java.util.concurrent.FutureTask<Void> task = new java.util.concurrent.FutureTask<>(r, null);
            new Handler(Looper.getMainLooper()).post(task);
            try {
                task.get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) { return choose(keyType, issuers); }
        @Override public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) { return choose(keyType, issuers); }
        @Override public X509Certificate[] getCertificateChain(String alias) { return chain; }
        @Override public PrivateKey getPrivateKey(String alias) {
            handedOut = true;
            return key;
        }
        @Override public String[] getClientAliases(String keyType, Principal[] issuers) { return null; }
        @Override public String[] getServerAliases(String keyType, Principal[] issuers) { return null; }
        @Override public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) { return null; }
    }
}
