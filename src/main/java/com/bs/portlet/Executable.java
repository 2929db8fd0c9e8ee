/*
 * Single-method contract for an object that performs one unit of work that may throw.
 */
package com.bs.portlet;

public interface Executable {
    public abstract void execute() throws Exception;
}
