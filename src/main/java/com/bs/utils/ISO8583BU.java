package com.bs.utils;

/**
 * ISO 8583 message whose field table is ISO8583BU.properties. Field 64 is the MAC: the XOR of
 * the message's 8-byte blocks before it, the last block padded with zeros.
 */
public class ISO8583BU extends ISO8583
{
	protected ISO8583Type[] getTypes()
	{
		return getTypesProperties("ISO8583BU");
	}

	protected void OnCheck(byte[] message) throws decoderException
	{
		if (!Util.areEqual(getBin(64), mac(message, message.length - 8)))
			throw new decoderException(".OnCheck MAC not match " + Util.px(getBin(64)));
	}

	private static byte[] mac(byte[] message, int length)
	{
		byte[] mac = new byte[8];
		for (int i = 0; i < length; i++)
			mac[i % 8] ^= message[i];
		return mac;
	}

	/**
	 * Fills a sample message and returns it encoded, MAC included.
	 */
	public byte[] testEncode() throws encoderException
	{
		reset();
		setField(0, "0200");
		setVar(2, "6222021234567890123");
		setField(3, "000000");
		setField(4, "000000012345");
		setField(11, "000001");
		setField(22, "021");
		setVar(32, "12345678");
		setField(41, "TERM0001");
		setVar(48, "Additional data of the sample message");
		setField(52, Util.Str2Hex("0123456789ABCDEF"));
		setField(64, new byte[8]);
		byte[] data = encode();
		setField(64, mac(data, data.length - 8));
		return encode();
	}

	/**
	 * Prints the BCD packing of s and its unpacking.
	 */
	public void testBCD(String s)
	{
		byte[] b = Util.bcd(s);
		System.out.println("testBCD: " + s + " -> " + Util.px(b) + " -> " + Util.bcd(b, s.length()));
	}
}
