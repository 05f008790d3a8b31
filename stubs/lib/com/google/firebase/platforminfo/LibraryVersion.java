// Stand-in for Firebase's library version value (firebase-common, not on the class path): a name and
// a version, collected by the component container for the user agent.
package com.google.firebase.platforminfo;

public abstract class LibraryVersion {
    public abstract String getLibraryName();

    public abstract String getVersion();
}
