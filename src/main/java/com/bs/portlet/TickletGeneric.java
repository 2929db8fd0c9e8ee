package com.bs.portlet;

import com.bs.utils.UtilLog;

public abstract class TickletGeneric implements Ticklet {
  private static UtilLog log = null;
  protected static int MaxCount = 20;
  protected static boolean blnDisposed = false;

  protected int interval = 60;
  protected int intervalCount = 0;

  public TickletGeneric() {
    log = new UtilLog("TickletGeneric");
  }

  public void OnExit() {}	

  public void OnInit() throws Exception{}

  public abstract void OnTick();
  
  /**
   * Since isInitial() is false here, OnInit runs on every call unless a subclass overrides it.
   * Exceptions from OnInit propagate, while those from OnTick are only printed.
   */
  public void execute() throws Exception {
    if(!this.isInitial())
      OnInit();
    
    try {
      Thread.yield();
      
      // Interval 60 fires on calls 60, 120, and so on; a count already past a lowered interval
      // fires on the next call.
      if(++intervalCount < interval)
        return;
      
			/* reset the interval counter, also when OnTick throws */
      intervalCount = 0;			
      OnTick();	/* call the OnTick() method that the child class overrides */
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  public void finalize() {
    // The flag is static, so once set it skips OnExit for every ticklet.
    if(blnDisposed)
      return;
  
    log.debug("* " + getClass().getName());
    try {
      OnExit();
    } catch(Throwable t) {
      t.printStackTrace();
    }
  }

  public String getInfo() {
    return "Ticklet/1.3";
  }

  public int getInterval() {
    return interval;
  }

  public boolean isInitial() {
    return false;
  }
    
  public void setInterval(int interval) {
    this.interval = interval;
  }
}
