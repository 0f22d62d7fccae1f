package com.inet.report;

import com.inet.lib.list.ObjectList;

/**
 * Unsupported Exception in case of "Total Pagecount"
 *
 */
public class TotalPageCountException extends RuntimeException
{
    /**
     * the current {@link Element}
     */
    private Element element;

    /**
     * the current page
     */
    private int page;

    /**
     * if total page is set, the total pages are forced to this value
     */
    int forcedTotalPages = -1;

    /**
     * the saved page index
     */
    private int savedPageIndex;

    /**
     * the height
     */
    private int elementHeight;

    /**
     * the vertical position
     */
    private int savedPosition;

    /**
     * The report
     */
    private ReportContext report;

    /**
     * the row index, previously saved
     */
    private int savedState;

    /**
     * extra parameters
     */
    private Object params;

    /**
     * ctor
     *
     * @param report {@link ReportContext}
     */
    public TotalPageCountException(ReportContext report)
    {
        super( "Total Page Count not supported in this context." );
        // Every new instance registers itself in the report's watch list, which is created on
        // first use.
        if( report.getWatchedFields() == null )
        {
            report.setWatchedFields( new ObjectList() );
        }
        report.getWatchedFields().addElement( this );
        if( !report.isMainReport() )
        {
            report.getMainRenderer().setDeferred( true );
        }
        report.setTotalPageCountActive( true );
        // write restores these fields; page holds pageWidth and savedPageIndex holds pageHeight.
        this.page = report.pageWidth;
        this.savedPageIndex = report.pageHeight;
        this.savedPosition = report.getCurrentPageY();
        this.report = report;
        this.savedState = report.getReportData().getCurrentRowIndex();
    }

    /**
     * writes the element
     *
     * @param totalPages the total pages
     * @throws ReportException forwarded error
     */
    public void write( int totalPages ) throws ReportException
    {
        // Nothing is rendered until setElement has been called.
        if( element == null )
        {
            return;
        }
        else
        {
            // Restored before rendering so the element is drawn from the saved page state and row.
            this.report.pageWidth = this.page;
            this.report.setCurrentPageY( this.savedPosition );
            this.report.pageHeight = this.savedPageIndex;
            this.report.getReportData().seekRow( this.savedState );
            this.report.startRendering( this.report.formulaFields, 0 );
            // A forced value other than -1 overrides the computed total.
            this.report.setTotalPages( forcedTotalPages != -1 ? forcedTotalPages : totalPages );
            if( this.element.canGrow )
            {
                // E.g. renderCount 900, saved position 300 and y 100 give a height of 500.
                this.elementHeight = this.report.renderCount - this.savedPosition - this.element.y;
            }
            else
            {
                this.elementHeight = this.element.getHeight();
            }
            // Types other than 35 and 36 are not rendered again, but dirty is still cleared.
            switch( element.type )
            {
                case 35: // text
                    this.report.startRendering( new com.inet.report.renderer.base.TextRenderer( null, (Text)element ),
                        elementHeight );
                    break;
                case 36: // field element
                    this.report.startRendering( new com.inet.report.renderer.base.RenderContext( null, (FieldElement)element ),
                        elementHeight );
                    break;
                default:
                    break;
            }
            this.element.dirty = false;
        }
    }

    /**
     * sets the element
     *
     * @param element {@link Element}
     */
    public void setElement( Element element )
    {
        this.element = element;
    }

    /**
     * getter of property {@link #element}
     *
     * @return {@link #element}
     */
    public Element getElement()
    {
        return element;
    }

    /**
     * @return extra parameter {@link #params} set by wrapper of this element to store additional information for rendering
     */
    public Object getParams()
    {
        return params;
    }

    /**
     * @param params extra parameter {@link #params} set by wrapper of this element to store additional information for
     *            rendering
     */
    public void setParams( Object params )
    {
        this.params = params;
    }


    /**
     * gets the current page
     *
     * @return current page
     */
    public int getPage()
    {
        return page;
    }


    /**
     * sets the current page index
     * @param index current page index
     */
    void setSavedPageIndex(final int index)
    {
        // Overwrites the value that write restores into pageHeight.
        this.savedPageIndex = index;
    }
}
