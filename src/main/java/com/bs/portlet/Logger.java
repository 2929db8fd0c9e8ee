/*
 * Static logging facade that forwards every call to one shared LoggerInf, created lazily as a
 * Logger4 named Logger on the first call.
 */
package com.bs.portlet;

public class Logger {
    private static LoggerInf instance = null;

    private Logger() {
    }

    public static void debug(String msg) {
          getInstance().debug(msg);
    }

    public static void err(String msg) {
          getInstance().err(msg);
    }

	public static LoggerInf getInstance()
	{
        if(instance == null) {
        	// Creating the Logger4 also reconfigures log4j from the properties file it resolves.
        	instance = new Logger4("Logger");
        }
        return instance;
	}

    public static void info(String msg) {
    	getInstance().info(msg);
    }

    public static void warn(String msg) {
          getInstance().warn(msg);
    }
}
