package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartBuilder;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.dataset.DatasetReader;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.dataset.StandardDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A superclass of all standard chart plots.
 */
public abstract class StandardPlot extends AbstractPlot {
    /**
     * Draw position. Can be one of next constants:
     * <ul>
     * <li><CODE>StandardPlot.ITEM_LABEL_POSITION_OUTSIDE_OF_MAX</CODE></li>
     * <li><CODE>StandardPlot.ITEM_LABEL_POSITION_INSIDE_OF_MAX</CODE></li>
     * <li><CODE>StandardPlot.ITEM_LABEL_POSITION_CENTER</CODE></li>
     * <li><CODE>StandardPlot.ITEM_LABEL_POSITION_BASE</CODE></li>
     * </ul>
     */
    public static final int ITEM_LABEL_POSITION_OUTSIDE_OF_MAX = 10;

    /**
     * Label positions are the consecutive values 10 to 13; readProperties accepts only these four.
     */
    public static final int ITEM_LABEL_POSITION_INSIDE_OF_MAX  = 11;

    public static final int ITEM_LABEL_POSITION_CENTER         = 12;

    public static final int ITEM_LABEL_POSITION_BASE           = 13;

    /**
     * Current dataset.
     */
    private StandardDataset          dataset;

    /**
     * Preferred category axis (abscissa).
     */
    private BaseAxis           categoryAxis;

    /**
     * Preferred data axis (ordinate).
     */
    private DiscreteNumberAxis dataAxis;

    /**
     * Show cumulative values in plot. Affect for stacked plots only.
     */
    private boolean            showCumulativeValues;

    /**
     * Position of item label. Can be one of <CODE>ITEM_LABEL_POSITION_OUTSIDE_OF_MAX</CODE>...<CODE>
     * ITEM_LABEL_POSITION_BASE</CODE>.
     */
    private int        itemLabelPosition    = ITEM_LABEL_POSITION_OUTSIDE_OF_MAX;

    /**
     * Returns current dataset.
     *
     * @return current dataset. May be <CODE>null</CODE> if none was set.
     */
    public StandardDataset getDataset() {
        return dataset;
    }

    /**
     * Sets new dataset for this plot.
     *
     * @param standardDataset New dataset. Can't be <CODE>null</CODE>.
     */
    public void setDataset(StandardDataset standardDataset) {
        if (standardDataset == null) {
            throw ChartHelper.nullParameterException("dataset");
        }

        this.dataset = standardDataset;
        // The dataset is stored before updateReferences is called, as in PiePlot.setDataset.
        this.dataset.updateReferences();
    }

    /**
     * Returns preferred category axis (abscissa).
     *
     * @return preferred category axis (abscissa). Never <CODE>null</CODE>.
     */
    public BaseAxis getCategoryAxis() {
        return categoryAxis;
    }

    /**
     * Sets new category axis (abscissa) for the plot.
     *
     * @param categoryAxis New category axis (abscissa). Can't be <CODE>null</CODE>.
     */
    public void setCategoryAxis(BaseAxis categoryAxis) {
        if (categoryAxis == null) {
            throw ChartHelper.nullParameterException("categoryAxis");
        }
        this.categoryAxis = categoryAxis;
    }

    /**
     * Returns preferred data axis (ordinate).
     *
     * @return preferred data axis (ordinate). Never <CODE>null</CODE>.
     */
    public DiscreteNumberAxis getDataAxis() {
        return dataAxis;
    }

    /**
     * Sets new data axis (ordinate) for the plot.
     *
     * @param dataAxis New data axis (ordinate). Can't be <CODE>null</CODE>.
     */
    public void setDataAxis(DiscreteNumberAxis dataAxis) {
        if (dataAxis == null) {
            throw ChartHelper.nullParameterException("dataAxis");
        }
        this.dataAxis = dataAxis;
    }

    /**
     * Returns the flag "Show cumulative values in chart" for stacked charts.
     *
     * @return The detected flag.
     */
    public boolean isShowCumulativeValues() {
        return showCumulativeValues;
    }

    /**
     * Enables or disables the showing of "cumulative values in chart" in the chart. If this flag is enabled,
     * the plots will draws values of stacked charts as cumulative. If this flag is disabled, the plots will
     * draws values of stacked charts as non cumulative.
     *
     * @param status Enables (<CODE>True</CODE>) or disables (<CODE>False</CODE>) the cumulation of stacked
     *            chart values.
     */
    public void setShowCumulativeValues(boolean status) {
        showCumulativeValues = status;
    }

    /**
     * Returns the position of item labels.
     *
     * @return ITEM_LABEL_POSITION_OUTSIDE_OF_MAX.. ITEM_LABEL_POSITION_BASE.
     */
    public int getItemLabelPosition() {
        return itemLabelPosition;
    }

    /**
     * Sets the position of item labels.
     *
     * @param position ITEM_LABEL_POSITION_OUTSIDE_OF_MAX.. ITEM_LABEL_POSITION_BASE.
     */
    public void setItemLabelPosition(int position) {
        // The position is validated before it is stored, so an invalid value leaves the current
        // position unchanged.
        ChartHelper.checkPosition(position);
        itemLabelPosition = position;
    }

    @Override
    public void refreshAutoTitles(Chart2 report) {
        if (dataset != null) {
            LabelProvider lp = dataset.getLabelProvider();
            String title = lp.getLabel(0);
            ChartBuilder.setTitleText(report.getHeaderTitle(), title);
            // Label 2 is the category title. For two-group data, label 3 is appended after a
            // localized separator, for example "Region" + separator + "Year".
            title = lp.getLabel(2);
            if (getDataset() instanceof TwoGroupsDataset) {
                title += ChartHelper.getMessage("Group_Separator", report.getLocalizationResources()) + lp.getLabel(3);
            }
            ChartBuilder.setTitleText(getCategoryAxis().getTitle(), title);
            // Label 4 becomes the data axis title; both axes are assumed non-null, as the
            // constructors of subclasses set them.
            title = lp.getLabel(4);
            ChartBuilder.setTitleText(getDataAxis().getTitle(), title);
        }
    }

    @Override
    public abstract ChartStyle getStyle();

    @Override
    protected void saveExtraProperties(PrintWriter out, int level) {
        super.saveExtraProperties(out, level);

        // Axes are always written, but the dataset only when one is set, so a file may lack the
        // Dataset element.
        if (dataset != null) {
            DatasetReader.write(dataset, out, level);
        }
        // These calls throw NullPointerException if a subclass has not set both axes.
        categoryAxis.saveProperties(out, level, "CategoryAxis");
        dataAxis.saveProperties(out, level, "DataAxis");
    }

    @Override
    protected StringBuffer buildAttributes(int level) {
        final StringBuffer properties = super.buildAttributes(level);
        if (isShowCumulativeValues()) {
            ChartXmlUtils.appendValueElement(properties, level, "ShowCumulativeValues", String.valueOf(isShowCumulativeValues()));
        }
        // Only a position other than the default OUTSIDE_OF_MAX is written.
        if (getItemLabelPosition() != ITEM_LABEL_POSITION_OUTSIDE_OF_MAX) {
            ChartXmlUtils.appendValueElement(properties, level, "ItemLabelPosition", String.valueOf(getItemLabelPosition()));
        }
        return properties;
    }

    @Override
    public void readProperties(Element element, Chart2 report) {
        super.readProperties(element, report);
        NodeList nl = element.getChildNodes();
        for (int j = 0; j < nl.getLength(); j++) {
            if (nl.item(j) instanceof Element) {
                Element elv = (Element)nl.item(j);
                if (elv.getNodeName().equals("ShowCumulativeValues")) {
                    String show = elv.getAttribute("value");
                    if (show.length() > 0) {
                        setShowCumulativeValues(Boolean.valueOf(show));
                    }
                } else if (elv.getNodeName().equals("ItemLabelPosition")) {
                    String pos = elv.getAttribute("value");
                    if (pos.length() > 0) {
                        final int p = Integer.parseInt(pos);
                        // Unknown positions are ignored here rather than passed to
                        // setItemLabelPosition, so bad files keep the default.
                        if (p == ITEM_LABEL_POSITION_BASE || p == ITEM_LABEL_POSITION_CENTER
                                || p == ITEM_LABEL_POSITION_INSIDE_OF_MAX || p == ITEM_LABEL_POSITION_OUTSIDE_OF_MAX) {
                            setItemLabelPosition(p);
                        }
                    }
                } else {
                    if (elv.getNodeName().equals("CategoryAxis")) {
                        // Axis elements update the existing axis objects instead of replacing
                        // them.
                        categoryAxis.readProperties(elv);
                    }
                    if (elv.getNodeName().equals("DataAxis")) {
                        dataAxis.readProperties(elv);
                    }
                    if (elv.getNodeName().equals("Dataset")) {
                        // The cast fails with ClassCastException if the stored dataset is not a
                        // StandardDataset.
                        setDataset((StandardDataset)DatasetReader.read(elv, report));
                    }
                }
            }
        }
    }

}
