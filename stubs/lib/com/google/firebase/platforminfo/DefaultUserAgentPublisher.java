// Stand-in for Firebase's user agent builder (firebase-common, not on the class path): "name/version"
// of every library version the container and the global registrar hold, space separated.
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Set;
import java.util.TreeSet;

import firebase.platforminfo.UserAgentPublisherFactory;

public final class DefaultUserAgentPublisher implements UserAgentPublisher {
    private final String userAgent;

    public DefaultUserAgentPublisher(Set<LibraryVersion> versions, GlobalLibraryVersionRegistrar registrar) {
        Set<String> parts = new TreeSet<>();
        for (LibraryVersion v : versions) {
            parts.add(v.getLibraryName() + "/" + v.getVersion());
        }
        for (LibraryVersion v : registrar.getRegisteredVersions()) {
            parts.add(v.getLibraryName() + "/" + v.getVersion());
        }
        userAgent = String.join(" ", parts);
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @SuppressWarnings("unchecked")
    public static Component<UserAgentPublisher> component() {
        return Component.builder(UserAgentPublisher.class)
                .add(Dependency.setOf(LibraryVersion.class))
                .factory(UserAgentPublisherFactory.instance)
                .build();
    }
}
