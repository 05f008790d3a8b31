package de.tsenger.androsmex.d.d;

/** Stand-in for the androsmex GET CHALLENGE command (8 bytes). */
public class d_2 extends a_2 {

	@Override
	protected byte[] apdu() {
		return new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 };
	}
}
