package com.inet.report.chart.plot;

import org.jfree.chart.labels.BubbleXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartDrawer;
import com.inet.report.chart.ChartPropertyIo;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.dataset.DatasetUtils;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.dataset.XYDataset;
import com.inet.report.chart.format.ChartFormat;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements a scatter or bubble plot.
 */
public class XYPlot extends AbstractPlot {

    /**
     * The element name is shared by buildProperties and readProperties so the written and the read
     * name always match.
     */
    private static final String TOKEN_SIZE_COEFFICIENT = "SizeCoefficient";
    /** The default xy chart style. */
    public static final XYStyle DEFAULT_STYLE = XYStyle.SCATTER;

    /** The default size coefficient. */
    public static final double DEFAULT_SIZE_COEFFICIENT = 0.3d;

    /** This charts style. */
    private XYStyle style;

    /** The dataset (includes titles of axes). */
    private XYDataset dataset;

    /** The category axis. */
    private ContinuousNumberAxis categoryAxis;

    /** The data axis. */
    private ContinuousNumberAxis dataAxis;

    /**
     * Size coefficient. Values range from 0 to 1.
     */
    private double sizeCoefficient;


    /**
     * Default constructor.
     */
    public XYPlot() {
        this( DEFAULT_STYLE );
    }

    /**
     * Construct a new xy chart plot.
     *
     * @param style
     *            the style.
     */
    public XYPlot( XYStyle style ) {
        if( style == null ) {
            throw ChartUtils.nullArgumentException( "style" );
        }
        this.style = style;
        setCategoryAxis( new ContinuousNumberAxis() );
        setDataAxis( new ContinuousNumberAxis() );
        // 0.3 lies inside the 0 to 1 range that setSizeCoefficient enforces.
        sizeCoefficient = DEFAULT_SIZE_COEFFICIENT;
    }

    /**
     * Return the dataset of the xy chart plot.
     *
     * @return The dataset.
     */
    public XYDataset getDataset() {
        return this.dataset;
    }

    /**
     * Set the dataset of the xy chart plot.
     *
     * @param dataset
     *            The dataset.
     */
    public void setDataset( XYDataset dataset ) {
        if( dataset == null ) {
            throw ChartUtils.nullArgumentException( "dataset" );
        }
        this.dataset = dataset;
        // References are refreshed only after the new dataset is assigned.
        this.dataset.updateReferences();
    }

    /**
     * Return the category axis.
     *
     * @return The category axis.
     */
    public ContinuousNumberAxis getCategoryAxis() {
        return this.categoryAxis;
    }

    /**
     * Set the category axis.
     *
     * @param categoryAxis
     *            The category axis.
     */
    public void setCategoryAxis( ContinuousNumberAxis categoryAxis ) {
        if( categoryAxis == null ) {
            throw ChartUtils.nullArgumentException( "categoryAxis" );
        }
        this.categoryAxis = categoryAxis;
    }

    /**
     * Return the data axis.
     *
     * @return The data axis.
     */
    public ContinuousNumberAxis getDataAxis() {
        return this.dataAxis;
    }

    /**
     * Set the data axis.
     *
     * @param dataAxis
     *            The data axis.
     */
    public void setDataAxis( ContinuousNumberAxis dataAxis ) {
        if( dataAxis == null ) {
            throw ChartUtils.nullArgumentException( "dataAxis" );
        }
        this.dataAxis = dataAxis;
    }

    /**
     * Return the style for this chart.
     *
     * @return The style for this chart.
     */
    @Override
    public ChartStyle getStyle() {
        return this.style;
    }

    /**
     * Set the style.
     *
     * @param style
     *            The style.
     */
    public void setStyle( XYStyle style ) {
        if( style == null ) {
            throw ChartUtils.nullArgumentException( "style" );
        }
        this.style = style;
    }

    /**
     * Returns the size coefficient.
     *
     * @return the size coefficient as double.
     */
    public double getSizeCoefficient() {
        return this.sizeCoefficient;
    }

    /**
     * Sets the size coefficient.
     *
     * @param size
     *            the size coefficient as double.
     */
    public void setSizeCoefficient( double size ) {
        // Both ends are inclusive: 0 and 1 are accepted, and 1.0001 throws.
        if( size < 0 || size > 1 ) {
            throw new IllegalArgumentException( "Coefficient is out of range (0-1)." );
        }
        this.sizeCoefficient = size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshAutoTitles( Chart2 chart ) {
        if( this.dataset != null ) {
            LabelProvider labelProvider = dataset.getLabelProvider();

            // Header and footnote are set only for SCATTER and BUBBLE; the axis titles below are
            // set for any style.
            if( getStyle() == XYStyle.SCATTER ) {
                ChartDrawer.setAutoTitle(
                    chart.getHeaderTitle(),
                    ChartUtils.getMsg( "ScatterChart", chart.getLocalizationResources() ) );
                ChartDrawer.setAutoTitle( chart.getFootnote(), labelProvider.getLabel( 1 ) );
            } else if( getStyle() == XYStyle.BUBBLE ) {
                ChartDrawer.setAutoTitle(
                    chart.getHeaderTitle(),
                    ChartUtils.getMsg( "BubbleChart", chart.getLocalizationResources() ) );
                // For bubbles the footnote is the localized BubbleSize text, a space, then label
                // 1.
                ChartDrawer.setAutoTitle(
                    chart.getFootnote(),
                    ChartUtils.getMsg( "BubbleSize", chart.getLocalizationResources() )
                        + " " + labelProvider.getLabel( 1 ) );
            }

            // The category axis takes label 2 and the data axis label 4, whatever the style.
            ChartDrawer.setAutoTitle( getCategoryAxis().getTitle(), labelProvider.getLabel( 2 ) );
            ChartDrawer.setAutoTitle( getDataAxis().getTitle(), labelProvider.getLabel( 4 ) );
        }
    }

    /**
     * Creates a label generator for <code>this</code> <code>XYPlot</code>.
     *
     * @param locale
     *            the Locale of the chart.
     * @return The label generator.
     */
    XYItemLabelGenerator createXYItemLabelGenerator( Locale locale ) {
        XYItemLabelGenerator itemLabelGenerator = null;
        NumberFormat format = NumberFormat.getInstance( locale );
        ChartFormat chartFormat = getItemLabelFormat();
        if( chartFormat instanceof NumberFormat ) {
            // This changes the locale on the plot's own format object, so it stays set after this
            // call.
            chartFormat.setLocale( locale );
            format = (NumberFormat)chartFormat;
        }
        // Example: with label and value shown, SCATTER gives "{0}  ({1}, {2})", the label, two
        // spaces, then the x and y values.
        if( getStyle().equals( XYStyle.SCATTER ) ) {
            StringBuffer itemLabelFormat = new StringBuffer();
            if( isShowLabel() ) {
                itemLabelFormat.append( "{0}" ); //$NON-NLS-1$
                if( isShowValue() ) {
                    itemLabelFormat.append( "  " ); //$NON-NLS-1$
                }
            }
            if( isShowValue() ) {
                itemLabelFormat.append( "({1}, {2})" ); //$NON-NLS-1$
            }
            // With neither label nor value shown, no generator is built and null is returned; the
            // same holds for any style other than SCATTER or BUBBLE.
            if( itemLabelFormat.length() > 0 ) {
                itemLabelGenerator = new StandardXYItemLabelGenerator( itemLabelFormat.toString(), format, format );
            }
        } else if( getStyle().equals( XYStyle.BUBBLE ) ) {
            StringBuffer itemLabelFormat = new StringBuffer();
            if( isShowLabel() ) {
                itemLabelFormat.append( "{0}" ); //$NON-NLS-1$
                if( isShowValue() ) {
                    itemLabelFormat.append( "  " ); //$NON-NLS-1$
                }
            }
            if( isShowValue() ) {
                itemLabelFormat.append( "({1}, {2}, {3})" ); //$NON-NLS-1$
            }
            if( itemLabelFormat.length() > 0 ) {
                // The one format is used for all three values, x, y and the bubble size.
                itemLabelGenerator = new BubbleXYItemLabelGenerator(
                    itemLabelFormat.toString(),
                    format,
                    format,
                    format );
            }
        }
        return itemLabelGenerator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StringBuffer buildProperties( int indent ) {
        StringBuffer buffer = super.buildProperties( indent );
        // The value is written by String.valueOf, so the default appears as "0.3" and
        // readProperties parses it back with Double.valueOf.
        ChartPropertyIo.appendProperty( buffer, indent, TOKEN_SIZE_COEFFICIENT, String.valueOf( getSizeCoefficient() ) );
        return buffer;
    }

    /**
     * Writes chart properties to a print writer.
     *
     * @param writer
     *            is the writer
     * @param indent
     *            is the indent
     */
    @Override
    protected void writeProperties( PrintWriter writer, int indent ) {
        // super writes at the given indent; the dataset and axes go one level deeper.
        super.writeProperties( writer, indent++ );

        // A plot with no dataset writes only its axes.
        if( dataset != null ) {
            DatasetUtils.writeDataset( dataset, writer, indent );
        }

        // axes
        categoryAxis.saveProperties( writer, indent, "CategoryAxis" ); //$NON-NLS-1$
        dataAxis.saveProperties( writer, indent, "DataAxis" ); //$NON-NLS-1$
    }

    /**
     * Reads chart properties.
     *
     * @param node
     *            is the charts node.
     * @param chart
     *            the chart, needed for database access
     */
    @Override
    public void readProperties( Element node, Chart2 chart ) {
        super.readProperties( node, chart );

        NodeList children = node.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ ) {
            if( children.item( i ) instanceof Element ) {
                Element child = (Element)children.item( i );

                if( child.getNodeName().equals( "CategoryAxis" ) ) { //$NON-NLS-1$
                    categoryAxis.readProperties( child );
                } else if( child.getNodeName().equals( "DataAxis" ) ) { //$NON-NLS-1$
                    dataAxis.readProperties( child );
                } else if( child.getNodeName().equals( TOKEN_SIZE_COEFFICIENT ) ) {
                    String str = child.getAttribute( "value" );
                    if( str.length() > 0 ) {
                        // Non-numeric text throws NumberFormatException.
                        double coefficient = Double.valueOf( str );
                        // Out-of-range values, and NaN, which fails both tests, are skipped
                        // instead of reaching the setter, so the current coefficient stays.
                        if( coefficient >= 0 && coefficient <= 1 ) {
                            setSizeCoefficient( coefficient );
                        }
                    }
                } else if( child.getNodeName().equals( "Dataset" ) ) { //$NON-NLS-1$
                    // The dataset read must be an XYDataset, or the cast throws
                    // ClassCastException.
                    setDataset( (XYDataset)DatasetUtils.readDataset( child, chart ) );
                }
            }
        }
    }
}
