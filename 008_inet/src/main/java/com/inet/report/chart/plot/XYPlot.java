package com.inet.report.chart.plot;

import org.jfree.chart.labels.BubbleXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartBuilder;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.dataset.DatasetReader;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.dataset.XYDataset;
import com.inet.report.chart.format.ChartFormat;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class holds the settings for a chart in some 'XY' style.
 *
 */
public class XYPlot extends AbstractPlot {

    /**
     * The default display style.
     */
    public static final XYStyle DEFAULT_STYLE = XYStyle.SCATTER;

    /**
     * The default size coefficient.
     */
    public static final double DEFAULT_SIZE_COEFFICIENT = 0.3;

    private XYStyle style;
    private XYDataset dataset;
    private ContinuousNumberAxis categoryAxis;
    private ContinuousNumberAxis dataAxis;
    private double sizeCoefficient;

    /**
     * Creates a XY plot with default style.
     *
     * @see #DEFAULT_STYLE
     */
    public XYPlot() {
        this( XYPlot.DEFAULT_STYLE );
    }

    /**
     * Creates a XY plot with a specific style.
     *
     * @param style
     *            & {@sameas ChartStyle}
     * @throws NullPointerException
     *             if the parameter is null
     */
    public XYPlot( final XYStyle style ) {
        super();
        if( style == null ) {
            throw ChartHelper.nullParameterException( "style" );
        }
        this.style = style;
        setCategoryAxis( new ContinuousNumberAxis() );
        setDataAxis( new ContinuousNumberAxis() );
        // The coefficient starts at 0.3, inside the range 0 to 1 that setSizeCoefficient enforces.
        sizeCoefficient = DEFAULT_SIZE_COEFFICIENT;
    }

    /**
     * {@inheritDoc}
     *
     * @return & {@sameas Plot_getDataset}
     */
    public XYDataset getDataset() {
        return dataset;
    }

    /**
     * {@inheritDoc}
     *
     * @param dataset
     *            & {@sameas Plot_setDataset_dataset}
     */
    public void setDataset( final XYDataset dataset ) {
        if( dataset == null ) {
            throw ChartHelper.nullParameterException( "dataset" );
        }
        this.dataset = dataset;
        this.dataset.updateReferences();
    }

    /**
     * Gets the axis.
     *
     * @return The axis.
     */
    public ContinuousNumberAxis getCategoryAxis() {
        return categoryAxis;
    }

    /**
     * Sets the axis.
     *
     * @param axis
     *            The axis.
     * @throws NullPointerException
     *             if the parameter is null
     */
    public void setCategoryAxis( final ContinuousNumberAxis axis ) {
        if( axis == null ) {
            throw ChartHelper.nullParameterException( "categoryAxis" );
        }
        this.categoryAxis = axis;
    }

    /**
     * Gets the data axis.
     *
     * @return The data axis.
     */
    public ContinuousNumberAxis getDataAxis() {
        return dataAxis;
    }

    /**
     * Sets the data axis.
     *
     * @param dataAxis
     *            The data axis.
     * @throws NullPointerException
     *             if the parameter is null
     */
    public void setDataAxis( final ContinuousNumberAxis dataAxis ) {
        if( dataAxis == null ) {
            throw ChartHelper.nullParameterException( "dataAxis" );
        }
        this.dataAxis = dataAxis;
    }

    /**
     * Gets the display style.
     *
     * @return The display style.
     */
    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the display style for this plot.
     *
     * @param style
     *            The display style.
     * @throws NullPointerException
     *             if the parameter is null
     */
    public void setStyle( final XYStyle style ) {
        if( style == null ) {
            throw ChartHelper.nullParameterException( "style" );
        }
        this.style = style;
    }

    /**
     * Gets the size coefficient, the value is between 0.0 and 1.0 and is used
     * to detemine the radius of the items.
     *
     * @return The size coefficient.
     */
    public double getSizeCoefficient() {
        return sizeCoefficient;
    }

    /**
     * Sets the size coefficient, the value is between 0.0 and 1.0 and is used
     * to detemine the radius of the items.
     *
     * @param sizeCoefficient
     *            The size coefficient.
     * @throws IllegalArgumentException
     *             if the parameter is out of the allowed range
     */
    public void setSizeCoefficient( final double sizeCoefficient ) {
        // Both ends are inclusive, so 0 and 1 are accepted. NaN fails both comparisons and is
        // stored without an error.
        if( sizeCoefficient < 0 || sizeCoefficient > 1 ) {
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
            LabelProvider lp = dataset.getLabelProvider();
            ChartStyle style = getStyle();
            // Identity is used here; it holds because readResolve in XYStyle maps deserialized
            // styles back to the shared constants.
            if( style == XYStyle.SCATTER ) {
                ChartBuilder.setTitleText( chart.getHeaderTitle(), ChartHelper.getMessage( "ScatterChart", chart.getLocalizationResources() ) );
                ChartBuilder.setTitleText( chart.getFootnote(), lp.getLabel( 1 ) );
            } else if( style == XYStyle.BUBBLE ) {
                ChartBuilder.setTitleText( chart.getHeaderTitle(), ChartHelper.getMessage( "BubbleChart", chart.getLocalizationResources() ) );
                // For bubbles the footnote is the localized size text, one space, then label 1,
                // e.g. "Bubble size Volume".
                ChartBuilder.setTitleText( chart.getFootnote(), ChartHelper.getMessage( "BubbleSize", chart.getLocalizationResources() ) + " " + lp.getLabel( 1 ) );
            }
            // Axis titles take labels 2 and 4 of the label provider for every style.
            ChartBuilder.setTitleText( getCategoryAxis().getTitle(), lp.getLabel( 2 ) );
            ChartBuilder.setTitleText( getDataAxis().getTitle(), lp.getLabel( 4 ) );
        }
    }

    /**
     * Gets a label generator for labels.
     *
     * @param locale
     *            {@sameas Entity_createLabelGenerator_locale}
     * @return The label generator
     */
    XYItemLabelGenerator createLabelGenerator( Locale locale ) {
        XYItemLabelGenerator lg = null;
        NumberFormat format = NumberFormat.getInstance( locale );
        ChartFormat cformat = getItemLabelFormat();
        // A number-type item label format takes the report locale and replaces the default locale
        // format. Any other format kind is ignored here.
        if( cformat instanceof NumberFormat ) {
            cformat.setLocale( locale );
            format = (NumberFormat)cformat;
        }
        if( getStyle().equals( XYStyle.SCATTER ) ) {
            StringBuffer labelFormat = new StringBuffer();
            if( isShowLabel() ) {
                // Placeholders: {0} is the series label, {1} is x and {2} is y, with bubbles
                // adding {3} for the size. With both label and value shown this gives "{0}  ({1},
                // {2})".
                labelFormat.append( "{0}" ); //$NON-NLS-1$
                if( isShowValue() ) {
                    labelFormat.append( "  " ); //$NON-NLS-1$
                }
            }
            if( isShowValue() ) {
                labelFormat.append( "({1}, {2})" ); //$NON-NLS-1$
            }
            // If neither label nor value is shown, no generator is created and null is returned,
            // so callers must handle null.
            if( labelFormat.length() > 0 ) {
                lg = new StandardXYItemLabelGenerator( labelFormat.toString(), format, format );
            }
        } else if( getStyle().equals( XYStyle.BUBBLE ) ) {
            StringBuffer labelFormat = new StringBuffer();
            if( isShowLabel() ) {
                labelFormat.append( "{0}" ); //$NON-NLS-1$
                if( isShowValue() ) {
                    labelFormat.append( "  " ); //$NON-NLS-1$
                }
            }
            if( isShowValue() ) {
                labelFormat.append( "({1}, {2}, {3})" ); //$NON-NLS-1$
            }
            if( labelFormat.length() > 0 ) {
                lg = new BubbleXYItemLabelGenerator( labelFormat.toString(), format, format, format );
            }
        }
        // A style other than SCATTER or BUBBLE also returns null.
        return lg;
    }

    /**
     * {@inheritDoc}
     *
     * @param offset {@sameas PrintWriter}
     */
    @Override
    protected StringBuffer createProperties( int offset ) {
        StringBuffer props = super.createProperties( offset );
        // The coefficient is written with String.valueOf, which readProperties can parse back with
        // Double.valueOf.
        ChartXmlUtils.appendValueElement( props, offset, "SizeCoefficient", String.valueOf( getSizeCoefficient() ) );

        return props;
    }

    /**
     * {@inheritDoc}
     *
     * @param writer {@sameas PrintWriter}
     * @param offset {@sameas PrintWriter}
     */
    @Override
    protected void saveProperties( PrintWriter writer, int offset ) {
        super.saveProperties( writer, offset );

        offset++;
        // An unset dataset is skipped in the output, but both axes are always written.
        if( dataset != null ) {
            DatasetReader.saveDataset( dataset, writer, offset );
        }
        categoryAxis.saveProperties( writer, offset, "CategoryAxis" );
        dataAxis.saveProperties( writer, offset, "DataAxis" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readProperties( Element node, Chart2 chart ) {
        super.readProperties( node, chart );
        NodeList list = node.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ ) {
            if( list.item( i ) instanceof Element ) {
                Element item = (Element)list.item( i );
                if( item.getNodeName().equals( "CategoryAxis" ) ) {
                    categoryAxis.readProperties( item );
                } else if( item.getNodeName().equals( "DataAxis" ) ) {
                    dataAxis.readProperties( item );
                } else if( item.getNodeName().equals( "SizeCoefficient" ) ) {
                    String value = item.getAttribute( "value" );
                    if( value.length() > 0 ) {
                        // A value that is not a number makes Double.valueOf throw
                        // NumberFormatException.
                        double valueDouble = Double.valueOf( value );
                        // Values outside 0 to 1 are skipped here rather than left to the setter to
                        // reject, so the default or previous value stays.
                        if( valueDouble >= 0 && valueDouble <= 1 ) {
                            setSizeCoefficient( valueDouble );
                        }
                    }
                } else if( item.getNodeName().equals( "Dataset" ) ) {
                    // The cast assumes the reader built an XYDataset; any other dataset type
                    // throws ClassCastException.
                    setDataset( (XYDataset)DatasetReader.readDataset( item, chart ) );
                }
            }
        }
    }
}
