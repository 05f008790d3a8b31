/*
 * Asks the activity from ServsAytoMadrid_WV.getMyActivity to show extended web content. A null
 * service fails fast in requireNonNull before the try. Any exception inside the try, such as a
 * failed cast to WidgetDNIeMainActivity, is only printed.
 */
package app.widget.menuactions;

import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.servicios.ServsAytoMadrid_WV;

import java.util.Objects;

public final class AytoMadridShowWebContent implements Runnable
{
    public final ServsAytoMadrid_WV source;
    
    public AytoMadridShowWebContent(final ServsAytoMadrid_WV source) {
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
