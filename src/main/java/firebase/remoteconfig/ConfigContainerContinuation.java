/*
 * Success continuation that drops the incoming config container and completes with a null result,
 * so the chain learns only that the step succeeded.
 */
package firebase.remoteconfig;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ConfigContainerContinuation implements SuccessContinuation {
  public static final ConfigContainerContinuation instance = new ConfigContainerContinuation();

  @Override
  public final Task then(Object updatedConfigContainer) {
    return Tasks.forResult(null);
  }
}
