package de.tsenger.androsmex.mrtd;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in for the androsmex DG13 of the DNIe (tag 6D): a sequence of UTF8Strings: name,
 * surname 1, surname 2, personal number, birth date, nationality, expiry, support number, sex,
 * birth population, birth province, birth country, parents ("FATHER / MOTHER"), address, city,
 * country, province.
 */
public class DG13 {

	private final String[] f = new String[17];

	private final byte[] bytes;

	public DG13(byte[] data) {
		bytes = data;
		List<byte[]> l = Tlv.all(data, 0x0C);
		for (int i = 0; i < f.length; i++) f[i] = i < l.size() ? new String(l.get(i), StandardCharsets.UTF_8) : "";
	}

	private String parent(int i) {
		String[] p = f[12].split(" / ", 2);
		return i < p.length ? p[i] : "";
	}

	public String getName() {
		return f[0];
	}

	public String getSurName1() {
		return f[1];
	}

	public String getSurName2() {
		return f[2];
	}

	public String getPersonalNumber() {
		return f[3];
	}

	public String getBirthPopulation() {
		return f[9];
	}

	public String getBirthProvince() {
		return f[10];
	}

	public String getFatherName() {
		return parent(0);
	}

	public String getMotherName() {
		return parent(1);
	}

	/** The data group as read from the card. */
	public byte[] getBytes() {
		return bytes;
	}
}
