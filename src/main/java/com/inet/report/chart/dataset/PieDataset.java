package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;

/**
 * A dataset that a pie chart can show: one value per category.
 */
@PublicApi
public interface PieDataset extends BaseDataset {
}
