/*
 * Encrypts short secrets, such as the proxy password kept in the config file, with AES-GCM. The
 * key is made once per user and kept in .form16signer/secret.key under the user's home folder.
 * Values are stored as Base64 of the IV followed by the cipher text; null stays null.
 */
package com.brirevan.cougar.utils.form16signer.misc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.brirevan.cougar.utils.form16signer.exception.ApplicationException;

public final class EncryptionUtils {

	private static final int IV_LENGTH = 12;

	private static EncryptionUtils instance;

	private final SecretKey key;

	private EncryptionUtils(SecretKey key) {
		this.key = key;
	}

	public static synchronized EncryptionUtils getInstance() {
		if (instance == null) {
			instance = new EncryptionUtils(loadKey(new File(System.getProperty("user.home"), ".form16signer/secret.key")));
		}
		return instance;
	}

	private static SecretKey loadKey(File file) {
		try {
			if (!file.exists()) {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(256);
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), generator.generateKey().getEncoded());
			}
			return new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
		} catch (IOException | GeneralSecurityException e) {
			throw new ApplicationException("Unable to read the encryption key " + file, e);
		}
	}

	public String encrypt(String value) {
		if (value == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			byte[] all = Arrays.copyOf(iv, IV_LENGTH + data.length);
			System.arraycopy(data, 0, all, IV_LENGTH, data.length);
			return Base64.getEncoder().encodeToString(all);
		} catch (GeneralSecurityException e) {
			throw new ApplicationException("Unable to encrypt", e);
		}
	}

	public String decrypt(String value) {
		if (value == null) {
			return null;
		}
		try {
			byte[] all = Base64.getDecoder().decode(value);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, IV_LENGTH));
			return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new ApplicationException("Unable to decrypt", e);
		}
	}
}
