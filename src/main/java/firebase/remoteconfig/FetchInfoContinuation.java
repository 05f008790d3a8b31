/*
 * Continuation that ignores the task it is chained on and returns the result of the task captured
 * at construction. Tasks.getResult throws unless that captured task has completed successfully.
 */
package firebase.remoteconfig;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;

public final class FetchInfoContinuation implements Continuation {
  public final Task task;

  public FetchInfoContinuation(Task task) {
    this.task = task;
  }

  @Override
  public final Object then(Task _ignored) {
    return (FirebaseRemoteConfigInfo) this.task.getResult();
  }
}
