package es.gob.ralmetro.card.base;

import es.gob.ralmetro.jse.provider.DniePrivateKey;

/** A signature request: the card key and the algorithm data for MSE:SET DST. */
public class SignRequest {

	private final DniePrivateKey key;
	private final byte[] data;

	public SignRequest(DniePrivateKey key, byte[] data) {
		this.key = key;
		this.data = data;
	}

	public DniePrivateKey getKey() {
		return key;
	}

	public byte[] getData() {
		return data;
	}
}
