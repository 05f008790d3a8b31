package de.tsenger.androsmex.d.d;

/**
 * Stand-in for the androsmex SELECT command. A file the card does not have (6A82) leaves the
 * answer empty instead of raising an error.
 */
public class j extends de.tsenger.androsmex.d.d.a_2 {

	public enum a_2 { BY_ID, BY_NAME }

	private final a_2 type;
	private final byte[] id;

	public j(a_2 type, byte[] id) {
		this.type = type;
		this.id = id;
	}

	@Override
	protected byte[] apdu() {
		return build(0x00, 0xA4, type == a_2.BY_NAME ? 0x04 : 0x00, 0x00, id, true);
	}

	@Override
	protected void check(int sw) throws java.io.IOException {
		if (sw != 0x6A82) super.check(sw);
	}
}
