package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYForEachRecordDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class extends Style class providing styles for XY plot, which are scatter
 * plot and bubble plot.
 *
 */
@PublicApi
public class XYStyle extends ChartStyle
{

    /**
     * Scatter chart style.
     */
    public static final XYStyle SCATTER = new XYStyle( "XYStyle.SCATTER" );

    /**
     * Bubble chart style.
     */
    public static final XYStyle BUBBLE = new XYStyle( "XYStyle.BUBBLE" );


    /**
     * Private constructor to prevent direct creation of new styles.
     *
     */
    private XYStyle( String styleName )
    {
        super( styleName );
    }

    /**
     * Check if two styles are the same.
     */
    @Override
    public boolean equals( Object obj )
    {
        // The superclass comparison runs first; the name check below then tells SCATTER and BUBBLE
        // apart.
        if( !super.equals( obj ) )
        {
            return false;
        }
        if( !(obj instanceof XYStyle) )
        {
            return false;
        }
        XYStyle style = (XYStyle) obj;
        if( !toString().equals( style.toString() ) )
        {
            return false;
        }
        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot()
    {
        // Each call returns a new plot bound to this style.
        return new XYPlot( this );
    }

    @Override
    public List getAllowedDatasets( Chart2 chart )
    {
        // A new list and new dataset instances on every call, one for each dataset shape an XY
        // plot can show.
        List result = new ArrayList<>( 3 );
        result.add( new XYForAllRecordsDataset( chart ) );
        result.add( new XYForEachRecordDataset( chart ) );
        result.add( new XYOneGroupDataset( chart ) );
        return result;
    }

    /**
     * Pseudo-constructor for this class used by the serialization mechanism.
     */
    private Object readResolve() throws ObjectStreamException
    {
        // Maps a deserialized copy back to its constant so identity checks such as those in
        // XYPlot.refreshAutoTitles keep working; an unknown name resolves to null.
        XYStyle result = null;
        if( equals( SCATTER ) )
        {
            result = SCATTER;
        }
        else if( equals( BUBBLE ) )
        {
            result = BUBBLE;
        }
        return result;
    }

}
