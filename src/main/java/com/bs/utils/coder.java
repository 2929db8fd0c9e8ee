package com.bs.utils;

/**
 * Fixed-width text of numbers and strings, for serial numbers, ids and aligned columns.
 */
public class coder
{
	/**
	 * The decimal value, left-padded with '0' to width; a longer value is never cut.
	 */
	public static String zeroInt(int value, int width)
	{
		StringBuffer s = new StringBuffer(String.valueOf(value));
		while (s.length() < width)
			s.insert(0, '0');
		return s.toString();
	}

	/**
	 * The string, padded with blanks on the right to width; a longer one is never cut.
	 */
	public static String strBlank(String s, int width)
	{
		return Util.pn(s, width, ' ');
	}
}
