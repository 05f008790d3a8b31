package com.torsanor.host;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * The Android KeyChain: it holds one software certificate, the key and chain of the PKCS#12 file
 * {@link #FILE} (issued by the test CA). The picker answers with its alias on another thread, as the
 * system picker does, or with null when a test has it cancelled ({@link #cancelNext}); the key and
 * chain can't be read on the main thread, as on devices.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {

    public static final String FILE = "stubs/host/keychain.p12";
    private static KeyStore store;
    /** The next picker is cancelled by the user: it answers a null alias. */
    public static volatile boolean cancelNext;

    /** The PKCS#12 file, loaded once. */
    public static synchronized KeyStore store() throws Exception {
        if (store == null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(FILE)) {
                ks.load(in, HostServer.CA_PASSWORD);
            }
            store = ks;
        }
        return store;
    }

    /** The alias of the one certificate the KeyChain holds. */
    public static String alias() throws Exception {
        return store().aliases().nextElement();
    }

    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes,
                                                Principal[] issuers, Uri uri, String alias) {
        boolean cancelled = cancelNext;
        cancelNext = false;
        new Thread(() -> {
            try {
                response.alias(cancelled ? null : alias());
            } catch (Exception e) {
                response.alias(null);
            }
        }, "KeyChain").start();
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias) throws Exception {
        offMain(alias);
        return (PrivateKey) store().getKey(alias, HostServer.CA_PASSWORD);
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias) throws Exception {
        offMain(alias);
        Certificate[] chain = store().getCertificateChain(alias);
        return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    private static void offMain(String alias) {
        if (alias == null) {
            throw new NullPointerException("alias == null");
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
    }
}
