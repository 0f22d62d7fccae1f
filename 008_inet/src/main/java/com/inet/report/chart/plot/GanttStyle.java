package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gantt style. Plot style related to gantt chart.
 * @see GanttStyle#getAllowedDatasets
 *
 */
public class GanttStyle extends ChartStyle {

    /**
     * Gantt plot style, that always uses bar chart.
     */
    public static final GanttStyle GANTT = new GanttStyle( "GanttStyle.GANTT" );

    /**
     * The constructor is private, so GANTT is the only instance created here. readResolve maps
     * deserialized copies back onto it.
     */
    private GanttStyle(String name) {
        super(name);
    }

    /**
     * Compares this {@code GanttStyle} to specified object.
     */
    @Override
    public boolean equals(Object other) {
        // The superclass check runs first, followed by a type check and a name comparison.
        if(!super.equals(other)) {
            return false;
        }
        if(!(other instanceof GanttStyle)) {
            return false;
        }
        GanttStyle o = (GanttStyle)other;
        if(!this.toString().equals(o.toString())) {
            return false;
        }
        return true;
    }

    /**
     * Returns default plot for this style.
     * @return default plot for this style.
     */
    @Override
    public AbstractPlot getDefaultPlot() {
        // Each call builds a new plot bound to this style.
        return new GanttPlot(this);
    }

    /**
     * Returns a list of allowed datasets. Every plot style has dedicated datasets classes, that can be used with such style. For this plot style
     * allowed datasets are:
     * <s>
     * <li>{@link com.inet.report.chart.dataset.GanttForEachRecordDataset GanttForEachRecordDataset}
     * <li>{@link com.inet.report.chart.dataset.GanttOneGroupDataset GanttOneGroupDataset}
     * <li>{@link com.inet.report.chart.dataset.GanttTwoGroupsDataset GanttTwoGroupsDataset}
     * </s>
     * <p>In addition dataset has satisfy following rules:
     * <s>
     * <li>third column of dataset has to return numbers
     * <li>number of columns must be 3
     * </s>
     * <p>Example of dataset compatible with GANTT:
     * <TABLE cellpadding="0" cellspacing="0">
     * <TR>
     * <TD VALIGN="top"><FONT SIZE="1">&nbsp;Category&nbsp;</FONT></TD>
     * <TD VALIGN="top"><FONT SIZE="1">&nbsp;Start&nbsp;</FONT></TD>
     * <TD VALIGN="top"><FONT SIZE="1">&nbsp;Stop&nbsp;</FONT></TD>
     * </TR>
     * <TR>
     * <TD VALIGN="top"><FONT SIZE="1">&nbsp;{Invoices.carrier}&nbsp;</FONT></TD>
     * <TD VALIGN="top"><FONT SIZE="1">&nbsp;{Invoices.inv_st_date}&nbsp;</FONT></TD>
     * <TD VALIGN="top"><FONT SIZE="1">&nbsp;{Invoices.inv_end_date}&nbsp;</FONT></TD>
     * </TR>
     * <TR>
     * <TD VALIGN="top"><FONT SIZE="1">&nbsp;Apple&nbsp;</FONT></TD>
     * <TD ALIGN="center" VALIGN="top"><FONT SIZE="1">&nbsp;2010-04-16&nbsp;</FONT></TD>
     * <TD ALIGN="center" VALIGN="top"><FONT SIZE="1">&nbsp;2010-04-20&nbsp;</FONT></TD>
     * </TR>
     * </TABLE>
     *
     * @param report RDC report
     * @return list of allowed datasets for this plot style.
     */
    @Override
    public List getAllowedDatasets(Chart2 report) {
        // A new list with three new Gantt datasets for the given chart is built on every call, so
        // callers may change it freely.
        List allowedDatasets = new ArrayList(3);
        allowedDatasets.add(new GanttForEachRecordDataset(report));
        allowedDatasets.add(new GanttOneGroupDataset(report));
        allowedDatasets.add(new GanttTwoGroupsDataset(report));
        return allowedDatasets;
    }

    /**
     * Manages serialization.
     */
    private Object readResolve() throws ObjectStreamException {
        // Returns GANTT when the names match, so identity comparisons hold after deserialization.
        // Any other name resolves to null.
        GanttStyle result = null;
        if(this.equals(GANTT)) {
            result = GANTT;
        }
        return result;
    }
}
