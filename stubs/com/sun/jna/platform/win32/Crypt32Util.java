/*
 * Stand-in for JNA's Crypt32Util (Windows DPAPI, crypt32.dll), built on every system but Windows.
 * Like DPAPI it protects data for the current user: AES/GCM with a random IV kept with the result,
 * under a key derived with SHA-256 from the user's name and home folder and the entropy (null counts
 * as empty). Wrong entropy or altered data throws.
 */
package com.sun.jna.platform.win32;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt32Util {

	private static final int IV_LENGTH = 12;

	public static byte[] cryptProtectData(byte[] data, byte[] entropy, int flags, String description, Object prompt) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, entropy, iv).doFinal(data);
			return ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("cryptProtectData failed", e);
		}
	}

	public static byte[] cryptUnprotectData(byte[] data, byte[] entropy, int flags, Object prompt) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			System.arraycopy(data, 0, iv, 0, IV_LENGTH);
			return cipher(Cipher.DECRYPT_MODE, entropy, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("cryptUnprotectData failed", e);
		}
	}

	private static Cipher cipher(int mode, byte[] entropy, byte[] iv) throws GeneralSecurityException {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update((System.getProperty("user.name") + "\0" + System.getProperty("user.home") + "\0").getBytes());
		if (entropy != null) {
			sha.update(entropy);
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(sha.digest(), "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
