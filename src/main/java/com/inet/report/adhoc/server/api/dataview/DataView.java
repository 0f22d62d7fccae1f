package com.inet.report.adhoc.server.api.dataview;

import com.inet.annotations.PublicApi;
import com.inet.report.Engine;
import com.inet.report.ReportDataHandler;

import javax.annotation.Nonnull;

/**
 * The DataView provides the fields, the data and the engine for a view.
 *
 */
@PublicApi
public interface DataView {

    /**
     * @param key of field
     * @return returns the display name of the field
     */
    @Nonnull
    String getFieldDisplayName( @Nonnull String key );

    /**
     * @return the data provider that provides the data
     */
    @Nonnull
    ReportDataHandler getDataProvider();

    /**
     * @return the engine of this DataView
     */
    @Nonnull
    Engine getEngine();

}
