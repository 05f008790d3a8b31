package de.tsenger.androsmex.mrtd;

/** Stand-in for the androsmex DG11: additional personal details (tag 6B). */
public class DG11 {

	private final String personalNumber, birthPlace, address;

	private final byte[] bytes;

	public DG11(byte[] data) {
		bytes = data;
		personalNumber = Tlv.text(data, 0x5F10);
		birthPlace = Tlv.text(data, 0x5F11);
		address = Tlv.text(data, 0x5F42);
	}

	public String getPersonalNumber() {
		return personalNumber;
	}

	public String getBirthPlace() {
		return birthPlace;
	}

	/** The n-th (1-based) '<' separated part of the address. */
	public String getAddress(int n) {
		String[] p = address == null ? new String[0] : address.split("<", -1);
		return n >= 1 && n <= p.length ? p[n - 1] : null;
	}

	/** The data group as read from the card. */
	public byte[] getBytes() {
		return bytes;
	}
}
