/*
 * Menu item listener that passes the clicked item, along with the Handler given at construction,
 * to the activity's onMenuItemDelayed.
 */
package app.listeners;

import android.os.Handler;
import android.view.MenuItem;

import com.torsanor.WidgetDNIeMainActivity;

public final class HandlerMenuItemListener implements MenuItem.OnMenuItemClickListener {
    public final WidgetDNIeMainActivity activity;
    public final Handler handler;

    public HandlerMenuItemListener(WidgetDNIeMainActivity activity, Handler handler1) {
        this.activity = activity;
        this.handler = handler1;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem it) {
        activity.onMenuItemDelayed(handler, it);
        // Returning false leaves the click unconsumed, so the menu's normal handling of the item
        // still runs after this listener.
        return false;
    }
}
