/*
 * Scheduled task whose tick only logs an info line with the inherited interval in seconds, using a
 * static logger that the constructor creates.
 */
package com.bs.run;

import com.bs.portlet.TickletGeneric;
import com.bs.utils.UtilLog;

public class TickletShow extends TickletGeneric 
{
	private static UtilLog logger = null;
	
	/** 构造函数 */
	public TickletShow() 
	{
		logger = new UtilLog("TickletShow");
	}

	/** 初始化 */
	public void OnInit() throws Exception 
	{
	}

	/** 定时调度 */
	public void OnTick() 
	{
		logger.info("OnTick()...INFO /" + interval + " s");
	}

}
