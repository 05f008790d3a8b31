/*
 * Success continuation that ignores the previous task's result and chains the remote config's
 * activate() task, so activation starts only after the earlier step succeeds.
 */
package firebase.remoteconfig;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public final class ActivateContinuation implements SuccessContinuation {
  public final FirebaseRemoteConfig remoteConfig;

  public ActivateContinuation(FirebaseRemoteConfig remoteConfig) {
    this.remoteConfig = remoteConfig;
  }

  @Override
  public final Task then(Object unusedActivateResult) {
    return this.remoteConfig.activate();
  }
}
