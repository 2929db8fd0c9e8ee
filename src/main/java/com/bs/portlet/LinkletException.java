/*
 * Checked exception that keeps its text in its own field and returns it from toString; getMessage
 * stays null because super receives no message.
 */
package com.bs.portlet;

public class LinkletException extends Exception {
    private static final long serialVersionUID = -7892624907842900503L;

    private String m_msg = null;

    public LinkletException(String msg)
    {
        super();
        m_msg = msg;
    }

    public String toString()
    {
        return m_msg;
    }
}
