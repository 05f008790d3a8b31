package de.tsenger.androsmex.d.d;

/** Stand-in for the androsmex authenticate command: the given header with the data to sign. */
public class f extends a_2 {

	private final byte[] data, header;

	public f(byte[] dataToEncrypt, byte[] apdu) {
		this.data = dataToEncrypt;
		this.header = apdu;
	}

	@Override
	protected byte[] apdu() {
		return build(header[0], header[1], header[2], header[3], data, true);
	}
}
