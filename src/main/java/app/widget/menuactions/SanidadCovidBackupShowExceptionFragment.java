/*
 * Shows the service's error by calling ShowExceptionFragment with errorMessage on its myActivity,
 * cast to WidgetDNIeMainActivity. It does not go through the navigation menu as the
 * ShowExceptionMenu runnables do, and nothing is caught, so a failed cast reaches the caller.
 */
package app.widget.menuactions;

import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsSanidadCovid_WV_backup_cert;

public final class SanidadCovidBackupShowExceptionFragment implements Runnable
{
    public final ServsSanidadCovid_WV_backup_cert source;
    
    public SanidadCovidBackupShowExceptionFragment(final ServsSanidadCovid_WV_backup_cert source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        final Servicio_AGE owner = source;
        final WidgetDNIeMainActivity widgetDNIeMainActivity = (WidgetDNIeMainActivity)owner.myActivity;
        widgetDNIeMainActivity.ShowExceptionFragment(owner.errorMessage);
    }
}
