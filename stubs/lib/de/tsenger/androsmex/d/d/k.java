package de.tsenger.androsmex.d.d;

import java.io.IOException;

import de.tsenger.androsmex.iso7816.command.exception.AuthenticationFailedException;
import de.tsenger.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

/** Stand-in for the androsmex VERIFY command: the PIN, or the holder's age (proprietary). */
public class k extends de.tsenger.androsmex.d.d.a_2 {

	public enum a_2 { PIN, AGE }

	private final a_2 type;
	private byte[] pin;

	/** The second argument (PACE channel) changes nothing in the plain channel. */
	public k(a_2 type, boolean pace) {
		this.type = type;
	}

	public void a(byte[] pin) {
		this.pin = pin;
	}

	@Override
	protected byte[] apdu() {
		if (type == a_2.AGE) return new byte[] { (byte) 0x90, 0x20, 0x00, 0x00, 0x01 };
		return build(0x00, 0x20, 0x00, 0x00, pin, false);
	}

	@Override
	protected void check(int sw) throws IOException {
		if ((sw & 0xFFF0) == 0x63C0) throw new AuthenticationFailedException(sw & 0x0F);
		if (sw == 0x6983) throw new AuthenticationModeLockedException("PIN bloqueado");
		super.check(sw);
	}
}
