package app.widget.menuactions;

import com.torsanor.Fragment04_ExceptionResult;
import com.torsanor.R;
import com.torsanor.servicios.ServsAytoMadrid_WV;
import com.torsanor.servicios.ServsAytoMadrid_WV$6$1;
import com.google.android.material.navigation.NavigationView;

/**
 *
 * Action executed for exception in WebView
 */
public final class AytoMadridShowExceptionMenu implements Runnable
{
    public final ServsAytoMadrid_WV$6$1 source;
    public AytoMadridShowExceptionMenu(final ServsAytoMadrid_WV$6$1 source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        // The owner is reached through this$1.this$0. The fragment is built from its stored
        // exception, then nav_exception is selected in nav_view.
        Fragment04_ExceptionResult.newInstance(source.this$1.this$0.exception);
        ((NavigationView) ServsAytoMadrid_WV.getMyActivity(source.this$1.this$0).findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exception, 0);
    }
}
