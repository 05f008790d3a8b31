/*
 * Covers the certificate choice page in two tests. The first stores one CAN before the activity
 * starts, takes the DNIe path, and checks that the list shows that CAN's NIF. It also checks that
 * choosing the row moves the pager from page 1 to page 2 and makes that CAN the app's CAN. The
 * second makes the next KeyChain request cancel, takes the software certificate path, waits for
 * the toast the cancellation produces, and checks that the destination is still the certificate
 * choice.
 */
package com.torsanor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.torsanor.host.ShadowKeyChain;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** The certificate choice: the DNIe path lists the remembered CANs, and the one chosen goes to the PIN page; a cancelled software certificate picker leaves the choice. */
@RunWith(RobolectricTestRunner.class)
public class CanSelectionTest {

    @Test
    public void rememberedCanIsListedAndChosen() {
        Screens.reset();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // NFC is reported present both by the adapter shadow and by the package manager's system
        // feature before the DNIe path is taken.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The CAN is saved before the activity is built, so the store already holds it when the
        // page opens.
        new CANSpecDOStore(RuntimeEnvironment.getApplication()).save(new CANSpecDO("123456", "CARMEN ESPANOLA ESPANOLA", "99999999R"));
        WidgetDNIeMainActivity activity = Robolectric.buildActivity(WidgetDNIeMainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_certselection, 0);
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.llbtn_cert_dnie).performClick();
        shadowOf(getMainLooper()).idle();
        // mPager is a static field of the page class, so it is read directly and not through the
        // view tree.
        ViewPager pager = Paso01_CertTypeSel_VP.mPager;
        assertEquals(1, pager.getCurrentItem());

        ListView list = activity.findViewById(R.id.canList);
        assertEquals(1, list.getAdapter().getCount());
        // getView builds a row straight from the adapter without waiting for layout. That row is
        // checked and then passed to performItemClick as the clicked view for position 0.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("99999999R", ((TextView) row.findViewById(R.id.row_nif)).getText().toString());
        list.performItemClick(row, 0, 0);
        shadowOf(getMainLooper()).idle();

        assertEquals(2, pager.getCurrentItem());
        assertEquals("123456", ((MyAppWidgetDNIe) activity.getApplication()).getCAN().getCanNumber());
        assertEquals("123456", ((TextView) activity.findViewById(R.id.readerDNIe_CANtext)).getText().toString());
    }

    @Test
    public void cancelledCertificatePickerStaysOnTheChoice() throws Exception {
        Screens.reset();
        WidgetDNIeMainActivity activity = Screens.start();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_certselection, 0);
        Screens.idle();
        // cancelNext makes the next key chain request end with no alias, which the app reports
        // with the "alias == null" toast asserted below.
        ShadowKeyChain.cancelNext = true;
        activity.findViewById(R.id.llbtn_cert_sw).performClick();
        // The toast arrives asynchronously, so the loop sleeps and idles up to 200 times, about 5
        // s, until one appears.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(25);
            Screens.idle();
        }
        assertEquals("alias == null", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.nav_certselection, Screens.destination(activity));
    }
}
