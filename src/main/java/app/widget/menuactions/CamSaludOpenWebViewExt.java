/*
 * Performs the nav_webview_ext menu item for ServsCamSalud_WV. It reaches the activity through the
 * Servicio_AGE myActivity field and looks up nav_view; flags 0 requests no special perform
 * options.
 */
package app.widget.menuactions;

import com.torsanor.R;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsCamSalud_WV;
import com.google.android.material.navigation.NavigationView;

public final class CamSaludOpenWebViewExt implements Runnable
{
    public final ServsCamSalud_WV source;
    
    public CamSaludOpenWebViewExt(final ServsCamSalud_WV source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        ((NavigationView)((Servicio_AGE)source).myActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_webview_ext, 0);
    }
}
