/*
 * Reads a DNIe over an NFC connection and keeps what it reads in memory, so later calls never
 * touch the card. loadCardData, inherited, drives processCdf and processPrivateKeyDir.
 * Certificates are read first, keyed by alias. Keys are then matched to those certificates by
 * identifier, so the key directory must come second. readMrtd separately copies the
 * travel-document files into the lds map, and the MrtdCard getters parse them from there on
 * demand.
 */
package es.gob.ralmetro.card.base;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.util.encoders.Hex;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;
import de.tsenger.androsmex.mrtd.DG7;
import de.tsenger.androsmex.mrtd.EF_COM;
import de.tsenger.androsmex.mrtd.EF_SOD;
import es.gob.ralmetro.asn1.der.pkcs15.Cdf;
import es.gob.ralmetro.asn1.der.pkcs15.Prkdf;
import es.gob.ralmetro.card.CardPath;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.card.file.FileNotFoundCardException;
import es.gob.ralmetro.jse.provider.DniePrivateKey;
import es.gob.ralmetro.platform.PlatformCryptoHelper;
import es.gob.ralmetro.platform.nfc.NfcConnection;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

/**
 * The DNIe read over NFC: its certificates and keys (PKCS#15) and its travel-document files,
 * which are kept once read so they can be asked for after the card is gone.
 */
public class DnieNfc extends AbstractCard implements MrtdCard {

	/**
	 * Name of the application selected in readMrtd before the files in LDS_FILES are read.
	 */
	private static final byte[] LDS_AID = Hex.decode("A0000002471001");
	/** PKCS#15 object directory, which gives the paths of the other directories. */
	private static final byte[] PKCS15_DF = { 0x50, 0x15 }, ODF = { 0x50, 0x31 };
	/**
	 * Read in this order by readMrtd and stored under these int values; each getter below asks for
	 * one of them, e.g. 0x0101 for getDataGroup1.
	 */
	private static final int[] LDS_FILES = { 0x011E, 0x0101, 0x0102, 0x0107, 0x010B, 0x010D, 0x011D };

	/**
	 * Insertion order is kept, so getAliases lists aliases in the order the CDF gives its records.
	 */
	private final Map<String, X509Certificate> certificates = new LinkedHashMap<>();
	/**
	 * Alias to the lowercase hex identifier of its CDF record; processPrivateKeyDir uses it to
	 * pair keys with certificates.
	 */
	private final Map<String, String> certificateIds = new HashMap<>();
	/**
	 * Only has aliases whose certificate identifier matched a PrKDF record.
	 */
	private final Map<String, DniePrivateKey> keys = new HashMap<>();
	/**
	 * A null value means the file had size 0; a missing key means readMrtd never stored it.
	 */
	private final Map<Integer, byte[]> lds = new HashMap<>();

	public DnieNfc(NfcConnection conn, SignatureNotification notification) {
		super(conn, new PlatformCryptoHelper(), notification);
	}

	/** The certificate and key directories are found through the object directory (ODF). */
	@Override
	public byte[] readFileByPathWithLength(CardPath path) throws IOException {
		// Compared by identity: only the CDF_PATH and PRKDF_PATH objects themselves are
		// redirected, and an equal but distinct CardPath is read as given.
		if (path == CDF_PATH || path == PRKDF_PATH) {
			// Record tag 4 in the ODF gives the CDF path, tag 0 the PrKDF path.
			path = locate(path == CDF_PATH ? 4 : 0);
		}
		return super.readFileByPathWithLength(path);
	}

	private CardPath locate(int odfTag) throws IOException {
		selectMasterFile();
		readFileSize(PKCS15_DF, connection);
		// The whole ODF is read at once and then parsed as a run of tagged records.
		byte[] odf = readFileChunks(readFileSize(ODF, connection), connection);
		try (ASN1InputStream in = new ASN1InputStream(odf)) {
			ASN1Primitive o;
			// readObject returns null at the end of the data, which ends the scan.
			while ((o = in.readObject()) != null) {
				ASN1TaggedObject t = ASN1TaggedObject.getInstance(o);
				if (t.getTagNo() == odfTag) {
					ASN1Sequence p = ASN1Sequence.getInstance(t.getBaseObject());
					// The path is the first element, an octet string written as uppercase hex,
					// e.g. bytes 3F 00 50 15 give "3F005015", which CardPath splits into
					// four-digit file identifiers.
					return new CardPath(Hex.toHexString(ASN1OctetString.getInstance(p.getObjectAt(0)).getOctets()).toUpperCase());
				}
			}
		}
		// Reached when no ODF record has the wanted tag.
		throw new FileNotFoundCardException(ODF);
	}

	@Override
	public void processCdf(Cdf cdf, boolean verifyCert) throws RuntimeException {
		try {
			for (int i = 0; i < cdf.getElementCount(); i++) {
				X509Certificate cert = ((PlatformCryptoHelper) cryptoHelper)
						.generateCertificate(decompressCertificate(readFileByPath(cdf.getPath(i))));
				if (verifyCert) {
					// An expired or not yet valid certificate throws here and stops the whole
					// loop.
					cert.checkValidity();
				}
				certificates.put(cdf.getAlias(i), cert);
				certificateIds.put(cdf.getAlias(i), Hex.toHexString(cdf.getIdentifier(i)));
			}
		} catch (Exception e) {
			// Certificates stored before the failure stay in the maps.
			throw new IllegalStateException("No se han podido leer los certificados de la tarjeta: " + e.getMessage(), e);
		}
	}

	/** Each key takes the alias of the certificate with the same identifier. */
	@Override
	public void processPrivateKeyDir(Prkdf pkdf) {
		for (int i = 0; i < pkdf.getElementCount(); i++) {
			String id = Hex.toHexString(pkdf.getIdentifier(i));
			// Every certificate is checked, so two certificates with the same identifier would
			// both get this key.
			for (Map.Entry<String, String> c : certificateIds.entrySet()) {
				if (c.getValue().equals(id)) {
					// The key reference is cut to a byte. The modulus comes from the certificate,
					// so a certificate without an RSA key throws ClassCastException.
					keys.put(c.getKey(), new DniePrivateKey(this, c.getKey(), (byte) pkdf.getKeyReference(i),
							((RSAPublicKey) certificates.get(c.getKey()).getPublicKey()).getModulus()));
				}
			}
		}
	}

	public Set<String> getAliases() {
		// The map's own key view, in CDF order.
		return certificates.keySet();
	}

	public X509Certificate getCertificate(String alias) {
		return certificates.get(alias);
	}

	public DniePrivateKey getPrivateKey(String alias) {
		return keys.get(alias);
	}

	/** Reads the travel-document files (LDS application) while the card is present. */
	public void readMrtd() throws IOException {
		selectFileByName(LDS_AID, connection);
		for (int fid : LDS_FILES) {
			int size = readFileSize(new byte[] { (byte) (fid >> 8), (byte) fid }, connection);
			// An empty file is stored as null so its getter returns null instead of failing.
			lds.put(fid, size > 0 ? readFileChunks(size, connection) : null);
		}
	}

	private byte[] lds(int fid) throws CryptoCardException {
		// Tells "never read" (exception) apart from "read but empty" (null value).
		if (!lds.containsKey(fid)) {
			throw new CryptoCardException("No se han le\u00eddo los datos del DNIe");
		}
		return lds.get(fid);
	}

	@Override
	public DG1_Dnie getDataGroup1() throws CryptoCardException {
		byte[] b = lds(0x0101);
		return b == null ? null : new DG1_Dnie(b);
	}

	@Override
	public DG2 getDataGroup2() throws CryptoCardException {
		byte[] b = lds(0x0102);
		try {
			return b == null ? null : new DG2(b);
		} catch (IOException e) {
			throw new CryptoCardException("La foto del DNIe no se puede leer", e);
		}
	}

	@Override
	public DG7 getDataGroup7() throws CryptoCardException {
		byte[] b = lds(0x0107);
		return b == null ? null : new DG7(b);
	}

	@Override
	public DG11 getDataGroup11() throws CryptoCardException {
		byte[] b = lds(0x010B);
		return b == null ? null : new DG11(b);
	}

	@Override
	public DG13 getDataGroup13() throws CryptoCardException {
		byte[] b = lds(0x010D);
		return b == null ? null : new DG13(b);
	}

	@Override
	public EF_SOD getEFSOD() throws CryptoCardException {
		byte[] b = lds(0x011D);
		return b == null ? null : new EF_SOD(b);
	}

	@Override
	public EF_COM getEFCOM() throws CryptoCardException {
		byte[] b = lds(0x011E);
		return b == null ? null : new EF_COM(b);
	}
}
