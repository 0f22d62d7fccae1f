package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * A polar plot style definition.
 * <p>
 * There are currently two polar plot styles, see the {@link #POLAR} and {@link #POLAR_STACKED} fields.</p>
 *
 */
@PublicApi
public class PolarStyle extends ChartStyle
{
    /**
     * The style for a 2D Polar plot.
     */
    public static final PolarStyle POLAR = new PolarStyle( "PolarStyle.POLAR" ); //$NON-NLS-1$

    /**
     * The style for a 2D Stacked Polar plot.
     */
    public static final PolarStyle POLAR_STACKED = new PolarStyle( "PolarStyle.POLAR_STACKED" ); //$NON-NLS-1$

    /**
     * Internal constructor, use constants.
     */
    private PolarStyle( String name )
    {
        super( name );
    }

    /**
     * Name equality alone is not enough; the object must also be a PolarStyle.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !super.equals( obj ) )
        {
            return false;
        }
        if( !( obj instanceof PolarStyle ) )
        {
            return false;
        }

        final PolarStyle other = (PolarStyle)obj;
        if( !toString().equals( other.toString() ) )
        {
            return false;
        }

        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot()
    {
        return new PolarPlot( this );
    }

    @Override
    public List getAllowedDatasets( final Chart2 chart )
    {
        // Unlike pie styles, polar styles also accept two-group datasets.
        List result = new ArrayList( 4 );
        result.add( new ForAllRecordsDataset( chart ) );
        result.add( new ForEachRecordDataset( chart ) );
        result.add( new OneGroupDataset( chart ) );
        result.add( new TwoGroupsDataset( chart ) );
        return result;
    }

    /**
     * Maps a deserialized instance back to its shared constant so identity checks hold; an unknown
     * name resolves to null.
     */
    private Object readResolve() throws ObjectStreamException
    {
        PolarStyle result = null;

        if( equals( POLAR ) )
        {
            result = POLAR;
        }
        else if( equals( POLAR_STACKED ) )
        {
            result = POLAR_STACKED;
        }

        return result;
    }
}
