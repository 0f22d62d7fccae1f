package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.dataview.datasource.FilterFormulaBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The basic localized key for a filter operation, with an additional flag for the need of a second value.
 *
 */
@JsonData
public class FilterOperationDescription extends LocalizedKey
{

    private boolean requiresSecondvalue;

    private boolean excludeOperation;

    /**
     * Create en new instance for the given operation
     * 
     * @param operation the filter operation
     * @param label the label that describes the given operation
     * @param requiresSecondvalue true if an second value is needed
     */
    public FilterOperationDescription(DataFilter.@Nonnull Operation operation, @Nullable String label,
            boolean requiresSecondvalue)
    {
        super(operation.toString(), label);
        this.requiresSecondvalue = requiresSecondvalue;
        this.excludeOperation = FilterFormulaBuilder.isNegatedOperation(operation);
    }

    /**
     * true if an second value is needed
     * 
     * @return the requiresSecondvalue
     */
    public boolean isRequiresSecondvalue()
    {
        return requiresSecondvalue;
    }
}
