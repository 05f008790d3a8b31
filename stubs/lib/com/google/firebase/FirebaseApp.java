// Stand-in for FirebaseApp (firebase-common, not put on the class path): the app-wide holder of the
// Firebase components, built on the served firebase-components runtime. The app has no
// google-services.json, so there are no options to read: the project is a constant in
// RemoteConfigComponent.
package com.google.firebase;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import java.util.Collections;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context context;
    private final ComponentRuntime runtime;

    private FirebaseApp(Context context) {
        this.context = context;
        runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(context, Context.class),
                Component.of(this, FirebaseApp.class),
                LibraryVersionComponent.fromContext("android-target-sdk",
                        ctx -> String.valueOf(ctx.getApplicationInfo().targetSdkVersion)),
                DefaultUserAgentPublisher.component(),
                FirebaseInstallations.component(),
                RemoteConfigComponent.component());
    }

    /**
     * Starts the default app once per process. (A new Application object, as each Robolectric test
     * makes, counts as a new process.)
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new FirebaseApp(app);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    /** Forgets the default app, as when the process ends: the next start reads what was stored. */
    public static synchronized void clearInstancesForTest() {
        instance = null;
    }

    public Context getApplicationContext() {
        return context;
    }

    public <T> T get(Class<T> type) {
        return runtime.get(type);
    }
}
