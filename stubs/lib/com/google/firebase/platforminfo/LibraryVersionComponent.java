// Stand-in for Firebase's library version component helper (firebase-common, not on the class
// path): a component that reads a version from the app Context through an extractor.
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import firebase.platforminfo.LibraryVersionFactory;

public final class LibraryVersionComponent {
    private LibraryVersionComponent() {
    }

    public interface VersionExtractor<T> {
        String extract(T context);
    }

    @SuppressWarnings("unchecked")
    public static Component<LibraryVersion> fromContext(String name, VersionExtractor<Context> extractor) {
        return Component.intoSetBuilder(LibraryVersion.class)
                .add(Dependency.required(Context.class))
                .factory(new LibraryVersionFactory(name, extractor))
                .build();
    }
}
