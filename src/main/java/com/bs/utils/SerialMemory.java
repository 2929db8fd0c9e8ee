/*
 * Hands out numbers from an in-memory counter that wraps from maxValue back to minValue,
 * optionally prefixed by the current epoch seconds. Nothing is saved, so each new instance starts
 * again.
 */
package com.bs.utils;

/**
 * 内存中的序列号，超过最大值时从最小值重新开始。
 */
public class SerialMemory implements SerialInf
{
	// 当前值
	private int count = 0;
	// 最小值
	private int minValue = 1;
	// 最大值
	private int maxValue = 99999999;
	
	/**
	 * constructor
	 */
	public SerialMemory()
	{
		this.minValue = 1;
		this.maxValue = 99999999;
	}

	/**
	 * constructor
	 */
	public SerialMemory(int minValue, int maxValue)
	{
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
	
	/**
	 * 得到下一个序列号
	 * @return		序列号
	 */
	public synchronized int getInt()
	{
		// 当前值加1
		this.count ++;

		// 取值范围
		if (this.count > this.maxValue)
			this.count = this.minValue;
		// With the defaults, 99999999 is followed by 1. The first value of a new instance is 1
		// whatever minValue is, because count starts at 0.
		return this.count;
	}
	
	/**
	 * 获得序列号
	 * @param width		序列号的长度，如15就能生成15位的序列号
	 * @return		返回一个字符串类型的序列号
	 */
	public String getStr(int width)
	{
	    int got = this.getInt();
		return coder.zeroInt(got, width);
	}
	
	/**
	 * 取序列号，12位长度的序列号由当前的系统时间的秒部分(9)和自增序号(3)
	 */
	public String getStr12()
	{
		// The cast to int comes before the modulo, so seconds 1234567890 give 234567890. The
		// counter keeps its last three digits, so 1234 gives 234.
		String col1 = coder.zeroInt((int) (System.currentTimeMillis()/1000)%1000000000, 9);
		String col2 = coder.zeroInt(this.getInt() % 1000, 3);
		return col1 + col2;
	}
	
	/**
	 * 取序列号，6位系统时间秒部分加2位自增序号
	 */
	public String getStr8()
	{
		// 从当前时间的秒块中提取6位
		String col1 = coder.zeroInt((int) (System.currentTimeMillis()/1000)%1000000, 6);
		String col2 = coder.zeroInt(this.getInt() % 100, 2);
		return col1 + col2;
	}

    public static void main(String[] args) throws Exception
    {
    	SerialMemory snoId = new SerialMemory(1,99999999);
    	
    	// 取10003次序号，每隔999次打印一次
    	String no = null;
    	for (int i = 0; i < 10003; i++)
    	{
    	    no = snoId.getStr12();
    	    // A printing pass takes a second, fresh number. It prints 11 times, so 10014 numbers
    	    // are taken in all.
    	    if (i % 999 ==1)
    	        System.out.println("Serial.getStr12()..." + snoId.getStr12());
    	}
    }
}
