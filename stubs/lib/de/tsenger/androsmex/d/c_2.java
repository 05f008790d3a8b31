package de.tsenger.androsmex.d;

/** Stand-in for the androsmex FCP/FCI reader: the file size of a SELECT response (tag 80 or 81). */
public class c_2 {

	private final byte[] fcp;

	public c_2(byte[] selectResponse) {
		this.fcp = selectResponse == null ? new byte[0] : selectResponse;
	}

	/** File size, or 0 when the response carries none. */
	public int b() {
		int i = fcp.length > 1 && (fcp[0] == 0x62 || fcp[0] == 0x6F) ? 2 : 0;
		while (i + 1 < fcp.length) {
			int tag = fcp[i] & 0xFF, len = fcp[i + 1] & 0xFF;
			if (tag == 0x80 || tag == 0x81) {
				int size = 0;
				for (int k = 0; k < len; k++) size = (size << 8) | (fcp[i + 2 + k] & 0xFF);
				return size;
			}
			i += 2 + len;
		}
		return 0;
	}
}
