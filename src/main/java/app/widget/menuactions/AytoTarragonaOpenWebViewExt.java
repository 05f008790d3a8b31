/*
 * Opens the extended web view screen by performing nav_webview_ext in the NavigationView menu of
 * Servicio_AGE.myActivity for ServsAytoTarragona_WV. The Fuenlabrada, Sabadell and Zaragoza
 * variants use the same lookup.
 */
package app.widget.menuactions;

import com.torsanor.R;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsAytoTarragona_WV;
import com.google.android.material.navigation.NavigationView;

public final class AytoTarragonaOpenWebViewExt implements Runnable
{
    public final ServsAytoTarragona_WV source;
    
    public AytoTarragonaOpenWebViewExt(final ServsAytoTarragona_WV source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        ((NavigationView)((Servicio_AGE)source).myActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_webview_ext, 0);
    }
}
