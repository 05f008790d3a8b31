package es.gob.torlelor.dniedroid.net.ssl;

import android.app.Activity;

import es.gob.torlelor.dniedroid.net.tool.ToolBox;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds SSLSocketFactory instances whose client key manager is a {@link DNIeKeyManager}.
 */
public final class DNIeSSLSocketFactory
{

	/**
	 * Used by the overloads that take no protocol argument.
	 */
	public static final String DEFAULT_SSL_PROTOCOL = "TLS";

	/**
	 * Empty private constructor to avoid instantiate
	 */
	private DNIeSSLSocketFactory() {}

	/**
	 * Gives a customized SSLSocketFactory with the given key KeyStore and key manager policy.
	 *
	 * @param kKS
	 *            KeyStore used by the key manager.
	 * @param tKS
	 *            TrustedKeyStore for SSl trusted certificates.
	 * @return the SSLSocketFactory to configure in HttpsUrlConnection
	 * @throws GeneralSecurityException
	 *             if specific SSL protocol no Supported;
	 */
	public static SSLSocketFactory getInstance(final KeyStore kKS, final KeyStore tKS, KeyManagerPolicy kmp, Activity a) throws
			GeneralSecurityException
	{
		// Uses the TLS protocol and the first installed provider that supports it.
		return DNIeSSLSocketFactory.getInstance(kKS, tKS, kmp, DEFAULT_SSL_PROTOCOL, a);
	}

	/**
	 * Gives a customized SSLSocketFactory with the given key KeyStore and key manager policy.
	 *
	 * @param kKS
	 *            KeyStore used by the key manager.
	 * @param tKS
	 *            Trusted Key Store for SSl trusted certificates.
	 * @param SSLProtocol
	 *            protocol to initialize in.
	 * @return the SSLSocketFactory to configure in HttpsUrlConnection
	 * @throws GeneralSecurityException
	 *             if specific SSL protocol no Supported;
	 */
	public static SSLSocketFactory getInstance(final KeyStore kKS, final KeyStore tKS, KeyManagerPolicy kmp, final String SSLProtocol,
			Activity a) throws GeneralSecurityException
	{

		return DNIeSSLSocketFactory.getInstance(kKS, tKS, kmp, SSLProtocol, (Provider) null, a);
	}

	/**
	 * Gives a customized SSLSocketFactory with the given key KeyStore and key manager policy.
	 *
	 * @param kKS
	 *            KeyStore used by the key manager.
	 * @param tKS
	 *            Trusted Key Store for SSl trusted certificates.
	 * @param SSLProtocol
	 *            protocol to initialize in.
	 * @param SSLProvider
	 *            provider to make instance from.
	 * @return the SSLSocketFactory to configure in HttpsUrlConnection
	 * @throws GeneralSecurityException
	 *             if specific SSL protocol no Supported;
	 */
	public static SSLSocketFactory getInstance(final KeyStore kKS, final KeyStore tKS, KeyManagerPolicy kmp, final String SSLProtocol,
			final Provider SSLProvider, Activity a) throws GeneralSecurityException
	{
		// Safe value.
		ToolBox.notNull(SSLProtocol, a);

		// Instanciamos el KeyManager a partir del KeyStore proporcionado
		final KeyManager keyManager = new DNIeKeyManager(kKS, null, kmp, a);
		// SSLContext uses only the first key manager of each type, so this one decides which
		// client certificate is offered.
		final KeyManager[] km = new KeyManager[] { keyManager };

		// Creem les SSLSocketFactory
		ToolBox.notNull(SSLProtocol);
		// A null tKS makes the factory fall back to the platform's default trust store.
		TrustManagerFactory tMF = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tMF.init(tKS);
		final SSLContext sslContext;
		// With no provider given, the first installed provider that supports SSLProtocol is used.
		if (SSLProvider == null)
		{
			sslContext = SSLContext.getInstance(SSLProtocol);
		}
		else
		{
			sslContext = SSLContext.getInstance(SSLProtocol, SSLProvider);
		}
		// Fresh randomness for each context. An unsupported protocol fails earlier, at
		// getInstance, with NoSuchAlgorithmException.
		sslContext.init(km, tMF.getTrustManagers(), new SecureRandom());

		return sslContext.getSocketFactory();
	}

	/**
	 * Gives a customized SSLSocketFactory with the given key KeyStore and key manager policy.
	 *
	 * @param kKS
	 *            KeyStore used by the key manager.
	 * @param tKS
	 *            Trusted Key Store for SSl trusted certificates.
	 * @param SSLProvider
	 *            provider to make instance from.
	 * @return the SSLSocketFactory to configure in HttpsUrlConnection
	 * @throws GeneralSecurityException
	 *             if specific SSL protocol no Supported;
	 */
	public static SSLSocketFactory getInstance(final KeyStore kKS, final KeyStore tKS, KeyManagerPolicy kmp,
			final Provider SSLProvider, Activity a) throws GeneralSecurityException
	{
		// Same as the full overload with the default TLS protocol.
		return DNIeSSLSocketFactory.getInstance(kKS, tKS, kmp, DNIeSSLSocketFactory.DEFAULT_SSL_PROTOCOL, SSLProvider, a);
	}
}
