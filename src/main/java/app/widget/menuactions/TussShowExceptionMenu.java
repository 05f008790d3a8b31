/*
 * Moves the UI to the exception screen for a ServsTUSS_WV failure. It uses the activity in the
 * service's inherited myActivity field to find nav_view and perform the nav_exception item.
 * Nothing is caught, so a null activity or an absent nav_view throws to the caller.
 */
package app.widget.menuactions;

import com.torsanor.Fragment04_ExceptionResult;
import com.torsanor.R;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsTUSS_WV;
import com.google.android.material.navigation.NavigationView;

public final class TussShowExceptionMenu implements Runnable
{
    public final ServsTUSS_WV source;
    
    public TussShowExceptionMenu(final ServsTUSS_WV source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        // The exception text stored on the service
        // feeds the fragment before nav_exception is selected.
        Fragment04_ExceptionResult.newInstance(source.errorMessage);
        ((NavigationView)((Servicio_AGE)source).myActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exception, 0);
    }
}
