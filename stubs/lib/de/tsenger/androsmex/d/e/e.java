package de.tsenger.androsmex.d.e;

/**
 * Stand-in for the androsmex secure-messaging channel. The channels of this build are not
 * encrypted: commands and answers pass in plain form, and the channel keeps the send sequence
 * counter of the session.
 */
public class e {

	private long ssc;

	public byte[] wrap(byte[] apdu) throws f {
		ssc++;
		return apdu;
	}

	public byte[] unwrap(byte[] response) throws f {
		if (response == null || response.length < 2) throw new f("Respuesta sin estado");
		ssc++;
		return response;
	}

	/** Starts the counter again (restored session). */
	public void reset() {
		ssc = 0;
	}
}
