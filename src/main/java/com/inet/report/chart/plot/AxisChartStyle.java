package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.axis.ContinuousAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;

import java.util.List;

/**
 * Chart style whose axis type, number or date, is derived from the name of the style.
 * 
 */
public abstract class AxisChartStyle extends ChartStyle {

    protected AxisChartStyle( String name ) {
        super( name );
    }

    /**
     * @return the list of types of compatible datasets
     * @param chart the chart
     */
    @Override
    public abstract List getAllowedDatasets( Chart2 chart );

    /**
     * Returns the default plot for this style.
     * @return the default plot
     */
    @Override
    public abstract AbstractPlot getDefaultPlot();

    /**
     * Returns the default axis for the chart: a date axis for names ending with "_DATE", a number axis for names ending with "_NUMBER".
     * @return the default axis or null
     */
    public ContinuousAxis getDefaultAxis() {
        // The axis type comes only from the suffix of toString(). A name with neither suffix gives
        // null, so callers must handle that.
        if( this.toString().endsWith( "_DATE" ) ) {
            return new ContinuousDateAxis();
        }
        if( this.toString().endsWith( "_NUMBER" ) ) {
            return new ContinuousNumberAxis();
        }
        return null;
    }

    /**
     * Returns true if the chart uses a number axis.
     * @return true for numerical axis
     */
    public boolean isNumber() {
        // isNumber and isDate are never both true, since one string cannot end with both suffixes.
        return this.toString().endsWith( "_NUMBER" );
    }

    /**
     * Returns true if the chart uses a date axis.
     * @return true for date type axis
     */
    public boolean isDate() {
        return this.toString().endsWith( "_DATE" );
    }
}
