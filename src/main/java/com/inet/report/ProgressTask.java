package com.inet.report;

/**
 * A base class for running a background task with progress monitoring.
 */
public abstract class ProgressTask extends Thread {

    /**
     * Gets the minimum progress value.
     *
     * @return the minimum progress value
     */
    public int getMinimum() {
        // The default range is 0 to 100, so getValue can report a percentage. A subclass with
        // another range overrides both bounds.
        return 0;
    }

    /**
     * Gets the maximum progress value.
     *
     * @return the maximum progress value
     */
    public int getMaximum() {
        return 100;
    }

    /**
     * Gets the current progress value.
     *
     * @return the current progress value
     */
    public abstract int getValue();

    /**
     * Gets the title for the progress monitor.
     *
     * @return the monitor's title
     */
    public String getTitle() {
        return "Progress...";
    }

    /**
     * Gets the text description of the tasks progress.
     *
     * @return the text description of the tasks progress
     */
    public String getMessage() {
        return "please wait";
    }

}
