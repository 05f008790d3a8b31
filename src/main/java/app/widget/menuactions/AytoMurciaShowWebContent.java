package app.widget.menuactions;

import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.servicios.ServsAytoMurcia_WV;
import com.torsanor.servicios.ServsAytoMurcia_WV$4;

public final class AytoMurciaShowWebContent implements Runnable
{
    public final ServsAytoMurcia_WV$4 source;
    
    public AytoMurciaShowWebContent(final ServsAytoMurcia_WV$4 source) {
        this.source = source;
    }
    
    /**
     * There is no try here, so a failed cast or an exception from ShowWebContentExtended
     * propagates out of run.
     */
    @Override
    public final void run() {
        ((WidgetDNIeMainActivity) ServsAytoMurcia_WV.getMyActivity(source.this$0)).ShowWebContentExtended();
    }
}
