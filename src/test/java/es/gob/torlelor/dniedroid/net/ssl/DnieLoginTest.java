/*
 * Drives a TLS 1.2 client-authenticated handshake between a loopback server built on the Bouncy
 * Castle JSSE provider and a client factory holding either the virtual card's key store or the
 * application's software-certificate store. serve must run first: it opens the socket kept in
 * server, whose port login reads and which tearDown closes, and returns a future with the client
 * certificate the server saw, or null when the handshake failed. login runs the client on its own
 * thread while the test thread pumps the main looper and answers each PIN dialog, recording its
 * message in prompts. The card tests build their factory through cardLogin, which also hands back
 * the card's key store so the key's recorded failure can be checked.
 */
package es.gob.torlelor.dniedroid.net.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.TorsaNor;
import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.database.CertificatesDOStore;
import com.torsanor.host.HostServer;
import com.torsanor.host.ShadowKeyChain;
import com.torsanor.host.VirtualDnie;

import de.tsenger.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

import es.dniedroidfnmt.R;
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DniePrivateKey;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.BCSSLParameters;
import org.bouncycastle.jsse.BCSSLSocket;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Logging in over TLS 1.2 with client authentication: with the DNIe's authentication key (its PIN
 * asked through the dialog) or with the KeyChain's software certificate chosen on the
 * certificate-choice page. The handshake runs on a worker thread; the test answers the dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class DnieLoginTest {

    /**
     * Trust store of the test CA, used both as the server's trust anchors and as the client
     * factory's trust store, and loaded with the CA password.
     */
    private static final String TRUST_FILE = "stubs/host/ca/truststore.p12";
    /**
     * Each task gets a new thread of its own, so the server's accept and the client's handshake
     * run at the same time.
     */
    private static final Executor THREAD = r -> new Thread(r).start();
    /**
     * Messages of the PIN dialogs answered by login, in order; JUnit makes a fresh instance, and
     * so a fresh list, for each test method.
     */
    private final List<String> prompts = new ArrayList<>();
    private SSLServerSocket server;

    @After
    public void tearDown() throws Exception {
        // Static state is reset after each test: the registered PIN dialog, and the
        // software-certificate flag that the certificate-page test leaves set.
        PasswordUI.setPasswordDialog(null);
        TorsaNor.bSwCertInUse = false;
        // Closing the socket makes a still-pending accept throw, which the server task reports as
        // null.
        server.close();
    }

    private static KeyStore p12(String file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, HostServer.CA_PASSWORD);
        }
        return ks;
    }

    /**
     * A TLS 1.2 server on loopback that requires a client certificate of the test CA and, like the
     * sites the card logs in to, takes RSA PKCS#1 signatures (the card can't sign PSS, and Conscrypt
     * would choose PSS); gives the certificate it got.
     */
    private CompletableFuture<X509Certificate> serve() throws Exception {
        // The CA store's first alias is taken as its one entry; that key signs the server
        // certificate below.
        KeyStore ca = p12(HostServer.CA_FILE);
        String alias = ca.aliases().nextElement();
        X509Certificate caCert = (X509Certificate) ca.getCertificate(alias);
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(caCert,
                BigInteger.ONE, caCert.getNotBefore(), caCert.getNotAfter(), new X500Name("CN=127.0.0.1"), kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build((PrivateKey) ca.getKey(alias, HostServer.CA_PASSWORD))));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The key entry carries the chain {server certificate, CA}, so a client trusting the CA
        // can build the path.
        ks.setKeyEntry("server", kp.getPrivate(), HostServer.CA_PASSWORD, new Certificate[] {cert, caCert});
        // Keeps Bouncy Castle JSSE's log output to warnings and above.
        Logger.getLogger("org.bouncycastle.jsse").setLevel(Level.WARNING);
        // Key managers, trust managers and context all come from one BC JSSE provider, so the
        // accepted sockets are BCSSLSocket, as the casts in the accept task require.
        Provider bc = new BouncyCastleJsseProvider(new BouncyCastleProvider());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", bc);
        kmf.init(ks, HostServer.CA_PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", bc);
        tmf.init(p12(TRUST_FILE));
        SSLContext ctx = SSLContext.getInstance("TLSv1.2", bc);
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 takes a free ephemeral port, which login reads back; backlog 1 on the loopback
        // address is enough for the one connection each test makes.
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setEnabledProtocols(new String[] {"TLSv1.2"});
        // With client authentication required, the handshake fails unless the client sends a
        // certificate that chains to the trust store.
        server.setNeedClientAuth(true);
        return CompletableFuture.supplyAsync(() -> {
            try (SSLSocket s = (SSLSocket) server.accept()) {
                // Signature schemes are set on each accepted socket, before its handshake starts.
                BCSSLParameters p = ((BCSSLSocket) s).getParameters();
                p.setSignatureSchemes(new String[] {"rsa_pkcs1_sha256", "rsa_pkcs1_sha384", "rsa_pkcs1_sha512"});
                ((BCSSLSocket) s).setParameters(p);
                s.startHandshake();
                // A single byte with value 1 tells the client the handshake completed; login
                // treats anything else as failure.
                s.getOutputStream().write(1);
                // The first peer certificate is the client's end-entity certificate, which the
                // tests compare with the card's or the KeyChain's certificate.
                return (X509Certificate) s.getSession().getPeerCertificates()[0];
            } catch (Exception e) {
                // Any failure, a rejected handshake or the socket closed in tearDown, becomes
                // null.
                return null;
            }
        }, THREAD);
    }

    /** Logs in on a worker thread, answering the PIN dialogs with pins (null: cancel); the error, or null. */
    private Throwable login(SSLSocketFactory factory, String... pins) throws Exception {
        // Reads the port opened by serve, so serve must already have run.
        int port = server.getLocalPort();
        CompletableFuture<Throwable> done = CompletableFuture.supplyAsync(() -> {
            try (SSLSocket s = (SSLSocket) factory.createSocket("127.0.0.1", port)) {
                s.startHandshake();
                // read returns -1 when the server closed without writing, which yields "no
                // answer"; a failed handshake throws instead and is returned as is.
                return s.getInputStream().read() == 1 ? null : new IllegalStateException("no answer");
            } catch (Throwable e) {
                return e;
            }
        }, THREAD);
        // The last dialog answered, so a dialog still showing on the next pass is not answered
        // twice.
        AlertDialog answered = null;
        // Up to 1500 passes of about 20 ms (roughly 30 seconds), ending early once the client task
        // is done.
        for (int i = 0; i < 1500 && !done.isDone(); i++) {
            // The PIN dialogs are shown on the main thread, so idling its looper is what brings
            // them up.
            ShadowLooper.idleMainLooper();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d != answered && d.isShowing()) {
                answered = d;
                prompts.add(shadowOf(d).getMessage().toString());
                // The n-th new dialog gets pins[n-1]: given "000000", "111111", "222222", the
                // third dialog gets "222222"; a dialog beyond the given pins fails with an index
                // out of bounds.
                String pin = pins[prompts.size() - 1];
                if (pin == null) {
                    d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                } else {
                    ((EditText) d.findViewById(R.id.password_edit)).setText(pin);
                    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
            // The sleep gives the worker thread time between passes.
            Thread.sleep(20);
        }
        // Waits at most 5 more seconds for the client's result.
        return done.get(5, TimeUnit.SECONDS);
    }

    /** The reader screen's part: the card read, the PIN dialog registered, the socket factory on the card's store. */
    private SSLSocketFactory cardLogin(VirtualDnie dnie, KeyStore[] store) throws Exception {
        // A plain activity gives the PIN dialog a window; it is not the app's main screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Loading the DNIeKS store with the card's CAN and its presented tag reads the virtual
        // card through the NFC fragment's provider.
        store[0] = KeyStore.getInstance("DNIeKS", NFCCommReaderFragment.getProvider());
        store[0].load(DnieLoadParameter.getBuilder(new String[] {dnie.citizen.getProperty("can")}, VirtualDnie.present(dnie)).build());
        PasswordUI.setPasswordDialog(new PasswordUI(activity, true));
        // The store goes back through the one-element array so tests can later read the key's
        // recorded failure; the factory is built over it and the test trust store.
        return DNIeSSLSocketFactory.getInstance(store[0], p12(TRUST_FILE), new KeyManagerPolicy(null, true), activity);
    }

    private String pinMessage(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void cardLogsInWithItsAuthenticationCertificateAskingThePinOnce() throws Exception {
        VirtualDnie dnie = new VirtualDnie(VirtualDnie.CITIZEN_FILE);
        CompletableFuture<X509Certificate> seen = serve();
        SSLSocketFactory factory = cardLogin(dnie, new KeyStore[1]);

        // The correct PIN from the card's data completes the handshake, so login returns null.
        assertNull(login(factory, dnie.citizen.getProperty("pin")));
        assertEquals(dnie.authCert, seen.get(5, TimeUnit.SECONDS));
        // Exactly one prompt, carrying the plain PIN message.
        assertEquals(List.of(pinMessage(R.string.lib_dni_password_msg)), prompts);
    }

    @Test
    public void wrongPinAsksAgainWithTheAttemptsLeftAndTheThirdLocksTheCard() throws Exception {
        VirtualDnie dnie = new VirtualDnie(VirtualDnie.CITIZEN_FILE);
        CompletableFuture<X509Certificate> seen = serve();
        KeyStore[] store = new KeyStore[1];
        SSLSocketFactory factory = cardLogin(dnie, store);

        // Three wrong PINs fail the handshake, and the server records no certificate.
        assertNotNull(login(factory, "000000", "111111", "222222"));
        assertNull(seen.get(5, TimeUnit.SECONDS));
        // The prompt follows the tries left: the plain message first, then the count message with
        // #NUMBER set to 2, then the last-try message.
        assertEquals(List.of(pinMessage(R.string.lib_dni_password_msg),
                pinMessage(R.string.lib_dni_password_msg_n_tries).replace("#NUMBER", "2"),
                pinMessage(R.string.lib_dni_password_msg_one_left)), prompts);
        // The authentication key keeps its last signing failure; after the third wrong PIN it is
        // the locked-mode exception.
        RuntimeException why = ((DniePrivateKey) store[0].getKey("CertAutenticacion", null)).getSignFailure();
        assertTrue(String.valueOf(why), why instanceof AuthenticationModeLockedException);
    }

    @Test
    public void cancelledPinEndsTheLogin() throws Exception {
        VirtualDnie dnie = new VirtualDnie(VirtualDnie.CITIZEN_FILE);
        CompletableFuture<X509Certificate> seen = serve();
        KeyStore[] store = new KeyStore[1];
        SSLSocketFactory factory = cardLogin(dnie, store);

        // A null answer presses the cancel button; the cast makes Java pass an array with one null
        // element rather than a null array.
        assertNotNull(login(factory, (String) null));
        assertNull(seen.get(5, TimeUnit.SECONDS));
        // Cancelling ends the login with no second prompt.
        assertEquals(1, prompts.size());
        RuntimeException why = ((DniePrivateKey) store[0].getKey("CertAutenticacion", null)).getSignFailure();
        assertTrue(String.valueOf(why), why instanceof CancelledOperationException);
    }

    @Test
    public void softwareCertificateChosenOnTheCertificatePageLogsIn() throws Exception {
        CompletableFuture<X509Certificate> seen = serve();
        WidgetDNIeMainActivity activity = Robolectric.buildActivity(WidgetDNIeMainActivity.class).setup().get();
        MyAppWidgetDNIe app = (MyAppWidgetDNIe) activity.getApplication();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_certselection, 0);
        // Shows the certificate-choice page opened through the drawer on the line above.
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.llbtn_cert_sw).performClick();
        // Polls for up to 250 × 20 ms (about 5 seconds) for the private key; the idle after the
        // loop runs what was posted to the main thread meanwhile.
        for (int i = 0; i < 250 && app.getPrivateKey() == null; i++) {
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();

        X509Certificate cert = (X509Certificate) ShadowKeyChain.store().getCertificate(ShadowKeyChain.alias());
        assertTrue(TorsaNor.bSwCertInUse);
        assertEquals(ShadowKeyChain.alias(), app.getSwCertAlias());
        assertEquals(cert, app.getCertificateChain()[0]);
        // The chosen certificate is also recorded in the certificate store, whose first entry
        // carries the NIF 99999999R.
        assertEquals("99999999R", new CertificatesDOStore(activity).getAll().get(0).getDocNumber());

        // Built on the application's key store, which now holds the software key.
        SSLSocketFactory factory = DNIeSSLSocketFactory.getInstance(app.getKeyStore(), p12(TRUST_FILE),
                new KeyManagerPolicy(null, true), activity);
        // No pins are given: a PIN dialog here would index past the empty array, and prompts must
        // stay empty.
        assertNull(login(factory));
        assertEquals(cert, seen.get(5, TimeUnit.SECONDS));
        assertTrue(prompts.isEmpty());
    }
}
