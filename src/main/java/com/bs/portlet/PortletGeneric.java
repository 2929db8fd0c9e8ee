/*
 * Abstract subclass of SockletGeneric that adds no members of its own.
 */
package com.bs.portlet;

public abstract class PortletGeneric extends SockletGeneric {
}
