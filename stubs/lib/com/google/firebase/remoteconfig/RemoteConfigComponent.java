// Stand-in for Firebase Remote Config's component (firebase-config is not served): makes one
// FirebaseRemoteConfig per namespace, on one background executor, and starts loading what earlier
// starts stored.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.remoteconfig.internal.ConfigContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import firebase.remoteconfig.ActivateFileProvider;
import firebase.remoteconfig.RemoteConfigInitCallable;
import firebase.remoteconfig.RemoteConfigProviderCallable;

public class RemoteConfigComponent {
    public static final String DEFAULT_NAMESPACE = "firebase";

    private final Context context;
    private final FirebaseInstallations installations;
    private final Provider<?> analytics;
    private final Map<String, FirebaseRemoteConfig> instances = new HashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "firebase-remoteconfig");
        t.setDaemon(true);
        return t;
    });

    RemoteConfigComponent(Context context, FirebaseInstallations installations, Provider<?> analytics) {
        this.context = context;
        this.installations = installations;
        this.analytics = analytics;
        // the default instance starts loading at once
        Tasks.call(executor, new RemoteConfigProviderCallable(this));
    }

    public synchronized FirebaseRemoteConfig get(String namespace) {
        FirebaseRemoteConfig frc = instances.get(namespace);
        if (frc == null) {
            frc = new FirebaseRemoteConfig(context, namespace, executor, installations, this::logActive);
            frc.loaded = Tasks.call(executor, new RemoteConfigInitCallable(frc));
            instances.put(namespace, frc);
        }
        return frc;
    }

    FirebaseRemoteConfig getDefault() {
        return get(DEFAULT_NAMESPACE);
    }

    /** A value read from the activated set goes to analytics, when there is one (not in this app). */
    private void logActive(String key, ConfigContainer container) {
        if (analytics.get() != null) {
            Log.d("FirebaseRemoteConfig", key + " from the values fetched at " + container.getFetchTime());
        }
    }

    public static Component<RemoteConfigComponent> component() {
        return Component.builder(RemoteConfigComponent.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.required(FirebaseInstallations.class))
                // no analytics library: its provider is the one that gives null
                .factory(c -> new RemoteConfigComponent(c.get(Context.class), c.get(FirebaseInstallations.class),
                        ActivateFileProvider.instance))
                .build();
    }
}
