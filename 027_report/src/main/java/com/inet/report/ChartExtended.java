package com.inet.report;

import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.ChartXmlWriter;
import com.inet.report.chart.Legend;
import com.inet.report.chart.TagBlockReader;
import com.inet.report.chart.plot.BarPlot;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements the extended-mode to use ChartProperties
 */
public class ChartExtended extends ChartProperties {

    /**
     * The two-argument constructor takes its initial plot from this style's default plot.
     */
    public static final ChartStyle DEFAULT_CHART_STYLE       = BarStyle.BAR2D;
    public static final String     DEFAULT_FONT_NAME         = "SansSerif"; //$NON-NLS-1$
    // Italics
    public static final ChartTitle DEFAULT_HEADER_TITLE      = new ChartTitle( new Font( DEFAULT_FONT_NAME, Font.ITALIC, 18 ), 255 );
    // Bold
    public static final ChartTitle DEFAULT_SUBTITLE_TITLE    = new ChartTitle( new Font( DEFAULT_FONT_NAME, Font.BOLD, 14 ), 16711680 );
    // Black, Italics
    public static final ChartTitle DEFAULT_FOOTNOTE_TITLE    = new ChartTitle( new Font( DEFAULT_FONT_NAME, Font.ITALIC, 12 ), 0 );

    /**
     * These two strings are the only values setOrientation accepts and readXmlProperties applies.
     * They are written verbatim to XML.
     */
    public static final String     PLOT_ORIENTATION_VERTICAL = "PlotOrientation.VERTICAL";                       //$NON-NLS-1$
    public static final String     PLOT_ORIENTATION_HORIZONTAL = "PlotOrientation.HORIZONTAL";                   //$NON-NLS-1$

    /**
     * Never null after construction, because setOrientation rejects anything but the two
     * constants.
     */
    private String                 orientation;     /* Will be one of PLOT_ORIENTATION_VERTICAL or PLOT_ORIENTATION_HORIZONTAL */
    private ChartPlot              plot;
    private ChartTitle             headerTitle;
    private ChartTitle             subtitle;
    private ChartTitle             footnote;
    private Legend                 legend;

    /**
     * <p>Creates a new ChartElement and comes with some default-implementations of the different
     * parts of the chart-dialog. Default is a vertical bar-chart.
     */
    ChartExtended(Section sect,Engine engine) {
        this(DEFAULT_CHART_STYLE, sect, engine);
    }

    /**
     * <p>Creates a new ChartElement and comes with some default-implementations of the different
     * parts of the chart-dialog.
     */
    ChartExtended(ChartStyle style,Section sect, Engine engine) {
        super(sect,engine);
        // The null check runs after the superclass constructor has already been called.
        if( style == null ) throw ChartUtil.nullParameterError( "style" ); // NO_UI_STRING

        orientation = PLOT_ORIENTATION_VERTICAL;
        plot        = style.getDefaultPlot();
        // The titles start out as own instances equal to the DEFAULT_* titles that
        // saveChartProperties compares against to decide what to write.
        headerTitle = new ChartTitle( new Font( DEFAULT_FONT_NAME, Font.ITALIC, 18 ), 255 );
        subtitle    = new ChartTitle( new Font( DEFAULT_FONT_NAME, Font.BOLD, 14 ), 16711680 );
        footnote    = new ChartTitle( new Font( DEFAULT_FONT_NAME, Font.ITALIC, 12 ), 0 );
        // Each chart gets its own Legend, unlike the titles.
        legend      = new Legend();
    }

    /**
     * Returns the orientation of the chart that equals {@link #PLOT_ORIENTATION_VERTICAL} or
     * {@link #PLOT_ORIENTATION_HORIZONTAL}.
     * The default is {@link #PLOT_ORIENTATION_VERTICAL}.
     *
     * @return the orientation
     */
    public String getOrientation() {
        return orientation;
    }

    /**
     * set the plot orientation for the chart.
     *
     * @param plotOrientation {@link #PLOT_ORIENTATION_VERTICAL} or
     * {@link #PLOT_ORIENTATION_HORIZONTAL}.
     */
    public void setOrientation(String plotOrientation) {
        // Null gives the ChartUtil null-parameter error. Any string other than the two constants
        // gives IllegalArgumentException, and the field stays unchanged.
        if( plotOrientation == null ) throw ChartUtil.nullParameterError( "plotOrientation" ); // NO_UI_STRING
        if( !plotOrientation.equals( PLOT_ORIENTATION_HORIZONTAL ) && !plotOrientation
                .equals( PLOT_ORIENTATION_VERTICAL ) ) {
            throw new IllegalArgumentException("Wrong plot orientation: " + plotOrientation);  //$NON-NLS-1$
        }
        orientation = plotOrientation;
    }

    /**
     * Returns the Header-Title.
     * The default header title is italic and 18pt size.
     * @return the header title of the chart
     */
    public ChartTitle getHeaderTitle() {
        return headerTitle;
    }

    /**
     * Set the header title for the chart
     * @param headerTitle
     */
    public void setHeaderTitle(ChartTitle headerTitle) {
        if( headerTitle == null ) throw ChartUtil.nullParameterError( "headerTitle" ); // NO_UI_STRING
        this.headerTitle = headerTitle;
    }

    /**
     * Returns the subtitle of the chart
     * @return the subtitle of the chart
     */
    public ChartTitle getSubtitle() {
        return subtitle;
    }

    /**
     * set the subtitle for the chart.
     * @param subtitle
     */
    public void setSubTitle(ChartTitle subtitle) {
        if( subtitle == null ) throw ChartUtil.nullParameterError( "subtitle" ); // NO_UI_STRING
        this.subtitle = subtitle;
    }

    /**
     * Get the footnote-title of the chart
     * @return the footnote
     */
    public ChartTitle getFootnote() {
        return footnote;
    }

    /**
     * set the footnote-title of the chart.
     * @param footnote
     */
    public void setFootnote(ChartTitle footnote) {
        if( footnote == null ) throw ChartUtil.nullParameterError( "footnote" ); // NO_UI_STRING
        this.footnote = footnote;
    }

    /**
     * Get the chart-plot
     * @return the chart-plot
     */
    public ChartPlot getPlot() {
        return plot;
    }

    /**
     * Set the chart-plot.
     * @param plot the chartplot for the chart
     */
    public void setPlot(ChartPlot plot) {
        if( plot == null ) throw ChartUtil.nullParameterError( "plot" ); // NO_UI_STRING
        this.plot = plot;
    }

    /**
     * Get the legend
     * @return the legend
     */
    public Legend getLegend() {
        return legend;
    }

    /**
     * Set the legend
     * @param legend the legend for the chart
     */
    public void setLegend(Legend legend) {
        if( legend == null ) throw ChartUtil.nullParameterError( "legend" ); // NO_UI_STRING
        this.legend = legend;
    }

    /**
     * Draw the chart.
     */
    final void drawChart(Graphics2D g2d ) throws ReportException {
        // initialize properties
        initProperties();

        try {
            // position transform for using charts and shapes together
            if( g2d instanceof BaseGraphics2D ) {
                // Worked example: xPosition 300, columnOffset 150 and depth2 0 translate x by 450
                // / 15.0 = 30.0. A width of 1500 becomes 100.0.
                Double value = new Double( 15.0 );
                Shape oldShape;
                // The offset adds the report's current column offset and currentY, so this must
                // run while the report is positioned at the chart.
                AffineTransform at = AffineTransform.getTranslateInstance( ( xPosition
                        + report.columnOffset + report.depth2 )
                        / value.doubleValue(), ( yPosition + report.currentY + report.depth3 )
                        / value.doubleValue() );
                // pass the chart's bounding box to the output graphics
                BaseGraphics2D bg = (BaseGraphics2D)g2d;
                oldShape = at.createTransformedShape( new Rectangle2D.Double( 0, 0, width
                        / value.doubleValue(), height / value.doubleValue() ) );
                // The transform goes to bg first. The box, already translated by the same offset,
                // is then set as its shape.
                bg.transform( at );
                bg.setShape( oldShape );
            }
            // This disposes g2d, so the graphics passed to drawChart must not be drawn on
            // afterwards.
            restoreGraphics( g2d );

            ReportLogger.logMemory( "JFreeChart end" ); // NO_UI_STRING
        } catch( Throwable e ) {
            // Any Throwable is logged and set as the engine error message instead of being thrown.
            // Only initProperties, outside the try, can raise a ReportException here.
            String message = super.getEngine().getMsg("UsingChartFailed"); //$NON-NLS-1$
            super.getEngine().setErrorMsg(message);
            ReportLogger.logWarning(message);
            ReportLogger.logException(e);
        }
    }

    /**
     * Synchronize all plot autotitles with the current settings.
     */
    public void refreshAutoTitles() {
        plot.refreshAutoTitles( this );
    }

    /**
     * Return resources for the current locale.
     */
    public ResourceBundle getLocalizationResources() {
        return getEngine().reportState.getResourceBundle();
    }

    /**
     * Update fields in chart functions with correct datasource.
     *
     * @param tablename the alias of the table e.g. "tbl"
     * @param sourcename the reference name of the table e.g. "commands.tbl"
     * @param source the current Datasource
     * @throws ReportException
     */
    final void applyDatasource(String tablename, String sourcename, Datasource source)
            throws ReportException {
        // Fields get the datasource propagated and groups get their field references updated.
        // Other referenced objects are left alone.
        List objects = getReferencedObjects();
        for (int i = 0; i < objects.size(); i++) {
            if( objects.get (i) instanceof Field ) {
                ( (Field)objects.get (i)).propagateDataSource( tablename, sourcename, source );
            } else if( objects.get (i) instanceof Group ) {
                ( (Group)objects.get (i)).updateFieldReferences( tablename, sourcename, source );
            }
        }
    }

    public List getPropertyFormulas() {
        List fl = super.getPropertyFormulas();
        List objects = getReferencedObjects();
        FormulaField formul;
        for (int i = 0; i < objects.size(); i++) {
            if( objects.get (i) instanceof FormulaField ) {
                formul = (FormulaField) objects.get (i);
                // Only referenced formula fields of formula type 3 are added to the list from the
                // superclass.
                if( formul.getFormulaType() == 3 ) {
                    fl.add( objects.get (i) );
                }
            }
        }
        return fl;
    }

    public void resetReferences() {
        super.resetReferences();

        // release all old reference targets

        List objects = getReferencedObjects();
        // Keep in step with setReferences. The chart is removed as holder from each target, and
        // targets that are also holders reset their own references.
        for (int i = 0; i < objects.size(); i++) {
            if( objects.get (i) instanceof ReferenceTarget ) {
                ((ReferenceTarget)objects.get (i)).removeReferenceHolder( this );
                if( objects.get (i) instanceof ReferenceHolder ) {
                    ((ReferenceHolder)objects.get (i)).resetReferences();
                }
            }
        }
    }

    public void setReferences() {
        super.setReferences();

        // set all references to the new targets

        List objects = getReferencedObjects();
        for (int i = 0; i < objects.size(); i++) {
            // Registers this chart as holder on each target. Targets that are also holders then
            // register their own references.
            if( objects.get (i) instanceof ReferenceTarget ) {
                ((ReferenceTarget)objects.get (i)).addReferenceHolder( this );
                if( objects.get (i) instanceof ReferenceHolder ) {
                    ((ReferenceHolder)objects.get (i)).setReferences();
                }
            }
        }
    }

    /**
     * Helperfunction for {@link #applyDatasource(String, String, Datasource)}.
     *
     * @return a list which fields or groups found in chart functions.
     */
    private List getReferencedObjects() {
        // Reference walks and applyDatasource see exactly what the current plot reports, so
        // replacing the plot changes this set.
        return getPlot().getReferencedObject();
    }

    /**
     * Save this element in xml format
     */
    final void writeElement(PrintWriter pw, int indent) {
        String space = XmlUtil.indent( indent );
        indent++;

        // write start elementtag
        pw.println( space + "<" + "Element"
                + XmlUtil.attributeXml( "type",
                        getTypeAsString() )
                + XmlUtil.attributeXml( "subtype",
                        "extended" ) + getPositionAttributes() + ">" ); //$NON-NLS-1$ //$NON-NLS-2$

        // Element-specific properties come first, then common, border and hyperlink properties,
        // all one level deeper than the Element tag.
        saveChartProperties( pw, indent );
        writeCommonProperties( pw, indent, Element.defaultProperties );
        writeBorderProperties( pw, indent, Element.defaultProperties );
        writeHyperlinkProperties( pw, indent );

        // write end elementtag
        pw.println( space + "<" + "/"
                + "Element"
                + ">" );
    }

    /**
     * Saves the element specific chart properties to
     * an xml stream.
     */
    private void saveChartProperties( PrintWriter pw, int indent ) {
        // start tag
        String space = XmlUtil.indent( indent );
        indent++;
        StringBuffer sb = new StringBuffer();
        // Header Property, Footer Property, Subtitle Property, Orientation
        if( getOrientation().equals( PLOT_ORIENTATION_HORIZONTAL ) ) {
            ChartXmlWriter.appendElementValue( sb, indent, "Orientation", getOrientation() ); //$NON-NLS-1$
        }
        // Titles are written only when they differ from their defaults. On reading, a missing
        // title element keeps the current title.
        if( !headerTitle.isEqualToDefault( DEFAULT_HEADER_TITLE ) ) {
            headerTitle.saveProperties( sb, "Header", indent ); //$NON-NLS-1$
        }
        if( !footnote.isEqualToDefault( DEFAULT_FOOTNOTE_TITLE ) ) {
            footnote.saveProperties( sb, "Footnote", indent ); //$NON-NLS-1$
        }
        if( !subtitle.isEqualToDefault( DEFAULT_SUBTITLE_TITLE ) ) {
            subtitle.saveProperties( sb, "Subtitle", indent ); //$NON-NLS-1$
        }

        // The title block is printed only when non-empty. Legend and plot are always written.
        ChartXmlWriter.writeElement(pw, space, "ChartExtendedProperties", null, false); //$NON-NLS-1$
        if( sb.length() > 0 ) {
            pw.print( sb.toString() );
        }

        legend.saveProperties( pw, indent );
        plot.saveProperties( pw, indent );
        // end tag
        ChartXmlWriter.writeElement(pw, space, "ChartExtendedProperties", null, true); //$NON-NLS-1$
    }

    /**
     * Reads the element specific chart properties from an xml source.
     */
    final void readXmlProperties(BufferedReader r) {
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();

        TagBlockReader blockReader = new TagBlockReader("ChartExtendedProperties"); //$NON-NLS-1$
        Document document = null;
        try {
            // do not resolve external entities or DTDs
            fact.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
            // The builder must be created after the features are set on the factory, or it does
            // not get them.
            DocumentBuilder builder = fact.newDocumentBuilder();
            // Only the ChartExtendedProperties block taken from r by TagBlockReader is parsed.
            document = builder.parse(new InputSource(blockReader.readElement(r)));
        } catch (SAXException e) {
            ReportLogger.logWarning("Exception was occurs while parsing chart XML."); //$NON-NLS-1$
            e.printStackTrace();
        } catch (IOException e) {
            ReportLogger.logWarning("Exception was occurs while reading chart XML."); //$NON-NLS-1$
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            ReportLogger.logWarning("Exception was occurs while parsing chart XML by wrong parser configuration."); //$NON-NLS-1$
            e.printStackTrace();
        }
        if( document == null ) {
            return;
        }
        NodeList nodes = document.getDocumentElement().getChildNodes();
        // Only direct children of the root are read. Non-element nodes and unknown names are
        // ignored.
        for (int i = 0; i < nodes.getLength(); i++) {
            if( nodes.item(i) instanceof org.w3c.dom.Element ){
                org.w3c.dom.Element element = (org.w3c.dom.Element)nodes.item(i);
                // Each child has its own try, so an IllegalArgumentException in one is logged and
                // the remaining children are still read.
                try {
                    // orientation
                    if( element.getNodeName().equals("Orientation") ){ //$NON-NLS-1$
                        // Values other than the two constants are ignored, and the current
                        // orientation is kept.
                        if( element.getAttribute("value") //$NON-NLS-1$
                            .equals(ChartExtended.PLOT_ORIENTATION_HORIZONTAL) ){
                            this.setOrientation(ChartExtended.PLOT_ORIENTATION_HORIZONTAL);
                        }else if( element.getAttribute("value") //$NON-NLS-1$
                            .equals(ChartExtended.PLOT_ORIENTATION_VERTICAL) ){
                            this.setOrientation(ChartExtended.PLOT_ORIENTATION_VERTICAL);
                        }
                    }
                    //  Header Property
                    if( element.getNodeName().equals("Header") ){ //$NON-NLS-1$
                        // Titles, legend and plot are read into the existing objects rather than
                        // replaced.
                        this.getHeaderTitle().readProperties(element);
                    }
                    // Subtitle Property
                    if( element.getNodeName().equals("Subtitle") ){ //$NON-NLS-1$
                        this.getSubtitle().readProperties(element);
                    }
                    // Footnote Property
                    if( element.getNodeName().equals("Footnote") ){ //$NON-NLS-1$
                        this.getFootnote().readProperties(element);
                    }
                    // Legend
                    if( element.getNodeName().equals("Legend") ){ //$NON-NLS-1$
                    	this.getLegend().readProperties(element);
                    }
                    // Plot
                    if( element.getNodeName().equals("Plot") ){ //$NON-NLS-1$
                        String styleName = element.getAttribute("style"); //$NON-NLS-1$
                        // getAttribute returns an empty string for a missing attribute, so a Plot
                        // without a style is rejected.
                        if( styleName.length()<=0 ){
                            throw new IllegalArgumentException("Chart style name missing."); //$NON-NLS-1$
                        }
                        // A non-default style replaces the plot with a fresh default plot of that
                        // style before its properties are read. The default style reuses the
                        // current plot.
                        if( !styleName.equals( BarPlot.DEFAULT_STYLE.toString() ) ){
                            this.setPlot( ChartXmlWriter.getStyle( styleName ).getDefaultPlot());
                        }
                        this.getPlot().readProperties(element, this);
                    }
                } catch (IllegalArgumentException ex) {
                    ReportLogger.logWarning("Parsing ChartExtended failed!"); //$NON-NLS-1$
                    ReportLogger.logException( ex );
                }
            }else{
                Node node = nodes.item(i);
                node.getNodeType();
            }
        }
    }

    private void restoreGraphics(Graphics2D g2d) {
        // skip the group with auto layout temporarily turned off
        int skipGroup = report.getFieldCount();
        // Auto layout is off only for the skipGroup call, and its previous value is restored
        // afterwards.
        boolean oldAutoLayout = report.autoLayout;
        report.autoLayout = false;
        report.skipGroup( skipGroup );
        report.autoLayout = oldAutoLayout;
        g2d.dispose();
    }

}
