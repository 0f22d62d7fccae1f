/*
 * Defines the two XY chart styles, scatter and bubble, as shared constants. Each one supplies an
 * XYPlot bound to itself and three XY dataset kinds for a chart. Deserialized copies resolve back
 * to these constants.
 */
package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYForEachRecordDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * The display styles for 'XY' charts.
 *
 */
public class XYStyle extends ChartStyle {

    /**
     * Scatter style.
     */
    public static final XYStyle SCATTER = new XYStyle( "XYStyle.SCATTER" ); //$NON-NLS-1$

    /**
     * Bubble style.
     */
    public static final XYStyle BUBBLE = new XYStyle( "XYStyle.BUBBLE" ); //$NON-NLS-1$

    /**
     * Private, so only SCATTER and BUBBLE exist.
     */
    private XYStyle( final String style ) {
        super( style );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( final Object obj ) {
        // Requires the base check, the XYStyle type and equal toString results.
        final boolean equal = super.equals( obj );
        if( !equal ) {
            return false;
        }
        if( !( obj instanceof XYStyle ) ) {
            return false;
        }
        final XYStyle other = (XYStyle)obj;
        if( !this.toString().equals( other.toString() ) ) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractPlot getDefaultPlot() {
        return new XYPlot( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getAllowedDatasets( Chart2 chart ) {
        // Fresh dataset objects are created for the chart on every call.
        List list = new ArrayList( 3 );
        list.add( new XYForAllRecordsDataset( chart ) );
        list.add( new XYForEachRecordDataset( chart ) );
        list.add( new XYOneGroupDataset( chart ) );
        return list;
    }

    /**
     * XYPlot compares styles with ==, so a deserialized copy must become the matching constant.
     */
    private Object readResolve() throws ObjectStreamException {
        XYStyle style = null;
        if( equals( XYStyle.SCATTER ) ) {
            style = XYStyle.SCATTER;
        } else if( equals( XYStyle.BUBBLE ) ) {
            style = XYStyle.BUBBLE;
        }
        return style;
    }
}
