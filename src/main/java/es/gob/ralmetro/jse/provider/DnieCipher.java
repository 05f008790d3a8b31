/*
 * Buffers every byte given to update and doFinal, then sends the whole buffer as one DigestInfo to
 * DniePrivateKey.sign and returns the card's signature. Init must come first. It refuses anything
 * but ENCRYPT_MODE with a DniePrivateKey, and it empties the buffer. The mode and padding setters
 * take only ECB and PKCS1Padding.
 */
package es.gob.ralmetro.jse.provider;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

/**
 * "RSA/ECB/PKCS1Padding" encryption with the DNIe's private key, i.e. the card's RSA PKCS#1 v1.5
 * signature of a DigestInfo: what Conscrypt's TLS asks for to sign with a key that isn't its own.
 * Other keys and modes are refused, so other providers serve them.
 */
public final class DnieCipher extends CipherSpi {

	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private DniePrivateKey key;

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (!"ECB".equalsIgnoreCase(mode)) {
			throw new NoSuchAlgorithmException(mode);
		}
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (!"PKCS1Padding".equalsIgnoreCase(padding)) {
			throw new NoSuchPaddingException(padding);
		}
	}

	@Override
	protected void engineInit(int opmode, Key k, SecureRandom random) throws InvalidKeyException {
		if (opmode != Cipher.ENCRYPT_MODE || !(k instanceof DniePrivateKey)) {
			throw new InvalidKeyException("La clave no es del DNIe");
		}
		key = (DniePrivateKey) k;
		data.reset();
	}

	@Override
	protected void engineInit(int opmode, Key k, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
		engineInit(opmode, k, random);
	}

	@Override
	protected void engineInit(int opmode, Key k, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
		engineInit(opmode, k, random);
	}

	@Override
	protected byte[] engineUpdate(byte[] in, int off, int len) {
		data.write(in, off, len);
		// No output comes before doFinal; the signature is produced in one piece.
		return new byte[0];
	}

	@Override
	protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) {
		data.write(in, off, len);
		return 0;
	}

	@Override
	protected byte[] engineDoFinal(byte[] in, int off, int len) throws BadPaddingException {
		if (in != null) {
			data.write(in, off, len);
		}
		final byte[] digestInfo = data.toByteArray();
		// Emptied before signing, so a failed signature leaves no input behind for the next call.
		data.reset();
		try {
			return key.sign(digestInfo);
		} catch (RuntimeException e) {
			// Unchecked card failures pass unchanged; DniePrivateKey also records them for
			// getSignFailure.
			throw e;
		} catch (Exception e) {
			// Checked failures become BadPaddingException, the only checked exception doFinal
			// declares.
			throw (BadPaddingException) new BadPaddingException("Error en la firma con el DNIe: " + e.getMessage()).initCause(e);
		}
	}

	@Override
	protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff) throws BadPaddingException {
		final byte[] sig = engineDoFinal(in, off, len);
		// The caller must leave room for engineGetOutputSize bytes after outOff.
		System.arraycopy(sig, 0, out, outOff, sig.length);
		return sig.length;
	}

	@Override
	protected int engineGetBlockSize() {
		return 0;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// The signature is as long as the modulus in bytes, e.g. a 2048-bit modulus gives (2048 +
		// 7) / 8 = 256; before init it is 0.
		return key == null ? 0 : (key.getModulus().bitLength() + 7) / 8;
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}
}
