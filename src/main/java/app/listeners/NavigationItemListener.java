/*
 * Forwards every item selected in a navigation bar to the activity's drawer item handler, so both
 * menus share one code path.
 */
package app.listeners;

import android.view.MenuItem;

import com.torsanor.WidgetDNIeMainActivity;
import com.google.android.material.navigation.NavigationBarView;

public final class NavigationItemListener implements NavigationBarView.OnItemSelectedListener {
    public final WidgetDNIeMainActivity activity;

    public NavigationItemListener(WidgetDNIeMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem it) {
        activity.onDrawerItemSelected(it);
        // Returning true tells the bar to show this item as the selected one; false would leave
        // the highlight where it was.
        return true;
    }
}
