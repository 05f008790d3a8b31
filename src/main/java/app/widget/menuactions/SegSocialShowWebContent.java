/*
 * Reads the activity from the service's Servicio_AGE myActivity field and, inside a try, casts it
 * to WidgetDNIeMainActivity before calling ShowWebContentExtended.
 */
package app.widget.menuactions;

import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsSegSocial_2022_WV;

import java.util.Objects;

/**
 * Runnable that asks the main activity to show extended web content for the
 * ServsSegSocial_2022_WV source.
 */
public final class SegSocialShowWebContent implements Runnable
{
    public final ServsSegSocial_2022_WV source;
    public SegSocialShowWebContent(final ServsSegSocial_2022_WV source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        // A null service throws here, before the try, so the caller sees it; later failures such
        // as a wrong activity type are only printed.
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
