package app.widget.menuactions;

import com.torsanor.Fragment04_ExceptionResult;
import com.torsanor.R;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsSanidadCovid_WV$5$1;
import com.google.android.material.navigation.NavigationView;

public final class SanidadCovidShowExceptionMenu implements Runnable
{
    public final ServsSanidadCovid_WV$5$1 source;
    
    public SanidadCovidShowExceptionMenu(final ServsSanidadCovid_WV$5$1 source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        // Builds the fragment from the exception of the service reached through this$1.this$0,
        // then selects nav_exception on that service's myActivity.
        Fragment04_ExceptionResult.newInstance(source.this$1.this$0.exception);
        ((NavigationView)((Servicio_AGE)source.this$1.this$0).myActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exception, 0);
    }
}
