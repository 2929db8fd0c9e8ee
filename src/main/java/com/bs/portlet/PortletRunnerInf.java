/*
 * Single entry point that starts a runner from a bundle name.
 */
package com.bs.portlet;

public interface PortletRunnerInf {
    public void MultiThreadRunner(String propertyName) throws Exception;
}
