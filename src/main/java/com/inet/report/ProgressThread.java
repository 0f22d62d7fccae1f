package com.inet.report;

/**
 * Base class for threads that report their progress.
 */
public abstract class ProgressThread extends Thread {

    /**
     * Minimum of the range for the progressbar.
     *
     * @return the minimum
     */
    public int getMinimum() {
        // The default range is 0 to 100. getProgress should stay within getMinimum and getMaximum,
        // so override these together.
        return 0;
    }

    /**
     * Maximum of the range for the progressbar.
     *
     * @return the maximum
     */
    public int getMaximum() {
        return 100;
    }

    /**
     * Actual progress in the range.
     *
     * @return the current progress
     */
    public abstract int getProgress();

    /**
     * Method for getting the dialog title of the thread.
     *
     * @return the title
     */
    public String getTitle() {
        return "Progress...";
    }

    /**
     * Returns the descriptive message of the thread.
     *
     * @return the message
     */
    public String getWaitMessage() {
        return "please wait";
    }

}
