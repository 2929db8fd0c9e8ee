/*
 * Runs parts of the plug-in runtime inside the test JVM: the PortletThreads worker pool,
 * PortletClass loading classes from .java sources in the working directory, DataletGeneric passing
 * on a service failure, and TickletGeneric counting execute calls up to its interval.
 */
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
		// The test expects at most two workers, named Test#1 and Test#2.
		PortletThreads pool = new PortletThreads("Test", 2, 2);
		final Object gate = new Object();
		final StringBuffer names = new StringBuffer();
		// Each blocker records its worker's name and then holds that worker until the gate is
		// notified.
		Runnable blocker = () -> {
			names.append(Thread.currentThread().getName()).append(' ');
			synchronized (gate)
			{
				try { gate.wait(); } catch (InterruptedException e) { }
			}
		};
		pool.run(blocker);
		pool.run(blocker);
		// run is called from a separate thread because it is expected to block while both workers
		// are busy.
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
		// Gives the third task time to run and record its name after the blocked run call returns.
		Thread.sleep(300);
		// The pattern requires the third task to run on one of the two existing workers, not on a
		// new one.
		assertTrue(names.toString(), names.toString().matches("Test#[12] Test#[12] third:Test#[12]"));
	}

	@Test
	public void classLoaderRecompilesAChangedSource() throws Exception
	{
		JavaProcess.write("Versioned.java", "public class Versioned { public String toString() { return \"v1\"; } }");
		assertEquals("v1", PortletClass.forName("Versioned").newInstance().toString());
		JavaProcess.write("Versioned.java", "public class Versioned { public String toString() { return \"v2\"; } }");
		// Dates the source 2 seconds after the compiled class, so the loader sees the source as
		// newer.
		new File("Versioned.java").setLastModified(new File("Versioned.class").lastModified() + 2000);
		assertEquals("v2", PortletClass.forName("Versioned").newInstance().toString());
	}

	@Test
	public void aSourceThatDoesNotCompileLoadsNoStaleClass() throws Exception
	{
		JavaProcess.write("Broken.java", "public class Broken { }");
		assertNotNull(PortletClass.forName("Broken"));
		JavaProcess.write("Broken.java", "public class Broken { no such syntax }");
		// With the old class file gone, loading can succeed only by compiling the source, and that
		// fails, so ClassNotFoundException is expected.
		new File("Broken.class").delete();
		try
		{
			PortletClass.forName("Broken");
			fail("the source does not compile");
		}
		catch (ClassNotFoundException expected)
		{
		}
	}

	@Test
	public void aDataletsFailureReachesItsCaller() throws Exception
	{
		DataletGeneric d = new DataletGeneric() {
			public void service(byte[] data, int len) throws Exception { throw new Exception("bad datagram"); }
		};
		try
		{
			// execute() is expected to pass on service's exception with its message unchanged.
			d.execute();
			fail("the failure is passed on");
		}
		catch (Exception expected)
		{
			assertEquals("bad datagram", expected.getMessage());
		}
	}

	@Test
	public void tickletFiresOnEveryIntervalthExecute() throws Exception
	{
		final int[] ticks = new int[1];
		TickletGeneric t = new TickletGeneric() {
			public void OnTick() { ticks[0]++; }
		};
		// With interval 3, seven executes fire on the 3rd and 6th calls, which gives 2 ticks.
		t.setInterval(3);
		for (int i = 0; i < 7; i++)
			t.execute();
		assertEquals(2, ticks[0]);
	}

	@Test
	public void tickletGoesOnAfterAFailedTickAndALoweredInterval() throws Exception
	{
		final int[] ticks = new int[1];
		TickletGeneric t = new TickletGeneric() {
			// The first tick throws; the later ticks must still happen.
			public void OnTick() { if (++ticks[0] == 1) throw new RuntimeException("first tick fails"); }
		};
		t.setInterval(2);
		for (int i = 0; i < 6; i++)
			t.execute();
		assertEquals("ticks on 2, 4 and 6", 3, ticks[0]);
		// At interval 10, five executes fire nothing. After the interval drops to 3, the count is
		// already past 3, so the next execute fires the fourth tick.
		t.setInterval(10);
		for (int i = 0; i < 5; i++)
			t.execute();
		t.setInterval(3);
		t.execute();
		assertEquals("a count past the lowered interval fires", 4, ticks[0]);
	}
}
