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
 */
public class Serial implements SerialInf
{
	// 序列号文件名
	String fileName = null;
	// 备份序列号文件路径
	String backDir = null;
	// 备份序列号文件名
	String backFile = null;
	// 最大值
	int maxValue = 99999999;
	// BEGIN ---------- 某种程度上限定只能有一个序列号文件类 ---
    // 日志
    private static UtilLog log = new UtilLog("Serial");
    // 注册表
    private static Map registry = new Hashtable();
    // END ---------- 某种程度上限定---------
	
	/**
	 * constructor
	 * @param fileName		序列号文件名，启动时可以读取该序列号文件
	 */
	public Serial(String fileName)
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
	public Serial(String fileName, int maxValue)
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
        // A second Serial on the same file name replaces the registry entry and only logs an
        // error; both objects stay usable.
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
	}
	
	/**
	 * 得到下一个序列号
	 * @return		序列号
	 */
	public synchronized int getInt() throws IOException
	{
		// Read, increment and write are guarded only by this object's lock. Another process, or
		// another Serial on the same file, can hand out the same number.
		// A missing or unreadable file reads as 0, so numbering starts at 1. After maxValue comes
		// 1. The main file is written before the backup. A failed main write throws and returns no
		// number; backup failures are ignored.
		int last = loadInt() + 1;
		
		// 取值范围
		if (last > maxValue)
			last = 1;
		
		// 保存下"最后一个"
		saveInt(last);
		// 备份序列号
		saveInt_back(last);
		
		return last;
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
		// The cast comes before the modulo: epoch seconds 1234567890 give 234567890. The 3-digit
		// part is the counter's last three digits, so the id stays 12 characters.
		String col1 = coder.zeroInt((int) (System.currentTimeMillis()/1000)%1000000000, 9);
		String col2 = coder.zeroInt(this.getInt() % 1000, 3);
		return col1 + col2;
	}
	
	/**
	 * 取序列号，6位系统时间秒部分加2位自增序号
	 */
	public String getStr8() throws IOException
	{
		// 从当前时间的秒块中提取
		String col1 = coder.zeroInt((int) (System.currentTimeMillis()/1000)%1000000, 6);
		String col2 = coder.zeroInt(this.getInt() % 100, 2);
		return col1 + col2;
	}

	// ==== file operation ======
	
	/**
	 * load serial from file
	 * @return		返回一个整数
	 */
    protected int loadInt()
    {
    	DataInputStream o = null;
        int got;
        
        try
        {
        	// Reads the 4-byte big-endian int that saveInt writes. A missing or short file gives 0
        	// after a warning.
        	o = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
            got = o.readInt();
        } catch (IOException ex)
        {
        	log.warn("loadInt() " + ex);
            got = 0;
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
    	String id = "xmlMobile.xml";
    	
    	Serial snoId = new Serial("Serial.id", 99999999);
    	
    	// Seeding 99999995 with maximum 99999999 makes the ten calls print 99999996 to 99999999,
    	// then 1 to 6.
    	snoId.create(99999995);
    	
    	// 测试10次取号
    	for (int i = 0; i < 10; i++)
    	{
    		id = snoId.getStr(9);
		    System.out.println("Serial.getStr()..." + id);
    	}
    }
	
	/**
	 * 查看当前的序列号
	 * @return		返回查看到的序列号
	 */
	public synchronized int peek(int i) throws IOException
	{
		// The argument is ignored. The file already holds the last number handed out, so it is
		// returned as is.
		int got = loadInt();
		// 写入时点已经加1了的，所以返回时直接返回状态文件内容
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
			o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
			o.writeInt(i);
		} catch (IOException ex)
		{
			log.warn("saveInt() " + ex);
			// Rethrown so getInt() fails rather than return a number that was never stored.
			throw ex;
		} finally
		{
			if (o != null)
				try
				{ o.close();
				} catch (IOException e) {}
		}
	}
	
    /**
     * save serial to backup file
     * @param i		要保存的序列号
     */
    protected void saveInt_back(int i)
    {
    	// 未设置备份路径则不备份
        if (this.backDir == null)
            return;
    	// 未设置备份文件名则不备份
        if (this.backFile == null)
            return;
    	
        DataOutputStream o = null;
    	
        try
        {
            o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backFile)));
            o.writeInt(i);
        } catch (IOException ex)
        {}
        finally
        {
           if (o != null)
              try
              {
                o.close();
              } catch (IOException e)
              {}
        }
     }

    /**
     * 设置备用文件存放路径
     * @param bpath     备用路径
     */
    public void setBackPath(String bpath)
    {
        this.backDir = bpath;
        // The backup file must already exist at backDir/fileName; if it does not, backup stays off
        // for this object.
        this.backFile = this.backDir + "/" + this.fileName;
        
        // 需要验证下文件是否存在
        File f = new File(backFile);
        if (!f.exists())
        {
            System.err.println("### Serial.setBackPath("+bpath+")...net Exist !");
            this.backDir = null;
            this.backFile = null;
        }
    }
}
