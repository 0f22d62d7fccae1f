package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.classloader.LoaderUtils;
import com.inet.graphics.GraphicsBase;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.Dataset;
import com.inet.report.chart.ChartPropertyHelper;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.JFreeChartBuilder;
import com.inet.report.chart.Legend;
import com.inet.report.chart.LegendPlacement;
import com.inet.report.chart.TaggedReader;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.BarPlot;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DStyle;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.ParserContext;
import com.inet.report.parser.RfFileStore;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.ScalingGraphics2D;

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
import java.util.Iterator;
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

import org.jfree.JCommon;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@PublicApi
public class Chart2 extends Element implements BorderProperties, HyperlinkProperties {

    public final static ChartStyle DEFAULT_CHART_STYLE = BarStyle.BAR2D;

    public final static String DEFAULT_FONT_NAME = "SansSerif";

    /**
     * Shared defaults are never handed out directly: the constructor clones them and
     * saveProperties compares against them, so mutating one would change what counts as a default
     * to skip when saving.
     */
    public final static ChartTitle DEFAULT_HEADER_TITLE = new ChartTitle( new Font( DEFAULT_FONT_NAME, Font.ITALIC, 18 ),
                                                                          0x000000FF );

    public final static ChartTitle DEFAULT_SUBTITLE_TITLE = new ChartTitle( new Font( DEFAULT_FONT_NAME, Font.BOLD, 14 ),
                                                                            0x00FF0000 );

    public final static ChartTitle DEFAULT_FOOTNOTE_TITLE = new ChartTitle( new Font( DEFAULT_FONT_NAME, Font.ITALIC, 12 ),
                                                                            0x00000000 );

    public final static String PLOT_ORIENTATION_VERTICAL = "PlotOrientation.VERTICAL";

    public final static String PLOT_ORIENTATION_HORIZONTAL = "PlotOrientation.HORIZONTAL";

    /**
     * Static, so the library check runs once per class loader and is skipped for every later chart
     * after it succeeds; a failed check leaves it false and is repeated on the next draw.
     */
    private static boolean chartLibraryVerified;

    private String plotOrientation;

    private ChartPlot plot;

    private ChartTitle headerTitle;

    private ChartTitle subtitle;

    private ChartTitle footnote;

    private Legend legend;

    private transient ReportXmlParser chartContext;

    /**
     * Created lazily by getColorMap and kept for the life of the chart, so a series key keeps the
     * same color across draws.
     */
    private HashMap<Comparable<?>, Color> colorMap;

    /**
     * Handed out by nextCounter, starting at 0 and growing by one per call; it is never reset
     * here.
     */
    private int counter;

    Chart2( Section parentSection, Engine engine ) {
        this( DEFAULT_CHART_STYLE, parentSection, engine );
    }

    Chart2( ChartStyle style, Section parentSection, Engine engine ) {
        // Whatever the style's own legend rules, the legend is created here and then cleared only
        // for stock and 3D styles.
        super( 42, engine.renderer, parentSection );
        if( style == null ) {
            throw ChartHelper.nullParameterError( "style" );
        }
        plotOrientation = Chart2.PLOT_ORIENTATION_VERTICAL;
        plot = style.getDefaultPlot();

        // Titles are cloned so that editing this chart's titles never alters the shared DEFAULT_*
        // constants.
        headerTitle = DEFAULT_HEADER_TITLE.clone();
        subtitle = DEFAULT_SUBTITLE_TITLE.clone();
        footnote = DEFAULT_FOOTNOTE_TITLE.clone();
        legend = new Legend();
        boolean isNoLegendStyle =
                               (style instanceof StockStyle || style instanceof Chart3DStyle) ? true : false;
        if( isNoLegendStyle ) {
            // stock and 3D styles start without a legend
            legend.setLegendPlacement( LegendPlacement.NONE );
        }
    }

    ReportXmlParser getChartContext() {
        return chartContext;
    }

    /**
     * The orientation of the plot. Can be "PlotOrientation.HORIZONTAL" or
     * "PlotOrientation.VERTICAL"
     * 
     * @return the orientation (never null)
     */
    public String getPlotOrientation() {
        return plotOrientation;
    }

    /**
     * Sets the orientation of the plot. Possible values "PlotOrientation.HORIZONTAL" or
     * "PlotOrientation.VERTICAL"
     * 
     * @param plotOrientation the orientation (must not be null)
     * @throws IllegalArgumentException if the value is invalid
     */
    public void setPlotOrientation( String plotOrientation ) {
        // Only the two PLOT_ORIENTATION_* constants are accepted; comparison is by equals, so an
        // equal string built elsewhere also passes.
        if( plotOrientation == null ) {
            throw ChartHelper.nullParameterError( "plotOrientation" );
        }
        if( !plotOrientation.equals( Chart2.PLOT_ORIENTATION_HORIZONTAL )
            && !plotOrientation.equals( Chart2.PLOT_ORIENTATION_VERTICAL ) ) {
            throw new IllegalArgumentException( "Wrong plot orientation: " + plotOrientation );
        }
        this.plotOrientation = plotOrientation;
    }

    /**
     * Gets the header title of the chart
     * 
     * @return the header title (never null)
     */
    public ChartTitle getHeaderTitle() {
        return headerTitle;
    }

    /**
     * Sets the header title of the chart
     * 
     * @param headerTitle the header title (must not be null)
     */
    public void setHeaderTitle( ChartTitle headerTitle ) {
        if( headerTitle == null ) {
            throw ChartHelper.nullParameterError( "headerTitle" );
        }
        this.headerTitle = headerTitle;
    }

    /**
     * Gets the subtitle of the chart
     * 
     * @return the subtitle (never null)
     */
    public ChartTitle getSubtitle() {
        return subtitle;
    }

    /**
     * Sets the subtitle of the chart
     * 
     * @param subtitle the subtitle (must not be null)
     */
    public void setSubtitle( ChartTitle subtitle ) {
        if( subtitle == null ) {
            throw ChartHelper.nullParameterError( "subtitle" );
        }
        this.subtitle = subtitle;
    }

    /**
     * Gets the footnote of the chart
     * 
     * @return the footnote (never null)
     */
    public ChartTitle getFootnote() {
        return footnote;
    }

    /**
     * Sets the footnote of the chart
     * 
     * @param footnote the footnote (must not be null)
     */
    public void setFootnote( ChartTitle footnote ) {
        if( footnote == null ) {
            throw ChartHelper.nullParameterError( "footnote" );
        }
        this.footnote = footnote;
    }

    /**
     * Gets the current plot data
     * 
     * @return the plot (never null)
     */
    public ChartPlot getPlot() {
        return plot;
    }

    /**
     * Sets the plot data
     * 
     * @param plot the plot new (must not be null)
     */
    public void setPlot( ChartPlot plot ) {
        // Replacing the plot changes which fields, groups and formulas the chart depends on, so
        // the references are rebuilt right away.
        if( plot == null ) {
            throw ChartHelper.nullParameterError( "plot" );
        }
        this.plot = plot;
        updateReferences();
    }

    /**
     * Gets the legend of the chart
     * 
     * @return the legend (never null)
     */
    public Legend getLegend() {
        return legend;
    }

    /**
     * Sets a new legend for the chart
     * 
     * @param legend the legend (must not be null)
     */
    public void setLegend( Legend legend ) {
        if( legend == null ) {
            throw ChartHelper.nullParameterError( "legend" );
        }
        this.legend = legend;
    }

    /**
     * Draws a chart to the specified graphics. This method does not use a dataset but extracts the
     * dataset from the report.
     * 
     * @param g2d the graphics to draw
     */
    void draw( Graphics2D g2d ) throws ReportException {
        try {
            // The caller hands over ownership of g2d: it is disposed here if the library check
            // fails, and by drawChart otherwise.
            checkJFreeChartLibrary();
        } catch( ReportException err ) {
            g2d.dispose();
            throw err;
        }
        drawChart( g2d, null, false, new JFreeChartBuilder( this ) );
        BaseUtils.trace( "JFreeChart end" );
    }

    /**
     * Draws a chart to the specified graphics using the specified datasets.
     * 
     * @param g2d the graphics to draw
     * @param datasets the datasets to draw
     * @param bounds the bounds to draw in. If <code>null</code> the bounds of this chart are taken.
     */
    void drawWithDatasets( Graphics2D g2d, Dataset[] datasets, Rectangle2D bounds ) {
        // On a failed check or data setup the builder stays null, the error is only logged and
        // nothing is drawn; g2d is still disposed.
        JFreeChartBuilder chartBuilder = null;
        try {
            checkJFreeChartLibrary();
            chartBuilder = new JFreeChartBuilder( this );
            chartBuilder.setData( isValid(), datasets );
        } catch( ReportException err ) {
            g2d.dispose();
            BaseUtils.error( err );
        }
        if( chartBuilder != null ) {
            drawChart( g2d, bounds, true, chartBuilder );
        }
    }

    /**
     * Draws a chart to the specified graphics.
     * 
     * @param g2d the graphics to draw
     * @param bounds The dimension-independent bounds in twips. If <code>null</code> the bounds of
     *            this chart are taken.
     */
    private void drawChart( Graphics2D g2d, Rectangle2D bounds, boolean setAutotitles,
                            JFreeChartBuilder chartBuilder ) {
        try {
            Rectangle2D drawbounds;
            // Auto titles are refreshed only when every dataset passes verification, so invalid
            // data keeps the previous titles.
            if( isValid() ) {
                if( setAutotitles ) {
                    // Autotitles depend on the group.
                    refreshGroupSubtitle();
                } else {
                    refreshAutoTitles();
                }
            }
            if( bounds != null ) {
                drawbounds = bounds;
            } else {
                // Element coordinates are in twips and 15 twips make one point, so a 1500 by 900
                // twip chart draws in a 100 by 60 point box.
                int scale15 = 15;
                boolean visibleContent = g2d instanceof GraphicsBase;
                // Restrict the visible area on GraphicsBase targets.
                if( visibleContent ) {

                    // The absolute position adds page margin and offset to the element position;
                    // e.g. x=1500 with margin 720 and offset 0 is 2220 twips, a translation of 148
                    // points.
                    double widthPt = x + engineRenderer.getMarginLeft() + engineRenderer.getOffsetLeft();
                    double heightPt = y + engineRenderer.getMarginTop() + engineRenderer.getOffsetTop();

                    AffineTransform transform =
                                              AffineTransform.getTranslateInstance( (double)widthPt / scale15,
                                                                                    heightPt / (double)scale15 );

                    GraphicsBase gb = (GraphicsBase)g2d;
                    Shape shape = new Rectangle2D.Double( 0, 0, (double)getWidth() / scale15,
                                                          (double)getHeight() / scale15 );

                    // Targets without local coordinate support get both the clip and the graphics
                    // moved to page position; the others clip in chart-local space.
                    if( !gb.isSupportLocalCoordinates() ) {
                        shape = transform.createTransformedShape( shape );
                        gb.transform( transform );
                    }
                    gb.setDeviceClip( shape );
                }
                drawbounds = new Rectangle2D.Double( 0, 0, (double)getWidth() / 15, (double)getHeight() / 15 );
            }
            if( engineRenderer.useScalingGraphics() ) {
                // The scaling wrapper is built from the width of the chosen bounds, so it must be
                // created after drawbounds is decided.
                g2d = new ScalingGraphics2D( g2d, drawbounds.getWidth() );
            }
            chartBuilder.draw( g2d, drawbounds );
        } catch( UnsupportedOperationException e ) {
            throw e;
        } catch( Throwable e ) {
            String errorMsg = Msg.getMsg( "UsingChartFailed" );
            final Engine engine = getEngine();
            engine.setErrorMsg( errorMsg );
            BaseUtils.error( errorMsg );
            BaseUtils.error( e );
        } finally {
            // Disposed on every path, including the rethrow above; callers must not use g2d after
            // this call.
            g2d.dispose();
            g2d = null;
        }
    }

    /**
     * True only when every plot part has a dataset whose verify against its style returns an empty
     * message. An unknown plot type, or a combined plot with no parts, gives false and true
     * respectively.
     */
    private boolean isValid() {
        if( getPlot() instanceof AbstractPlot ) {
            AbstractPlot abstractPlot = ((AbstractPlot)getPlot());
            return getPlot().getDataset() != null
                   && getPlot().getDataset().verify( abstractPlot.getStyle() ).length() == 0;
        }
        if( getPlot() instanceof CombinedPlot ) {
            CombinedPlot plot = (CombinedPlot)getPlot();
            for( int i = 0; i < plot.size(); i++ ) {
                AbstractPlot plotPart = plot.getPlot( i );
                BaseDataset dataset = plotPart.getDataset();
                if( dataset == null || dataset.verify( plotPart.getStyle() ).length() != 0 ) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the autotitles the subtitle title
     */
    public void refreshAutoTitles() {
        plot.refreshAutoTitles( this );

        // set automatic subtitle
        JFreeChartBuilder.setAutoTitle( subtitle, DChartUtilities.getGroupNameSubtitle( this, false ) );
    }

    /**
     * Same as refreshAutoTitles, but asks for the group name subtitle with the group-dependent
     * flag set, as used when drawing with given datasets.
     */
    private void refreshGroupSubtitle() {
        plot.refreshAutoTitles( this );

        JFreeChartBuilder.setAutoTitle( subtitle, DChartUtilities.getGroupNameSubtitle( this, true ) );
    }

    /**
     * Gets the localization resources from engine wich uses the current locale. These resources are
     * required for formatting number, dates and so on.
     * 
     * @return the resource bundle
     */
    public ResourceBundle getLocalizationResources() {
        return getEngine().renderer.getResources();
    }

    /**
     * Gets the current locale of the engine which uses the current locale. Required for formatting
     * dates and numbers.
     * 
     * @return the locale
     */
    public Locale getLocale() {
        return getEngine().renderer.locale;
    }

    /**
     * Gets a color map, the keys are defined by JFreechart (keys). The map is used to store
     * seriesnames and colors for the automatic color support.
     * 
     * @return the map
     */
    HashMap<Comparable<?>, Color> getColorMap() {
        if( colorMap == null ) {
            colorMap = new HashMap<Comparable<?>, Color>();
        }
        return colorMap;
    }

    /**
     * Returns the counter value. Get one after another and increment on result return.
     * 
     * @return the counter value
     */
    int nextCounter() {
        return counter++;
    }

    /**
     * This Method sets a new Alias in all usable Fields.
     * 
     * @param newAlias Is the new alias used to the Field.
     * @param oldAlias Is the old alias used to the Field.
     */
    @Override
    void changeAllAliases( String oldAlias, String newAlias, Datasource dc ) throws ReportException {
        // Only Field and Group entries are renamed; other referenced objects are left to the base
        // class call.
        List list = getReferencedObject();
        for( int i = 0; i < list.size(); i++ ) {
            if( list.get( i ) instanceof Field ) {
                ((Field)list.get( i )).changeAllAliases( oldAlias, newAlias, dc );
            } else if( list.get( i ) instanceof Group ) {
                ((Group)list.get( i )).changeAllAliases( oldAlias, newAlias, dc );
            }
        }
        super.changeAllAliases( oldAlias, newAlias, dc );
    }

    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> formulas = super.getPropertyFormulas();
        for( Object object : getReferencedObject() ) {
            if( object instanceof FormulaField ) {
                FormulaField field = (FormulaField)object;
                // Only formula fields of type 3 are collected; groups add their direction and name
                // formulas and every specified order formula.
                if( field.getFormulaType() == 3 ) {
                    formulas.add( (FormulaField)object );
                }
            } else {
                if( object instanceof Group ) {
                    Group g = (Group)object;
                    formulas.add( g.getGroupDirectionFormula() );
                    formulas.add( g.getGroupNameFormula() );
                    SpecifiedOrder specifiedOrder = g.getSpecifiedOrder();
                    if( specifiedOrder != null && specifiedOrder.getCount() > 0 ) {
                        for( int i = 0; i < specifiedOrder.getCount(); i++ ) {
                            formulas.add( specifiedOrder.getFormulaField( i ) );
                        }
                    }
                }
            }
        }
        // Every collected formula, including those from the base class, is marked as owned by this
        // chart.
        for( Iterator iterator = formulas.iterator(); iterator.hasNext(); ((FormulaField)iterator.next()).owner = this )
            ;
        return formulas;
    }

    /**
     * reset the references for the Objects that are changed in the Chart
     */
    @Override
    public void resetReferences() {
        super.resetReferences();
        List list = getReferencedObject();
        for( int i = 0; i < list.size(); i++ ) {
            if( list.get( i ) instanceof ReferencedObject ) {
                ReferencedObject object = (ReferencedObject)list.get( i );
                // Summary fields and groups are not unregistered from this chart, matching
                // setReferences which never registers them.
                if( !(object instanceof SummaryField) && !(object instanceof Group) ) {
                    object.removeReferenceHolder( this );
                }
                if( object instanceof ReferenceHolder ) {
                    ((ReferenceHolder)list.get( i )).resetReferences();
                }
            }
            // Specified order formulas are reset here but not set again in setReferences.
            if( list.get( i ) instanceof SpecifiedOrder ) {
                SpecifiedOrder so = (SpecifiedOrder)list.get( i );
                for( int k = 0; k < so.getCount(); k++ ) {
                    so.getFormulaField( k ).resetReferences();
                }
            }
        }
    }

    /**
     * set the references for the Objects that changed with the Chart
     */
    @Override
    public void setReferences() {
        super.setReferences();
        List list = getReferencedObject();
        for( int i = 0; i < list.size(); i++ ) {
            if( list.get( i ) instanceof ReferencedObject ) {
                ReferencedObject object = (ReferencedObject)list.get( i );
                if( !(object instanceof SummaryField) && !(object instanceof Group) ) {
                    object.addReferenceHolder( this );
                }
                if( object instanceof ReferenceHolder ) {
                    ((ReferenceHolder)list.get( i )).setReferences();
                }
            }
        }
    }

    /**
     * Updates the chart's references.
     */
    public void updateReferences() {
        resetReferences();
        setReferences();
    }

    /**
     * Returns a list of all Objects that must be referenced from this chart.
     * 
     * @return the objects
     */
    private List<Object> getReferencedObject() {
        // The plot's own list is extended in place with the title formulas, so the plot must
        // return a modifiable list.
        List list = new ArrayList();
        if( getPlot() != null ) {
            list = getPlot().getReferencedObject();
        }
        ChartTitle[] txts = new ChartTitle[] { getHeaderTitle(), getSubtitle(), getFootnote() };
        for( ChartTitle txt: txts ) {
            if( txt != null && txt.getTitleFormula() != null ) {
                list.add( txt.getTitleFormula() );
            }
        }
        return list;
    }

    @Override
    void writeXml( PrintWriter out, int indent ) {
        String s = BaseUtils.getIndent( indent );
        indent++;
        out.print( s + '<' + "Element" + XmlHelper.attribute( "type", getTypeAsString() )
                   + XmlHelper.attribute( "subtype", "extended" ) + getXmlAttributes() + '>' + '\n' );
        saveProperties( out, indent );
        writeCommonProperties( out, indent, DEFAULT_SAVE_FLAGS );
        writeFormulaProperties( out, indent, DEFAULT_SAVE_FLAGS );
        writeSubElements( out, indent );
        out.print( s + '<' + '/' + "Element" + '>' + '\n' );
    }

    /**
     * Saves the properties for installed chart.
     * 
     * @param out the output
     * @param indentlvl the initial used indent level
     */
    private void saveProperties( PrintWriter out, int indentlvl ) {

        final String indentStr = BaseUtils.getIndent( indentlvl );
        indentlvl++;

        StringBuilder buffer = new StringBuilder();

        // write general properties

        if( getPlotOrientation().equals( PLOT_ORIENTATION_HORIZONTAL ) ) {
            ChartPropertyHelper.writeValueTag( buffer, indentlvl, "Orientation", getPlotOrientation() );
        }

        // Titles equal to their defaults are omitted; reading leaves the cloned default in place,
        // so the round trip holds.
        if( !headerTitle.isEqualToDefault( DEFAULT_HEADER_TITLE ) ) {
            headerTitle.saveProperties( buffer, "Header", indentlvl );
        }
        if( !footnote.isEqualToDefault( DEFAULT_FOOTNOTE_TITLE ) ) {
            footnote.saveProperties( buffer, "Footnote", indentlvl );
        }

        if( !subtitle.isEqualToDefault( DEFAULT_SUBTITLE_TITLE ) ) {
            subtitle.saveProperties( buffer, "Subtitle", indentlvl );
        }

        // write wrapped chart properties

        ChartPropertyHelper.writeTag( out, indentStr,
                                      "Chart2Properties", null, false );
        if( buffer.length() > 0 ) {
            out.print( buffer.toString() );
        }
        // save the legend
        legend.saveProperties( out, indentlvl );
        // save plot data
        plot.saveProperties( out, indentlvl );
        // close the properties
        ChartPropertyHelper.writeTag( out, indentStr,
                                      "Chart2Properties", null, true );
    }

    /**
     * Reads the properties of the chart2 from XML.
     * 
     * @param in the input reader
     * @param context the context
     */
    void readChartXml( BufferedReader in, ReportXmlParser context ) {
        // Kept so that parsing of titles and plot can reach the report context through
        // getChartContext.
        this.chartContext = context;
        DocumentBuilderFactory dbFactory = LoaderUtils.newDocumentBuilderFactory();
        TaggedReader reader = new TaggedReader( "Chart2Properties" );
        Document document = null;
        try {
            DocumentBuilder db = dbFactory.newDocumentBuilder();
            // The reader wraps the input in a "Chart2Properties" root so the fragment parses as
            // one document.
            document = db.parse( new InputSource( reader.readWrapped( in ) ) );
        } catch(SAXException e) {
            BaseUtils.error( "Exception was occurs while parsing chart XML." );
            BaseUtils.printStackTrace( e );
            return;
        } catch(IOException e) {
            BaseUtils.error( "Exception was occurs while reading chart XML." );
            BaseUtils.printStackTrace( e );
            return;
        } catch(ParserConfigurationException e) {
            BaseUtils.error( "Exception was occurs while parsing chart XML by wrong parser configuration." );
            BaseUtils.printStackTrace( e );
            return;
        }
        org.w3c.dom.Element element = document.getDocumentElement();
        readChildNodes( element );
    }

    void readChildNodes( Node element ) {
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( nodes.item( i ) instanceof org.w3c.dom.Element ) {
                org.w3c.dom.Element el = (org.w3c.dom.Element)nodes.item( i );
                try {
                    // Unknown orientation values are ignored, leaving the current orientation.
                    if( el.getNodeName().equals( "Orientation" ) ) {
                        if( el.getAttribute( "value" ).equals( PLOT_ORIENTATION_HORIZONTAL ) ) {
                            setPlotOrientation( PLOT_ORIENTATION_HORIZONTAL );
                        } else if( el.getAttribute( "value" ).equals( PLOT_ORIENTATION_VERTICAL ) ) {
                            setPlotOrientation( PLOT_ORIENTATION_VERTICAL );
                        }
                    }
                    if( el.getNodeName().equals( "Header" ) ) {
                        getHeaderTitle().readProperties( el, this );
                    }
                    if( el.getNodeName().equals( "Subtitle" ) ) {
                        getSubtitle().readProperties( el, this );
                    }
                    if( el.getNodeName().equals( "Footnote" ) ) {
                        getFootnote().readProperties( el, this );
                    }
                    if( el.getNodeName().equals( "Legend" ) ) {
                        getLegend().readProperties( el );
                    }
                    // An error on one child is logged and parsing continues with the next child.
                    if( el.getNodeName().equals( "Plot" ) ) {
                        String plotStyle = el.getAttribute( "style" );
                        if( plotStyle.length() <= 0 ) {
                            throw new IllegalArgumentException( "Chart style name missing." );
                        }
                        ChartPlot plot;
                        // For the default bar style the current plot is reused as is; any other
                        // style replaces it before its properties are read.
                        if( !plotStyle.equals( BarPlot.DEFAULT_STYLE.toString() ) ) {
                            ChartStyle style = ChartPropertyHelper.getChartStyle( plotStyle );
                            plot = style.getDefaultPlot();
                            setPlot( plot );
                        }
                        plot = getPlot();
                        plot.readProperties( el, this );
                    }
                    if( el.getNodeName().equals( "CombinedPlot" ) ) {
                        // A combined plot is always created fresh and set before reading, so
                        // setPlot rebuilds references for an empty plot.
                        CombinedPlot plot = new CombinedPlot();
                        setPlot( plot );
                        plot.readProperties( el, this );
                    }
                } catch( IllegalArgumentException e ) {
                    BaseUtils.error( "Parsing Chart2 failed!" );
                    BaseUtils.error( e );
                }
            }
        }
    }

    @Override
    public boolean isDOMParser() {
        return true;
    }

    @Override
    public void parseDOM( Node elementsNode, Map<String, Object> parsers ) throws FatalParserException {
        // The first child must be the chart properties node; it is removed after reading so only
        // the remaining children are reparsed.
        Node extElNode = elementsNode.getFirstChild();
        readChildNodes( extElNode );
        // the first child holds the chart properties and is parsed now
        elementsNode.removeChild( extElNode );
        // check if there are children in ChartElement left
        if( elementsNode.hasChildNodes() ) {
            reparseNode( elementsNode );
        }
    }

    private void reparseNode( Node node ) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
            transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
            StringWriter writer = new StringWriter();
            javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult( writer );

            transformer.transform( new javax.xml.transform.dom.DOMSource( node ), result );
            String nodeStr = writer.toString();
            String chartElementName = XMLTag.Element.name();
            // The outer Element tag is replaced by a bare start tag so its attributes are not
            // parsed again.
            if( chartElementName.equals( node.getNodeName() ) ) {
                // Element Node must be parsed without the Outer Tags.
                int pos = nodeStr.indexOf( ">" );
                if( pos > 0 ) {
                    nodeStr = RfFileStore.startTag( chartElementName ) + nodeStr.substring( pos + 1 );
                }
            }
            // Parse errors are only logged and the chart keeps what was read so far.
            new ParserContext().parse( this, XMLTag.Element, nodeStr.getBytes() );
        } catch( TransformerException e ) {
            BaseUtils.error( "Parsing Chart2 failed!" );
        } catch( ReportException e ) {
            BaseUtils.error( "Parsing Chart2 failed!" );

        }
    }

    /**
     * Checks if the JFreeChart 1.0.13.3 library is available. If not, a exception is thrown.
     * 
     * @throws ReportException if the library is not available in the right version
     */
    private void checkJFreeChartLibrary() throws ReportException {
        if( chartLibraryVerified ) {
            return;
        }
        try {
            LoaderUtils.classForName( "org.jfree.JCommon", this );
        } catch( ClassNotFoundException err ) {
            Object[] extra = new Object[] { err };
            throw ReportExceptionFactory.createReportException( ErrorCode.JCommonNotFound, extra );
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "JCommon: " + JCommon.INFO.getName() + " " + JCommon.INFO.getVersion() );
        }

        // Finding the unrepackaged library is only warned about, since the bundled copy lives in
        // its own package.
        try {
            LoaderUtils.classForName( "org.jfree.chart.JFreeChart", this );
            BaseUtils.warning( "Original version of JFreeChart found in the classpath, this may cause a problem." );
        } catch( ClassNotFoundException ex ) {
            // the original library is not expected to be present
        }
        try {
            LoaderUtils.classForName( "org.jfree.chart.JFreeChart", this );
        } catch( ClassNotFoundException err ) {
            Object[] extra = new Object[] { err };
            throw ReportExceptionFactory.createReportException( ErrorCode.JFreeChartCCNotFound, extra );
        }
        // Only the exact bundled name and version are accepted; any other build is an error and is
        // checked again on the next draw.
        if( JFreeChart.INFO.getName().equals( "JFreeChart for i-net Clear Reports" )
            && JFreeChart.INFO.getVersion().equals( "1.0.13.3" ) ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "The inet version of JFreeChart found." );
            }
            chartLibraryVerified = true;
        } else {
            Object[] extra = new Object[] { JFreeChart.INFO.getName(), JFreeChart.INFO.getVersion(),
                                           "JFreeChart for i-net Clear Reports", "1.0.13.3" };
            throw ReportExceptionFactory.createReportException( ErrorCode.JFreeChartWrongVersion, extra );
        }
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // No subcomponents are available
        return null;
    }
}
