package de.tsenger.androsmex.mrtd;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the androsmex DG2: the face record (ISO 19794-5, tag 5F2E or 7F2E) and its
 * encoded image.
 */
public class DG2 {

	private final byte[] image;

	private final byte[] bytes;

	public DG2(byte[] data) throws IOException {
		bytes = data;
		try {
			byte[] rec = Tlv.find(data, 0x5F2E);
			if (rec == null) rec = Tlv.find(data, 0x7F2E);
			ByteBuffer b = ByteBuffer.wrap(rec);
			if (b.getInt() != 0x46414300) throw new IOException("No es un registro facial");
			b.position(14);
			int start = b.position(), blockLen = b.getInt(), nPoints = b.getShort() & 0xFFFF;
			int img = start + 20 + nPoints * 8 + 12;
			image = new byte[start + blockLen - img];
			System.arraycopy(rec, img, image, 0, image.length);
		} catch (RuntimeException e) {
			throw new IOException("DG2 mal formado", e);
		}
	}

	public byte[] getImageBytes() {
		return image;
	}

	/** The data group as read from the card. */
	public byte[] getBytes() {
		return bytes;
	}
}
