package com.torsanor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.torsanor.host.GovSites;
import com.torsanor.host.HostServer;
import com.torsanor.host.VirtualDnie;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader screen runs the service a button chose: card, PIN, the site, the result. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private VirtualDnie dnie;
    private WidgetDNIeMainActivity a;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        GovSites.start();
        dnie = new VirtualDnie(VirtualDnie.CITIZEN_FILE);
        new CANSpecDOStore(Screens.app()).save(new CANSpecDO(dnie.citizen.getProperty("can"), "CARMEN ESPANOLA ESPANOLA", "99999999R"));
        a = Screens.start();
    }

    @After
    public void siteUp() {
        HostServer.setDown("www1.agenciatributaria.gob.es", false);
    }

    /** From the hub: the AEAT tile, then the button of the operation. */
    private void launch(int button) {
        a.findViewById(R.id.svcAeat).performClick();
        Screens.idle();
        a.findViewById(button).performClick();
        Screens.idle();
    }

    /** The certificate choice: the DNIe with its remembered CAN, the PIN, the reader's start. */
    private void chooseCardAndPin() {
        a.findViewById(R.id.llbtn_cert_dnie).performClick();
        Screens.idle();
        ListView list = a.findViewById(R.id.canList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Screens.idle();
        ((EditText) a.findViewById(R.id.password_edit)).setText(dnie.citizen.getProperty("pin"));
        a.findViewById(R.id.Btn_CacheCONTINUE).performClick();
        Screens.idle();
        a.findViewById(R.id.llBtnComenzar).performClick();
        Screens.idle();
        assertEquals(R.id.nav_readerfragment, Screens.destination(a));
    }

    /** Waits until the reader leaves for its result, typing the PIN when the card asks for it. */
    private int result(String pin) throws InterruptedException {
        for (int i = 0; i < 1200 && Screens.destination(a) == R.id.nav_readerfragment; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (pin != null && d != null && d.isShowing() && d.findViewById(es.dniedroidfnmt.R.id.password_edit) != null) {
                ((EditText) d.findViewById(es.dniedroidfnmt.R.id.password_edit)).setText(pin);
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                pin = null;
            }
            Thread.sleep(25);
        }
        Screens.idle();
        return Screens.destination(a);
    }

    @Test
    public void cardReadRunsTheServiceAndASecondOneOfTheSiteNeedsNoCard() throws Exception {
        launch(R.id.myAEATButton21);                        // datos fiscales 2021: a page
        assertEquals(R.id.nav_certselection, Screens.destination(a));
        chooseCardAndPin();
        shadowOf(NfcAdapter.getDefaultAdapter(a)).dispatchTagDiscovered(VirtualDnie.present(dnie));
        assertEquals(R.id.nav_webview, result(dnie.citizen.getProperty("pin")));
        assertTrue(Screens.shown(a).getArguments().getString("htmlString").contains("99999999R"));
        assertTrue(TorsaNor.IsUserLoggedIn());
        assertEquals("99999999R", TorsaNor.finalNif);
        assertTrue(shadowOf(a.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                TorsaNor.LOGEDIN__ACTION.equals(i.getAction()) && TorsaNor_big.class.getName().equals(i.getComponent().getClassName())));

        // the justificante of the same site: no card, a PDF saved and opened
        dnie.remove();
        a.onBackPressed();
        Screens.idle();
        launch(R.id.myAEATButton07);
        assertEquals(R.id.nav_success, result(null));
        File saved = new File(a.getDir("AdminE_PDF", 0), "Descargados/JustificanteDatos2019_99999999R.pdf");
        assertTrue(saved.exists());
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
    }

    @Test
    public void siteDownShowsTheConnectionError() throws Exception {
        HostServer.setDown("www1.agenciatributaria.gob.es", true);
        launch(R.id.myAEATButton21);
        chooseCardAndPin();
        shadowOf(NfcAdapter.getDefaultAdapter(a)).dispatchTagDiscovered(VirtualDnie.present(dnie));
        assertEquals(R.id.nav_exception, result(dnie.citizen.getProperty("pin")));
        assertTrue(Screens.shown(a).getArguments().getString("ErrorReceived").startsWith("Error en la conexión con el servidor"));
        assertFalse(TorsaNor.IsUserLoggedIn());
    }
}
