package com.bs.portlet;

import java.net.DatagramPacket;

/**
 * PortletDatagram ...
 * <br>
 * Describes a datagram packet for the log.
 */
public class PortletDatagram {

    /**
     * One line: "PD[peer address:port/len]".
     */
    public static String toString(DatagramPacket packet)
    {
        StringBuffer buf = new StringBuffer();
        buf.append("PD").append("[").append(packet.getAddress().getHostAddress());
        buf.append(":").append(packet.getPort());
        buf.append("/").append(packet.getLength());
        buf.append("]");
        return buf.toString();
    }
}
