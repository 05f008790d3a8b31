// Stand-in for Firebase Remote Config (firebase-config is not served). Three parameter sets, each
// kept in a file of the app's files dir: the defaults, the last fetched and the activated one;
// the settings and the time of the last successful fetch are kept in preferences. getBoolean reads
// the activated value, else the default, else false. All work runs on the component's executor,
// in the order it was asked for.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.util.BiConsumer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executor;

import firebase.remoteconfig.ActivateContinuation;
import firebase.remoteconfig.ConfigContainerContinuation;
import firebase.remoteconfig.FetchInfoContinuation;
import firebase.remoteconfig.FetchResponseContinuation;
import firebase.remoteconfig.FetchResponseNoopContinuation;
import firebase.remoteconfig.SetConfigSettingsCallable;
import firebase.remoteconfig.fetch.ConfigUpdateRunnable;

@SuppressWarnings("unchecked")
public class FirebaseRemoteConfig {
    private final Executor executor;
    private final ConfigCacheClient activatedCache;
    private final ConfigCacheClient fetchedCache;
    private final ConfigCacheClient defaultsCache;
    private final SharedPreferences metadata;
    private final ConfigFetchHandler fetchHandler;
    private final BiConsumer<String, ConfigContainer> activeListener;
    /** Loading of the stored sets (set by RemoteConfigComponent). */
    Task<Object> loaded = Tasks.forResult(null);

    FirebaseRemoteConfig(Context context, String namespace, Executor executor, FirebaseInstallations installations,
                         BiConsumer<String, ConfigContainer> activeListener) {
        this.executor = executor;
        this.activeListener = activeListener;
        File dir = context.getFilesDir();
        String prefix = "frc_" + namespace + "_";
        activatedCache = new ConfigCacheClient(new File(dir, prefix + "activate.json"), executor);
        fetchedCache = new ConfigCacheClient(new File(dir, prefix + "fetch.json"), executor);
        defaultsCache = new ConfigCacheClient(new File(dir, prefix + "defaults.json"), executor);
        metadata = context.getSharedPreferences(prefix + "settings", Context.MODE_PRIVATE);
        fetchHandler = new ConfigFetchHandler(this, executor, fetchedCache, metadata, installations, namespace);
    }

    /** The instance of the default app; FirebaseApp.initializeApp must have run. */
    public static FirebaseRemoteConfig getInstance() {
        return FirebaseApp.getInstance().get(RemoteConfigComponent.class).getDefault();
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.call(executor, new SetConfigSettingsCallable(this, settings));
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        return defaultsCache.put(new ConfigContainer(new JSONObject(defaults), 0))
                .onSuccessTask(executor, ConfigContainerContinuation.instance);
    }

    public Task<Void> fetch() {
        return fetchHandler.fetch().onSuccessTask(executor, FetchResponseContinuation.instance);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return fetchHandler.fetch(minimumFetchIntervalInSeconds).onSuccessTask(executor, FetchResponseNoopContinuation.instance);
    }

    /** true when newly fetched values became active, false when the active ones stay. */
    public Task<Boolean> fetchAndActivate() {
        return fetch().onSuccessTask(executor, new ActivateContinuation(this));
    }

    public Task<Boolean> activate() {
        ConfigContainer fetched = fetchedCache.get();
        ConfigContainer active = activatedCache.get();
        if (fetched == null || active != null && fetched.getFetchTime() <= active.getFetchTime()) {
            return Tasks.forResult(false);
        }
        return activatedCache.put(fetched).continueWith(executor, t -> t.isSuccessful());
    }

    /** Completes, with the stored fetch state, once the stored sets are loaded. */
    public Task<FirebaseRemoteConfigInfo> ensureInitialized() {
        Task<FirebaseRemoteConfigInfo> info = Tasks.call(executor, this::getInfo);
        return Tasks.whenAllComplete(loaded, info).continueWith(executor, new FetchInfoContinuation(info));
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(metadata.getLong(ConfigFetchHandler.LAST_FETCH_TIME, 0),
                new FirebaseRemoteConfigSettings.Builder()
                        .setFetchTimeoutInSeconds(metadata.getLong(ConfigFetchHandler.FETCH_TIMEOUT, 60))
                        .setMinimumFetchIntervalInSeconds(metadata.getLong(ConfigFetchHandler.MINIMUM_FETCH_INTERVAL, 12 * 3600))
                        .build());
    }

    public boolean getBoolean(String key) {
        ConfigContainer active = activatedCache.get();
        String value = active == null ? null : active.getConfigs().optString(key, null);
        if (value != null) {
            executor.execute(new ConfigUpdateRunnable(activeListener, key, active));
        } else {
            ConfigContainer defaults = defaultsCache.get();
            value = defaults == null ? null : defaults.getConfigs().optString(key, null);
        }
        return value != null && value.matches("(?i)1|true|t|yes|y|on");
    }

    /** Loads the sets stored by earlier starts (run on the executor when the instance is made). */
    public void c() {
        activatedCache.load();
        fetchedCache.load();
        defaultsCache.load();
    }

    /** Stores the settings (run on the executor by setConfigSettingsAsync). */
    public void d(FirebaseRemoteConfigSettings settings) {
        metadata.edit()
                .putLong(ConfigFetchHandler.FETCH_TIMEOUT, settings.getFetchTimeoutInSeconds())
                .putLong(ConfigFetchHandler.MINIMUM_FETCH_INTERVAL, settings.getMinimumFetchIntervalInSeconds())
                .commit();
    }
}
