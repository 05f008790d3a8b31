package com.torsanor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.torsanor.host.CardCamera;
import com.torsanor.host.VirtualDnie;

import de.tsenger.androsmex.data.CANSpecDOStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The CAN scan: from the CAN page with no stored CAN, the camera reads the card's front. */
@RunWith(RobolectricTestRunner.class)
public class CanScanTest {

    private WidgetDNIeMainActivity main;
    private Intent started;

    /** Taps "scan" on the scan page: the capture activity the page starts comes up. */
    private ActivityController<OcrCaptureActivity> scan() {
        main.findViewById(R.id.llBtnComenzar).performClick();
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(OcrCaptureActivity.class, started).setup();
    }

    /** The capture activity has finished: its result goes back to the scan page. */
    private int back(ActivityController<OcrCaptureActivity> capture) {
        assertTrue(capture.get().isFinishing());
        int code = shadowOf(capture.get()).getResultCode();
        shadowOf(main).receiveResult(started, code, shadowOf(capture.get()).getResultIntent());
        capture.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
        return code;
    }

    /** Lets the camera give frames (one each 500 ms) until the recognition has read n more. */
    private void frames(int n) throws InterruptedException {
        int target = CardCamera.framesRead() + n;
        for (int i = 0; i < 400 && CardCamera.framesRead() < target; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(CardCamera.framesRead() >= target);
        Thread.sleep(50);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void scanReturnsTheCardsCanAndACoveredCanNothing() throws Exception {
        Screens.reset();
        Application app = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        VirtualDnie dnie = new VirtualDnie(VirtualDnie.CITIZEN_FILE);
        String can = dnie.citizen.getProperty("can");

        main = Robolectric.buildActivity(WidgetDNIeMainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_certselection, 0);
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.llbtn_cert_dnie).performClick();
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.BtnCAN_NEW).performClick();
        shadowOf(getMainLooper()).idle();

        // the thumb on the CAN: frames are read, nothing comes back, it scans on until cancelled
        CardCamera.hold(dnie, false);
        ActivityController<OcrCaptureActivity> capture = scan();
        frames(3);
        assertFalse(capture.get().isFinishing());
        capture.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, back(capture));
        assertTrue(new CANSpecDOStore(app).getAll().isEmpty());

        // the whole front: the CAN comes back to the scan page, which stores it and moves on
        CardCamera.hold(dnie, true);
        capture = scan();
        frames(2);
        assertEquals(Activity.RESULT_OK, back(capture));

        assertEquals(can, new CANSpecDOStore(app).getAll().get(0).getCanNumber());
        assertEquals(can, ((MyAppWidgetDNIe) app).getCAN().getCanNumber());
        assertEquals(can, app.getSharedPreferences("com.sp.main_preferences", 0).getString("mydniecan", ""));
        assertEquals(can, ((TextView) main.findViewById(R.id.readerDNIe_CANtext)).getText().toString());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("CANnumber_broadcast_receiver_intent_filter", broadcast.getAction());
        assertEquals(can, broadcast.getStringExtra("new_can_number"));
    }
}
