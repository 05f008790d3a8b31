// Stand-in for Firebase Installations (firebase-installations, not put on the class path: its
// package-private classes would clash with the public ones that firebase/** calls). It gives this
// app install an id, kept in the app's preferences so that it stays the same between starts.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.UUID;

import firebase.installations.FirebaseInstallationsFactory;

public class FirebaseInstallations {
    private final FirebaseApp app;
    private final Provider<UserAgentPublisher> userAgent;

    public FirebaseInstallations(FirebaseApp app, Provider<UserAgentPublisher> userAgent, Provider<HeartBeatInfo> heartBeat) {
        this.app = app;
        this.userAgent = userAgent;
    }

    public synchronized Task<String> getId() {
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("firebase_installation", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return Tasks.forResult(id);
    }

    /** The client string sent with requests: the library versions this app registers. */
    public String getUserAgent() {
        UserAgentPublisher publisher = userAgent.get();
        return publisher == null ? "" : publisher.getUserAgent();
    }

    @SuppressWarnings("unchecked")
    public static Component<FirebaseInstallations> component() {
        return Component.builder(FirebaseInstallations.class)
                .add(Dependency.required(FirebaseApp.class))
                .add(Dependency.optionalProvider(UserAgentPublisher.class))
                .add(Dependency.optionalProvider(HeartBeatInfo.class))
                .factory(FirebaseInstallationsFactory.instance)
                .build();
    }
}
