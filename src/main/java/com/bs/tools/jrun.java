package com.bs.tools;

import com.bs.portlet.PortletClass;

import java.lang.reflect.Method;

/**
 * 基于Java动态反射特性, 可直接调用存在静态定义void main(String[]) 的类 */
public class jrun {
  public static void main(String[] args) throws Exception {
    String className = args[0]; //第一个参数为类路径名称，中间以点分开
    String[] mainArgs = new String[args.length - 1]; //其它为参数
    System.arraycopy(args, 1, mainArgs, 0, mainArgs.length);
    Method method = PortletClass.forName(className).getMethod("main",
        String[].class);
    // mainArgs is wrapped so invoke passes the whole array as main's single argument; null fits a
    // static method.
    method.invoke(null, new Object[] {mainArgs});

  }
}
