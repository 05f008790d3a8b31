/*
 * Click handler that dismisses its dialog and then runs the activity's logout option.
 */
package app.listeners;

import android.app.AlertDialog;
import android.view.View;

import com.torsanor.WidgetDNIeMainActivity;

public final class LogoutClickListener implements View.OnClickListener {
    public final WidgetDNIeMainActivity callback;
    public final AlertDialog dialog;

    public LogoutClickListener(WidgetDNIeMainActivity callback, AlertDialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View it) {
        // The dialog is closed before logout begins; logout is then called with null as its
        // argument.
        dialog.dismiss();
        callback.ExecuteOption_LOGOUT(null);
    }
}
