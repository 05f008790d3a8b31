// Stand-in for Firebase's user agent interface (firebase-common, not on the class path).
package com.google.firebase.platforminfo;

public interface UserAgentPublisher {
    String getUserAgent();
}
