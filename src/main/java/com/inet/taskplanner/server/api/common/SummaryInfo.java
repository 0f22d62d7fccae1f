package com.inet.taskplanner.server.api.common;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The short description of a definition, shown in the overview of a task.
 */
public class SummaryInfo
{
    private final List<SummaryEntry> entries;

    /**
     * @param entries the lines of the summary
     */
    public SummaryInfo( @Nullable List<SummaryEntry> entries )
    {
        this.entries = entries == null ? new ArrayList<>() : new ArrayList<>( entries );
    }

    /**
     * @return the lines of the summary
     */
    @Nonnull
    public List<SummaryEntry> getEntries()
    {
        return entries;
    }
}
