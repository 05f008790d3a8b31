/*
 * Shows extended web content on the service's myActivity, read through the Servicio_AGE supertype
 * and cast to WidgetDNIeMainActivity. requireNonNull rejects a null service outside the try, while
 * a bad cast or a null activity inside the try is printed and swallowed.
 */
package app.widget.menuactions;

import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsSanidadCovid_WV;

import java.util.Objects;

public final class SanidadCovidShowWebContent implements Runnable
{
    public final ServsSanidadCovid_WV source;
    
    public SanidadCovidShowWebContent(final ServsSanidadCovid_WV source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        Objects.requireNonNull(source);
        try {
            final WidgetDNIeMainActivity widgetDNIeMainActivity = (WidgetDNIeMainActivity)((Servicio_AGE)source).myActivity;
            widgetDNIeMainActivity.ShowWebContentExtended();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
