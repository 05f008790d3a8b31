/*
 * Gives random bytes from one SecureRandom kept for the helper's life, and parses encoded X.509
 * certificates with the platform's CertificateFactory; DnieNfc uses the parser for certificates
 * read from the card.
 */
package es.gob.ralmetro.platform;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import es.gob.ralmetro.CryptoHelper;

/** CryptoHelper on the platform's JCA. */
public class PlatformCryptoHelper extends CryptoHelper {

	private final SecureRandom random = new SecureRandom();

	@Override
	public byte[] generateRandomBytes(int count) {
		// A count of 0 gives an empty array; a negative count throws NegativeArraySizeException.
		byte[] b = new byte[count];
		random.nextBytes(b);
		return b;
	}

	public X509Certificate generateCertificate(byte[] encoded) throws CertificateException {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
	}
}
