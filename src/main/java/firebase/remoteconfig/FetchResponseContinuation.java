/*
 * Success continuation that discards the fetch response and returns a task already completed with
 * null, leaving only a completion signal.
 */
package firebase.remoteconfig;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FetchResponseContinuation implements SuccessContinuation {
  public static final FetchResponseContinuation instance = new FetchResponseContinuation();

  @Override
  public final Task then(Object fetchResponse) {
    return Tasks.forResult(null);
  }
}
