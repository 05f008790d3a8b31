package es.gob.ralmetro.card;

/** Error while working with the card (reading, signing, opening a channel). */
public class CryptoCardException extends Exception {

	public CryptoCardException(String msg) {
		super(msg);
	}

	public CryptoCardException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
