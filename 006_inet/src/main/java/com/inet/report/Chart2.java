/*
 * Holds a chart element's model (plot orientation, one plot, header, subtitle and footnote titles,
 * and a legend), draws it through ChartRenderer, writes it as report XML and reads it back. The
 * constructor takes its starting plot from a ChartStyle, and every setter rejects null. Drawing
 * goes through render or renderDirect, which verify the chart libraries once (a static flag shared
 * by all instances) and then call renderInto; renderInto disposes the graphics on every path.
 * setPlot calls updateReferences, which links this chart as reference holder to the objects that
 * getReferencedObject collects from the plot and the title formulas. Both loadProperties and
 * parseDOM pass the chart-properties XML to applyNodes, and parseDOM also hands any remaining
 * nodes to ChartXmlParser.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.classloader.LoaderUtils;
import com.inet.graphics.GraphicsBase;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.Dataset;
import com.inet.report.chart.ChartPropertiesReader;
import com.inet.report.chart.ChartFormatUtils;
import com.inet.report.chart.ChartRenderer;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.Legend;
import com.inet.report.chart.LegendPlacement;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.BarPlot;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DStyle;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.ChartXmlParser;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.ReportWriter;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.ScaledGraphics2D;

import java.awt.Color;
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

import org.jfree.JCommon;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class represents the default layout with many properties when using the Chart2 design feature.
 * 
 */
@PublicApi
public class Chart2 extends Element implements BorderProperties, HyperlinkProperties {

    /**
     * Style used by the constructor that takes no style; its default plot becomes the chart's
     * first plot.
     */
    public static final ChartStyle DEFAULT_CHART_STYLE = BarStyle.BAR2D;

    public static final String DEFAULT_FONT_NAME = "SansSerif";

    /**
     * Shared templates for the three titles: the constructor clones each one, and saveProperties
     * compares the live titles against them so that only changed titles are written.
     */
    public static final ChartTitle DEFAULT_HEADER_TITLE =
        new ChartTitle(new Font(DEFAULT_FONT_NAME, Font.ITALIC, 18), 0xff);

    public static final ChartTitle DEFAULT_SUBTITLE_TITLE =
        new ChartTitle(new Font(DEFAULT_FONT_NAME, Font.BOLD, 14), 0xff0000);

    public static final ChartTitle DEFAULT_FOOTNOTE_TITLE = new ChartTitle(new Font(DEFAULT_FONT_NAME, Font.ITALIC, 12),
                                                                            0);

    /**
     * defines a vertical plot
     */
    public static final String PLOT_ORIENTATION_VERTICAL = "PlotOrientation.VERTICAL";

    /**
     * defines a horizontal plot
     */
    public static final String PLOT_ORIENTATION_HORIZONTAL = "PlotOrientation.HORIZONTAL";

    /**
     * Holds one of the two PLOT_ORIENTATION constants: the constructor sets vertical, and
     * setPlotOrientation rejects any other string.
     */
    private String plotOrientation;

    /**
     * Replaced only through setPlot, which rejects null and re-registers references.
     */
    private ChartPlot plot;

    private ChartTitle headerTitle;
    private ChartTitle subtitle;
    private ChartTitle footnote;

    private Legend legend;

    /**
     * Stored by loadProperties and readable through getParserContext; it is transient, so Java
     * serialization skips it.
     */
    private transient ParseContext parserContext;

    /**
     * Created lazily by getSeriesColors and keyed by series key.
     */
    private HashMap<Comparable<?>, Color> seriesColors;
    /**
     * Counter handed out by nextSeriesIndex; it starts at 0 and nothing here resets it.
     */
    private int seriesCounter;

    Chart2( Section section, Engine engine )
    {
        // Delegates with DEFAULT_CHART_STYLE, so a chart built this way starts with the default
        // bar plot.
        this( DEFAULT_CHART_STYLE, section, engine );
    }

    Chart2( ChartStyle style, Section section, Engine engine )
    {
        super( 42, engine.reportProperties, section );

        // The null check comes after the super call because Java requires the super call to come
        // first; on null the element is already constructed but the exception still reaches the
        // caller.
        if( style == null ) {
            throw ArgumentErrors2.nullArgument( "style" );
        }
        plotOrientation = PLOT_ORIENTATION_VERTICAL;
        plot = style.getDefaultPlot();
        headerTitle = DEFAULT_HEADER_TITLE.clone();
        subtitle = DEFAULT_SUBTITLE_TITLE.clone();
        footnote = DEFAULT_FOOTNOTE_TITLE.clone();
        legend = new Legend();
        // Stock and 3D styles start with legend placement NONE, and every other style keeps the
        // placement of a new Legend.
        boolean noLegend = style instanceof StockStyle || style instanceof Chart3DStyle;
        if( noLegend ) {
            legend.setLegendPlacement( LegendPlacement.NONE );
        }
    }

    /**
     * Returns the parser context.
     * 
     * @return the context
     */
    ParseContext getParserContext()
    {
        return parserContext;
    }

    /**
     * Gets the plot orientation information.
     *
     * @return String containing plot orientation information (horizontal/vertical)
     */
    public String getPlotOrientation()
    {
        return plotOrientation;
    }

    /**
     * Sets the plot orientation string.
     * <p>
     * <code>PLOT_ORIENTATION_HORIZONTAL</code> hrizontal order<br>
     * <code>PLOT_ORIENTATION_VERTICAL</code> vertical order<br>
     * <p>
     * 
     * @param plotOrientation the plot orientation string
     */
    public void setPlotOrientation( String plotOrientation )
    {
        // Two rules: null is rejected through nullArgument, and any other value that is not
        // exactly (case-sensitively) one of the two constants gives an IllegalArgumentException
        // with the field unchanged.
        if( plotOrientation == null ) {
            throw ArgumentErrors2.nullArgument( "plotOrientation" );
        }
        if( !plotOrientation.equals( PLOT_ORIENTATION_HORIZONTAL )
            && !plotOrientation.equals( PLOT_ORIENTATION_VERTICAL ) ) {
            throw new IllegalArgumentException( "Wrong plot orientation: " + plotOrientation );
        }
        this.plotOrientation = plotOrientation;
    }

    /**
     * Gets the initial header title.
     *
     * @return Initial header title
     */
    public ChartTitle getHeaderTitle()
    {
        return headerTitle;
    }

    /**
     * Sets the initial header title.
     *
     * @param headerTitle Initial header title
     */
    public void setHeaderTitle( ChartTitle headerTitle )
    {
        if( headerTitle == null ) {
            throw ArgumentErrors2.nullArgument( "headerTitle" );
        }
        // The instance is stored as given, so later changes the caller makes to it show in this
        // chart.
        this.headerTitle = headerTitle;
    }

    /**
     * Gets the sub title.
     *
     * @return Subtitle
     */
    public ChartTitle getSubtitle()
    {
        return subtitle;
    }

    /**
     * Sets the subtitle.
     *
     * @param subtitle Subtitle
     */
    public void setSubtitle( ChartTitle subtitle )
    {
        if( subtitle == null ) {
            throw ArgumentErrors2.nullArgument( "subtitle" );
        }
        this.subtitle = subtitle;
    }

    /**
     * Get the footer title.
     *
     * @return Footnote
     */
    public ChartTitle getFootnote()
    {
        return footnote;
    }

    /**
     * Sets the footer title.
     *
     * @param footnote Footnote
     */
    public void setFootnote( ChartTitle footnote )
    {
        if( footnote == null ) {
            throw ArgumentErrors2.nullArgument( "footnote" );
        }
        this.footnote = footnote;
    }

    /**
     * Gets the plot.
     *
     * @return the plot
     */
    public ChartPlot getPlot()
    {
        return plot;
    }

    /**
     * Sets the plot.
     *
     * @param plot the plot
     */
    public void setPlot( ChartPlot plot )
    {
        if( plot == null ) {
            throw ArgumentErrors2.nullArgument( "plot" );
        }

        // Assigned before updateReferences, so the reset and set that follow walk the new plot's
        // referenced objects and the current title formulas.
        this.plot = plot;
        updateReferences();
    }

    /**
     * Gets the Legend
     * 
     * @return the legend
     */
    public Legend getLegend()
    {
        return legend;
    }

    /**
     * Sets the Legend
     * 
     * @param legend the legend
     */
    public void setLegend( Legend legend )
    {
        if( legend == null ) {
            throw ArgumentErrors2.nullArgument( "legend" );
        }
        this.legend = legend;
    }

    /**
     * Render to the specified graphics.
     * <p>
     * Important: Disposes theGraphics object!
     *
     * @param theGraphics Graphics instance to rendere to
     * @param dataset the datasets to render
     * @param targetSize target size
     */
    void render( Graphics2D theGraphics, Dataset[] dataset, Rectangle2D targetSize )
    {
        // renderer stays null when the library check or dataset preparation throws; the graphics
        // are then disposed and the error logged, and nothing is drawn.
        ChartRenderer renderer = null;
        try {
            checkJFreeChart();
            renderer = new ChartRenderer( this );
            // isValid tells the renderer whether every dataset verified against its plot style.
            renderer.prepareDatasets( isValid(), dataset );
        } catch( ReportException e ) {
            theGraphics.dispose();
            BaseUtils.error( e );
        }
        if( renderer != null ) {
            // Passing true makes renderInto refresh the subtitle with group names; the given
            // targetSize is used as the drawing bounds.
            renderInto( theGraphics, targetSize, true, renderer );
        }
    }

    /**
     * Render directly to the specified graphics. In contrast to the
     * {@link #render(Graphics2D, Dataset[], Rectangle2D)} no datasets are given and the element size is used.
     * <p>
     * Important: Disposes theGraphics object!
     *
     * @param theGraphics Graphics instance to rendere to
     */
    void renderDirect( Graphics2D theGraphics ) throws ReportException
    {
        // The graphics are disposed before the exception is rethrown, so the documented disposal
        // holds on this failure path as well.
        try {
            checkJFreeChart();
        } catch( ReportException e ) {
            theGraphics.dispose();
            throw e;
        }
        // Null bounds make renderInto use the element's own position and size, and false selects
        // refreshAutoTitles instead of the group-name variant.
        renderInto( theGraphics, null, false, new ChartRenderer( this ) );
        BaseUtils.debugMemory( "JFreeChart end" );
    }

    /**
     * Renders the chart into the given graphics. If no target bounds are given, the size of this element is used.
     * <p>
     * Important: Disposes theGraphics object!
     */
    private void renderInto( Graphics2D theGraphics, Rectangle2D targetBounds, boolean groupNames,
                             ChartRenderer renderer ) throws UnsupportedOperationException
    {
        try {
            // Auto titles are refreshed only when every dataset verifies; otherwise the titles
            // keep their current text.
            if( isValid() ) {
                if( groupNames ) {
                    refreshGroupTitles();
                } else {
                    refreshAutoTitles();
                }
            }
            if( targetBounds == null ) {
                // Element coordinates, margins and offsets are divided by this factor; for
                // example, an element 3000 wide and 1500 high gets bounds of 200 by 100.
                double factor = 15.0;
                if( theGraphics instanceof GraphicsBase ) {
                    // Translation to the element's position: x plus left margin plus horizontal
                    // offset, and y plus top margin plus vertical offset, each divided by the
                    // factor.
                    AffineTransform transform = AffineTransform.getTranslateInstance( ( x + engineProperties.getLeftMargin() + engineProperties.getOffsetX() )
                                                                                      / factor,
                                                                                      ( y + engineProperties.getTopMargin() + engineProperties.getOffsetY() )
                                                                                                                  / factor );

                    Shape clip = new Rectangle2D.Double( 0, 0, getWidth() / factor, getHeight() / factor );
                    GraphicsBase graph = (GraphicsBase)theGraphics;
                    // A GraphicsBase without local-coordinate support gets both the clip and the
                    // graphics translated to the element's absolute position; otherwise the clip
                    // stays at the origin.
                    if( !graph.isSupportLocalCoordinates() ) {
                        clip = transform.createTransformedShape( clip );
                        graph.transform( transform );
                    }
                    graph.setDeviceClip( clip );
                }
                // The bounds always start at 0,0, because positioning is handled either by the
                // transform above or by the graphics' local coordinates.
                targetBounds = new Rectangle2D.Double( 0, 0, getWidth() / factor, getHeight() / factor );
            }
            // With scaled rendering turned on, drawing goes through a ScaledGraphics2D built from
            // the target width, and that wrapper is the object disposed in the finally block.
            if( engineProperties.isScaledChartRendering() ) {
                theGraphics = new ScaledGraphics2D( theGraphics, targetBounds.getWidth() );
            }
            renderer.draw( theGraphics, targetBounds );
        } catch( UnsupportedOperationException e ) {
            throw e;
        } catch( Throwable e ) {
            String errorMsg = Msg.getMsg( "UsingChartFailed" );
            super.getEngine().setErrorMsg( errorMsg );
            BaseUtils.error( errorMsg );
            BaseUtils.error( e );
        } finally {
            // Runs on every path, including the rethrow above, which fulfils the disposal contract
            // that render and renderDirect document.
            theGraphics.dispose();
            theGraphics = null;
        }
    }

    /**
     * Returns true if the dataset is not null and if the dataset is verified as valid.
     * 
     * @return boolean if verified as valid
     */
    private boolean isValid()
    {
        // A single AbstractPlot is valid only if it has a dataset whose verify returns an empty
        // string for the plot's style.
        if( getPlot() instanceof AbstractPlot ) {
            AbstractPlot plot = (AbstractPlot)getPlot();
            return getPlot().getDataset() != null
                && getPlot().getDataset().verify( plot.getStyle() ).length() == 0;
        } else if( getPlot() instanceof CombinedPlot ) {
            CombinedPlot combinedPlot = (CombinedPlot)getPlot();
            // In a CombinedPlot every subplot must pass the same test; a combined plot with zero
            // subplots counts as valid, and any other plot type counts as invalid.
            for( int i = 0; i < combinedPlot.size(); i++ ) {
                AbstractPlot plot = combinedPlot.getPlot( i );
                BaseDataset dataset = plot.getDataset();
                if( dataset == null || dataset.verify( plot.getStyle() ).length() != 0 ) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Refresh the automatic generated titles. (subtitle)
     */
    public void refreshAutoTitles()
    {
        plot.refreshAutoTitles( this );
        // Passes false to getGroupNameSubtitle; renderDirect reaches this path, while render
        // reaches refreshGroupTitles, which passes true.
        ChartRenderer.setAutoTitle( subtitle, DChartUtilities.getGroupNameSubtitle( this, false ) );
    }

    /**
     * Refresh the automatic generated titles. (subtitle)
     */
    private void refreshGroupTitles()
    {
        plot.refreshAutoTitles( this );
        ChartRenderer.setAutoTitle( subtitle, DChartUtilities.getGroupNameSubtitle( this, true ) );
    }

    /**
     * Returns the localization resources of the engine.
     * 
     * @return the resource bundle
     */
    public ResourceBundle getLocalizationResources()
    {
        return getEngine().reportProperties.getResourceBundle();
    }

    /**
     * Gets the series colors.
     *
     * @return a map with the series colors
     */
    HashMap<Comparable<?>, Color> getSeriesColors()
    {
        // The same map is returned on every later call, so callers share and mutate one instance.
        if( seriesColors == null ) {
            seriesColors = new HashMap<Comparable<?>, Color>();
        }
        return seriesColors;
    }

    int nextSeriesIndex()
    {
        // Post-increment: the first call returns 0, the next 1, and so on.
        return seriesCounter++;
    }

    /**
     * changes for all Formula and references the old to the new alias
     */
    @Override
    void changeAllAliases( String oldAlias, String newAlias, Datasource dc ) throws ReportException
    {
        // Only Field and Group entries are re-aliased; entries of other types are skipped, and the
        // superclass then handles the element's own formulas.
        List objects = getReferencedObject();
        for( int i = 0; i < objects.size(); i++ ) {
            if( objects.get( i ) instanceof Field ) {
                ( (Field)objects.get( i ) ).changeAllAliases( oldAlias, newAlias, dc );
            } else if( objects.get( i ) instanceof Group ) {
                ( (Group)objects.get( i ) ).changeAllAliases( oldAlias, newAlias, dc );
            }
        }
        super.changeAllAliases( oldAlias, newAlias, dc );
    }

    /**
     * Returns the property formulas including those referenced by the chart.
     */
    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        // Chart formulas are appended to the list returned by the superclass: FormulaFields only
        // when their formula type is 3, and for each Group its direction and name formulas plus
        // every specified-order formula.
        List<FormulaField> formulas = super.getPropertyFormulas();
        for( Object object : getReferencedObject() ) {
            if( object instanceof FormulaField && ( (FormulaField)object ).getFormulaType() == 3 ) {
                formulas.add( (FormulaField)object );
            } else if( object instanceof Group ) {
                Group group = (Group)object;
                formulas.add( group.getGroupDirectionFormula() );
                formulas.add( group.getGroupNameFormula() );
                SpecifiedOrder spec = group.getSpecifiedOrder();
                // A missing or empty specified order adds nothing for that group.
                if( spec != null && spec.getCount() > 0 ) {
                    for( int i = 0; i < spec.getCount(); i++ ) {
                        formulas.add( spec.getFormulaField( i ) );
                    }
                }
            }
        }
        // Every formula in the result, including those from the superclass, gets this chart as
        // owner element.
        for( FormulaField formula : formulas ) {
            formula.ownerElement = this;
        }
        return formulas;
    }

    /**
     * Removes this chart as reference holder from the referenced objects (except summary fields and groups) and
     * resets their references.
     */
    @Override
    public void resetReferences()
    {
        // Summary fields and groups are not detached as holders, but any referenced object that is
        // itself a ReferenceHolder still resets its own references.
        super.resetReferences();
        List objects = getReferencedObject();
        for( int i = 0; i < objects.size(); i++ ) {
            Object object = objects.get( i );
            if( object instanceof ReferencedObject ) {
                if( !( object instanceof SummaryField || object instanceof Group ) ) {
                    ( (ReferencedObject)object ).removeReferenceHolder( this );
                }
                if( object instanceof ReferenceHolder ) {
                    ( (ReferenceHolder)object ).resetReferences();
                }
            }
            // For a SpecifiedOrder, each of its formula fields resets its references too.
            if( object instanceof SpecifiedOrder ) {
                SpecifiedOrder spec = (SpecifiedOrder)object;
                for( int j = 0; j < spec.getCount(); j++ ) {
                    spec.getFormulaField( j ).resetReferences();
                }
            }
        }
    }

    /**
     * This method adds this as a reference-holder to all Formulas, Fields and SpecifiedOrders in this Chart.
     */
    @Override
    public void setReferences()
    {
        // Uses the same exclusions as resetReferences: summary fields and groups do not get this
        // chart as holder, but any ReferenceHolder sets its own references.
        super.setReferences();
        List objects = getReferencedObject();
        for( int i = 0; i < objects.size(); i++ ) {
            Object object = objects.get( i );
            if( object instanceof ReferencedObject ) {
                if( !( object instanceof SummaryField || object instanceof Group ) ) {
                    ( (ReferencedObject)object ).addReferenceHolder( this );
                }
                if( object instanceof ReferenceHolder ) {
                    ( (ReferenceHolder)object ).setReferences();
                }
            }
        }
    }

    /**
     * Updates the reference in the chart. Removes all already existing informations and set the actual references.
     */
    public void updateReferences()
    {
        // Resets before setting, so the registration afterwards reflects the current plot and
        // titles.
        resetReferences();
        setReferences();
    }

    /**
     * Gets all objects these are aquaintance with this chart.
     *
     * @return list with ReferencedObjects
     */
    private List<Object> getReferencedObject()
    {
        // With no plot the list starts empty; otherwise it starts as the plot's list and the title
        // formulas are appended to it.
        List<Object> objects = new ArrayList<Object>();
        if( getPlot() != null ) {
            objects = getPlot().getReferencedObject();
        }
        ChartTitle[] titles = new ChartTitle[] { getHeaderTitle(), getSubtitle(), getFootnote() };
        for( ChartTitle title : titles ) {
            // Titles without a title formula add nothing.
            if( title != null && title.getTitleFormula() != null ) {
                objects.add( title.getTitleFormula() );
            }
        }
        return objects;
    }

    /**
     * The report as xml to the stream.
     *
     * @param out the stream
     * @param level the level
     */
    @Override
    void writeXml( PrintWriter out, int level )
    {
        final String indent = BaseUtils.getIndent( level );
        final String elementName = "Element";
        final String endSymbol = ">\n";
        final String openTag = "<";
        final String closeTag = "/";

        // Writes an Element start tag with the type, subtype "extended" and any additional
        // attributes; the nested sections follow one indent level deeper, and then the closing
        // tag.
        out.print( indent + openTag + elementName + ReportXmlUtils.attribute( "type", getTypeAsString() )
                   + ReportXmlUtils.attribute( "subtype", "extended" ) + getAdditionalAttributes() + endSymbol );
        saveProperties( out, level + 1 );
        saveCommonProperties( out, level + 1, DEFAULTS );
        saveFormulas( out, level + 1, DEFAULTS );
        saveSubElements( out, level + 1 );
        out.print( indent + openTag + closeTag + elementName + endSymbol );
    }

    /**
     * Saves the property of the element.
     *
     * @param out The PrintWriter to save to
     * @param level The current ident level
     */
    private void saveProperties( PrintWriter out, int level )
    {
        final String indent = BaseUtils.getIndent( level );
        final String elementName = "Chart2Properties";
        // Incremented before the body is built, so everything inside the Chart2Properties tag is
        // indented one level deeper than the tag.
        level++;
        StringBuilder tempBuffer = new StringBuilder();
        // Orientation is written only when horizontal, since vertical is what the constructor
        // sets.
        if( getPlotOrientation().equals( PLOT_ORIENTATION_HORIZONTAL ) ) {
            final String orientationPropertyName = "Orientation";
            ChartFormatUtils.appendValueTag( tempBuffer, level, orientationPropertyName, getPlotOrientation() );
        }
        // Each title is written only when it differs from its default template; the buffered order
        // is Header, Footnote, Subtitle.
        if( !headerTitle.isEqualToDefault( DEFAULT_HEADER_TITLE ) ) {
            final String startHeaderTag = "Header";
            headerTitle.saveProperties( tempBuffer, startHeaderTag, level );
        }
        if( !footnote.isEqualToDefault( DEFAULT_FOOTNOTE_TITLE ) ) {
            final String startFootnoteTag = "Footnote";
            footnote.saveProperties( tempBuffer, startFootnoteTag, level );
        }
        if( !subtitle.isEqualToDefault( DEFAULT_SUBTITLE_TITLE ) ) {
            final String startSubtitleTag = "Subtitle";
            subtitle.saveProperties( tempBuffer, startSubtitleTag, level );
        }
        // Opening tag, then the buffered orientation and titles, then the legend and the plot,
        // which write straight to the stream, then the closing tag.
        ChartFormatUtils.writeTag( out, indent, elementName, null, false);
        if( tempBuffer.length() > 0 ) {
            out.print( tempBuffer.toString() );
        }
        legend.saveProperties( out, level );
        plot.saveProperties( out, level );
        ChartFormatUtils.writeTag( out, indent, elementName, null, true);
    }

    /**
     * Loads the property for the element.
     *
     * @param in BufferedReader containing the chart properties
     */
    void loadProperties( BufferedReader in, ParseContext context )
    {
        // Stored before parsing, so the context stays available through getParserContext even if
        // parsing fails below.
        parserContext = context;
        final DocumentBuilderFactory factory = LoaderUtils.newDocumentBuilderFactory();
        final Document document;
        ChartPropertiesReader reader;
        // The reader cuts the Chart2Properties section out of the stream, and that text is parsed
        // into a DOM document.
        reader = new ChartPropertiesReader( "Chart2Properties" );

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse( new InputSource( reader.readSection( in ) ) );
        } catch( SAXException e ) {
            BaseUtils.error( "Exception was occurs while parsing chart XML." );
            BaseUtils.printStackTrace( e );
            return;
        } catch( IOException e ) {
            BaseUtils.error( "Exception was occurs while reading chart XML." );
            BaseUtils.printStackTrace( e );
            return;
        } catch( ParserConfigurationException e ) {
            BaseUtils.error( "Exception was occurs while parsing chart XML by wrong parser configuration." );
            BaseUtils.printStackTrace( e );
            return;
        }

        final org.w3c.dom.Element element = document.getDocumentElement();
        // The root element's children are applied to this chart.
        applyNodes( element );
    }

    /**
     * Applies nodes to the chart model.
     * 
     * @param root the root node
     */
    void applyNodes( Node root )
    {
        NodeList childNodes = root.getChildNodes();
        // Only element children count; text and whitespace nodes are skipped.
        for( int i = 0; i < childNodes.getLength(); i++ ) {
            if( childNodes.item( i ) instanceof org.w3c.dom.Element ) {
                org.w3c.dom.Element childElement = (org.w3c.dom.Element)childNodes.item( i );
                // An IllegalArgumentException from one child is logged and the loop goes on with
                // the next child, so one bad entry does not stop the rest from loading.
                try {
                    final String orientationName = "Orientation";
                    if( childElement.getNodeName().equals( orientationName ) ) {
                        // Values other than the two constants are ignored, leaving the current
                        // orientation as it is.
                        if( childElement.getAttribute( "value" ).equals( Chart2.PLOT_ORIENTATION_HORIZONTAL ) ) {
                            setPlotOrientation( Chart2.PLOT_ORIENTATION_HORIZONTAL );
                        } else if( childElement.getAttribute( "value" ).equals( Chart2.PLOT_ORIENTATION_VERTICAL ) ) {
                            setPlotOrientation( Chart2.PLOT_ORIENTATION_VERTICAL );
                        }
                    }
                    if( childElement.getNodeName().equals( "Header" ) ) {
                        getHeaderTitle().readProperties( childElement, this );
                    }
                    if( childElement.getNodeName().equals( "Subtitle" ) ) {
                        getSubtitle().readProperties( childElement, this );
                    }
                    if( childElement.getNodeName().equals( "Footnote" ) ) {
                        getFootnote().readProperties( childElement, this );
                    }
                    if( childElement.getNodeName().equals( "Legend" ) ) {
                        getLegend().readProperties( childElement );
                    }
                    if( childElement.getNodeName().equals( "Plot" ) ) {
                        final String styleName = childElement.getAttribute( "style" );
                        // A Plot with no style attribute throws, and the catch below skips that
                        // Plot entry.
                        if( styleName.length() <= 0 ) {
                            throw new IllegalArgumentException( "Chart style name missing." );
                        }
                        // When the style's name equals BarPlot.DEFAULT_STYLE the current plot is
                        // kept and only its properties are read; any other name first replaces the
                        // plot with that style's default plot.
                        if( !styleName.equals( BarPlot.DEFAULT_STYLE.toString() ) ) {
                            setPlot( ChartFormatUtils.getChartStyle( styleName ).getDefaultPlot() );
                        }
                        getPlot().readProperties( childElement, this );
                    }
                    if( childElement.getNodeName().equals( "CombinedPlot" ) ) {
                        // The new combined plot replaces the current plot, and references are
                        // updated, before its properties are read.
                        CombinedPlot combinedPlot = new CombinedPlot();
                        setPlot( combinedPlot );
                        combinedPlot.readProperties( childElement, this );
                    }
                } catch( IllegalArgumentException e ) {
                    BaseUtils.error( "Parsing Chart2 failed!" );
                    BaseUtils.error( e );
                }
            }
        }
    }

    /**
     * Returns whether the DOM parser is used for parsing the object.
     * 
     * @return true always
     */
    @Override
    public boolean isDOMParser()
    {
        return true;
    }

    /**
     * Initializes the chart model with XML values.
     * 
     * @param root The root node of the XML
     * @param attributes The attributes
     * @throws FatalParserException If a non-recoverable error occurs
     */
    @Override
    public void parseDOM( Node root, Map<String, Object> attributes ) throws FatalParserException
    {
        // The first child is taken to be the chart-properties node, so root must have at least one
        // child.
        Node chartPropertiesNode = root.getFirstChild();
        applyNodes( chartPropertiesNode );
        // Removed after it is applied, so that only the report-XML part is left for parseNodeXml.
        root.removeChild( chartPropertiesNode );
        if( root.hasChildNodes() ) {
            parseNodeXml( root );
        }
    }

    /**
     * Parses the chart model with REPORTXML values.
     * 
     * @param node the root node
     */
    private void parseNodeXml( Node node )
    {
        Transformer transformer;
        try {
            transformer = TransformerFactory.newInstance().newTransformer();
            // The node is written to a string without an XML declaration so it can be parsed on
            // its own.
            transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
            transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
            final StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult( sw );
            transformer.transform( new DOMSource( node ), result );
            String chartXml = sw.toString();
            final String elementName = XMLTag.Element.name();
            // When the node is an Element, its start tag and attributes are replaced by a bare
            // start tag from ReportWriter; for example, an Element start tag with a type attribute
            // becomes the plain start tag followed by everything after the first closing angle
            // bracket.
            if( elementName.equals( node.getNodeName() ) ) {
                int headerEnd = chartXml.indexOf( ">" );
                if( headerEnd > 0 ) {
                    chartXml = ReportWriter.startTag( elementName ) + chartXml.substring( headerEnd + 1 );
                }
            }
            ChartXmlParser chartXmlParser = new ChartXmlParser();
            // getBytes uses the platform's default charset.
            chartXmlParser.parseWith( this, XMLTag.Element, chartXml.getBytes() );
        } catch( TransformerException e ) {
            BaseUtils.error( "Parsing Chart2 failed!" );
        } catch( ReportException e ) {
            BaseUtils.error( "Parsing Chart2 failed!" );
        }
    }

    /**
     * JFreeChart for i-net Clear Reports is loaded and checked after first using a chart.
     */
    private static boolean jFreeChartVerified;

    private void checkJFreeChart() throws ReportException
    {
        if( jFreeChartVerified ) {
            return;
        }

        try {
            // A missing JCommon class gives a ReportException with JCommonNotFound.
            LoaderUtils.classForName( "org.jfree.JCommon", this );
        } catch( ClassNotFoundException e ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.JCommonNotFound, new Object[] { e } );
        }

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "JCommon: " + JCommon.INFO.getName() + ' ' + JCommon.INFO.getVersion() );
        }

        try {
            LoaderUtils.classForName( "org.jfree.chart.JFreeChart", this );
            BaseUtils.warning( "Original version of JFreeChart found in the classpath, this may cause a problem." );
        } catch( ClassNotFoundException ignore ) {
            // evaluated only for warning
        }
        try {
            // A missing JFreeChart class gives a ReportException with JFreeChartCCNotFound.
            LoaderUtils.classForName( "org.jfree.chart.JFreeChart", this );
        } catch( ClassNotFoundException e ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.JFreeChartCCNotFound, new Object[] { e } );
        }
        
        // Both the library's name and version must match the expected literals exactly; otherwise
        // the exception carries the found values first and the expected values after them.
        if( !( JFreeChart.INFO.getName().equals( "JFreeChart for i-net Clear Reports" ) && JFreeChart.INFO.getVersion().equals( "1.0.13.3" ) ) ) {
            throw ReportExceptionFactory.createReportException(
                                                                ReportErrorCode.JFreeChartWrongVersion,
                                                                new Object[] {
                                                                               JFreeChart.INFO.getName(),
                                                                               JFreeChart.INFO.getVersion(),
                                                                               "JFreeChart for i-net Clear Reports",
                                                                               "1.0.13.3" } );
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "The inet version of JFreeChart found." );
        }
        jFreeChartVerified = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }

}
