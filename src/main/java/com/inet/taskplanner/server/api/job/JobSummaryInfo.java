package com.inet.taskplanner.server.api.job;

import java.util.List;

import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;

/**
 * The summary of a job with the summary of its condition.
 */
public class JobSummaryInfo extends SummaryInfo
{
    private final List<SummaryEntry> conditionEntries;

    /**
     * @param entries the lines of the job
     * @param conditionEntries the lines of the condition or null if there is none
     */
    public JobSummaryInfo( @Nullable List<SummaryEntry> entries, @Nullable List<SummaryEntry> conditionEntries )
    {
        super( entries );
        this.conditionEntries = conditionEntries;
    }

    /**
     * @return the lines of the condition or null
     */
    @Nullable
    public List<SummaryEntry> getConditionEntries()
    {
        return conditionEntries;
    }
}
