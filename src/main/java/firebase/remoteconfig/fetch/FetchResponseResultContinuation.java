/*
 * Success continuation that ignores the updated config container it receives and completes with
 * the fetch response captured at construction, so later links get that response in place of the
 * container.
 */
package firebase.remoteconfig.fetch;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FetchResponseResultContinuation implements SuccessContinuation {
  public final com.google.firebase.remoteconfig.internal.ConfigFetchHandler.FetchResponse fetchResponse;

  public FetchResponseResultContinuation(com.google.firebase.remoteconfig.internal.ConfigFetchHandler.FetchResponse fetchResponse) {
    this.fetchResponse = fetchResponse;
  }

  @Override
  public final Task then(Object updatedConfigContainer) {
    return Tasks.forResult(this.fetchResponse);
  }
}
