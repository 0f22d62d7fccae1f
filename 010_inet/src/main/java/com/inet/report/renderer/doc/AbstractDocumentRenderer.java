package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.list.PagesList;

import java.util.Properties;

/**
 * Abstract base class that implements that ReportDocument interface and provides additional app
 * status checking.
 */
public abstract class AbstractDocumentRenderer implements ReportDocument
{

	/**
	 * Set exactly once, by setOutput.
	 */
	private PagesList pages;
	
    /** State of the renderer.  0: initializing, 1: ready, 2: inPage, 5: closed */
    private int state;
    
    private DocumentInfo metaData;

    /**
     *  {@inheritDoc}
     */
    @Override
    public void setOutput( PagesList pages ) throws ReportException
    {
        // A null argument or a second call both throw. The only path out of state 0 is this
        // method, which moves to state 1.
        if( pages == null )
        {
            throw new IllegalArgumentException( "parameter pages is null" );
        }
        else if( this.pages != null )
        {
            throw new IllegalStateException( "pages already set" );
        }
        
        this.pages = pages;
        state = 1;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void setUserProperties( Properties props )
    {
        // This is allowed only in state 1, after setOutput and outside a page. Before setOutput
        // the state is 0, so the call throws.
        checkState( 1 );
    }
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public void setMetaData( DocumentInfo metaData )
    {
        // The value is stored before the state check, so it stays set even when the check throws.
        this.metaData = metaData;
        checkState( 1 );
    }
    
    /**
     * Gets the metaData
     * @return the meta data of the document
     */
    protected DocumentInfo getMetaData()
    {
        return metaData;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void setPageLayout( int width, int height, boolean landscape, int topMargin,
            int leftMargin, int bottomMargin, int rightMargin )
    {
    	checkState( 1 );
    }

    /**
     *  {@inheritDoc}
     *  AbstractDocumentRenderer need to call super.startDocument() at the beginning
     */
    @Override
    public void startDocument() throws ReportException
    {
        // This checks the state but does not change it.
        checkState( 1 );
    }

    /**
     *  {@inheritDoc}
     * AbstractDocumentRenderer need to call super.startPage() at the beginning
     */
    @Override
    public void startPage() throws ReportException
    {
        // Pages cannot nest. startPage needs state 1 and moves to 2, and endPage needs state 2 and
        // moves back to 1.
        checkState( 1 );
        
        state = 2;
    }

    /**
     * {@inheritDoc}
     * AbstractDocumentRenderer need to call super.endPage() at the end
     */
    @Override
    public void endPage() throws ReportException
    {
        checkState( 2 );
        
        state = 1;
    }

    /**
     * {@inheritDoc}
     * AbstractDocumentRenderer need to call super.endDocument() at the end
     */
    @Override
    public void endDocument() throws ReportException
    {
        // Throws while a page is open. State 5 then makes every checked method throw.
        checkState( 1 );
        
        state = 5;
    }
    
    /**
     * Checks the current state of the renderer.
     * @param stateCheck a number that represents a state of the Renderer
     * @throws IllegalStateException if the renderer is not in the expected state
     */
    protected void checkState( int stateCheck ) throws IllegalStateException
    {
    	if( state != stateCheck )
    	{
    		// The message reports the current state, not the expected one.
    		throw new IllegalStateException( "method is called in an invalid state: " + state );
    	}
    }

    /**
     * Gets the pages
     * @return pages
     */
	protected PagesList getPages()
	{
		return pages;
	}

    /**
     *  {@inheritDoc}
     */
    @Override
    public void clean()
    {
    }
}
