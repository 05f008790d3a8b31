package es.gob.torlelor.dniedroid.policy;

import java.security.cert.X509Certificate;

/**
 * Qu&eacute; certificado de cliente ofrece {@code DNIeKeyManager} en la conexi&oacute;n TLS:
 * s&oacute;lo certificados de autenticaci&oacute;n (uso de clave firma digital), del alias
 * indicado si se indica uno, y si quedan varios se pregunta al usuario cuando as&iacute; se pide.
 */
public final class KeyManagerPolicy {

	private final String alias;
	private final boolean askUser;

	/**
	 * @param alias Alias del certificado que se ofrece, o {@code null} para cualquiera del almac&eacute;n.
	 * @param askUser Si es {@code true}, con varios candidatos el usuario elige uno y sin
	 *            ninguno se le avisa; si es {@code false}, se ofrece el primero.
	 */
	public KeyManagerPolicy(final String alias, final boolean askUser) {
		this.alias = alias;
		this.askUser = askUser;
	}

	/** Indica si el certificado del alias dado se puede ofrecer para autenticar al cliente. */
	public boolean accepts(final String certAlias, final X509Certificate cert) {
		final boolean[] usage = cert.getKeyUsage();
		return (this.alias == null || this.alias.equals(certAlias)) && (usage == null || usage[0]);
	}

	public boolean isAskUser() {
		return this.askUser;
	}
}
