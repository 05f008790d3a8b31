/*
 * Displays the ServsMECD error: a Fragment04_ExceptionResult is created from task.errorMessage,
 * and the activity's nav_view menu then performs nav_exception. Fragment creation comes first, and
 * nothing is caught, so lookup failures reach the caller.
 */
package app.widget.menuactions;

import com.torsanor.Fragment04_ExceptionResult;
import com.torsanor.R;
import com.torsanor.servicios.ServsMECD;
import com.google.android.material.navigation.NavigationView;

/**
 *
 * Action executed for exception returned by MyDownloadingTask.
 */
public final class MecdShowExceptionMenuTask implements Runnable
{
    public final ServsMECD task;
    
    public MecdShowExceptionMenuTask(final ServsMECD task) {
        this.task = task;
    }
    
    @Override
    public final void run() {
        Fragment04_ExceptionResult.newInstance(task.errorMessage);
        ((NavigationView) ServsMECD.getMyActivity(task).findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exception, 0);
    }
}
