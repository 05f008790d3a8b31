// Stand-in for Firebase's process-wide library version list (firebase-common, not on the class
// path). Nothing in this app registers a version there, so it stays empty.
package com.google.firebase.platforminfo;

import java.util.Collections;
import java.util.Set;

public final class GlobalLibraryVersionRegistrar {
    private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();

    public static GlobalLibraryVersionRegistrar getInstance() {
        return INSTANCE;
    }

    public Set<LibraryVersion> getRegisteredVersions() {
        return Collections.emptySet();
    }
}
