// Stand-in for Firebase's heart-beat interface (firebase-common, which is not put on the class path):
// FirebaseInstallationsFactory asks the component container for a provider of it. Nothing here
// registers one, so the provider gives null.
package com.google.firebase.heartbeatinfo;

public interface HeartBeatInfo {
}
