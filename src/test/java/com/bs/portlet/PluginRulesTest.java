package com.bs.portlet;

import static org.junit.Assert.*;

import com.bs.JavaProcess;

import java.io.File;

import org.junit.Test;

public class PluginRulesTest
{
	@Test
	public void threadsReuseIdleWorkersAndWaitAtMaxThread() throws Exception
	{
		PortletThreads pool = new PortletThreads("Test", 2, 2);
		final Object gate = new Object();
		final StringBuffer names = new StringBuffer();
		Runnable blocker = () -> {
			names.append(Thread.currentThread().getName()).append(' ');
			synchronized (gate)
			{
				try { gate.wait(); } catch (InterruptedException e) { }
			}
		};
		pool.run(blocker);
		pool.run(blocker);
		Thread third = new Thread(() -> pool.run(() -> names.append("third:" + Thread.currentThread().getName())));
		third.start();
		third.join(1000);
		assertTrue("third task waits while both workers are busy", third.isAlive());
		synchronized (gate)
		{
			gate.notifyAll();
		}
		third.join(5000);
		assertFalse(third.isAlive());
		Thread.sleep(300);
		assertTrue(names.toString(), names.toString().matches("Test#[12] Test#[12] third:Test#[12]"));
	}

	@Test
	public void classLoaderRecompilesAChangedSource() throws Exception
	{
		JavaProcess.write("Versioned.java", "public class Versioned { public String toString() { return \"v1\"; } }");
		assertEquals("v1", PortletClass.forName("Versioned").newInstance().toString());
		JavaProcess.write("Versioned.java", "public class Versioned { public String toString() { return \"v2\"; } }");
		new File("Versioned.java").setLastModified(new File("Versioned.class").lastModified() + 2000);
		assertEquals("v2", PortletClass.forName("Versioned").newInstance().toString());
	}

	@Test
	public void tickletFiresOnEveryIntervalthExecute() throws Exception
	{
		final int[] ticks = new int[1];
		TickletGeneric t = new TickletGeneric() {
			public void OnTick() { ticks[0]++; }
		};
		t.setInterval(3);
		for (int i = 0; i < 7; i++)
			t.execute();
		assertEquals(2, ticks[0]);
	}
}
