package firebase.remoteconfig;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.torsanor.host.HostServer;
import com.torsanor.host.RemoteConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/** The Remote Config stand-in, run through the firebase/** classes, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteConfigFetchTest {
    private static final String CATASTRO = "fb_EnableServCatastro";
    private static final String MADRID = "fb_EnableServAytoMadrid";
    private static final String SEPE = "fb_EnableServSepe";

    @Before
    public void startServer() throws Exception {
        HostServer.start();
        RemoteConfigServer.serve(RemoteConfigServer.TEMPLATE);
    }

    @After
    public void reset() {
        HostServer.setDown(RemoteConfigServer.HOST, false);
        FirebaseApp.clearInstancesForTest();
    }

    /** What the main activity does at start: settings and defaults (every service on). */
    private static FirebaseRemoteConfig startConfig() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        FirebaseRemoteConfig frc = FirebaseRemoteConfig.getInstance();
        frc.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setFetchTimeoutInSeconds(20).setMinimumFetchIntervalInSeconds(25).build());
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(CATASTRO, true);
        defaults.put(MADRID, true);
        defaults.put(SEPE, true);
        defaults.put("fb_ForceUpdate", false);
        frc.setDefaultsAsync(defaults);
        return frc;
    }

    private static <T> Task<T> await(Task<T> task) throws InterruptedException {
        for (int i = 0; i < 3000 && !task.isComplete(); i++) {
            ShadowLooper.idleMainLooper(); // Tasks.whenAllComplete continues on the main thread
            Thread.sleep(10);
        }
        assertTrue(task.isComplete());
        return task;
    }

    @Test
    public void templateValuesAreActivatedAndKeptForTheNextStart() throws Exception {
        FirebaseRemoteConfig frc = startConfig();
        assertTrue(await(frc.fetchAndActivate()).getResult());
        assertFalse(frc.getBoolean(CATASTRO));
        assertFalse(frc.getBoolean(MADRID));
        assertTrue(frc.getBoolean(SEPE));

        // next start, server down: fetch(0) asks it anyway and fails; fetchAndActivate keeps to the
        // minimum interval, so it uses the stored fetch (nothing newer to activate)
        FirebaseApp.clearInstancesForTest();
        HostServer.setDown(RemoteConfigServer.HOST, true);
        FirebaseRemoteConfig next = startConfig();
        assertNotSame(frc, next);
        assertFalse(await(next.fetch(0)).isSuccessful());
        assertFalse(await(next.fetchAndActivate()).getResult());
        assertFalse(next.getBoolean(CATASTRO));
        assertTrue(next.getBoolean(SEPE));
    }

    @Test
    public void serverDownLeavesTheDefaults() throws Exception {
        HostServer.setDown(RemoteConfigServer.HOST, true);
        FirebaseRemoteConfig frc = startConfig();
        assertFalse(await(frc.fetchAndActivate()).isSuccessful());
        assertTrue(frc.getBoolean(CATASTRO));
        assertTrue(frc.getBoolean(MADRID));
        assertFalse(frc.getBoolean("fb_ForceUpdate"));
    }
}
