/*
 * Pairs each report chart style with the matching ChartVO chart type, one constant per pair. The
 * pairs cover 2D and 3D bars, plain and marker lines, stacked and percent areas, and pies and
 * rings, each in the variants listed. A caller can find a match in either direction by looping
 * over values() and comparing getStyle or getChartType.
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.ChartVO;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.PieStyle;

/**
 * Maps the chart styles of the report to the chart types of the ad hoc model.
 */
public enum ChartTypeMapping {

    Bar_2D(BarStyle.BAR2D, ChartVO.ChartType.Bar_2D),

    Bar_2D_Stacked(BarStyle.BAR2D_STACKED, ChartVO.ChartType.Bar_2D_Stacked),

    Bar_2D_Percent(BarStyle.BAR2D_PERCENT, ChartVO.ChartType.Bar_2D_Percent),

    Bar_3D(BarStyle.BAR3D, ChartVO.ChartType.Bar_3D),

    Bar_3D_Stacked(BarStyle.BAR3D_STACKED, ChartVO.ChartType.Bar_3D_Stacked),

    Bar_3D_Percent(BarStyle.BAR3D_PERCENT, ChartVO.ChartType.Bar_3D_Percent),

    Line(LineStyle.LINE, ChartVO.ChartType.Line),

    Line_Stacked(LineStyle.LINE_STACKED, ChartVO.ChartType.Line_Stacked),

    Line_Percent(LineStyle.LINE_PERCENT, ChartVO.ChartType.Line_Percent),

    Line_Marker(LineStyle.LINE_MARKER, ChartVO.ChartType.Line_Marker),

    Line_Marker_Stacked(LineStyle.LINE_MARKER_STACKED, ChartVO.ChartType.Line_Marker_Stacked),

    Line_Marker_Percent(LineStyle.LINE_MARKER_PERCENT, ChartVO.ChartType.Line_Marker_Percent),

    Area_2D_Stacked(AreaStyle.AREA2D_STACKED, ChartVO.ChartType.Area_2D_Stacked),

    Area_2D_Percent(AreaStyle.AREA2D_PERCENT, ChartVO.ChartType.Area_2D_Percent),

    Area_3D_Stacked(AreaStyle.AREA3D_STACKED, ChartVO.ChartType.Area_3D_Stacked),

    Area_3D_Percent(AreaStyle.AREA3D_PERCENT, ChartVO.ChartType.Area_3D_Percent),

    Pie_2D(PieStyle.PIE2D, ChartVO.ChartType.Pie_2D),

    Pie_3D(PieStyle.PIE3D, ChartVO.ChartType.Pie_3D),

    Ring_2D(PieStyle.RING2D, ChartVO.ChartType.Ring_2D),

    Ring_3D(PieStyle.RING3D, ChartVO.ChartType.Ring_3D);

    /**
     * Report-side style of this pair, set once by the constructor.
     */
    private ChartStyle style;

    /**
     * Model-side type of this pair, set once by the constructor.
     */
    private ChartVO.ChartType chartType;

    private ChartTypeMapping(ChartStyle style, ChartVO.ChartType chartType) {
        this.style = style;
        this.chartType = chartType;
    }

    /**
     * @return the style
     */
    public ChartStyle getStyle() {
        // The style that the engine uses for this pair's chart type.
        return style;
    }

    /**
     * @return the chartType
     */
    public ChartVO.ChartType getChartType() {
        // The ChartVO type that stands for this pair's style.
        return chartType;
    }

}
