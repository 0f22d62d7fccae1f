/*
 * Adapts the PagesList interface to a DocumentOutput by forwarding each call, with the same
 * arguments, to the wrapped output and returning its result unchanged. The wrapper holds no state
 * besides that one reference, so pages, fonts, the group tree, error data and the page-limit flag
 * all live in the output, and every count or read reflects what the output keeps.
 */
package com.inet.report.list;

import com.inet.report.output.DocumentOutput;

/**
 * A pages list that hands everything the renderer produces to a {@link DocumentOutput}, for example a
 * DocumentOutputStream that writes the exported document straight to a stream.
 */
public class DocumentOutputPagesList implements PagesList
{
    /**
     * Set once by the constructor and never checked for null, so a null output only fails, with a
     * NullPointerException, on the first forwarded call.
     */
    private final DocumentOutput output;

    /**
     * @param output the document output that receives the pages
     */
    public DocumentOutputPagesList( DocumentOutput output )
    {
        this.output = output;
    }

    @Override
    public int getPageCount()
    {
        return output.getPageCount();
    }

    @Override
    public void clear()
    {
        output.clear();
    }

    @Override
    public byte[] getPageData( int page )
    {
        return output.getPageData( page );
    }

    @Override
    public byte[] getGroupTree()
    {
        return output.getGroupTree();
    }

    @Override
    public void addPage( byte[] pageData ) throws IllegalStateException
    {
        output.addPage( pageData );
    }

    @Override
    public void setPageData( byte[] cache, int page ) throws IllegalStateException
    {
        output.setPageData( cache, page );
    }

    @Override
    public void setGroupTree( byte[] data ) throws IllegalStateException
    {
        output.setGroupTree( data );
    }

    @Override
    public void setErrorData( byte[] error ) throws IllegalStateException
    {
        output.setErrorData( error );
    }

    @Override
    public void stop()
    {
        // The PagesList stop has no parameter, so null is passed for the output's single stop
        // argument.
        output.stop( null );
    }

    @Override
    public void addFontData( byte[] fontData ) throws IllegalStateException
    {
        output.addFontData( fontData );
    }

    @Override
    public void setFontData( byte[] fontData, int index ) throws IllegalStateException
    {
        output.setFontData( fontData, index );
    }

    @Override
    public byte[] getFontData( int index )
    {
        return output.getFontData( index );
    }

    @Override
    public int getFontCount()
    {
        return output.getFontCount();
    }

    @Override
    public void setPageLimitExceeded()
    {
        output.setPageLimitExceeded();
    }

    @Override
    public boolean isPageLimitExceeded()
    {
        return output.isPageLimitExceeded();
    }

    @Override
    public void setUsingTotalPage()
    {
        output.setUsingTotalPage();
    }
}
