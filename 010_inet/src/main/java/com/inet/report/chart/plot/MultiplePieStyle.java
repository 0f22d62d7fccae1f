/*
 * Defines the single multi-pie chart style as a shared constant and builds a MultiplePiePlot for
 * it as the default plot. It also lists the four dataset types a chart can use with it. Styles are
 * compared by their name string, and deserialized copies are mapped back onto the constant.
 */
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
 * Style of the multi pie chart - multiPie.
 */
@PublicApi
public class MultiplePieStyle extends ChartStyle
{
    /**
     * Chart constant for the "Multi Pie Chart".<br>
     */
    public static final MultiplePieStyle PIE3D_MULTIPLE = new MultiplePieStyle( "PieStyle.PIE3D_MULTIPLE" );

    /**
     * The constructor.
     *
     * @param name The name of the style.
     */
    private MultiplePieStyle( String name )
    {
        super( name );
    }

    @Override
    public boolean equals( Object object )
    {
        // The parent check must pass first; only then are the type and the name string compared.
        if( !super.equals( object ) )
        {
            return false;
        }
        if( !( object instanceof MultiplePieStyle ) )
        {
            return false;
        }
        MultiplePieStyle other = (MultiplePieStyle)object;

        if( !( toString().equals( other.toString() ) ) )
        {
            return false;
        }

        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot()
    {
        return new MultiplePiePlot( this );
    }

    @Override
    public List getAllowedDatasets( Chart2 chart )
    {
        // Each call creates fresh dataset instances bound to the given chart, so callers never
        // share them between charts.
        List ret = new ArrayList( 4 );
        ret.add( new ForAllRecordsDataset( chart ) );
        ret.add( new ForEachRecordDataset( chart ) );
        ret.add( new OneGroupDataset( chart ) );
        ret.add( new TwoGroupsDataset( chart ) );

        return ret;
    }

    /**
     * Java serialization calls this after reading an object, so a deserialized copy equal to
     * PIE3D_MULTIPLE is replaced by the shared constant. Any other instance resolves to null.
     */
    private Object readResolve() throws ObjectStreamException
    {
        MultiplePieStyle ret = null;

        if( this.equals( PIE3D_MULTIPLE ) )
        {
            ret = PIE3D_MULTIPLE;
        }

        return ret;
    }
}
