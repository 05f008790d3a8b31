package de.tsenger.androsmex.d.d;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import de.tsenger.androsmex.d.CardHandler;
import de.tsenger.androsmex.d.e.f;

/**
 * Stand-in for the androsmex command base: builds the command APDU, sends it through the card
 * handler, keeps the answer data and turns an error status into an exception.
 */
public abstract class a_2 {

	private byte[] response;

	protected abstract byte[] apdu();

	/** Status words other than 9000 (and 6282, end of file) are errors by default. */
	protected void check(int sw) throws IOException {
		if (sw != 0x9000 && sw != 0x6282) throw new IOException(String.format("La tarjeta devolvió el estado %04X", sw));
	}

	public void a(CardHandler handler) throws IOException, f {
		byte[] r = handler.transceive(apdu());
		if (r == null || r.length < 2) throw new IOException("Respuesta de la tarjeta incompleta");
		response = Arrays.copyOf(r, r.length - 2);
		check(((r[r.length - 2] & 0xFF) << 8) | (r[r.length - 1] & 0xFF));
	}

	/** Data of the answer, without the status word. */
	public byte[] b() {
		return response;
	}

	/** A command sent as given. */
	public static a_2 a(final byte[] apdu, String label) {
		return new a_2() {
			@Override
			protected byte[] apdu() {
				return apdu;
			}
		};
	}

	/** CLA INS P1 P2 [Lc data] [Le=00]. */
	static byte[] build(int cla, int ins, int p1, int p2, byte[] data, boolean le) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(cla);
		o.write(ins);
		o.write(p1);
		o.write(p2);
		if (data != null && data.length > 0) {
			o.write(data.length);
			o.write(data, 0, data.length);
		}
		if (le) o.write(0);
		return o.toByteArray();
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) if (p != null) o.write(p, 0, p.length);
		return o.toByteArray();
	}
}
