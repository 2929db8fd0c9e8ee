package com.bs.utils;

/**
 * 序列号的定义，可以不用序列号文件来生成。
 */

public interface SerialInf
{
	/**
	 * 获得序列号(int)
	 * @return		返回一个序列号
	 */
	public abstract int getInt() throws Exception;
	
	/**
	 * 获得序列号
	 * @param width		序列号的长度，如15就能生成15位的序列号
	 * @return		返回一个字符串类型的序列号
	 */
	public abstract String getStr(int width) throws Exception;
	
	/**
	 * 取序列号，12位长度的序列号由当前的系统时间的秒部分(9)和自增序号(3)
	 */
	public abstract String getStr12() throws Exception;
	
	/**
	 * 取序列号，6位系统时间秒部分加2位自增序号
	 */
	public abstract String getStr8() throws Exception;
}
