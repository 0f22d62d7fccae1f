package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.ChartUtil;
import com.inet.report.DatasetFactory;
import com.inet.report.RDC;
import com.inet.report.chart.PropertyWriter;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.PieDataset;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The base class for a pie chart.
 */
public class PiePlot extends AbstractPlot {

    /**
     * The default pie chart style for the base class is
     * {@linkplain PieStyle#PIE2D}.
     */
    public static final PieStyle DEFAULT_STYLE = PieStyle.PIE2D;

    /**
     * The angle which specifies the starting point of a pie chart.
     */
    public static final double DEFAULT_ROTATION_ANGLE = 90.0;

    /**
     * The gap in a pie chart.
     */
    public static final double DEFAULT_DATA_POINTS_GAP = 0.05;

    /**
     * The default background colour of data points in a pie chart: Color(255, 255, 192).
     */
    public static final int DEFAULT_DATA_POINTS_BACKGROUND_COLOR = RDC.toCcColor(new Color(255, 255, 192));

    /**
     * The default style of the slice outline.
     */
    public static final int DEFAULT_DATA_POINTS_OUTLINE_STYLE = 1;

    /**
     * The default width of the outline which separates the pie segments.
     */
    public static final int DEFAULT_DATA_POINTS_OUTLINE_WIDTH = 1;


    private PieStyle style;

    private PieDataset dataset;

    /**
     * Describes whether values having a value of zero are to be hidden or not.
     */
    private boolean ignoreZeroValues;

    private double rotationAngle;

    private double dataPointsGap;

    private int dataPointsBackgroundColor;


    private int dataPointsOutlineColor;

    private int dataPointsOutlineStyle;

    private int dataPointsOutlineWidth;

    private PieLegendLayout legendLayout;

    /**
     * Constructs a new instance of this plot using the default style.
     */
    public PiePlot() {
        this(DEFAULT_STYLE);
    }

    /**
     * Constructs a new instance of this plot using the specified style.
     *
     * @param style The chart style to use in this plot.
     */
    public PiePlot(PieStyle style) {
        if (style == null) {
            throw ChartUtil.nullArgumentException("style");
        }
        this.style = style;
        // Default outline color as an int; buildProperties compares against its own defaults, so
        // changing any default here changes what gets written.
        setOutlineColor(8421504);
        this.rotationAngle = DEFAULT_ROTATION_ANGLE;
        this.dataPointsGap = DEFAULT_DATA_POINTS_GAP;
        this.dataPointsBackgroundColor = DEFAULT_DATA_POINTS_BACKGROUND_COLOR;
        this.dataPointsOutlineColor = 0;
        this.dataPointsOutlineStyle = DEFAULT_DATA_POINTS_OUTLINE_STYLE;
        this.dataPointsOutlineWidth = DEFAULT_DATA_POINTS_OUTLINE_WIDTH;
        this.ignoreZeroValues = false;
        this.legendLayout = PieLegendLayout.SHOW_LABEL;
    }

    /**
     * Gets the dataset used by this pie chart.
     *
     * @return The dataset to be plotted.
     *
     * @see #setDataset(PieDataset dataset)
     */
    public BaseDataset getDataset() {
        return dataset;
    }

    /**
     * Sets the dataset to be plotted in this pie chart.
     *
     * @param dataset The dataset to be plotted.
     *
     * @see #getDataset
     */
    public void setDataset(PieDataset dataset) {
        if (dataset == null) {
            throw ChartUtil.nullArgumentException("dataset");
        }
        this.dataset = dataset;
    }

    public ChartStyle getStyle() {
        return style;
    }

    /**
     * @param style Defines the style of the pie object: 2 or 3 dimensional,
     * or ring shaped.
     * @throws IllegalArgumentException if style is null.
     */
    public void setStyle(PieStyle style) {
        if (style == null) {
            throw ChartUtil.nullArgumentException("style");
        }
        this.style = style;
    }

    public boolean isIgnoreZeroValues() {
        return ignoreZeroValues;
    }

    /**
     * Describes whether values having a value of zero are to be hidden or not.
     *
     * @param b whether values having a value of zero are to be hidden or not.
     */
    public void setIgnoreZeroValues(boolean b) {
        ignoreZeroValues = b;
    }

    /**
     * Returns the angle at which pie/ring starts.
     * @return angle
     */
    public double getRotationAngle() {
        return rotationAngle;
    }

    /**
     * Set the angle at which pie/ring starts.
     * @param angle - starting angle in degrees.
     */
    public void setRotationAngle(double angle) {
        rotationAngle = angle;
    }

    /**
     * Returns a factor which lets the explodure of the pie or circle appear larger or smaller.
     * @return double
     */
    public double getDataPointsGap() {
        return dataPointsGap;
    }

    /**
     * Sets a factor which lets the explodure of the pie or circle appear larger or smaller.
     *
     * @param gap The percentage of the gap. To specify a 5 percent gap, pass 0.05. (pass 0 if you do not want a gap.)
     */
    public void setDataPointsGap(double gap) {
        if (gap < 0.0) {
            throw new IllegalArgumentException("The gap is less than zero.");
        }
        dataPointsGap = gap;
    }

    /**
     * Returns the pie's/ring's data point background color.
     * @return color
     */
    public int getDataPointsBackgroundColor() {
        return dataPointsBackgroundColor;
    }

    /**
     * Sets the pie's/ring's data point background color.
     * @param bkgndColor
     */
    public void setDataPointsBackgroundColor(int bkgndColor) {
        dataPointsBackgroundColor = bkgndColor;
    }


    /**
     * Returns the pie's/ring's data point outline color.
     * @return color
     */
    public int getDataPointsOutlineColor() {
        return dataPointsOutlineColor;
    }

    /**
     * Sets the pie's/ring's data point outline color.
     * @param outlineColor
     */
    public void setDataPointsOutlineColor(int outlineColor) {
        dataPointsOutlineColor = outlineColor;
    }

    /**
     * Returns the pie's/ring's data point outline style.
     * @return style
     */
    public int getDataPointsOutlineStyle() {
        return dataPointsOutlineStyle;
    }

    /**
     * Sets the pie's/ring's data point outline style.
     * @param outlineStyle
     */
    public void setDataPointsOutlineStyle(int outlineStyle) {
        dataPointsOutlineStyle = outlineStyle;
    }

    /**
     * Returns the pie's/ring's data point outline width.
     * @return width
     */
    public int getDataPointsOutlineWidth() {
        return dataPointsOutlineWidth;
    }

    /**
     * Sets the pie's/ring's data point outline width.
     * @param outlineWidth
     */
    public void setDataPointsOutlineWidth(int outlineWidth) {
        dataPointsOutlineWidth = outlineWidth;
    }

    /**
     * returns the pie or ring chart legend's layout.
     * @return the pie or ring chart legend's layout.
     */
    public PieLegendLayout getLegendLayout() {
        return legendLayout;
    }

    /**
     * sets the pie or ring chart legend's layout.
     * @param layout  - the pie or ring chart legend's layout to set.
     * @throws IllegalArgumentException if legendLayout is null.
     */
    public void setLegendLayout(PieLegendLayout layout) {
        if (layout == null) {
            throw ChartUtil.nullArgumentException("legendLayout");
        }
        this.legendLayout = layout;
    }

    /**
     * Refreshes automatically updated titles. The titles are updated only when appropriate
     * properties are set to be automatically updated.
     */
    public void refreshAutoTitles(ChartExtended iConvert) {
        if (getDataset() != null) {
            String[] title = getDataset().getTitleLabels(getDataset().getDataLabels());
            iConvert.getHeaderTitle().setAutoTitle(title[0]);
        }
    }

    /**
     * This method returns a list of all the objects which are referenced in this plot and in the data set.
     *
     * @return the list of referenced objects
     */
    public List getReferencedObject() {
        List ref = super.getReferencedObject();
        if (getDataset() != null) {
            ref.addAll(getDataset().getReferencedObject());
        }
        return ref;
    }

    /**
     * Builds the StringBuffer with the pie chart properties.
     * (Derived classes should call the parent class's same method and then access
     * the result buffer in order to append their own properties.)
     * @param tabsQty indentation for child properties
     * @return StringBuffer
     */
    protected final StringBuffer buildProperties(int tabsQty) {
        StringBuffer buf = super.buildProperties(tabsQty);
        // Only values that differ from the defaults are written, so a missing element on read
        // means the default applies.
        if (getDataPointsBackgroundColor() != DEFAULT_DATA_POINTS_BACKGROUND_COLOR) {
            PropertyWriter.appendAttributeElement(buf, tabsQty, "DataPointBackground", "color", String.valueOf(getDataPointsBackgroundColor())); //$NON-NLS-1$ //$NON-NLS-1$
        }
        if (getDataPointsGap() != DEFAULT_DATA_POINTS_GAP) {
            PropertyWriter.appendValueElement(buf, tabsQty, "DataPointGap", String.valueOf(getDataPointsGap())); //$NON-NLS-1$
        }

        // The outline is written as one element whenever any of its three parts differs from the
        // defaults.
        if (getDataPointsOutlineColor() != 0 || getDataPointsOutlineStyle() != DEFAULT_DATA_POINTS_OUTLINE_STYLE
                || getDataPointsOutlineWidth() != DEFAULT_DATA_POINTS_OUTLINE_WIDTH) {
            PropertyWriter.appendLineElement(buf, "DataPointOutline", tabsQty, getDataPointsOutlineColor(), getDataPointsOutlineStyle(), getDataPointsOutlineWidth()); //$NON-NLS-1$
        }

        // Only true is written; false is the default set in the constructor.
        if (isIgnoreZeroValues()) {
            PropertyWriter.appendValueElement(buf, tabsQty, "IgnoreZeroValues", String.valueOf(isIgnoreZeroValues())); //$NON-NLS-1$
        }

        // Uses equals on the key, so SHOW_LABEL is never written out.
        if (!getLegendLayout().equals(PieLegendLayout.SHOW_LABEL)) {
            buf.append(getLegendLayout().toPropertyBuffer(tabsQty));
        }
        if (getRotationAngle() != DEFAULT_ROTATION_ANGLE) {
            PropertyWriter.appendValueElement(buf, tabsQty, "RotationAngle", String.valueOf(getRotationAngle())); //rotation angle //$NON-NLS-1$
        }
        return buf;
    }

    protected final void saveProperties2(PrintWriter w, int tabsQty) {
        super.saveProperties2(w, tabsQty);

        // The dataset is nested one level deeper than the plot's own properties.
        tabsQty++;
        if (getDataset() != null) {
            getDataset().saveProperties(w, tabsQty);
        }
    }

    public void readProperties(Element root, ChartExtended chartConvert) {
        super.readProperties(root, chartConvert);

        NodeList nodeList = root.getChildNodes();
        Element el;
        for (int i = 0; i < nodeList.getLength(); i++) {
            if (nodeList.item(i) instanceof Element) {
                el = (Element)nodeList.item(i);
                if (el.getNodeName().equals("DataPointBackground")) { //$NON-NLS-1$
                    String sText = el.getAttribute("color"); //$NON-NLS-1$
                    if (sText.length() > 0) {
                        // A non-numeric color throws NumberFormatException, and reading stops
                        // there.
                        setDataPointsBackgroundColor(Integer.parseInt(sText));
                    }
                } else if (el.getNodeName().equals("DataPointGap")) { //$NON-NLS-1$
                    String sText = el.getAttribute("value"); //$NON-NLS-1$
                    double v;
                    if (sText.length() > 0) {
                        v = Double.valueOf(sText).doubleValue();
                        // Negative gaps are skipped here instead of letting setDataPointsGap
                        // throw, so the previous value is kept.
                        if (v >= 0) {
                            setDataPointsGap(v);
                        }
                    }
                } else if (el.getNodeName().equals("DataPointOutline")) { //$NON-NLS-1$
                    String sText = el.getAttribute("color"); //$NON-NLS-1$
                    if (sText.length() > 0) {
                        this.setDataPointsOutlineColor(Integer.parseInt(sText));
                    }

                    sText = el.getAttribute("style"); //$NON-NLS-1$
                    if (sText.length() > 0) {
                        int style = Integer.parseInt(sText);
                        // Only styles 0 to 4 are accepted; any other number falls back to the
                        // default style.
                        if (style == 0 || style == 3 || style == 4 || style == 2 || style == 1) {
                            this.setDataPointsOutlineStyle(style);
                        } else {
                            this.setDataPointsOutlineStyle(DEFAULT_DATA_POINTS_OUTLINE_STYLE);
                        }
                    }

                    sText = el.getAttribute("width"); //$NON-NLS-1$
                    if (sText.length() > 0) {
                        int width = Integer.parseInt(sText);
                        // Widths below 1, for example 0 or -3, fall back to the default width of
                        // 1.
                        if (width < 1) {
                            this.setDataPointsOutlineWidth(DEFAULT_DATA_POINTS_OUTLINE_WIDTH);
                        } else {
                            this.setDataPointsOutlineWidth(width);
                        }

                    }
                } else if (el.getNodeName().equals("IgnoreZeroValues")) { //$NON-NLS-1$
                    String sText = el.getAttribute("value"); //$NON-NLS-1$
                    if (sText.length() > 0) {
                        setIgnoreZeroValues(Boolean.valueOf(sText).booleanValue());
                    }
                } else if (el.getNodeName().equals("LegendLayout")) { //$NON-NLS-1$
                    setLegendLayout(PieLegendLayout.getPieLegendLayout(el));
                } else if (el.getNodeName().equals("RotationAngle")) { //rotation angle //$NON-NLS-1$
                    String sText = el.getAttribute("value"); //$NON-NLS-1$
                    if (sText.length() > 0) {
                        setRotationAngle(Double.valueOf(sText).doubleValue());
                    }
                } else if (el.getNodeName().equals("Dataset")) {
                    // The cast fails with ClassCastException if the factory returns a dataset that
                    // is not a PieDataset.
                    setDataset((PieDataset)DatasetFactory.readDataset(el, chartConvert));
                }
            }
        }
    }

}
