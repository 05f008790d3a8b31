package de.tsenger.androsmex.mrtd;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the BER-TLV reading of the androsmex library (mrtd package): finds the values of
 * a tag in a data group, descending into constructed objects.
 */
final class Tlv {

	private Tlv() {
	}

	static byte[] find(byte[] data, int tag) {
		List<byte[]> l = all(data, tag);
		return l.isEmpty() ? null : l.get(0);
	}

	static List<byte[]> all(byte[] data, int tag) {
		List<byte[]> out = new ArrayList<>();
		collect(data, 0, data.length, tag, out);
		return out;
	}

	private static void collect(byte[] d, int pos, int end, int tag, List<byte[]> out) {
		while (pos < end) {
			int first = d[pos] & 0xFF, t = d[pos++] & 0xFF;
			if ((first & 0x1F) == 0x1F) {
				do {
					t = (t << 8) | (d[pos] & 0xFF);
				} while ((d[pos++] & 0x80) != 0);
			}
			int len = d[pos++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				while (n-- > 0) len = (len << 8) | (d[pos++] & 0xFF);
			}
			if (t == tag) {
				ByteArrayOutputStream v = new ByteArrayOutputStream();
				v.write(d, pos, len);
				out.add(v.toByteArray());
			} else if ((first & 0x20) != 0) {
				collect(d, pos, pos + len, tag, out);
			}
			pos += len;
		}
	}

	static String text(byte[] data, int tag) {
		byte[] v = find(data, tag);
		return v == null ? null : new String(v, java.nio.charset.StandardCharsets.UTF_8);
	}
}
