package app.widget.menuactions;

import com.torsanor.Fragment04_ExceptionResult;
import com.torsanor.R;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsTUSS_WV$4$1;
import com.google.android.material.navigation.NavigationView;

public final class TussShowExceptionMenu implements Runnable
{
    public final ServsTUSS_WV$4$1 source;
    
    public TussShowExceptionMenu(final ServsTUSS_WV$4$1 source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        // The owning service is reached two levels up, through this$1.this$0. Its stored exception
        // feeds the fragment before nav_exception is selected.
        Fragment04_ExceptionResult.newInstance(source.this$1.this$0.exception);
        ((NavigationView)((Servicio_AGE)source.this$1.this$0).myActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exception, 0);
    }
}
