package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

/**
 * Ejecutable para la actualizacion del estado del proceso sobre la UI.
 */
public class UpdateStatusRunnable implements Runnable {

	public final NFCCommunicationFragment.NfcUiHelper owner;

	/**
	 * Crea el ejecutable.
	 * @param nfcUiHelper Helper de la GUI NFC.
	 * @param title Nuevo t&iacute;tulo para la ventana/di&aacute;logo.
	 * @param message Nuevo mensaje que se muestra al usuario.
	 */
	public UpdateStatusRunnable(final NFCCommunicationFragment.NfcUiHelper nfcUiHelper, final String title, final String message) {
		this.owner = nfcUiHelper;
		this.title = title;
		this.message = message;
	}

	public final String title;
	public final String message;

	@Override
	public void run() {

		// Si se han configurado los mostrar los mensajes,
		// se muestran los textos de ayuda
		if (NFCCommunicationFragment.isTextMessagesEnabled(this.owner.fragment)) {
			// A null title or message leaves the current text and visibility of that view
			// unchanged.
			if (this.title != null) {
				NFCCommunicationFragment.getTitleView(this.owner.fragment).setText(this.title);
				NFCCommunicationFragment.getTitleView(this.owner.fragment).setVisibility(View.VISIBLE);
			}
			if (this.message != null) {
				NFCCommunicationFragment.getDescriptionView(this.owner.fragment).setText(this.message);
				NFCCommunicationFragment.getDescriptionView(this.owner.fragment).setVisibility(View.VISIBLE);
			}
		}

		// Antes de mostrar los controles relativos al progreso, obtenemos el
		// numero de pasos del proceso
		int steps = 2;
		// There are two base steps, plus five when a final task listener is set, giving either 2
		// or 7 steps.
		if (this.owner.fragment.finalTaskListener != null) {
			steps += 5;
		}

		// The progress bar takes precedence. The dialog is only used when the bar is disabled and
		// a dialog exists.
		if (NFCCommunicationFragment.isProgressBarEnabled(this.owner.fragment)) {
			// Each step is worth 15 units, so 2 steps give a maximum of 30 and 7 steps give 105.
			NFCCommunicationFragment.NfcUiHelper.getProgressBar(this.owner).setMax(steps * 15);
			NFCCommunicationFragment.NfcUiHelper.getProgressBar(this.owner).setVisibility(View.VISIBLE);
			NFCCommunicationFragment.NfcUiHelper.getProgressBar(this.owner).setProgress(0);
         }
         else if (NFCCommunicationFragment.getDialog(this.owner.fragment) != null) {
        	 NFCCommunicationFragment.getDialog(this.owner.fragment).show();
        	 // The dialog maximum grows from its current value by the jump size per step, so each
        	 // run enlarges it again. For example, max 100 with jump 10 and 7 steps becomes 170.
        	 NFCCommunicationFragment.getDialog(this.owner.fragment).setMax(NFCCommunicationFragment.getDialog(
					this.owner.fragment).getMaxSize() + NFCCommunicationFragment.getDialog(this.owner.fragment).getJumpSize() * steps);
        	 if (this.title != null) {
        		 NFCCommunicationFragment.getDialog(this.owner.fragment).setTitle(this.title);
			}
        	 if (this.message != null) {
        		 NFCCommunicationFragment.getDialog(this.owner.fragment).setMessage(this.message);
			}
        	 // Progress restarts at 0 on every status update.
        	 NFCCommunicationFragment.getDialog(this.owner.fragment).setProgress(0);
         }

	}

}
