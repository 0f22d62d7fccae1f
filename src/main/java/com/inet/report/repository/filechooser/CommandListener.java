package com.inet.report.repository.filechooser;

/**
 * Fired by the state whenever a command is triggered.
 * 
 */
public interface CommandListener
{

    /** Signal the approve action. */
    void approve();

    /** Signal the cancel action. */
    void cancel();

}
