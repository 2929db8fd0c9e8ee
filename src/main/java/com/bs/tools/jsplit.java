/*
 * Splits a file into numbered parts of a fixed size in KB, joins parts back into one file, and
 * deletes the parts, chosen by the -c, -u and -d switches in run. Parts are named by appending "."
 * and an index from 0; the joined file gets ".all". Whole files are loaded into memory by
 * readBinary.
 */
package com.bs.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class jsplit {
	private static int min(int i1, int i2) {
		return (i1 < i2 ? i1 : i2);
	}

	/**
	 * Returns null for an empty or unreadable file; a missing file has length 0, so it also gives
	 * null, which unSplit uses to find the last part.
	 */
	private static byte[] readBinary(String zipName) {
		DataInputStream dis = null;
		byte data[] = null;
		try {
			File file = new File(zipName);
			int len = (int) file.length();
			System.out.println("- readBinary(" + zipName + ")..." + len);
			if (len <= 0)
				return null;
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			data = new byte[len];
			try {
				dis.read(data, 0, data.length);
			} finally {
				dis.close();
			}
		} catch (Exception e) {
			System.out.println("Exception : " + zipName + "\n" + e.toString());
			return null;
		}
		return data;
	}

	/**
	 * Writes at most len bytes from offset, fewer at the end of data, and returns the count, or 0
	 * when the file cannot be written.
	 */
	private static int saveBinary(String name, byte[] data, int offset, int len) {
		try {
			int writeLen = min(len, data.length - offset);
			BufferedOutputStream binStream = new BufferedOutputStream(new FileOutputStream(name));
			try {
				binStream.write(data, offset, writeLen);
				binStream.flush();
			} finally {
				binStream.close();
			}
			return writeLen;
		} catch (FileNotFoundException e) {
			System.out.println("FileNotFoundException : " + name);
		} catch (IOException e) {
			System.out.println("IOException : " + name);
		}
		return 0;
	}

	/**
	 * Deletes the ".all" file, then parts from ".0" upward, stopping at the first that cannot be
	 * deleted or after 100.
	 */
	public static void doClean(String zip) {
		System.out.println("----- doClean() -----");
		File all = new File(zip + ".all");
		all.delete();
		System.out.println("doClean()..." + all);
		for (int block = 0; block < 100; block++) {
			File file = new File(zip + "." + block);
			if (file.delete())
				System.out.println("doClean()..." + file);
			else
				break;
		}
	}

	public static void doSplit(String zip, int block) {
		System.out.println("----- doSplit() -----");
		byte[] data = readBinary(zip);
		if (data == null)
			return;
		int i = 0;
		// With block 10 and a 25 KB file, offsets 0, 10240 and 20480 yield parts .0 and .1 of
		// 10240 bytes and .2 of 5120.
		for (int offset = 0; offset < data.length; offset += block * 1024) {
			String fn = zip + "." + i;
			int rc = saveBinary(fn, data, offset, block * 1024);

			System.out.println("- saveBinary(" + fn + ")..." + rc);
			i++;

		}

	}

	public static void main(String[] args) {
		run(args);
	}

	public static void run(String[] args) {
		for (int i = 0; i < args.length; i++) {
			System.out.println("args: " + i + " = " + args[i]);
		}
		if (args.length < 2) {
			usage();
			return;
		}
		int block;
		String zip, cmd = args[0];
		if (cmd.equals("-c")) {
			// -c needs a size and a file; with only two arguments block is 0, so usage is shown; a
			// non-numeric size throws NumberFormatException.
			block = args.length < 3 ? 0 : Integer.parseInt(args[1]);
			if (block <= 0) {
				usage();
				return;
			}
			zip = args[2];
			doSplit(zip, block);
			System.out.println("doSplit()..." + zip + " in " + block + " KB...OK");
		} else if (cmd.equals("-u")) {
			zip = args[1];
			unSplit(zip);
			System.out.println("unSplit()..." + zip + "...OK");
		} else if (cmd.equals("-d")) {
			zip = args[1];
			doClean(zip);
			System.out.println("doClean()..." + zip + "...OK");
		} else
			usage();
	}

	public static void test(String args[]) {
		doSplit("test.zip", 10);
		unSplit("test.zip");
		doClean("test.zip");
	}

	public static void unSplit(String src) {
		System.out.println("----- unSplit() -----");
		BufferedOutputStream fos = null;
		byte[] data;
		try {
			File file = new File(src + ".all");
			System.out.println("- saveBinary(" + file + ")......");
			fos = new BufferedOutputStream(new FileOutputStream(file));
			// Appends parts .0 to .99 in order, stopping at the first missing or empty one.
			for (int i = 0; i < 100; i++) {
				data = readBinary(src + "." + i);
				if (data == null)
					break;
				fos.write(data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (Exception e) {
				}
			}

		}

	}

	public static void usage() {
		System.out.println("Usage: java split -c 1024 src.ext");
		System.out.println("\t=> src.ext.1, src.ext.2, src.ext.3");
		System.out.println("Usage: java split -u src.ext");
		System.out.println("\t=> src.ext.all");
		System.out.println("Usage: java split -d src.ext");
		System.out.println("\t=> delete all");
	}

}
