/*
 * Hot-reloads configuration on each scheduled tick. OnTick runs four static updaters in a fixed
 * order: runner settings, logger config, the names table, then the class list. The first three act
 * only when UtilFile.isModified reports their file changed, while doUpdateClasses reloads its
 * listed classes every tick. OnInit fills in default system properties for the bundle and logger
 * file names and sets the initial flag. The names table is a Properties object stored in
 * PortletContext, refilled in place and read back through getCtxProperty and getCtxPropertyInt.
 */
package com.bs.run;

import com.bs.portlet.InitInf;
import com.bs.portlet.Logger4;
import com.bs.portlet.PortletClass;
import com.bs.portlet.PortletContext;
import com.bs.portlet.TickletGeneric;
import com.bs.utils.Util;
import com.bs.utils.UtilFile;
import com.bs.utils.UtilLog;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.ResourceBundle;

public class TickletUpdate extends TickletGeneric
{
	/**
	 * Name of the system property that holds the base name of the class-list bundle; OnInit
	 * defaults it to "update".
	 */
	public final static String VN = "update.properties";
	/**
	 * Created when the class loads, so the constructor's null check only matters if something
	 * clears it.
	 */
	private static UtilLog logger = new UtilLog("TickletUpdate");
	private static int tickCount = 1;
	/**
	 * Set by OnInit and reported by isInitial.
	 */
	private static boolean initial = false;

	public TickletUpdate()
	{
		if (logger == null)
			logger = new UtilLog("TickletUpdate");
	}
	/** 初始化属性变量 */
	public void OnInit() throws Exception 
	{
		// Only absent properties are set, so values already supplied at startup are kept.
		if (System.getProperty(VN) == null)
			System.setProperty(VN, "update");
		if (System.getProperty("logger.properties") == null)
			System.setProperty("logger.properties", Logger4.getCfg());
		initial = true;
	}
	/** 定时调度 */
	public void OnTick() 
	{
		// Keeps the counter within 1..1000: at 1000 it resets to 0 and the increment below makes
		// it 1.
		if (tickCount == 1000)
			tickCount = 0;
		tickCount++;
		try
		{
			// The order is runner config, then logger config, then the names table, then the
			// classes; an exception in one skips the rest for this tick.
			doUpdateRunner();
			doUpdateLogger();
			doUpdateNamesMap();
			doUpdateClasses();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Runs even when an updater threw, because the catch above swallows the exception.
		Util.gc();
	}
	/** 更新类资源 */
	public static void doUpdateClasses()
	{
		String key = System.getProperty(VN);
		if (key == null)
			key = "update";
		ResourceBundle msgs = null;
		String fn = key + ".properties";
		// A changed bundle file is read again through PortletClass.getBundle; otherwise
		// ResourceBundle.getBundle is used, which may serve its cached copy.
		if (UtilFile.isModified(fn))
		{
			logger.debug("更新：" + fn);
			msgs = PortletClass.getBundle(key);
		}
		else
			msgs = ResourceBundle.getBundle(key);
		// update.n gives the entry count; with update.n=2 the classes named by update.0 and
		// update.1 are loaded. A missing or non-numeric update.n throws out to OnTick.
		int n = Integer.parseInt(msgs.getString("update.n"));
		String val = null;
		for (int i = 0; i < n; i++)
		{
			val = msgs.getString("update." + i);
			// Exceptions and Errors for one class are both logged, so a class that fails to load
			// does not stop the remaining entries.
			try
			{
				PortletClass.forName(val);
				logger.debug(val + "...OK");
			}
			catch (Exception e)
			{
				logger.warn(e.toString());
			}
			catch (Error err)
			{
				logger.err(err.toString());
			}
		}
	}
	/** 更新日志配置 */
	public static void doUpdateLogger()
	{
		// The log config file name comes from Logger4.getCfg, defaulting to log4j.properties;
		// reconfiguration happens only after a change.
		String key = Logger4.getCfg();
		if (key == null)
			key = "log4j.properties";
		String fn = key;
		if (UtilFile.isModified(fn))
		{
			logger.debug("更新：" + fn);
			Logger4.configure(key);
		}
	}
	/** 更新对象资源名称表 */
	public static void doUpdateNamesMap()
	{
		String key = "rmi.name.file";
		// The file comes from system property rmi.name.file, default names.ini, and the same
		// property name is the context key. An empty value skips the update.
		String fn = System.getProperty(key, "names.ini");
		if (fn != null && fn.length() > 0)
			doUpdateProperties(fn, key);
	}
	/** 更新属性表文件 */
	public static void doUpdateProperties(String fn, String key)
	{
		Object obj = null;
		Properties svc = null;
		FileInputStream fis = null;
		if (UtilFile.isModified(fn))
		{
			logger.debug("更新：" + fn);
			// The first update creates the table and stores it in the context. Later updates
			// refill that same object, so callers holding it see the new entries.
			obj = PortletContext.getObj(key);
			if (obj == null)
			{
				svc = new Properties();
				PortletContext.setObj(key, svc);
			}
			else
				svc = (Properties) obj;
			try
			{
				fis = new FileInputStream(fn);
				// The file is loaded first; the table is refilled only when that succeeds.
				Properties loaded = new Properties();
				loaded.load(fis);
				svc.clear();
				svc.putAll(loaded);
				logger.info("更新：" + key + " = " + svc);
			}
			catch (Exception ex)
			{
				logger.warn(ex.toString());
				ex.printStackTrace();
			}
			finally
			{
				// Close failures are ignored so they cannot mask the load result.
				if (fis != null) try { fis.close(); } catch (Exception e) {}
			}
		}
	}
	/** 更新运行配置 */
	public static void doUpdateRunner()
	{
		// The runner bundle base name comes from system property runner.properties, default mfee.
		String key = System.getProperty("runner.properties");
		if (key == null)
			key = "mfee";
		PortletContext ctx = PortletContext.getInstance();
		InitInf runner = null;
		String fn = key + ".properties";
		if (UtilFile.isModified(fn))
		{
			runner = ctx.getRunner();
			logger.debug("更新：" + fn);
			// The reloaded bundle is handed to the runner's OnConf; a missing runner is only
			// logged.
			if (runner != null)
				runner.OnConf(PortletClass.getBundle(key));
			else
				logger.warn("getRunner()...NULL");
		}
	}
	/** 读取上下文属性表术值 */
	public static String getCtxProperty(String key, String name)
	{
		// Requires a Properties table already stored under key; if nothing is stored, svc is null
		// and the lookup throws NullPointerException.
		Properties svc = (Properties) PortletContext.getObj(key);
		return svc.getProperty(name);
	}
	/** 读取上下文属性表术值 */
	public static int getCtxPropertyInt(String key, String name)
	{
		Properties svc = (Properties) PortletContext.getObj(key);
		String val = svc.getProperty(name);
		// Throws NumberFormatException when the value is missing or not an integer.
		return Integer.parseInt(val);
	}
	public String getInfo()
	{
		// Fixed version and contact string reported for this ticklet.
		return "v1.7.1020, dev@mail.example";
	}
	public boolean isInitial()
	{
		return initial;
	}
}
