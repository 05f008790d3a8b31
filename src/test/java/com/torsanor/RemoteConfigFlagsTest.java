/*
 * Checks that the hub dims the services a Remote Config template turns off, and keeps every
 * default when the config host is down. Before each test the host server is started and the
 * template is served. startAndFetch then builds the main activity, pumps its main looper while the
 * fetch finishes, and pauses and resumes it so the flags are applied. assertEnabled compares each
 * tile's alpha and clickability with the expected state. After each test the config host is
 * brought back up.
 */
package com.torsanor;

import android.view.View;

import com.torsanor.host.HostServer;
import com.torsanor.host.RemoteConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The services that Remote Config turns off are dimmed on the hub. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigFlagsTest {

    @Before
    public void startServer() throws Exception {
        HostServer.start();
        // The template must be served before any activity is built, so the first fetch already
        // receives it.
        RemoteConfigServer.serve(RemoteConfigServer.TEMPLATE);  // Catastro and Ayto. de Madrid off
    }

    @After
    public void serverUp() {
        HostServer.setDown(RemoteConfigServer.HOST, false);
    }

    private static WidgetDNIeMainActivity startAndFetch() throws InterruptedException {
        ActivityController<WidgetDNIeMainActivity> c = Robolectric.buildActivity(WidgetDNIeMainActivity.class).setup();
        // the fetch runs off the main thread and completes on it; the flags show on the next resume
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The final idle runs whatever the resume posted, so the tiles show their new state before
        // they are checked.
        c.pause().resume();
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    private static void assertEnabled(View tile, boolean enabled) {
        // Enabled means fully opaque (alpha 1) and clickable; disabled means alpha 0.25 and not
        // clickable, within a 0.01 tolerance.
        assertEquals(enabled ? 1f : 0.25f, tile.getAlpha(), 0.01f);
        assertEquals(enabled, tile.isClickable());
    }

    @Test
    public void templateDimsTheServicesItTurnsOff() throws Exception {
        WidgetDNIeMainActivity a = startAndFetch();
        assertEnabled(a.findViewById(R.id.svcCatastro), false);
        assertEnabled(a.findViewById(R.id.svcAytoMadrid), false);
        assertEnabled(a.findViewById(R.id.svcSepe), true);
        assertEnabled(a.findViewById(R.id.svcAytoMurcia), true);
    }

    @Test
    public void serverDownKeepsTheDefaults() throws Exception {
        HostServer.setDown(RemoteConfigServer.HOST, true);
        WidgetDNIeMainActivity a = startAndFetch();
        assertEnabled(a.findViewById(R.id.svcCatastro), true);
        assertEnabled(a.findViewById(R.id.svcAytoMadrid), true);
        // A failed fetch must not finish the activity or hide the hub; the svcAeat tile must still
        // be on screen.
        assertFalse(a.isFinishing());
        assertTrue(a.findViewById(R.id.svcAeat).isShown());
    }
}
