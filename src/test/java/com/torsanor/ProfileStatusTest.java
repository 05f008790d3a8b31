/*
 * Checks the profile and status screens against a card read before each test. The setup presents
 * the virtual card to an NfcConnection, opens PACE with the card's CAN, reads the MRTD data and
 * stores the result on the application object. Tests open screens from the navigation drawer and
 * compare the shown text and photo with the card's data. The profile test also stores a document
 * row and checks that deleting empties the store, clears the card from the application and hides
 * the data table. The status test checks that both screens show a message passed as the
 * ErrorReceived argument.
 */
package com.torsanor;

import static com.torsanor.Screens.app;
import static com.torsanor.Screens.destination;
import static com.torsanor.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.torsanor.database.CitizenDO;
import com.torsanor.database.CitizenDOStore;
import com.torsanor.host.VirtualDnie;

import es.gob.ralmetro.card.base.DnieNfc;
import es.gob.ralmetro.platform.nfc.NfcConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Profile and status screens show the card the reader left with the application. */
@RunWith(RobolectricTestRunner.class)
public class ProfileStatusTest {

    /**
     * Recreated before every test, after the reset.
     */
    private WidgetDNIeMainActivity a;

    @Before
    public void readTheCard() throws Exception {
        Screens.reset();
        a = Screens.start();
        // The card is read directly, without the reader screen, so the screens can be tested with
        // a card the application already holds.
        VirtualDnie dnie = new VirtualDnie(VirtualDnie.CITIZEN_FILE);
        NfcConnection conn = new NfcConnection(VirtualDnie.present(dnie));
        // PACE is opened with the card's CAN before the MRTD data is read over the connection.
        conn.openPace(dnie.citizen.getProperty("can"));
        DnieNfc card = new DnieNfc(conn, null);
        card.readMrtd();
        app().setMrtdCardInfo(card);
    }

    /**
     * Taps a drawer item as a user would, then checks navigation reached the destination with the
     * same id as the menu item.
     */
    private void drawer(int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
        assertEquals(item, destination(a));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsPhotoAndDataAndDeleteEmptiesTheStoredDocuments() {
        CitizenDOStore store = new CitizenDOStore(a);
        // A stored document row gives the delete below something to remove; one-byte arrays fill
        // the binary fields.
        store.save(new CitizenDO(0, "01/01/2024", "0", "99999999R", "ID", new byte[1], new byte[1], new byte[1], new byte[1]));
        drawer(R.id.nav_user_profile);
        assertEquals("CARMEN", text(R.id.CITIZEN_data_tab_01));
        assertEquals("01/01/1980", text(R.id.CITIZEN_data_tab_07));
        assertEquals("99999999R", text(R.id.CITIZEN_data_tab_03));
        assertEquals("CALLE MAYOR 1", text(R.id.CITIZEN_data_tab_04));
        assertEquals("MADRID (MADRID)", text(R.id.CITIZEN_data_tab_08));
        // Both parents' names are shown in one field, joined with "y".
        assertEquals("JUAN y CARMEN", text(R.id.CITIZEN_data_tab_10));
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) a.findViewById(R.id.CITIZEN_circle_face)).getDrawable();
        // The face is decoded into a bitmap, and its width of 200 shows the card's photo was
        // loaded.
        assertEquals(200, photo.getBitmap().getWidth());

        // A single delete clears the stored rows, drops the card held by the application and hides
        // the data table.
        a.findViewById(R.id.rlCITIZEN_delete_document).performClick();
        idle();
        assertEquals(0, store.getDBnumDocuments());
        assertNull(app().getMrtdCardInfo());
        assertEquals(View.GONE, a.findViewById(R.id.data_table).getVisibility());
    }

    @Test
    public void statusShowsTheCardAndBothScreensTakeAMessageArgument() {
        drawer(R.id.nav_serv_lectura);
        assertEquals(View.VISIBLE, a.findViewById(R.id.data_table_dnie).getVisibility());
        // Only the card's table is visible; the software-certificate table stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.rlTablaCertSoftware).getVisibility());
        assertEquals("CARMEN", text(R.id.CITIZEN_data_tab_01));
        // The card's expiry date is shown in dd/MM/yyyy form.
        assertEquals("01/01/2031", text(R.id.CITIZEN_data_tab_03_caducity));

        Bundle args = new Bundle();
        args.putString("ErrorReceived", "Lectura incompleta");
        // Both screens accept an ErrorReceived argument and show it in the same error text view.
        a.navController.navigate(R.id.nav_serv_lectura, args);
        idle();
        assertEquals("Lectura incompleta", text(R.id.CriticalExceptionText2));
        a.navController.navigate(R.id.nav_user_profile, args);
        idle();
        assertEquals("Lectura incompleta", text(R.id.CriticalExceptionText2));
    }
}
