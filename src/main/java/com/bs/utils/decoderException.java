package com.bs.utils;

/**
 * Failure to decode a message (see UDataInf).
 */
public class decoderException extends Exception
{
	public decoderException(String msg)
	{
		super(msg);
	}
}
