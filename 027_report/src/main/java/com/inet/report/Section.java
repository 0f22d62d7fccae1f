package com.inet.report;

import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.encode.BmpEncoder;
import com.inet.report.encode.EncodedImage;
import com.inet.report.encode.ImageDecoders;
import com.inet.report.encode.MessageImage;
import com.inet.report.list.ElementList2;
import com.inet.report.list.ElementList3;
import com.inet.report.list.SectionList;
import com.inet.report.list.StringList;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

/**
 * A section of an area that holds the report elements.
 */
public class Section extends Area {

    int sectionId = -1;

    boolean flags[];

    // cache variables
    transient boolean laidOut;

    transient Section previousSection;

    /**
     * Layout caches that are not serialized, because they are marked transient.
     */
    transient int cachedHeight, cachedWidth, cachedX;

    /**
     * Default height of a section. {@value}
     */
    public final static int DEFAULT_HEIGHT = 15 * 25;

    ElementList2 elements = new ElementList2();

    Section( int type, ReportContext re ) {
        super( type, re );
    }

    /**
     * Return the owner of this sections, which is the area that contains this section.
     * 
     * @return the owner of this section.
     */
    public Object getParent() {
        // Fixed areas are returned directly. Group sections have to be searched for, because a
        // group index is not stored in the section.
        switch( type ) {
            case 25: // page header
                return report.pageHeaderArea;
            case 26: // page footer
                return report.pageFooterArea;
            case 28: // report header
                return report.reportHeaderArea;
            case 29: // report footer
                return report.reportFooterArea;
            case 34: // detail
                return report.detailArea;
            case 31: // group header
                return findParentArea( false );
            case 32: // group footer
                return findParentArea( true );
            default:
                return null;
        }
    }

    private Area findParentArea( boolean isFooter ) {
        for( int i = 0; i < report.groups.length; i++ ) {
            Group g = report.groups[i];
            Area a;
            if( isFooter ) {
                a = g.footer;
            } else {
                a = g.header;
            }
            // A group with a missing area or section array is skipped.
            if( a == null || a.sections == null ) {
                continue;
            }
            for( int j = 0; j < a.sections.length; j++ ) {
                if( a.sections[j] == this ) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Get the level of this section. Used for CSV export.
     * 
     * @return the level of the section, 0 is the overall area, 1 for the group
     *         area, 2 for the next nested sections, etc.
     */
    final int getLevel() {
        boolean isFooter = false;
        switch( type ) {
            case 32: // group footer
                isFooter = true;
                // leads intentionally down
            case 31: // group header
                // Group levels start at index 2, and a group at index i gives level i - 1.
                // Example: with 4 groups, a section in groups[3] gives level 2.
                for( int i = 2; i < report.groups.length; i++ ) {
                    Area a;
                    Group g = report.groups[i];
                    if( isFooter ) {
                        a = g.footer;
                    } else {
                        a = g.header;
                    }
                    for( int j = 0; j < a.sections.length; j++ ) {
                        if( a.sections[j] == this ) {
                            return i - 1;
                        }
                    }
                }
                if( ReportLogger.isDetailEnabled() ) {
                    ReportLogger.logDebug( "csv export: section " + this + " proceeded with lev 0" );
                }
                return 0;
            case 34: // detail
                // Detail is the level below the innermost group. Example: 4 groups give level 2.
                return report.groups.length - 2;
        }
        return 0;
    }

    /**
     * Returns a string representation of this section with its type and its index.
     */
    public String paramString() {
        StringBuffer buf = new StringBuffer();
        buf.append( "Section type:" ).append( getTypeAsString() ).append( '(' ).append( type );
        buf.append( ") indexOf:" );
        // Stays -1 when indexOf throws because no parent area contains this section.
        int indexOf = -1;
        try {
            indexOf = indexOf();
        } catch( ReportException e ) {
            // keep -1 if the section has no parent
        }
        buf.append( indexOf );
        return buf.toString();
    }

    /**
     * Add an element to a section.
     * 
     * @param el
     *            the element to add.
     */
    final void attachElement( Element el ) {
        el.section = this;
        elements.add( el );
    }

    /**
     * Paste an existing element to this section.
     * 
     * @param data
     *            the binary content of the element
     * @return the pasted element.
     * @throws ReportException
     *             if the data does not contain an element or the element can not be pasted into this section.
     */
    public Element pasteElement( Object data ) throws ReportException {
        // Records the element count and subreport context count first. If anything throws, the
        // catch block can then cut both lists back to these sizes, so a failed paste leaves no
        // partial element or context behind.
        int numberOfElems = elements.size();
        int numberOfSubreports = report.subreportContexts == null ? 0 : report.subreportContexts.size();
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream( (byte[])data );
            InputStreamReader isr = new InputStreamReader( bais, "UTF8" );
            ReportReader reader = new ReportReader();
            reader.parseSection( new BufferedReader( isr ), this );
            if( numberOfElems == elements.size() ) {
                // paste did not work
                throw new ReportException( "The copy does not include an Element.", 0 );
            }
            // The pasted element is taken to be the last element that parseSection appended.
            Element element = elements.getElement( elements.size() - 1 );
            if( element instanceof Subreport ) {
                if( report.subreportContexts == null || numberOfSubreports == report.subreportContexts.size() ) {
                    // paste did not work
                    throw new ReportException( "The copy does not include a Subreport.", 0 );
                }
                Subreport sub = (Subreport)element;
                // A pasted subreport is tied to the most recently added context. Both get a fresh
                // id from nextSubreportNumber so that layoutElements and remove() can match them
                // by id.
                ReportContext rc = report.subreportContexts.get( report.subreportContexts.size() - 1 );
                sub.reportId = nextSubreportNumber( report );
                rc.subreportId = sub.reportId;
            } else if( element instanceof Chart ) {
                // Charts may not be pasted into section types 25, 26 and 34. The check runs after
                // parsing, so the rollback in the catch block removes the rejected element again.
                switch( type ) {
                    case 25:
                    case 26:
                    case 34:
                        throw ReportExceptionFactory.createReportException( report.getEngine(), "pasteChartNotAllowed" );
                }
            } else if( element instanceof CrossTab ) {
                switch( type ) {
                    case 25:
                    case 26:
                    case 34:
                        throw ReportExceptionFactory.createReportException( report.getEngine(), "pasteCrosstabNotAllowed" );
                }
            }
            // References are reset before they are set again, so whatever the parsed element held
            // is replaced by references in this report.
            element.resetReferences();
            element.setReferences();
            return element;
        } catch( Throwable ex ) {
            // restore previous state
            if( numberOfElems < elements.size() ) {
                elements.clearFrom( numberOfElems );
            }
            if( report.subreportContexts != null && numberOfSubreports < report.subreportContexts.size() ) {
                report.subreportContexts.setSize( numberOfSubreports );
            }
            ReportLogger.logTrace( ex );
            // Every failure is wrapped, including the ReportExceptions thrown above.
            throw ReportExceptionFactory.createWrapException( report.getEngine(), ex );
        }
    }

    /**
     * Adds the element to this section and enlarges the height of this section if the element does not fit into it.
     * 
     * @param pe
     *            the element to be added to this section.
     * @param isAdded
     *            true if the element should be added to the element list of this section.
     * @throws ReportException
     *             if an error occurs.
     */
    final void addElementTracked( Element pe, boolean isAdded ) throws ReportException {
        if( pe instanceof AbstractLineElement ) {
            AbstractLineElement el = (AbstractLineElement)pe;
            int y = el.getY();
            // Height only ever grows here. For a line element the test uses getY() and the new
            // height is that y.
            if( y > height ) {
                height = y;
            }
            pe.section = this;
        } else {
            // For other elements the section grows to the element's bottom edge. Example:
            // yPosition 100 and height 200 in a section of height 250 raise it to 300. A section
            // of height 400 is left unchanged.
            int y = pe.height + pe.yPosition;
            if( y > height ) {
                height = pe.height + pe.yPosition;
            }
            pe.section = this;
        }
        // With isAdded false, only the section link and the height are updated. moveElement relies
        // on this for elements that were not in the source list.
        if( isAdded ) {
            elements.add( pe );
        }
    }

    /**
     * Adds the element to this section and logs an error instead of throwing it.
     * 
     * @param pe
     *            the element to be added to this section.
     */
    final void addElementSafely( Element pe ) {
        // Failures are logged and not thrown, so callers still get back an element that may not
        // have been added.
        try {
            addElementTracked( pe, true );
        } catch( Exception ex ) {
            ReportLogger.logMessage( ex.getMessage() );
            ReportLogger.logTrace( ex );
        }
    }

    /**
     * Moves the element from one Section to another.
     * 
     * @param element
     *            the Element to be moved from the source Section to the destination Section; must not be
     *            <code>null</code>.
     * @param destinationSection
     *            the Section the Element should be moved to; must not be <code>null</code>.
     * @throws ReportException
     *             thrown if the Element or the destination Section is null.
     */
    public void moveElement( Element element, Section destinationSection ) throws ReportException {
        // Null checks come first so that nothing is removed when an argument is null.
        if( element == null ) {
            throw ReportExceptionFactory.createReportException( report.getEngine(), "element is null" );
        }
        if( destinationSection == null ) {
            throw ReportExceptionFactory.createReportException( report.getEngine(), "destination section is null" );
        }
        // remember whether the element is contained in this section:
        boolean isAdded = elements.contains( element );
        // remove this:
        elements.remove( element );
        // add to new section:
        destinationSection.addElementTracked( element, isAdded );
    }

    /**
     * Accesses all elements of this section.
     * 
     * @return A Vector with all elements of this section.
     */
    public Vector getElementsV() {
        return elements.toVector();
    }

    /**
     * Returns an array of all elements of this section.
     * 
     * @return an array of all items of this list.
     */
    public Element[] getElements() {
        return elements.toArray();
    }

    /**
     * Resets this section's own elements fully, including previewValue back to defaultValue. For
     * the elements in every section of each subreport context, only initialized and the cross tab
     * pendingSpan are reset.
     */
    final void resetElementStates( ReportContext ee ) {
        Element[] ee1 = getElements();
        initialized = false;
        for( int e = 0, ll = ee1.length; e < ll; e++ ) {
            ee1[e].initialized = false;
            ee1[e].previewValue = ee1[e].defaultValue;
            if( ee1[e].type == 49 ) { // cross tab
                ( (CrossTab)ee1[e] ).pendingSpan = -1;
            }
        }
        if( ee.subreportContexts != null ) {
            for( int i = 0; i < ee.subreportContexts.size(); i++ ) {
                ReportContext rc = ee.subreportContexts.get( i );
                final SectionList lastSections = rc.allSections;
                if( lastSections.size() > 0 ) {
                    for( int j = 0; j < lastSections.size(); j++ ) {
                        Section section = lastSections.get( j );
                        Element[] ee2 = section.getElements();
                        for( int e = 0, ll = ee2.length; e < ll; e++ ) {
                            ee2[e].initialized = false;
                            if( ee2[e].type == 49 ) { // cross tab
                                ( (CrossTab)ee2[e] ).pendingSpan = -1;
                            }
                        }
                    }
                }
                // Only contexts that are not finished and still have an engine get their state
                // reset.
                if( !rc.isFinished2() && rc.engine != null ) {
                    rc.resetState();
                }
            }
        }
    }

    /**
     * Add a text field referring to a database or formula field to the section. The field element is automatically
     * added to the overall list of elements in the section.
     * 
     * @param field
     *            the database or formula field to refer to.
     * @param x
     *            the left x coordinate of the element to add in twips. One inch contains 1440 twips.
     * @param y
     *            the top y coordinate of the element to add in twips.
     * @param w
     *            the width of the element to add in twips.
     * @param h
     *            the height of the element to add in twips.
     * @return the new field element.
     * @throws ReportException
     *             if an error occurs.
     */
    public FieldElement addFieldElement( Field field, int x, int y, int w, int h ) throws ReportException {
        try {
            if( field.getValueType() == 14 ) { // binary
                throw ReportExceptionFactory.createReportException( report.getEngine(), "NoBinaryFieldElement" );
            }
        } catch( ReportException e ) { // NOSONAR
            // errors are ignored here
        }

        if( x < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "x", x ); }
        if( y < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "y", y ); }
        if( w < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "width", w ); }
        if( h < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "height", h ); }

        FieldElement pe = new FieldElement( report, this );
        pe.setField( field );
        pe.xPosition = x;
        pe.yPosition = y;
        pe.width = w;
        pe.height = h;
        addElementSafely( pe );
        // Field defaults are applied only after the element is in the section. The change
        // notification is sent last.
        pe.applyFieldDefaults();
        Fields.notifyFieldChange( report.getEngine(), pe.dataField, 2 );
        return pe;
    }

    /**
     * Add a database image field.
     * 
     * @param field
     *            the field to reference for the picture.
     * @param x
     *            the left x coordinate of the element to add in twips. One inch contains 1440 twips.
     * @param y
     *            the top y coordinate of the element to add in twips.
     * @param w
     *            the width of the element to add in twips.
     * @param h
     *            the height of the element to add in twips.
     * @return the picture element as returned from <code>DatabasePicture</code>
     * @see DatabasePicture
     */
    public DatabasePicture addDatabasePicture( Field field, int x, int y, int w, int h ) {
        DatabasePicture dp = new DatabasePicture( report, this );
        dp.xPosition = x;
        dp.yPosition = y;
        dp.height = h;
        dp.width = w;
        dp.setField( field );
        addElementSafely( dp );
        Fields.notifyFieldChange( report.getEngine(), dp.dataField, 2 );
        return dp;
    }

    /**
     * Adds an empty box element at <code>(x,y)</code> to this section.
     * 
     * @param w
     *            the width of the box
     * @param h
     *            the height of the box.
     * @param x
     *            the x position.
     * @param y
     *            the y position.
     * @return a <code>Box</code>
     * @throws ReportException
     *             if an error occurs.
     * @see #addHorizontalLine(int,int,int)
     * @see #addVerticalLine(int,int,int)
     */
    public Box addBox( int x, int y, int w, int h ) throws ReportException {
        if( w < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "width", w ); }
        if( h < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "height", h ); }
        Box b = new Box( report, this );
        b.width = w;
        b.height = h;
        b.xPosition = x;
        b.yPosition = y;
        // x2 and y2 are the far corner. Example: x=100, w=500, y=50, h=200 give x2=600 and y2=250.
        // Only width and height are checked for negative values.
        b.x2 = x + w;
        b.y2 = y + h;
        addElementSafely( b );
        return b;
    }

    /**
     * Add an empty box to a section.
     * 
     * @param intXPosition
     *            the x position in twips.
     * @param yPosition
     *            the y position in twips.
     * @param width
     *            the width of the box in twips.
     * @param yEnd
     *            the height of the box in twips.
     * @param heightEnd
     *            the y position of the box end in the end section.
     * @param endSectionParam
     *            the section where the box ends.
     * @return the created Box element.
     */
    public Box addBox( int intXPosition, int yPosition, int width, int yEnd, int heightEnd, Section endSectionParam ) {
        // The value of yEnd becomes the height, and heightEnd becomes y2 in the end section.
        // attachElement neither checks the values nor grows the section height.
        Box b = new Box( report, this );
        b.width = width;
        b.height = yEnd;
        b.xPosition = intXPosition;
        b.yPosition = yPosition;
        b.x2 = intXPosition + width;
        b.y2 = heightEnd;
        b.endSection = endSectionParam;
        attachElement( b );
        return b;
    }

    /**
     * Adds a cross tab element.
     * 
     * @param x
     *            the x position of the cross tab in twips.
     * @param y
     *            the y position of the cross tab in twips.
     * @param field
     *            the summary field or null, if the cross tab has no summary field.
     * @return the new cross tab.
     */
    public CrossTab addCrossTab( int x, int y, SummaryField field ) {
        if( x < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "x", x ); }
        if( y < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "y", y ); }

        CrossTab ct = new CrossTab( report, this );
        ct.xPosition = x;
        ct.yPosition = y;
        ct.setShowGrid( true );
        // Default layout: the row sits one default row height below y, the column sits one default
        // row width right of x, and the cell sits at both offsets.
        CrossTabRow row = ct.createRow( x, y + ct.defaultRowHeight, ct.defaultRowWidth, ct.defaultRowHeight );
        // Texts are inset by the margin on each side. Example: a row 1000 wide with a margin of 30
        // gets a text 940 wide starting 30 right of the row.
        Text text =
                row.createText( row.xPosition + ct.getMarginX(), row.yPosition + ct.getMarginY(), row.width - 2
                        * ct.getMarginX(), row.height - 2 * ct.getMarginY() );
        Paragraph par = text.addParagraph();
        row.addVetoableChangeListener( ct.vetoListener );
        text.addPropertyChangeListener( ct.rowListener );
        text.addVetoableChangeListener( ct.vetoListener );
        par.addTextPart( report.getEngine().msg.getString( "CTTotalText" ) );

        CrossTabColumn column =
                ct.createColumn( x + ct.defaultRowWidth, y, ct.defaultColumnWidth, ct.defaultColumnHeight );
        text =
                column.createTextElement( column.xPosition + ct.getMarginX(), column.yPosition + ct.getMarginY(),
                        column.width - 2 * ct.getMarginX(), column.height - 2 * ct.getMarginY() );
        text.addPropertyChangeListener( ct.columnListener );
        text.addVetoableChangeListener( ct.vetoListener );
        column.addVetoableChangeListener( ct.vetoListener );
        par = text.addParagraph();
        par.addTextPart( report.getEngine().msg.getString( "CTTotalText" ) );

        CrossTabCell cell =
                ct.createCell( x + ct.defaultRowWidth, y + ct.defaultColumnHeight, ct.defaultColumnWidth,
                        ct.defaultColumnHeight );
        cell.addVetoableChangeListener( ct.vetoListener );
        cell.row = row;
        cell.column = column;
        // Without a summary field, the cell stays empty.
        if( field != null ) {
            cell.createFieldElement( cell.xPosition + ct.getMarginX(), cell.yPosition + ct.getMarginY(), cell.width - 2
                    * ct.getMarginX(), cell.height - 2 * ct.getMarginY(), field );
        }
        ct.height = ct.defaultRowHeight * 2;
        ct.width = ct.defaultColumnWidth + ct.defaultRowWidth;
        addElementSafely( ct );
        Fields.notifyFieldChange( report.getEngine(), null, 3 );
        return ct;
    }

    /**
     * Add a chart to the section. All chart configuration is done afterwards.
     * 
     * @param x
     *            the x position.
     * @param y
     *            the y position.
     * @param width
     *            the width of the element.
     * @param height
     *            the height of the element.
     * @param chartType
     *            the chart type.
     * @return the new chart object.
     */
    public Chart addChart( int x, int y, int width, int height, int chartType ) {
        if( width < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "width", width ); }
        if( height < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "height", height ); }
        // Only the size and chart type are checked. x and y may be negative.
        if( chartType < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "chartType", chartType ); }

        Chart chart = new Chart( this, report.getEngine() );
        chart.xPosition = x;
        chart.yPosition = y;
        chart.width = width;
        chart.height = height;
        chart.setStyle( chartType, false );
        addElementSafely( chart );
        Fields.notifyFieldChange( report.getEngine(), null, 3 );
        return chart;
    }

    /**
     * Add a new chart to the section. All chart configuration is done afterwards. The chart should at least have the x,
     * y, width, and height.
     * 
     * @param x
     *            the x position of the chart.
     * @param y
     *            the y position of the chart.
     * @param width
     *            the width of the chart.
     * @param height
     *            the height of the chart.
     * @return the new chart object.
     * @see #addChartExtended(ChartStyle,int,int,int,int)
     */
    public ChartExtended addChartExtended( int x, int y, int width, int height ) {
        return addChartExtended( ChartExtended.DEFAULT_CHART_STYLE, x, y, width, height );
    }

    /**
     * Add a new chart to the section. All chart configuration is done afterwards. The chart should at least have the x,
     * y, width, and height.
     * 
     * @param chartStyle the default style of the chart.
     * @param x
     *            the x position of the chart.
     * @param y
     *            the y position of the chart.
     * @param width
     *            the width of the chart.
     * @param height
     *            the height of the chart.
     * @return the new chart object.
     */
    public ChartExtended addChartExtended( ChartStyle chartStyle, int x, int y, int width, int height ) {
        if( width < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "width", width ); }
        if( height < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "height", height ); }

        ChartExtended chart = new ChartExtended( chartStyle, this, report.getEngine() );
        chart.xPosition = x;
        chart.yPosition = y;
        chart.width = width;
        chart.height = height;
        addElementSafely( chart );
        Fields.notifyFieldChange( report.getEngine(), null, 3 );
        return chart;
    }

    /**
     * Add a horizontal line to this section. A horizontal line has <code>y1 = y2</code>.
     * 
     * @param xPosition
     *            the left x position in twips of the horizontal line.
     * @param y
     *            the upper y position in twips of the line.
     * @param width
     *            the width of the line in twips.
     * @return the created Line element.
     */
    public Line addHorizontalLine( int xPosition, int y, int width ) {
        if( y < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "y", y ); }
        if( xPosition < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "x", xPosition ); }
        if( width < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "width", width ); }
        Line pe = new Line( report, this );
        pe.xPosition = xPosition;
        pe.yPosition = y;
        pe.width = width;
        pe.height = 0;
        // A horizontal line has height 0 and y2 equal to y. Example: x=200 and width 1000 give
        // x2=1200.
        pe.x2 = xPosition + width;
        pe.y2 = y;
        pe.leftLineStyle = 0;
        pe.topLineStyle = 1;
        addElementSafely( pe );
        return pe;
    }

    /**
     * Adds a new JavaBean element with the given bean class name to the section.
     * 
     * @param javaBeanClassName
     *            the class name of the bean.
     * @param x
     *            the x coordinate.
     * @param y
     *            the y coordinate.
     * @param width
     *            the width.
     * @param height
     *            the height.
     * @return the created JavaBean.
     * @throws ReportException
     *             if an error occurs.
     * @see JavaBean#setBeanClassName(String)
     */
    public JavaBean addJavaBean( String javaBeanClassName, int x, int y, int width, int height )
            throws ReportException {
        if( x < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "x", x ); }
        if( y < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "y", y ); }
        if( width < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "width", width ); }
        if( height < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "height", height ); }

        JavaBean bean = new JavaBean( report, this );
        bean.setBeanClassName( javaBeanClassName );
        bean.xPosition = x;
        bean.yPosition = y;
        bean.width = width;
        bean.height = height;
        addElementSafely( bean );
        return bean;
    }

    /**
     * Add a vertical graphical line to the section. The starting point of a vertical line is set by
     * (<code>xPosition</code>, <code>yPosition</code>) and the end point is set by (<code>xPosition</code>,
     * <code>yPosition</code> + <code>height</code>).
     * 
     * @param x
     *            the x coordinate of the vertical line in twips.
     * @param y
     *            the upper y coordinate of the vertical line in twips.
     * @param height
     *            the height in twips.
     * @return the vertical line object created.
     * @see #addHorizontalLine(int,int,int)
     */
    public Line addVerticalLine( int x, int y, int height ) {
        if( y < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "y", y ); }
        if( x < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "x", x ); }
        if( height < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "height", height ); }
        Line pe = new Line( report, this );
        pe.xPosition = x;
        pe.yPosition = y;
        pe.width = 0;
        pe.height = height;
        pe.x2 = x;
        // A vertical line has width 0. Example: y=100 and height 300 give y2=400.
        pe.y2 = y + height;
        pe.leftLineStyle = 1;
        pe.topLineStyle = 0;
        addElementSafely( pe );
        return pe;
    }

    /**
     * Adds a vertical line that starts in this section and ends in the given end section. A vertical line has
     * <code>x1 = x2</code>.
     * 
     * @param xPosition
     *            the x position in twips.
     * @param yPosition
     *            the start y position in twips.
     * @param height
     *            the end y position of the line in the end section.
     * @param endSection
     *            the section where the line ends.
     * @return the new Line element.
     */
    public Line addVerticalLine( int xPosition, int yPosition, int height, Section endSection ) {
        // Here height is stored as y2, the end position inside endSection, and the element height
        // stays 0. attachElement neither checks the values nor grows this section.
        Line pe = new Line( report, this );
        pe.xPosition = xPosition;
        pe.yPosition = yPosition;
        pe.width = 0;
        pe.height = 0;
        pe.x2 = xPosition;
        pe.y2 = height;
        pe.endSection = endSection;
        pe.leftLineStyle = 1;
        pe.topLineStyle = 0;
        attachElement( pe );
        return pe;
    }

    /**
     * Adds a picture from the given image file to a section.
     * 
     * @param x
     *            the left x coordinate of the placed picture.
     * @param y
     *            the upper y coordinate of the placed picture.
     * @param w
     *            the width of the placed picture.
     * @param h
     *            the height of the placed picture.
     * @param fileName
     *            file name of the picture file.
     * @return The created <code>Picture</code> Element.
     * @throws ReportException
     *             if an error occurs or the image does not exists or has an unsupported image format.
     * @see #addPicture(int,int,int,int,byte[])
     */
    public Picture addPicture( int x, int y, int w, int h, String fileName ) throws ReportException {
        File f = new File( fileName );
        return addPicture( x, y, w, h, f );
    }

    /**
     * Adds the given picture file to a section.
     * 
     * @param x
     *            the left x coordinate of the placed picture.
     * @param y
     *            the upper y coordinate of the placed picture.
     * @param w
     *            the width of the placed picture.
     * @param h
     *            the height of the placed picture.
     * @param pictureFile
     *            the picture file object for the placed picture.
     * @return the created <code>Picture</code> Element.
     * @throws ReportException
     *             if an error occurs while reading the file or the images has no supported file type.
     * @see #addPicture(int,int,int,int,byte[])
     */
    public Picture addPicture( int x, int y, int w, int h, File pictureFile ) throws ReportException {
        byte[] bu = readFileBytes( pictureFile );
        return addPicture( x, y, w, h, bu );
    }

    /**
     * Add a picture from an int array with the raw image data. Every int holds four bytes of the image data, the
     * highest byte first.
     * 
     * @param x
     *            the left x coordinate of the picture
     * @param y
     *            the upper y coordinate of the picture.
     * @param width
     *            the width of the picture or -1 if the natural size of the picture should be used.
     * @param height
     *            the height of the picture or -1 if the natural size of the picture should be used.
     * @param imageData
     *            the image data.
     * @return the Element
     * @throws ReportException
     *             if an error occurs
     */
    public Picture addPicture( int x, int y, int width, int height, int[] imageData ) throws ReportException {
        // Unpacks each int into four bytes, highest byte first. Example: 0x11223344 becomes 0x11,
        // 0x22, 0x33, 0x44, so n ints become 4n bytes.
        byte[] bu = new byte[imageData.length * 4];
        for( int i = 0; i < imageData.length; i++ ) {
            int x2 = i * 4;
            int y1 = imageData[i];
            bu[x2] = (byte)( y1 >> 24 );
            bu[x2 + 1] = (byte)( y1 >> 16 );
            bu[x2 + 2] = (byte)( y1 >> 8 );
            bu[x2 + 3] = (byte)( y1 );
        }
        return addPicture( x, y, width, height, bu );
    }

    /**
     * Add a picture from a byte[] buffer, which contains the raw data of the image.
     * 
     * @param x
     *            the left x coordinate of the picture
     * @param y
     *            the upper y coordinate of the picture.
     * @param width
     *            the width of the picture or -1 if the natural size of the picture should be used.
     * @param height
     *            the height of the picture or -1 if the natural size of the picture should be used.
     * @param imageData
     *            the image of the picture in a raw image format.
     * @return the Element
     * @throws ReportException
     *             if an error occurs, the image is not supported and so forth.
     * @see BufferedImage
     */
    public Picture addPicture( int x, int y, int width, int height, byte[] imageData ) throws ReportException {
        // decode the image from the content
        EncodedImage image = ImageDecoders.createDecoder( imageData, 0, imageData.length );
        // The explicit size is used only when both width and height are zero or more. If either
        // one is negative, the image's natural size is used for both.
        if( width >= 0 && height >= 0 ) {
            return addEmbeddedPictureSized( x, y, width, height, image );
        }
        return addEmbeddedPicture( x, y, image );
    }

    /**
     * Create a picture from an Image.
     * 
     * @param x
     *            the left x coordinate of the picture.
     * @param y
     *            the upper y coordinate of the picture.
     * @param width
     *            the width of the picture, or -1 if the natural width is used.
     * @param height
     *            the height of the picture, or -1 if the natural height is used.
     * @param image
     *            the image to use as content
     * @return the picture element.
     * @throws ReportException
     *             if an error occurs
     */
    public Picture addPicture( int x, int y, int width, int height, BufferedImage image ) throws ReportException {
        try {
            int bpp = image.getColorModel().getPixelSize();
            byte[] imageData = new BmpEncoder().encode( image, bpp );
            return addPicture( x, y, width, height, imageData );
        } catch( Exception e ) {
            throw ReportExceptionFactory.createWrapException( report.getEngine(), e );
        }
    }

    /**
     * The buffer is sized once from File.length() before the file is opened. The loop stops when
     * the buffer is full or at end of file, so a file that shrank leaves zero bytes at the end.
     * Bytes added after the length was taken are not read. An IOException is rethrown as
     * "RptNotFound" with the file and its cause. The stream is closed in every case, and close
     * errors are only logged.
     */
    static byte[] readFileBytes( File f ) throws ReportException {
        if( f == null ) { throw new IllegalArgumentException( "file is null" ); }
        byte[] bu = new byte[(int)f.length()];
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream( new FileInputStream( f ) );

            int count = 0;
            int maxCount = bu.length;
            while( true ) {
                if( count >= maxCount ) {
                    break;
                }
                int bytesRead = in.read( bu, 0 + count, maxCount - count );
                if( bytesRead < 0 ) {
                    // end of file reached
                    break;
                }
                count += bytesRead;
            }
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionCause( null, "RptNotFound", f, e );
        } finally {
            try {
                if( in != null ) {
                    in.close();
                }
            } catch( IOException e ) {
                // ignore errors on close
                ReportLogger.logTrace( e );
            }
        }
        return bu;
    }

    /**
     * Checks only x and y, not the size. A MessageImage returned by the decoder is turned into a
     * ReportException that carries its message key.
     */
    static void checkPictureBounds( int x, int y, EncodedImage image, ReportContext re ) throws ReportException {
        if( x < 0 ) { throw ErrorFactory.negativeParamException( re.getEngine(), "x", x ); }
        if( y < 0 ) { throw ErrorFactory.negativeParamException( re.getEngine(), "y", y ); }
        if( image instanceof MessageImage ) { throw ReportExceptionFactory.createReportException( null,
                ( (MessageImage)image ).getMessageKey() ); }
    }

    private Picture addEmbeddedPicture( int x, int y, EncodedImage image ) throws ReportException {
        checkPictureBounds( x, y, image, report );
        Image awtImage = image.getImage();

        // embed picture to report
        int embeddingId = nextEmbeddingId( report );
        // The key format must match nextEmbeddingId and remove(), which rebuild it as "embedding "
        // plus the id. The image is stored before the Picture exists, so the entry stays in the
        // map even when addElementSafely only logs a failure.
        String key = "embedding " + embeddingId;
        report.embeddedObjects.put( key, image );

        Picture pe = new Picture( report, this );
        pe.embeddingId = embeddingId;
        pe.xPosition = x;
        pe.yPosition = y;
        // The natural size is the image's pixel size times 15. Example: a 100 x 40 pixel image
        // becomes 1500 x 600.
        pe.width = awtImage.getWidth( ImageDecoders.getComponent() ) * 15;
        pe.height = awtImage.getHeight( ImageDecoders.getComponent() ) * 15;
        addElementSafely( pe );
        return pe;
    }

    private Picture addEmbeddedPictureSized( int x, int y, int width, int height, EncodedImage image )
            throws ReportException {
        checkPictureBounds( x, y, image, report );

        // embed picture to report
        int embeddingId = nextEmbeddingId( report );
        String key = "embedding " + embeddingId;
        report.embeddedObjects.put( key, image );

        Picture pe = new Picture( report, this );
        pe.embeddingId = embeddingId;
        pe.xPosition = x;
        pe.yPosition = y;
        pe.width = width;
        pe.height = height;
        addElementSafely( pe );
        return pe;
    }

    /**
     * Returns one more than the highest number among the keys that start with "embedding".
     * Example: keys "embedding 3" and "embedding 7" give 8. An empty or new map gives 1. Numbers
     * freed by removal are reused only if they were the highest.
     */
    static final int nextEmbeddingId( final ReportContext re ) {
        if( re.embeddedObjects == null ) {
            re.embeddedObjects = new HashMap<String, Object>();
        }
        int n = 0;
        Set<String> keys = re.embeddedObjects.keySet();
        for( String key : keys ) {
            if( key.startsWith( "embedding" ) ) {
                // Every key starting with "embedding" must carry an integer after its first 10
                // characters, which is the length of "embedding ". Otherwise Integer.parseInt
                // throws NumberFormatException.
                int number = Integer.parseInt( key.substring( 10 ).trim() );
                if( number > n ) {
                    n = number;
                }
            }
        }
        return n + 1;
    }

    /**
     * Copies the content of a section in this section.
     * 
     * @param tmp
     *            the section to copy.
     */
    public void copyContent( Section tmp ) {
        // Attaches the same Element objects and does not clone them. Each one's section becomes
        // this section, while tmp's list still holds them.
        for( int i = 0; i < tmp.elements.size(); i++ ) {
            Element elem = tmp.elements.getElement( i );
            attachElement( elem );
        }
        this.suppress = tmp.suppress;

        this.suppressOnDrillDown = tmp.suppressOnDrillDown;
        this.suppressFormula = tmp.suppressFormula;
        this.atBottomOfPage = tmp.atBottomOfPage;
        this.atBottomOfPageFormula = tmp.atBottomOfPageFormula;
        this.newPageBefore = tmp.newPageBefore;
        this.newPageBeforeFormula = tmp.newPageBeforeFormula;
        this.newPageAfter = tmp.newPageAfter;
        this.newPageAfterFormula = tmp.newPageAfterFormula;
        this.resetPageNumber = tmp.resetPageNumber;
        this.resetPageNumberFormula = tmp.resetPageNumberFormula;
        this.keepTogether = tmp.keepTogether;
        this.keepTogetherFormula = tmp.keepTogetherFormula;

        this.suppressEmptySection = tmp.suppressEmptySection;
        this.suppressEmptySectionFormula = tmp.suppressEmptySectionFormula;
        this.underlayFollowingSection = tmp.underlayFollowingSection;
        this.underlayFollowingSectionFormula = tmp.underlayFollowingSectionFormula;

        setBackColor( tmp.getBackColor() );
        this.backColorFormula = tmp.backColorFormula; // no new instance needed
    }

    /**
     * The element is added before its reportId is computed.
     */
    private Subreport addSubreportAt( int x, int y, int w, int h, ReportContext re2 ) {
        Subreport sub = new Subreport( re2, this, true );
        sub.xPosition = x;
        sub.yPosition = y;
        sub.width = w;
        sub.height = h;
        addElementSafely( sub );
        sub.links = new SubreportLink[0];
        sub.reportId = nextSubreportNumber( re2 );
        return sub;
    }

    /**
     * The reportId of sub must already be set here, because the new context copies it as its
     * subreportId.
     */
    private static ReportContext createSubreportReport( ReportContext re, Subreport sub ) {
        ReportContext re2 = re.newChildEngine();
        sub.subreportSection = re2;
        if( re.subreportContexts == null ) {
            re.subreportContexts = new ElementList3();
        }
        re2.subreportId = sub.reportId;
        re.subreportContexts.add( re2 );
        return re2;
    }

    /**
     * Adds a subreport.
     * 
     * @param x
     *            the left x coordinate starting from the current section.
     * @param y
     *            the upper y coordinate starting from the current section.
     * @param w
     *            the width.
     * @param h
     *            the height.
     * @param filename
     *            the file name of the new subreport report.
     * @return the created subreport element
     * @throws ReportException
     *             if an error occurs.
     * @throws MalformedURLException
     *             if an error occurs.
     * @throws FileNotFoundException
     *             if the file could not be found or opened.
     */
    public Subreport addSubreport( int x, int y, int w, int h, String filename ) throws ReportException,
            MalformedURLException, FileNotFoundException {
        // The new context is registered only after the file has loaded. If loading fails, the
        // element just added is removed again before the exception is passed on.
        Subreport sub = addSubreportAt( x, y, w, h, report );
        ReportContext re2 = report.newChildEngine();
        re2.baseUrl = null;
        if( report.subreportContexts == null ) {
            report.subreportContexts = new ElementList3( 1 );
        }
        try {
            re2.getEngine().setReportFile( filename );
        } catch( ReportException r ) {
            this.remove( sub );
            throw r;
        }
        report.subreportContexts.add( re2 );
        re2.subreportId = sub.reportId;
        flattenSubreportSections( re2 );
        removeNestedSubreports( re2 );
        re2.subreportId = sub.reportId;

        return sub;
    }

    /**
     * Adds a subreport. The x and y argument determines the position that is added to the start coordinate of the
     * enclosing section.
     * 
     * @param x
     *            the left x coordinate starting from the current section.
     * @param y
     *            the upper y coordinate starting from the current section.
     * @param w
     *            the width.
     * @param h
     *            the height.
     * @return the created subreport element
     */
    public Subreport addSubreport( int x, int y, int w, int h ) {
        if( y < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "y", y ); }
        if( x < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "x", x ); }
        if( w < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "width", w ); }
        if( h < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "height", h ); }
        Subreport sub = addSubreportAt( x, y, w, h, report );
        final ReportContext re2 = createSubreportReport( report, sub );
        RDC.initializeEngineTwoGroups( re2.getEngine() );
        return sub;
    }

    /**
     * Drops groups[0], so the loaded report must have at least one group. Each page header and
     * page footer section is appended as a new report header or footer section with the same
     * height and content. The page areas are then cleared.
     */
    private static void flattenSubreportSections( ReportContext re2 ) throws ReportException {
        Group[] g = new Group[re2.groups.length - 1];
        for( int i = 0; i < g.length; i++ ) {
            g[i] = re2.groups[i + 1];
        }
        re2.groups = g;
        if( re2.pageHeaderArea != null ) {
            for( int i = 0; i < re2.pageHeaderArea.sections.length; i++ ) {
                Section newSect = re2.reportHeaderArea.addSection();
                newSect.setHeight( re2.pageHeaderArea.sections[i].getHeight() );
                newSect.copyContent( re2.pageHeaderArea.sections[i] );
            }
        }
        if( re2.pageFooterArea != null ) {
            for( int i = 0; i < re2.pageFooterArea.sections.length; i++ ) {
                Section newSect = re2.reportFooterArea.addSection();
                newSect.setHeight( re2.pageFooterArea.sections[i].getHeight() );
                newSect.copyContent( re2.pageFooterArea.sections[i] );
            }
        }
        re2.pageHeaderArea = null;
        re2.pageFooterArea = null;
    }

    private static void removeNestedSubreports( ReportContext re2 ) throws ReportException {
        re2.subreportContexts = new ElementList3();
        Object oldHead = null;
        Object oldTail = null;
        for( int j = 0; j < re2.allSections.size(); j++ ) {
            Section s = re2.allSections.get( j );
            for( int k = 0; k < s.elements.size(); k++ ) {
                Element e = s.elements.getElement( k );
                if( e.type == 39 ) { // subreport
                    s.remove( e );
                    k--;
                }
            }
        }
    }

    /**
     * Returns the highest reportId of any Subreport in any section plus one. A report without
     * subreports gives 1, and null sections or lists are skipped.
     */
    private static int nextSubreportNumber( ReportContext re2 ) {
        int sub = 0;
        for( int i = 0; i < re2.allSections.size(); i++ ) {
            Section s = re2.allSections.get( i );
            if( s != null && s.elements != null ) {
                for( int j = 0; j < s.elements.size(); j++ ) {
                    Element e = s.elements.getElement( j );
                    if( e instanceof Subreport ) {
                        if( ( (Subreport)e ).reportId > sub ) {
                            sub = ( (Subreport)e ).reportId;
                        }
                    }
                }
            }
        }
        return sub + 1;
    }
 

    /**
     * Adds a text element to a section.
     * 
     * @param x
     *            the x position in twips.
     * @param y
     *            the y position in twips.
     * @param w
     *            the width of the text field
     * @param h
     *            the height of the text.
     * @return a reference to the created Text element.
     */
    public Text addText( int x, int y, int w, int h ) {
        if( x < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "x", x ); }
        if( y < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "y", y ); }
        if( w < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "width", w ); }
        if( h < 0 ) { throw ErrorFactory.negativeParamException( report.getEngine(), "height", h ); }
        Text text = new Text( report, this );
        text.paragraphs = new Paragraph[0];
        text.xPosition = x;
        text.yPosition = y;
        text.width = w;
        text.height = h;
        addElementSafely( text );
        return text;
    }

    /**
     * Remove an element from the list.
     * 
     * @param element
     *            the element to remove.
     * @throws ReportException
     *             if an error occurs.
     */
    public void remove( Element element ) throws ReportException {
        if( ReportLogger.isDetailEnabled() ) {
            ReportLogger.logDebug( report.getEngine().getMsg( "removing", element.paramString() ) );
        }
        // The element is removed from the list first. If it was not in the list, the exception is
        // thrown before any embedding or context is touched.
        Element pe = elements.remove( element );
        if( pe == null ) {
            throw ReportExceptionFactory.createReportException( report.getEngine(), "elementNotFound" );
        }
        // A picture takes its embedded image out of the report map under the same key format used
        // when it was added.
        if( element.type == 46 ) { // picture
            String key = "embedding " + ( (Picture)element ).embeddingId;
            report.embeddedObjects.remove( key );
        } else if( element.type == 39 ) { // subreport
            int subid = ( (Subreport)element ).reportId;
            // Removes only the first subreport context whose subreportId matches.
            for( int i = 0; i < report.subreportContexts.size(); i++ ) {
                ReportContext es = report.subreportContexts.get( i );
                if( es.subreportId == subid ) {
                    report.subreportContexts.remove( i );
                    break;
                }
            }
        }
        // The element is detached and its references reset before listeners hear of the removal.
        element.section = null;
        element.resetReferences();
        element.fireElementRemoved();
        Fields.notifyFieldChange( report.getEngine(), null, 3 );
    }

    private static final char[] LETTERS = new char[] { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l',
            'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };

    /**
     * Return a letter name starting with "a" for the index 0, "b" for the index 1, ... and continuing after "z" with
     * aa,ab,ac... for the numbers 26, 27, 28...
     * 
     * @param number
     *            the section number, starting with 0.
     * @return the name as string.
     * @throws ReportException
     *             if the number is negative.
     */
    public String getSectionNameByNumber( int number ) throws ReportException {
        // Works as a bijective base-26 count, which is why the recursion passes mdl - 1. Examples:
        // 0 gives "a", 25 gives "z", 26 gives "aa", 27 gives "ab", 701 gives "zz" and 702 gives
        // "aaa".
        String s = "";
        int i = 0;
        if( number < 0 ) {
            throw ReportExceptionFactory.createReportException( report.getEngine(), "outOfRange" );
        }
        int mdl = number / LETTERS.length;
        int rest = number % LETTERS.length;
        if( mdl != 0 ) {
            s += getSectionNameByNumber( mdl - 1 );
        }
        return s += LETTERS[rest];
    }

    /**
     * Returns the section name. It starts with PH and PF for the page header and footer, RH and RF for the report
     * header and footer, GHn and GFn for group headers and footers and D for the detail, followed by a letter name for
     * the section number. If the section is the only section in an area no letter describes the section number.
     * 
     * @return the section name.
     * @throws ReportException
     *             if an error occurs.
     */
    public String getName() throws ReportException {
        int number = 0, count = 0;
        Group group = null;
        Group ownerGroup = null;
        boolean isOnlyColumn = false;
        switch( type ) {
            case 25: // the page header
                // Page areas are not named inside a subreport, which is any report whose
                // subreportId is not 0. flattenSubreportSections removes these areas when a
                // subreport is loaded from a file.
                if( report.subreportId != 0 ) {
                    return ""; // subreport have no page header
                }
                number = report.pageHeaderArea.indexOfSection( this );
                count = report.pageHeaderArea.getSectionCount();
                // The letter suffix is left off only when the area holds exactly this one section.
                // For example, the second of two report header sections is named "RHb".
                if( number == 0 && number == count - 1 ) {
                    return "PH"; // only one section
                }
                return "PH" + getSectionNameByNumber( number );
            case 26: // the page footer
                if( report.subreportId != 0 ) {
                    return ""; // subreport have no page footer
                }
                number = report.pageFooterArea.indexOfSection( this );
                count = report.pageFooterArea.getSectionCount();
                if( number == 0 && number == count - 1 ) {
                    return "PF"; // only one section
                }
                return "PF" + getSectionNameByNumber( number );
            case 28: // the report header
                number = report.reportHeaderArea.indexOfSection( this );
                count = report.reportHeaderArea.getSectionCount();
                if( number == 0 && number == count - 1 ) {
                    return "RH"; // only one section
                }
                return "RH" + getSectionNameByNumber( number );
            case 29: // the report footer
                number = report.reportFooterArea.indexOfSection( this );
                count = report.reportFooterArea.getSectionCount();
                if( number == 0 && number == count - 1 ) {
                    return "RF"; // only one section
                }
                return "RF" + getSectionNameByNumber( number );
            case 34: // the detail
                number = report.detailArea.indexOfSection( this );
                count = report.detailArea.getSectionCount();
                if( number == 0 && number == count - 1 ) {
                    return "D"; // the area has only one section
                }
                return "D" + getSectionNameByNumber( number );
            case 32: // group footer
                for( int i = 2; i < report.groups.length; i++ ) {
                    group = report.groups[i];
                    Area a = group.footer;
                    if( a == null ) {
                        continue;
                    }
                    for( int g = 0; g < a.getSectionCount(); g++ ) {
                        Section s = a.getSection( g );
                        if( s == this ) {
                            ownerGroup = group;
                            number = a.indexOfSection( this );
                            if( number == 0 && g == a.getSectionCount() - 1 ) {
                                isOnlyColumn = true;
                            }
                        }
                    }
                }
                if( ownerGroup != null ) {
                    group = ownerGroup;
                }
                if( isOnlyColumn ) {
                    // Group numbers shown in the name are group.indexOf() + 1.
                    return "GF" + ( group.indexOf() + 1 );
                }
                return "GF" + ( group.indexOf() + 1 ) + getSectionNameByNumber( number );

            case 31: // group header
                for( int i = 2; i < report.groups.length; i++ ) {
                    group = report.groups[i];
                    Area a = group.header;
                    for( int g = 0; g < a.getSectionCount(); g++ ) {
                        Section s = a.getSection( g );
                        if( s == this ) {
                            ownerGroup = group;
                            number = a.indexOfSection( this );
                            if( number == 0 && g == a.getSectionCount() - 1 ) {
                                isOnlyColumn = true;
                            }
                        }
                    }
                }
                if( ownerGroup != null ) {
                    group = ownerGroup;
                }
                if( isOnlyColumn ) {
                    return "GH" + ( group.indexOf() + 1 );
                }
                return "GH" + ( group.indexOf() + 1 ) + getSectionNameByNumber( number );
        }
        return "";
    }

    /**
     * Define if the section is suppressed if it is blank.
     * 
     * @param on
     *            use suppress if blank option.
     * @see Element#setSuppressFormula
     * @see Section#setSuppressIfBlankFormula
     * @see Section#getSuppressIfBlankFormula()
     * @see Section#setSuppressIfBlank(boolean)
     */
    public void setSuppressIfBlank( boolean on ) {
        suppressEmptySection = on;
    }

    /**
     * Getter for the suppress if blank option.
     * 
     * @return true if the section is suppressed if it is blank.
     * @see #setSuppressIfBlank(boolean)
     */
    public boolean getSuppressIfBlank() {
        return suppressEmptySection;
    }

    /**
     * Conditional formula for the suppress if blank property.
     * 
     * @param formula
     *            The formula to use, or null, if no formula should be used
     * @see #setSuppressIfBlank(boolean)
     * @see #getSuppressIfBlank()
     * @see #getSuppressIfBlankFormula()
     */
    public void setSuppressIfBlankFormula( FormulaField formula ) {
        FormulaField.clearReferences( suppressEmptySectionFormula );
        suppressEmptySectionFormula =
                attachFormula( formula, 1087, "suppress empty section" );
    }

    /**
     * Getter for the suppress if blank formula option.
     * 
     * @return the suppress formula, or null, if no suppress if blank formula is active.
     * @see #setSuppressIfBlank(boolean)
     * @see #getSuppressIfBlank()
     * @see #setSuppressIfBlankFormula(FormulaField)
     */
    public FormulaField getSuppressIfBlankFormula() {
        return suppressEmptySectionFormula;
    }

    /**
     * Sets the underlay following section option.
     * 
     * @param underlayFollowingSection
     *            true to underlay the following section, false otherwise.
     * @see #setUnderlayFollowFormula
     * @see #getUnderlayFollowFormula
     */
    public void setUnderlayFollow( boolean underlayFollowingSection ) {
        this.underlayFollowingSection = underlayFollowingSection;
    }

    /**
     * Getter for underlay following section option.
     * 
     * @return true to underlay the following section, false otherwise.
     * @see #setUnderlayFollow
     */
    public boolean getUnderlayFollow() {
        return underlayFollowingSection;
    }

    /**
     * Formula for the underlay following section option.
     * 
     * @param formula
     *            the formula to use or null for no formula.
     * @see #setUnderlayFollow
     * @see #getUnderlayFollow
     * @see #setUnderlayFollowFormula
     * @see #getUnderlayFollowFormula
     */
    public void setUnderlayFollowFormula( FormulaField formula ) {
        FormulaField.clearReferences( underlayFollowingSectionFormula );
        underlayFollowingSectionFormula =
                attachFormula( formula, 1086, "underlay following section" );
    }

    /**
     * Getter for underlay following section formula.
     * 
     * @return the formula or null, if no underlay following section formula is attached.
     * @see #setUnderlayFollowFormula
     */
    public FormulaField getUnderlayFollowFormula() {
        return underlayFollowingSectionFormula;
    }

    final boolean isVisibleOnUnderlay( ReportContext ti ) {
        // Underlay applies only when the formula or flag is true and at-bottom-of-page is not set.
        if( Element.evalBoolean( ti, underlayFollowingSectionFormula, underlayFollowingSection, null ) ) {
            if( !isAtBottomOfPageSet( ti ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the number of all elements in section element stream.
     * 
     * @return the number of all elements in section element stream.
     */
    public int getReportElementsCount() {
        if( elements != null ) {
            return elements.size();
        }
        return 0;
    }

    /**
     * Returns a element of a section element stream .
     * 
     * @param i
     *            the index of the element to return.
     * @return the element with the specified index.
     */
    public Element getReportElement( int i ) {
        Element elem = elements.getElement( i );
        return elem;
    }

    /**
     * Writes XML of all section properties.
	 * @param w the writer to write to
	 * @param indent the indent
     */
     final void writeProperties(PrintWriter w, int indent) {
    	String inset=XmlUtil.indent(indent);
    	indent++;
    	StringBuffer b=new StringBuffer();
    	appendProperties(b, indent);
    	// The SectionProperties wrapper is written only when at least one property produced
    	// output. The properties are indented one level deeper than the wrapper.
    	if (b.length()>0) {
    		w.println(inset+"<"+"SectionProperties"+">");
    		w.print(b.toString());    		
    		w.println(inset+"<"+"/"+"SectionProperties"+">");
    	}
    }

    /**
     * Writes the XML of this section with its properties and its elements.
     * @param s the print writer that takes the property stream
     * @param indent the indent level of each line
     * @throws ReportException if an error occurs.
     */
    final void writeXml( PrintWriter s, int indent ) throws ReportException {
        String indentSpace = XmlUtil.indent( indent );
        int count = elements.size();
        // The count attribute is the element count when writing starts. An id of -1 means
        // sectionId was never assigned.
        s.println( indentSpace + "<" + "Section" + XmlUtil.attributeXml( "type", getTypeAsString() ) + XmlUtil.attributeXml( "count", XmlUtil.intToString( count ) )
                + XmlUtil.attributeXml( "width", XmlUtil.intToString( width ) ) + XmlUtil.attributeXml( "height", XmlUtil.intToString( height ) )
                + XmlUtil.attributeXml( "id", XmlUtil.intToString( sectionId ) ) + ">" );
        writeProperties( s, indent + 1 );
        for( int i = 0; i < elements.size(); i++ ) {
            Element e = elements.getElement( i );
            e.writeElement( s, indent + 1 );
        }
        s.println( indentSpace + "<" + "/" + "Section" + ">" );
    }

    /**
     * Rebuilds the element list as a layout order and then replaces this section's list with it.
     * Any element skipped here is therefore no longer in the section after the call. Skipped
     * elements are: those with a negative x, types outside the switch, subreports when
     * subReportLayout is false or when no context has a matching subreportId, and the suppressed
     * field cases below. Positions of Line elements and snapped y values are changed in place on
     * the elements themselves.
     */
    final ElementList2 layoutElements( int distanceInTwips, boolean subReportLayout, boolean inside ) {
        ElementList2 withOutLines = new ElementList2();
        ElementList2 lines = null;
        if( inside ) {
            lines = new ElementList2();
        }
        for( int sectIndex = 0; sectIndex < elements.size(); sectIndex++ ) {
            Element pe = elements.getElement( sectIndex );
            if( pe.xPosition < 0 ) {
                continue;
            }
            boolean horizontal = false;
            switch( pe.type ) {
                case 39: // subreport
                    if( !subReportLayout ) {
                        continue; // do not layout subreports
                    }
                    ReportContext subrep = null;
                    // Finds the context of this subreport by comparing subreportId with the
                    // element's reportId. The first match wins.
                    for( int i = 0; i < report.subreportContexts.size(); i++ ) {
                        ReportContext h = report.subreportContexts.get( i );
                        if( h.subreportId == ( (Subreport)pe ).reportId ) {
                            subrep = h;
                            break;
                        }
                    }
                    if( subrep == null ) {
                        continue;
                    } // defect subreport, without context
                    break;
                case 38:
                case 49: // cross tab
                    break;
                case 37: { // line
                    boolean vertical = false;
                    Line line = (Line)pe;
                    // A line counts as vertical when both x values match. It counts as horizontal
                    // when both y values match and it ends in its own section. When both hold, it
                    // is a single point and is left out.
                    if( line.xPosition == line.x2 ) {
                        vertical = true;
                    }
                    if( line.yPosition == line.y2 ) {
                        if( line.endSection == null || line.endSection == line.section ) {
                            horizontal = true;
                        }
                    }
                    if( horizontal ) {
                        if( vertical ) {
                            continue; // ignore the point-case
                        }
                        // Normalises a horizontal line so that xPosition is its left end. The
                        // stored Line is modified, not a copy.
                        if( line.xPosition > line.x2 ) {
                            int h = line.x2;
                            line.x2 = line.xPosition;
                            line.xPosition = h;
                        }
                    } else if( vertical && this == line.endSection ) {
                        if( line.yPosition > line.y2 ) {
                            int h = line.y2;
                            line.y2 = line.yPosition;
                            line.yPosition = h;
                        }
                    }
                    break;
                }
                case 35:
                case 36:
                    // A suppressed field without a suppress formula is dropped from layout unless
                    // its dataField is null or has type 13.
                    if( pe.isSuppress() && pe.getSuppressFormula() == null && pe.dataField != null && pe.dataField.type != 13 ) {
                        // do not layout suppressed elements
                        continue;
                    }
                    break;
                default:
                    continue; // other element types are not layouted
            }
            // now find the place in the vector
            int listIndex = withOutLines.size() - 1;
            // Walks the already placed elements from the last one backwards to find the insertion
            // point. A row is formed by every element whose y lies within distanceInTwips of a
            // placed element's y.
            while( listIndex >= 0 ) {
                Element ve = withOutLines.getElement( listIndex );

                // check if the new y position is fine
                if( pe.yPosition > ( ve.yPosition - distanceInTwips ) ) {
                    // Only an element lying more than distanceInTwips below the compared one
                    // starts a new row behind it. Example with distance 60: a placed element at
                    // y=1000 and a new one at y=1100 places the new one directly after. A new one
                    // at y=1040 is in the same row and gets its y snapped to 1000.
                    if( pe.yPosition > ( ve.yPosition + distanceInTwips ) ) {
                        // element is not nearby
                        if( listIndex == withOutLines.size() - 1 ) {
                            withOutLines.add( pe );
                        } else {
                            withOutLines.insert( pe, listIndex + 1 );
                        }
                        break;
                    }
                    // the position has to be changed to the similar position
                    pe.yPosition = ve.yPosition;
                    // After the snap, a horizontal line's end y must follow its start y so that
                    // the line stays horizontal.
                    if( horizontal ) {
                        ( (AbstractLineElement)pe ).y2 = pe.yPosition;
                    }
                    // check if x position is nearby

                    if( pe.xPosition > ( ve.xPosition - distanceInTwips ) ) {
                        // the element is directly behind the right next element
                        if( listIndex == withOutLines.size() - 1 ) {
                            // Within a row, the new element goes behind the compared one only if
                            // its x is greater than that x minus the distance. Otherwise the scan
                            // moves further back.
                            withOutLines.add( pe );
                        } else {
                            withOutLines.insert( pe, listIndex + 1 );
                        }
                        break;
                    }
                }
                listIndex--;
            }
            // No placed element qualified (or the list was empty), so the element becomes the
            // first one.
            if( listIndex == -1 ) {
                // The element is not behind any element.
                withOutLines.insert( pe, 0 );
            }
            // When inside is true, the returned list collects every laid-out element in input
            // order, not only lines. When inside is false, the method returns null.
            if( inside ) {
                lines.add( pe );
            }
        }
        elements = withOutLines;
        return lines;
    }

    /**
     * Finds the index of the section in the parent area.
     * 
     * @return the index of this section in the parent area.
     * @throws ReportException
     *             if the parent area was not found or does not contain this section.
     */
    public int indexOf() throws ReportException {
        // Sections are matched by identity, not equality. Failures to find the parent area and
        // failures to find this section in it raise distinct exceptions.
        Area a = (Area)getParent();
        if( a != null ) {
            for( int i = 0; i < a.getSectionCount(); i++ ) {
                if( a.sections[i] == this ) {
                    return i;
                }
            }
            throw ReportExceptionFactory.createReportException( report.getEngine(), "section not found in parent area" );
        }
        throw ReportExceptionFactory.createReportException( report.getEngine(), "parent area of section not found" );
    }

    /**
     * Sorts the elements of this section by type: first the elements of type 38, then the lines, then all other
     * elements.
     */
    final void sortElementsByType() {
        int count = elements.size();
        ElementList2 boxes = new ElementList2();
        ElementList2 lines = new ElementList2();
        ElementList2 others = new ElementList2();
        ElementList2 trailing = new ElementList2();
        for( int sectIndex = 0; sectIndex < count; sectIndex++ ) {
            Element pe = elements.getElement( sectIndex );
            switch( pe.type ) {
                case 37: // line
                    lines.add( pe );
                    break;
                case 38:
                    boxes.add( pe );
                    break;
                case 39: // subreport
                    others.add( pe );
                    break;
                default:
                    others.add( pe );
                    break;
            }
        }
        // now sort it and write it back to the section
        elements.clearFrom( 0 );
        elements.addAll( boxes );
        elements.addAll( lines );
        elements.addAll( others );
        elements.addAll( trailing );
    }

    /**
     * Moves a report <code>element</code> to the position <code>index</code>.
     * 
     * @param element
     *            the element to move
     * @param index
     *            the index to place the element referred to.
     * @throws ReportException
     *             if an error occurs.
     */
    final void insertElementAt( Element element, int index ) throws ReportException {
        if( elements.contains( element ) ) {
            elements.remove( element );
            elements.insert( element, index );
        } else {
            // An element not held here is forwarded to the description section of its cross tab
            // parent, if it has one. Otherwise nothing is moved.
            Element parent = element.parentElement;
            if( parent instanceof CrossTab ) {
                Section descriptionSection = ( (CrossTab)parent ).getDescriptionSection();
                descriptionSection.insertElementAt( element, index );
            }
        }
        if( element == null ) {
            throw ReportExceptionFactory.createReportException( report.getEngine(), "Parent section does not contain this element." );
        }
    }

    final void setSuppressFlags( boolean suppress, boolean moved ) {
        this.suppress = suppress;
    }

    /**
     * Replaces the element list with only the type 36 elements that are not suppressed without a
     * formula, in insertSorted order. Names are inserted at the same index, so fieldNames runs in
     * parallel with the new list. Returns null when findRawFields is false or no element
     * qualifies.
     */
    final String[] collectFieldNames( boolean findRawFields ) {
        StringList fieldNames = null;
        int fieldNumber;
        Element pe;
        ElementList2 newelements = new ElementList2();
        for( int elemCounter = 0; elemCounter < elements.size(); elemCounter++ ) {
            pe = elements.getElement( elemCounter );
            switch( pe.type ) {
                case 36:
                    if( pe.isSuppress() && pe.getSuppressFormula() == null ) {
                        continue;
                    }
                    fieldNumber = newelements.insertSorted( pe );
                    if( findRawFields ) {
                        if( fieldNames == null ) {
                            fieldNames = new StringList();
                        }
                        String name;
                        if( pe.dataField != null ) {
                            name = pe.dataField.getName();
                        } else {
                            // Falls back to the element name when there is no data field, and logs
                            // an error.
                            name = pe.name;
                            ReportLogger.logError( "elem.field = null -> Type " + pe.type );
                        }
                        if( fieldNumber < fieldNames.size() ) {
                            fieldNames.insert( name, fieldNumber );
                        } else {
                            fieldNames.add( name );
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        elements = newelements;
        if( fieldNames != null ) {
            return fieldNames.toArray();
        }
        return null;
    }

    final void applyDatasource( String newName, final String oldName, final Datasource oldat )
            throws ReportException {
        super.applyDatasource( newName, oldName, oldat );
        for( int i = 0; i < elements.size(); i++ ) {
            Element element = (Element)elements.getItem( i );
            element.applyDatasource( newName, oldName, oldat );
        }
    }

    /**
     * Set references to all resources in all elements.
     */
    public void setReferences() {
        super.setReferences();
        for( int i = 0; i < elements.size(); i++ ) {
            Element element = (Element)elements.getItem( i );
            element.setReferences();
        }
    }

    /**
     * Reset references to all resources in all elements.
     */
    public void resetReferences() {
        super.resetReferences();
        for( int i = 0; i < getReportElementsCount(); i++ ) {
            getReportElement( i ).resetReferences();
        }

    }

    final boolean containsElement( Element element ) {
        int idx = elements.indexOf( element );
        if( idx != -1 ) { return true; }
        return false;
    }

    boolean useColor;

    /**
     * Determines if the back color of this section will be printed.
     * 
     * @param useColor
     *            true to print the back color.
     */
    public void setUseColor( boolean useColor ) {
        this.useColor = useColor;

    }

    /**
     * Returns if this section has a back color.
     * 
     * @return true if this section has a back color.
     */
    public boolean getUseColor() {
        return useColor;
    }

    /**
     * Determines the back color of the section in RGB color format.
     * 
     * @return the rgb color value.
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * Getter for the formula, that is used to evaluate the back color.
     * 
     * @return the formula to determine the back color.
     */
    public FormulaField getBackColorFormula() {
        return backColorFormula;
    }

    /**
     * Set a formula to evaluate the back color of the section in RGB color format.
     * 
     * @param formula
     *            the formula to use or null for no formula.
     */
    public void setBackColorFormula( FormulaField formula ) {
        FormulaField.clearReferences( backColorFormula );
        backColorFormula = attachFormula( formula, 1073, "background color" );
    }

    /** 
     * Define the back color of the section.
     * 
     * @param intBackColor
     *            the color to set in rgb format.
     */
    public void setBackColor( int intBackColor ) {
        backColor = intBackColor;
    }

    /** 
     * Returns the preferred width of a section. For the main report and for on demand subreports this is the paper
     * width of the ReportProperties between the margins, else the width of the subreport element.
     * 
     * @return the width of the section.
     */
    @Override
    public int getWidth() {
        try {
            // A subreport that is not on demand takes the width of its subreport element.
            // Otherwise the width is paper width minus both margins. Example: 12240 - 1440 - 1440
            // = 9360.
            if( report.subreportId != 0 && !report.getEngine().getSubReportElement().isOnDemand() ) {
                return report.getEngine().getSubReportElement().getWidth();
            }
            ReportProperties rp = report.getEngine().getReportProperties();
            // remove margins from reportProperties
            int paperWidth = rp.getPaperWidth() - rp.getMarginLeft() - rp.getMarginRight();
            return paperWidth;
        } catch( ReportException e ) {
            // If reading the engine or its properties fails, the width stored in the area is
            // returned.
            return super.getWidth();
        }
    }

    /**
     * Removes all elements of this section and all line elements of other sections that end in this section.
     */
    final void finishSections() throws ReportException {
        // Runs across every section of every area. Elements of this section are removed, and in
        // other sections only lines whose end section is this one are removed.
        Engine engine = report.getEngine();
        int areaCount = engine.getAreaCount();
        for( int i = 0; i < areaCount; i++ ) {
            Area area = engine.getArea( i );
            if( area != null ) {
                int sectionCount = area.getSectionCount();
                for( int j = 0; j < sectionCount; j++ ) {
                    Section s = area.getSection( j );
                    Vector<Element> ee = s.getElementsV();
                    for( Element e : ee ) {
                        if( s != this ) {
                            if( e instanceof AbstractLineElement ) {
                                if( ( (AbstractLineElement)e ).getEndSection() == this ) {
                                    s.remove( e );
                                }
                            }
                        } else {
                            remove( e );
                        }
                    }
                }
            }
        }
    }
}
