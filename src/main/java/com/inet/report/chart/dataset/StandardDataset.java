package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;

/**
 * A dataset of category charts (bar, line, area, 3D charts): summaries of data fields, optionally
 * grouped by one or two groups.
 */
@PublicApi
public interface StandardDataset extends BaseDataset {
}
