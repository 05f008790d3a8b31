package app.widget.menuactions;

import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.servicios.ServsAytoMadrid_WV;
import com.torsanor.servicios.ServsAytoMadrid_WV$6;

import java.util.Objects;

public final class AytoMadridShowWebContent implements Runnable
{
    public final ServsAytoMadrid_WV$6 source;
    
    public AytoMadridShowWebContent(final ServsAytoMadrid_WV$6 source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        // A null source throws here, outside the try. Errors from the cast or the call below are
        // only printed.
        Objects.requireNonNull(source);
        try {
            final WidgetDNIeMainActivity widgetDNIeMainActivity = (WidgetDNIeMainActivity) ServsAytoMadrid_WV.getMyActivity(source.this$0);
            widgetDNIeMainActivity.ShowWebContentExtended();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
