/*
 * Sends a ServsSanidadCovid_WV failure to the exception screen. It builds a
 * Fragment04_ExceptionResult from task.errorMessage, then performs nav_exception on nav_view of
 * the activity in the inherited myActivity field. The steps match SanidadCovidShowExceptionMenu
 * and differ only in the field name.
 */
package app.widget.menuactions;

import com.torsanor.Fragment04_ExceptionResult;
import com.torsanor.R;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsSanidadCovid_WV;
import com.google.android.material.navigation.NavigationView;

/**
 * Action executed for exception returned by MyDownloadingTask.
 *
 */
public final class SanidadCovidShowExceptionMenuTask implements Runnable
{
    public final ServsSanidadCovid_WV task;
    
    public SanidadCovidShowExceptionMenuTask(final ServsSanidadCovid_WV task) {
        this.task = task;
    }
    
    @Override
    public final void run() {
        Fragment04_ExceptionResult.newInstance(task.errorMessage);
        ((NavigationView)((Servicio_AGE)task).myActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exception, 0);
    }
}
