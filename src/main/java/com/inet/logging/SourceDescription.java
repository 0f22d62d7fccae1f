package com.inet.logging;

import java.util.Properties;

import javax.annotation.Nullable;

/**
 * The description of the source that has defined the log message. Has can be added by a manager to all log entries.
 *
 */
public interface SourceDescription
{

    /**
     * Get the source object for later back resolution. It depends on you if you want to return the thread, the object that add the log or the
     * configuration item to be used to add the log
     *
     * @return get the source
     */
    Object getSource();

    /**
     * Add some properties for a source description.
     *
     * @return return null if no extra information exists.
     */
    @Nullable
    public Properties getProperties();
}
