/*
 * Configures a scatter or bubble chart: a style, an XY dataset, two continuous number axes and a
 * bubble size coefficient. The constructor installs fresh axes through the null-checking setters,
 * so both axis fields are non-null from construction on, while the dataset stays null until one is
 * set. refreshAutoTitles and createItemLabelGenerator branch on the style to fill default titles
 * and build a JFreeChart item label generator. For persistence, writeProperties and
 * appendProperties emit the dataset, the axes and SizeCoefficient, and readProperties reads those
 * child elements back into the same instance.
 */
package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import org.jfree.chart.labels.BubbleXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartContext;
import com.inet.report.chart.XmlPropertyWriter;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.dataset.DatasetXmlReader;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.dataset.XYDataset;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.ReportFormatContext;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Scatter Chart Plot. This plot is used by Scatter and Bubble charts.
 * 
 */
@PublicApi
public class XYPlot extends AbstractPlot {

    /**
     * default chart Style
     */
    public static final XYStyle DEFAULT_STYLE = XYStyle.SCATTER;

    /**
     * default Size Coefficient
     */
    public static final double DEFAULT_SIZE_COEFFICIENT = 0.3;

    /**
     * Non-null; refreshAutoTitles and createItemLabelGenerator only handle SCATTER and BUBBLE, so
     * another style gets no header or footnote title and a null label generator.
     */
    private XYStyle style;

    private XYDataset dataset;

    private ContinuousNumberAxis categoryAxis;

    private ContinuousNumberAxis dataAxis;

    /**
     * Kept within 0 to 1 inclusive by setSizeCoefficient; starts at DEFAULT_SIZE_COEFFICIENT, 0.3.
     */
    private double sizeCoefficient;

    /**
     * Create new XY Plot.
     */
    public XYPlot() {
        this( DEFAULT_STYLE );
    }

    /**
     * Constructor.
     * @param style Scatter or Bubble style
     */
    public XYPlot( XYStyle style ) {
        if( style == null ) {
            throw ChartUtils.nullArgumentException( "style" );
        }
        this.style = style;
        // Going through the setters applies their null checks; because the axes are created here,
        // writeProperties, readProperties and getReferencedObject can use them without null
        // checks.
        setCategoryAxis( new ContinuousNumberAxis() );
        setDataAxis( new ContinuousNumberAxis() );
        sizeCoefficient = DEFAULT_SIZE_COEFFICIENT;
    }

    /**
     * @return dataset that is used in this plot.
     */
    @Override
    public XYDataset getDataset() {
        return this.dataset;
    }

    /**
     * Set dataset to this plot.
     * @param dataset non-null dataset
     */
    public void setDataset( XYDataset dataset ) {
        if( dataset == null ) {
            throw ChartUtils.nullArgumentException( "dataset" );
        }
        this.dataset = dataset;
        // Runs on every newly assigned dataset, including the one readProperties builds from a
        // Dataset element.
        this.dataset.updateReferences();
    }

    /**
     * @return Axis of category values that is used in this plot.
     */
    public ContinuousNumberAxis getCategoryAxis() {
        return this.categoryAxis;
    }

    /**
     * Set new Category Axis.
     * @param categoryAxis non-null Category Axis
     */
    public void setCategoryAxis( ContinuousNumberAxis categoryAxis ) {
        if( categoryAxis == null ) {
            throw ChartUtils.nullArgumentException( "categoryAxis" );
        }
        this.categoryAxis = categoryAxis;
    }

    /**
     * @return Axis of numeric values that is used in this plot.
     */
    public ContinuousNumberAxis getDataAxis() {
        return this.dataAxis;
    }

    /**
     * Set new Data Axis.
     * @param dataAxis non-null Data Axis
     */
    public void setDataAxis( ContinuousNumberAxis dataAxis ) {
        if( dataAxis == null ) {
            throw ChartUtils.nullArgumentException( "dataAxis" );
        }
        this.dataAxis = dataAxis;
    }

    /**
     * @return style of this plot.
     */
    @Override
    public ChartStyle getStyle() {
        return this.style;
    }

    /**
     * Set new plot style.
     * @param style non-null plot style
     */
    public void setStyle( XYStyle style ) {
        if( style == null ) {
            throw ChartUtils.nullArgumentException( "style" );
        }
        this.style = style;
    }

    /**
     * Return the size coefficient used to calculate the size of bubbles. The greater the size ratio, the larger each bubble will be.
     * @return the Size Coefficient
     */
    public double getSizeCoefficient() {
        return sizeCoefficient;
    }

    /**
     * Sets the size coefficient for bubble charts. The greater the coefficient, the larger each bubble will be.
     * @param sizeCoefficient the size coefficient for bubbles
     */
    public void setSizeCoefficient( double sizeCoefficient ) {
        // Both bounds are accepted: 0.0 and 1.0 pass, while 1.5 or -0.1 throw.
        if( (sizeCoefficient < 0.0) || (sizeCoefficient > 1.0) ) {
            throw new IllegalArgumentException( "Coefficient is out of range (0-1)." );
        }
        this.sizeCoefficient = sizeCoefficient;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshAutoTitles( Chart2 chart ) {
        if( dataset != null ) {
            LabelProvider labelProvider = dataset.getLabelProvider();
            // For scatter, the footnote gets the bare label 1. For bubble, the localized
            // BubbleSize text, a space and label 1 are used instead.
            if( getStyle() == XYStyle.SCATTER ) {
                ChartContext.applyAutoTitle( chart.getHeaderTitle(), ChartUtils.getLocalizedString( "ScatterChart", chart.getLocalizationResources() ) );
                ChartContext.applyAutoTitle( chart.getFootnote(), labelProvider.getLabel( 1 ) );
            } else if( getStyle() == XYStyle.BUBBLE ) {
                ChartContext.applyAutoTitle( chart.getHeaderTitle(), ChartUtils.getLocalizedString( "BubbleChart", chart.getLocalizationResources() ) );
                ChartContext.applyAutoTitle( chart.getFootnote(), ChartUtils.getLocalizedString( "BubbleSize", chart.getLocalizationResources() )
                    + " " + labelProvider.getLabel( 1 ) );
            }
            // axis titles
            ChartContext.applyAutoTitle( getCategoryAxis().getTitle(), labelProvider.getLabel( 2 ) );
            ChartContext.applyAutoTitle( getDataAxis().getTitle(), labelProvider.getLabel( 4 ) );
        }
    }

    XYItemLabelGenerator createItemLabelGenerator( Locale locale ) {
        // formatter for datapoints
        XYItemLabelGenerator labelGenerator = null;
        // Starts from the locale's default number format and switches to the plot's item label
        // format only when that format is a NumberFormat, after setting its formatting context to
        // the default time zone, the given locale and -1.
        NumberFormat format = NumberFormat.getInstance( locale );
        ChartFormat itemLabelFormat = getItemLabelFormat();
        if( itemLabelFormat instanceof NumberFormat ) {
            itemLabelFormat.setFormatingProperties( new ReportFormatContext( TimeZone.getDefault(), locale, -1 ) );
            format = (NumberFormat)itemLabelFormat;
        }
        if( getStyle().equals( XYStyle.SCATTER ) ) {
            // Builds a MessageFormat-style pattern: label only gives "{0}", value only gives
            // "({1}, {2})", and both give "{0}  ({1}, {2})" with two spaces. With neither flag the
            // pattern is empty and no generator is created.
            StringBuilder text = new StringBuilder();
            if( isShowLabel() ) {
                text.append( "{0}" );
                if( isShowValue() ) {
                    text.append( "  " );
                }
            }
            if( isShowValue() ) {
                text.append( "({1}, {2})" );
            }

            if( text.length() > 0 ) {
                labelGenerator = new StandardXYItemLabelGenerator( text.toString(), format, format );
            }
        } else if( getStyle().equals( XYStyle.BUBBLE ) ) {
            StringBuilder text = new StringBuilder();
            if( isShowLabel() ) {
                text.append( "{0}" );
                if( isShowValue() ) {
                    text.append( "  " );
                }
            }
            if( isShowValue() ) {
                // Bubble patterns add a third value {3}; the same number format is passed for all
                // three values.
                text.append( "({1}, {2}, {3})" );
            }

            if( text.length() > 0 ) {
                labelGenerator =
                    new BubbleXYItemLabelGenerator( text.toString(), format, format, format );
            }
        }
        // Null when neither label nor value is shown or when the style is neither SCATTER nor
        // BUBBLE.
        return labelGenerator;
    }

    @Override
    protected StringBuilder appendProperties( int indent ) {
        StringBuilder sb = super.appendProperties( indent );
        // Written even at the default, unlike StandardPlot, which skips default values; 0.3 is
        // emitted as "0.3".
        XmlPropertyWriter.appendProperty( sb, indent, "SizeCoefficient", String.valueOf( getSizeCoefficient() ) );
        return sb;
    }

    @Override
    protected void writeProperties( PrintWriter writer, int indent ) {
        // The post-increment passes the original indent to the superclass and writes the dataset
        // and axes one level deeper, so an indent of 2 gives the superclass 2 and the children 3.
        super.writeProperties( writer, indent++ );
        if( dataset != null ) {
            DatasetXmlReader.writeDataset( dataset, writer, indent );
        }

        categoryAxis.saveProperties( writer, indent, "CategoryAxis" );
        dataAxis.saveProperties( writer, indent, "DataAxis" );
    }

    /**
     * @see com.inet.report.chart.plot.AbstractPlot#readProperties(org.w3c.dom.Element,com.inet.report.Chart2)
     */
    @Override
    public void readProperties( Element node, Chart2 chart ) {
        super.readProperties( node, chart );
        NodeList nodes = node.getChildNodes();
        // Child elements are matched by name, and unknown names are skipped. Axis elements update
        // the existing axis objects in place, while a Dataset element replaces the dataset through
        // setDataset.
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( nodes.item( i ) instanceof Element ) {
                Element ele = (Element)nodes.item( i );
                if( ele.getNodeName().equals( "CategoryAxis" ) ) {
                    categoryAxis.readProperties( ele, chart );
                } else if( ele.getNodeName().equals( "DataAxis" ) ) {
                    dataAxis.readProperties( ele, chart );
                } else if( ele.getNodeName().equals( "SizeCoefficient" ) ) {
                    String attr = ele.getAttribute( "value" );
                    if( attr.length() > 0 ) {
                        // A non-numeric value throws NumberFormatException. A value outside 0 to
                        // 1, such as "1.5", is skipped and leaves the current coefficient
                        // unchanged rather than throwing.
                        double d = Double.valueOf( attr ).doubleValue();
                        if( d >= 0 && d <= 1 ) {
                            setSizeCoefficient( d );
                        }
                    }
                } else if( ele.getNodeName().equals( "Dataset" ) ) {
                    setDataset( (XYDataset)DatasetXmlReader.readDataset( ele, chart ) );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getReferencedObject() {
        // Extends the superclass list in place with the category axis references first and then
        // the data axis references.
        List list = super.getReferencedObject();
        list.addAll( categoryAxis.getReferencedObjects() );
        list.addAll( dataAxis.getReferencedObjects() );
        return list;
    }
}
