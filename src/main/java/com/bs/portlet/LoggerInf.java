/*
 * Four-level logging contract implemented by Logger0 and Logger4.
 */
package com.bs.portlet;

public interface LoggerInf {

	public void debug(String msg);
    public void err(String msg);
    public void info(String msg);
    public void warn(String msg);
}
