package de.tsenger.androsmex.d.d;

/** Stand-in for the androsmex MSE variants: set the authentication key, restore a security environment. */
public class g extends de.tsenger.androsmex.d.d.a_2 {

	public enum a_2 { AuthKey, RestoringSessionContext }

	private final a_2 type;
	private byte[] kMac, kEnc, car;
	private int se;

	public g(a_2 type) {
		this.type = type;
	}

	public void a(Object kMac) {
		this.kMac = (byte[]) kMac;
	}

	public void c(byte[] kEnc) {
		this.kEnc = kEnc;
	}

	public void b(byte[] car) {
		this.car = car;
	}

	/** Number of the security environment to restore (0 PACE, 1 EAC). */
	public void b(int seNumber) {
		this.se = seNumber;
	}

	@Override
	protected byte[] apdu() {
		if (type == a_2.RestoringSessionContext) return new byte[] { 0x00, 0x22, (byte) 0xF3, (byte) se };
		// the keys stay on this side: the stand-in channel is not encrypted
		return build(0x00, 0x22, 0x81, 0xB6, concat(new byte[] { (byte) 0x83, (byte) car.length }, car), false);
	}
}
