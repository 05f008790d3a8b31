package de.tsenger.androsmex.mrtd;

/**
 * Stand-in for the androsmex DG1 of the DNIe: the TD1 machine-readable zone (3 lines of 30
 * characters, tag 5F1F inside 61).
 */
public class DG1_Dnie {

	private final String mrz;

	private final byte[] bytes;

	public DG1_Dnie(byte[] data) {
		bytes = data;
		String s = Tlv.text(data, 0x5F1F);
		StringBuilder b = new StringBuilder(s == null ? "" : s);
		while (b.length() < 90) b.append('<');
		mrz = b.toString();
	}

	private static String clean(String s) {
		return s.replace('<', ' ').trim();
	}

	public String getDocType() {
		return clean(mrz.substring(0, 2));
	}

	public String getOptData() {
		return clean(mrz.substring(15, 30));
	}

	public String getDateOfBirth() {
		return mrz.substring(30, 36);
	}

	public String getSex() {
		return mrz.substring(37, 38);
	}

	public String getDateOfExpiry() {
		return mrz.substring(38, 44);
	}

	public String getNationality() {
		return clean(mrz.substring(45, 48));
	}

	public String getSurname() {
		String n = mrz.substring(60);
		int i = n.indexOf("<<");
		return clean(i < 0 ? n : n.substring(0, i));
	}

	public String getName() {
		String n = mrz.substring(60);
		int i = n.indexOf("<<");
		return i < 0 ? "" : clean(n.substring(i + 2));
	}

	@Override
	public String toString() {
		return getSurname() + ", " + getName() + " " + getOptData();
	}

	/** The data group as read from the card. */
	public byte[] getBytes() {
		return bytes;
	}
}
