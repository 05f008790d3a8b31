// Stand-in for Firebase Remote Config's parameter set (firebase-config is not served): parameter
// values by key, and when they were fetched; stored as JSON.
package com.google.firebase.remoteconfig.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigContainer {
    private final JSONObject configs;
    private final long fetchTime;

    public ConfigContainer(JSONObject configs, long fetchTime) {
        this.configs = configs;
        this.fetchTime = fetchTime;
    }

    public JSONObject getConfigs() {
        return configs;
    }

    public long getFetchTime() {
        return fetchTime;
    }

    static ConfigContainer parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return new ConfigContainer(o.getJSONObject("configs"), o.getLong("fetch_time"));
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("configs", configs).put("fetch_time", fetchTime).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
