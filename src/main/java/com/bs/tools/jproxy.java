/*
 * Forwards TCP connections accepted on a local port to one fixed host and port, logging each step
 * with a millisecond timestamp. main opens the listener and loops: each accepted client gets a new
 * outbound socket, and two ProxyThread instances each copy bytes one way, labelled C for client to
 * target and S for target to client. A thread that finishes closes both sockets of its pair, so
 * the other thread's blocked read fails and it ends too. The loop stops only when accept throws.
 */
package com.bs.tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class jproxy {

  /**
   * Read timeout in seconds for both sockets of every pair; at 0, setSoTimeout(0) lets reads wait
   * without limit.
   */
  private static int timeout = 0;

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
   * Produces " <remote ip>:<remote port>/L:<local port>", the endpoint label used in
   * per-connection log lines.
   */
  private static String describe(Socket socket) {
    StringBuffer sb = new StringBuffer();
    sb.append(" ").append(socket.getInetAddress().getHostAddress());
    sb.append(":").append(socket.getPort());
    sb.append("/L:").append(socket.getLocalPort());
    return sb.toString();
  }

  /**
   * A given stream is flushed, then a 200 ms pause precedes the close; errors are only logged, so
   * cleanup in finally blocks continues.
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
    // With fewer than three arguments only the usage line is logged, and the defaults above
    // (listen on 7777, forward to localhost:7) are used.
    if (args.length < 3) {
      log("Usage: java jproxy <inPort> <toHost> <toPort>");
    } else {
      inPort = Integer.parseInt(args[0]);
      outHost = args[1];
      outPort = Integer.parseInt(args[2]);
    }
    try {
      log("---------------------------------------------------");
      server = new ServerSocket(inPort);
      log("@comment   com.bs.tools.jproxy 点到点的TCP定向代理");
      log("@build     2003-11-12 15:49");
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
          // client and serverSocket are overwritten each iteration, so the finally block below
          // reaches only the latest pair; earlier pairs are closed by their threads.
          client = server.accept();
          log("Accept(" + inPort + ") <<" + describe(client));
          client.setSoTimeout(timeout * 1000);
        } catch (Exception ex) {
          ex.printStackTrace();
          break;
        }
        try {
          log("Connect(" + outHost + ":" + outPort + ")......");
          serverSocket = new Socket(outHost, outPort);
          serverSocket.setSoTimeout(timeout * 1000);
        } catch (Exception ex) {
          log("Exception: " + ex);
          closeSocket(client, null);
          continue;
        }
        // 两个代理
        new ProxyThread(client, serverSocket, "C").start();
        new ProxyThread(serverSocket, client, "S").start();
      }
    } catch (Exception ecs) {
      log("Exception: " + ecs);
    } finally {
      closeSocket(serverSocket, null);
      closeSocket(client, null);
      closeServer(server);
      log("END");
    }
  }

  /**
   * 代理线程
   */
  public static class ProxyThread extends Thread {
    /**
     * Counts consecutive reads that brought no data; at end of stream read returns -1 each call,
     * so a closed peer ends the loop after three reads.
     */
    private int idleCount = 0;
    private String label = null;
    private Socket from = null;
    private Socket to = null;
    private InputStream in = null;
    private OutputStream out = null;
    private byte[] buffer = new byte[1024];

    public ProxyThread(Socket from, Socket to, String label) {
      this.from = from;
      this.to = to;
      this.label = label;
    }

    /**
     * Logs a SocketException with the source endpoint and rethrows it, leaving run's handlers to
     * end the thread.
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

    private void write(OutputStream out, byte[] bytes, int length)
        throws Exception {
      try {
        out.write(bytes, 0, length);
      } catch (SocketException e) {
        log(this.getName() + describe(this.to) + "..." + e.getMessage());
        throw e;
      }
    }

    public void run() {
      try {
        this.in = this.from.getInputStream();
        this.out = this.to.getOutputStream();
        while (this.idleCount < 3) {
          int rc = this.read(this.in, this.buffer);//- read
          if (rc > 0) {
            this.idleCount = 0;
            this.write(this.out, this.buffer, rc);//- write
            log(this.label + describe(this.from) + " >>" + describe(this.to)
                + " / " + rc + " B");
          } else {
            this.idleCount++;
          }
        }
      } catch (SocketTimeoutException e) {
        // Reached only when timeout is above 0 and a read waited longer than that.
        log(this.getName() + describe(this.from) + "...timeout" + " " + timeout);
      } catch (SocketException e) {
        //Socket closed
      } catch (Exception ecs) {
        ecs.printStackTrace();
        log(this.getName() + describe(this.from) + "..." + ecs.getMessage());
      } finally {
        // Closing both sockets here also wakes the opposite-direction thread, whose read then
        // throws SocketException and exits without logging it.
        closeSocket(this.from, null);
        closeSocket(this.to, this.out);
      }
      log(this.getName() + describe(this.from) + "...Stoped");
    }

    /**
     * Raising idleCount past 3 stops the loop at its next check, which comes only after the
     * current blocking read returns.
     */
    public void setStop() {
      this.idleCount = 99;
    }
  }
}
