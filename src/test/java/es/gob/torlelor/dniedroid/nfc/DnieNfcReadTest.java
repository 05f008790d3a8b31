/*
 * Runs the NFC reader fragment inside a minimal host activity with Robolectric's NFC adapter
 * switched on, and dispatches the virtual card's tag to it. open builds the activity and the
 * fragment with the CAN as its argument. read clears the recorded notifications, dispatches a tag
 * and polls until the fragment reports NFC_TASK_DONE. The host records each notification and, when
 * asked for the CAN record to store, keeps the card object from which the tests read the data
 * groups.
 */
package es.gob.torlelor.dniedroid.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.torsanor.host.VirtualDnie;
import com.torsanor.jj2000.J2kStreamDecoder;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;
import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.dniedroidfnmt.R;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.gui.fragment.NFCCommunicationFragment;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The DNIe read over NFC by the reader fragment, with the virtual card in the field. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DnieNfcReadTest {

    /** Plays the reader screen: hosts the fragment, records its notifications, keeps the CAN with the holder. */
    public static class HostActivity extends FragmentActivity implements NFCCommReaderFragment.NFCCommReaderFragmentListener {
        /**
         * Appended by the fragment's callbacks and read by the polling test thread, hence a
         * thread-safe list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Set in getCanToStore and read later by the test thread.
         */
        volatile MrtdCard card;

        @Override
        public void doNotify(NFC_callback_notify action, String message) {
            // Stored as the action name alone or as "ACTION: message"; the tests compare with
            // strings such as "NFC_TASK_FINISHED" and "ERROR: " followed by a message.
            events.add(message == null ? action.name() : action + ": " + message);
        }

        @Override
        public CANSpecDO getCanToStore(KeyStore ks, String selectedCan, MrtdCard mrtdCard, String kstype) {
            card = mrtdCard;
            try {
                DG1_Dnie dg1 = mrtdCard.getDataGroup1();
                // The record holds the CAN, the name and surname joined by a space, and DG1's
                // optional data; for the test card that gives "CARMEN ESPANOLA ESPANOLA" and
                // "99999999R".
                return new CANSpecDO(selectedCan, dg1.getName() + " " + dg1.getSurname(), dg1.getOptData());
            } catch (Exception e) {
                // A failed DG1 read comes out of the callback as an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    private HostActivity activity;
    private NFCCommunicationFragment fragment;

    private void open(String can) {
        // NFC hardware and the NFC feature are set before the activity is built, so
        // getDefaultAdapter returns an adapter for it.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The adapter must also be enabled.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        fragment = new NFCCommunicationFragment();
        Bundle args = new Bundle();
        args.putString(NFCCommReaderFragment.CAN_ARGUMENT_KEY_STRING, can);
        fragment.setArguments(args);
        // commitNow attaches the fragment before open returns, so read can dispatch a tag straight
        // away.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    /** Presents the card and waits for the read task to end; returns its last notification. */
    private String read(Tag tag) throws Exception {
        // Cleared so that the returned last notification belongs to this read.
        activity.events.clear();
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag);
        // Up to 600 passes of 50 ms (about 30 seconds); each pass idles the main looper so that
        // posted notifications are delivered.
        for (int i = 0; i < 600 && !activity.events.contains("NFC_TASK_DONE"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // One last idle delivers what was posted after NFC_TASK_DONE; the tests expect the
        // outcome, NFC_TASK_FINISHED or an ERROR, as the last entry.
        ShadowLooper.idleMainLooper();
        return activity.events.get(activity.events.size() - 1);
    }

    @After
    public void noPinHandler() {
        // The signing test registers a PIN handler statically, so it is removed after each test.
        PasswordUI.setPasswordDialog(null);
    }

    @Test
    public void rightCanLoadsTheCardDataAndKeepsTheCan() throws Exception {
        VirtualDnie dnie = new VirtualDnie(VirtualDnie.CITIZEN_FILE);
        open(dnie.citizen.getProperty("can"));

        assertEquals("NFC_TASK_FINISHED", read(VirtualDnie.present(dnie)));
        // The read's first notification is NFC_TASK_INIT.
        assertTrue(activity.events.toString(), activity.events.get(0).equals("NFC_TASK_INIT"));
        KeyStore ks = fragment.getKeyStore();
        assertEquals("DNIeKS", ks.getType());
        // The fragment's store exposes the card's authentication certificate under
        // "CertAutenticacion".
        assertEquals(dnie.authCert, ks.getCertificate("CertAutenticacion"));

        DG1_Dnie dg1 = activity.card.getDataGroup1();
        assertEquals("CARMEN", dg1.getName());
        assertEquals("ESPANOLA ESPANOLA", dg1.getSurname());
        assertEquals("99999999R", dg1.getOptData());
        assertEquals("800101", dg1.getDateOfBirth());
        DG11 dg11 = activity.card.getDataGroup11();
        assertEquals("MADRID<MADRID", dg11.getBirthPlace());
        assertEquals("CALLE MAYOR 1", dg11.getAddress(1));
        DG13 dg13 = activity.card.getDataGroup13();
        assertEquals("ESPAÑOLA", dg13.getSurName1());
        assertEquals("JUAN", dg13.getFatherName());
        assertEquals("CARMEN", dg13.getMotherName());
        // DG2's image bytes, decoded by J2kStreamDecoder, give a bitmap 48 pixels wide.
        Bitmap photo = new J2kStreamDecoder().decode(new ByteArrayInputStream(activity.card.getDataGroup2().getImageBytes()));
        assertEquals(48, photo.getWidth());

        // Exactly one CAN record, the one getCanToStore built from DG1.
        List<CANSpecDO> cans = new CANSpecDOStore(activity).getAll();
        assertEquals(1, cans.size());
        assertEquals("CARMEN ESPANOLA ESPANOLA", cans.get(0).getUserName());
        assertEquals("99999999R", cans.get(0).getUserNif());

        // the card signs with its own RSA key once the PIN is given
        PasswordUI.setPasswordDialog(new DialogUIHandler() {
            @Override
            public char[] showPasswordDialog(int nTries) {
                // Answers every PIN request with the card's PIN, whatever the number of tries
                // left.
                return dnie.citizen.getProperty("pin").toCharArray();
            }

            @Override
            public int showConfirmDialog(String message) {
                // Confirmation requests get 0.
                return 0;
            }
        });
        // A signature made with the card's signing key must verify with the public key of that
        // key's own certificate.
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign((PrivateKey) ks.getKey("CertFirmaDigital", null));
        s.update("hola".getBytes());
        byte[] sig = s.sign();
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(ks.getCertificate("CertFirmaDigital").getPublicKey());
        v.update("hola".getBytes());
        assertTrue(v.verify(sig));
    }

    @Test
    public void wrongCanAndLostCardEndInTheirErrors() throws Exception {
        VirtualDnie dnie = new VirtualDnie(VirtualDnie.CITIZEN_FILE);
        open("000000");

        Tag tag = VirtualDnie.present(dnie);
        // With the wrong CAN "000000" the PACE step fails, and the PACE error is the read's last
        // notification.
        assertEquals("ERROR: " + activity.getString(R.string.lib_nfc_device_error_pace), read(tag));

        // The same tag object is dispatched after the card is removed, and the read ends with the
        // lost-card error.
        dnie.remove();
        String lost = read(tag);
        assertTrue(lost, lost.startsWith("ERROR") && lost.endsWith(activity.getString(R.string.lib_nfc_device_error_lost)));
        // Neither failed read stores a CAN.
        assertEquals(0, new CANSpecDOStore(activity).getAll().size());
    }
}
