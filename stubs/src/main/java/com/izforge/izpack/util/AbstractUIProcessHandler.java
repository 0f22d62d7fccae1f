/*
 * Stand-in for com.izforge.izpack.util.AbstractUIProcessHandler of the IzPack 4 the product's setup is built with:
 * the served IzPack 4.3.5 has the same interface without the progress members progress(int, String) and
 * setMaxSteps(int) that the setup's processing steps (ServletBuilder) call and its install panel implements, and
 * without displayMessage(String) that the configuration steps call.
 * This copy shadows the served one; its other members are those of IzPack 4.3.5.
 */
package com.izforge.izpack.util;

/**
 * Handler of the UI of processing jobs of the installer.
 */
public interface AbstractUIProcessHandler extends AbstractUIHandler
{
    /**
     * Logs a message of a job.
     * @param message the message
     * @param stderr true if it comes from the error stream
     */
    public void logOutput( String message, boolean stderr );

    /**
     * Called when the processing starts.
     * @param noOfJobs the number of jobs
     */
    public void startProcessing( int noOfJobs );

    /**
     * Called when a job starts.
     * @param name the name of the job
     */
    public void startProcess( String name );

    /**
     * Called when a job ends.
     */
    public void finishProcess();

    /**
     * Called when the processing ends.
     * @param unlockPrev whether the previous button is enabled again
     * @param unlockNext whether the next button is enabled again
     */
    public void finishProcessing( boolean unlockPrev, boolean unlockNext );

    /**
     * Reports the progress within the current job.
     * @param substepNo the number of the finished step, from 0
     * @param message a message for the step, may be empty
     */
    public void progress( int substepNo, String message );

    /**
     * Sets the number of steps of the current job.
     * @param max the number of steps
     */
    public void setMaxSteps( int max );

    /**
     * Shows a message of a job to the user; without a window of its own the handler logs it as a job output.
     * @param message the message
     */
    public default void displayMessage( String message )
    {
        logOutput( message, false );
    }
}
