/*
 * Pushes a title and message onto the network screen, either through the inline views and progress
 * bar or through the fragment's dialog. Inline mode is used whenever the progress bar is enabled.
 * Otherwise the dialog is used only if it exists, and nothing happens when it is null. A null
 * title or message skips that update, except in the dialog, where the message is passed to
 * setMessage even when null.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

/**
 * Ejecutable para la actualizacion del estado del proceso sobre la UI.
 */
public class UpdateNetworkStatusRunnable implements Runnable {

	public UpdateNetworkStatusRunnable(NetworkCommunicationFragment.NetUiHelper pNetUiHelper, String title,
			String message) {
		this.owner = pNetUiHelper;
		this.title = title;
		this.message = message;
	}

	public final String title;
	public final String message;
	public final NetworkCommunicationFragment.NetUiHelper owner;

	@Override
	public void run() {

		if (NetworkCommunicationFragment.isProgressBarEnabled(this.owner.fragment)) {
			if (this.title != null) {
				NetworkCommunicationFragment.getTitleView(this.owner.fragment).setText(this.title);
				NetworkCommunicationFragment.getTitleView(this.owner.fragment).setVisibility(View.VISIBLE);
			}

			if (this.message != null) {
				NetworkCommunicationFragment.getDescriptionView(this.owner.fragment).setText(this.message);
				NetworkCommunicationFragment.getDescriptionView(this.owner.fragment).setVisibility(View.VISIBLE);
			}

			if (!NetworkCommunicationFragment.NetUiHelper.getProgressBar(this.owner).isShown()) {
				NetworkCommunicationFragment.NetUiHelper.getProgressBar(this.owner).setVisibility(View.VISIBLE);
			}
		} else if (NetworkCommunicationFragment.getDialog(this.owner.fragment) != null) {

			// The dialog is shown before its text is set, and its title and message change only
			// when dialog text is enabled.
			if (!NetworkCommunicationFragment.getDialog(this.owner.fragment).isShowing()) {
				NetworkCommunicationFragment.getDialog(this.owner.fragment).show();
			}

			if (NetworkCommunicationFragment.isDialogTextEnabled(this.owner.fragment)) {
				if (this.title != null) {
					NetworkCommunicationFragment.getDialog(this.owner.fragment).setTitle(this.title);
				}

				NetworkCommunicationFragment.getDialog(this.owner.fragment).setMessage(this.message);
			}
		}

	}

}
