/*
 * Calls ShowWebContentExtended on the ServsMECD activity, cast to WidgetDNIeMainActivity.
 * requireNonNull rejects a null service before the try; failures inside the try, including a
 * ClassCastException, are only printed.
 */
package app.widget.menuactions;

import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.servicios.ServsMECD;

import java.util.Objects;

public final class MecdShowWebContent implements Runnable
{
    public final ServsMECD source;
    
    public MecdShowWebContent(final ServsMECD source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        Objects.requireNonNull(source);
        try {
            final WidgetDNIeMainActivity widgetDNIeMainActivity = (WidgetDNIeMainActivity) ServsMECD.getMyActivity(source);
            widgetDNIeMainActivity.ShowWebContentExtended();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
