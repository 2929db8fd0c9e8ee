/*
 * Launch entry point that passes its arguments to PortletRunner10.main unchanged.
 */
package com.bs.portlet;

public class Main {
    public Main() { }

    public static void main(String[] args) {
        PortletRunner10.main(args);
    }
}
