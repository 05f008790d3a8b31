package app.widget.menuactions;

import com.torsanor.Fragment04_ExceptionResult;
import com.torsanor.R;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsSanidadCovid_WV;
import com.google.android.material.navigation.NavigationView;

public final class SanidadCovidShowExceptionMenu implements Runnable
{
    public final ServsSanidadCovid_WV source;
    
    public SanidadCovidShowExceptionMenu(final ServsSanidadCovid_WV source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        // Builds the fragment from the exception text stored on the service,
        // then selects nav_exception on that service's myActivity.
        Fragment04_ExceptionResult.newInstance(source.errorMessage);
        ((NavigationView)((Servicio_AGE)source).myActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exception, 0);
    }
}
