package com.inet.taskplanner.server.api.error;

import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeHelper;

/**
 * Error codes of the task planner.
 */
public enum TaskPlannerCodes implements ErrorCode
{
    /**
     * A job or result action failed for a reason it did not code itself.
     */
    ExecutionFailed( 102001 ),

    /**
     * A result action could not write a file.
     */
    FileCannotBeWritten( 102002 );

    static
    {
        ErrorCodeHelper.register( TaskPlannerCodes.class );
    }

    private final int errorCodeNumber;

    TaskPlannerCodes( int errorCodeNumber )
    {
        this.errorCodeNumber = errorCodeNumber;
    }

    @Override
    public int getErrorCodeNumber()
    {
        return errorCodeNumber;
    }
}
