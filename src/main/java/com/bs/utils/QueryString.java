/*
 * Converts between key=value&key2=value2 strings and a Map of strings. Values are URL-decoded as
 * UTF-8 on the way in and URL-encoded on the way out.
 */
package com.bs.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 处理客户端与服务器端的通讯定义（key=value&key2=value2）
 */
public class QueryString
{

	/**
	 * from query string to map<String,String> object
	 */
	public static Map decode(String queryString)
	{
		// Pairs are split on '&'. A pair without exactly one '=' or with an empty value, such as
		// "Period=", maps its key to "". A later duplicate key replaces the earlier one.
		String[] kv = queryString.split("&");
		String v = null;

		Map qs = new Hashtable();
		for (int i = 0; i < kv.length; i++)
		{
			String[] t = kv[i].split("=");
			if (t.length == 2 && t[1] != null)
			{
				try
				{
					// If decoding throws, the raw text is kept, so a bad escape such as "%zz"
					// passes through unchanged.
					v = URLDecoder.decode(t[1], "UTF-8");
				} catch (Exception e)
				{
					v = t[1];
				}
			} else
				v = "";
			qs.put(t[0], v);
		}
		return qs;
	}

	/**
	 * from map<String,String> object to query string
	 * TODO: multiple keys?
	 */
	public static String encode(Map map)
	{
		StringBuffer sb = new StringBuffer();
		// Pairs come out in the map's key iteration order, which for a Hashtable is not insertion
		// order. Keys are written as they are; only values are encoded.
		Iterator i = map.keySet().iterator();
		String k, v;
		while (i.hasNext())
		{
			if (sb.length() != 0) sb.append("&");
			k = (String) i.next();
			v = (String) map.get(k);
			try
			{
				v = URLEncoder.encode(v, "UTF-8");
				sb.append(k).append("=").append(v);
			} catch (Exception e)
			{
				sb.append(k).append("=").append(v);
			}
		}
		return sb.toString();
	}

	/**
	 * from Map<String,String> object/key to value
	 */
	public static String getValue(Map map, String key)
	{
		return (String) map.get(key);
	}

	/**
	 * main
	 */
	public static void main(String args[])
	{
		String a =
			"MsgType=1000&ContractID=0227315343&Respond=00&BindDum=1&Period=&listNo=2&id1=01&lisname1=&amount1=100&pline1=1";
		System.out.println(a);

		Map map = QueryString.decode(a);
		printInfo(map, "解析结果");

		map.put("name99", "...");
		String b = QueryString.encode(map);
		System.out.println("编码：" + b);
	}

	public static void printInfo(Map map, String info)
	{
	    System.out.println("-----" + info + "-----");
		Iterator i = map.keySet().iterator();
		String k;
		Object v;
		while (i.hasNext())
		{
			k = (String) i.next();
			v = map.get(k);
			System.out.println(k + " = " + v);
		}
	}
}
