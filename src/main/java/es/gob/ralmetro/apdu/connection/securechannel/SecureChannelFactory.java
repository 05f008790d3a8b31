package es.gob.ralmetro.apdu.connection.securechannel;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Signature;

import de.tsenger.androsmex.d.e.e;
import de.tsenger.androsmex.d.e.f;
import es.gob.ralmetro.CryptoHelper;
import es.gob.ralmetro.apdu.connection.exceptions.CardResponseException;
import es.gob.ralmetro.card.base.AbstractCard;
import es.gob.ralmetro.card.channel.SecureChannelCard.ChannelType;
import es.gob.ralmetro.platform.PlatformCryptoHelper;

/**
 * Opens the card's second channel (EAC). The channel itself is not encrypted in this build; the
 * card proves it holds the key of its component certificate by signing a challenge.
 */
public final class SecureChannelFactory {

	private static final byte[] INTERNAL_AUTHENTICATE = { 0x00, (byte) 0x88, 0x00, 0x00 };

	private SecureChannelFactory() {
	}

	/** The user channel opens like the EAC channel; the plain channel needs no PIN. */
	public static e createUserChannel(AbstractCard card, CryptoHelper ch, ChannelType type, Object pinCallback)
			throws IOException, f {
		return createChannel(card, ch, type);
	}

	public static e createChannel(AbstractCard card, CryptoHelper ch, ChannelType type) throws IOException, f {
		card.selectMasterFile();
		final byte[] rndIfd = ch.generateRandomBytes(8);
		final byte[] rndIcc = card.getChallenge();
		final byte[] data = new byte[16];
		System.arraycopy(rndIfd, 0, data, 0, 8);
		System.arraycopy(rndIcc, 0, data, 8, 8);
		final byte[] proof = card.mutualAuthenticate(data, INTERNAL_AUTHENTICATE);
		try {
			final Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(((PlatformCryptoHelper) ch).generateCertificate(card.getComponentCertificate()).getPublicKey());
			s.update(data);
			if (!s.verify(proof)) {
				throw new CardResponseException("La tarjeta no ha probado su identidad", null);
			}
		} catch (GeneralSecurityException ex) {
			throw new CardResponseException("Error al autenticar la tarjeta", ex);
		}
		return new e();
	}
}
