package com.bs.tools;

import com.bs.portlet.PortletClass;

import java.lang.reflect.Method;

/**
 * 基于Java动态反射特性, 可直接调用存在静态定义void main(String[]) 的类 */
public class jrun {
  public static void main(String[] args) throws Exception {
    String s1 = args[0]; //第一个参数为类路径名称，中间以点分开
    String[] s2 = new String[args.length - 1]; //其它为参数
    System.arraycopy(args, 1, s2, 0, s2.length);
    Method method = PortletClass.forName(s1).getMethod("main",
        new String[] {}.getClass());
    // s2 is wrapped so invoke passes the whole array as main's single argument; null fits a static
    // method.
    method.invoke(null, new Object[] {s2});

  }
}
