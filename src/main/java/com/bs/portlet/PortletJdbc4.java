package com.bs.portlet;

/**
 * PortletJdbc over a connection borrowed from the PortletJdbc5Broker pool; close() pushes it back.
 */
public class PortletJdbc4 extends PortletJdbc
{
    public PortletJdbc4()
    {
        super(PortletJdbc5Broker.getInstance().pop());
    }

    public void close()
    {
        if (conn != null)
            PortletJdbc5Broker.getInstance().push(conn);
        conn = null;
    }
}
