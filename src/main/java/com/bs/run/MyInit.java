/*
 * Init hook that logs each lifecycle step; OnConf reads the OnInit.test key, converts it with
 * Util.toChinese and logs it at info level.
 */
package com.bs.run;

import com.bs.portlet.InitInf;
import com.bs.utils.Util;
import com.bs.utils.UtilLog;

import java.util.ResourceBundle;

public class MyInit implements InitInf {
  private static UtilLog log = null;
  public MyInit() {
    log = new UtilLog("MyInit");
  }

  public void OnConf(ResourceBundle res) {
    // ResourceBundle.getString throws MissingResourceException when the key is absent.
    String s = res.getString("OnInit.test");
    String chinese = Util.toChinese(s);
    log.debug("OnConf()...OK");
    log.info(chinese);
  }

  public void OnExit() {
    log.debug("MyInit.OnExit()...");
  }

  public void OnInit() {
    log.debug("OnInit()...Ok");
  }

  /**
   * Logs its message once a second until an exception ends the loop, using the static log the
   * MyInit constructor sets.
   */
  static class MyThread extends Thread {
    private final MyInit owner;
    String message = null;
    MyThread(MyInit o, String msg) {
      owner = o;
      message = msg;
    }
    public void run() {
      try {
        for (;;) {
          log.debug("MyThread.run()...while..." + message);
          Util.sleepSec(1);
        }
      }
      catch (Exception err) {
        // any failure ends the loop
      }
    }
  }
}
