package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold all available line chart styles.
 *
 */
public class LineStyle extends ChartStyle {

    /**
     * Number of allowed datasets for all Line chart styles.
     */
    private static final int ALLOWED_DATASETS_NUMBER = 4;

    /**
     * The name string is the identity; equals, readResolve and any persisted form compare by it,
     * so renaming it breaks instances that were already stored.
     */
    public static final LineStyle LINE               = new LineStyle("LineStyle.LINE");
    public static final LineStyle LINE_STACKED       = new LineStyle("LineStyle.LINE_STACKED");
    public static final LineStyle LINE_PERCENT       = new LineStyle("LineStyle.LINE_PERCENT");
    public static final LineStyle LINE_MARKER        = new LineStyle("LineStyle.LINE_MARKER");
    public static final LineStyle LINE_MARKER_STACKED = new LineStyle("LineStyle.LINE_MARKER_STACKED");
    public static final LineStyle LINE_MARKER_PERCENT = new LineStyle("LineStyle.LINE_MARKER_PERCENT");

    private LineStyle(String name) {
        super(name);
    }

    @Override
    public boolean equals(Object other) {
        // ChartStyle's equals is checked first, so any condition it imposes applies before the
        // name is compared.
        if (super.equals(other) == false) {
            return false;
        }
        if (!(other instanceof LineStyle)) {
            return false;
        }
        LineStyle lineStyle = (LineStyle) other;
        if (!toString().equals(lineStyle.toString())) {
            return false;
        }
        return true;
    }

    /**
     * Gets the default {@link LinePlot} for this {@link LineStyle}
     *
     * @return The default {@link LinePlot} for this {@link ChartStyle}.
     */
    @Override
    public AbstractPlot getDefaultPlot() {
        return new LinePlot(this);
    }

    /**
     * Gets all allowed datasets for this {@link ChartStyle}
     *
     * @param chart For which the datasets were needed.
     * @return All datasets that are allowed for this plot.
     */
    @Override
    public List getAllowedDatasets(Chart2 chart) {
        // The capacity matches the four datasets added below; update ALLOWED_DATASETS_NUMBER
        // together with the list.
        List result = new ArrayList(ALLOWED_DATASETS_NUMBER);
        result.add(new ForAllRecordsDataset(chart));
        result.add(new ForEachRecordDataset(chart));
        result.add(new OneGroupDataset(chart));
        result.add(new TwoGroupsDataset(chart));
        return result;
    }

    /**
     * Checks whether the {@link ChartStyle} is {@link #LINE} or {@link #LINE_MARKER}.
     *
     * @return <code>true</code> if the type is {@link #LINE} or {@link #LINE_MARKER}.
     */
    public boolean isSimpleLine() {
        // Each style belongs to exactly one of the simple, stacked or percent groups, and the
        // marker test is independent of that grouping.
        return (equals(LINE) || equals(LINE_MARKER));
    }

    /**
     * Checks whether the {@link ChartStyle} is {@link #LINE_STACKED} or {@link #LINE_MARKER_STACKED}.
     *
     * @return <code>true</code> if the type is {@link #LINE_STACKED} or {@link #LINE_MARKER_STACKED}.
     */
    public boolean isStackedLine() {
        return (equals(LINE_STACKED) || equals(LINE_MARKER_STACKED));
    }

    /**
     * Checks whether the {@link ChartStyle} is {@link #LINE_PERCENT} or {@link #LINE_MARKER_PERCENT}.
     *
     * @return <code>true</code> if the type is {@link #LINE_PERCENT} or {@link #LINE_MARKER_PERCENT}.
     */
    public boolean isPercentLine() {
        return (equals(LINE_PERCENT) || equals(LINE_MARKER_PERCENT));
    }

    /**
     * Checks whether the {@link ChartStyle} is {@link #LINE_MARKER}, {@link #LINE_MARKER_STACKED} or {@link #LINE_MARKER_PERCENT}.
     *
     * @return <code>true</code> if the type is {@link #LINE_MARKER}, {@link #LINE_MARKER_STACKED} or {@link #LINE_MARKER_PERCENT}.
     */
    public boolean isMarkerLine() {
        return (equals(LINE_MARKER) || equals(LINE_MARKER_PERCENT) || equals(LINE_MARKER_STACKED));
    }

    /**
     * Deserialization must return the shared constant so that code comparing with == or equals
     * keeps working. A name that matches no constant resolves to null.
     */
    private Object readResolve() throws ObjectStreamException {
        Object result = null;
        if (equals(LINE)) {
            result = LINE;
        } else if (equals(LINE_MARKER)) {
            result = LINE_MARKER;
        } else if (equals(LINE_MARKER_PERCENT)) {
            result = LINE_MARKER_PERCENT;
        } else if (equals(LINE_MARKER_STACKED)) {
            result = LINE_MARKER_STACKED;
        } else if (equals(LINE_PERCENT)) {
            result = LINE_PERCENT;
        } else if (equals(LINE_STACKED)) {
            result = LINE_STACKED;
        }
        return result;
    }
}
