package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.SummaryField;

/**
 * A dataset of Gantt charts: each task has a start date, an end date and a progress, each a summary
 * of a field.
 */
@PublicApi
public interface GanttDataset extends BaseDataset {

    /**
     * Returns the summary field of the start dates.
     *
     * @return the start field, or null if not set
     */
    public SummaryField getStartField();

    /**
     * Returns the summary field of the end dates.
     *
     * @return the end field, or null if not set
     */
    public SummaryField getEndField();

    /**
     * Returns the summary field of the progress values.
     *
     * @return the progress field, or null if not set
     */
    public SummaryField getProgressField();
}
