/*
 * Extends Executable with setData, which hands over a byte buffer and its valid length, and with
 * getInfo, which returns a descriptive string.
 */
package com.bs.portlet;

public interface Datalet extends Executable {
    public abstract String getInfo  ();
    public abstract void   setData  (byte[] data, int len);
}
