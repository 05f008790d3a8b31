/*
 * Robolectric tests that place one widget of each provider, click controls in the views the shadow
 * widget manager renders, and check which screen the app is started on, what the widgets show and
 * how logging out resets them. place runs before every test and keeps the two widget ids that tap
 * and text read from. The logout tests first call loggedIn, which sets the user through static
 * TorsaNor calls, the application and the static m_httpClients map. They then pass the started
 * activity to assertLoggedOut for the checks all three logout paths share.
 */
package com.torsanor;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two home-screen widgets and the three ways to log out. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Shadow of the application's AppWidgetManager; it creates the widgets and hands back their
     * rendered views by id.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * Ids of the two placed widgets, one per provider class, set anew before each test.
     */
    private int big, small;

    @Before
    public void place() {
        // Screens.reset runs before the widgets are created and Screens.idle after them, so the
        // assertion below sees whatever placing them started.
        Screens.reset();
        widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // The two providers get different layouts, yet both layouts carry every control id the
        // tests tap.
        big = widgets.createWidget(TorsaNor_big.class, R.layout.widget_dnie_main);
        small = widgets.createWidget(TorsaNor_small.class, R.layout.widget_dnie_main_small);
        Screens.idle();
        // placing a widget (onUpdate) starts no screen
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Taps a control of a widget and returns the screen the app is started on (-1: none). */
    private int tap(int widget, int control) {
        // Clicking the rendered view fires the pending intent the provider attached to that
        // control.
        widgets.getViewFor(widget).findViewById(control).performClick();
        Screens.idle();
        // getNextStartedActivity removes the intent it returns, so each tap sees only the activity
        // its own click started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // -1 both when nothing was started and when the intent carries no initialFragment extra.
        return started == null ? -1 : started.getIntExtra("initialFragment", -1);
    }

    /**
     * Text of the widget's title view: "NAME (NIF)" after login, the app's widget title after
     * logout.
     */
    private String text(int widget) {
        return ((TextView) widgets.getViewFor(widget).findViewById(R.id.appwidget_text)).getText().toString();
    }

    @Test
    public void controlsStartTheirScreensAndToggleLoginUnico() {
        // The same four controls are checked on both widgets, since both layouts bind the same
        // ids.
        for (int w : new int[] {big, small}) {
            assertEquals(12, tap(w, R.id.appwidget_servicesbutton));
            assertEquals(5, tap(w, R.id.appwidget_docsbutton));
            assertEquals(6, tap(w, R.id.appwidget_configbutton));
            assertEquals(6, tap(w, R.id.appwidget_dnieimage));        // the shared intent, as the last action left it
        }
        assertEquals(0xFFF2, Screens.app().getTipoConsulta());
        // The login-unico control both starts a screen and flips enable_loginunico: the tap on the
        // big widget gives 12 and sets it true, the tap on the small one gives 13 and sets it
        // false, so both widgets act on one shared preference.
        assertEquals(12, tap(big, R.id.main_loginunico_btn));
        assertTrue(Screens.prefs().getBoolean("enable_loginunico", false));
        assertEquals(13, tap(small, R.id.main_loginunico_btn));
        assertFalse(Screens.prefs().getBoolean("enable_loginunico", true));
    }

    /** A user logged in as the reader leaves it, with a session kept for the AEAT; the app reopened. */
    private WidgetDNIeMainActivity loggedIn() {
        // The AEAT entry put in the static m_httpClients map is the kept session that every logout
        // path must clear.
        MyAppWidgetDNIe app = Screens.app();
        TorsaNor.SetDataUser("CARMEN ESPANOLA ESPANOLA", "99999999R");
        app.setUserData("CARMEN ESPANOLA ESPANOLA", "99999999R");
        MyAppWidgetDNIe.m_httpClients.put(Fragment03_DNIeReaderOperations.sitesID.AEAT,
                new Fragment03_DNIeReaderOperations.WebSite(false, null, null));
        // The login broadcast is addressed to each provider class explicitly with setClass, so
        // both widgets receive it and redraw with the user's name and NIF.
        for (Class<?> w : new Class<?>[] {TorsaNor_big.class, TorsaNor_small.class}) {
            app.sendBroadcast(new Intent(TorsaNor.LOGEDIN__ACTION).setClass(app, w));
        }
        // The activity is started only after the broadcasts, so it opens on the logged-in state.
        WidgetDNIeMainActivity a = Screens.start();
        assertEquals("CARMEN ESPANOLA ESPANOLA (99999999R)", text(big));
        assertEquals("CARMEN ESPANOLA ESPANOLA (99999999R)", text(small));
        // Only the big widget's logout button is checked here; logoutFromAWidget taps the small
        // one's.
        assertEquals(View.VISIBLE, widgets.getViewFor(big).findViewById(R.id.appwidget_logoutbutton).getVisibility());
        return a;
    }

    /** Logged out: widgets reset, no session kept, the next service asks for the card. */
    private void assertLoggedOut(WidgetDNIeMainActivity a) {
        // Idling first lets a logout posted to the main looper finish before any state is read.
        Screens.idle();
        assertFalse(TorsaNor.IsUserLoggedIn());
        String title = a.getString(R.string.appwidget_title);
        assertEquals(title, text(big));
        assertEquals(title, text(small));
        // Opening the AEAT services and choosing an operation must land on certificate selection,
        // because no user or kept session is left to reuse.
        a.findViewById(R.id.svcAeat).performClick();
        Screens.idle();
        a.findViewById(R.id.myAEATButton21).performClick();
        Screens.idle();
        assertEquals(R.id.nav_certselection, Screens.destination(a));
    }

    @Test
    public void logoutFromTheDrawerAsksForConfirmation() {
        WidgetDNIeMainActivity a = loggedIn();
        // The item is fetched before logging out so that the same MenuItem can be checked for
        // being disabled at the end.
        MenuItem close = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_closeSession);
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_closeSession, 0);
        // Selecting the drawer item only shows a confirmation dialog, so the user is still logged
        // in after idling.
        Screens.idle();
        assertTrue(TorsaNor.IsUserLoggedIn());                       // only asked so far
        // Accepting the dialog logs out; the map is checked right after the click with no idle, so
        // it is cleared within the click itself.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.butConfirmAceptar).performClick();
        assertTrue(MyAppWidgetDNIe.m_httpClients.isEmpty());
        assertLoggedOut(a);
        // After logout the drawer's close-session item is disabled.
        assertFalse(close.isEnabled());
    }

    @Test
    public void logoutFromTheOptionsMenu() {
        WidgetDNIeMainActivity a = loggedIn();
        // clickMenuItem goes through the activity's options menu with the same item id; no dialog
        // is answered here, so this path logs out without asking.
        shadowOf(a).clickMenuItem(R.id.nav_closeSession);
        assertLoggedOut(a);
    }

    @Test
    public void logoutFromAWidget() {
        WidgetDNIeMainActivity a = loggedIn();
        // The returned screen is ignored; only the logout matters.
        tap(small, R.id.appwidget_logoutbutton);
        assertLoggedOut(a);
    }

    /** The home screen rebuilds the widgets (e.g. on rotation): they still show the user and their buttons work. */
    @Test
    public void widgetsRebuiltAfterLoginKeepTheUserAndTheirButtons() {
        loggedIn();
        for (int w : new int[] {big, small}) {
            // The widget is redrawn from the last views its provider set, so the text and click
            // intents set at login must survive the redraw.
            widgets.reconstructWidgetViewAsIfPhoneWasRotated(w);
            assertEquals("CARMEN ESPANOLA ESPANOLA (99999999R)", text(w));
            assertEquals(12, tap(w, R.id.appwidget_servicesbutton));
        }
    }
}
