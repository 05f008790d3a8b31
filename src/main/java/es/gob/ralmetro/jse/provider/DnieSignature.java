/*
 * Collects the data passed to update. At sign time the hashing variants hash it and wrap the hash
 * in a DER DigestInfo with the digest's OID and NULL parameters, while NONEwithRSA passes the
 * bytes unchanged. Either way the result goes to DniePrivateKey.sign. Each nested class fixes the
 * digest and OID for one algorithm name, and engineInitSign must come before update and sign.
 */
package es.gob.ralmetro.jse.provider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * RSA PKCS#1 v1.5 signature made by the card with a {@link DniePrivateKey}. NONEwithRSA takes the
 * DigestInfo as it is. Verifying and foreign keys are refused, so other providers serve them.
 */
public abstract class DnieSignature extends SignatureSpi {

	private final String digest;
	private final ASN1ObjectIdentifier oid;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private DniePrivateKey key;

	DnieSignature(String digest, ASN1ObjectIdentifier oid) {
		this.digest = digest;
		this.oid = oid;
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		throw new InvalidKeyException("El DNIe no verifica firmas");
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (!(privateKey instanceof DniePrivateKey)) {
			throw new InvalidKeyException("La clave no es del DNIe");
		}
		key = (DniePrivateKey) privateKey;
		// Drops data left from an earlier signature that never reached engineSign.
		data.reset();
	}

	@Override
	protected void engineUpdate(byte b) {
		data.write(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) {
		data.write(b, off, len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		try {
			byte[] in = data.toByteArray();
			// Emptied before signing, so the next signature starts fresh even if this one fails.
			data.reset();
			if (digest != null) {
				in = new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), MessageDigest.getInstance(digest).digest(in))
						.getEncoded(ASN1Encoding.DER);
			}
			return key.sign(in);
		} catch (RuntimeException e) {
			// Unchecked failures from the card pass unchanged.
			throw e;
		} catch (Exception e) {
			// Checked failures, such as an unknown digest name or a card error, become
			// SignatureException.
			throw new SignatureException("Error en la firma con el DNIe: " + e.getMessage(), e);
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		throw new SignatureException("El DNIe no verifica firmas");
	}

	@Override
	@Deprecated
	protected void engineSetParameter(String param, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	protected Object engineGetParameter(String param) {
		throw new UnsupportedOperationException();
	}

	public static final class Sha1 extends DnieSignature {
		public Sha1() {
			super("SHA-1", OIWObjectIdentifiers.idSHA1);
		}
	}

	public static final class Sha256 extends DnieSignature {
		public Sha256() {
			super("SHA-256", NISTObjectIdentifiers.id_sha256);
		}
	}

	public static final class Sha384 extends DnieSignature {
		public Sha384() {
			super("SHA-384", NISTObjectIdentifiers.id_sha384);
		}
	}

	public static final class Sha512 extends DnieSignature {
		public Sha512() {
			super("SHA-512", NISTObjectIdentifiers.id_sha512);
		}
	}

	public static final class None extends DnieSignature {
		public None() {
			// A null digest selects the path that signs the input as it is.
			super(null, null);
		}
	}
}
