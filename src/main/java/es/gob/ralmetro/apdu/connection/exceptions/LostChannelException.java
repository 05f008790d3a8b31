package es.gob.ralmetro.apdu.connection.exceptions;

import es.gob.ralmetro.apdu.connection.ApduConnectionException;

/** The secure channel with the card was lost. */
public class LostChannelException extends ApduConnectionException {

	public LostChannelException(String msg) {
		super(msg);
	}
}
