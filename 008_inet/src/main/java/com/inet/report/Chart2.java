package com.inet.report;

import org.jfree.data.general.Dataset;
import com.inet.report.chart.ChartBuilder;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.Legend;
import com.inet.report.chart.LegendPlacement;
import com.inet.report.chart.TagReader;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.BarPlot;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DStyle;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.parser.NodeNameHelper;
import com.inet.report.parser.ParserException;
import com.inet.report.parser.ReportElement;
import com.inet.report.parser.XmlNodeHandler;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class represents the Chart-Element in the Report. The Chart can be displayed in several styles.
 * <br>The {@link ChartStyle} determines the default plot of the Chart.
 * <br>The orientation can be set with {@link #setPlotOrientation(String) }.
 */
public class Chart2 extends Element implements HyperlinkProperties
{

    /** The default ChartStyle. Only used in the standard constructor of this class. */
    public static final ChartStyle DEFAULT_CHART_STYLE = BarStyle.BAR2D;

    /** the default font name. */
    public static final String DEFAULT_FONT_NAME = "SansSerif";

    /** The constant for the default header title. */
    public static final ChartTitle
        DEFAULT_HEADER_TITLE = new ChartTitle( new Font( DEFAULT_FONT_NAME, Font.ITALIC, 18 ), 255 );

    /** The constant for the default subtitle. */
    public static final ChartTitle
        DEFAULT_SUBTITLE_TITLE = new ChartTitle( new Font( DEFAULT_FONT_NAME, Font.BOLD, 14 ), 16711680 );

    /** The constant for the default footnote. */
    public static final ChartTitle
        DEFAULT_FOOTNOTE_TITLE = new ChartTitle( new Font( DEFAULT_FONT_NAME, Font.ITALIC, 12 ), 0 );

    /** The vertical plot orientation. */
    public static final String PLOT_ORIENTATION_VERTICAL = "PlotOrientation.VERTICAL";

    /** The horizontal plot orientation. */
    public static final String PLOT_ORIENTATION_HORIZONTAL = "PlotOrientation.HORIZONTAL";

    private String plotOrientation;

    private ChartPlot plot;

    private ChartTitle headerTitle;

    private ChartTitle subtitle;

    private ChartTitle footnote;

    private Legend legend;

    // temporary context for parsers
    private transient ParseContext chartContext;

    private HashMap referenceMap;

    private int counter;

    /**
     * Create a new Chart2 Element of the reportEngine in the specified Section with default configuration.
     * Use the {@link #DEFAULT_CHART_STYLE} to create the Chart. By default, the vertical orientation
     * {@link #PLOT_ORIENTATION_VERTICAL} is set.
     *
     * @param aSection The Section element in which the Chart Element is located.
     * @param aEngine The current ReportEngine
     */
    Chart2( Section aSection, Engine aEngine )
    {
        this( DEFAULT_CHART_STYLE, aSection, aEngine );
    }

    /**
     * Create a new Chart2 Element of the reportEngine in the specified Section with default configuration.
     * Use the indicated ChartStyle to create the Chart. By default, the vertical orientation {@link #PLOT_ORIENTATION_VERTICAL}
     * is set.
     *
     * @param style The ChartStyle in which the Data be displayed, example: as BarPlot, LinePlot, ...
     * @param aSection The Section element in which the Chart Element is located.
     * @param aEngine The current ReportEngine
     */
    Chart2( ChartStyle style, Section aSection, Engine aEngine )
    {
        // 42 is passed to the Element constructor unchanged; its meaning is defined there.
        super( 42, aEngine.engineState, aSection );
        if( style == null )
        {
            throw ChartHelper.nullParameterException( "style" );
        }
        plotOrientation = PLOT_ORIENTATION_VERTICAL;
        plot = style.getDefaultPlot();
        // The titles are cloned so that changes to this chart's titles never alter the shared
        // static defaults that saveChartProperties compares against.
        headerTitle = DEFAULT_HEADER_TITLE.clone();
        subtitle = DEFAULT_SUBTITLE_TITLE.clone();
        footnote = DEFAULT_FOOTNOTE_TITLE.clone();
        legend = new Legend();
        // Stock and 3D styles start with the legend turned off; every other style keeps the
        // default Legend placement.
        if( ( style instanceof StockStyle ) || ( style instanceof Chart3DStyle ) )
        {
            legend.setLegendPlacement( LegendPlacement.NONE );
        }
    }

    ParseContext getContext()
    {
        return this.chartContext;
    }

    /**
     * return the current used plot Orientation.
     * @return current used plot Orientation.
     */
    public String getPlotOrientation()
    {
        return this.plotOrientation;
    }

    /**
     * Set the plot Orientation.
     * @param plotOrientation the specified plot Orientation.
     */
    public void setPlotOrientation( String plotOrientation )
    {
        if( plotOrientation == null )
        {
            throw ChartHelper.nullParameterException( "plotOrientation" );
        }
        if( !( plotOrientation.equals( PLOT_ORIENTATION_HORIZONTAL ) ) && !( plotOrientation.equals( PLOT_ORIENTATION_VERTICAL ) ) )
        {
            throw new IllegalArgumentException( "Wrong plot orientation: " + plotOrientation );
        }
        this.plotOrientation = plotOrientation;
    }

    /**
     * Returns the main chart title.
     * 
     * @return the headerTitle.
     */
    public ChartTitle getHeaderTitle()
    {
        return this.headerTitle;
    }

    /**
     * Set the main chart title.
     * 
     * @param headerTitle the headerTitle to set.
     */
    public void setHeaderTitle( ChartTitle headerTitle )
    {
        if( headerTitle == null )
        {
            throw ChartHelper.nullParameterException( "headerTitle" );
        }
        this.headerTitle = headerTitle;
    }

    /**
     * Return the current used Subtitle of Chart.
     * 
     * @return the used subtitle
     */
    public ChartTitle getSubtitle()
    {
        return this.subtitle;
    }

    /**
     * Sets the subtitle.
     * 
     * @param subtitle the subtitle
     */
    public void setSubtitle( ChartTitle subtitle )
    {
        if( subtitle == null )
        {
            throw ChartHelper.nullParameterException( "subtitle" );
        }
        this.subtitle = subtitle;
    }

    /**
     * Return the current used footnote Title of Chart.
     * 
     * @return the used footnote title.
     */
    public ChartTitle getFootnote()
    {
        return this.footnote;
    }

    /**
     * Sets the footnote chart title.
     * 
     * @param footnote the footnote title
     */
    public void setFootnote( ChartTitle footnote )
    {
        if( footnote == null )
        {
            throw ChartHelper.nullParameterException( "footnote" );
        }
        this.footnote = footnote;
    }

    /**
     * Return the plot of this chart.
     * 
     * @return the ChartPlot of this chart.
     */
    public ChartPlot getPlot()
    {
        return this.plot;
    }

    /**
     * Sets the plot for this chart.
     * 
     * @param plot the plot, must not be null.
     */
    public void setPlot( ChartPlot plot )
    {
        if( plot == null )
        {
            throw ChartHelper.nullParameterException( "plot" );
        }
        this.plot = plot;
        // A new plot references different fields and groups, so reference holders are reset and
        // then registered again.
        updateReferences();
    }

    /**
     * Gets the legend for a chart.
     * 
     * @return the legend of the chart.
     */
    public Legend getLegend()
    {
        return this.legend;
    }

    /**
     * Sets the legend to the indicated Legend. Must not be null.
     * 
     * @param legend a new Legend to a Chart.
     */
    public void setLegend( Legend legend )
    {
        if( legend == null )
        {
            throw ChartHelper.nullParameterException( "legend" );
        }
        this.legend = legend;
    }

    /**
     * Paints the chart with the given datasets.
     *
     * @param graphics The Graphics2D object in which the chart will be drawn
     * @param datasets the array of datasets.
     * @param chartbounds the Bounds of the chart
     */
    void paintWithData( Graphics2D graphics, Dataset[] datasets, Rectangle2D chartbounds )
    {
        ChartBuilder builder = null;

        try
        {
            Chart.checkLicense( ReportEngine.getLicense() );
            builder = new ChartBuilder( this );
            boolean hasValidData = hasValidData();
            builder.setDatasets( Boolean.valueOf( hasValidData ), datasets );
        }
        catch( ReportException reportException )
        {
            // On a license or dataset failure the graphics are disposed here because paintChart,
            // which disposes them in its finally block, is not called.
            graphics.dispose();
            BaseUtils.printStackTrace( reportException );
        }
        if( builder != null )
        {
            paintChart( graphics, chartbounds, true, builder );
        }
    }

    /**
     * paint the Chart into the given Graphics2D.
     * 
     * @param g2 the Graphics.
     * @throws ReportException if the chart may not be used
     */
    void paint( Graphics2D g2 ) throws ReportException
    {
        try
        {
            Chart.checkLicense( ReportEngine.getLicense() );
        }
        catch( ReportException reportException )
        {
            // The graphics are disposed before the exception is rethrown, since paintChart's
            // finally block is never reached.
            g2.dispose();
            throw reportException;
        }
        paintChart( g2, null, false, new ChartBuilder( this ) );
    }

    /**
     * paint the Chart into the given Graphics2D.
     * 
     * @param g2 the Graphics
     * @param chartbounds the bounds of graphics, or null to use the element bounds
     * @param hasDatasets true if chart based on datasets; false otherwise
     * @param builder the ChartBuilder
     */
    private void paintChart( Graphics2D g2, Rectangle2D chartbounds, boolean hasDatasets, ChartBuilder builder )
    {
        try
        {
            // Auto titles are refreshed only for valid data. The dataset path uses group-based
            // subtitles, and the element path uses the plain variant.
            boolean hasValidData = hasValidData();
            // make no sense to do it when there are no valid data
            if( hasValidData )
            {
                if( hasDatasets )
                {
                    refreshGroupAutoTitles();
                }
                else
                {
                    refreshAutoTitles();
                }
            }
            Shape clip = null; // The clip shape for g2.
            Rectangle2D bounds; // The rectangle to draw the chart
            if( chartbounds != null )
            {
                bounds = chartbounds;
            }
            else
            {
                if( g2 instanceof BaseGraphics2D )
                {
                    // Element coordinates are divided by 15 to convert to drawing units. For
                    // example, x=1500 with zero offset and margin translates by 100.
                    AffineTransform translate = AffineTransform.getTranslateInstance(
                        ( x + ReportEngine.xOffset + ReportEngine.xMargin ) / 15d, ( y + ReportEngine.yOffset + ReportEngine.yMargin ) / 15d );
                    // The clip is built at the origin and then moved by the same translation as
                    // the graphics, so drawing stays inside the element's area.
                    clip = new Rectangle2D.Double( 0, 0, width / 15d, height / 15d );
                    clip = translate.createTransformedShape( clip );
                    BaseGraphics2D cg2 = (BaseGraphics2D)g2;
                    g2.transform( translate );
                    cg2.applyClip( clip );
                }
                // Bounds start at the origin because the graphics may already be translated. Width
                // 3000 gives 200.
                bounds = new Rectangle2D.Double( 0, 0, width / 15d, height / 15d );
            }
            builder.draw( g2, bounds );
            BaseUtils.debug( "JFreeChart end" );
        }
        catch( Throwable th )
        {
            Engine engine = super.getEngine();
            String errorMsg = engine.getMsg( "UsingChartFailed" );
            super.getEngine().setErrorMsg( errorMsg );
            BaseUtils.error( errorMsg );
            BaseUtils.printStackTrace( th );
        }
        finally
        {
            // The graphics are always disposed here, so callers must not use g2 after this method
            // returns.
            g2.dispose();
            g2 = null;
        }
    }

    /**
     * Answer if the plotted data is valid.
     * 
     * @return true if the data is valid, else false.
     */
    private boolean hasValidData()
    {
        // The data is valid only if every plot has a dataset whose verify against its style
        // returns an empty message. Any other plot type counts as invalid.
        if( getPlot() instanceof AbstractPlot )
        {
            AbstractPlot plot = (AbstractPlot)getPlot();
            return ( getPlot().getDataset() != null ) && ( getPlot().getDataset().verify( plot.getStyle() ).length() == 0 );
        }
        if( getPlot() instanceof CombinedPlot )
        {
            CombinedPlot plot = (CombinedPlot)getPlot();
            for( int i = 0; i < plot.size(); i++ )
            {
                AbstractPlot subPlot = plot.getPlot( i );
                BaseDataset dataset = subPlot.getDataset();
                if( ( dataset == null ) || ( dataset.verify( subPlot.getStyle() ).length() != 0 ) )
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Refreshes the set titles and automatic subtitles of the Chart, when it has not data series.
     */
    public void refreshAutoTitles()
    {
        plot.refreshAutoTitles( this );
        ChartBuilder.setTitleText( subtitle, DChartUtilities.getGroupNameSubtitle( this, false ) );
    }

    /**
     * Refreshes the set titles and automatic subtitles of the Chart, when it has data series.
     */
    private void refreshGroupAutoTitles()
    {
        plot.refreshAutoTitles( this );
        ChartBuilder.setTitleText( subtitle, DChartUtilities.getGroupNameSubtitle( this, true ) );
    }

    /**
     * Returns the localization-resources for that chart, taken from the engine.
     * 
     * @return the localization-resources for that chart.
     */
    public ResourceBundle getLocalizationResources()
    {
        return getEngine().engineState.getResourceBundle();
    }

    /**
     * Returns the locale that is used by this report to do formatting (date, numerals, etc.).
     * 
     * @return the locale of this report.
     */
    public Locale getLocale()
    {
        return getEngine().engineState.locale;
    }

    /**
     * Gets the HashMap for References, creating it on first use.
     * @return the map for references
     */
    HashMap getReferenceMap()
    {
        // The map is created lazily, so referenceMap stays null until it is first requested.
        if( referenceMap == null )
        {
            referenceMap = new HashMap();
        }
        return referenceMap;
    }

    /**
     * @return the next unique id.
     */
    int nextId()
    {
        // Post-increment: the first call returns 0, and every call after that returns one more
        // than the previous call.
        return this.counter++;
    }

    /** {@inheritDoc} */
    @Override
    void renameReference( String oldReferenceName, String newReferenceName, Datasource datasource ) throws ReportException
    {
        List referencedObjects = getReferencedObjects();
        for( int i = 0; i < referencedObjects.size(); i++ )
        {
            if( referencedObjects.get( i ) instanceof Field )
            {
                Field field = (Field)referencedObjects.get( i );
                field.renameReference( oldReferenceName, newReferenceName, datasource );
            }
            else if( referencedObjects.get( i ) instanceof Group )
            {
                Group group = (Group)referencedObjects.get( i );
                group.renameReference( oldReferenceName, newReferenceName, datasource );
            }
        }

    }

    /**
     * Get all non static formulas of the element.
     * 
     * @return list with all the non static formulas, can be empty;
     */
    @Override
    public List getPropertyFormulas()
    {
        return super.getPropertyFormulas();
    }

    /** {@inheritDoc} */
    @Override
    public void resetReferences()
    {
        super.resetReferences();
        List referencedObjects = getReferencedObjects();
        for( int i = 0; i < referencedObjects.size(); i++ )
        {
            if( referencedObjects.get( i ) instanceof ReferenceTarget )
            {
                ReferenceTarget target = (ReferenceTarget)referencedObjects.get( i );
                // Summary fields and groups are never registered as holding this chart, but their
                // own references are still reset.
                if( !( target instanceof SummaryField ) && !( target instanceof Group ) )
                {
                    target.removeReferenceHolder( this );
                }
                if( target instanceof ReferenceHolder )
                {
                    ( (ReferenceHolder)referencedObjects.get( i ) ).resetReferences();
                }
            }
            if( referencedObjects.get( i ) instanceof SpecifiedOrder )
            {
                SpecifiedOrder g = (SpecifiedOrder)referencedObjects.get( i );
                for( int pos = 0; pos < g.getCount(); pos++ )
                {
                    g.getFormulaField( pos ).resetReferences();
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setReferences()
    {
        super.setReferences();
        List referencedObjects = getReferencedObjects();
        for( int i = 0; i < referencedObjects.size(); i++ )
        {
            if( referencedObjects.get( i ) instanceof ReferenceTarget )
            {
                ReferenceTarget target = (ReferenceTarget)referencedObjects.get( i );
                // This must mirror resetReferences, so that every holder registration added here
                // is removed there.
                if( !( target instanceof SummaryField ) && !( target instanceof Group ) )
                {
                    target.addReferenceHolder( this );
                }
                if( target instanceof ReferenceHolder )
                {
                    ( (ReferenceHolder)referencedObjects.get( i ) ).setReferences();
                }
            }
        }
    }

    /**
     * Update the referenceHolder.
     */
    public void updateReferences()
    {
        resetReferences();
        setReferences();
    }

    /**
     * Gets a list containing the referenced objects of this chart element.
     * 
     * @return the list containing the referenced objects of this chart element.
     */
    private List getReferencedObjects()
    {
        List referencedObjects = new ArrayList();
        if( getPlot() != null )
        {
            referencedObjects = getPlot().getReferencedObject();
        }
        return referencedObjects;
    }

    /**
     * Saves the Chart-Object as XML.
     *
     * @param oStream the stream to save
     * @param iDepth the depth for XML-elements
     */
    @Override
    void writeXml( PrintWriter oStream, int iDepth )
    {
        String sBase = BaseUtils.indent( iDepth );
        iDepth++;
        oStream.print( sBase + "<" + "Element" + XmlWriter.attribute( "type", getTypeAsString() )
            + XmlWriter.attribute( "subtype", "extended" ) + getXmlAttributes() + ">\n" );
        saveChartProperties( oStream, iDepth );
        writeCommonXml( oStream, iDepth,
            Element.DEFAULT_XML_MODE );
        writeBorderXml( oStream, iDepth,
            Element.DEFAULT_XML_MODE );
        writeHyperlinkXml( oStream, iDepth );
        oStream.print( sBase + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * Saves the Chart-Object as XML.
     *
     * @param oStream the stream to save
     * @param iDepth the depth for XML-elements
     */
    @Override
    void saveXml( PrintWriter oStream, int iDepth )
    {
        String sBase = BaseUtils.indent( iDepth );
        iDepth++;
        oStream.print( sBase + "<" + "Element" + XmlWriter.attribute( "type", getTypeAsString() )
        + XmlWriter.attribute( "subtype", "extended" ) + getXmlAttributes()
        + ">\n" );
        saveChartProperties( oStream, iDepth );
        saveCommonProperties( oStream, iDepth,
            Element.DEFAULT_XML_MODE );
        saveBorderProperties( oStream, iDepth,
            Element.DEFAULT_XML_MODE );
        saveHyperlinkProperties( oStream, iDepth );
        oStream.print( sBase + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * Writes the properties of the Chart as XML. Uses class {@link ChartXmlUtils} for generating xml
     * data.
     * 
     * @param oStream the PrintWriter-Stream to write the xml information.
     * @param iDepth the depth to append the tabulator for adjusting.
     */
    private void saveChartProperties( PrintWriter oStream, int iDepth )
    {
        String sBase = BaseUtils.indent( iDepth );
        iDepth++;
        StringBuffer buffer = new StringBuffer();
        // Only non-default values are written. The vertical orientation and unchanged titles are
        // omitted, and loading falls back to the defaults for them.
        if( getPlotOrientation().equals( PLOT_ORIENTATION_HORIZONTAL ) )
        {
            ChartXmlUtils.appendValueElement( buffer, iDepth, "Orientation", getPlotOrientation() );
        }
        if( !headerTitle.isEqualToDefault( DEFAULT_HEADER_TITLE ) )
        {
            headerTitle.saveProperties( buffer, "Header", iDepth );
        }
        if( !footnote.isEqualToDefault( DEFAULT_FOOTNOTE_TITLE ) )
        {
            footnote.saveProperties( buffer, "Footnote", iDepth );
        }
        if( !subtitle.isEqualToDefault( DEFAULT_SUBTITLE_TITLE ) )
        {
            subtitle.saveProperties( buffer, "Subtitle", iDepth );
        }
        // The opening tag is written before the buffered properties, and the legend and plot are
        // written after them, inside the same element.
        ChartXmlUtils.writeTag( oStream, sBase, "Chart2Properties", null, false );
        if( buffer.length() > 0 )
        {
            oStream.print( buffer.toString() );
        }
        legend.saveProperties( oStream, iDepth );
        plot.saveProperties( oStream, iDepth );

        ChartXmlUtils.writeTag( oStream, sBase, "Chart2Properties", null, true );
    }

    /**
     * Reads the chart properties from the Chart2Properties element of the given reader.
     *
     * @param in Open Reader on the XML-File.
     * @param context the ParseContext to keep for the parsers.
     */
    void readChart( BufferedReader in, ParseContext context )
    {
        chartContext = context;
        DocumentBuilderFactory factory = BaseUtils.createDocumentBuilderFactory();

        TagReader tagReader = new TagReader( "Chart2Properties" );
        Document doc = null;
        try
        {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Only the Chart2Properties element is read from the stream and parsed on its own. A
            // parse or read error leaves the chart at its defaults.
            doc = builder.parse( new InputSource( tagReader.readElement( in ) ) );
        }
        catch( SAXException se )
        {
            BaseUtils.error( "Exception was occurs while parsing chart XML." );
            se.printStackTrace();
            return;
        }
        catch( IOException ioe )
        {
            BaseUtils.error( "Exception was occurs while reading chart XML." );
            ioe.printStackTrace();
            return;
        }
        catch( ParserConfigurationException pce )
        {
            BaseUtils.error( "Exception was occurs while parsing chart XML by wrong parser configuration." );
            pce.printStackTrace();
            return;
        }

        // The parser context is kept in chartContext so that parsers can read it through
        // getContext while the nodes are applied.
        Node root = doc.getDocumentElement();
        applyXmlNodes( root );
    }

    void applyXmlNodes( Node root )
    {
        // usually the Chart2 node
        NodeList rootNodes = root.getChildNodes();
        for( int i = 0; i < rootNodes.getLength(); i++ )
        {
            Node node = rootNodes.item( i );
            if( !( node instanceof org.w3c.dom.Element ) )
            {
                continue;
            }
            org.w3c.dom.Element element = (org.w3c.dom.Element)node;
            try
            {
                if( element.getNodeName().equals( "Orientation" ) )
                {
                    if( element.getAttribute( "value" ).equals( PLOT_ORIENTATION_HORIZONTAL ) )
                    {
                        setPlotOrientation( PLOT_ORIENTATION_HORIZONTAL );
                    }
                    else if( element.getAttribute( "value" ).equals( PLOT_ORIENTATION_VERTICAL ) )
                    {
                        setPlotOrientation( PLOT_ORIENTATION_VERTICAL );
                    }
                }
                if( element.getNodeName().equals( "Header" ) )
                {
                    getHeaderTitle().readProperties( element );
                }
                if( element.getNodeName().equals( "Subtitle" ) )
                {
                    getSubtitle().readProperties( element );
                }
                if( element.getNodeName().equals( "Footnote" ) )
                {
                    getFootnote().readProperties( element );
                }
                if( element.getNodeName().equals( "Legend" ) )
                {
                    getLegend().readProperties( element );
                }
                if( element.getNodeName().equals( "Plot" ) )
                {
                    String styleName = element.getAttribute( "style" );
                    if( styleName.length() > 0 )
                    {
                        // When the style is the bar default, the current plot is kept and only its
                        // properties are read into it.
                        if( !styleName.equals( BarPlot.DEFAULT_STYLE.toString() ) )
                        {
                            setPlot( ChartXmlUtils.styleByName( styleName ).getDefaultPlot() );
                        }
                    }
                    else
                    {
                        // A Plot without a style attribute is rejected. The exception is logged in
                        // the catch below, and the node's properties are skipped.
                        throw new IllegalArgumentException( "Chart style name missing." );
                    }
                    getPlot().readProperties( element, this );
                }
                if( element.getNodeName().equals( "CombinedPlot" ) )
                {
                    // The plot is set before its properties are read, so the sub-plots are read
                    // into the chart's current plot.
                    CombinedPlot plot = new CombinedPlot();
                    setPlot( plot );
                    plot.readProperties( element, this );
                }
            }
            catch( IllegalArgumentException e )
            {
                BaseUtils.error( "Parsing Chart2 failed!" );
                BaseUtils.printStackTrace( e );
            }
        }

    }

    /** {@inheritDoc} */
    @Override
    public boolean isDOMParser()
    {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void parseDOM( Node node, Map map ) throws ParserException
    {
        // The first child is assumed to hold the chart properties. It is removed after it is
        // applied, so that only a leftover element node remains for the check below.
        Node chartChildNode = node.getFirstChild();
        applyXmlNodes( chartChildNode );
        node.removeChild( chartChildNode );

        // check for temporary element-node
        if( node.hasChildNodes() )
        {
            parseNodeAsElement( node );
        }
    }

    /**
     * Serializes the given node and parses it as a report element into this chart.
     *
     * @param node the node to parse
     */
    private void parseNodeAsElement( Node node )
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
            transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult( writer );
            transformer.transform( new DOMSource( node ), result );
            String xpart = writer.toString();

            // avoid recursive element tag
            String actual = ReportElement.Element.name();
            // If the leftover node is itself an Element, its serialized opening tag is replaced by
            // a bare one, so the parser does not treat it as a nested Element.
            if( actual.equals( node.getNodeName() ) )
            {
                int pos = xpart.indexOf( ">" );
                if( pos > 0 )
                {
                    xpart = NodeNameHelper.openTag( actual ) + xpart.substring( pos + 1 );
                }
            }
            // The serialized text is re-parsed as a report Element into this chart. Failures are
            // logged without a stack trace.
            new XmlNodeHandler().parseDocument( this, ReportElement.Element, xpart.getBytes() );
        }
        catch( TransformerException | ReportException cfb )
        {
            BaseUtils.error( "Parsing Chart2 failed!" );
        }
    }

}
