/*
 * Does the same steps as AytoMadridShowWebContent: it gets the service's activity, casts it to
 * WidgetDNIeMainActivity and calls ShowWebContentExtended. A null service throws from
 * requireNonNull outside the try, while errors inside the try are printed and swallowed.
 */
package app.widget.menuactions;

import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.servicios.ServsAytoMadrid_WV;

import java.util.Objects;

public final class AytoMadridShowWebContentSecond implements Runnable
{
    public final ServsAytoMadrid_WV source;
    
    public AytoMadridShowWebContentSecond(final ServsAytoMadrid_WV source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        Objects.requireNonNull(source);
        try {
            final WidgetDNIeMainActivity widgetDNIeMainActivity = (WidgetDNIeMainActivity) ServsAytoMadrid_WV.getMyActivity(source);
            widgetDNIeMainActivity.ShowWebContentExtended();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
