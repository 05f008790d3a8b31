package es.gob.ralmetro.commands.factory;

/** Commands that are not plain ISO 7816 commands. */
public final class CommandFactory {

	private CommandFactory() {
	}

	/** Reads the chip's serial number (value = expected length). */
	public static de.tsenger.androsmex.d.d.a_2 createSerialNumberCommand(int value) {
		return de.tsenger.androsmex.d.d.a_2.a(new byte[] { (byte) 0x90, (byte) 0xB8, 0x00, 0x00, (byte) value }, "SerialNumber");
	}
}
