package es.gob.ralmetro.jse.provider.exception;

import java.io.IOException;

/** The connection with the card was lost while it was being read. */
public class IOCardException extends IOException {

	public IOCardException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
