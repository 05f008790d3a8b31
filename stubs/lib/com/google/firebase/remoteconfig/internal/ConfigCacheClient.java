// Stand-in for Firebase Remote Config's stored parameter sets (firebase-config is not served): one
// ConfigContainer kept in memory and in a file of the app's files dir, so that it outlives the
// process. Reads and writes of the file run on the remote config executor.
package com.google.firebase.remoteconfig.internal;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executor;

public class ConfigCacheClient {
    private final File file;
    private final Executor executor;
    private volatile ConfigContainer container;

    public ConfigCacheClient(File file, Executor executor) {
        this.file = file;
        this.executor = executor;
    }

    /** Reads what an earlier start stored, if anything. */
    public void load() {
        try {
            if (file.exists()) {
                container = ConfigContainer.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w("FirebaseRemoteConfig", "Unreadable " + file, e);
        }
    }

    public ConfigContainer get() {
        return container;
    }

    public Task<ConfigContainer> put(final ConfigContainer value) {
        return Tasks.call(executor, () -> {
            Files.write(file.toPath(), value.toString().getBytes(StandardCharsets.UTF_8));
            container = value;
            return value;
        });
    }
}
