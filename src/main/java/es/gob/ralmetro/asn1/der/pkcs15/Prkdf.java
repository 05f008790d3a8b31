package es.gob.ralmetro.asn1.der.pkcs15;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * PKCS#15 private key directory (PrKDF): records as in the CDF, with the key reference after the
 * identifier and the key usage.
 */
public class Prkdf extends Cdf {

	/** The directory has the same layout on every card this library reads. */
	public Prkdf(boolean isDnie) {
	}

	/** Reference the card uses for the key in MSE:SET DST. */
	public int getKeyReference(int index) {
		return ASN1Integer.getInstance(part(index, 1).getObjectAt(2)).intValueExact();
	}
}
