/*
 * Command-line tool that prints a class's JavaBeans view to standard output. main loads the class
 * named by the first argument, and dump introspects it with Object as the stop class, so members
 * inherited from Object are left out. It then prints each property with its type and accessors,
 * every public method, and each event set with its listener type, listener methods and add and
 * remove methods. A missing argument or unknown class exits with status 0, and an introspection
 * failure exits with status 1.
 */
package com.bs.tools;

import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.IndexedPropertyDescriptor;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public class BeanDumper
{
	public static void dump(Class beanClass)
	{
		BeanInfo beanInfo = null;
		try
		{
			// Object.class as the stop class limits the results to members declared below Object.
			beanInfo = Introspector.getBeanInfo(beanClass, Object.class);
		}
		catch (IntrospectionException e)
		{
			System.out.println("不能察看 " + beanClass.getName());
			// beanInfo would stay null past this point, so the program ends here instead.
			System.exit(1);
		}
		PropertyDescriptor[] propDescs = beanInfo.getPropertyDescriptors();
		for (int i = 0; i < propDescs.length; i++)
		{
			Class pt = propDescs[i].getPropertyType();
			if (pt == null) // only indexed accessors
				pt = ((IndexedPropertyDescriptor) propDescs[i]).getIndexedPropertyType();
			System.out.println("属性类型: " + pt.getName());
			System.out.println("属性名字: " + propDescs[i].getName());
			Method m = null;
			// m is reused: first the getter is tested and printed, then the setter, each only when
			// present.
			if ((m = propDescs[i].getReadMethod()) != null)
				System.out.println("读方法  : " + m.toString());
			if ((m = propDescs[i].getWriteMethod()) != null)
				System.out.println("写方法  : " + m.toString());
			System.out.println("====================");
		}
		System.out.println("公有方法: ");
		MethodDescriptor[] methodDescs = beanInfo.getMethodDescriptors();
		for (int i = 0; i < methodDescs.length; i++)
			System.out.println(methodDescs[i].getMethod().toString());
		System.out.println("======================");
		System.out.println("事件支持: ");
		EventSetDescriptor[] eventsetDescs = beanInfo.getEventSetDescriptors();
		for (int i = 0; i < eventsetDescs.length; i++)
		{
			// One block per event set, each closed by a separator line.
			System.out.println("帧听者类型: " + eventsetDescs[i].getListenerType().getName());
			Method[] listenerMethods = eventsetDescs[i].getListenerMethods();
			for (int j = 0; j < listenerMethods.length; j++)
				System.out.println("帧听者方法: " + listenerMethods[j].getName());
		    MethodDescriptor[] listenerMethodDescs = eventsetDescs[i].getListenerMethodDescriptors();
			for (int j = 0; j < listenerMethodDescs.length; j++)
				System.out.println("方法描叙: " + listenerMethodDescs[j].getMethod().toString());
			Method addListenerMethod = eventsetDescs[i].getAddListenerMethod();
			// The add and remove methods are printed through toString, so their full signatures
			// appear.
			System.out.println("增加帧听者方法: " + addListenerMethod.toString());
			Method removeListenerMethod = eventsetDescs[i].getRemoveListenerMethod();
			System.out.println("删除帧听者方法: " + removeListenerMethod.toString());
			System.out.println("====================");
		}
	}
	
	public static void main(String argv[])
	{
		// With no argument, usage is shown and the program exits with status 0.
		if (argv.length < 1)
		{
			System.err.println("使用格式: \nBeanDumper fully.qualified");
			System.exit(0);
		}
		Class c = null;
		try
		{
			// The name must be fully qualified and on the classpath; loading runs the class's
			// static initializers.
			c = Class.forName(argv[0]);
		}
		catch (ClassNotFoundException x)
		{
			System.err.println("不能找到类" + argv[0]);
			System.exit(0);
		}
		BeanDumper.dump(c);
	}
}
