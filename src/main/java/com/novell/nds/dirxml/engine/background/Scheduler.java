package com.novell.nds.dirxml.engine.background;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Scheduler is used to schedule initiation of specific tasks at time in
 * the future.
 * 
 */
public class Scheduler {

    /**
     * Schedule a task for regular repetitive execution.
     * 
     * @param task The task to execute.
     * @param seconds The number of seconds between repeated executions
     */
    public static void schedule(Task task, int seconds)
    {
        // One lock guards both the shared timer and the task map, so creation, registration and
        // cancellation never interleave.
        synchronized (gate)
        {
            if (timer == null)
            {
                timer = new Timer(true);
            }

            if (tasks == null)
            {
                tasks = new HashMap();
            }
            
            TaskWrapper taskWrapper = new TaskWrapper(task, seconds);
            // Scheduling the same task again replaces the map entry, but the earlier wrapper keeps
            // running on the timer.
            tasks.put(task, taskWrapper);
            // The first run is immediate (delay 0); seconds must be positive, because Timer
            // rejects a non-positive period. seconds * 1000 is int arithmetic and overflows above
            // about 2,147,483 seconds.
            timer.schedule(taskWrapper, 0, seconds * 1000);
        }
    }
    
	/**
	 * Remove a task from the regular repetitive execution list.
	 * 
	 * @param task The task to cancelled
	 */
    public static void cancel(Task task)
    {
        TaskWrapper taskWrapper = null;
        synchronized (gate)
        {
            if (tasks != null)
            {
                taskWrapper = (TaskWrapper)tasks.remove(task);
                if (tasks.size() == 0)
                {
                    // The idle timer is stopped; a later schedule creates a new Timer.
                    if (timer != null)
                    {
                        timer.cancel();
                    }
                    timer = null;
                }
            }
            
            if (taskWrapper != null)
            {
                taskWrapper.cancel();
            }
        }
    }

    
    /**
     * TaskWrapper is a wrapper class for tasks. It is used to time the task
     * execution rate.
     */
    private static class TaskWrapper extends TimerTask
    {
        TaskWrapper(Task task, int seconds)
        {
            this.task = task;
            // The long cast is made before multiplying, so this period cannot overflow the way the
            // int product passed to Timer can.
            this.period = (long)seconds * 1000L;
            this.lastTime = 0L;
        }
        
        int getPeriod()
        {
        	return (int) (this.period / 1000L);
        }

        public void run()
        {
            Date date = new Date();
            long time = date.getTime();
            // Lateness is measured from the previous start, e.g. a 5 second period counts as late
            // only after more than 5250 ms.
            if ( (this.lastTime != 0L) &&
                 ((time - this.lastTime) > (this.period + MAX_WINDOW)) )
            {
                // Late execution is currently not reported.
            }
            
            task.run();
            // lastTime holds the start of the run just finished, not its end.
            this.lastTime = time;
        }
        
        private Task task;
        private long period;
        private long lastTime;
    }

    /** allowed timing window : 250 millis */
    private static final long MAX_WINDOW = 250L;
    
    private static final long MAX_THREADS = 4; 
    
    /** Lock guarding tasks and timer. */
    private static Object gate = new Object();
    
    /**
     * Key = Task, Value = TaskWrapper
     */
    private static Map tasks = null;
    
    private static Timer timer = null;
}
