package app.widget.menuactions;

import com.torsanor.R;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsAytoSabadell_WV;
import com.google.android.material.navigation.NavigationView;

/**
 * Performs the nav_webview_ext menu item on the activity in the service's inherited myActivity
 * field, found through the nav_view NavigationView. Nothing is caught, so a missing view or
 * activity throws to the caller.
 */
public final class AytoSabadellOpenWebViewExt implements Runnable {
    public final ServsAytoSabadell_WV source;
    
    public AytoSabadellOpenWebViewExt(final ServsAytoSabadell_WV source) {
       this.source = source;
    }
    
    @Override
    public final void run() {
        ((NavigationView)((Servicio_AGE)source).myActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_webview_ext, 0);
    }
}
