/*
 * Selects the nav_webview_ext item in the nav_view menu of the activity that
 * ServsAEAT_WV.getMyActivity returns for the stored service, the same as tapping that item.
 */
package app.widget.menuactions;

import com.torsanor.R;
import com.torsanor.servicios.ServsAEAT_WV;
import com.google.android.material.navigation.NavigationView;

public final class AeatOpenWebViewExt implements Runnable
{
    public final ServsAEAT_WV source;
    
    public AeatOpenWebViewExt(final ServsAEAT_WV source) {
        this.source = source;
    }
    
    @Override
    public final void run() {
        ((NavigationView)ServsAEAT_WV.getMyActivity(source).findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_webview_ext, 0);
    }
}
