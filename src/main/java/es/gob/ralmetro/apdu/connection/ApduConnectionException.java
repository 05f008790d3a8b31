package es.gob.ralmetro.apdu.connection;

import java.io.IOException;

/** Error in the communication with the card. */
public class ApduConnectionException extends IOException {

	public ApduConnectionException(String msg) {
		super(msg);
	}

	public ApduConnectionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
