package de.tsenger.androsmex.d;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import de.tsenger.androsmex.d.e.e;
import de.tsenger.androsmex.d.e.f;

/**
 * Stand-in for the androsmex card handler: sends command APDUs over IsoDep through the secure
 * channel installed last, and returns the response (data and status word).
 */
public class CardHandler {

	private final IsoDep isoDep;
	private e channel;
	private boolean lost;

	public CardHandler(IsoDep isoDep) {
		this.isoDep = isoDep;
	}

	/** Installs the secure channel the next commands go through. */
	public void a(e secureChannel) {
		this.channel = secureChannel;
	}

	/** Sends the command; the answer ends with SW1 SW2. */
	public byte[] transceive(byte[] apdu) throws IOException, f {
		try {
			byte[] cmd = channel == null ? apdu : channel.wrap(apdu);
			byte[] resp = isoDep.transceive(cmd);
			return channel == null ? resp : channel.unwrap(resp);
		} catch (TagLostException ex) {
			lost = true;
			throw ex;
		}
	}

	/** Whether the card was taken away during a command. */
	public boolean isLost() {
		return lost || !isoDep.isConnected();
	}
}
