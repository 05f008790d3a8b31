package es.gob.ralmetro.jse.provider;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;

import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.base.DnieNfc;
import es.gob.ralmetro.card.base.SignRequest;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

/** An RSA key that stays on the card: signing sends the DigestInfo to the card. */
public final class DniePrivateKey implements PrivateKey, RSAKey {

	/** MSE:SET DST algorithm: RSA PKCS#1 v1.5 over a DigestInfo given by the host. */
	private static final byte[] ALGORITHM = { (byte) 0x80, 0x01, 0x02 };
	private static final long serialVersionUID = 1L;

	private final transient DnieNfc card;
	private final String alias;
	private final byte id;
	private final BigInteger modulus;
	/** Why the last signature stopped (PIN locked, cancelled), or null. */
	private transient volatile RuntimeException signFailure;

	public DniePrivateKey(DnieNfc card, String alias, byte id, BigInteger modulus) {
		this.card = card;
		this.alias = alias;
		this.id = id;
		this.modulus = modulus;
	}

	/** Reference of the key on the card. */
	public byte getId() {
		return id;
	}

	@Override
	public BigInteger getModulus() {
		return modulus;
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}

	/**
	 * Why the last signature with this key stopped: the card library's unchecked failure
	 * (AuthenticationModeLockedException, CancelledOperationException), else null. A TLS
	 * connection of Conscrypt reports a failed signature only as an SSL error, so the caller asks here.
	 */
	public RuntimeException getSignFailure() {
		return signFailure;
	}

	/** PKCS#1 v1.5 signature of the DigestInfo; the signing key asks the user to confirm. */
	byte[] sign(byte[] digestInfo) throws CryptoCardException {
		signFailure = null;
		notify(SignatureNotification.sign_callback_notify.SIGN_INIT);
		notify(SignatureNotification.sign_callback_notify.SIGN_START);
		byte[] sig;
		try {
			sig = card.sign(digestInfo, new SignRequest(this, ALGORITHM), "CertFirmaDigital".equals(alias), false);
		} catch (RuntimeException e) {
			signFailure = e;
			throw e;
		}
		notify(SignatureNotification.sign_callback_notify.SIGN_DONE);
		return sig;
	}

	private void notify(SignatureNotification.sign_callback_notify status) {
		if (card.notification != null) {
			card.notification.doNotify(status);
		}
	}
}
