package com.torsanor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The WebView engine stand-in, driven through a plain WebView and WebViewClient over the
 * replacement sites (until the app's WebView services run, which will test it through their flows).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebViewEngineTest {

    private static final String ZARAGOZA = "https://firmasso2.zaragoza.es/identityServer/IndentityServlet?SSO_PeticionOriginal="
            + "https%3A%2F%2Fwww.zaragoza.es%2FseaV2Ciudadano%2Finicio.faces&SSO_PAGINA_ERROR=https://www.zaragoza.es/error";
    private static KeyPair keys;
    private static X509Certificate cert;

    private final List<String> events = new ArrayList<>();
    private PrivateKey answerKey;

    @BeforeClass
    public static void citizen() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keys = gen.generateKeyPair();
        X500Name subject = new X500Name("CN=ESPAÑOL ESPAÑOL JUAN - 99999999R,C=ES");
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), subject, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    private WebView open(String url) throws Exception {
        HostServer.start();
        WebViewSites.register();
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView v, String u, Bitmap icon) {
                events.add("started " + u);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                events.add("intercept " + r.getUrl().getHost() + " " + r.getRequestHeaders().get("Accept").startsWith("text/html,"));
                return null;
            }

            @Override
            public void onReceivedClientCertRequest(WebView v, ClientCertRequest r) {
                events.add("cert " + r.getHost());
                r.proceed(answerKey, new X509Certificate[] {cert});
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                events.add("override " + r.getUrl() + (r.isRedirect() ? " redirect" : ""));
                return false;
            }

            @Override
            public void onPageFinished(WebView v, String u) {
                events.add("finished " + u);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                events.add("error " + e.getDescription());
            }
        });
        view.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void loadsThePageWithTheClientCertificateThroughTheRedirectAndDownloadsItsPdf() throws Exception {
        answerKey = keys.getPrivate();
        WebView view = open(ZARAGOZA);

        String page = "https://www.zaragoza.es/seaV2Ciudadano/inicio.faces";
        assertEquals(List.of("started " + ZARAGOZA, "intercept firmasso2.zaragoza.es true", "cert firmasso2.zaragoza.es",
                "override " + page + " redirect", "started " + page, "intercept www.zaragoza.es true", "cert www.zaragoza.es",
                "finished " + page), events);
        ShadowWebViewEngine engine = Shadow.extract(view);
        assertTrue(engine.getPage(), engine.getPage().contains("ESPAÑOL ESPAÑOL JUAN &middot; NIF 99999999R"));
        assertEquals(page, view.getUrl());

        // the user opens Murcia's folder; its PDF link goes to the download manager
        view.loadUrl("https://sede.murcia.es/carpeta/");
        shadowOf(Looper.getMainLooper()).idle();
        String link = engine.getPage().replaceFirst("(?s).*href=\"([^\"]*listpdf[^\"]*)\".*", "$1").replace("&amp;", "&");
        List<Long> done = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                done.add(i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse(ShadowWebViewEngine.resolve("https://sede.murcia.es/carpeta/", link)))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "AytoMurcia99999999R.pdf"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(id), done);
        byte[] pdf = Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AytoMurcia99999999R.pdf").toPath());
        assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void reportsAHostThatIsDownAndAKeyThatCannotSign() throws Exception {
        HostServer.start();
        HostServer.setDown("firmasso2.zaragoza.es", true);
        try {
            open(ZARAGOZA);
        } finally {
            HostServer.setDown("firmasso2.zaragoza.es", false);
        }
        assertEquals(List.of("started " + ZARAGOZA, "intercept firmasso2.zaragoza.es true", "cert firmasso2.zaragoza.es",
                "error net::ERR_EMPTY_RESPONSE", "finished " + ZARAGOZA), events);

        events.clear();
        answerKey = new PrivateKey() {
            @Override public String getAlgorithm() { return "RSA"; }
            @Override public String getFormat() { return null; }
            @Override public byte[] getEncoded() { return null; }
        };
        open(ZARAGOZA);
        assertEquals(List.of("started " + ZARAGOZA, "intercept firmasso2.zaragoza.es true", "cert firmasso2.zaragoza.es",
                "error net::ERR_SSL_CLIENT_AUTH_SIGNATURE_FAILED", "finished " + ZARAGOZA), events);
    }
}
