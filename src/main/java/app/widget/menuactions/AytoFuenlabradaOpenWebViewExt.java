/*
 * Performs nav_webview_ext in the nav_view menu of the activity held in the service's myActivity
 * field, which the cast to Servicio_AGE reaches. A null myActivity throws NullPointerException to
 * whoever runs this.
 */
package app.widget.menuactions;

import com.torsanor.R;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsAytoFuenlabrada_WV;
import com.google.android.material.navigation.NavigationView;

public final class AytoFuenlabradaOpenWebViewExt implements Runnable
{
    public final ServsAytoFuenlabrada_WV source;
    
    public AytoFuenlabradaOpenWebViewExt(final ServsAytoFuenlabrada_WV source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        ((NavigationView)((Servicio_AGE)source).myActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_webview_ext, 0);
    }
}
