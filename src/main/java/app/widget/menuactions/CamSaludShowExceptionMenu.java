package app.widget.menuactions;

import com.torsanor.Fragment04_ExceptionResult;
import com.torsanor.R;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsCamSalud_WV$4$1;
import com.google.android.material.navigation.NavigationView;

public final class CamSaludShowExceptionMenu implements Runnable
{
    public final ServsCamSalud_WV$4$1 source;
    
    public CamSaludShowExceptionMenu(final ServsCamSalud_WV$4$1 source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        // Builds the fragment from the exception of the service two levels up (this$1.this$0),
        // then selects nav_exception on that service's activity.
        Fragment04_ExceptionResult.newInstance(source.this$1.this$0.exception);
        ((NavigationView)((Servicio_AGE)source.this$1.this$0).myActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exception, 0);
    }
}
