package com.novell.nds.dirxml.engine.background;

/**
 * A task that can be run repeatedly by the Scheduler.
 * 
 */
public abstract class Task implements Runnable {
    /**
     * This method is employed to start the execution of the task.
     */
    public abstract void run();

    /**
     * A name identifying the task.
     */
    public abstract String getTaskName();
}
