/*
 * Success continuation with the same effect as FetchResponseContinuation: it drops whatever fetch
 * response arrives and returns a task already completed with null.
 */
package firebase.remoteconfig;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FetchResponseNoopContinuation implements SuccessContinuation {
  public static final FetchResponseNoopContinuation instance = new FetchResponseNoopContinuation();

  @Override
  public final Task then(Object fetchResponse) {
    return Tasks.forResult(null);
  }
}
