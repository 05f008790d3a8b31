package es.gob.ralmetro.card.base;

import es.gob.ralmetro.card.CryptoCardException;

/** The card could not sign. */
public class CardSignatureException extends CryptoCardException {

	public CardSignatureException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
