/*
 * Describes one field of a message layout (number, type letter, length, BCD flag and a text note)
 * and renders it as a one-line listing.
 */
package com.bs.utils;

public class ISO8583Type
{
	// 域号
	protected int i;
	// 域的类型
	protected char t;
	// 域的长度
	protected int l;
	// 是否BCD格式
	protected boolean bcd;
	// 如果BCD且长度为单数，就自动补齐
	protected boolean pad;
	// 信息描述
	protected String info = null;

	/**
	 * 构造函数
	 */
	public ISO8583Type(int field, char type, int len, boolean bcd, String info)
	{
		i = field;
		t = type;
		l = len;
		this.bcd = bcd;
		// pad is set below only for a BCD field of odd length, such as 19, because BCD packs two
		// digits per byte.
		this.info = info;
		
		// 是否需要补齐
		if(this.bcd && l%2==1)
			pad = true;
		else
			pad = false;
	}
	
	/**
	 * get length
	 */
	public int getLength()
	{
		return l;
	}

	/**
	 * get type
	 */
	public char getType()
	{
		return t;
	}
	
    /*
     * 功能：将域的定义转成一行描述字符串
     */
    public String toString()
    {
        StringBuffer s = new StringBuffer();
        s.append("Field:");
        s.append(" ").append(coder.zeroInt(i,3));
        s.append(" ").append(t);
        s.append(" ").append(coder.strBlank(String.valueOf(l),3));
        if (bcd)
            s.append(" BCD");
        else
            s.append("    ");
        s.append("\t").append(info);
        
        return s.toString();
    }
}
