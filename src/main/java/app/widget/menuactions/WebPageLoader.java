package app.widget.menuactions;

import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.servicios.ServsSedeDGT_2020;

import java.util.Objects;

/**
 * Opens the extended web view of the DGT service once its client is stored. Failures of the cast
 * or of the navigation are only printed.
 */
public final class WebPageLoader implements Runnable
{
    public final ServsSedeDGT_2020 source;

    public WebPageLoader(final ServsSedeDGT_2020 source) {
        this.source = source;
    }

    @Override
    public final void run() {
        Objects.requireNonNull(source);
        try {
            ((WidgetDNIeMainActivity) source.myActivity).ShowWebContentExtended();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
