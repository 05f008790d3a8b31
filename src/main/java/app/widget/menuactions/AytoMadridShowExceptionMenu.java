package app.widget.menuactions;

import com.torsanor.Fragment04_ExceptionResult;
import com.torsanor.R;
import com.torsanor.servicios.ServsAytoMadrid_WV;
import com.google.android.material.navigation.NavigationView;

/**
 *
 * Action executed for exception in WebView
 */
public final class AytoMadridShowExceptionMenu implements Runnable
{
    public final ServsAytoMadrid_WV source;
    public AytoMadridShowExceptionMenu(final ServsAytoMadrid_WV source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        // The fragment is built from the exception text the service stored, then
        // nav_exception is selected in nav_view.
        Fragment04_ExceptionResult.newInstance(source.errorMessage);
        ((NavigationView) ServsAytoMadrid_WV.getMyActivity(source).findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exception, 0);
    }
}
