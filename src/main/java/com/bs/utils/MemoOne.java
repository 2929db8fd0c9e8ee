package com.bs.utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

/*----------------------------------------------------------------------
	公共类 - 服务会话缓冲池

用HashMap按关键字查询，同时用LinkedList建立按时间排序的列表，以便按时间
撤消不能及时撤消的记录。删除时先删除链表中的项，再删HashMap。撤消时从链表
的队头开始（只要系统时间不被调整，就可保证按时间顺序）。
----------------------------------------------------------------------*/
public class MemoOne implements MemoOneInf, Serializable
{
	private static final long serialVersionUID = 2592543905934487689L;
	// 数据表
	private Map table = new Hashtable();
	// 按时间排序的关键字列表
	private LinkedList order = new LinkedList();
	private String prefix = null;
	// 序列号辅助类
	private static SerialMemory memorySerial = null;
	/**
	 * Both helpers are static, so all MemoOne instances share one serial stream, and neither is
	 * written out when the cache is serialized.
	 */
	private static Serial serialId = null;

	/**
	 * constructor
	 */
	public MemoOne()
	{
		prefix = "BS0731";
	}

	/**
	 * constructor
	 * @param prefix	流水号前缀
	 */
	public MemoOne(String prefix)
	{
		this.prefix = prefix;
	}

	/**
	 * 存放到链表末端
	 * @param key		关键字
	 * @param data
	 * @return		返回主键
	 */
	public synchronized String append(String key, Object data)
	{
		// Key and data must be non-null, since Hashtable rejects null. Entries are equal when
		// their keys are equal, so this drops the old entry for the key and appends a new one with
		// the current time. That keeps the list ordered by last append, which remove(long) relies
		// on.
		MemoEntry e = new MemoEntry(key);

		// 从链表中删除旧的，再加到末端
		order.remove(e);
		order.add(e);

		// 将 数据对象 放入
		table.put(key, data);

		return key;
	}

	public static void main(String[] args)
	{
		MemoOne cache = new MemoOne();

		cache.append("1", "1111");
		Util.sleepMSec(300);
		cache.append("2", "2222222");
		Util.sleepMSec(200);

		cache.append("c", "cccc");
		Util.sleepMSec(150);

		cache.append("3", "3333333333");
		Util.sleepMSec(100);

		cache.append("4", "4444");
		Util.sleepMSec(150);

		cache.printInfo("结果");
		System.out.println("A " + cache.toStringList());

		while (true)
		{
			if (cache.remove(300L) == null)
				break;
		}
		System.out.println("T " + cache.toStringList());

		cache.append("3", "333");
		System.out.println("A " + cache.toStringList());

		System.out.println("A " + cache.toString());


		cache.remove("3");
		System.out.println("R " + cache.toStringList());

		System.out.println("RPID=" + cache.rpid());
	}

	/**
	 * get data by key
	 * @param key		关键字
	 * @return		成功则返回数据，否则null
	 */
	public synchronized Object peek(String key)
	{
		return table.get(key);
	}

	/**
	 * print List to stdout
	 * @param title
	 */
	public void printInfo(String title)
	{
		Object[] array = order.toArray();
		System.out.println("===== " + title + " =====");
		for (int i = 0; i < array.length; i++)
		{
		    System.out.println(array[i]);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException,
		ClassNotFoundException
	{
		in.defaultReadObject();
	}

	/**
	 * pop from the top when expired
	 * @param timeout
	 * @return		成功则返回数据，否则null
	 */
	public synchronized Object remove(long timeout)
	{
		// Only the head is checked, so one call removes at most one expired entry; callers loop
		// until null, as main does. The head is read and removed under this object's lock.
		Object got = order.isEmpty() ? null : order.getFirst();
		if (got == null)
			return null;

		MemoOne.MemoEntry te = (MemoOne.MemoEntry) got;
		// Expired means more than timeout milliseconds since that key was last appended.
		if ((System.currentTimeMillis() - te.time) > timeout)
			return remove(te.key);
		else
			return null;
	}

	/**
	 * remove entry by key
	 * @param key		关键字
	 * @return		成功则返回数据，否则null
	 */
	public synchronized Object remove(String key)
	{
		// A null key returns null without touching either structure. The list entry goes first and
		// the table entry second, the order the class comment requires.
		if (key == null)
			return null;

		// 从链表中删除
		order.remove(new MemoEntry(key));

		return table.remove(key);
	}

	/**
	 * 流水号为前缀+serial()
	 * @return		返回流水号，失败返回null
	 */
	public String rpid()
	{
		String serial = this.serial();
		return serial == null ? null : this.prefix + serial;
	}

	/**
	 * 流水号为前缀的前4位+serial_12()的12位流水
	 * @return		返回流水号
	 */
	public String rpid_16()
	{
		// prefix needs at least 4 characters; the default "BS0731" gives "BS07" followed by the
		// 12-digit serial, 16 characters in all.
		return this.prefix.substring(0, 4) + this.serial_12();
	}

	/**
	 * 生成流水号：6位系统时间秒数+2位以上的自增序列号
	 * @return		返回流水号，失败返回null
	 */
	public String serial()
	{
	    // Created lazily with the default maximum; the counter lives in the file MemoOne.id.
	    synchronized (MemoOne.class) {
	        if (serialId == null)
	            serialId = new Serial("MemoOne.id");
	    }
        
        synchronized(serialId)
        {
           try
           {
             if (serialId == null)
             {
                // 生成一个新的序列号
                serialId = new Serial("MemoOne.id", 99);
                // 设置序列号的备用路径
                serialId.setBackPath("hasync");
             }
                
             // The cast comes before the modulo, so epoch seconds 1234567890 give 567890. Any
             // exception, including a failed counter write, makes this method return null.
             int interval = (int) (System.currentTimeMillis() / 1000L) % 1000000;
             
             String time = coder.zeroInt(interval, 6);
             
             // 得到自增的序列号，补齐到2位
             String seq = coder.zeroInt(serialId.getInt() % 100, 2);
             return time + seq;
           
           } catch (Exception e)
           {
             System.out.println("serial(): " + e);
           }
        }
        return null;
	}

	/**
	 * 12位流水号：9位系统时间秒数+3位自增序列号
	 * @return		返回流水号
	 */
	public String serial_12()
	{
	    // A shared in-memory counter: its numbers start again after each process start.
	    synchronized (MemoOne.class) {
	        if (memorySerial == null)
	            memorySerial = new SerialMemory();
	    }
        
	    return memorySerial.getStr12();
	}
	
	/**
	 * size of the queue
	 * @return		队列的大小
	 */
	public int size()
	{
		return table.size();
	}

	/**
	 * disp - for debug
	 */
	public String toString()
	{
	    StringBuffer str = new StringBuffer();
	    str.append("Hash=").append(table.toString());
		return str.toString();
	}

	/**
	 * disp - for debug
	 */
	public String toStringList()
	{
	    StringBuffer str = new StringBuffer();
	    str.append("List=").append(order.toString());
		return str.toString();
	}

	private void writeObject(ObjectOutputStream s) throws IOException
	{
		s.defaultWriteObject();
	}

	/**
	 * Entry
	 */
	class MemoEntry implements Serializable
	{
		// time when put in
		public long time;
		// key value
		public String key;

		/**
		 * As an inner class, each entry holds a reference to its MemoOne, which is Serializable,
		 * so default serialization carries it along.
		 */
		public MemoEntry(String key)
		{
			this.key = key;
			this.time = System.currentTimeMillis();
		}

		/**
		 * equal when the keys equal
		 */
		public boolean equals(Object obj)
		{
			if (obj == null)
				return false;

			// The cast assumes a MemoEntry; the list only ever holds MemoEntry objects.
			MemoEntry e = (MemoEntry) obj;
			return this.key.equals(e.key);
		}

		private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException
		{
			in.defaultReadObject();
		}

		public String toString()
		{
		    StringBuffer str = new StringBuffer();
		    str.append(key).append(":").append(time);
			return str.toString();
		}

		private void writeObject(ObjectOutputStream s) throws IOException
		{
			s.defaultWriteObject();
		}
	}
}
