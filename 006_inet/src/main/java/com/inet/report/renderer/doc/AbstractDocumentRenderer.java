package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;

import java.util.Properties;

/**
 * Abstraction of a DocumentRenderer, which makes it easier to implement a DocumentRenderer.
 */
public abstract class AbstractDocumentRenderer implements DocumentRenderer
{

    /**
     * Set once by setOutput; a second call is rejected, so one renderer instance writes to exactly
     * one output.
     */
    private DocumentOutput output;

    /**
     * Lifecycle state: 0 until an output is set, 1 while in the document, 2 inside a page, 5 after
     * endDocument.
     */
    private int state;

    private DocumentMetaData metaData;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOutput( DocumentOutput pages ) throws ReportException
    {
        if( pages == null )
        {
            throw new IllegalArgumentException( "parameter pages is null" );
        }
        if( output != null )
        {
            // A renderer cannot be re-pointed to another output; create a new instance instead.
            throw new IllegalStateException( "pages already set" );
        }
        output = pages;
        // Entering state 1 is what allows the document-level calls that follow.
        state = 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserProperties( Properties props )
    {
        checkState( 1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMetaData( DocumentMetaData metaData )
    {
        // The value is stored before the state check, so it is kept even when the call is then
        // rejected with IllegalStateException.
        this.metaData = metaData;
        checkState( 1 );
    }

    /**
     * Returns the set MetaData
     * @return the set MetaData
     */
    protected DocumentMetaData getMetaData()
    {
        return metaData;
    }

    /**
     * Only checks the state.
     */
    @Override
    public void setPageLayout( int reportWidth, int reportHeight, boolean printHorizontal,
                               int topBorder, int leftBorder, int bottomBorder, int rightBorder )
        throws ReportException
    {
        checkState( 1 );
    }

    /**
     * No implementation.
     */
    @Override
    public void setColumnWidths( int[] widths )
    {
    }

    /**
     * Only checks the state.
     */
    @Override
    public void startDocument() throws ReportException
    {
        checkState( 1 );
    }

    /**
     * Checks the state and switches to the page state.
     */
    @Override
    public void startPage() throws ReportException
    {
        checkState( 1 );
        // Pages cannot nest: a second startPage fails because the state is then 2, not 1.
        state = 2;
    }

    /**
     * Checks the page state and switches back to the document state.
     */
    @Override
    public void endPage() throws ReportException
    {
        checkState( 2 );
        state = 1;
    }

    /**
     * Checks the state and marks the document as ended.
     */
    @Override
    public void endDocument() throws ReportException
    {
        checkState( 1 );
        // State 5 matches no checkState argument used here, so every later lifecycle call fails.
        state = 5;
    }

    /**
     * Checks the state, which must fit to the parameter.
     *
     * @param state the required state
     * @throws IllegalStateException if the state is not correct
     */
    protected void checkState( int state ) throws IllegalStateException
    {
        // Subclasses call this with 1 or 2 to enforce the same call order as the base methods.
        if( this.state != state )
        {
            throw new IllegalStateException( "method is called in an invalid state: " + this.state );
        }
    }

    /**
     * Returns the DocumentOutput which was set by setOutput(DocumentOutput) or null
     * if not set.
     * @return the DocumentOutput which was set by setOutput(DocumentOutput) or null.
     */
    protected DocumentOutput getOutput()
    {
        return output;
    }

    /**
     * No implementation.
     */
    @Override
    public void clean()
    {
        // nothing to clean
    }

}
