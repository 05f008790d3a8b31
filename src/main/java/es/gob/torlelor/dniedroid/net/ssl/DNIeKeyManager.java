package es.gob.torlelor.dniedroid.net.ssl;

import android.app.Activity;

import es.gob.torlelor.dniedroid.gui.CertificateUI;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Gestor de claves de cliente TLS sobre el almac&eacute;n que se le da: el "DNIeKS" del DNIe
 * o el {@code KeyChainKeystore} del certificado software. Ofrece el certificado de
 * autenticaci&oacute;n que admite la pol&iacute;tica; la firma de la clave del DNIe pide el PIN.
 * Los di&aacute;logos de {@link CertificateUI} esperan al usuario, as&iacute; que el
 * <i>handshake</i> no debe hacerse en el hilo principal.
 */
public final class DNIeKeyManager extends X509ExtendedKeyManager {

	private final KeyStore ks;
	private final char[] password;
	private final KeyManagerPolicy policy;
	private final Activity activity;
	/** Alias que eligi&oacute; el usuario; no se le vuelve a preguntar. */
	private String selectedAlias = null;

	public DNIeKeyManager(final KeyStore kKS, final char[] pwd, final KeyManagerPolicy kmp, final Activity a) {
		this.ks = kKS;
		this.password = pwd;
		this.policy = kmp;
		this.activity = a;
	}

	/** Alias del almac&eacute;n con clave y certificado de autenticaci&oacute;n de alguno de los tipos dados. */
	private List<String> candidates(final String[] keyTypes) {
		final List<String> list = new ArrayList<>();
		try {
			for (String alias : Collections.list(this.ks.aliases())) {
				final Certificate cert = this.ks.getCertificate(alias);
				if (this.ks.isKeyEntry(alias) && cert instanceof X509Certificate
						&& Arrays.asList(keyTypes).contains(cert.getPublicKey().getAlgorithm())
						&& this.policy.accepts(alias, (X509Certificate) cert)) {
					list.add(alias);
				}
			}
		} catch (GeneralSecurityException e) {
			// almacén sin cargar: sin certificados
		}
		return list;
	}

	private synchronized String choose(final String[] keyTypes) {
		final List<String> aliases = candidates(keyTypes);
		if (this.selectedAlias != null && aliases.contains(this.selectedAlias)) {
			return this.selectedAlias;
		}
		if (!this.policy.isAskUser() || aliases.size() == 1) {
			return aliases.isEmpty() ? null : aliases.get(0);
		}
		if (aliases.isEmpty()) {
			new CertificateUI(this.activity).noCertificateAvailableAlert();
			return null;
		}
		final X509Certificate[] certs = new X509Certificate[aliases.size()];
		for (int i = 0; i < certs.length; i++) {
			certs[i] = getCertificateChain(aliases.get(i))[0];
		}
		final int index = new CertificateUI(this.activity).showCertificateSelectionDialog(certs);
		this.selectedAlias = index < 0 ? null : aliases.get(index);
		return this.selectedAlias;
	}

	@Override
	public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
		return choose(keyType);
	}

	@Override
	public String chooseEngineClientAlias(final String[] keyType, final Principal[] issuers, final SSLEngine engine) {
		return choose(keyType);
	}

	@Override
	public String[] getClientAliases(final String keyType, final Principal[] issuers) {
		final List<String> aliases = candidates(new String[] { keyType });
		return aliases.isEmpty() ? null : aliases.toArray(new String[0]);
	}

	@Override
	public X509Certificate[] getCertificateChain(final String alias) {
		try {
			final Certificate[] chain = this.ks.getCertificateChain(alias);
			return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	@Override
	public PrivateKey getPrivateKey(final String alias) {
		try {
			return (PrivateKey) this.ks.getKey(alias, this.password);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/** S&oacute;lo cliente. */
	@Override
	public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
		return null;
	}

	@Override
	public String[] getServerAliases(final String keyType, final Principal[] issuers) {
		return null;
	}
}
