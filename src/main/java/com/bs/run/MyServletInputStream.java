/*
 * Adapts a PortletSocket's data input stream to the servlet input API, reading one byte per call
 * and -1 at end of stream.
 */
package com.bs.run;

import com.bs.portlet.PortletSocket;

import java.io.IOException;

import javax.servlet.ServletInputStream;

public class MyServletInputStream extends ServletInputStream{
  private PortletSocket socket = null;
  public MyServletInputStream(PortletSocket _socket) {
    socket = _socket;
  }

  public int read() throws IOException{
    return socket.getDataInputStream().read();
  }
}
