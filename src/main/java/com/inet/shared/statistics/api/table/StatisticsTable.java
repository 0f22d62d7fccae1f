package com.inet.shared.statistics.api.table;

import com.inet.shared.statistics.api.DataContainer;

/**
 * A data container that shows a table.
 */
public abstract class StatisticsTable implements DataContainer<TableData> {
}
