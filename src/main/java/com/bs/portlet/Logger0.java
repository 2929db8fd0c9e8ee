/*
 * Console LoggerInf: each level prints a Util.sTimeMSec timestamp and a level tag to standard
 * output, while append writes a line to a file. The constructor ignores its name argument, and the
 * file name is static, so setLog affects every instance.
 */
package com.bs.portlet;

import com.bs.utils.Util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class Logger0 implements LoggerInf {
    private static String logFile = "logger.txt";

    public Logger0(String clazz)
    {
    }

    public void append(String msg)
    {
        try {
            // The file is opened in append mode and closed again for every message, so nothing
            // stays open between calls; a write error is printed and the message is dropped.
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
            pw.println(msg);
            pw.flush();
            pw.close();
        } catch(IOException ce) {
            ce.printStackTrace();
        }
    }

    public void debug(String msg) {
          System.out.println(Util.sTimeMSec()+"Debug : "+msg);
    }

    public void err(String msg) {
          System.out.println(Util.sTimeMSec()+"Error : "+msg);
    }

    public void info(String msg) {
          System.out.println(Util.sTimeMSec()+"Infor : "+msg);
    }

    public static void main(String[] args) {
        Logger0 log = new Logger0("Logger0");
        log.debug("main");
        log.append("Logger...");
        log.append("Logger..fdsfdsf.");
    }

    public static void setLog(String logFn) { logFile = logFn; }

    public void warn(String msg) {
          System.out.println(Util.sTimeMSec()+"Warn  : "+msg);
    }
}
