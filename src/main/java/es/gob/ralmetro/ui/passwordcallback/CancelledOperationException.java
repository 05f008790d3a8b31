package es.gob.ralmetro.ui.passwordcallback;

/** The user cancelled the operation (PIN or confirmation dialog). */
public class CancelledOperationException extends RuntimeException {

	public CancelledOperationException() {
		super("Operaci\u00f3n cancelada por el usuario");
	}

	public CancelledOperationException(String msg) {
		super(msg);
	}
}
