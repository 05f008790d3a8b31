/*
 * Parses a DER-encoded PKCS#15 certificate directory into one ASN.1 sequence per certificate. The
 * getters then pick a certificate's label, id or card path out of it. setDerValue must run before
 * any getter; each getter indexes the records list and, through part, one of the record's three
 * attribute groups. Tagged wrappers are removed both at record level and at attribute-group level.
 */
package es.gob.ralmetro.asn1.der.pkcs15;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.util.encoders.Hex;

import es.gob.ralmetro.card.CardPath;

/**
 * PKCS#15 certificate directory (CDF): one record per certificate,
 * <code>SEQUENCE { SEQUENCE { label }, SEQUENCE { id, ... }, [1] { SEQUENCE { SEQUENCE { path, ... } } } }</code>.
 */
public class Cdf {

	/**
	 * Filled only by setDerValue; an index outside its size makes the getters throw.
	 */
	protected final List<ASN1Sequence> records = new ArrayList<>();

	public void setDerValue(byte[] der) throws IOException {
		// Cleared first, so a second call replaces the records rather than appending to them.
		records.clear();
		try (ASN1InputStream in = new ASN1InputStream(der)) {
			ASN1Primitive o;
			// readObject returns null at the end of the buffer, so every top-level object becomes
			// one record.
			while ((o = in.readObject()) != null) {
				records.add(ASN1Sequence.getInstance(o instanceof ASN1TaggedObject ? ((ASN1TaggedObject) o).getBaseObject() : o));
			}
		} catch (IllegalArgumentException e) {
			// getInstance throws IllegalArgumentException when an object is not a sequence; that
			// is reported as IOException.
			throw new IOException("Directorio PKCS#15 mal formado", e);
		}
	}

	public int getElementCount() {
		return records.size();
	}

	/** The record's part n (0 common, 1 class attributes, 2 type attributes). */
	protected ASN1Sequence part(int index, int n) {
		// Element 2 is the [1]-tagged group, so a tagged element is unwrapped before being read as
		// a sequence.
		Object o = records.get(index).getObjectAt(n);
		return ASN1Sequence.getInstance(o instanceof ASN1TaggedObject ? ((ASN1TaggedObject) o).getBaseObject() : o);
	}

	public String getAlias(int index) {
		return ((ASN1String) part(index, 0).getObjectAt(0)).getString();
	}

	public byte[] getIdentifier(int index) {
		return ASN1OctetString.getInstance(part(index, 1).getObjectAt(0)).getOctets();
	}

	public CardPath getPath(int index) {
		ASN1Sequence path = ASN1Sequence.getInstance(part(index, 2).getObjectAt(0));
		// The path bytes become an uppercase hex string. For example, bytes 0x3F 0x00 become
		// "3F00".
		return new CardPath(Hex.toHexString(ASN1OctetString.getInstance(path.getObjectAt(0)).getOctets()).toUpperCase());
	}
}
