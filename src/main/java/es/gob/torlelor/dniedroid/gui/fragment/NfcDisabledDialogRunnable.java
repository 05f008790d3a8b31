package es.gob.torlelor.dniedroid.gui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import es.dniedroidfnmt.R;

/**
 * Di√°logo que se abre para pedir al usuario de activar el NFC del dispositivo cuando falla por
 * no tenerlo activo.
 */
public class NfcDisabledDialogRunnable implements Runnable {

	public final NFCCommunicationFragment.NfcUiHelper owner;

	/**
	 * Crea el ejecutable.
	 * @param nfcUiHelper Hlper de la GUI NFC.
	 */
	public NfcDisabledDialogRunnable(final NFCCommunicationFragment.NfcUiHelper nfcUiHelper) {
		this.owner = nfcUiHelper;
	}

	@Override
	public void run() {

		// The dialog is built on the helper's context and shown immediately, so this must run on
		// the UI thread.
		final AlertDialog.Builder builder = new AlertDialog.Builder(NFCCommunicationFragment.NfcUiHelper.getContext(this.owner));
		// It is not cancelable, so back or outside touches do not dismiss it. The user must pick
		// either settings or cancel.
		builder
         .setMessage(this.owner.fragment.getString(R.string.lib_nfc_disabled_warn))
         .setCancelable(false)
         .setPositiveButton(this.owner.fragment.getString(R.string.lib_nfc_configuration), new DialogInterface.OnClickListener() {
				@Override
			public void onClick(final DialogInterface dialog, final int which) {
						// Opens the system wireless settings screen, where the user can turn NFC
						// on.
						final Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					NfcDisabledDialogRunnable.this.owner.fragment.startActivity(intent);
				}
			});
		builder.setNegativeButton(this.owner.fragment.getString(R.string.lib_dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
				// Cancel also leaves the current screen through the activity's back handling,
				// because without NFC the card cannot be read.
				NfcDisabledDialogRunnable.this.owner.fragment.getActivity().onBackPressed();
			}
		});
		builder.create().show();
	}

}
