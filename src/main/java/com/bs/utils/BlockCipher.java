package com.bs.utils;

/**
 * A cipher that works on one block at a time (UtilJce.cryptDES).
 */
public interface BlockCipher
{
	public int getBlockSize();

	public void initializeKey(byte[] key) throws Exception;

	public void blockEncrypt(byte[] in, int inOff, byte[] out, int outOff) throws Exception;

	public void blockDecrypt(byte[] in, int inOff, byte[] out, int outOff) throws Exception;
}
