package es.gob.ralmetro.card;

import org.bouncycastle.util.encoders.Hex;

/** Path of a file on the card, as hex file identifiers from the root (e.g. "3F0050156004"). */
public class CardPath {

	private final String path;

	public CardPath(String path) {
		this.path = path;
	}

	/** Identifier of the first file of the path. */
	public byte[] getFileId() {
		return Hex.decode(path.substring(0, Math.min(4, path.length())));
	}

	/** The rest of the path, or null at its last file. */
	public CardPath getChild() {
		return path.length() > 4 ? new CardPath(path.substring(4)) : null;
	}

	@Override
	public String toString() {
		return path;
	}
}
