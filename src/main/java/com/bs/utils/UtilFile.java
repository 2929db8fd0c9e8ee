package com.bs.utils;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

/**
 * 
 * description file tools
 */
public class UtilFile {
    /**
     * Last modification time seen for each file name, filled in only by the two-argument
     * isModified.
     */
    private static Map modificationTimes = new Hashtable();

    /**
     * Checks to see if the file has update from last call to this method.
     * 
     * @param fileName
     *            name of the file to check
     * @return true if the file has been modified
     */
    public static boolean isModified(String fileName) {
	Object obj = modificationTimes.get(fileName);
	// With no recorded time, 0 is used, so the first call for an existing file returns true.
	long lastModifiedExpected = 0;
	if (obj != null)
	    lastModifiedExpected = ((Long) obj).longValue();

	return isModified(fileName, lastModifiedExpected);
    }

    /**
     * Checks to see if the file has been modified recently
     * 
     * @param fileName
     *            name of the file to check
     * @param lastModifiedExpected
     *            the time in the past to check the file
     * @return true if the file has been modified
     */
    public static boolean isModified(String fileName, long lastModifiedExpected) {

	boolean result = false;
	File file = new File(fileName);
	long time = file.lastModified();
	// The exists check keeps a missing file from counting as modified. The new time is stored only
	// when it is newer, so a second call with the file unchanged returns false.
	if (file.exists() && (time > lastModifiedExpected)) {
	    result = true;
	    modificationTimes.put(fileName, new Long(time));
	}
	return result;
    }

    /**
     * 
     * Cheks to see if the file has been modified since the check time
     * 
     * @param fileName1
     *            one file name
     * @param fileName2
     *            the other file's name
     * @return true if the first file has been modified since the second file
     */
    public static boolean isModified(String fileName1, String fileName2) {
	boolean result = false;
	File file = new File(fileName1);
	File check_file = new File(fileName2);

	// A missing second file counts as older than any existing first file.
	if ((file.exists()) && ((!check_file.exists()) || file.lastModified() > check_file.lastModified())) {
	    result = true;
	}
	return result;
    }
}
