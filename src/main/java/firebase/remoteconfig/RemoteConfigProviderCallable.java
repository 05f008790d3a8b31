/*
 * Callable that asks the RemoteConfigComponent for the "firebase" namespace and returns that
 * instance, so the lookup happens on whichever executor invokes it.
 */
package firebase.remoteconfig;

import com.google.firebase.remoteconfig.RemoteConfigComponent;

import java.util.concurrent.Callable;

public final class RemoteConfigProviderCallable implements Callable {
  public final RemoteConfigComponent remoteConfigComponent;

  public RemoteConfigProviderCallable(RemoteConfigComponent remoteConfigComponent) {
    this.remoteConfigComponent = remoteConfigComponent;
  }

  @Override
  public final Object call() {
    return this.remoteConfigComponent.get("firebase");
  }
}
