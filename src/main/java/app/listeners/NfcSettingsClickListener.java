/*
 * Click handler that closes its dialog and then opens the system NFC settings screen, launched
 * through the fragment.
 */
package app.listeners;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.torsanor.Fragment03_DNIeReaderOperations;

public final class NfcSettingsClickListener implements View.OnClickListener {
    public final Fragment03_DNIeReaderOperations fragment;
    public final Dialog dialog;

    public NfcSettingsClickListener(Fragment03_DNIeReaderOperations fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View it) {
        dialog.dismiss();
        // The action string is the value of Settings.ACTION_NFC_SETTINGS; launching through the
        // fragment requires it to still be attached to a host.
        fragment.startActivity(new Intent("android.settings.NFC_SETTINGS"));
    }
}
