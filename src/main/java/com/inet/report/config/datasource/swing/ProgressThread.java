package com.inet.report.config.datasource.swing;

/**
 * A thread that reports its progress.
 */
public abstract class ProgressThread extends Thread {
    
    /**
     * Get the minimum value of {@link #getProgress()}.
     * @return the lowest progress value
     */
    public static int getMinimum() {
        return 0;
    }
    
    /**
     * Get the maximum value of {@link #getProgress()}.
     * @return the highest progress value
     */
    public static int getMaximum() {
        return 100;
    }
    
    /**
     * Get the current progress value.
     * @return Return a value bigger then {@link #getMinimum()} and lever then {@link #getMaximum()}.
     */
    public abstract int getProgress();
    
    /**
     * The title of the progressThread
     * @return the title
     */
    public static String getTitle() {
        return "Progress...";
    }
    
    /**
     * @return the message to show while the thread runs.
     */
    public String getMessage() {
        return "please wait";
    }
}
