/*
 * Component factory that pairs a fixed library name with a version worked out when the component
 * is created. create takes the Android Context from the container, hands it to the stored
 * extractor, and wraps the name and the result in a LibraryVersion value.
 */
package firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.platforminfo.AutoValue_LibraryVersion;
import com.google.firebase.platforminfo.LibraryVersionComponent;

public final class LibraryVersionFactory implements ComponentFactory {
    public final String libraryName;
    public final LibraryVersionComponent.VersionExtractor versionExtractor;

    public LibraryVersionFactory(
            String libraryName,
            LibraryVersionComponent.VersionExtractor versionExtractor) {
        this.libraryName = libraryName;
        this.versionExtractor = versionExtractor;
    }

    @Override
    public final Object create(ComponentContainer container) {
        // The extractor runs on each create call, not when the factory is built.
        return new AutoValue_LibraryVersion(
                this.libraryName,
                this.versionExtractor.extract((Context) container.get(Context.class)));
    }
}
