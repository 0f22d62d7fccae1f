package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.axis.Axis2;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;

import java.util.List;

/**
 * Base class containing API used to describe particular plot styles:
 * <li>{@link ContinuousBarStyle}
 * <li>{@link ContinuousLineStyle}
 *
 */
public abstract class ContinuousStyle extends ChartStyle {

    /**
     * Creates plot style with given name.
     * @param name plot style name.
     */
    protected ContinuousStyle(String name) {
        super(name);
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
     * <p>Example of dataset compatible with DATE or NUMBER styles:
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
     * @param report RDC report.
     * @return list of allowed datasets for this plot style.
     */
    @Override
    public abstract List getAllowedDatasets(Chart2 report);

    /**
     * Returns default plot for this style.
     * @return default plot for this style.
     */
    @Override
    public abstract AbstractPlot getDefaultPlot();

    /**
     * Returns default axis for this chart style.
     * @return default axis for this chart style.
     */
    public Axis2 getDefaultAxis() {
        // The axis type follows the name suffix. For example, "ContinuousBarStyle.BAR_DATE" ends
        // in "_DATE" and gets a ContinuousDateAxis. A new axis is created on each call. A name
        // with neither suffix yields null, which the plot constructors hand to the category axis
        // setter as is.
        if (this.toString().endsWith("_DATE")) {
            return new ContinuousDateAxis();
        } else if (this.toString().endsWith("_NUMBER")) {
            return new ContinuousNumberAxis();
        }
        return null;
    }

    /**
     * Returns true, if this plot style uses a continuous number data.
     * @return true, if this plot style uses a continuous number data.
     */
    public boolean isNumber() {
        // Uses the same suffix rule as getDefaultAxis, so isNumber and isDate are never both true.
        // For a name with neither suffix, both are false.
        return this.toString().endsWith("_NUMBER");
    }

    /**
     * Returns true, if this plot style uses a continuous date data.
     * @return true, if this plot style uses a continuous date data.
     */
    public boolean isDate() {
        return this.toString().endsWith("_DATE");
    }
}
