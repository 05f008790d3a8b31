package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

/**
 * En determinados casos, se deben ocultar tdas las vistas de la interfaz. Este Runnable es
 * el encargado de realizar esta funci√≥n.
 */
public class HideViewsRunnable implements Runnable {

	public final NFCCommunicationFragment.NfcUiHelper owner;

	/**
	 * Crea el ejecutable.
	 * @param nfcUiHelper Hlper de la GUI NFC.
	 */
	public HideViewsRunnable(final NFCCommunicationFragment.NfcUiHelper nfcUiHelper) {
		this.owner = nfcUiHelper;
	}

	@Override
	public void run() {
		// Hides every view this helper manages. Nothing here restores them, so a later state
		// runnable must set visibility again.
		NFCCommunicationFragment.getTitleView(this.owner.fragment).setVisibility(View.GONE);
		NFCCommunicationFragment.getDescriptionView(this.owner.fragment).setVisibility(View.GONE);
		NFCCommunicationFragment.getResultImage(this.owner.fragment).setVisibility(View.GONE);
		// Clears the animation DeviceClosedRunnable may have started so it does not keep running
		// on the hidden image.
		NFCCommunicationFragment.getDnieImage(this.owner.fragment).clearAnimation();
		NFCCommunicationFragment.getDnieImage(this.owner.fragment).setVisibility(View.GONE);
	}

}
