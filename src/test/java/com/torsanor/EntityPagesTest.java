/*
 * Drives the service hub with Robolectric. Each test starts from a logged-in hub and taps an
 * entity tile to reach the service page. It then presses an operation button and checks the
 * service type recorded on the application object and where navigation went. The year-dialog tests
 * choose or keep a spinner row and read back the stored year. The plate test types into the
 * dialog's field, expects a refused plate to leave the dialog open with a toast, and expects an
 * accepted one to launch. The last test calls the static plate validator directly.
 */
package com.torsanor;

import static com.torsanor.Screens.app;
import static com.torsanor.Screens.destination;
import static com.torsanor.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The entity pages the hub opens, their buttons and the year and plate dialogs. */
@RunWith(RobolectricTestRunner.class)
public class EntityPagesTest {

    /**
     * Recreated by openHub before every test, so navigation state from one test never carries into
     * the next.
     */
    private WidgetDNIeMainActivity a;

    @Before
    public void openHub() {
        // Reset runs before start, so the activity is created from cleared state rather than from
        // what an earlier test left behind.
        Screens.reset();
        a = Screens.start();
        Screens.logIn(a);
    }

    /**
     * Every test that opens a page goes through here, so a tile wired to the wrong destination
     * fails at once.
     */
    private void tile(int id) {
        a.findViewById(id).performClick();
        // The click posts its navigation to the main looper, so the looper must be idled before
        // the destination is read.
        idle();
        assertEquals(R.id.nav_servicefragment, destination(a));
    }

    private void press(int button) {
        a.findViewById(button).performClick();
        idle();
    }

    @Test
    public void aTileOpensItsPageAndAButtonLaunchesItsService() {
        tile(R.id.svcSedeSS);
        // The description comes from the chosen entity's string resource, which shows the tile
        // passed its own entity to the generic page.
        assertEquals(a.getString(R.string.desc_segsocial), ((TextView) Screens.shown(a).getView().findViewById(R.id.subact_description)).getText().toString());
        Button vida = a.findViewById(R.id.mySegSocButton01);
        assertEquals("Informe de vida laboral", vida.getText().toString());
        press(R.id.mySegSocButton01);
        // Pressing an operation button stores the service type on the application and moves to the
        // reader screen, where a card read would begin.
        assertEquals(WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL_VIDA, app().getTipoConsulta());
        assertEquals(R.id.nav_readerfragment, destination(a));
    }

    @Test
    public void aeatAndSepeYearDialogsLaunchWithTheChosenYear() {
        // Expected years come from the device clock, so the assertions keep holding as the
        // calendar moves on.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        tile(R.id.svcAeat);
        press(R.id.myAEATButton03);
        Dialog d = ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.yearsSpinner)).setSelection(2);
        d.findViewById(R.id.btnAceptar).performClick();
        idle();
        assertEquals(year - 3, app().getAnyoConsulta());
        assertEquals(WidgetDNIeMainActivity.SERVICIO_AEAT_RENTAS_OLD, app().getTipoConsulta());
        assertEquals(R.id.nav_readerfragment, destination(a));

        // Pops back to the hub and keeps it on the stack, so the next tile tap starts from the hub
        // as tile() expects.
        a.navController.popBackStack(R.id.nav_servicios_main, false);
        idle();
        tile(R.id.svcSepe);
        press(R.id.mySepeButton05);
        d = ShadowDialog.getLatestDialog();
        Spinner years = d.findViewById(R.id.yearsSpinner);
        // Here the default row is kept rather than chosen: row 0 holds last year as text, and
        // accepting it stores year - 1.
        assertEquals(String.valueOf(year - 1), years.getItemAtPosition(0));
        d.findViewById(R.id.btnAceptar).performClick();
        idle();
        assertEquals(year - 1, app().getAnyoConsulta());
        assertEquals(WidgetDNIeMainActivity.SERVICIO_SEPE_CERT_IRPF, app().getTipoConsulta());
    }

    @Test
    public void dgtPlateDialogRefusesAWrongPlateAndLaunchesWithARightOne() {
        tile(R.id.svcDGT);
        press(R.id.myDGTButton05);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText plate = d.findViewById(R.id.vehicle_edit);
        // Seven characters with five leading digits: refused, so the dialog stays open, a toast
        // names the invalid plate and navigation stays on the service page.
        plate.setText("12345BC");
        d.findViewById(R.id.btnAceptar).performClick();
        idle();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.result_nok_matriculainvalida), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.nav_servicefragment, destination(a));

        // The same open dialog accepts a corrected plate, closes, and stores the text unchanged on
        // the application.
        plate.setText("1234BCD");
        d.findViewById(R.id.btnAceptar).performClick();
        idle();
        assertFalse(d.isShowing());
        assertEquals("1234BCD", app().getMatricula());
        assertEquals(WidgetDNIeMainActivity.SERVICIO_DGT_ETIQUETAS, app().getTipoConsulta());
        assertEquals(R.id.nav_readerfragment, destination(a));
    }

    @Test
    public void matriculaValidaWantsSixToEightCharactersWithFourDigits() {
        // Accepted lengths run from six (1234BC) to eight (M1234BCD); 123BCD has only three
        // digits, 1234BCDFG is nine characters and 12345 is five, so each of those is refused.
        assertTrue(WidgetDNIeMainActivity.validateMatricula(a, "1234BC"));
        assertTrue(WidgetDNIeMainActivity.validateMatricula(a, "M1234BCD"));
        assertFalse(WidgetDNIeMainActivity.validateMatricula(a, "123BCD"));
        assertFalse(WidgetDNIeMainActivity.validateMatricula(a, "1234BCDFG"));
        assertFalse(WidgetDNIeMainActivity.validateMatricula(a, "12345"));
    }
}
