package es.gob.ralmetro.jse.provider;

import java.security.Provider;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * JCA provider of the DNIe: the "DNIeKS" KeyStore (loaded with a {@link DnieLoadParameter}) and
 * RSA signatures made by the card (also as the RSA PKCS#1 private-key "encryption" Conscrypt asks
 * for in TLS). The signatures take only card keys, so the provider can sit first in the list
 * without taking over other signatures.
 */
public final class DnieProvider extends Provider {

	/** Card types a KeyStore can be loaded as. */
	public static final List<String> KEYSTORE_TYPE_AVAILABLE = Collections.unmodifiableList(Arrays.asList(
			"DNIe", "DNIe_3", "DNIe_4", "DNIe_TIE"));

	@SuppressWarnings("deprecation")
	public DnieProvider() {
		super("DNIeJCAProvider", 1.0, "DNIe por NFC");
		put("KeyStore.DNIeKS", DnieKeyStore.class.getName());
		String[][] sigs = { { "SHA1withRSA", "Sha1" }, { "SHA256withRSA", "Sha256" }, { "SHA384withRSA", "Sha384" },
				{ "SHA512withRSA", "Sha512" }, { "NONEwithRSA", "None" } };
		for (String[] s : sigs) {
			put("Signature." + s[0], DnieSignature.class.getName() + "$" + s[1]);
			put("Signature." + s[0] + " SupportedKeyClasses", DniePrivateKey.class.getName());
		}
		// Conscrypt's TLS signs with a foreign RSA key as PKCS#1 "encryption" with the private key
		put("Cipher.RSA/ECB/PKCS1Padding", DnieCipher.class.getName());
		put("Cipher.RSA/ECB/PKCS1Padding SupportedKeyClasses", DniePrivateKey.class.getName());
	}
}
