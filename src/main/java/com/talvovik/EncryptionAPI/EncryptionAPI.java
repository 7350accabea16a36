package com.talvovik.EncryptionAPI;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

//decrypts the secrets the product stores encrypted, such as the SMTP password.
//AES-128 in ECB mode without padding: the plain text was zero-filled to whole blocks before it was encrypted.

public class EncryptionAPI {

	private SecretKeySpec _key;

	public void Initialize(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			_key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String decrypt(byte[] cipherText) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, _key);
			return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
