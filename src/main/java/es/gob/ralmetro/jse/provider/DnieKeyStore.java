/*
 * Loading connects to the NFC tag and tries each CAN in turn until PACE opens. It then reads the
 * travel-document files, then the certificate and key directories, and keeps the resulting
 * DnieNfc. The load parameter gets back the chosen CAN, the card as MrtdCard, and the store type.
 * Lookups answer from the card's maps and return empty or null until a load succeeds. Every write
 * method throws.
 */
package es.gob.ralmetro.jse.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import es.gob.ralmetro.card.base.AbstractCard;
import es.gob.ralmetro.card.base.DnieNfc;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;
import es.gob.ralmetro.platform.nfc.NfcConnection;

/**
 * The "DNIeKS" KeyStore: opens the card with the first CAN it takes, reads its travel-document
 * data, certificates and key references. Read only.
 */
public class DnieKeyStore extends KeyStoreSpi {

	private DnieNfc card;

	@Override
	public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException {
		// A parameter of any other class throws ClassCastException.
		final DnieLoadParameter p = (DnieLoadParameter) param;
		NfcConnection conn = null;
		try {
			conn = new NfcConnection(p.tag);
			// A null array counts as no CANs and null entries are skipped; the first CAN the card
			// takes ends the loop, while an I/O error from openPace aborts the load.
			for (String can : p.cans == null ? new String[0] : p.cans) {
				if (can != null && conn.openPace(can)) {
					p.selectedCan = can;
					break;
				}
			}
			if (p.selectedCan == null) {
				throw new InvalidCanException("La tarjeta no acepta ninguno de los CAN");
			}
			final String type = AbstractCard.getCardType(conn);
			final DnieNfc dnie = new DnieNfc(conn, p.notification);
			// The travel-document files are read before the certificate and key directories.
			dnie.readMrtd();
			dnie.loadCardData();
			// Set only after both reads succeed, so a failed load does not replace the card of an
			// earlier load.
			card = dnie;
			p.mrtdCard = dnie;
			// A type set on the builder wins over the one read from the card.
			p.keyStoreType = p.requestedType != null ? p.requestedType : type;
		} catch (InvalidCanException e) {
			// Rethrown before the next catch so a refused CAN is never reported as a lost tag.
			throw e;
		} catch (IOException | RuntimeException e) {
			// Other failures become IOCardException only when the card handler reports the tag as
			// lost; otherwise they pass unchanged.
			if (conn != null && conn.cardHandler.isLost()) {
				throw new IOCardException("Tag was lost: " + e.getMessage(), e);
			}
			throw e;
		}
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException {
		throw new IOException("El almac\u00e9n DNIeKS se carga con DnieLoadParameter");
	}

	@Override
	public Key engineGetKey(String alias, char[] password) {
		return card == null ? null : card.getPrivateKey(alias);
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate c = engineGetCertificate(alias);
		// The chain holds only the card's certificate, with no issuers.
		return c == null ? null : new Certificate[] { c };
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return card == null ? null : card.getCertificate(alias);
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
		throw new UnsupportedOperationException("DNIeKS es de solo lectura");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
		throw new UnsupportedOperationException("DNIeKS es de solo lectura");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) {
		throw new UnsupportedOperationException("DNIeKS es de solo lectura");
	}

	@Override
	public void engineDeleteEntry(String alias) {
		throw new UnsupportedOperationException("DNIeKS es de solo lectura");
	}

	@Override
	public Enumeration<String> engineAliases() {
		return Collections.enumeration(card == null ? Collections.<String>emptySet() : card.getAliases());
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return card != null && card.getAliases().contains(alias);
	}

	@Override
	public int engineSize() {
		return card == null ? 0 : card.getAliases().size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		// An alias whose certificate had no matching key is neither a key entry nor, as the next
		// method always answers false, a certificate entry.
		return engineGetKey(alias, null) != null;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		for (String a : card == null ? Collections.<String>emptySet() : card.getAliases()) {
			// Certificates are compared in alias order and the first equal one wins.
			if (card.getCertificate(a).equals(cert)) {
				return a;
			}
		}
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) {
		throw new UnsupportedOperationException("DNIeKS es de solo lectura");
	}
}
