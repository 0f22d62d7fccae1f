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
 * Continuous Line style. Plot style related to {@link ContinuousLinePlot}.
 * @see ContinuousStyle#getAllowedDatasets
 *
 */
public class ContinuousLineStyle extends ContinuousStyle {

    /**
     * Line style, that use a number axis with a position/category of the bars set on a continuous number scale.
     */
    public static final ContinuousLineStyle LINE_NUMBER = new ContinuousLineStyle( "ContinuousLineStyle.LINE_NUMBER" );

    /**
     * Line style, that use a date axis with a position/category of the bars set on a continuous date scale.
     */
    public static final ContinuousLineStyle LINE_DATE = new ContinuousLineStyle( "ContinuousLineStyle.LINE_DATE" );

    /**
     * The constructor is private, so LINE_NUMBER and LINE_DATE are the only instances created
     * here. readResolve maps deserialized copies back onto them.
     */
    private ContinuousLineStyle(String name) {
        super(name);
    }

    /**
     * Compares this {@code ContinuousLineStyle} to specified object.
     */
    @Override
    public boolean equals(Object other) {
        // The superclass check runs first. The type check then keeps a ContinuousBarStyle from
        // ever equalling a ContinuousLineStyle.
        if(!super.equals(other)) {
            return false;
        }
        if(!(other instanceof ContinuousLineStyle)) {
            return false;
        }
        ContinuousLineStyle o = (ContinuousLineStyle)other;
        // Styles compare by name. ContinuousStyle derives the axis type from the suffix of this
        // same name.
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
        return new ContinuousLinePlot(this);
    }

    /**
     * Returns a list of allowed datasets. Every plot style has dedicated datasets classes, that can be used with such style. For this plot style
     * allowed datasets are:
     * <s>
     * <li>{@link com.inet.report.chart.dataset.ForAllRecordsDataset ForAllRecordsDataset}
     * <li>{@link com.inet.report.chart.dataset.ForEachRecordDataset ForEachRecordDataset}
     * <li>{@link com.inet.report.chart.dataset.OneGroupDataset OneGroupDataset}
     * <li>{@link com.inet.report.chart.dataset.TwoGroupsDataset TwoGroupsDataset}
     * </s>
     * <p>In addition dataset has satisfy following rules:
     * <s>
     * <li>first and second column of dataset has to contain dates or numbers
     * </s>
     * <p>Example of dataset compatible with LINE_DATE or LINE_NUMBER:
     * <TABLE cellpadding="0" cellspacing="0">
     * <TR>
     * <TD VALIGN="top"><FONT SIZE="1">&nbsp;Series/Category&nbsp;</FONT></TD>
     * <TD ALIGN="center" VALIGN="top"><FONT SIZE="1">&nbsp;Series 1&nbsp;</FONT></TD>
     * <TD ALIGN="center" VALIGN="top"><FONT SIZE="1">&nbsp;Series 2&nbsp;</FONT></TD>
     * </TR>
     * <TR>
     * <TD VALIGN="top"><FONT SIZE="1">&nbsp;{Invoices.date}&nbsp;</FONT></TD>
     * <TD ALIGN="center" VALIGN="top"><FONT SIZE="1">&nbsp;2&nbsp;</FONT></TD>
     * <TD ALIGN="center" VALIGN="top"><FONT SIZE="1">&nbsp;5&nbsp;</FONT></TD>
     * </TR>
     * <TR>
     * <TD VALIGN="top"><FONT SIZE="1">&nbsp;2004-09-27&nbsp;</FONT></TD>
     * <TD ALIGN="center" VALIGN="top"><FONT SIZE="1">&nbsp;6&nbsp;</FONT></TD>
     * <TD ALIGN="center" VALIGN="top"><FONT SIZE="1">&nbsp;9&nbsp;</FONT></TD>
     * </TR>
     * </TABLE>
     *
     * @param report RDC report
     * @return list of allowed datasets for this plot style.
     */
    @Override
    public List getAllowedDatasets(Chart2 report) {
        // A new list with four new datasets for the given chart is built on every call, so callers
        // may change it freely.
        List allowedDatasets = new ArrayList(4);
        allowedDatasets.add(new ForAllRecordsDataset(report));
        allowedDatasets.add(new ForEachRecordDataset(report));
        allowedDatasets.add(new OneGroupDataset(report));
        allowedDatasets.add(new TwoGroupsDataset(report));
        return allowedDatasets;
    }

    /**
     * Manages serialization.
     */
    private Object readResolve() throws ObjectStreamException {
        // Returns the shared constant whose name matches, so identity comparisons with LINE_DATE
        // and LINE_NUMBER hold after deserialization. A name matching neither resolves to null.
        ContinuousLineStyle result = null;
        if(this.equals(LINE_DATE)) {
            result = LINE_DATE;
        } else if(this.equals(LINE_NUMBER)) {
            result = LINE_NUMBER;
        }
        return result;
    }
}
