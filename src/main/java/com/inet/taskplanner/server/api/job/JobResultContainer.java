package com.inet.taskplanner.server.api.job;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/**
 * What a job gives: its results and properties about the run (e.g. "report.title") that result actions can use as
 * placeholders.
 */
public interface JobResultContainer
{
    /**
     * @return the flavors of all results
     */
    @Nonnull
    List<ResultFlavor> getFlavors();

    /**
     * @param flavor the flavor
     * @return the results that have the flavor
     */
    @Nonnull
    List<Result> getResults( @Nonnull ResultFlavor flavor );

    /**
     * @return the properties of the run
     */
    @Nonnull
    Map<String, String> getProperties();

    /**
     * Free the resources of all results. Called after all result actions of the task ran.
     */
    void cleanup();
}
