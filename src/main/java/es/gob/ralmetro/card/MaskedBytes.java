package es.gob.ralmetro.card;

/** Bytes compared under a mask (a 00 mask byte matches any value). */
public class MaskedBytes {

	private final byte[] value, mask;

	public MaskedBytes(byte[] value, byte[] mask) {
		this.value = value;
		this.mask = mask;
	}
}
