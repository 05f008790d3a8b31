/*
 * Tests the rating prompt and the result screens. Each test starts logged in with the last action
 * marked successful, a user set on the application and two unrelated settings stored.
 * assertOtherSettingsKept checks those two settings survive the prompt writing its own keys.
 * Choosing never again stores that the app is rated and sets the attempts counter to -1, after
 * which pause and resume cycles show no new dialog. Choosing later resets the counter to 0. The
 * result-screen test calls the activity's show methods directly, and the last test confirms logout
 * from the close-session screen.
 */
package com.torsanor;

import static com.torsanor.Screens.destination;
import static com.torsanor.Screens.idle;
import static com.torsanor.Screens.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.torsanor.host.ShadowWebViewEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** The rating prompt after a successful operation, and the result screens the services lead to. */
@RunWith(RobolectricTestRunner.class)
public class RatingResultsTest {

    @Before
    public void loggedInAfterASuccess() {
        Screens.reset();
        // Static flags are set after the reset, so every test starts logged in with a successful
        // last action.
        TorsaNor.bUserLoggedIn = true;
        TorsaNor.bLastActionSuccessfull = true;
        Screens.app().setUserData("CARMEN ESPAÑOLA ESPAÑOLA", "99999999R");
        // Two settings the prompt must never change, checked by assertOtherSettingsKept.
        prefs().edit().putBoolean(WidgetDNIeMainActivity.ENABLE_SEGSOC, true).putString(WidgetDNIeMainActivity.MYDNIECAN, "123456").apply();
    }

    private static void assertOtherSettingsKept() {
        assertTrue(prefs().getBoolean(WidgetDNIeMainActivity.ENABLE_SEGSOC, false));
        assertEquals("123456", prefs().getString(WidgetDNIeMainActivity.MYDNIECAN, null));
    }

    @Test
    public void neverAgainStopsThePromptWithoutLosingOtherSettings() {
        // With the counter at 3, the prompt is showing as soon as the activity is set up.
        prefs().edit().putInt(WidgetDNIeMainActivity.ATTEMPTS_2_RATE, 3).apply();
        ActivityController<WidgetDNIeMainActivity> c = Robolectric.buildActivity(WidgetDNIeMainActivity.class).setup();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The never-ask checkbox is found using a service constant as its view id.
        d.findViewById(WidgetDNIeMainActivity.SERVICIO_NEVER_ASK_ME_AGAIN).performClick();
        d.findViewById(R.id.btnVolver).performClick();
        assertFalse(d.isShowing());
        assertTrue(prefs().getBoolean(WidgetDNIeMainActivity.ALREADY_RATED_APP, false));
        // -1 in the counter is what never again leaves behind, alongside the already-rated flag.
        assertEquals(-1, prefs().getInt(WidgetDNIeMainActivity.ATTEMPTS_2_RATE, 0));
        assertOtherSettingsKept();

        // Counts dialogs shown so far; six pause and resume cycles must add none.
        int shown = ShadowDialog.getShownDialogs().size();
        for (int i = 0; i < 6; i++) {
            c.pause().resume();
            idle();
        }
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void hubPromptCountsAndLaterRestartsTheCount() {
        WidgetDNIeMainActivity a = Screens.start();
        assertOtherSettingsKept();
        // Going to help and back to the hub enters the hub again with the counter at 5, which
        // shows the prompt.
        prefs().edit().putInt(WidgetDNIeMainActivity.ATTEMPTS_2_RATE, 5).apply();
        NavigationView drawer = a.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_help, 0);
        idle();
        drawer.getMenu().performIdentifierAction(R.id.nav_servicios_main, 0);
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.btnMasTarde).performClick();
        assertFalse(d.isShowing());
        // Later puts the counter back to 0, so the count starts again.
        assertEquals(0, prefs().getInt(WidgetDNIeMainActivity.ATTEMPTS_2_RATE, -1));
        assertOtherSettingsKept();
    }

    @Test
    public void resultScreensShowWhatTheServiceSent() {
        TorsaNor.bLastActionSuccessfull = false;
        WidgetDNIeMainActivity a = Screens.start();
        a.ShowSuccessFragment("Documento guardado en Mis documentos");
        idle();
        assertEquals(R.id.nav_success, destination(a));
        assertEquals("Documento guardado en Mis documentos", ((TextView) a.findViewById(R.id.SuccessResultText2)).getText().toString());

        a.ShowExceptionFragment("No se ha podido conectar");
        idle();
        assertEquals("No se ha podido conectar", ((TextView) a.findViewById(R.id.CriticalExceptionText2)).getText().toString());

        // Of the four arguments, the fourth is shown in CriticalExceptionText4 and the second in
        // CriticalExceptionText6.
        a.ShowExtendedExceptionFragment("Certificado revocado", "01/01/2024", "revocado", "keyCompromise");
        idle();
        assertEquals(R.id.nav_exception_extended, destination(a));
        assertEquals("keyCompromise", ((TextView) a.findViewById(R.id.CriticalExceptionText4)).getText().toString());
        assertEquals("01/01/2024", ((TextView) a.findViewById(R.id.CriticalExceptionText6)).getText().toString());

        a.ShowWebContent("<html><body><p>Informe de vida laboral</p></body></html>");
        idle();
        assertEquals(R.id.nav_webview, destination(a));
        // The loaded page is read back through the custom shadow engine, since Robolectric renders
        // no real page.
        ShadowWebViewEngine web = Shadow.extract((WebView) a.findViewById(R.id.mainwebview));
        assertTrue(web.getPage().contains("Informe de vida laboral"));
    }

    @Test
    public void closeSessionConfirmationLogsOut() {
        WidgetDNIeMainActivity a = Screens.start();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_closeSession, 0);
        idle();
        assertEquals(R.id.nav_closeSession, destination(a));
        // The confirm button is taken from the shown fragment's own view.
        Screens.shown(a).getView().findViewById(R.id.butConfirmAceptar).performClick();
        idle();
        // Confirming logs the user out and returns to the hub.
        assertFalse(TorsaNor.IsUserLoggedIn());
        assertEquals(R.id.nav_servicios_main, destination(a));
    }
}
