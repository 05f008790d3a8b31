package es.gob.ralmetro.card.file;

import java.io.IOException;

import org.bouncycastle.util.encoders.Hex;

/** The card has no file with that identifier or name. */
public class FileNotFoundCardException extends IOException {

	public FileNotFoundCardException(byte[] fileId) {
		super("Fichero no encontrado: " + Hex.toHexString(fileId));
	}
}
