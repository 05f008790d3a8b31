package com.torsanor;

import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;

/**
 * KeyStore creado desde un KeyStoreSpi. Hace un load(null, null) inicial
 * e ignora cualquier error del mismo.
 */

public class KeyChainKeystore extends KeyStore {
	
	/**
	 * Wraps the given SPI in a KeyStore. KeyStore methods throw KeyStoreException until load has
	 * been called once.
	 */
	public KeyChainKeystore(KeyStoreSpi keyStoreSpi, Provider provider,
			String type) {
		super(keyStoreSpi, provider, type);
		
		try {
			// Only marks the KeyStore as initialised, since the proxy's engineLoad does nothing.
			// Any exception is swallowed, so construction never fails here.
			load(null, null);
		} catch (Exception e) {
			// ignorado
		}
	}
}
