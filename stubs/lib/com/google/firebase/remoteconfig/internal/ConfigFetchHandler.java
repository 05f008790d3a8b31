// Stand-in for Firebase Remote Config's fetcher (firebase-config is not served). It asks the Remote
// Config REST endpoint (POST .../namespaces/<ns>:fetch, answer {"entries":{...},"state":...}) for the
// parameter values, unless the last successful fetch is younger than the minimum interval, stores
// them as the fetched set and records the time of each successful fetch (c).
package com.google.firebase.remoteconfig.internal;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.Executor;

import firebase.remoteconfig.fetch.FetchCompleteContinuation;
import firebase.remoteconfig.fetch.FetchResponseResultContinuation;

/**
 * Sends the fetch as a plain POST with no retry or throttling backoff; an error status only
 * becomes an IOException, where the Firebase client raises its own remote config exceptions.
 */
public class ConfigFetchHandler {
    /** The app has no google-services.json: its Firebase project and app id are these. */
    public static final String PROJECT_ID = "widgetdnie";
    public static final String APP_ID = "1:0:android:widgetdnie";
    public static final String LAST_FETCH_TIME = "last_fetch_time";
    public static final String FETCH_TIMEOUT = "fetch_timeout";
    public static final String MINIMUM_FETCH_INTERVAL = "minimum_fetch_interval";

    private final FirebaseRemoteConfig remoteConfig;
    private final Executor executor;
    private final ConfigCacheClient fetchedCache;
    private final SharedPreferences metadata;
    private final FirebaseInstallations installations;
    private final String namespace;

    public ConfigFetchHandler(FirebaseRemoteConfig remoteConfig, Executor executor, ConfigCacheClient fetchedCache,
                              SharedPreferences metadata, FirebaseInstallations installations, String namespace) {
        this.remoteConfig = remoteConfig;
        this.executor = executor;
        this.fetchedCache = fetchedCache;
        this.metadata = metadata;
        this.installations = installations;
        this.namespace = namespace;
    }

    public static class FetchResponse {
        private final ConfigContainer fetchedConfigs;

        FetchResponse(ConfigContainer fetchedConfigs) {
            this.fetchedConfigs = fetchedConfigs;
        }

        /** The new values, or null when the stored ones were recent enough. */
        public ConfigContainer getFetchedConfigs() {
            return fetchedConfigs;
        }
    }

    /** Fetches unless the last fetch is younger than the settings' minimum interval. */
    public Task<FetchResponse> fetch() {
        return fetch(-1);
    }

    @SuppressWarnings("unchecked")
    public Task<FetchResponse> fetch(final long minimumFetchIntervalInSeconds) {
        final Date now = new Date();
        return remoteConfig.ensureInitialized()
                .continueWithTask(executor, info -> fetchIfCacheExpired(info.getResult(), now, minimumFetchIntervalInSeconds))
                .continueWithTask(executor, new FetchCompleteContinuation(this, now));
    }

    @SuppressWarnings("unchecked")
    private Task<FetchResponse> fetchIfCacheExpired(FirebaseRemoteConfigInfo info, Date now, long interval) throws Exception {
        if (interval < 0) {
            interval = info.getConfigSettings().getMinimumFetchIntervalInSeconds();
        }
        if (info.getFetchTimeMillis() > 0 && now.getTime() - info.getFetchTimeMillis() < interval * 1000) {
            return Tasks.forResult(new FetchResponse(null));
        }
        FetchResponse response = new FetchResponse(new ConfigContainer(
                download(info.getConfigSettings().getFetchTimeoutInSeconds()), now.getTime()));
        return fetchedCache.put(response.getFetchedConfigs())
                .onSuccessTask(executor, new FetchResponseResultContinuation(response));
    }

    private JSONObject download(long timeoutSeconds) throws Exception {
        URL url = new URL("https://firebaseremoteconfig.googleapis.com/v1/projects/" + PROJECT_ID
                + "/namespaces/" + namespace + ":fetch");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout((int) timeoutSeconds * 1000);
        con.setReadTimeout((int) timeoutSeconds * 1000);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        // Unlike the Firebase client, no API key and no installation auth token go with the
        // request, and the body carries only these two fields.
        con.setRequestProperty("X-Goog-Api-Client", installations.getUserAgent());
        JSONObject request = new JSONObject()
                .put("appInstanceId", installations.getId().getResult())
                .put("appId", APP_ID);
        try (OutputStream out = con.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Remote config fetch: HTTP " + con.getResponseCode());
        }
        try (InputStream in = con.getInputStream()) {
            // The "state" field is ignored, so a NO_CHANGE answer without entries is stored as an
            // empty fetched set; the Firebase client instead keeps the values it already has.
            JSONObject entries = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject("entries");
            return entries == null ? new JSONObject() : entries;
        } finally {
            con.disconnect();
        }
    }

    /** Records a successful fetch from the server; a failed one leaves the record as it was. */
    public void c(Date fetchTime, Task<FetchResponse> task) {
        if (!task.isSuccessful()) {
            Log.w("FirebaseRemoteConfig", "Fetch failed", task.getException());
        } else if (task.getResult().getFetchedConfigs() != null) {
            metadata.edit().putLong(LAST_FETCH_TIME, fetchTime.getTime()).commit();
        }
    }
}
