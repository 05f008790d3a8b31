/*
 * Switches the NFC screen to the reading-in-progress state. With text messages enabled it shows
 * the title and reading message; otherwise it hides both. It then hides the result image and shows
 * the coloured DNIe image without motion. It follows the waiting state set by DeviceClosedRunnable
 * and stops the animation that state started.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

import es.dniedroidfnmt.R;

/**
 * Lanzador para el cambio de estado a <i>Lectura del DNIe en curso</i>.
 */
public class ReadingStateRunnable implements Runnable {

	public final NFCCommunicationFragment.NfcUiHelper owner;

	/**
	 * Crea el ejecutable.
	 * @param nfcUiHelper Hlper de la GUI NFC.
	 */
	public ReadingStateRunnable(final NFCCommunicationFragment.NfcUiHelper nfcUiHelper) {
		this.owner = nfcUiHelper;
	}

	@Override
	public void run() {
		if (NFCCommunicationFragment.isTextMessagesEnabled(this.owner.fragment)) {
			NFCCommunicationFragment.getTitleView(this.owner.fragment).setText(R.string.lib_process_title);
			NFCCommunicationFragment.getTitleView(this.owner.fragment).setVisibility(View.VISIBLE);
			NFCCommunicationFragment.getDescriptionView(this.owner.fragment).setText(R.string.lib_process_msg_read);
			NFCCommunicationFragment.getDescriptionView(this.owner.fragment).setVisibility(View.VISIBLE);
		}
		else {
			NFCCommunicationFragment.getTitleView(this.owner.fragment).setVisibility(View.GONE);
			NFCCommunicationFragment.getDescriptionView(this.owner.fragment).setVisibility(View.GONE);
		}

		NFCCommunicationFragment.getResultImage(this.owner.fragment).setVisibility(View.GONE);
		// The waiting state's animation is cleared before the image is swapped, so the DNIe
		// picture stops moving once reading begins.
		NFCCommunicationFragment.getDnieImage(this.owner.fragment).clearAnimation();
		NFCCommunicationFragment.getDnieImage(this.owner.fragment).setImageResource(R.drawable.dni30_peq);
		NFCCommunicationFragment.getDnieImage(this.owner.fragment).setVisibility(View.VISIBLE);

	}

}
