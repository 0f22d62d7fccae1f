/*
 * Defines the two XY chart styles, scatter and bubble, as constants made through a private
 * constructor, so no other instances can exist. Each style creates an XYPlot bound to itself as
 * its default plot and offers three XY dataset kinds for a given chart.
 */
package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYForEachRecordDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;

import java.util.ArrayList;
import java.util.List;

/**
 * Class defines static fields for scattered and bubble chart styles.
 */
public class XYStyle extends ChartStyle
{

    /** A scattered xy-style chart. */
    public static final XYStyle SCATTER    = new XYStyle( "XYStyle.SCATTER" ); //$NON-NLS-1$

    /** A bubble chart. */
    public static final XYStyle BUBBLE     = new XYStyle( "XYStyle.BUBBLE" ); //$NON-NLS-1$

    private XYStyle( String name )
    {
        super( name );
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals( Object obj )
    {
        // A superclass mismatch returns false before the type check and the string comparison run.
        if( !super.equals( obj ) )
        {
            return false;
        }

        if( !( obj instanceof XYStyle ) )
        {
            return false;
        }

        XYStyle other = (XYStyle)obj;
        if( !( this.toString().equals( other.toString() ) ) )
        {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public AbstractPlot getDefaultPlot()
    {
        return new XYPlot( this );
    }

    /**
     * {@inheritDoc}
     */
    public List getAllowedDatasets( ChartExtended chart )
    {
        // Each call builds a new list with new dataset instances for the given chart, so changing
        // one returned list does not affect later calls.
        List allowedDatasets = new ArrayList( 3 );
        allowedDatasets.add( new XYForAllRecordsDataset( chart ) );
        allowedDatasets.add( new XYForEachRecordDataset( chart ) );
        allowedDatasets.add( new XYOneGroupDataset( chart ) );
        return allowedDatasets;
    }

}
