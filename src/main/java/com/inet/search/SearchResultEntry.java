package com.inet.search;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Entries are Comparable so that a result list can be sorted.
 */
public interface SearchResultEntry<ID> extends Comparable<SearchResultEntry<ID>>
{

    public ID getId();

    public String getFirstResultLine();

    public String getSecondResultLine();

    public Set<String> getMatchedFields();

      /**
     * Set the Display name for the result entry.
     */
    void setDisplayName( @Nullable Comparable custom );

    /**
     * Set the Fields which are displayed in the display name.
     */
    void setFieldsInculdeInDisplayName( List<String> includedFields );

    void setFieldKeyForSecondResultLine( String key );

    public void setResultLinesFactory( ResultLineFactory fc );

    public void setCacheEntry( Map<String, Object> entry );
}
