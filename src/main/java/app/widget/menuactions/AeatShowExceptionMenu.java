/*
 * Shows the stored service's error on the exception screen. A Fragment04_ExceptionResult is built
 * from task.errorMessage, then the nav_exception item of the activity's nav_view menu is
 * performed.
 */
package app.widget.menuactions;

import com.torsanor.Fragment04_ExceptionResult;
import com.torsanor.R;
import com.torsanor.servicios.ServsAEAT_WV;
import com.google.android.material.navigation.NavigationView;

public final class AeatShowExceptionMenu implements Runnable
{
    public final ServsAEAT_WV task;
    
    public AeatShowExceptionMenu(final ServsAEAT_WV task) {
        this.task = task;
    }
    
    @Override
    public final void run() {
        Fragment04_ExceptionResult.newInstance(task.errorMessage);
        ((NavigationView)ServsAEAT_WV.getMyActivity(task).findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exception, 0);
    }
}
