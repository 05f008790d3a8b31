package es.gob.ralmetro.ui.passwordcallback.dialogs;

import java.util.Arrays;

import javax.security.auth.callback.PasswordCallback;

import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.a_2;

/** The PIN and confirmation dialogs the card library shows through the registered handler. */
public final class PasswordDialogs {

	private PasswordDialogs() {
	}

	/** PIN with the number of tries unknown (a kept PIN may be used). */
	public static PasswordCallback getPasswordCallback() {
		return getPasswordCallback(-1);
	}

	public static PasswordCallback getPasswordCallback(int tries) {
		final char[] pin = a_2.a().showPasswordDialog(tries);
		if (pin == null) {
			throw new CancelledOperationException("No se ha introducido el PIN");
		}
		final PasswordCallback pc = new PasswordCallback("PIN", false);
		pc.setPassword(pin);
		Arrays.fill(pin, '\0');
		return pc;
	}

	/** 0 when the user confirms the signature, 1 when not. */
	public static int confirmSignature(boolean signAll) {
		return a_2.a().showConfirmDialog(signAll
				? "Se van a realizar varias firmas con su DNIe. \u00bfDesea continuar?"
				: "Se va a realizar una firma con su DNIe. \u00bfDesea continuar?");
	}
}
