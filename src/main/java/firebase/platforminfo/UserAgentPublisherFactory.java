/*
 * Component factory that builds the default user-agent publisher from every LibraryVersion in the
 * container's set and the global version registrar.
 */
package firebase.platforminfo;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.platforminfo.LibraryVersion;

public final class UserAgentPublisherFactory implements ComponentFactory {
  /**
   * The factory has no state, so this one shared instance serves every registration.
   */
  public static final UserAgentPublisherFactory instance = new UserAgentPublisherFactory();

  @Override
  public final Object create(ComponentContainer container) {
    return new com.google.firebase.platforminfo.DefaultUserAgentPublisher(
        container.setOf(LibraryVersion.class),
        com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar.getInstance()
    );
  }
}
