/*
 * Reads signing keys from the Windows per-user certificate store through the JCA "Windows-MY" key
 * store type. The constructor opens the store and calls loadKeys, which caches each alias whose
 * entry holds a private key. getKey and getCertificateChain query the live store rather than that
 * cache, and getSigner takes the display name from a certificate's subject.
 */
package com.brirevan.cougar.utils.form16signer.service;

import com.brirevan.cougar.utils.form16signer.exception.InternalException;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreService {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private KeyStore keyStore;
	/**
	 * getKeys hands out this same map, so callers see it emptied and refilled by a later loadKeys.
	 */
	private Map<String, PrivateKey> keyMap = new ConcurrentHashMap<>();

	public KeyStoreService() throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException,
			CertificateException, IOException {
		keyStore = KeyStore.getInstance("Windows-MY");
		loadKeys();
	}

	/**
	 * Synchronized so two reloads cannot interleave their clear and put steps; readers of keyMap
	 * are not locked and may see a partly filled map during a reload.
	 */
	public synchronized void loadKeys() throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException,
			CertificateException, IOException {
		logger.debug("Loading keystore for user: {}", System.getProperty("user.name"));

		keyMap.clear();
		// The store must be loaded before aliases() can be called; for this store type the null
		// stream and password read the operating system's certificates.
		keyStore.load(null, null);
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			boolean isKeyEntry = keyStore.isKeyEntry(alias);
			logger.debug("Found key: {}, isKey: {}", alias, isKeyEntry);

			if (isKeyEntry) {
				Key key = keyStore.getKey(alias, null);
				if (key instanceof PrivateKey) {
					logger.debug("Loaded key: {}", alias);
					keyMap.put(alias, (PrivateKey) key);
				}
			}
		}
	}

	public Map<String, PrivateKey> getKeys() {
		return keyMap;
	}

	/**
	 * Returns a sorted copy, so callers may change it without touching the cache.
	 */
	public List<String> getAliases() {
		ArrayList<String> aliases = new ArrayList<>(keyMap.keySet());
		Collections.sort(aliases);
		return aliases;
	}

	/**
	 * Queries the store directly rather than keyMap, so a key added after the last loadKeys is
	 * still found.
	 */
	public PrivateKey getKey(String alias)
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		return (PrivateKey) keyStore.getKey(alias, null);
	}

	public Certificate[] getCertificateChain(String alias) throws KeyStoreException {
		return keyStore.getCertificateChain(alias);
	}

	/**
	 * Returns the first CN value of an X.509 subject, e.g. "Jane Doe" from "CN=Jane Doe,
	 * O=Example"; other certificate types give an empty string.
	 */
	public String getSigner(Certificate certificate) {
		String signer = null;
		if (certificate instanceof X509Certificate) {
			X509Certificate cert = (X509Certificate) certificate;
			try {
				X500Name subject = new JcaX509CertificateHolder(cert).getSubject();
				RDN rcn = subject.getRDNs(BCStyle.CN)[0];
				if (subject != null) {
					signer = IETFUtils.valueToString(rcn.getFirst().getValue());
				}
			} catch (CertificateEncodingException e) {
				throw new InternalException("Error while reading the signature details.", e);
			}
		} else {
			signer = "";
		}
		return signer;
	}

	public void close() {
	}

	public String getProvider() {
		return keyStore.getProvider().getName();
	}
}
