/*
 * Backs a KeyStore with a single fixed entry: one private key and its certificate chain, given at
 * construction under one alias. Reads mostly ignore the alias they receive and answer from that
 * entry, while every write or delete throws KeyStoreException, so the store is read-only.
 * engineLoad and engineStore do nothing, which lets KeyStore.load(null, null) in
 * KeyChainKeystore's constructor succeed without any input.
 */
package com.torsanor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * KeyStoreSpi para acceder al KeyChain del sistema operativo.
 */

public class KeyChainProxy extends KeyStoreSpi {

	private final String alias;
    private final PrivateKey privateKey;
    private final Certificate[] certChain;


    /**
     * Keeps the three references as given with no checks, so a null or empty chain only shows up
     * later, in engineGetCertificate.
     */
    public KeyChainProxy(String alias,
                         PrivateKey privateKey,
                         Certificate[] certChain) {
        this.alias = alias;
        this.privateKey = privateKey;
        this.certChain = certChain;
    }


    @Override
    public Enumeration<String> engineAliases() {
    	// Always exactly one alias, matching engineSize, even when the stored alias is null.
    	final ArrayList<String> list = new ArrayList<String>();
    	list.add(alias);
        return Collections.enumeration(list);
    }


    @Override
    public boolean engineContainsAlias(String alias) {
        // The only method that compares aliases; a null argument gives false instead of throwing.
        return alias != null && alias.equals(this.alias);
    }



    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("Not Implemented");
    }


    @Override
    public Certificate engineGetCertificate(String alias) {
        // Ignores the alias and returns the first chain element; an empty chain throws
        // ArrayIndexOutOfBoundsException.
        return certChain[0];
    }


    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // Returning null tells KeyStore.getCertificateAlias that no entry matches, even for the
        // certificate held here.
        return null;
    }


    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        // Returns the stored array itself for any alias.
        return certChain;
    }


    @Override
    public Date engineGetCreationDate(String alias) {
        // A fresh current time on each call, so two calls for the same alias can differ.
        return new Date();
    }



    /**
     * Devuelve la PrivateKey sin verificar alias ni password.
     * 
     * @param password - ignored
     * @return PrivateKey
     * 
     */
    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        return privateKey;
    }


    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }


    @Override
    public boolean engineIsKeyEntry(String alias) {
        // Every alias, unknown ones included, reports as a key entry, in line with engineGetKey
        // answering for any alias.
        return true;
    }


    @Override
    public void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // ignore
    }


    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("Not Implemented");
    }


    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Not Implemented");
    }


    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Not Implemented");
    }


    @Override
    public int engineSize() {
        return 1;
    }


    @Override
    public void engineStore(OutputStream out, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // ignore
    }

}
