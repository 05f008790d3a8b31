/*
 * Creates a Fragment05_MyWebView_Ext from the constant 16 and the static
 * ServsTUSS_WV.getWebViewExt(), then asks the service's activity to show extended web content.
 */
package app.widget.menuactions;

import com.torsanor.Fragment05_MyWebView_Ext;
import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsTUSS_WV;

import java.util.Objects;

public final class TussShowWebFragment implements Runnable
{
    public final ServsTUSS_WV source;
    
    public TussShowWebFragment(final ServsTUSS_WV source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        Objects.requireNonNull(source);
        try {
            // The fragment is created before ShowWebContentExtended is called; an exception from
            // either step, or from the cast, is printed and swallowed.
            Fragment05_MyWebView_Ext.newInstance(16, ServsTUSS_WV.getWebViewExt());
            final WidgetDNIeMainActivity widgetDNIeMainActivity = (WidgetDNIeMainActivity)((Servicio_AGE)source).myActivity;
            widgetDNIeMainActivity.ShowWebContentExtended();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
