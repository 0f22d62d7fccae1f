package com.inet.plugin.help;

import java.util.List;

/**
 * Representation of a search result with all valid hits.
 */
public class HelpSearchResult
{
    private List<String> searchableTokens;

    private List<HelpSearchRecord> helpPageRecords;

    /**
     * Create a new Instance with needed search fields.
     * 
     * @param searchableTokens the tokenized search expression. This list of string is complete, including the vain
     *            words.
     * @param helpPageRecords a list of matching pages.
     */
    public HelpSearchResult( List<String> searchableTokens, List<HelpSearchRecord> helpPageRecords )
    {
        // Both lists are required, but they are stored without copying, so later changes by the
        // caller show through the getters.
        if( searchableTokens == null )
        {
            throw new IllegalArgumentException( "given list of searchable tokens must not be null" );
        }
        if( helpPageRecords == null )
        {
            throw new IllegalArgumentException( "given list of help page records must not be null" );
        }
        this.searchableTokens = searchableTokens;
        this.helpPageRecords = helpPageRecords;
    }

    /**
     * Returns the searchable tokens.
     * 
     * @return the searchableTokens
     */
    public List<String> getSearchableTokens()
    {
        return this.searchableTokens;
    }

    /**
     * Returns the list of found records.
     * 
     * @return the list of found records
     */
    public List<HelpSearchRecord> getHelpPageRecords()
    {
        return this.helpPageRecords;
    }
}
