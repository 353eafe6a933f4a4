package com.brirevan.cougar.asca.utils;

import com.brirevan.cougar.asca.config.AscaEnvironment;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * AES-256 in CBC mode with PKCS7 padding. The key is made once per installation and kept in the
 * configuration folder; each result starts with its random 16-byte IV.
 */
public class AESUtils {
	private static final int IV_LENGTH = 16;

	private static AESUtils me;

	private final SecureRandom random = new SecureRandom();

	private final byte[] key;

	protected AESUtils(File keyFile) throws IOException {
		if (!keyFile.exists()) {
			byte[] newKey = new byte[32];
			random.nextBytes(newKey);
			FileUtils.writeByteArrayToFile(keyFile, newKey);
		}
		key = FileUtils.readFileToByteArray(keyFile);
	}

	public static synchronized AESUtils getInstance() {
		if (me == null) {
			try {
				me = new AESUtils(new File(new AscaEnvironment().getConfigDirectory(), "aes.key"));
			} catch (IOException e) {
				throw new com.brirevan.cougar.asca.exception.RuntimeException(e);
			}
		}
		return me;
	}

	public byte[] encrypt(byte[] data) throws DataLengthException, InvalidCipherTextException {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		byte[] encrypted = process(true, iv, data, 0);
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return result;
	}

	public byte[] decrypt(byte[] data) throws DataLengthException, InvalidCipherTextException {
		if (data.length < IV_LENGTH) {
			throw new DataLengthException("Data is shorter than its IV");
		}
		return process(false, Arrays.copyOf(data, IV_LENGTH), data, IV_LENGTH);
	}

	private byte[] process(boolean encrypt, byte[] iv, byte[] data, int offset) throws InvalidCipherTextException {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(AESEngine.newInstance()));
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		byte[] out = new byte[cipher.getOutputSize(data.length - offset)];
		int length = cipher.processBytes(data, offset, data.length - offset, out, 0);
		length += cipher.doFinal(out, length);
		return Arrays.copyOf(out, length);
	}
}
