// Stand-in for the generated value class of LibraryVersion (firebase-common, not on the class
// path); firebase/platforminfo/LibraryVersionFactory builds it.
package com.google.firebase.platforminfo;

public final class AutoValue_LibraryVersion extends LibraryVersion {
    private final String libraryName;
    private final String version;

    public AutoValue_LibraryVersion(String libraryName, String version) {
        this.libraryName = libraryName;
        this.version = version;
    }

    @Override
    public String getLibraryName() {
        return libraryName;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
