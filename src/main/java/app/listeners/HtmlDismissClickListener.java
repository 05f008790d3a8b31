/*
 * Click handler that dismisses the dialog passed to its constructor; the clicked view plays no
 * part.
 */
package app.listeners;

import android.app.Dialog;
import android.view.View;

public final class HtmlDismissClickListener implements View.OnClickListener {
    public final Dialog dialog;

    public HtmlDismissClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View it) {
        dialog.dismiss();
    }
}
