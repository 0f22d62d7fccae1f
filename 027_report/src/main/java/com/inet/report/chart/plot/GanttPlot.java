/*
 * Holds the settings of a Gantt chart plot: its style, a Gantt dataset, a group category axis, a
 * date data axis, and integer data-point alignment and position values. The constructor installs
 * fresh axes, alignment 0 and position 10, so after construction only the dataset can still be
 * absent. saveProperties writes the dataset and both axes one nesting level deeper. toXml writes
 * the two data-point settings only when they differ from the constructor defaults. readProperties
 * walks the child elements of a stored plot element and routes each by name to an axis, a setting
 * or the dataset.
 */
package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.ChartUtil;
import com.inet.report.ChartElementReader;
import com.inet.report.chart.ChartXmlHelper;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.dataset.GanttDataset;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Gantt plot.
 *
 */
public class GanttPlot extends AbstractPlot {

    /**
     * The default {@link GanttStyle}.
     */
    public static final GanttStyle DEFAULT_STYLE = GanttStyle.GANTT;

    private GanttStyle style;
    /**
     * Stays null until setDataset runs, which is why the title, reference and save methods each
     * check for null first.
     */
    private GanttDataset dataset;
    private GroupAxis categoryAxis;
    private ContinuousDateAxis dataAxis;
    /**
     * Both data-point fields are only changed through setters that validate the value, so a stored
     * value has already passed ChartUtil's checks.
     */
    private int dataPointsAlignment;
    private int dataPointsPosition;

    /**
     * Creates a new gantt plot with the default style.
     */
    public GanttPlot() {
        this( DEFAULT_STYLE );
    }

    /**
     * Creates a new gantt plot according to the given style.
     */
    public GanttPlot( GanttStyle style ) {
        super();
        if( style == null ) {
            throw ChartUtil.nullArgumentException( "style" );
        }
        this.style = style;
        // Going through the null-checking setters ensures that both axes exist before
        // saveProperties dereferences them.
        setCategoryAxis( new GroupAxis() );
        setDataAxis( new ContinuousDateAxis() );
        // These defaults must match the values that toXml skips; otherwise a plot saved with
        // default settings would read back differently.
        dataPointsAlignment = 0;
        dataPointsPosition = 10;
    }

    /**
     * Gets the dataset.
     *
     * @return the dataset.
     */
    @Override
    public GanttDataset getDataset() {
        return dataset;
    }

    /**
     * Sets the dataset.
     */
    public void setDataset( GanttDataset dataset ) {
        if( dataset == null ) {
            throw ChartUtil.nullArgumentException( "dataset" );
        }
        this.dataset = dataset;
    }

    /**
     * Gets the group axis.
     *
     * @return the group axis.
     */
    public GroupAxis getCategoryAxis() {
        return categoryAxis;
    }

    /**
     * Sets the group axis.
     */
    public void setCategoryAxis( GroupAxis categoryAxis ) {
        if( categoryAxis == null ) {
            throw ChartUtil.nullArgumentException( "categoryAxis" );
        }
        this.categoryAxis = categoryAxis;
    }

    /**
     * Gets the data axis.
     *
     * @return the data axis.
     */
    public ContinuousDateAxis getDataAxis() {
        return dataAxis;
    }

    /**
     * Sets the data axis.
     */
    public void setDataAxis( ContinuousDateAxis dataAxis ) {
        if( dataAxis == null ) {
            throw ChartUtil.nullArgumentException( "dataAxis" );
        }
        this.dataAxis = dataAxis;
    }

    /**
     * @see com.inet.report.chart.plot.AbstractPlot#getStyle()
     */
    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the style.
     */
    public void setStyle( GanttStyle style ) {
        if( style == null ) {
            throw ChartUtil.nullArgumentException( "style" );
        }
        this.style = style;
    }

    /**
     * Gets the data points alignment.
     * @return the data points alignment.
     */
    public int getDataPointsAlignment() {
        return dataPointsAlignment;
    }

    /**
     * Sets the data points alignment.
     * @param alignment the data points alignment
     */
    public void setDataPointsAlignment( int alignment ) {
        // The value is validated before it is assigned, so a rejected alignment leaves the
        // previous value in place.
        ChartUtil.validateDataPointsAlignment( alignment );
        this.dataPointsAlignment = alignment;
    }

    /**
     * Gets the data points position.
     * @return the data points position.
     */
    public int getDataPointsPosition() {
        return dataPointsPosition;
    }

    /**
     * Sets the data points position.
     * @param position position the data points position
     */
    public void setDataPointsPosition( int position ) {
        // As with alignment, the field is only assigned if validation succeeds.
        ChartUtil.validateDataPointsPosition( position );
        this.dataPointsPosition = position;
    }

    /**
    * Refreshes all dynamically generated titles.
    * @param ext The extension data.
    */
    @Override
    public void refreshAutoTitles( ChartExtended ext ) {
        if( dataset != null ) {
            // Only the first title label is used, and it becomes the header's automatic title;
            // without a dataset the header title is left unchanged.
            String[] titles = dataset.getTitleLabels( dataset.getDataLabels() );
            ext.getHeaderTitle().setAutoTitle( titles[0] );
        }
    }

    /**
     * @see com.inet.report.chart.plot.AbstractPlot#getReferencedObject()
     */
    @Override
    public List getReferencedObject() {
        // The dataset's references are appended to the list from the superclass, so callers see
        // both sets in one list.
        List refs = super.getReferencedObject();
        if( getDataset() != null ) {
            refs.addAll( getDataset().getReferencedObject() );
        }
        return refs;
    }

    /**
     * @see com.inet.report.chart.plot.AbstractPlot#saveProperties(java.io.PrintWriter, int)
     */
    @Override
    final protected void saveProperties( PrintWriter out, int level ) {
        super.saveProperties( out, level );
        int nextLevel = level + 1;
        if( dataset != null ) {
            // The dataset is written before the two axes, each one nesting level below the plot.
            dataset.saveProperties( out, nextLevel );
        }
        categoryAxis.saveProperties( out, nextLevel, "CategoryAxis" );
        dataAxis.saveProperties( out, nextLevel, "DataAxis" );
    }

    /**
     * @see com.inet.report.chart.plot.AbstractPlot#toXml(int)
     */
    @Override
    final protected StringBuffer toXml( int ind ) {
        StringBuffer ret = super.toXml( ind );
        // data points aligment
        if( getDataPointsAlignment() != 0 ) {
            // Only a non-default alignment is written. For example, alignment 2 produces an
            // element, while 0 is omitted and reading then keeps the constructor default.
            ChartXmlHelper.appendElement( ret, ind, "DataPointsAlignment", String.valueOf( getDataPointsAlignment() ) );
        }
        // data points position
        if( getDataPointsPosition() != 10 ) {
            // Position 12 is written, but 10 is left out for the same reason.
            ChartXmlHelper.appendElement( ret, ind, "DataPointsPosition", String.valueOf( getDataPointsPosition() ) );
        }

        return ret;
    }

    /**
     * Read properties
     */
    @Override
    public void readProperties( Element xmlElement, ChartExtended chartDesignerExtension ) {
        super.readProperties( xmlElement, chartDesignerExtension );

        NodeList childNodes = xmlElement.getChildNodes();
        Element el;
        for( int i = 0; i < childNodes.getLength(); i++ ) {
            // Text and other non-element children, such as whitespace between elements, are
            // skipped.
            if( !( childNodes.item( i ) instanceof Element ) ) {
                continue;
            }
            el = (Element)childNodes.item( i );
            if( el.getNodeName().equals( "CategoryAxis" ) ) {
                categoryAxis.readProperties( el );
            } else if( el.getNodeName().equals( "DataAxis" ) ) {
                dataAxis.readProperties( el );
            } else if( el.getNodeName().equals( "DataPointsPosition" ) ) {
                String dataPointsPosition;
                if( ( dataPointsPosition = el.getAttribute( "value" ) ).length() > 0 ) {
                    // A non-numeric attribute makes parseInt throw a NumberFormatException, which
                    // ends the whole read.
                    int position = Integer.parseInt( dataPointsPosition );
                    // Only positions 10 to 13 are accepted; any other number is ignored silently
                    // and the current position is kept.
                    if( position == 13
                        || position == 12
                        || position == 11
                        || position == 10 ) {
                        setDataPointsPosition( position );
                    }
                }
            } else if( el.getNodeName().equals( "DataPointsAlignment" ) ) {
                String dataPointsAlignment;
                if( ( dataPointsAlignment = el.getAttribute( "value" ) ).length() > 0 ) {
                    int alignment = Integer.parseInt( dataPointsAlignment );
                    // Only alignments 0, 1 and 2 are accepted; any other value leaves the current
                    // alignment unchanged.
                    if( alignment == 0
                        || alignment == 2
                        || alignment == 1 ) {
                        setDataPointsAlignment( alignment );
                    }
                }
            } else if( el.getNodeName().equals( "Dataset" ) ) {
                // The result is cast to GanttDataset, so another dataset type throws a
                // ClassCastException, and a null result is rejected by setDataset.
                setDataset( (GanttDataset)ChartElementReader.readDataset( el, chartDesignerExtension ) );
            }
        }
    }

}
