package es.gob.ralmetro.jse.provider.exception;

import java.io.IOException;

/** The card refused every CAN given. */
public class InvalidCanException extends IOException {

	public InvalidCanException(String msg) {
		super(msg);
	}
}
