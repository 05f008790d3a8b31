package com.torsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.torsanor.host.GovSites;
import com.torsanor.host.VirtualDnie;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The path of a service from its entity page through the reader with the virtual card; shared by the reader tests. */
final class Reader {

    final VirtualDnie dnie;
    final WidgetDNIeMainActivity a;
    /** The message of the last PIN dialog answered. */
    String asked;

    /** The sites up, the citizen's card with its CAN remembered, the hub open. */
    Reader() throws Exception {
        Screens.reset();
        GovSites.start();
        dnie = new VirtualDnie(VirtualDnie.CITIZEN_FILE);
        new CANSpecDOStore(Screens.app()).save(new CANSpecDO(dnie.citizen.getProperty("can"), "CARMEN ESPANOLA ESPANOLA", "99999999R"));
        a = Screens.start();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        Screens.idle();
    }

    /** From the hub: the entity's tile, then the button of the operation. */
    void launch(int tile, int button) {
        click(tile);
        click(button);
    }

    /** The certificate choice: the DNIe with its remembered CAN and the PIN typed on the page. */
    void chooseCardAndPin() {
        chooseCardAndPin(dnie.citizen.getProperty("pin"));
    }

    void chooseCardAndPin(String pin) {
        click(R.id.llbtn_cert_dnie);
        ListView list = a.findViewById(R.id.canList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Screens.idle();
        ((EditText) a.findViewById(R.id.password_edit)).setText(pin);
        click(R.id.Btn_CacheCONTINUE);
    }

    /** Card and PIN chosen, the card held to the phone, the PIN typed: the result screen. */
    int withCard() throws InterruptedException {
        chooseCardAndPin();
        return readCard();
    }

    /** The reader's start, the card held to the phone: the result screen, with no PIN dialog (the page's PIN is used). */
    int readCard() throws InterruptedException {
        return readCard(null);
    }

    /** The same, typing pin in the card's PIN dialog. */
    int readCard(String pin) throws InterruptedException {
        click(R.id.llBtnComenzar);
        assertEquals(R.id.nav_readerfragment, Screens.destination(a));
        shadowOf(NfcAdapter.getDefaultAdapter(a)).dispatchTagDiscovered(VirtualDnie.present(dnie));
        return result(pin);
    }

    /** Waits until the reader leaves for its result, typing pin once when the card asks for it; an unanswered PIN dialog fails. */
    int result(String pin) throws InterruptedException {
        for (int i = 0; i < 1200 && Screens.destination(a) == R.id.nav_readerfragment; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing() && d.findViewById(es.dniedroidfnmt.R.id.password_edit) != null) {
                assertNotNull("a PIN dialog", pin);
                asked = shadowOf(d).getMessage().toString();
                ((EditText) d.findViewById(es.dniedroidfnmt.R.id.password_edit)).setText(pin);
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                pin = null;
            } else if (d != null && d.isShowing() && d.getListView() != null && d.getListView().getCount() > 0) {
                // a list to choose from (e.g. the municipality when its name doesn't match): the first
                d.getListView().performItemClick(d.getListView().getChildAt(0), 0, 0);
            }
            Thread.sleep(25);
        }
        Screens.idle();
        return Screens.destination(a);
    }

    /** Back to the hub from a result screen. */
    void back() {
        a.onBackPressed();
        Screens.idle();
    }
}
