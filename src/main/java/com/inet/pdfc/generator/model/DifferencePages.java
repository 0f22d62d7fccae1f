package com.inet.pdfc.generator.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import java.io.Serializable;

/**
 * The range of pages of one document where a difference took place. Page numbers start with 1.
 */
@JsonData
@PublicApi
public class DifferencePages implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int startPage;

    private int endPage;

    /**
     * No-argument constructor for deserialization.
     */
    @SuppressWarnings( "unused" )
    private DifferencePages()
    {
    }

    /**
     * Create a page range.
     *
     * @param startPage the first page with the difference, 1-based
     * @param endPage the last page with the difference, 1-based
     */
    public DifferencePages( int startPage, int endPage )
    {
        this.startPage = startPage;
        this.endPage = endPage;
    }

    /**
     * Returns the first page with the difference.
     *
     * @return the page number, starting with 1
     */
    public int getStartPage()
    {
        return startPage;
    }

    /**
     * Returns the last page with the difference.
     *
     * @return the page number, starting with 1
     */
    public int getEndPage()
    {
        return endPage;
    }

    @Override
    public String toString()
    {
        return startPage == endPage ? Integer.toString( startPage ) : startPage + "-" + endPage;
    }
}
