/*
 * Continuation that runs once the fetch task settles, whether it succeeded or failed. It passes
 * the stored fetch time and that task to the handler's c method, then returns the same task
 * object, so the next link gets a Task as its result.
 */
package firebase.remoteconfig.fetch;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.Date;

public final class FetchCompleteContinuation implements Continuation {
  public final com.google.firebase.remoteconfig.internal.ConfigFetchHandler configFetchHandler;
  public final Date fetchTime;

  public FetchCompleteContinuation(com.google.firebase.remoteconfig.internal.ConfigFetchHandler configFetchHandler, Date fetchTime) {
    this.configFetchHandler = configFetchHandler;
    this.fetchTime = fetchTime;
  }

  @Override
  public final Object then(Task fetchResponse) {
    this.configFetchHandler.c(this.fetchTime, fetchResponse);
    return fetchResponse;
  }
}
