package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * A pie plot style definition.
 * <p>
 * There are currently four pie plot styles, see the {@link #PIE2D},{@link #PIE3D}, {@link #RING2D} and
 * {@link #RING3D} fields.</p>
 *
 */
@PublicApi
public class PieStyle extends ChartStyle
{
    /**
     * The style for a 2D Pie plot.
     */
    public static final PieStyle PIE2D = new PieStyle( "PieStyle.PIE2D" ); //$NON-NLS-1$

    /**
     * The style for a 3D Pie plot.
     */
    public static final PieStyle PIE3D = new PieStyle( "PieStyle.PIE3D" ); //$NON-NLS-1$

    /**
     * The style for a 2D Ring plot.
     */
    public static final PieStyle RING2D = new PieStyle( "PieStyle.RING2D" ); //$NON-NLS-1$

    /**
     * The style for a 3D Ring plot.
     */
    public static final PieStyle RING3D = new PieStyle( "PieStyle.RING3D" ); //$NON-NLS-1$

    /**
     * Internal constructor, use constants.
     */
    protected PieStyle( String name )
    {
        super( name );
    }

    /**
     * Adds a name comparison to the superclass check, so a style from another subclass with the
     * same name never matches.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !super.equals( obj ) )
        {
            return false;
        }
        if( !( obj instanceof PieStyle ) )
        {
            return false;
        }

        final PieStyle other = (PieStyle)obj;
        if( !toString().equals( other.toString() ) )
        {
            return false;
        }

        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot()
    {
        return new PiePlot( this );
    }

    @Override
    public List getAllowedDatasets( final Chart2 chart )
    {
        // Two-group datasets are not offered for pie styles, unlike polar styles.
        List result = new ArrayList( 3 );
        result.add( new ForAllRecordsDataset( chart ) );
        result.add( new ForEachRecordDataset( chart ) );
        result.add( new OneGroupDataset( chart ) );
        return result;
    }

    /**
     * Maps a deserialized instance back to its shared constant; an unrecognized name resolves to
     * null.
     */
    private Object readResolve() throws ObjectStreamException
    {
        PieStyle result = null;

        if( equals( PIE2D ) )
        {
            result = PIE2D;
        }
        else if( equals( PIE3D ) )
        {
            result = PIE3D;
        }
        else if( equals( RING2D ) )
        {
            result = RING2D;
        }
        else if( equals( RING3D ) )
        {
            result = RING3D;
        }

        return result;
    }
}
