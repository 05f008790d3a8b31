package de.tsenger.androsmex.d.d;

/** Stand-in for the androsmex PSO command: compute a signature, or verify a certificate. */
public class i extends de.tsenger.androsmex.d.d.a_2 {

	public enum a_2 { Compute_Digital_Signature, Verify_Certificate }

	private final a_2 type;
	private byte[] data;

	/** The second argument (DNIe card) changes nothing in the plain channel. */
	public i(a_2 type, boolean dnie) {
		this.type = type;
	}

	public void a(byte[] data) {
		this.data = data;
	}

	@Override
	protected byte[] apdu() {
		if (type == a_2.Verify_Certificate) return build(0x00, 0x2A, 0x00, 0xAE, data, false);
		return build(0x00, 0x2A, 0x9E, 0x9A, data, true);
	}
}
