/*
 * Callable that runs the remote config's c() step and returns null, so an executor can run the
 * call and callers see only completion or an exception.
 */
package firebase.remoteconfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.Callable;

public final class RemoteConfigInitCallable implements Callable {
  public final FirebaseRemoteConfig remoteConfig;

  public RemoteConfigInitCallable(FirebaseRemoteConfig remoteConfig) {
    this.remoteConfig = remoteConfig;
  }

  @Override
  public final Object call() {
    this.remoteConfig.c();
    return null;
  }
}
