package de.tsenger.androsmex.d.d;

/** Stand-in for the androsmex MSE:SET AT command (authentication template). */
public class b_2 extends a_2 {

	private final byte[] data;

	public b_2(byte[] data) {
		this.data = data;
	}

	@Override
	protected byte[] apdu() {
		return build(0x00, 0x22, 0x41, 0xA4, data, false);
	}
}
