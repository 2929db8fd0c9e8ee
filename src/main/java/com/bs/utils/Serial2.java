package com.bs.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

/**
 * 按照序列号文件来取号，超过最大值时下一个从1重新开始。
 * 没有文件锁，所以必须保证只有一个进程改这个文件。
 * 
 * 改成每个号段申请100个，这样就仍然保证在重启时启动快，在单进程内部创建
 */
public class Serial2 implements SerialInf
{
	// 序列号文件名
	String fileName = null;
	// 备份序列号文件路径
	String backDir = null;
	// 备份序列号文件名
	String backFile = null;
	// 最大值
	int maxValue = 99999999;
	// 当前值
	int cache = 0;
	// BEGIN ---------- 某种程度上限定只能有一个序列号文件类 ---
    // 日志
    private static UtilLog log = new UtilLog("Serial2");
    // 注册表
    private static Map registry = new Hashtable();
    // END ---------- 某种程度上限定---------
	
	/**
	 * constructor
	 * @param fileName		序列号文件名，启动时可以读取该序列号文件
	 */
	public Serial2(String fileName)
	{
		this.fileName = fileName;
		this.maxValue = 99999999;
		this.register(fileName);
	}

	/**
	 * constructor
	 * @param fileName		序列号文件名，启动时可以读取该序列号文件
	 * @param maxValue		最大的序列号
	 */
	public Serial2(String fileName, int maxValue)
	{
		this.fileName = fileName;
		this.maxValue = maxValue;
		this.register(fileName);
	}
	
	/**
     * 注册存放，同一个文件重复生成对象时报警
     */
    private void register(String fileName)
    {
        Object got = registry.put(fileName, this);
        if (got != null)
            log.err("严重警告，序列号"+fileName+"不唯一，已多次初始化！");
    }

	/**
	 * create a new serial number
	 * @param	seed		种子
	 */
	public synchronized void create(int seed) throws IOException
	{
		// save this seed to file
		saveInt(seed);
		log.debug("create()..." + seed);
	}
	
	/**
	 * 得到下一个序列号
	 * @return		序列号
	 */
	public synchronized int getInt() throws IOException
	{
		// The file is read only while cache is not positive. A missing file gives 1, so the first
		// number is then 2.
		if (cache <= 0)
		    this.cache = peek();
		
		// 号段末尾为5时，提前把下一号段的起点写入文件
		if (cache%100 == 5)
		{
			// The next block start is written before incrementing: at 105 the file gets 205 and
			// 106 is returned. After a restart, cache loads 205, the file gets 305 and 206 is
			// returned, so any unused numbers up to 205 are skipped.
			create(cache+100);
		}
		
		// 当前值加1
		cache ++;

		// 取值范围
		if (cache > maxValue)
			cache = 1;
		
		return cache;
	}
	
	/**
	 * 取序列号，最大不能超过20亿
	 */
	public String getStr() throws IOException
	{
	    int got = this.getInt();
		return Integer.toString(got);
	}
	
	/**
	 * 获得序列号
	 * @param width		序列号的长度，如15就能生成15位的序列号
	 * @return		返回一个字符串类型的序列号
	 */
	public String getStr(int width) throws IOException
	{
	    int got = this.getInt();
		return coder.zeroInt(got, width);
	}
	
	/**
	 * 取序列号，12位长度的序列号由当前的系统时间的秒部分(9)和自增序号(3)
	 */
	public String getStr12() throws IOException
	{
		String col1 = coder.zeroInt((int) (System.currentTimeMillis()/1000)%1000000000, 9);
		String col2 = coder.zeroInt(this.getInt() % 1000, 3);
		return col1 + col2;
	}
	
	/**
	 * 取序列号，6位系统时间秒部分加2位自增序号
	 */
	public String getStr8() throws IOException
	{
		// 从当前时间的秒块中提取6位
		String col1 = coder.zeroInt((int) (System.currentTimeMillis()/1000)%1000000, 6);
		String col2 = coder.zeroInt(this.getInt() % 100, 2);
		return col1 + col2;
	}

	// ==== file operation ======
	
	/**
	 * load serial from file
	 * @return		返回一个整数
	 */
    protected int loadInt() throws IOException
    {
    	DataInputStream o = null;
        int got;
        
        /*
         * 检查文件是否存在，如果不存在就返回1
         */
        File f = new File(this.fileName);
        if (!f.exists()) 
        {
        	log.warn(this.fileName + " not EXISTS...return 1");
        	// A missing file counts as 1; a file that exists but cannot be read is an error, so
        	// numbers already handed out are not handed out again.
        	return 1;
        }
        
        /*
         * 可以打开.进行读操作
         */
        try
        {
        	o = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
            got = o.readInt();
        } catch (IOException ex)
        {
        	log.warn("loadInt() " + ex);
            throw ex;
        } finally
        {
            if (o != null)
                try { o.close();
                } catch (IOException e) {}
        }
        return got;
    }

    public static void main(String[] args) throws Exception
    {
    	// 序列号文件
    	Serial2 snoId = new Serial2("Serial.id", 99999999);
    	// 取106次序号
    	for (int i = 0; i < 106; i++)
    	{
		    System.out.println("Serial.getStr()..." + snoId.getStr(9));
    	}
    }
	
	/**
	 * 查看当前的序列号
	 * @return		返回查看到的序列号
	 */
	public synchronized int peek() throws IOException
	{
		// After the first write-ahead the file holds the next block start, ahead of the numbers
		// already handed out.
		int got = loadInt();
		log.debug("peek()..." + got);
		return got;
	}

	/**
	 * save serial to file
	 */
	protected void saveInt(int i) throws IOException
	{
		DataOutputStream o = null;

		try
		{
			// A write failure is passed on, so getInt() hands out no number from an unsaved block.
			o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
			o.writeInt(i);
		} catch (IOException ex)
		{
			log.warn("saveInt() " + ex);
			throw ex;
		} finally
		{
			if (o != null)
				try
				{ o.close();
				} catch (IOException e) {}
		}
	}
}
