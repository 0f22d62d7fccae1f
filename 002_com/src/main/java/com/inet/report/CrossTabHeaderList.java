package com.inet.report;

import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Header list for a row or column of a {@link CrossTab}.
 */
public class CrossTabHeaderList implements Serializable {

    private final CrossTab crossTab;

    @Nonnull
    private final List<CrossTabHeader> headers;

    private boolean totalOnStart;

    private FormulaField totalOnStartFormula;

    private FormulaField suppressEmptyLinesFormula;

    private boolean suppressEmptyLines;

    private boolean indentLabel;

    private int indentLabelSize;

    CrossTabHeaderList( CrossTab ct )
    {
        this.crossTab = ct;
        headers = new ArrayList<CrossTabHeader>();
    }

    /**
     * Delete all inner elements of the header.
     *
     * @param header the index.
     * @throws ReportException if deleting the grand total
     */
    public void remove( int header ) throws ReportException
    {
        if( header == 0 )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.CantDropGrandTotal );
        }
        CrossTabHeader crossTabHeader = headers.get( header );
        crossTab.getBody().removeHeader( crossTabHeader );
        headers.remove( header );
        crossTabHeader.resetReferences();
        crossTab.getPropertyListener().updateHorizontalLayout();
        crossTab.getPropertyListener().updateVerticalLayout();
    }

    /**
     * Add a header and creates all inner elements for the given
     *
     * @param f the field.
     * @return the new header.
     */
    @Nonnull
    public CrossTabHeader add( @Nonnull Field f )
    {
        // The header is appended before the body is told about it. Only the first display element
        // gets the initial size: the field element when one exists, otherwise the text.
        CrossTabHeader header = new CrossTabHeader( crossTab, this, f );
        headers.add( header );
        CrossTabBody body = crossTab.getBody();
        int elementWidth;
        int elementHeight;
        if( isRow() )
        {
            body.addRowHeader( header );
            // initial size; the height grows with the count of summary fields
            elementWidth = 2036;
            // For example, with 3 summary fields a new row header is 2036 wide and 690 high. With
            // 0 summary fields it still gets one line of height, 230.
            elementHeight = 230 * Math.max( 1, body.getSummaryFieldsCount() );
        }
        else
        {
            body.addColumnHeader( header );
            elementWidth = 810;
            elementHeight = 230;
        }
        Element first = header.getFieldElement();
        if( first == null )
        {
            first = header.getText();
        }
        first.setWidth( elementWidth );
        first.setHeight( elementHeight );

        return header;
    }

    /**
     * Reorder headers for this header list. Both indexes can not be 0 (the grandtotal must reman on place 0).
     *
     * @param offset old index
     * @param newIndex new index
     * @throws ReportException if offset or newIndex point to the grandtotal
     */
    public void move( int offset, int newIndex ) throws ReportException
    {
        // Index 0 holds the grand total. Moving to or from index 0 is rejected.
        if( offset == 0 || newIndex == 0 )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.CantDropGrandTotal );
        }

        // checks that the new index is valid
        headers.get( newIndex );
        // Because the header is removed first, newIndex refers to the shortened list. For example,
        // moving 1 to 3 in a list of 4 places the header last.
        CrossTabHeader crossTabHeader = headers.remove( offset );
        headers.add( newIndex, crossTabHeader );
        crossTab.getPropertyListener().updateHorizontalLayout();
        crossTab.getPropertyListener().updateVerticalLayout();
    }

    /**
     * Add an empty new header to this header list.
     *
     * @return the new header.
     */
    @Nonnull
    @Deprecated
    CrossTabHeader addEmptyHeader()
    {
        // This skips the body registration and sizing that add performs. The caller is responsible
        // for them.
        CrossTabHeader hd = new CrossTabHeader( crossTab, this, null );
        headers.add( hd );
        return hd;
    }

    /**
     * Get a header between 0 and {@link #size()} - 1.
     *
     * @param index the index of the header.
     * @return the header at index.
     */
    @Nonnull
    public CrossTabHeader get( int index )
    {
        return headers.get( index );
    }

    /**
     * Check if the ownertype of this header is a row.
     *
     * @return true if rows header, false if columns header.
     */
    public boolean isRow()
    {
        // The row or column role is decided by identity against the crosstab's row list, not by a
        // stored flag.
        return this == crossTab.getRows();
    }

    /**
     * Get the count of headers.
     *
     * @return the count.
     */
    public int size()
    {
        return headers.size();
    }

    /**
     * Get the grandtotal of this header list. This is the first header of this list.
     *
     * @return the grandtotal.
     */
    @Nonnull
    public CrossTabHeader getGrandTotal()
    {
        // Throws IndexOutOfBoundsException while the list is still empty.
        return headers.get( 0 );
    }

    /**
     * Check if the totals is on start of the row/colum list.
     *
     * @return true at start, false at end
     */
    public boolean getTotalOnStart()
    {
        return totalOnStart;
    }

    /**
     * Sets the totals position.
     *
     * @param totalOnStart true at start, false at end.
     */
    public void setTotalOnStart( boolean totalOnStart )
    {
        this.totalOnStart = totalOnStart;
    }

    /**
     * <p>
     * Set the totals position at the start or end by formula.
     * </p>
     * <p>
     * For the result "true" the totals are placed at the start.
     * </p>
     *
     * @param formula formularcode to be called. (Boolean)
     */
    public void setTotalOnStartFormula( FormulaField formula )
    {
        // The property type and name depend on the role: 465 and "rowTotalOnLeft" for rows, 466
        // and "columnTotalOnTop" for columns.
        FormulaField.dispose( this.totalOnStartFormula );
        int propertyType;
        String propertyName;
        if( isRow() )
        {
            propertyType = 465;
            propertyName = "rowTotalOnLeft";
        }
        else
        {
            propertyType = 466;
            propertyName = "columnTotalOnTop";
        }
        this.totalOnStartFormula = crossTab.preparePropertyFormula( formula, propertyType, propertyName );
    }

    /**
     * Get the formula that calculate the totals position.
     *
     * @return Returns null if totals on start of end are fixed.
     */
    public FormulaField getTotalOnStartFormula()
    {
        return totalOnStartFormula;
    }

    /**
     * Returns true if lines without values are suppressed.
     *
     * @return true suppress empty lines.
     */
    public boolean getSuppressEmptyLines()
    {
        return suppressEmptyLines;
    }

    /**
     * Suppress lines without values.
     *
     * @param suppressEmptyLines true suppress
     */
    public void setSuppressEmptyLines( boolean suppressEmptyLines )
    {
        this.suppressEmptyLines = suppressEmptyLines;
    }

    /**
     * <p>
     * Set the formular that calculate if empty lines should be suppressed.
     * </p>
     * <p>
     * For the result "true" the empty lines will be suppressed.
     * </p>
     *
     * @param formula formular that return a boolean.
     */
    public void setSuppressEmptyLinesFormula( FormulaField formula )
    {
        // Rows use 455 and "suppressEmptyRows". Columns use 454 and "suppressEmptyColumns".
        FormulaField.dispose( this.suppressEmptyLinesFormula );
        int type;
        String propertyName;
        if( isRow() )
        {
            type = 455;
            propertyName = "suppressEmptyRows";
        }
        else
        {
            type = 454;
            propertyName = "suppressEmptyColumns";
        }
        this.suppressEmptyLinesFormula = crossTab.preparePropertyFormula( formula, type, propertyName );
    }

    /**
     * <p>
     * Get the formula for suppress empty lines.
     * </p>
     * <p>
     * For the result "true" the empty lines will be suppressed.
     * </p>
     *
     * @return the formula or null if not set
     */
    public FormulaField getSuppressEmptyLinesFormula()
    {
        return suppressEmptyLinesFormula;
    }

    /**
     * Returns whether the labels of this header list are indented.
     *
     * @return {@code true} if the indent label is active
     */
    public boolean getIndentLabel()
    {
        return indentLabel;
    }

    /**
     * Sets whether the labels of this header list are indented.
     *
     * @param indentLabel
     *                {@code true} to activate indent labels.
     */
    public void setIndentLabel( boolean indentLabel )
    {
        // Layout is recomputed only on a real change, which avoids redundant updates.
        if( this.indentLabel != indentLabel )
        {
            this.indentLabel = indentLabel;
            crossTab.getPropertyListener().updateHorizontalLayout();
            crossTab.getPropertyListener().updateVerticalLayout();
        }
    }

    /**
     * Gets the indent size of labels.
     *
     * @return the indent label size
     */
    public int getIndentLabelSize()
    {
        return indentLabelSize;
    }

    /**
     * Sets the indent size of labels.
     *
     * @param indentLabelSize
     *                indent label size, must not be negative
     */
    public void setIndentLabelSize( int indentLabelSize )
    {
        // Negative sizes are rejected. An indent change affects only the width of a row list or
        // the height of a column list.
        if( indentLabelSize < 0 )
        {
            throw FieldErrors.invalidValue( "indentLabelSize", indentLabelSize, null );
        }
        if( this.indentLabelSize != indentLabelSize )
        {
            this.indentLabelSize = indentLabelSize;
            if( isRow() )
            {
                crossTab.getPropertyListener().updateHorizontalLayout();
            }
            else
            {
                crossTab.getPropertyListener().updateVerticalLayout();
            }
        }
    }

    /**
     * Sets the references of all headers.
     */
    void setReferences()
    {
        for( int i = 0; i < headers.size(); i++ )
        {
            headers.get( i ).setReferences();
        }
    }

    void resetReferences()
    {
        for( int i = 0; i < headers.size(); i++ )
        {
            headers.get( i ).resetReferences();
        }
    }

    /**
     * Collect the formulas of this header list and of its headers.
     *
     * @param formulas formulas.
     */
    void collectFormulas( @Nonnull List<FormulaField> formulas )
    {
        // Header formulas come first, then the list's own formulas.
        for( int i = 0; i < headers.size(); i++ )
        {
            headers.get( i ).collectFormulas( formulas );
        }
        if( suppressEmptyLinesFormula != null )
        {
            formulas.add( suppressEmptyLinesFormula );
        }
        if( totalOnStartFormula != null )
        {
            formulas.add( totalOnStartFormula );
        }
    }

    /**
     * Get the index of an header.
     *
     * @param header header inside this.
     * @return index -1 for error.
     */
    /* package */int indexOf( CrossTabHeader header )
    {
        return headers.indexOf( header );
    }

    /**
     * Get the index of an (FieldElement or Text) element if one of the header cells.
     *
     * @param element element.
     * @return index -1 for error.
     */
    /* package */int indexOfElement( Element element )
    {
        for( int i = 0; i < headers.size(); i++ )
        {
            CrossTabHeader header = headers.get( i );
            // Elements are matched by identity. Calling getFieldElement also refreshes its field.
            if( header.getText() == element || header.getFieldElement() == element )
            {
                return i;
            }
        }
        return -1;
    }

    /* package */void registerListeners()
    {
        CrossTabPropertyListener listener = crossTab.getPropertyListener();
        for( int i = 0; i < headers.size(); i++ )
        {
            CrossTabHeader header = headers.get( i );
            header.getText().addPropertyChangeListener( listener );
            FieldElement element = header.getFieldElement();
            if( element != null )
            {
                element.addPropertyChangeListener( listener );
            }
        }
    }
}
