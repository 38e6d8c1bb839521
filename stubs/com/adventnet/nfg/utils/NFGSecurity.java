package com.adventnet.nfg.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's NFGSecurity: decrypts the device file's community and passwords, made with
 * "openssl enc -aes-256-cbc -pbkdf2 -a -A -pass pass:KEY", with the key of the setting "minipoller.cache.key".
 */
public class NFGSecurity {

	private static NFGSecurity nfgSecurity = null;

	public synchronized static NFGSecurity getInstance() {
		if (nfgSecurity == null) {
			nfgSecurity = new NFGSecurity();
		}
		return nfgSecurity;
	}

	public String getCacheEncryptioNKey() {
		return System.getProperty("minipoller.cache.key");
	}

	public String decryptWithKey(String key, String encrypted) {
		try {
			// openssl's layout: "Salted__", 8 bytes of salt, then the cipher text
			byte[] in = Base64.getDecoder().decode(encrypted);
			byte[] salt = Arrays.copyOfRange(in, 8, 16);
			byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(key.toCharArray(), salt, 10000, 384)).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"), new IvParameterSpec(keyAndIv, 32, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot decrypt with the cache key", e);
		}
	}
}
