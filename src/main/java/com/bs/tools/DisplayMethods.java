/*
 * AWT applet, also runnable alone through main inside a Frame, for browsing a class by its fully
 * qualified name. Each edit of the class field reloads the class, saves its public methods and
 * constructors as strings in entries, and redraws the output. The filter field and strip checkbox
 * redraw the list from the saved entries. refreshList always clears outputArea and writes the
 * filtered list first, and dump then appends the bean introspection sections below it. State is
 * shared through the fields, which ClassNameListener fills and the other listeners read.
 */
package com.bs.tools;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.IndexedPropertyDescriptor;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class DisplayMethods extends Applet
{
	private static final long serialVersionUID = 6590386630804602044L;
	Class currentClass;
	Method[] classMethods;
	Constructor[] constructors;
	/**
	 * Starts empty, so a refresh before any class has loaded shows only the header.
	 */
	String[] entries = new String[0];
	TextField classNameField = new TextField(42);
	TextField filterField = new TextField(30);
	Checkbox stripCheckbox = new Checkbox("路径剥离");
	TextArea outputArea = new TextArea(20, 65);

	/**
	 * Copies the entries that contain the filter text to the front of list, with j counting them;
	 * with filter "get", only entries containing "get" are written.
	 */
	void refreshList()
	{
		String[] list = new String[entries.length];
		String filter = filterField.getText();
		int j = 0;
		for (int i = 0; i < entries.length; i++)
		{
			if (filter == null)
				list[j++] = entries[i];
			else if (entries[i].indexOf(filter) != -1)
				list[j++] = entries[i];
		}
		// Clearing here is what lets dump append to a fresh area when the two run in sequence.
		outputArea.setText("");
		outputArea.append("===== 显示所有方法 =====\n");
		// The stripped branch returns early so the unstripped loop below does not print the same
		// entries again.
		if (stripCheckbox.getState())
		{
			for (int i = 0; i < j; i++)
			{
				outputArea.append(SqlTokenizer.strip(list[i]) + "\n");
			}
			return;
		}
		for (int i = 0; i < j; i++)
		{
			outputArea.append(list[i] + "\n");
		}
	}

	/**
	 * Appends property, public-method and event sections below the list. A NullPointerException
	 * inside a section ends the dump quietly and skips the sections after it.
	 */
	public void dump(Class beanClass)
	{
		outputArea.append("\n===== 只显示对外接口 =====");
		BeanInfo beanInfo = null;
		try
		{
			beanInfo = Introspector.getBeanInfo(beanClass, Object.class);
		}
		catch (IntrospectionException e)
		{
			pout("不能察看 " + beanClass.getName());
			// Ends the whole program, frame included, when introspection fails.
			System.exit(1);
		}
		try
		{
			PropertyDescriptor[] propDescs = beanInfo.getPropertyDescriptors();
			for (int i = 0; i < propDescs.length; i++)
			{
				outputArea.append("\n");
				Class pt = propDescs[i].getPropertyType();
				if (pt == null) // only indexed accessors
					pt = ((IndexedPropertyDescriptor) propDescs[i]).getIndexedPropertyType();
				pout("属性类型: " + pt.getName());
				pout("属性名字: " + propDescs[i].getName());
				Method m = null;
				// Property and method lines are always passed through SqlTokenizer.strip, whatever
				// the checkbox says, while event lines are printed as is.
				if ((m = propDescs[i].getReadMethod()) != null)
					pout("读方法  : " + SqlTokenizer.strip(m.toString()));
				if ((m = propDescs[i].getWriteMethod()) != null)
					pout("写方法  : " + SqlTokenizer.strip(m.toString()));
			}
		}
		catch (NullPointerException e1)
		{
			return;
		}
		pout("\n公有方法: \n");
		try
		{
			MethodDescriptor[] methodDescs = beanInfo.getMethodDescriptors();
			for (int i = 0; i < methodDescs.length; i++)
				pout(SqlTokenizer.strip(methodDescs[i].getMethod().toString()));
		}
		catch (NullPointerException e2)
		{
			return;
		}
		pout("\n事件支持: \n");
		try
		{
			EventSetDescriptor[] eventsetDescs = beanInfo
					.getEventSetDescriptors();
			for (int i = 0; i < eventsetDescs.length; i++)
			{
				pout("帧听者类型: " + eventsetDescs[i].getListenerType().getName());
				Method[] listenerMethods = eventsetDescs[i]
						.getListenerMethods();
				for (int j = 0; j < listenerMethods.length; j++)
					pout("帧听者方法: " + listenerMethods[j].getName());
				MethodDescriptor[] listenerMethodDescs = eventsetDescs[i]
						.getListenerMethodDescriptors();
				for (int j = 0; j < listenerMethodDescs.length; j++)
					pout("方法描叙: " + listenerMethodDescs[j].getMethod().toString());
				Method addListenerMethod = eventsetDescs[i]
						.getAddListenerMethod();
				pout("增加帧听者方法: " + addListenerMethod.toString());
				Method removeListenerMethod = eventsetDescs[i]
						.getRemoveListenerMethod();
				pout("删除帧听者方法: " + removeListenerMethod.toString());
			}
		}
		catch (NullPointerException e3)
		{
			return;
		}
	}

	public void init()
	{
		// The checkbox starts checked, so the list is stripped by default.
		stripCheckbox.setState(true);
		// now the listeners
		classNameField.addTextListener(new ClassNameListener());
		filterField.addTextListener(new FilterListener());
		stripCheckbox.addItemListener(new StripItemListener());
		// the layout
		Container innerNorth1 = new Panel();
		Container innerNorth2 = new Panel();
		Container north = new Panel();
		innerNorth1.add(new Label("精确类名:"));
		innerNorth1.add(classNameField);
		innerNorth2.add(new Label("查找子串:"));
		innerNorth2.add(filterField);
		innerNorth2.add(stripCheckbox);
		// The class row sits above the filter row inside the north panel, and the output area
		// fills the centre.
		north.setLayout(new BorderLayout());
		north.add(innerNorth1, BorderLayout.NORTH);
		north.add(innerNorth2, BorderLayout.SOUTH);
		setLayout(new BorderLayout());
		add(north, BorderLayout.NORTH);
		add(outputArea, BorderLayout.CENTER);
	}

	public static void main(String[] argv)
	{
		DisplayMethods applet = new DisplayMethods();
		Frame aFrame = new Frame("类方法查看器");
		aFrame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// Closing the window ends the JVM.
				System.exit(0);
			};
		});
		aFrame.add(applet, BorderLayout.CENTER);
		aFrame.setSize(500, 750);
		// Outside a browser nothing calls init and start, so main calls them before showing the
		// frame.
		applet.init();
		applet.start();
		aFrame.setVisible(true);
	}

	/**
	 * Appends msg plus a newline to the output area.
	 */
	public void pout(String msg)
	{
		outputArea.append(msg + "\n");
	}

	/**
	 * Refreshes the list, then dumps the bean named in the field again; an unknown name is
	 * ignored after the list has been refreshed.
	 */
	void refreshListAndDump()
	{
		// The list is written first, so the dump text lands under the freshly cleared list.
		refreshList();
		try
		{
			// Reloads by the field's text rather than currentClass.
			dump(Class.forName(classNameField.getText().trim()));
		}
		catch (ClassNotFoundException ee)
		{
		}
	}
	
	/**
	 * Fires on every keystroke, so partial names usually fail to load and show the no-match text.
	 * On such a failure, currentClass and entries keep the last class that did load, and the
	 * filter and checkbox still redraw its list.
	 */
	class ClassNameListener implements TextListener
	{
		public void textValueChanged(TextEvent e)
		{
			String newName = classNameField.getText().trim();
			if (newName.length() == 0)
			{
				outputArea.setText("（没有匹配项）");
				// Only an empty name resets the entries.
				entries = new String[0];
				return;
			}
			try
			{
				currentClass = Class.forName(newName);
			}
			catch (ClassNotFoundException ce)
			{
				outputArea.setText("（没有匹配项）");
				return;
			}
			classMethods = currentClass.getMethods();
			constructors = currentClass.getConstructors();
			// Methods fill the first slots and constructors follow, offset by the method count;
			// with 3 methods and 2 constructors, methods take 0 to 2 and constructors 3 and 4.
			entries = new String[classMethods.length + constructors.length];
			for (int i = 0; i < classMethods.length; i++)
			{
				entries[i] = classMethods[i].toString();
			}
			for (int i = 0; i < constructors.length; i++)
			{
				entries[i + classMethods.length] = constructors[i].toString();
			}
			refreshList();
			dump(currentClass);
		}
	}

	class StripItemListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			// Toggling the box redraws the list and the dump.
			refreshListAndDump();
		}
	}

	/**
	 * Redraws on each change of the filter text.
	 */
	class FilterListener implements TextListener
	{
		public void textValueChanged(TextEvent e)
		{
			// the bean dump follows the list again, as with the strip box
			refreshListAndDump();
		}
	}
}
