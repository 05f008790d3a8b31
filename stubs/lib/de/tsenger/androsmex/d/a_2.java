package de.tsenger.androsmex.d;

/** Stand-in for the androsmex APDU utilities: READ BINARY headers and hex dumps. */
public final class a_2 {

	private a_2() {
	}

	/** READ BINARY from offset p1p2 with the expected length le. */
	public static byte[] a(byte p1, byte p2, byte le) {
		return new byte[] { 0x00, (byte) 0xB0, p1, p2, le };
	}

	/** Hex dump of the bytes. */
	public static String a(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) sb.append(String.format("%02X", b));
		return sb.toString();
	}
}
