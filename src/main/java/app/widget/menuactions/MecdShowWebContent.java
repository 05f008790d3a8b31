package app.widget.menuactions;

import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.servicios.ServsMECD;
import com.torsanor.servicios.ServsMECD$3;

import java.util.Objects;

public final class MecdShowWebContent implements Runnable
{
    public final ServsMECD$3 source;
    
    public MecdShowWebContent(final ServsMECD$3 source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        Objects.requireNonNull(source);
        try {
            // Takes the activity through ServsMECD.getMyActivity. A ClassCastException or any
            // error from the call is printed and not rethrown.
            final WidgetDNIeMainActivity widgetDNIeMainActivity = (WidgetDNIeMainActivity) ServsMECD.getMyActivity(source.this$0);
            widgetDNIeMainActivity.ShowWebContentExtended();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
