package com.bs.portlet;

import com.bs.utils.UtilLog;

import java.util.LinkedList;

/**
 * TaskQueue ...
 * <br>
 * One thread that runs the queued jobs' execute() one after another, in the order they were put.
 */
public class TaskQueue extends Thread {

    private static UtilLog LOG = null;

    private LinkedList jobs = new LinkedList();

    public TaskQueue(String name, boolean daemon)
    {
        super(name);
        setDaemon(daemon);
        if (LOG == null)
            LOG = new UtilLog("TaskQueue");
    }

    public synchronized void putJob(Executable job)
    {
        jobs.addLast(job);
        notify();
    }

    private synchronized Executable takeJob() throws InterruptedException
    {
        while (jobs.isEmpty())
            wait();
        return (Executable) jobs.removeFirst();
    }

    /**
     * A job's exception is logged and the queue goes on with the next one.
     */
    public void run()
    {
        while (true)
        {
            Executable job = null;
            try
            {
                job = takeJob();
                job.execute();
            }
            catch (InterruptedException ie)
            {
                LOG.warn(getName() + ".run(): " + ie.toString());
                return;
            }
            catch (Exception ex)
            {
                LOG.warn(getName() + ".run(): " + job + ": " + ex.toString());
            }
        }
    }
}
