package com.inet.report.database.fetch;

import com.inet.annotations.PublicApi;
import com.inet.report.TableSource;
import com.inet.report.database.DataFactory;

import java.util.List;

/**
 * The selection of {@link TableSource table sources} that a {@link DataFactory} reads in one step, see
 * {@link DataFactory#fetchData(com.inet.report.Engine, FetchTables, DataCollector)}.
 *
 * @see FetchForest
 */
@PublicApi
public interface FetchTables {

    /**
     * Returns the table sources whose data is to be fetched.
     *
     * @return list of the table sources, never null
     */
    List<TableSource> getTableSources();
}
