package com.bs.utils;

import java.util.BitSet;

/**
 *	ISO 8583 报文位图 Bit Map 编码。
 */
class BitmapCodec
{

	/**
	 * 位图编码,输出8字节或16字节。
	 *	使用Field 65~128时为16字节，并设置扩展位
	 * @param b BitSet
	 * @param isExtended 使用16字节扩展位图
	 * @return bitmap Byte
	 */
	protected static byte[] encode(BitSet b, boolean isExtended)
	{
		// Returns 8 bytes for fields up to 64 and 16 bytes when isExtended. Bit 1 is set only by
		// the extended flag or by bit 1 of b.
		byte[] bitmap = new byte[isExtended ? 16 : 8];

		if(isExtended)
			setBit(bitmap, 1);		//设置为扩展位表

		// Bit 0 of b adds nothing: k is -1, the shift count wraps to 31 and the mask is 0.
		for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1))
			setBit(bitmap, i);

		return bitmap;
	}

	/**
	 * 将src的数据编码后存入dst当前offset中
	 */
	protected static int encode(byte[] src, int maxLen, byte[] dst, int offset) {
		int len = offset;

		System.arraycopy(src, 0, dst, offset, Util.min(maxLen, src.length));			//拷贝数据

		// Pads with 0x20 up to maxLen. The result is always offset + maxLen.
		for(int i=src.length; i<maxLen; i++) dst[len + i] = (byte) 0x20;		//补空格

		len = len + maxLen;

		return len;
	}

	protected static boolean getBit(byte[] bitmap, int i) {
		boolean value = false;

		// Bits are numbered from 1 and the highest bit comes first. For example, i=1 is byte 0
		// mask 0x80, and i=65 is byte 8 mask 0x80.
		int j = (i - 1) / 8;
		int k = (i - 1) % 8;
		byte m = (byte) (0x80 >>> k);
		byte n = (byte) (bitmap[j] & m);
		if (n != (byte) 0x00)
			value = true;

		return value;
	}

	/**
	 * 设置位表第i位
	 * @param bitmap the bitmap
	 * @param i	位序号,从1开始
	 */
	protected static void setBit(byte[] bitmap, int i)
	{
		int j = (i-1)/8;
		int k = (i-1)%8;
		byte m = (byte )(0x80 >>> k);

		bitmap[j] = (byte )(bitmap[j] | m);
	}
}

//class BitmapCodec end
