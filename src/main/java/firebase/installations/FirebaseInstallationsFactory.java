/*
 * Component factory that builds a FirebaseInstallations from the container's FirebaseApp. It
 * passes the user-agent publisher and the heartbeat info as providers rather than as resolved
 * instances.
 */
package firebase.installations;

import com.google.firebase.FirebaseApp;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.platforminfo.UserAgentPublisher;

public final class FirebaseInstallationsFactory implements ComponentFactory {
  /**
   * One shared instance is enough because create keeps no state.
   */
  public static final FirebaseInstallationsFactory instance = new FirebaseInstallationsFactory();

  @Override
  public final Object create(ComponentContainer container) {
    return new FirebaseInstallations(
        container.get(FirebaseApp.class),
        container.getProvider(UserAgentPublisher.class),
        container.getProvider(HeartBeatInfo.class)
    );
  }
}
