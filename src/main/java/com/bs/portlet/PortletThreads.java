/*
 * Pool of daemon Worker threads that run submitted Runnables. run(target) blocks while there is no
 * idle worker and activeCount has reached maxThread. Otherwise it starts a new worker or hands the
 * target to one popped from the idle stack. After each task a worker calls releaseWorker, which
 * keeps it idle while fewer than minThread are idle, or else kills it. Either way it notifies one
 * waiting caller. Pool counters are guarded by the pool monitor, and each worker's task and alive
 * flag by that worker's own monitor.
 */
package com.bs.portlet;

import com.bs.utils.UtilLog;

import java.util.Stack;

/**
 * PortletThreads ...
 * <br>
 * Worker thread pool
 */
public class PortletThreads {

	/**
	 * Set by the public constructor or getInstance; the private constructor relies on getInstance
	 * to set it.
	 */
	private static UtilLog LOG = null;

    final static long TIMEOUT = 60000L;
    /**
     * LIFO stack, so the most recently finished worker is reused first.
     */
    private Stack idleWorkers = new Stack();

    private String threadName = "Worker";
    private int minThread = 10;
    private int maxThread = 50;
    private int idleCount = 0;
    /**
     * Counts live workers, busy and idle alike, since handing work to an idle worker leaves it
     * unchanged.
     */
    private int activeCount = 0;
    /**
     * Only grows; it numbers the thread names.
     */
    private int workerCount = 0;
    private static PortletThreads instance = null;

    private PortletThreads() {}


    public PortletThreads(String name, int nMin, int nMax)
    {
    	threadName = name;
    	minThread = nMin;
    	maxThread = nMax;
    	if (LOG == null)
    		LOG = new UtilLog("PortletThreads");
    }


    private synchronized void releaseWorker(Worker worker)
    {
    	// Example: with minThread 10 and 10 workers idle, the next worker to finish dies and
    	// activeCount drops by one.
    	if (idleWorkers.size() < minThread)
    	{
        idleCount++;
        idleWorkers.push(worker);
        log("Finished and Idle");
    	}
    	else
    	{
    		activeCount--;
            worker.die();
    		log("Finished and Died");
    	}
    	// Wakes one caller blocked in run so it can re-check for a free worker.
    	notify();
    }


    private synchronized void log(String str)
    {
    	StringBuffer buf = new StringBuffer();
    	buf.append("Active:").append(activeCount).append('/').append(maxThread);
    	buf.append(", Idle:").append(idleCount).append('/').append(minThread);
    	buf.append(' ').append(str);
    	LOG.debug(buf.toString());
    }

    

    public static synchronized PortletThreads getInstance() {
        if(instance == null)
        	instance = new PortletThreads();

        // Replaces the logger on every call.
        LOG = new UtilLog("PortletThreads");

        return instance;
    }


    public static void main(String args[]) {
    	System.out.println("PortletThreads.Main.RunTest...Please Remove /*...*/ first");
    }


    public synchronized void run(Runnable target)
    {
    	// The condition is re-checked after each wake-up; an interrupt is logged and the wait
    	// resumes.
    	while(idleWorkers.size() == 0 && activeCount >= maxThread)
    	{
    		try
    		{
    			log("No Worker...wait");
    			wait();
    		}
    		catch(InterruptedException ex)
    		{
            	LOG.warn(getClass().getName()+".run(): InterruptedException: "+ex.toString());
    		}
    	}
    	
		Worker worker = null;
        if(idleWorkers.size() == 0)
        {
            // The Worker constructor starts the thread, which runs target at once.
            worker = new Worker(this, target, ++workerCount);
            activeCount++;
        }
        else
        {
            worker = (Worker)idleWorkers.pop();
            // The popped worker may not have reached its wait yet; its loop also checks task, so
            // the handoff still takes effect.
            worker.run(target);
            idleCount--;
        }
    }

    /**
     * New limits take effect at the next run or release; no workers are started or stopped here.
     */
    public void setMaxThread(int nMax) {
        maxThread = nMax;
    }

    public void setMinThread(int nMin) {
        minThread = nMin;
    }


    /**
     * Worker
     */
    static class Worker extends Thread {
        /**
         * alive, task and id are guarded by this worker's monitor in die, run(Runnable) and the
         * wait loop.
         */
        private final PortletThreads pool;
        boolean alive;
        Runnable task;
        int id;

        Worker(PortletThreads p, Runnable newTask, int id) {
            alive    = true;
            pool    = p;
            task    = newTask;
            this.id = id;
            
            setDaemon(true);
            // All fields are set before start(), so the new thread sees them.
            setName(pool.threadName + "#" + id);
            start();    	// スレッドスタート
        }

        
        public synchronized void die()
        {
            alive = false;
            notify();
        }
        
        /**
         * Returns the pool sequence number rather than the JVM thread id.
         */
        public long getId()
        {
        	return id;
        }

        
        
        public void run()
        {
			while(alive)
			{
		        if(task != null)
		        {
		        	// Exceptions and Errors are caught so one failing task does not end the worker
		        	// thread.
		        	try {
		        		task.run();
		        	} catch(Exception ex) {
		        		ex.printStackTrace();
		            	LOG.warn(getClass().getName()+".run(): "+ex.toString());
		        	} catch(Error err) {
		        		err.printStackTrace();
		            	LOG.warn(getClass().getName()+".run(): "+err.toString());
		        	}
		            task = null;
		        }
	
		        // Releasing before waiting puts the worker back on the idle stack, or lets die()
		        // clear alive so the loops exit.
		        pool.releaseWorker(this);
		        synchronized(this)
		        {
		        	// Checking task as well as alive covers work handed over before this wait was
		        	// reached.
		        	while (alive && task == null)
		            {
		                try
		                {
		                    wait();
		                }
		                catch(InterruptedException e) {}
		            }
		        }
			}
        }

        
        public synchronized void run(Runnable newTask)
        {
            // A worker holds one task at a time.
            if(task != null)
                throw new IllegalStateException("Worker already has work to do.");
            task = newTask;
            notify();
        }
    }
}
