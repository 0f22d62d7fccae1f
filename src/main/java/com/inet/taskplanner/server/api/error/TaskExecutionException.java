package com.inet.taskplanner.server.api.error;

import javax.annotation.Nonnull;

import com.inet.error.BaseException;
import com.inet.error.ErrorCode;

/**
 * A job or a result action failed while a task ran.
 */
public class TaskExecutionException extends BaseException
{
    /**
     * Wrap the cause of the failure; a cause without own code gets {@link TaskPlannerCodes#ExecutionFailed}.
     * @param cause the cause
     */
    public TaskExecutionException( @Nonnull Throwable cause )
    {
        super( cause, TaskPlannerCodes.ExecutionFailed );
    }

    /**
     * Wrap the cause of the failure with a code.
     * @param cause the cause
     * @param code the code if the cause has none
     */
    public TaskExecutionException( @Nonnull Throwable cause, @Nonnull ErrorCode code )
    {
        super( cause, code );
    }

    /**
     * Create a coded failure.
     * @param code the code
     * @param cause the cause or null
     * @param params the parameters of the message of the code
     */
    public TaskExecutionException( @Nonnull ErrorCode code, Throwable cause, Object... params )
    {
        super( code, cause, params );
    }
}
