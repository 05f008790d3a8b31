package es.gob.ralmetro;

/** Cryptographic operations the card library needs from the platform. */
public abstract class CryptoHelper {

	public abstract byte[] generateRandomBytes(int count);
}
