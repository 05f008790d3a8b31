package de.tsenger.androsmex.d.d;

/** Stand-in for the androsmex MSE:SET DST command (key for signing or verifying). */
public class h extends de.tsenger.androsmex.d.d.a_2 {

	public enum a_2 { DST_C, DST_V }

	private final a_2 type;
	private byte keyId;
	private byte[] extra, verifyData;

	public h(a_2 type) {
		this.type = type;
	}

	/** Reference of the private key. */
	public void b(byte keyId) {
		this.keyId = keyId;
	}

	/** Further DST data (algorithm). */
	public void a(byte[] extra) {
		this.extra = extra;
	}

	/** DST data for verifying. */
	public void c(byte[] data) {
		this.verifyData = data;
	}

	@Override
	protected byte[] apdu() {
		if (type == a_2.DST_V) return build(0x00, 0x22, 0x81, 0xB6, verifyData, false);
		return build(0x00, 0x22, 0x41, 0xB6, concat(new byte[] { (byte) 0x84, 0x01, keyId }, extra), false);
	}
}
