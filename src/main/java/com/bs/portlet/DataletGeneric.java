package com.bs.portlet;

import com.bs.utils.UtilLog;

public abstract class DataletGeneric implements Datalet {
    private static UtilLog log  = null;

    private byte[]         data = null;
    private int            len  = 0;

    public DataletGeneric() {
        if(log == null) log = new UtilLog("DataletGeneric");
    }

    /**
     * Runs service on whatever setData stored last; an exception is printed here and passed on to
     * the caller.
     */
    public void execute() throws Exception {
        try {
		    service(data, len);
        } catch(Exception ce) {
            ce.printStackTrace();
            throw ce;
        }
    }

    public String getInfo() { return "Datalet/1.0"; }
    public abstract void service(byte[] data, int len) throws Exception;

    public void setData(byte[] data, int len) {
        // Stores the array reference and length as given; the length is not checked against the
        // array.
        this.data = data; this.len = len;
    }
}
