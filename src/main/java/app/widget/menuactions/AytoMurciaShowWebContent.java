package app.widget.menuactions;

import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.servicios.ServsAytoMurcia_WV;

/**
 * Casts the ServsAytoMurcia_WV activity to WidgetDNIeMainActivity and shows extended web content.
 * There is no try, so a failed cast or a null activity propagates to the caller.
 */
public final class AytoMurciaShowWebContent implements Runnable
{
    public final ServsAytoMurcia_WV source;
    
    public AytoMurciaShowWebContent(final ServsAytoMurcia_WV source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        ((WidgetDNIeMainActivity) ServsAytoMurcia_WV.getMyActivity(source)).ShowWebContentExtended();
    }
}
