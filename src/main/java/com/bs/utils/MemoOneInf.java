package com.bs.utils;

/**
 * A keyed store whose entries also form a queue ordered by time of append, so the oldest entries
 * can be expired from the head.
 */
public interface MemoOneInf
{
	/**
	 * put an entry to
	 * @return		return the key
	 */
	public abstract String append(String key, Object entry);
	/**
	 * get entry by key
	 * @return		return null if not exists
	 */
	public abstract Object peek(String key);
	/**
	 * pop an entry from the head of the queue
	 * @param timeout	if the first entry exceeded this time, remove it
	 * @return		return the entry if any, else null
	 */
	public abstract Object remove(long timeout);
	/**
	 * remove an entry
	 * @return		return as peek()
	 */
	public abstract Object remove(String key);
	/**
	 * @return		return the prefix followed by serial()
	 */
	public abstract String rpid();
	/**
	 * return a serial
	 */
	public abstract String serial();
	/**
	 * size of the queue
	 * @return		return the size of the list
	 */
	public abstract int size();
}
