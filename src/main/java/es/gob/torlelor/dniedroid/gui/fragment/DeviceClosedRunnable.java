/*
 * Switches the NFC screen to its waiting state: with text messages enabled it shows the process
 * title and the device-closed description, then hides the result image and shows the grey DNIe
 * image running the fragment's animation. Every view is reached through static accessors on the
 * helper's fragment, so run it on the UI thread.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

import es.dniedroidfnmt.R;

/**
 * Lanzador para el cambio de estado a <i>Acerque el DNIe</i>.
 */
public class DeviceClosedRunnable implements Runnable {

	public final NFCCommunicationFragment.NfcUiHelper owner;

	/**
	 * Crea el ejecutable.
	 * @param nfcUiHelper Hlper de la GUI NFC.
	 */
	public DeviceClosedRunnable(final NFCCommunicationFragment.NfcUiHelper nfcUiHelper) {
		this.owner = nfcUiHelper;
	}

	@Override
	public void run() {

		if (NFCCommunicationFragment.isTextMessagesEnabled(this.owner.fragment)) {
			NFCCommunicationFragment.getTitleView(this.owner.fragment).setText(R.string.lib_process_title);
			NFCCommunicationFragment.getTitleView(this.owner.fragment).setVisibility(View.VISIBLE);
			NFCCommunicationFragment.getDescriptionView(this.owner.fragment).setText(R.string.lib_nfc_device_close);
			NFCCommunicationFragment.getDescriptionView(this.owner.fragment).setVisibility(View.VISIBLE);
		}
		// Unlike the reading state, disabled text messages leave the title and description as they
		// were rather than hiding them.
		NFCCommunicationFragment.getResultImage(this.owner.fragment).setVisibility(View.GONE);
		NFCCommunicationFragment.getDnieImage(this.owner.fragment).setImageResource(R.drawable.dni30_grey_peq);
		NFCCommunicationFragment.getDnieImage(this.owner.fragment).setVisibility(View.VISIBLE);
		NFCCommunicationFragment.getDnieImage(this.owner.fragment).startAnimation(NFCCommunicationFragment.getDnieAnimation(this.owner.fragment));
	}

}
