/*
 * LoggerInf backed by log4j: each instance wraps a named log4j logger and, when constructed,
 * reconfigures log4j from a properties file chosen by getCfg. Each level maps directly to the
 * log4j priority of the same name.
 */
package com.bs.portlet;

import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;

public class Logger4 implements LoggerInf {
	public final static String VN = "logger.properties";
	public final static String VN2= "logger";

	private static String cfgName = null;
	private org.apache.log4j.Logger logger = null;

	public Logger4(String clazz)
	{
		init(clazz, null);
	}

	public Logger4(String clazz, String cfgName)
	{
		init(clazz, cfgName);
	}

	private void init(String clazz, String cfg)
	{
         // cfgName is static, so this replaces the choice for every instance; the one-argument
         // constructor passes null, which makes getCfg search again.
         cfgName = cfg;
		 String cfgFile = getCfg();
         logger = org.apache.log4j.Logger.getLogger(clazz);
		 // Reloads the whole log4j configuration on every construction, not just this logger's
		 // settings.
		 PropertyConfigurator.configure(cfgFile);
	}

	public static void configure(String cfgFile) {
		PropertyConfigurator.configure(cfgFile);
	}

	public void debug(String msg) {
		 logger.log(Priority.DEBUG, msg);
	}

	public void err(String msg) {
		 logger.log(Priority.ERROR, msg);
	}

	/**
	 * Lookup order is the explicit name, then system property logger plus .properties (e.g.
	 * -Dlogger=app gives app.properties), then system property logger.properties, then
	 * log4j.properties.
	 */
	public static String getCfg() {
		if(cfgName == null) {
            String sysCfg;
            if((sysCfg = System.getProperty(VN2)) != null) {
                cfgName = sysCfg+".properties";
            } else {
            	cfgName = null;
            }
		}
		if(cfgName == null) {
			cfgName = System.getProperty(VN);
        }
		if(cfgName == null)
			cfgName = "log4j.properties";
		return cfgName;
	}

	public void info(String msg) {
		 logger.log(Priority.INFO ,    msg);
	}

	public static void main(String[] args) {
		Logger4 l4 = new Logger4("Log4jTest", "log4j.properties");
		l4.debug("main");
	}

	public void warn(String msg) {
		 logger.log(Priority.WARN, msg);
	}
}
