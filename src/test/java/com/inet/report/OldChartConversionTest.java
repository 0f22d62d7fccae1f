package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import com.inet.report.chart.ChartConverter;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.StockPlot;

/**
 * An old chart converts to a standard chart.
 */
public class OldChartConversionTest
{
    /** A high/low stock chart with no data fields yet still converts; its plot becomes a stock plot. */
    @Test
    void stockChartWithoutDataFields() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        Section detail = engine.getArea( "D" ).getSection( 0 );
        OldChart oldChart = new OldChart( detail, engine );
        oldChart.setStyle( 2660, false );
        Chart2 chart = detail.addChart2( BarStyle.BAR2D, 0, 0, 4000, 2000 );

        ChartConverter.convertChartToChart2( oldChart, chart );

        assertInstanceOf( StockPlot.class, chart.getPlot() );
    }
}
