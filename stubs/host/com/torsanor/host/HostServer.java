package com.torsanor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The replacement for the outside web servers: one HTTPS server on 127.0.0.1:443 for every host
 * that stubs/host/hosts maps there. Its certificate is issued at start by the test CA
 * (stubs/host/ca) for all those names. It asks for a client certificate without requiring one
 * (TLS 1.2 with PKCS#1 signatures, as the card's RSA keys can't sign PSS). Handlers are routed by the Host
 * header and the longest path prefix; a route may be switched off to play a site that is down.
 */
public final class HostServer {

    public static final String CA_FILE = "stubs/host/ca/ca.p12";
    public static final char[] CA_PASSWORD = "changeit".toCharArray();
    private static final String HOSTS_FILE = "stubs/host/hosts";
    private static final String RUNNING = "torsanor.hostserver";

    private static final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    // BouncyCastle's TLS reports every handshake it refuses; only its errors are printed
    private static final java.util.logging.Logger BC_LOG = java.util.logging.Logger.getLogger("org.bouncycastle");
    private static final Map<String, Boolean> down = new ConcurrentHashMap<>();

    private HostServer() {
    }

    /** Starts the server (again, in this class loader: Robolectric may load this class more than once). */
    public static synchronized void start() throws Exception {
        BC_LOG.setLevel(java.util.logging.Level.SEVERE);
        Object old = System.getProperties().get(RUNNING);
        if (old instanceof HttpsServer) {
            ((HttpsServer) old).stop(0);
        }
        HttpsServer server = HttpsServer.create();
        // another test run on this machine may hold the port for a while: wait for it
        for (int tries = 0; ; tries++) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", 443), 50);
                break;
            } catch (java.net.BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        final SSLContext ssl = serverContext(hostNames("127.0.0.1"));
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ssl.getDefaultSSLParameters();
                p.setProtocols(new String[] {"TLSv1.2"});
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        server.createContext("/", HostServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "host-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.getProperties().put(RUNNING, server);
    }

    /** Serves the paths under prefix of host (e.g. "sede.sepe.gob.es", "/") with handler. */
    public static void route(String host, String prefix, HttpHandler handler) {
        routes.put(host + prefix, handler);
    }

    /** Stops serving a prefix that route gave (a test's own answer), so the site's own serves again. */
    public static void unroute(String host, String prefix) {
        routes.remove(host + prefix);
    }

    /** A host that is down closes every connection without an answer. */
    public static void setDown(String host, boolean isDown) {
        down.put(host, isDown);
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        if (down.getOrDefault(host, false)) {
            ex.close();
            return;
        }
        String key = host + ex.getRequestURI().getPath();
        HttpHandler best = null;
        int bestLen = -1;
        for (Map.Entry<String, HttpHandler> e : routes.entrySet()) {
            if (key.startsWith(e.getKey()) && e.getKey().length() > bestLen) {
                best = e.getValue();
                bestLen = e.getKey().length();
            }
        }
        if (best == null) {
            send(ex, 404, "text/plain", ("No page " + key).getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            best.handle(ex);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Writes a whole answer. */
    public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    /** The client certificate the request came with, or null. */
    public static X509Certificate clientCertificate(HttpExchange ex) {
        try {
            Certificate[] chain = ((HttpsExchange) ex).getSSLSession().getPeerCertificates();
            return (X509Certificate) chain[0];
        } catch (Exception e) {
            return null;
        }
    }

    /** The names that the hosts file maps to address. */
    public static List<String> hostNames(String address) throws IOException {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(HOSTS_FILE))) {
            String[] f = line.trim().split("\\s+");
            if (f.length > 1 && f[0].equals(address)) {
                for (int i = 1; i < f.length; i++) {
                    names.add(f[i]);
                }
            }
        }
        return names;
    }

    /** A server SSLContext whose key and certificate (for names) the test CA issues now. */
    public static SSLContext serverContext(List<String> names) throws Exception {
        // BouncyCastle's TLS, asking for PKCS#1 signatures: the card's key can't sign RSA-PSS
        SSLContext ctx = SSLContext.getInstance("TLSv1.2", new BouncyCastleJsseProvider(new BouncyCastleProvider()));
        String schemes = System.getProperty("jdk.tls.server.SignatureSchemes");
        System.setProperty("jdk.tls.server.SignatureSchemes", "rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512");
        try {
            ctx.init(keyManagers(names).getKeyManagers(), new TrustManager[] {new X509TrustManager() {
                // any client certificate is taken: the pages read the citizen from it
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
        } finally {
            if (schemes == null) {
                System.clearProperty("jdk.tls.server.SignatureSchemes");
            } else {
                System.setProperty("jdk.tls.server.SignatureSchemes", schemes);
            }
        }
        return ctx;
    }

    /** A key manager holding a key and certificate (for names) that the test CA issues now. */
    public static KeyManagerFactory keyManagers(List<String> names) throws Exception {
        KeyStore ca = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(CA_FILE)) {
            ca.load(in, CA_PASSWORD);
        }
        String alias = ca.aliases().nextElement();
        X509Certificate caCert = (X509Certificate) ca.getCertificate(alias);
        PrivateKey caKey = (PrivateKey) ca.getKey(alias, CA_PASSWORD);
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();
        GeneralName[] san = new GeneralName[names.size()];
        for (int i = 0; i < san.length; i++) {
            san[i] = new GeneralName(GeneralName.dNSName, names.get(i));
        }
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 30 * 86400000L), new X500Name("CN=" + names.get(0)), kp.getPublic());
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(san));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", kp.getPrivate(), CA_PASSWORD, new Certificate[] {cert, caCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", new BouncyCastleJsseProvider(new BouncyCastleProvider()));
        kmf.init(ks, CA_PASSWORD);
        return kmf;
    }

    /** The query or form fields of a request ("a=1&b=2"), decoded. */
    public static Map<String, String> fields(String query) {
        Map<String, String> m = new TreeMap<>();
        if (query == null || query.isEmpty()) {
            return m;
        }
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            m.put(java.net.URLDecoder.decode(k, StandardCharsets.UTF_8), java.net.URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
