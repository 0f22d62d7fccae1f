/*
 * Search hit for a help page, pairing a file name with a page title; identity comes from the file
 * name, ordering from the title.
 */
package com.inet.gwt.common.shared.model;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Result for page search.
 * 
 *
 */
public class HelpSearchResult implements Serializable, Comparable<HelpSearchResult> {

    private static final long serialVersionUID = -8326858701077307884L;

    @Nonnull
    private String filename;
    @Nonnull
    private String pageTitle;

    public HelpSearchResult() {
        // for rpc
    }

    /**
     * @param filename
     * @param pageTitle
     */
    public HelpSearchResult( @Nonnull String filename, @Nonnull String pageTitle ) {
        super();
        this.filename = filename;
        this.pageTitle = pageTitle;
    }

    /**
     * Get the filename.
     */
    public String getFileName() {
        return filename;
    }

    /**
     * Get the pageTitle.
     */
    public String getPageTitle() {
        return pageTitle;
    }

    @Override
    public boolean equals( Object obj ) {
        // Equal when file names match, with titles ignored; filename must be set, because it is
        // dereferenced without a null check.
        if( obj instanceof HelpSearchResult ) {
            return this.filename.equals( ( (HelpSearchResult)obj ).filename );
        }
        return false;
    }

    @Override
    public int compareTo( HelpSearchResult other ) {
        // Sorts by title with String.compareTo, so "Zebra" comes after "Alpha" but before "alpha".
        return pageTitle.compareTo( other.pageTitle );
    }

    @Override
    public int hashCode() {
        // Hashes only the file name, matching equals.
        return filename.hashCode();
    }
}
