/*
 * Calls ShowWebContentExtended on the ServsSEPE_WV service's myActivity after casting it to
 * WidgetDNIeMainActivity. Only the null check on the service can throw to the caller; a cast
 * failure or a null activity is printed and dropped.
 */
package app.widget.menuactions;

import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsSEPE_WV;

import java.util.Objects;

public final class SepeShowWebContent implements Runnable
{
    public final ServsSEPE_WV source;
    
    public SepeShowWebContent(final ServsSEPE_WV source) {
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
