/*
 * Tests the reader flow against a virtual DNIe and sites served by HostServer. A Reader helper
 * holds the activity and the card, and drives a service button through certificate selection, card
 * and PIN to a result screen. Its calls return the nav destination they end on, so the tests
 * compare screen ids directly. The tests check that one login lets a second service of the same
 * site run without the card, that a wrong PIN reports the tries left, and that a site marked down
 * gives the connection error and no session.
 */
package com.torsanor;

import android.content.Intent;

import com.torsanor.host.HostServer;
import com.torsanor.host.VirtualDnie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader screen runs the service a button chose: card, PIN, the site, the result. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * A new Reader is built in setUp for every test; the card and activity fields are taken from
     * it, so the test and the helper act on the same instances.
     */
    private Reader r;
    private VirtualDnie dnie;
    private WidgetDNIeMainActivity a;

    @Before
    public void setUp() throws Exception {
        r = new Reader();
        dnie = r.dnie;
        a = r.a;
    }

    /**
     * HostServer.setDown is static, so a host marked down would stay down for later tests unless
     * it is cleared after each one.
     */
    @After
    public void siteUp() {
        HostServer.setDown("www1.agenciatributaria.gob.es", false);
    }

    @Test
    public void cardReadRunsTheServiceAndASecondOneOfTheSiteNeedsNoCard() throws Exception {
        r.launch(R.id.svcAeat, R.id.myAEATButton21);        // datos fiscales 2021: a page
        assertEquals(R.id.nav_certselection, Screens.destination(a));
        assertEquals(R.id.nav_webview, r.withCard());     // the PIN of the PIN page: no PIN dialog
        // The web page reaches the fragment as its "htmlString" argument; it carries the citizen's
        // NIF only if the card was read.
        assertTrue(Screens.shown(a).getArguments().getString("htmlString").contains("99999999R"));
        assertTrue(TorsaNor.IsUserLoggedIn());
        assertEquals("99999999R", TorsaNor.finalNif);
        // The login must be announced by an explicit broadcast whose component is TorsaNor_big,
        // not only by the static flag.
        assertTrue(shadowOf(a.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                TorsaNor.LOGEDIN__ACTION.equals(i.getAction()) && TorsaNor_big.class.getName().equals(i.getComponent().getClassName())));

        // the justificante of the same site: no card, a PDF saved and opened
        dnie.remove();
        // The card is already gone, so the second launch can only reach nav_success if it reuses
        // the session from the first read.
        r.back();
        r.launch(R.id.svcAeat, R.id.myAEATButton07);
        assertEquals(R.id.nav_success, r.result(null));
        // The PDF goes to the app-private AdminE_PDF directory, under Descargados, with the
        // citizen's NIF in its name.
        File saved = new File(a.getDir("AdminE_PDF", 0), "Descargados/JustificanteDatos2019_99999999R.pdf");
        assertTrue(saved.exists());
        // The next started activity must be a viewer for the saved file, typed as application/pdf.
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
    }

    @Test
    public void wrongPinOnThePageBringsTheCardsDialogWithTheTriesLeft() throws Exception {
        r.launch(R.id.svcAeat, R.id.myAEATButton21);
        // The wrong PIN uses up one try; the prompt shown before the right PIN is entered must
        // then report two tries left.
        r.chooseCardAndPin("000000");
        assertEquals(R.id.nav_webview, r.readCard(dnie.citizen.getProperty("pin")));
        assertEquals("Introduzca el PIN del DNIe. Quedan 2 intentos.", r.asked);
        assertTrue(TorsaNor.IsUserLoggedIn());
    }

    @Test
    public void siteDownShowsTheConnectionError() throws Exception {
        HostServer.setDown("www1.agenciatributaria.gob.es", true);
        r.launch(R.id.svcAeat, R.id.myAEATButton21);
        // With the tax host down, the flow ends on the exception screen, and its "ErrorReceived"
        // argument starts with the connection message.
        assertEquals(R.id.nav_exception, r.withCard());
        assertTrue(Screens.shown(a).getArguments().getString("ErrorReceived").startsWith("Error en la conexión con el servidor"));
        assertFalse(TorsaNor.IsUserLoggedIn());
    }
}
