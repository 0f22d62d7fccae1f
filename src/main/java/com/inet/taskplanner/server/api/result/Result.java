package com.inet.taskplanner.server.api.result;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A result of a job. It has one or more flavors; for each flavor it implements the matching interface.
 */
public interface Result
{
    /**
     * @return the flavors of this result
     */
    @Nonnull
    List<ResultFlavor> getFlavors();

    /**
     * Free the resources of this result. Called after all result actions of the task have handled it.
     * @throws Exception if freeing fails
     */
    default void cleanup() throws Exception
    {
        // nothing to free
    }
}
