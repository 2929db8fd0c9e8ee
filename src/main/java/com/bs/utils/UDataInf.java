package com.bs.utils;

/**
 * encode and decode report failure through their own checked exception types.
 */
public interface UDataInf
{
	// encode outbound data to message format
	public byte[] encode() throws encoderException;
	// decode inbound binary data to work area
	public void decode(byte[] data) throws decoderException;
	
	/**
	 * print info to stdout
	 */
	public void printInfo(String info);
	/**
	 * print data to stdout
	 */
	public void printData(String info);
}
