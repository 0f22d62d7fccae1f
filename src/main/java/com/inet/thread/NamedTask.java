package com.inet.thread;

/**
 * A task that has a name.
 */
public interface NamedTask
{
    /**
     * Gets the task name.
     *
     * @return the name
     */
    String getTaskName();
}
