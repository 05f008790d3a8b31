package es.gob.ralmetro.ui.passwordcallback;

/** Asks the user for the PIN and for the confirmation of a signature. */
public interface DialogUIHandler {

	/** The PIN, or null when the user cancels. nTries < 0: unknown number of tries left. */
	char[] showPasswordDialog(int nTries);

	/** 0 when the user confirms, 1 when the user refuses. */
	int showConfirmDialog(String message);
}
