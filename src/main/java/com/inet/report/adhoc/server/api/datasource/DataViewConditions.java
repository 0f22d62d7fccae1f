package com.inet.report.adhoc.server.api.datasource;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataFilter.DataFilterEntry;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The conditions of a data view request as they are passed to a data source in its search phrase: the user's filter
 * and the fixed conditions of the data view, which are AND-combined with it.
 */
@JsonData
public class DataViewConditions {

    @Nonnull
    private DataFilter filter;

    @Nonnull
    private List<DataFilterEntry> conditionsFromView;

    /**
     * 0 argument constructor for json io.
     */
    private DataViewConditions() {
    }

    /**
     * Creates the conditions.
     * @param filter the filter of the user
     * @param conditionsFromView the conditions of the data view
     */
    public DataViewConditions( @Nonnull DataFilter filter, @Nonnull List<DataFilterEntry> conditionsFromView ) {
        this.filter = filter;
        this.conditionsFromView = conditionsFromView;
    }

    /**
     * @return the filter of the user
     */
    @Nonnull
    public DataFilter getFilter() {
        return filter;
    }

    /**
     * @return the conditions of the data view
     */
    @Nonnull
    public List<DataFilterEntry> getConditionsFromView() {
        return conditionsFromView;
    }
}
