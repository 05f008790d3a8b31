package app.widget.menuactions;

import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.servicios.ServsINE_WV;
import com.torsanor.servicios.ServsINE_WV$3;

import java.util.Objects;

public final class IneShowWebContent implements Runnable
{
    public final ServsINE_WV$3 source;
    
    public IneShowWebContent(final ServsINE_WV$3 source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        // A null source fails here, before the try. Inside it, a wrong activity type or a failing
        // ShowWebContentExtended is only printed.
        Objects.requireNonNull(source);
        try {
            final WidgetDNIeMainActivity widgetDNIeMainActivity = (WidgetDNIeMainActivity) ServsINE_WV.getMyActivity(source.this$0);
            widgetDNIeMainActivity.ShowWebContentExtended();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
