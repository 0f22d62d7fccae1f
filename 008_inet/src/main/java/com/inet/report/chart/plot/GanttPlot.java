package com.inet.report.chart.plot;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartBuilder;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.dataset.DatasetReader;
import com.inet.report.chart.dataset.GanttDataset;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.format.ChartFormat;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class provides implementation of the gantt chart plot.
 * @see GanttPlot#getDataset
 *
 */
public class GanttPlot extends AbstractPlot {

    /**
     * Default gantt plot style.
     */
    public static final GanttStyle DEFAULT_STYLE = GanttStyle.GANTT;

    private GanttStyle style;

    /**
     * Stays null until setDataset is called. refreshAutoTitles skips the title update in that
     * case.
     */
    private GanttDataset dataset;

    private GroupAxis categoryAxis;

    private ContinuousDateAxis dataAxis;

    private int itemLabelAlignment;

    private int itemLabelPosition;

    /**
     * Constructs a gantt chart with default style.
     */
    public GanttPlot() {
        this(DEFAULT_STYLE);
    }

    /**
     * Constructs a gantt chart with given style.
     * @param style gantt chart style.
     */
    public GanttPlot(GanttStyle style) {
        if (style == null) {
            throw ChartHelper.nullParameterException("style");
        }
        this.style = style;
        // Both axes are created through their setters, so the non-null rule for the axes holds
        // from construction on.
        setCategoryAxis(new GroupAxis());
        setDataAxis(new ContinuousDateAxis());
        // These defaults are set directly, without the checkAlignment and checkPosition calls.
        // They are among the values readProperties accepts.
        itemLabelAlignment = 0;
        itemLabelPosition = 10;
    }

    /**
     * Returns a dataset used for generating this plot.
     * @return dataset used for generating this plot.
     */
    public GanttDataset getDataset() {
        return dataset;
    }

    /**
     * Sets a dataset used for generating this plot.
     * @param dataset dataset used for generating this plot, must not be null.
     */
    public void setDataset(GanttDataset dataset) {
        // dataset is required
        if (dataset == null) {
            // A null dataset is rejected before the field is assigned, so the previous dataset
            // stays in place.
            throw ChartHelper.nullParameterException("dataset");
        }
        this.dataset = dataset;
        // References are updated only after the new dataset has been stored.
        dataset.updateReferences();
    }

    /**
     * Returns the category axis, that holds categories.
     * @return category axis.
     */
    public GroupAxis getCategoryAxis() {
        return categoryAxis;
    }

    /**
     * Sets new category axis.
     * @param categoryAxis axis with categories, must not be null.
     */
    public void setCategoryAxis(GroupAxis categoryAxis) {
        if (categoryAxis == null) {
            throw ChartHelper.nullParameterException("categoryAxis");
        }
        this.categoryAxis = categoryAxis;
    }

    /**
     * Returns the value axis, that determines duration of the bars.
     * @return axis determines duration of the bars.
     */
    public ContinuousDateAxis getDataAxis() {
        return dataAxis;
    }

    /**
     * Sets new value axis.
     * @param dataAxis axis with data, must not be null.
     */
    public void setDataAxis(ContinuousDateAxis dataAxis) {
        if (dataAxis == null) {
            throw ChartHelper.nullParameterException("dataAxis");
        }
        this.dataAxis = dataAxis;
    }


    /**
     * Returns that style, which is used to create this plot.
     * @return plot style.
     */
    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Returns the horizontal alignment of associated with bars item labels. Can be one of the following constants:
     * ChartConstants.LEFT, ChartConstants.CENTER, ChartConstants.RIGHT.
     * @see #setItemLabelAlignment
     * @return horizontal alignment of bar item labels.
     */
    public int getItemLabelAlignment() {
        return itemLabelAlignment;
    }

    /**
     * Sets the horizontal alignment of item labels.
     * @param alignment horizontal alignment of item labels. Can be one of the following constants: ChartConstants.LEFT,
     * ChartConstants.CENTER, ChartConstants.RIGHT.
     * @see #getItemLabelAlignment
     */
    public void setItemLabelAlignment(int alignment) {
        // The check runs before assignment. If it throws, the previous alignment is kept.
        ChartHelper.checkAlignment(alignment);
        this.itemLabelAlignment = alignment;
    }

    /**
     * Returns the vertical position of associated with bars item labels. Can be one of the following constants:
     * ChartConstants.TOP, ChartConstants.CENTER, ChartConstants.BOTTOM.
     * @see #setItemLabelPosition
     * @return vertical position of bar item labels.
     */
    public int getItemLabelPosition() {
        return itemLabelPosition;
    }

    /**
     * Sets the vertical position of item labels.
     * @param position of label text. Can be one of the following constants; ChartConstants.TOP, ChartConstants.CENTER, ChartConstants.BOTTOM
     * @see #getItemLabelPosition
     */
    public void setItemLabelPosition(int position) {
        // The check runs before assignment. If it throws, the previous position is kept.
        ChartHelper.checkPosition(position);
        this.itemLabelPosition = position;
    }

    /**
     * Refreshes title of chart.
     * @param report data source of chart (RDC report).
     */
    @Override
    public void refreshAutoTitles(Chart2 report) {
        if(dataset != null) {
            LabelProvider rule = dataset.getLabelProvider();
            // The chart title is taken from label 0 of the dataset's label provider.
            ChartBuilder.setTitleText(report.getHeaderTitle(), rule.getLabel(0));
        }
    }

    /**
     * Creates item label generator for this plot. The label is built from the category and/or the value,
     * depending on the show label and show value settings.
     * @param locale locale used for formatting dates.
     * @return created item label generator, or null if neither label nor value is shown
     */
    CategoryItemLabelGenerator createItemLabelGenerator(Locale locale) {
        CategoryItemLabelGenerator itemLabelGenerator = null;

        // The short date format for the locale is the fallback. A user item label format replaces
        // it only when it is a DateFormat, and its locale is set to the given locale first.
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        if (getItemLabelFormat() instanceof DateFormat) {
            ChartFormat userFormat = getItemLabelFormat();
            userFormat.setLocale(locale);
            format= ((DateFormat) userFormat);
        }
        // Following the branch comments, {0} is the label and {2} the value. With both shown, they
        // are joined by three spaces. With neither shown, no generator is created and null is
        // returned.
        if (isShowValue()) {
            if (isShowLabel()) { // value and label
                itemLabelGenerator = new StandardCategoryItemLabelGenerator("{0}   {2}", format);
            } else { // only value
                itemLabelGenerator = new StandardCategoryItemLabelGenerator("{2}", format);
            }
        } else {
            if (isShowLabel()) { // only label
                itemLabelGenerator = new StandardCategoryItemLabelGenerator("{0}", format);
            }
        }
        return itemLabelGenerator;
    }

    /**
     * Writes plot properties, that are not included in <Plot> parent tag nor in <Dataset> tag to XML document.
     * @param out output stream, to which serialized plot will be written.
     * @param indent current indent (one int equals two spaces).
     */
    @Override
    protected void writeContent(PrintWriter out, int indent) {
        super.writeContent(out, indent);
        indent++;
        // Dataset and axes are written one indent level deeper than the content written by the
        // superclass.
        AbstractPlot.writeDatasetAndAxes(out, indent++, dataset, categoryAxis, dataAxis);
    }

    /**
     * Converts plot properties, that describe style parameters and are not included in <Plot> parent tag to XML string.
     * @param indent empty space for better readability.
     * @return updated <RDCChart> tag and newly added tags.
     */
    @Override
    protected StringBuffer toXmlString(int indent) {
        StringBuffer stringBuffer = super.toXmlString(indent);
        // The item label alignment and position are appended after the superclass XML.
        return AbstractPlot.appendItemLabelLayout(stringBuffer, indent, getItemLabelAlignment(), getItemLabelPosition());
    }

    /**
     * Reads properties from XML template.
     * @param plotEl XML element that contains properties.
     * @param report RDC report
     */
    @Override
    public void readProperties(Element plotEl, Chart2 report) {
        super.readProperties(plotEl, report);
        NodeList childs = plotEl.getChildNodes();
        // Non-element children such as text nodes are skipped. Elements with other names are
        // ignored.
        for (int i = 0; i < childs.getLength(); i++) {
            if (childs.item(i) instanceof Element) {
                Element el = (Element)childs.item(i);
                if (el.getNodeName().equals("CategoryAxis")) {
                   // Axis settings are read into the existing axis objects, which are not
                   // replaced.
                   categoryAxis.readProperties(el);
                } else if (el.getNodeName().equals("DataAxis")) {
                    dataAxis.readProperties(el);
                } else if (el.getNodeName().equals("ItemLabelPosition")) {
                    String rawItemLabelPosition = el.getAttribute("value");
                    if (rawItemLabelPosition.length() > 0) {
                        // An empty attribute is skipped. A non-numeric value throws
                        // NumberFormatException. Numbers other than 10 to 13 are ignored, keeping
                        // the current position.
                        int itemLabelPosition = Integer.parseInt(rawItemLabelPosition);
                        if (itemLabelPosition == 13 || itemLabelPosition == 12
                                || itemLabelPosition == 11 || itemLabelPosition == 10) {
                            setItemLabelPosition(itemLabelPosition);
                        }
                    }
                } else if (el.getNodeName().equals("ItemLabelAlignment")) {
                    String rawItemLabelAlignment = el.getAttribute("value");
                    if (rawItemLabelAlignment.length() > 0) {
                        // An empty attribute is skipped. A non-numeric value throws
                        // NumberFormatException. Numbers other than 0, 1 and 2 are ignored,
                        // keeping the current alignment.
                        int itemLabelAlignment = Integer.parseInt(rawItemLabelAlignment);
                        if (itemLabelAlignment == 0 || itemLabelAlignment == 2
                                || itemLabelAlignment == 1) {
                            setItemLabelAlignment(itemLabelAlignment);
                        }
                    }
                } else if (el.getNodeName().equals("Dataset")) {
                    // The cast throws ClassCastException when the element describes a dataset that
                    // is not a GanttDataset. A null result is rejected by setDataset.
                    GanttDataset dataset = (GanttDataset)DatasetReader.readDataset(el, report);
                    setDataset(dataset);
                }
            }
        }
    }
}
