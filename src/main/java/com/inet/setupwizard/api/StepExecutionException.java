package com.inet.setupwizard.api;

/**
 * A {@link SetupStep} failed. The setup stops at the failed step.
 */
public class StepExecutionException extends Exception
{
    /**
     * Wrap the cause of the failure.
     * @param cause the cause
     */
    public StepExecutionException( Throwable cause )
    {
        super( cause );
    }

    /**
     * Describe the failure.
     * @param message the description
     * @param cause the cause
     */
    public StepExecutionException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
