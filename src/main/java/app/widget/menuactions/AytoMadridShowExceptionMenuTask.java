/*
 * Sends a ServsAytoMadrid_WV failure to the exception screen. A Fragment04_ExceptionResult is
 * built from task.errorMessage, then nav_exception in nav_view is performed on the activity from
 * ServsAytoMadrid_WV.getMyActivity. The body matches AytoMadridShowExceptionMenu step for step.
 */
package app.widget.menuactions;

import com.torsanor.Fragment04_ExceptionResult;
import com.torsanor.R;
import com.torsanor.servicios.ServsAytoMadrid_WV;
import com.google.android.material.navigation.NavigationView;

/**
 *
 * Action executed for exception returned by MyDownloadingTask.
 */
public final class AytoMadridShowExceptionMenuTask implements Runnable
{
    public final ServsAytoMadrid_WV task;
    
    public AytoMadridShowExceptionMenuTask(final ServsAytoMadrid_WV task) {
        this.task = task;
    }
    
    @Override
    public final void run() {
        Fragment04_ExceptionResult.newInstance(task.errorMessage);
        ((NavigationView) ServsAytoMadrid_WV.getMyActivity(task).findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exception, 0);
    }
}
