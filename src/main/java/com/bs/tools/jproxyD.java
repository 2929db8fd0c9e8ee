/*
 * Relays TCP traffic from a local listening port to one fixed host and port, and when started with
 * a fourth argument "debug" also logs each forwarded chunk. main parses the arguments, opens the
 * listener, and for each accepted client opens a connection to the target and starts two PThread
 * instances, one per direction. Each thread reads up to 1024 bytes, writes them to the other
 * socket, then logs the byte count under a shared lock. When either direction ends, its thread
 * closes both sockets, which ends the partner thread as well.
 */
package com.bs.tools;

import com.bs.utils.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
jproxy 修改版：debug 模式下输出转发的数据.
*/


public class jproxyD {

  /**
   * Seconds passed to setSoTimeout on both sockets; 0 means reads block with no time limit.
   */
  private static int timeout = 0;
  /**
   * Shared by every PThread of every pair, so a byte-count line and its debug line stay together;
   * other log calls do not take it.
   */
  private static Object lock = new Object();
  /**
   * Set once in main, before any thread starts, only when the fourth argument equals "debug"
   * exactly; "DEBUG" leaves it off.
   */
  private static boolean debug = false;

  private static String timestamp() {
    String stamp = null;
    try {
      SimpleDateFormat format = new SimpleDateFormat("[HH:mm:ss.SSS] ");
      stamp = format.format(new Date());
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return stamp;
  }

  private static void sleep(int t) {
    try {
      Thread.sleep(t);
    } catch (Exception e) {
    }
  }

  /**
   * 打印到控制台
   *
   * @param s
   */
  private static void log(String s) {
    System.out.println(timestamp() + s);
  }

  /**
   * 关闭服务
   *
   * @param server
   */
  private static void closeServer(ServerSocket server) {
    if (server != null) {
      try {
        server.close();
        log(server.toString() + "...closed");
      } catch (Exception ecs) {
        log("Exception: " + ecs);
      }
    }
  }

  /**
   * Endpoint label of the form " <remote ip>:<remote port>/L:<local port>".
   */
  private static String describe(Socket socket) {
    StringBuffer sb = new StringBuffer();
    sb.append(" ").append(socket.getInetAddress().getHostAddress());
    sb.append(":").append(socket.getPort());
    sb.append("/L:").append(socket.getLocalPort());
    return sb.toString();
  }

  /**
   * Flushes the stream if one is given and waits 200 ms before closing the socket; failures are
   * logged and swallowed.
   */
  private static void closeSocket(Socket socket, OutputStream out) {
    if (out != null) {
      try {
        out.flush();
        sleep(200);
      } catch (Exception e) {
        log("Exception: " + e);
      }
    }
    if (socket != null) {
      try {
        socket.close();
      } catch (Exception ecs) {
        log("Exception: " + ecs);
      }
    }
  }

  public static void main(String args[]) {
    int inPort = 7777;
    String outHost = "localhost";
    int outPort = 7;
    ServerSocket server = null;
    Socket client = null;
    Socket serverSocket = null;
    // Returns before any socket is opened, so the listener is bound only when host and ports were
    // supplied.
    if (args.length < 3) {
      log("Usage: java jproxyD <inPort> <toHost> <toPort> <debug>");
      return;
    } else {
      inPort = Integer.parseInt(args[0]);
      outHost = args[1];
      outPort = Integer.parseInt(args[2]);
    }
    if (args.length > 3 && args[3].equals("debug")) {
      debug = true;
    }
    try {
      log("---------------------------------------------------");
      server = new ServerSocket(inPort);
      log("@comment   com.bs.tools.jproxyD 点到点的TCP定向代理");
      log("@build     2005-2-22 10:34");
      log("@v1.0.0618 Coded from Dev One (dev1@mail.example)");
      log("@v1.3.1216 Improved By Dev Two (dev2@mail.example)");
      log("Proxy(" + inPort + ") to " + outHost + ":" + outPort);
      log("---------------------------------------------------");
    } catch (Exception ex) {
      ex.printStackTrace();
      log("---------------------------------------------------");
      return;
    }
    try {
      while (true) {
        try {
          //不断的接收客户机的请求
          client = server.accept();
          log("Accept(" + inPort + ") <<" + describe(client));
          //设置等待时间
          client.setSoTimeout(timeout * 1000);
        } catch (Exception ex) {
          ex.printStackTrace();
          break;
        }
        try {
          log("Connect(" + outHost + ":" + outPort + ")......");
          //连接服务器
          serverSocket = new Socket(outHost, outPort);
          serverSocket.setSoTimeout(timeout * 1000);
        } catch (Exception ex) {
          // A failed outbound connect drops only this client; the loop returns to accept.
          log("Exception: " + ex);
          closeSocket(client, null);
          continue;
        }
        //代理进程
        new PThread(client, serverSocket, "C").start();
        new PThread(serverSocket, client, "S").start();
      }
    } catch (Exception ecs) {
      log("Exception: " + ecs);
    } finally {
      // Only the most recently assigned pair is closed here, since the variables are reused each
      // iteration.
      closeSocket(serverSocket, null);
      closeSocket(client, null);
      closeServer(server);
      log("END");
    }
  }

  /**
   * 代理进程
   */
  public static class PThread extends Thread {
    /**
     * Consecutive reads returning no data; end of stream gives -1 on each call, so three calls
     * after the peer closes end the loop.
     */
    private int idleCount = 0;
    private String label = null;
    private Socket from = null;
    private Socket to = null;
    private InputStream in = null;
    private OutputStream out = null;
    private byte[] buffer = new byte[1024];

    /**
     * 构造函数
     *
     * @param from Socket
     * @param to Socket
     * @param label String
     */
    public PThread(Socket from, Socket to, String label) {
      this.from = from;
      this.to = to;
      this.label = label;
    }

    /**
     * 读取数据
     *
     * @param in InputStream
     * @param bytes byte[]
     * @return int
     * @throws Exception ecs
     */
    private int read(InputStream in, byte[] bytes) throws Exception {
      int rc = 0;
      try {
        rc = in.read(bytes);
      } catch (SocketException e) {
        log(this.getName() + describe(this.from) + "..." + e.getMessage());
        throw e;
      }
      return rc;
    }

    /**
     *  写数据
     *
     * @param out OutputStream
     * @param bytes byte[]
     * @param length int
     * @throws Exception ecs
     */
    private void write(OutputStream out, byte[] bytes, int length) throws
        Exception {
      try {
        out.write(bytes, 0, length); //写
      } catch (SocketException e) {
        log(this.getName() + describe(this.to) + "..." + e.getMessage());
        throw e;
      }
    }

    /**
     * 执行
     */
    public void run() {
      try {
        this.in = this.from.getInputStream();
        this.out = this.to.getOutputStream();
        // Data is written before anything is logged, so logging, including the lock wait, never
        // holds back the first write of a chunk.
        while (this.idleCount < 3) {
          int rc = this.read(this.in, this.buffer); //读
          if (rc > 0) {
            this.idleCount = 0;
            this.write(this.out, this.buffer, rc); //写
            synchronized (lock) {
              log(this.label + describe(this.from) + " >>" +
                  describe(this.to) + " / " + rc + " B");
              // buffer and rc go to Util.px0 before this thread's next read refills the buffer, so
              // the logged text comes from the chunk just written.
              if (debug) {
                log("调试 " + Util.px0(buffer, rc));
              }
            }
          } else {
            this.idleCount++;
          }
        }
      } catch (SocketTimeoutException e) {
        log(this.getName() + describe(this.from) + "...timeout" + " " + timeout);
      } catch (SocketException e) {
        //Socket closed
      } catch (Exception ecs) {
        ecs.printStackTrace();
        log(this.getName() + describe(this.from) + "..." + ecs.getMessage());
      } finally {
        // Closing both sockets makes the opposite thread's read throw SocketException, which it
        // catches silently.
        closeSocket(this.from, null);
        closeSocket(this.to, this.out);
      }
      log(this.getName() + describe(this.from) + "...Stoped");
    }

    /**
     * 写流停止
     */
    public void setStop() {
      // Any value of 3 or more ends the loop, but only after the read in progress returns.
      this.idleCount = 99;
    }
  }
}
