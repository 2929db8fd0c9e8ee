/*
 * Test linklet that trades lines over its socket: OnConnect reads and prints two lines, and each
 * OnRead writes a numbered greeting, reads one command line and returns it as the read result.
 * OnWrite passes messages through unchanged. The counters and logger are static, so all instances
 * share them and each new instance replaces the logger.
 */
package com.bs.run;

import com.bs.portlet.LinkletException;
import com.bs.portlet.LinkletGeneric;
import com.bs.utils.Util;
import com.bs.utils.UtilLog;

import java.io.BufferedReader;

public class LinkletEcho extends LinkletGeneric{
  private static UtilLog log = null;
  private static int readCount = 0;
  private static int closedCount = 0;

  public LinkletEcho() {
    super();
    log = new UtilLog("LinkletEcho");
  }

  public void OnClose() throws Exception {
    log.debug("LinkletEcho.OnClose().....Logout");
  }

  public void OnConnect() throws Exception {

    log.debug("LinkletEcho.OnConnect()...Login");

    BufferedReader reader = _sock.getReader();

    String str1 = reader.readLine();
    String str2 = reader.readLine();

    System.out.println("LinkletEcho: " + str1);
    System.out.println("LinkletEcho: " + str2);
  }

  public void OnDestory() {
    log.debug("LinkletEcho.OnDestory()...");
  }

  public void OnInit() {
    log.debug("LinkletEcho.OnInit()......");
  }

  public byte[] OnRead() throws Exception {
    readCount++;
    String str = "Hello#" + readCount + "\r\n";
    byte[] buff = str.getBytes();

    doWriting(buff);

    // A null socket or an end-of-stream readLine both count as a close and end the read with a
    // LinkletException.
    if (_sock== null) {
      closedCount ++;
      throw new LinkletException("_sock==null CLOSED");
    }
    Util.sleepSec(1);
    BufferedReader reader = _sock.getReader();
    String command = reader.readLine();
    if (command == null) {
      closedCount ++;
      throw new LinkletException("readLine()==null CLOSED");
    }

    log.debug("LinkletEcho.OnRead()......" + command);
    Util.sleepSec(1);

    //test closing
    if (readCount % 5 == 0)
      doClosing();
    // On every fifth call, for example when readCount reaches 5 or 10, doClosing has run before
    // the command is still returned.
    return command.getBytes();
  }

  public byte[] OnWrite(byte[] msg) throws LinkletException{
    log.debug("LinkletEcho.OnWrite()....." + msg.length);
    return msg;
  }

  public String getInfo() {
    return "v1.0.0915, author@mail.example";
  }
}
