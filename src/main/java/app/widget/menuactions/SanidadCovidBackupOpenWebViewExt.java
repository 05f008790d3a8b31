/*
 * Performs nav_webview_ext in the nav_view menu of the activity held by the
 * ServsSanidadCovid_WV_backup_cert service's myActivity field, reached through a cast to
 * Servicio_AGE. A null activity or a missing nav_view throws NullPointerException to the caller.
 */
package app.widget.menuactions;

import com.torsanor.R;
import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsSanidadCovid_WV_backup_cert;
import com.google.android.material.navigation.NavigationView;

public final class SanidadCovidBackupOpenWebViewExt implements Runnable
{
    public final ServsSanidadCovid_WV_backup_cert source;
    
    public SanidadCovidBackupOpenWebViewExt(final ServsSanidadCovid_WV_backup_cert source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        ((NavigationView)((Servicio_AGE)source).myActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_webview_ext, 0);
    }
}
