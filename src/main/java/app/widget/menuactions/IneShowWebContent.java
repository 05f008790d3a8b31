/*
 * Shows extended web content on the activity that ServsINE_WV.getMyActivity returns.
 * requireNonNull sits outside the try, so a null service throws, whereas a failed cast or an error
 * in ShowWebContentExtended is printed and ignored.
 */
package app.widget.menuactions;

import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.servicios.ServsINE_WV;

import java.util.Objects;

public final class IneShowWebContent implements Runnable
{
    public final ServsINE_WV source;
    
    public IneShowWebContent(final ServsINE_WV source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        Objects.requireNonNull(source);
        try {
            final WidgetDNIeMainActivity widgetDNIeMainActivity = (WidgetDNIeMainActivity) ServsINE_WV.getMyActivity(source);
            widgetDNIeMainActivity.ShowWebContentExtended();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
