package com.inet.plugin.help;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Representation of a single record which is returned by a search.
 */
@JsonData
@InternalApi
public class HelpSearchRecord implements Serializable, Comparable<HelpSearchRecord>
{

    private static final long serialVersionUID = -8326858701077307884L;

    @Nonnull
    private String pageTitle;

    @Nonnull
    private String key;

    @Nullable
    private String searchDetails;

    private boolean mayContainHTML = false;

    /**
     * Used by deserialization, which leaves the fields to be filled reflectively.
     */
    @SuppressWarnings( "unused" )
    private HelpSearchRecord()
    {
        //needed for serialization
    }

    /**
     * Creates a new record with page title and key.
     *
     * @param pageTitle title of the page
     * @param key the key to the page
     */
    public HelpSearchRecord( @Nonnull String pageTitle, @Nonnull String key )
    {
        this( pageTitle, key, null );
    }

    /**
     * Creates a new record with page title, key and search details.
     *
     * @param pageTitle title of the page
     * @param key the key to the page
     * @param searchDetails the search details
     */
    public HelpSearchRecord( @Nonnull String pageTitle, @Nonnull String key, @Nullable String searchDetails )
    {
        this.pageTitle = pageTitle;
        this.key = key;
        this.searchDetails = searchDetails;
    }

    /**
     * Returns the page title.
     *
     * @return title of the page
     */
    public String getPageTitle()
    {
        return this.pageTitle;
    }

    /**
     * Returns the key to the page.
     *
     * @return key of the page
     */
    public String getKey()
    {
        return this.key;
    }

    /**
     * Returns the details of the search result.
     *
     * @return the search details
     */
    public String getSearchDetails()
    {
        return this.searchDetails;
    }

    /**
     * Sets an indicator whether this record may contain HTML.
     *
     * @param mayContainHTML indicates whether HTML may be contained
     */
    public void setMayContainHTML( boolean mayContainHTML )
    {
        this.mayContainHTML = mayContainHTML;
    }

    /**
     * Whether this record may contain HTML.
     *
     * Normally this should be checked before rendering search details somewhere.
     * Some search engines return searchable text so HTML-based contenttypes may be printed without escaping the HTML code.
     * As HTML problems may cause some problems to the administrator by unknown side effects HTML should be escaped if this returns {@code false}.
     *
     * @return indicates whether HTML may be contained
     */
    public boolean mayContainHTML()
    {
        return this.mayContainHTML;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Same fields as equals, so that equal records have equal hash codes.
        result = prime * result + ( ( this.key == null ) ? 0 : this.key.hashCode() );
        result = prime * result + ( ( this.pageTitle == null ) ? 0 : this.pageTitle.hashCode() );
        result = prime * result + ( ( this.searchDetails == null ) ? 0 : this.searchDetails.hashCode() );
        result = prime * result + ( this.mayContainHTML ? 1 : 0 );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        HelpSearchRecord other = (HelpSearchRecord)obj;
        if( this.key == null )
        {
            if( other.key != null )
            {
                return false;
            }
        }
        else
            if( !this.key.equals( other.key ) )
            {
                return false;
            }
        if( this.pageTitle == null )
        {
            if( other.pageTitle != null )
            {
                return false;
            }
        }
        else
            if( !this.pageTitle.equals( other.pageTitle ) )
            {
                return false;
            }
        if( this.searchDetails == null )
        {
            if( other.searchDetails != null )
            {
                return false;
            }
        }
        else
            if( !this.searchDetails.equals( other.searchDetails ) )
            {
                return false;
            }
        if( this.mayContainHTML != other.mayContainHTML )
        {
            return false;
        }
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( HelpSearchRecord o )
    {
        // Orders by title only, so it is not consistent with equals: different records with the
        // same title compare as 0. A null title throws NullPointerException.
        return this.pageTitle.compareTo( o.pageTitle );
    }

}
