package com.torsanor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

/** Starts the app as the launcher does and lets the main thread run; shared by the screen tests. */
final class Screens {

    private Screens() {
    }

    /** Resets the process-wide session flags a previous test may have left. */
    static void reset() {
        TorsaNor.bUserLoggedIn = false;
        TorsaNor.bSwCertInUse = false;
        TorsaNor.bSwExtraDataInitialized = false;
        TorsaNor.bLastActionSuccessfull = false;
        MyAppWidgetDNIe.m_httpClients.clear();
        Paso01_CertTypeSel_VP._bSelectedPhisicalStore = false;
        // the WebView services' clients, kept for the process
        for (int site : new int[] {16, 32, 64, 80, 96, 144, 160, 176, 192, 208, 240, 496, 752, 1008, 1264, 1520}) {
            ((MyAppWidgetDNIe) RuntimeEnvironment.getApplication()).setGlobalWebView(null, site);
        }
    }

    static WidgetDNIeMainActivity start() {
        // the device has NFC switched on (the reader screen needs it)
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        WidgetDNIeMainActivity a = Robolectric.buildActivity(WidgetDNIeMainActivity.class).setup().get();
        idle();
        return a;
    }

    /** A user with a session, as the reader leaves it after a login. */
    static void logIn(WidgetDNIeMainActivity a) {
        TorsaNor.bUserLoggedIn = true;
        ((MyAppWidgetDNIe) a.getApplicationContext()).setUserData("CARMEN ESPAÑOLA ESPAÑOLA", "99999999R");
    }

    /** Runs posted work and the layout passes (frames) that fire spinner and pager callbacks. */
    static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static int destination(WidgetDNIeMainActivity a) {
        return a.navController.getCurrentDestination().getId();
    }

    /** The fragment the nav host shows now. */
    static Fragment shown(WidgetDNIeMainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
    }

    static MyAppWidgetDNIe app() {
        return (MyAppWidgetDNIe) RuntimeEnvironment.getApplication();
    }
}
