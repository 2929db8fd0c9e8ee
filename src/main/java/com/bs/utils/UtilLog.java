/*
 * Logs through a Logger4 built from the given flag and forwards each level unchanged; trace also
 * writes a throwable and each of its stack frames as error lines.
 */
package com.bs.utils;

import com.bs.portlet.Logger4;
import com.bs.portlet.LoggerInf;

public class UtilLog implements LoggerInf {
	private LoggerInf logger = null;
	
	public UtilLog(String flag) {
		logger=new Logger4(flag);
	}
	
	public void debug(String log) {
		logger.debug(log);
	}

	public void err(String log) {
		logger.err(log);
	}

	public void info(String log) {
		logger.info(log);
	}

	public void warn(String log) {
		logger.warn(log);
	}

	private void logException(Throwable e, String logPrefix, String msgPrefix) {
		this.err(logPrefix + msgPrefix + e.toString());
		StackTraceElement[] trace = e.getStackTrace();
		for ( int i=0; i < trace.length; i++ ) {
			this.err(logPrefix + " at " + trace[i].toString());
		}
	}
	
	/**
	 * Writes e under TRACE and then only its direct cause under CAUSE, so deeper causes are not
	 * logged; a null e writes nothing.
	 */
	public void trace(Throwable e, String logPrefix) {
		if( e == null ) return;
		logException(e,logPrefix,"TRACE ");
		e= e.getCause();
		if( e== null ) return;
		logException(e,logPrefix,"CAUSE ");
	}
	
}
