/*
 * Tests the settings screen reached from the hub's profile button, the toggles of the Login Único
 * activity, the help pager in the hub and in its own activity, and the other-apps screen. Before
 * each test, Screens.reset clears the process-wide session flags. The toggles write to the
 * preferences file that Screens.prefs reads, so an activity built a second time in the same test
 * must show the states saved by the first.
 */
package com.torsanor;

import static com.torsanor.Screens.destination;
import static com.torsanor.Screens.idle;
import static com.torsanor.Screens.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings (in the hub and in the Login Único activity), the help pagers and the other-apps screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {

    @Before
    public void noSession() {
        Screens.reset();
    }

    /**
     * Any view id is accepted. Constants and literals only find a toggle if the screen gave its
     * view that id.
     */
    private static ToggleButton toggle(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Fails at once unless the profile button leads to the configuration destination, so every
     * caller starts on the settings screen.
     */
    private static WidgetDNIeMainActivity openSettings() {
        WidgetDNIeMainActivity a = Screens.start();
        a.findViewById(R.id.fr_userprofile).performClick();
        idle();
        assertEquals(R.id.nav_configuration, destination(a));
        return a;
    }

    @Test
    public void settingsTogglesPersistAcrossARestart() {
        WidgetDNIeMainActivity a = openSettings();
        // Remember-CAN starts checked, so the click below turns it off while the other three
        // clicks turn their services on.
        assertTrue(toggle(a, WidgetDNIeMainActivity.SERVICIO_LOGIN_UNICO_REMEMBERCAN).isChecked());
        toggle(a, WidgetDNIeMainActivity.SERVICIO_LOGIN_UNICO_REMEMBERCAN).performClick();
        toggle(a, WidgetDNIeMainActivity.SERVICIO_LOGIN_UNICO).performClick();
        toggle(a, WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL).performClick();
        toggle(a, WidgetDNIeMainActivity.SERVICIO_SANIDAD_COVID).performClick();
        // Each getBoolean default is the opposite of the expected value, so an assertion also
        // fails when the key was never written.
        assertFalse(prefs().getBoolean(WidgetDNIeMainActivity.ENABLE_REMEMBERCAN, true));
        assertTrue(prefs().getBoolean(WidgetDNIeMainActivity.ENABLE_SEGSOC, false));
        assertTrue(prefs().getBoolean(WidgetDNIeMainActivity.ENABLE_SANIDAD_COVID, false));
        a.finish();

        // Both static COVID flags are cleared before the reopen, so the checked COVID toggle below
        // must come from the saved preference, not from a leftover static.
        v4FragmentConfiguration.bEnableCovid = WidgetDNIeMainActivity.bEnableCovid = false;
        a = openSettings();
        assertFalse(toggle(a, WidgetDNIeMainActivity.SERVICIO_LOGIN_UNICO_REMEMBERCAN).isChecked());
        assertTrue(toggle(a, WidgetDNIeMainActivity.SERVICIO_LOGIN_UNICO).isChecked());
        // With Login Único on, its shadow overlay must be GONE.
        assertEquals(View.GONE, a.findViewById(R.id.main_loginunico_shadow).getVisibility());
        assertTrue(toggle(a, WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL).isChecked());
        assertTrue(toggle(a, WidgetDNIeMainActivity.SERVICIO_SANIDAD_COVID).isChecked());
    }

    @Test
    public void loginUnicoActivityKeepsEveryToggleAndContinuesToTheHub() {
        Paso00_MainActivity_LogUn p = Robolectric.buildActivity(Paso00_MainActivity_LogUn.class).setup().get();
        idle();
        // The ids are integers the activity gives its toggles; the assertions below show which
        // preferences the clicks change.
        toggle(p, 0xfff5).performClick();
        toggle(p, 0xfff8).performClick();
        toggle(p, 0xa0).performClick();
        toggle(p, 0x40).performClick();
        assertFalse(prefs().getBoolean(WidgetDNIeMainActivity.ENABLE_REMEMBERCAN, true));
        assertFalse(prefs().getBoolean(WidgetDNIeMainActivity.ENABLE_VOICEONOFF, true));
        assertTrue(prefs().getBoolean(WidgetDNIeMainActivity.ENABLE_SEPE, false));
        assertTrue(prefs().getBoolean(WidgetDNIeMainActivity.ENABLE_MADRID, false));
        // No preference may be stored under a null key, which would happen if a toggle wrote
        // without a key.
        assertFalse(prefs().contains(null));

        // A second instance must read back the saved states: remember-CAN stays off and 0xa0 stays
        // on.
        p = Robolectric.buildActivity(Paso00_MainActivity_LogUn.class).setup().get();
        idle();
        assertFalse(toggle(p, 0xfff5).isChecked());
        assertTrue(toggle(p, 0xa0).isChecked());
        p.findViewById(R.id.btnContinuar).performClick();
        assertEquals(WidgetDNIeMainActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // The label beside the help button is the parent's second child, and it must read the
        // menu's help text.
        ViewGroup help = (ViewGroup) p.findViewById(R.id.appwidget_helpbutton).getParent();
        assertEquals(p.getString(R.string.menu_ayuda), ((TextView) help.getChildAt(1)).getText().toString());
        p.findViewById(R.id.appwidget_helpbutton).performClick();
        assertEquals(HelpFragment_Activity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The loop runs twice because leaving help and opening it again must rebuild the pager with
     * pages, not leave it empty.
     */
    @Test
    public void helpPagerPagesAndOpensAgain() {
        WidgetDNIeMainActivity a = Screens.start();
        NavigationView drawer = a.findViewById(R.id.nav_view);
        for (int round = 0; round < 2; round++) {
            drawer.getMenu().performIdentifierAction(R.id.nav_help, 0);
            idle();
            assertEquals(R.id.nav_help, destination(a));
            ViewPager pager = a.findViewById(R.id.viewPager);
            assertEquals(5, pager.getAdapter().getCount());
            assertTrue(pager.getChildCount() > 0);
            // Page index 2 is the third page, so helpCircle3 gets the selected drawable and
            // helpCircle1 the unselected one; the circles are numbered from 1 and the pages from
            // 0.
            pager.setCurrentItem(2);
            idle();
            assertEquals(R.drawable.help_circle2_blue, shadowOf(a.findViewById(R.id.helpCircle3).getBackground()).getCreatedFromResId());
            assertEquals(R.drawable.help_circle2_blue_unselected, shadowOf(a.findViewById(R.id.helpCircle1).getBackground()).getCreatedFromResId());
            // Going back to the services screen first means the next round opens help afresh.
            drawer.getMenu().performIdentifierAction(R.id.nav_servicios_main, 0);
            idle();
        }
    }

    @Test
    public void helpActivityShowsThePagesOfItsContext() {
        // HELP_INTENT_DATA 2 must give three pages, fewer than the hub's five.
        Intent i = new Intent(Screens.app(), HelpFragment_Activity.class).putExtra(WidgetDNIeMainActivity.HELP_INTENT_DATA, 2);
        HelpFragment_Activity h = Robolectric.buildActivity(HelpFragment_Activity.class, i).setup().get();
        idle();
        ViewPager pager = h.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idle();
        // With three pages the fourth circle is GONE, and the fragment shown at index 1 must be
        // HelpFragment_Info2_servs and resumed.
        assertEquals(View.GONE, h.findViewById(R.id.helpCircle4).getVisibility());
        assertTrue(h.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof HelpFragment_Info2_servs && f.isResumed()));
    }

    @Test
    public void otherAppsOpensTheStorePageOfEachApp() {
        Paso09_OtherAppsFNMT p = Robolectric.buildActivity(Paso09_OtherAppsFNMT.class).setup().get();
        p.findViewById(R.id.subact_download1).performClick();
        assertEquals("market://details?id=es.gob.torlelor.dniesmartconnect&hl=es", shadowOf(p).getNextStartedActivity().getDataString());
        p.findViewById(R.id.subact_download4).performClick();
        assertEquals("market://details?id=com.appjuego&hl=es", shadowOf(p).getNextStartedActivity().getDataString());
        p.findViewById(R.id.btn_Back).performClick();
        assertTrue(p.isFinishing());
    }
}
