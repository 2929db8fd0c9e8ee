package com.bs.tools;

/** A small bean for BeanDumper and DisplayMethods. */
public class SampleBean
{
	private int size;
	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }
	public void addActionListener(java.awt.event.ActionListener l) { }
	public void removeActionListener(java.awt.event.ActionListener l) { }
}
