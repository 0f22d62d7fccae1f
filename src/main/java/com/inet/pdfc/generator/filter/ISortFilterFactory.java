package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.PDFCProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A factory, contains some information about a filter and create the filter for usage
 */
@InternalApi
public interface ISortFilterFactory extends IFilterFactory<ISortFilter> {

    /**
     * Return all required or supported properties for this filter as List.
     *
     * @return List of properties
     */
    public List<PDFCProperty<?>> getFilterProperties();

    /**
     * Return the readable name of this own implemented filter
     *
     * @return own filter name
     */
    public String getFilterName();

    /**
     * Return the readable tooltip of this own implemented filter
     *
     * @return own filter name tooltip
     */
    public String getFilterTooltip();

    /**
     * Return the readable name of this own implemented filter property
     *
     * @param property property which is needed to filter
     * @return own filter property name
     */
    public String getPropertyName( PDFCProperty<?> property );

    /**
     * Return the readable tooltip of this own implemented property for the filter
     *
     * @param property property which is needed to filter
     * @return own filter property tooltip
     */
    public String getPropertyTooltip( PDFCProperty<?> property );

    /**
     * Sorting the list of drawable elements by the given priority.
     *
     * @return filter priority
     */
    public int getFilterPriority();

    /**
     * Sorting the list of drawable elements by the given priority in the filter analyzion row.
     *
     * @return filter analyze priority
     */
    public default int getFilterAnalyzePriority() {
        // Unless overridden, analysis runs in the same order as the sort or filter step.
        return getFilterPriority();
    }

    /**
     * For the placeholder
     *
     * @param property property which is needed to filter
     * @return placeholder for property
     */
    public String getPlaceholderForProperty( PDFCProperty<?> property );

    /**
     * Set status of filter like "Experimental" for user interface
     *
     * @return status of filter
     */
    public default @Nullable String getStatus() {
        // Null means no status is shown in the user interface.
        return null;
    }
}
