/*
 * Contract for a periodically run task: init, tick and exit hooks plus a tick interval.
 */
package com.bs.portlet;

public interface Ticklet extends Executable {
  public void OnExit();
  public void OnInit() throws Exception;
  public void OnTick();
  public String getInfo();
  public int getInterval();
  public boolean isInitial();
  public void setInterval(int interval);
}
