package es.gob.ralmetro.card;

import es.gob.ralmetro.card.base.SignRequest;

/** A card with keys and certificates. */
public interface Card {

	/** Reads the card's certificate and key directories. */
	void loadCardData();

	/** Signs the data (a DigestInfo) with the key of the request. */
	byte[] sign(byte[] data, SignRequest signRequest, boolean doubt, boolean signAll) throws CryptoCardException;
}
