/*
 * Checks the crypto and message helpers by round trips and fixed answers. Single DES is held to a
 * known key, plaintext and ciphertext triple and run from two threads at once, and triple DES is
 * round-tripped with a 16-byte key. ISO8583BU messages are encoded, decoded, cut short and
 * altered, and UtilSign signs and verifies PEM text with a freshly generated RSA pair.
 */
package com.bs.utils;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

public class CodecTest
{
	@Test
	public void cryptDESGivesTheStandardAnswer() throws Exception
	{
		byte[] key = Util.Str2Hex("133457799BBCDFF1");
		byte[] cipher = UtilJce.cryptDES(key, UtilJce.ENCODE, Util.Str2Hex("0123456789ABCDEF"));
		// Util.px0 renders bytes as uppercase hex with no separators, so the one 8-byte block must
		// encrypt to exactly this value and decrypt back to the plaintext.
		assertEquals("85E813540F0AB405", Util.px0(cipher));
		assertEquals("0123456789ABCDEF", Util.px0(UtilJce.cryptDES(key, UtilJce.DECODE, cipher)));
	}

	@Test
	public void cryptDESKeepsEachCallersKeyWhenTwoThreadsUseIt() throws Exception
	{
		// 64 zero bytes are eight DES blocks; both threads encrypt the same input under different
		// keys, so any result made with the other thread's key differs from the expected array.
		final byte[] block = new byte[64];
		final byte[] key2 = Util.Str2Hex("FEDCBA9876543210");
		final byte[] expected2 = UtilJce.cryptDES(key2, UtilJce.ENCODE, block);
		byte[] key1 = Util.Str2Hex("133457799BBCDFF1");
		byte[] expected1 = UtilJce.cryptDES(key1, UtilJce.ENCODE, block);
		// An assertion failing in the other thread would not fail the test, so mismatches and
		// exceptions are recorded in this one-element array and checked after join.
		final boolean[] wrong = new boolean[1];
		Thread other = new Thread(() -> {
			try
			{
				for (int i = 0; i < 2000; i++)
					wrong[0] |= !Util.areEqual(expected2, UtilJce.cryptDES(key2, UtilJce.ENCODE, block));
			}
			catch (Exception e)
			{
				wrong[0] = true;
			}
		});
		other.start();
		for (int i = 0; i < 2000; i++)
			assertArrayEquals(expected1, UtilJce.cryptDES(key1, UtilJce.ENCODE, block));
		// Joining first makes sure all 2000 iterations have run before the flag is read.
		other.join();
		assertFalse(wrong[0]);
	}

	@Test
	public void cryptDES3RoundTrip() throws Exception
	{
		// The 16-byte key feeds DESede, and the plaintext is exactly 16 bytes, two blocks.
		byte[] key = Util.Str2Hex("0123456789ABCDEFFEDCBA9876543210");
		byte[] plain = "16 bytes of text".getBytes();
		byte[] cipher = UtilJce.cryptDES3(key, UtilJce.ENCODE, plain);
		assertFalse(Util.areEqual(plain, cipher));
		assertArrayEquals(plain, UtilJce.cryptDES3(key, UtilJce.DECODE, cipher));
	}

	@Test
	public void iso8583EncodeThenDecodeGivesTheSameFields() throws Exception
	{
		ISO8583BU out = new ISO8583BU();
		byte[] data = out.testEncode();
		ISO8583BU in = new ISO8583BU();
		in.decode(data);
		// The same set of field numbers must come back, then fixed, variable and binary fields are
		// compared one sample each.
		assertEquals(out.fields.keySet(), in.fields.keySet());
		assertEquals("0200", in.getStr(0));
		assertEquals("6222021234567890123", in.getVar(2));
		assertEquals("021", in.getStr(22));
		assertEquals("Additional data of the sample message", in.getVar(48));
		assertArrayEquals(out.getBin(52), in.getBin(52));
	}

	@Test
	public void iso8583RejectsACutMessageAndABadMac() throws Exception
	{
		byte[] data = new ISO8583BU().testEncode();
		// The last 3 bytes are dropped, and decoding what is left must throw decoderException.
		byte[] cut = new byte[data.length - 3];
		System.arraycopy(data, 0, cut, 0, cut.length);
		try
		{
			new ISO8583BU().decode(cut);
			fail("cut message decoded");
		}
		catch (decoderException expected)
		{
		}
		// Flipping one bit keeps the length intact, so only the content check can catch it, and
		// its message must mention MAC.
		data[20] ^= 1;
		try
		{
			new ISO8583BU().decode(data);
			fail("changed message passed OnCheck");
		}
		catch (decoderException expected)
		{
			assertTrue(expected.getMessage().indexOf("MAC") >= 0);
		}
	}

	@Test
	public void signPEMThenVerifyPEM() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// The 1024-bit RSA pair is new on each run, so nothing depends on stored key files.
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		byte[] message = "message to sign".getBytes();
		String pem = UtilSign.doSignPEM(message, kp.getPrivate(), "SHA1withRSA");
		assertTrue(UtilSign.doVerifyPEM(message, kp.getPublic(), "SHA1withRSA", pem));
		assertFalse(UtilSign.doVerifyPEM("other data".getBytes(), kp.getPublic(), "SHA1withRSA", pem));
	}
}
