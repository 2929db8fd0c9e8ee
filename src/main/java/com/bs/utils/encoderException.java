package com.bs.utils;

/**
 * Failure to encode a message (see UDataInf).
 */
public class encoderException extends Exception
{
	public encoderException(String msg)
	{
		super(msg);
	}
}
