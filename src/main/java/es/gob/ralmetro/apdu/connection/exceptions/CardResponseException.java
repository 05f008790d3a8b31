package es.gob.ralmetro.apdu.connection.exceptions;

import es.gob.ralmetro.apdu.connection.ApduConnectionException;

/** The card answered, but not as expected. */
public class CardResponseException extends ApduConnectionException {

	public CardResponseException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
