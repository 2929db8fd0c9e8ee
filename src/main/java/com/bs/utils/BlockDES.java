/*
 * Implements BlockCipher on 8-byte DES blocks by passing each call to the JDK's DES/ECB/NoPadding
 * Cipher. initializeKey must run before either block method, because crypt uses the stored key.
 */
package com.bs.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES on one 8-byte block, handed on to the JDK's DES/ECB/NoPadding.
 */
public class BlockDES implements BlockCipher
{
	private SecretKeySpec key = null;

	public int getBlockSize()
	{
		return 8;
	}

	public void initializeKey(byte[] key) throws Exception
	{
		this.key = new SecretKeySpec(key, "DES");
	}

	public void blockEncrypt(byte[] in, int inOff, byte[] out, int outOff) throws Exception
	{
		crypt(Cipher.ENCRYPT_MODE, in, inOff, out, outOff);
	}

	public void blockDecrypt(byte[] in, int inOff, byte[] out, int outOff) throws Exception
	{
		crypt(Cipher.DECRYPT_MODE, in, inOff, out, outOff);
	}

	private void crypt(int mode, byte[] in, int inOff, byte[] out, int outOff) throws Exception
	{
		// Each block gets a new Cipher, so no cipher state is carried from one call to the next.
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(mode, key);
		cipher.doFinal(in, inOff, 8, out, outOff);
	}
}
