package com.inet.report;

/**
 * A value provider that can be the parent of a cascading prompt: the child's query is restricted by the column its
 * values come from, see {@link CascadingValueProvider}.
 */
public interface CascadingSource {

    /**
     * Returns the SQL name of the column whose values this source provides, as used in the conditions of the child
     * provider.
     *
     * @return the column name, empty or null if unknown
     */
    String getFieldRefName();
}
