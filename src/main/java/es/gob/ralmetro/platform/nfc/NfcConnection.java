package es.gob.ralmetro.platform.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;

import de.tsenger.androsmex.d.CardHandler;
import de.tsenger.androsmex.d.e.e;
import de.tsenger.androsmex.d.e.f;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.apdu.connection.ApduConnectionException;

/**
 * Connection with the card over NFC (IsoDep), and the PACE channel opened with the CAN. The
 * channels of this build are not encrypted: the CAN goes to the card, which checks it.
 */
public class NfcConnection implements ApduConnection {

	/** MSE:SET AT for PACE (id-PACE-ECDH-GM-AES-CBC-CMAC-128) with the CAN as password. */
	private static final byte[] MSE_SET_AT_PACE = Hex.decode("0022C1A40F800A04007F00070202040202830102");

	public final CardHandler cardHandler;
	private final IsoDep isoDep;
	private e session;

	public NfcConnection(Tag tag) throws IOException {
		isoDep = IsoDep.get(tag);
		if (isoDep == null) {
			throw new IOException("La tarjeta no es ISO 14443-4");
		}
		isoDep.connect();
		isoDep.setTimeout(3000);
		cardHandler = new CardHandler(isoDep);
	}

	/**
	 * Opens PACE with the CAN. Returns false when the card refuses the CAN (status 6300).
	 */
	public boolean openPace(final String can) throws IOException {
		final byte[] canBytes = can.getBytes(StandardCharsets.US_ASCII);
		final ByteArrayOutputStream ga = new ByteArrayOutputStream();
		ga.write(new byte[] { 0x00, (byte) 0x86, 0x00, 0x00, (byte) (canBytes.length + 4), 0x7C, (byte) (canBytes.length + 2),
				(byte) 0x80, (byte) canBytes.length });
		ga.write(canBytes);
		ga.write(0x00);
		final boolean[] refused = { false };
		try {
			de.tsenger.androsmex.d.d.a_2.a(MSE_SET_AT_PACE, "PACE").a(cardHandler);
			new de.tsenger.androsmex.d.d.a_2() {
				@Override
				protected byte[] apdu() {
					return ga.toByteArray();
				}

				@Override
				protected void check(int sw) throws IOException {
					refused[0] = sw == 0x6300;
					if (!refused[0]) {
						super.check(sw);
					}
				}
			}.a(cardHandler);
		} catch (f ex) {
			throw new IOException(ex.getMessage(), ex);
		}
		if (!refused[0]) {
			session = new e();
			cardHandler.a(session);
		}
		return !refused[0];
	}

	/** Whether the card was opened as a DNIe (PACE channel). */
	public boolean isDnie() {
		return session != null;
	}

	/** The PACE channel. */
	public e getSession() {
		return session;
	}

	@Override
	public void close() throws ApduConnectionException {
		try {
			isoDep.close();
		} catch (IOException ex) {
			throw new ApduConnectionException("Error al cerrar la conexi\u00f3n NFC", ex);
		}
	}
}
