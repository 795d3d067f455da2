/*
 * Decrypts card-reader track data with one fixed 24-byte triple-DES key; each call handles one
 * buffer, with no chaining between its blocks.
 */
package com.fenvilia.printer.builder;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the card reader's encrypted tracks: 3DES in 8-byte blocks under the key the reader shares.
 */
public final class TripleDes
{
	private static final byte[] KEY = {
		0x5D, 0x4C, 0x40, 0x58, (byte) 0xFF, (byte) 0xEB, (byte) 0xA6, (byte) 0xD6,
		(byte) 0x92, (byte) 0xF7, (byte) 0xCF, (byte) 0x8B, 0x01, 0x1C, 0x66, 0x1B,
		(byte) 0xE3, (byte) 0xFA, (byte) 0xB6, (byte) 0xF3, 0x76, 0x3F, 0x0A, 0x18
	};

	private TripleDes()
	{
	}

	public static byte[] decrypt(byte[] data)
	{
		try {
			// ECB with NoPadding: the input length must be a multiple of 8, or doFinal throws
			// IllegalBlockSizeException, which the catch below turns into
			// IllegalArgumentException.
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DESede"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
