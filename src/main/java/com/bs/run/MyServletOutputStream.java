/*
 * Adapts a PortletSocket's data output stream to the servlet output API: each write sends one byte
 * to the socket's stream, and flush forwards to that stream's flush.
 */
package com.bs.run;

import com.bs.portlet.PortletSocket;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class MyServletOutputStream extends ServletOutputStream{
  private PortletSocket socket = null;
  public MyServletOutputStream(PortletSocket _socket) {
    socket = _socket;
  }

  public void write(int byteValue) throws IOException{
    socket.getDataOutputStream().write(byteValue);
  }

  public void flush() throws IOException{
    socket.getDataOutputStream().flush();
  }
}
