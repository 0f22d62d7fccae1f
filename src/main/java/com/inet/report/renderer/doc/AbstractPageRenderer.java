package com.inet.report.renderer.doc;

import com.inet.report.list.ReportPageStore;
import java.util.Properties;

/**
 * Base class for renderers that render a report page by page. Checks that the methods are called in a valid order.
 */
public abstract class AbstractPageRenderer implements DocumentSink
{
    private ReportPageStore pages;
    /**
     * Stays 0 until setList runs, so every checkState call fails before the page list is set.
     */
    private int state;

    /**
     * States are plain ints and compared with equality only, so their numeric order carries no
     * meaning.
     */
    protected static final int STATE_BEFORE_PAGE = 1;
    protected static final int STATE_IN_PAGE = 2;
    /**
     * No method checks for this state, so every checked call after endDocument throws.
     */
    protected static final int STATE_DOC_END = 5;

    /**
     * Sets the page list that should be rendered. This method must be called once before
     * any other method of the renderer.
     * 
     * @param pages
     *            the pages
     * @throws IllegalArgumentException
     *             if pages is null
     * @throws IllegalStateException
     *             if the pages are already set
     */
    public void setList( ReportPageStore pages )
    {
        if( pages == null )
        {
            throw new IllegalArgumentException( "parameter pages is null" );
        }
        // Setting the list a second time is refused, so a renderer instance renders exactly one
        // page list.
        if( this.pages != null )
        {
            throw new IllegalStateException( "pages already set" );
        }
        this.pages = pages;
        // Opens the state machine: only the page setup methods, startPage and endDocument are
        // accepted now.
        state = STATE_BEFORE_PAGE;
    }

    /**
     * Sets the special userProperties. This is optional for different renderer.
     * 
     * @param userProperties
     *            the user properties
     */
    @Override
    public void setUserProperties( Properties userProperties )
    {
        // User properties may only be given between pages, never inside one or after the document
        // end.
        checkState( STATE_BEFORE_PAGE );
    }

    @Override
    public void setBounds( int pageWidth, int pageHeight, int defaultPageWidth, int defaultPageHeight, int landscape,
                           int xSpace )
    {
        checkState( STATE_BEFORE_PAGE );
    }

    /**
     * Starts a new page. Must be called outside of a page.
     */
    @Override
    public void startPage()
    {
        // Pages cannot nest: a second startPage without endPage throws.
        checkState( STATE_BEFORE_PAGE );
        state = STATE_IN_PAGE;
    }

    /**
     * Ends the current page.
     */
    @Override
    public void endPage()
    {
        checkState( STATE_IN_PAGE );
        state = STATE_BEFORE_PAGE;
    }

    /**
     * Ends the document. Must be called outside of a page.
     */
    @Override
    public void endDocument()
    {
        // Ending the document inside an open page throws, so endPage must come first.
        checkState( STATE_BEFORE_PAGE );
        state = STATE_DOC_END;
    }

    /**
     * The state check.
     * 
     * @param wanted
     *            the wanted state
     * @throws IllegalStateException
     *             if the current state is not the wanted state
     */
    protected void checkState( int wanted ) throws IllegalStateException
    {
        if( state != wanted )
        {
            throw new IllegalStateException( "method is called in an invalid state: " + state );
        }
    }

    /**
     * @return the pages
     */
    protected ReportPageStore getPages()
    {
        return pages;
    }
}
