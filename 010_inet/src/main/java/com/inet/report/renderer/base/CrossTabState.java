package com.inet.report.renderer.base;

import com.inet.report.CrossTab;
import com.inet.report.crosstab.CrossTabDataSource;
import com.inet.report.crosstab.CrossTabModel;
import com.inet.report.renderer.crosstab.CrossTabLayout;
import com.inet.report.renderer.thread.SessionLocator;

/**
 * State object of cross-tab objects.
 */
public class CrossTabState extends RenderItem<CrossTab>
{

    /**
     * Built lazily by getCrossTabEngine and dropped when the renderer is set to null.
     */
    private CrossTabDataSource crossTabEngine;

    private CrossTabLayout crossTabRenderer;

    /**
     * The keep flags and the row and column counts are not touched by reset.
     */
    private boolean keepRows;

    private boolean keepColumns;

    private int rowCount;

    private int columnCount;

    /**
     * Create new state.
     *
     * @param cell the render cell
     * @param element the main element
     */
    CrossTabState( RenderCell cell, CrossTab element )
    {
        super( cell, element );
    }

    /**
     * Return the engine specific for this cross-tab. In other words every cross-tab in the report has its own engine.
     *
     * @return the engine for this cross-tab
     */
    public CrossTabDataSource getCrossTabEngine()
    {
        if( crossTabEngine == null )
        {
            // SessionLocator must return a session on the calling thread. Otherwise rs is null and
            // the next line throws NullPointerException. The engine is bound to that session's
            // renderer.
            CrossTabModel model = new CrossTabModel( this );
            RenderSession rs = SessionLocator.getCurrent();
            crossTabEngine = new CrossTabDataSource( rs.getRendererBase(), model, getElement() );
        }
        return crossTabEngine;
    }

    /**
     * Return the cross-tab renderer for this cross-tab area.
     *
     * @return the renderer
     */
    public CrossTabLayout getCrossTabRenderer()
    {
        return crossTabRenderer;
    }

    /**
     * Set the cross-tab renderer. The engine is reset if the parameter is null.
     *
     * @param crossTabRenderer the new renderer
     */
    public void setCrossTabRenderer( CrossTabLayout crossTabRenderer )
    {
        this.crossTabRenderer = crossTabRenderer;
        // A non-null renderer keeps the existing engine. Only null discards it, so the next
        // getCrossTabEngine builds a fresh one.
        if( crossTabRenderer == null )
        {
            this.crossTabEngine = null;
        }
    }

    @Override
    public void reset()
    {
        super.reset();
        // The engine is cleared only together with a non-null renderer. If the renderer is already
        // null, an existing engine survives the reset.
        if( crossTabRenderer != null )
        {
            setCrossTabRenderer( (CrossTabLayout)null );
        }
    }

    /**
     * Returns the keep rows flag.
     *
     * @return <code>true</code> if true, false otherwise
     */
    public boolean isKeepRows()
    {
        return keepRows;
    }

    /**
     * Set the keep rows flag.
     *
     * @param keepRows the new value
     */
    public void setKeepRows( boolean keepRows )
    {
        this.keepRows = keepRows;
    }

    /**
     * Returns the keep columns flag.
     *
     * @return <code>true</code> if true, false otherwise
     */
    public boolean isKeepColumns()
    {
        return keepColumns;
    }

    /**
     * Set the keep columns flag.
     *
     * @param keepColumns the new value
     */
    public void setKeepColumns( boolean keepColumns )
    {
        this.keepColumns = keepColumns;
    }

    /**
     * Set the row count of the cross-tab layout.
     *
     * @param rowCount the row count
     */
    public void setRowCount( int rowCount )
    {
        this.rowCount = rowCount;
    }

    /**
     * Return the row count of the cross-tab layout.
     *
     * @return the rowCount
     */
    public int getRowCount()
    {
        return rowCount;
    }

    /**
     * Set the column count of the cross-tab layout.
     *
     * @param columnCount the column count
     */
    public void setColumnCount( int columnCount )
    {
        this.columnCount = columnCount;
    }

    /**
     * Return the column count of the cross-tab layout.
     *
     * @return the columnCount
     */
    public int getColumnCount()
    {
        return columnCount;
    }

}
