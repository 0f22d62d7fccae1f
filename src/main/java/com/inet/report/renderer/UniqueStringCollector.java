package com.inet.report.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * This class collects unique Strings and stores it in an ArrayList.
 *
 */
public class UniqueStringCollector {

    /**
     * List.contains gives linear lookups, so adding n values costs O(n²); insertion order is kept.
     */
    private transient List<String> uniqueValues;

    /**
     * create a new Collector
     */
    public UniqueStringCollector() {
        uniqueValues = new ArrayList<String>();
    }

    /**
     * Collects only unique Strings in the values list
     *
     * @param newValue
     *            the value to add
     */
    public void addIfAbsent( String newValue ) {
        if( !uniqueValues.contains( newValue ) ) {
            uniqueValues.add( newValue );
        }
    }

}
