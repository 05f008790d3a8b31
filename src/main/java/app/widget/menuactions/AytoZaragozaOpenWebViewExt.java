/*
 * Switches the UI to nav_webview_ext: the service's myActivity supplies nav_view, whose menu
 * performs that item with flags 0. Because it touches views, Android requires it to run on the
 * main thread.
 */
package app.widget.menuactions;

import com.torsanor.R;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsAytoZaragoza_WV;
import com.google.android.material.navigation.NavigationView;

public final class AytoZaragozaOpenWebViewExt implements Runnable
{
    public final ServsAytoZaragoza_WV source;
    
    public AytoZaragozaOpenWebViewExt(final ServsAytoZaragoza_WV source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        ((NavigationView)((Servicio_AGE)source).myActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_webview_ext, 0);
    }
}
