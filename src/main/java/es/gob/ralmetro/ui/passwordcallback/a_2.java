package es.gob.ralmetro.ui.passwordcallback;

import es.gob.torlelor.dniedroid.gui.PasswordUI;

/** Holds the dialog handler the card library asks the PIN through. */
public final class a_2 {

	private static DialogUIHandler handler;

	private a_2() {
	}

	public static void a(DialogUIHandler h) {
		handler = h;
	}

	/** The registered handler, or the app's PIN dialog in the context set by the reader. */
	public static synchronized DialogUIHandler a() {
		if (handler == null) {
			handler = new PasswordUI(PasswordUI.getAppContext(), false);
		}
		return handler;
	}
}
