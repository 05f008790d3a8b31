package es.gob.torlelor.dniedroid.gui;

/** Receives the steps of a signature made with the card. */
public interface SignatureNotification {

	enum sign_callback_notify { SIGN_INIT, SIGN_UPDATE, SIGN_START, SIGN_DONE }

	void doNotify(sign_callback_notify status);
}
