package com.inet.report;

import com.inet.report.formula.ReferenceSet;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.TextRun;
import com.inet.report.list.ElementList2;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;
import com.inet.report.pool.FontMetricsPool;
import com.inet.report.pool.ThreadPool;
import com.inet.report.util.ByteWriter;
import com.inet.report.util.FontFamilyMapper;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.sql.Statement;
import java.sql.Time;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

public abstract class ReportContext extends CalendarFactory implements Runnable, ChartDataSource {
    /** Current page */
    private int currentPage = 0;

    private boolean finished;
    /** Finished */
    private boolean finished2;

    transient boolean hasPadding;

    private final ReferenceSet formulaContext2 = new ReferenceSet();

    private boolean autoRelease = true;
    /** Lines */
    private final ElementList2 lineElements = new ElementList2();

    private final ReportContext parent;

    private int pageCount3;

    private boolean hasData;

    private boolean convertNullValues;

    private int copies = 1;
    /** Depth */
    private int depth;

    private int pageHeight2;
    private int endPage;
    private int marginTop;
    private int savedPosition;
    private int marginLeft;
    private int marginRight;
    private int sectionHeight;

    private String connectionKey = null;

    String label = "";
    /** Position of the iteration in lineElements */
    private int elementCounter;

    private int pageCount2;

    private boolean locked;

    private FormulaField currentFormula;

    private ObjectList currentLine;

    private transient ObjectList currentRowSelection;

    private Group currentGroup;

    /** the background color */
    transient Color backColor;
    /**
     * -1 means no background colour. hasDecorations tests evaluateBackColor against the same
     * value.
     */
    int backColorRgb = -1;

    /** the current font */
    Font font;
    FontMetrics fontMetrics;

    private Element currentElement = null;
    private ByteWriter currentContext = null;

    private boolean allowsGrowth = false;
    
    ByteWriter pendingBuffer = new ByteWriter();

    int currentY, columnOffset, depth2;
    int depth3, availableHeight;
    IntList crossTabLayout;
    private Area currentArea;
    private Random random = new Random();

    transient ThreadPool.WorkerThread workerThread;
    private transient boolean stopped;
    transient Statement statement;

    private transient int groupNodeCount;
    private transient int groupTreeRevision;
    private transient boolean inGroupRestore;
    private transient boolean cancelled;

    /**
     * Static, so one pool is shared by every context.
     */
    static final ThreadPool subReportThreadPool = new ThreadPool( "SubReportThreadPool", 0 );

    /**
     * 
     * @param fileUrl
     * @return normalized url
     */
    static String normalizeFileUrl( String fileUrl ) {
        // Only "file:" URLs are rewritten, and a null argument throws. Parsing starts at index 5,
        // just after the scheme.
        if( !fileUrl.startsWith( "file:" ) ) { //$NON-NLS-1$
            return fileUrl;
        }

        char c = 0;
        int u = 5;
        int e = fileUrl.length();
        while( u < e && ((c = fileUrl.charAt( u )) == ' ' ) ) {
            u++;
        }

        if( u >= e ) {
            ReportLogger.logMessage( "URL for the file is not defined" );
            return fileUrl;
        }
        int slashes = 0;
        while( (u < e) && ((c = fileUrl.charAt( u )) == '/') ) { //$NON-NLS-1$
            slashes++;
            u++;
        }

        if( u >= e ) {
            ReportLogger.logMessage( "URL for file is not defined" );
            return fileUrl;
        }

        // k marks how much of the original prefix (scheme, spaces, slashes) is copied unchanged.
        // Only the three-slash case below shortens it.
        int k = u;
        StringBuffer sb = new StringBuffer();

        switch( slashes ) {
            case 1: //e.g. file:/e:/reports/template.xml
                break;

            case 2: // e.g. file://e:/reports/template.xml or file://server/reports/template.xml
                break;

            case 3: // e.g. file:///e:/reports/template.xml or file:////server/reports/template.xml
                if( c == '\\' ) //$NON-NLS-1$
                { //file:\\\<file_name>
                    if( (u < (e - 1)) && (fileUrl.charAt( u + 1 ) == '\\') ) //$NON-NLS-1$
                    {
                        k--;
                        u += 2;
                    } else {
                        // Error we do not know how to resolve the url
                        ReportLogger.logMessage( "Cannot resolve URL" );
                        return fileUrl;
                    }
                }
                break;

            // Zero slashes or more than three slashes leave the URL unchanged after logging.
            default: // unexpected
                ReportLogger.logMessage( "Cannot resolve URL: " + fileUrl );
                return fileUrl;
        }

        sb.append( fileUrl.substring( 0, k ) ); // append file:/ /

        boolean foundColon = false;
        char d;
        // Backslashes become forward slashes. A second colon after the prefix makes the whole URL
        // unresolvable, so the original string is returned.
        for( ; u < e; u++ ) {
            if( (d = fileUrl.charAt( u )) == '\\' ) //$NON-NLS-1$
            {
                d = '/';
            } else if( d == ':' ) {
                if( foundColon ) {
                    ReportLogger.logMessage( "Cannot resolve URL: " + fileUrl ); // unexpected
                    return fileUrl;
                }
                foundColon = true;
            }
            sb.append( d );
        }
        return sb.toString();
    }

    /**
     * Format string: if the Object is a Date, then it will use the format specified in the locale.
     *
     * @param value
     *            the value
     * @return the formatted string
     */
    static Object formatValue( Object value ) {
        if( value == null ) {
            return null;
        } else if( value instanceof java.sql.Date ) {
            return DateFormat.getDateInstance( DateFormat.SHORT ).format( value );
        } else if( value instanceof Time ) {
            return DateFormat.getTimeInstance( DateFormat.SHORT ).format( value );
        } else if( value instanceof Date ) {
            return DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT ).format( value );
        } else if( value instanceof FormulaCurrency ) {
            return value.toString();
        } else if( value instanceof Number ) {
            // Numbers use the default locale with at least two fraction digits, so 3 becomes
            // "3.00" in an English locale.
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMinimumFractionDigits( 2 );
            return nf.format( value );
        } else {
            return value.toString();
        }
    }

    public final Color getBackColor() {
        return this.backColor;
    }

    /**
     * Sets the current background color. Drawing methods will not set the background color, so it should be done
     * explicity before drawing.
     *
     * @param color
     *            the new background color
     */
    public void setBackColor2( Color color ) {
        this.backColor = color;
        if( color == null ) {
            backColorRgb = -1;
        } else {
            // Packs the colour as 0x00BBGGRR, with the red channel in the low byte. Pure red
            // (255,0,0) gives 0x0000FF. Alpha is dropped. The result is never negative, so it
            // cannot collide with -1, which means no colour.
            backColorRgb = (color.getBlue() << 16) | (color.getGreen() << 8) | color.getRed();
        }
    }

    /**
     * Return the current font. Methods for string drawing might change the font and it should be set before
     * drawing the string.
     *
     * @return the current font
     */
    public final Font getFont() {
        ensureDefaultFont();
        return this.font;
    }

    /**
     * Sets the font into the context.
     *
     * @param font
     *            the new font
     */
    public void setFont( Font font ) {
        // The metrics are looked up before the font field is replaced, because fontMetricsFor
        // compares against the current font and would hand back the old cached metrics if the new
        // font were already stored. A null font throws here.
        if( !font.equals( this.font ) ) {
            this.fontMetrics = fontMetricsFor( font );
            this.font = font;
        }
    }

    private final void ensureDefaultFont() {
        if( this.font == null ) {
            Font defaultFont = new Font( "Arial", Font.PLAIN, 10 );
            this.fontMetrics = fontMetricsFor( defaultFont );
            this.font = defaultFont;
        }
    }

    /**
     * Returns the font metrics of the current font.
     *
     * @return the current font metrics
     */
    public final FontMetrics getFontMetrics() {
        ensureDefaultFont();
        return this.fontMetrics;
    }

    /**
     * Gets the font metrics for a specific font. If the font is the current font, the cached metrics are returned.
     *
     * @param font
     *            the font
     * @return the font metrics
     */
    private final FontMetrics fontMetricsFor( Font font ) {
        if( !font.equals( this.font ) ) {
            return FontMetricsPool.getFontMetrics2( findFont( font.getName(), font.getStyle(), font.getSize() ) );
        } else {
            return fontMetrics;
        }
    }

    /**
     * Creates a font. This method can be overwritten to return another font or font size.
     *
     * @param name
     *            font name
     * @param style
     *            bold, etc
     * @param size
     *            font size
     * @return the font
     */
    public Font findFont( String name, int style, int size ) {
        return FontMetricsPool.getFont( name, style, size );
    }

    /**
     * Returns the font metrics to use for the given element.
     *
     * @param element
     *            the element in question
     * @return the font metrics to use on this element
     */
    public FontMetrics elementFontMetrics( AbstractFontElement element ) {
        return element.getFontMetrics( this );
    }

    /**
     * Creates a descriptor (for layouting) of a font in this context.
     *
     * @param name
     *            the typeface name of the font (like Arial)
     * @param style
     *            the style of the font (bold, etc), see Font.getStyle()
     * @param height
     *            the font height in twips (1440 for an inch)
     * @return the font descriptor which can be used for layouting.
     */
    public FontDescriptor layoutText( String name, int style, int height, String requestedFont ) {
        if( !ReportLogger.isUseNativeFonts() ) {
            name = FontFamilyMapper.toLogicalFontFamily( name );
        }

        // workerThread must be set before layout, or this throws.
        return workerThread.getFontDescriptor( name, style, height, false );
    }

    /**
     * Sets the current element. Should be called before genrating a ByteWriter for drawing.
     *
     * @param element
     *            may be null
     */
    protected final void setCurrentElement( Element element ) {
        this.currentElement = element;
    }

    /**
     * Get the current element that should be drawed.
     *
     * @return the current element or null.
     */
    protected final Element getCurrentElement() {
        return this.currentElement;
    }

    /**
     * Set the current context. This might be a record.
     *
     * @param context
     *            may be null.
     */
    protected final void setCurrentContext( ByteWriter context ) {
        this.currentContext = context;
    }

    /**
     * Get the current context that should be used for the current element.
     *
     * @return The current context or null
     */
    protected final ByteWriter getCurrentContext() {
        return this.currentContext;
    }

    /**
     * Draws the part of a line. The layouting is done.
     *
     * @param chunk
     *            the line part to draw
     * @param position
     *            the left position of the line
     * @param offset
     *            the top position of the line
     * @param height
     *            the height of the line (from ascent to descent)
     */
    public abstract void drawChunk( Chunk chunk, int position, int offset, int height );

    /**
     * Draws a line from position startX, startY to position endX, endY.
     *
     * @param startX
     *            the start left position
     * @param startY
     *            the start top position
     * @param endX
     *            the end left position
     * @param endY
     *            the end top position
     */
    void drawLine( int startX, int startY, int endX, int endY, Element element ) {
        // does nothing by default
    }

    /**
     * Converts a chart for the current report.
     *
     * @param chart the chart
     * @return the image of the chart, or null
     */
    Image convertChart( Chart chart ) {
        return null;
    }

    /**
     * Adds a line element to the list.
     *
     * @param element
     *            the line element
     */
    final void addLineElement( AbstractLineElement element ) {
        // Duplicates are skipped, so an element is listed once even if added repeatedly. The check
        // is linear in the list size.
        if( !this.lineElements.contains( element ) ) {
            this.lineElements.add( element );
        }
    }

    /**
     * Removes the element last returned by the iteration over the line elements.
     */
    private final void removeLastLineElement() {
        // elementCounter already points past the element that nextLineElement returned, so
        // pre-decrementing both addresses that element and leaves the counter on the slot its
        // successor shifts into. The iteration then continues without skipping anything.
        AbstractLineElement last = (AbstractLineElement)lineElements.removeAt( --elementCounter );
        last.cachedIndex = -1;
        last.cachedSize = -1;
    }

    /**
     * Removes the line elements ending in the given section that are not needed any longer.
     */
    private final void clearLineElements( Section end ) {
        // The scan restarts from the first line element on every call. Elements that are not
        // layout-dirty, not position-dirty and not extended to the section bottom are dropped.
        // Position-dirty ones stay but lose their cached index.
        this.elementCounter = 0;
        AbstractLineElement e;
        while( (e = nextLineElement( end )) != null ) {
            if( !e.layoutDirty && !e.positionDirty && !e.extendToBottomOfSectionWhenPrinting ) {
                // if it will never be used again
                removeLastLineElement();
            } else if( e.positionDirty ) {
                e.cachedIndex = -1;
            }
        }
    }

    /**
     * Advances elementCounter past each examined element and returns only those whose end section
     * is the given one. Returns null once the list is exhausted, leaving the counter at its size.
     */
    private AbstractLineElement nextLineElement( Section end ) {
        AbstractLineElement e;
        while( this.elementCounter < this.lineElements.size() ) {
            e = (AbstractLineElement)this.lineElements.getElement( this.elementCounter++ );

            if( e.getEndSection() == end ) {
                return e;
            }
        }
        return null;
    }

    /**
     * Draws a rectangle without any filling.
     *
     * @param startX
     *            the start left position
     * @param startY
     *            the start top position
     * @param endX
     *            the end left position
     * @param endY
     *            the end top position
     */
    void drawRect( int startX, int startY, int endX, int endY, Element element ) {
        // does nothing by default
    }

    /**
     * Registers the area of an element together with the given information. Does nothing by default.
     *
     * @param startX the left position
     * @param startY the top position
     * @param endX the width
     * @param endY the height
     * @param element the element
     * @param info the information to link with the area
     */
    void registerElement( int startX, int startY, int endX, int endY, Element element, ByteWriter info ) {

    }

    /**
     * This method is called after an element was drawn. Does nothing by default.
     */
    void endElement() {
    }
    
    /**
     * Maps an element value to its first index in crossTabLayout, appending it when absent, so
     * each value gets one stable index. -1 passes through unchanged. crossTabLayout must be set.
     * The lookup is a linear search.
     */
    final int toPageIndex( int element ) {
        if( element == -1 ) {
            return -1;
        } else {
            int i;
            if( (i = crossTabLayout.indexOf( element )) >= 0 ) {
                return i;
            } else {
                crossTabLayout.add( element );
                return crossTabLayout.size() - 1;
            }
        }
    }

    /**
     * This method returns true, if the given element has decorations that need to be painted.
     * 
     * @param element the element
     * @return true, if decorations need to be painted, false otherwise
     */
    final boolean hasDecorations( Element element ) {
        // Bitwise OR of the four line styles is non-zero exactly when at least one side has a
        // line.
        if( (element.evalLeftLineStyle( this ) | element.evalRightLineStyle( this ) | element.evalTopLineStyle( this )
                | element.evalBottomLineStyle( this )) != 0
                || element.evaluateBackColor( this ) != -1 || element.evalDropShadow( this ) ) {
            return true;
        }
        return false;
    }

    /**
     * Draw the border and background.
     *
     * @param startX
     *            the start left position
     * @param startY
     *            the start top position
     * @param endX
     *            the end left position
     * @param endY
     *            the end top position
     * @param element
     *            the element containing the border and background colors
     * @param info
     *            a ByteWriter to link the border with a special layout rectangle
     */
    void drawBorderAndBackground( int startX, int startY, int endX, int endY, final Element element, final ByteWriter info ) {
        // Nothing is drawn unless there is a line, a background colour or a drop shadow. Each side
        // with a line grows by 35 twips. A side without a line but with a drop shadow grows by 15
        // twips instead.
        if( hasDecorations( element ) ) {
            // adapt size in case there is a drop shadow or lines
            if( element.evalLeftLineStyle( this ) != 0 ) {
                // drawBean passes width and height as endX and endY. With those extents, the extra
                // 35 added to the end keeps the right edge in place while the left edge moves out.
                startX -= 35;
                endX += 35;
            }
            if( element.evalTopLineStyle( this ) != 0 ) {
                startY -= 35;
                endY += 35;
            }
            if( element.evalRightLineStyle( this ) != 0 ) {
                endX += 35;
            }
            if( element.evalRightLineStyle( this ) == 0 && element.evalDropShadow( this ) ) {
                endX += 15;
            }
            if( element.evalBottomLineStyle( this ) != 0 ) {
                endY += 35;
            }
            if( element.evalBottomLineStyle( this ) == 0 && element.evalDropShadow( this ) ) {
                endY += 15;
            }

            drawRect( startX, startY, endX, endY, element );
        }
    }

    final int getDepth() {
        return this.depth;
    }

    /**
     * Adds a line of the given cross tab.
     *
     * @param crossTab
     *            the cross tab which we are currently painting
     * @param line
     *            the line position (in the cross tab)
     */
    abstract int addCrossTabLine( CrossTab crossTab, int line );

    /**
     * Returns the target to paint on.
     *
     * @return the paint target, by default this context
     */
    Object getTarget() {
        return this;
    }

    /**
     * This method tells that the particular context is renderable.
     * @return <code>true</code> if the context produces output.
     */
    boolean isRenderable() {
        return true;
    }

    public Graphics2D createGraphics( Element element, int height ) {
        int width = element.getWidth();

        Object o;
        if( (o = getTarget()) == null ) {
            return null;
        } else if( !(o instanceof Graphics2D) ) {
            return null;
        }

        Graphics2D g2d;
        // Positions are in twips, and dividing by 15 converts them to pixels at 96 dpi (1440 / 96
        // = 15). The translation and clip are applied to the shared target itself, not to a copy.
        // Integer division truncates, so 29 twips become 1 pixel.
        if( o instanceof BaseGraphics2D ) {
            AffineTransform clip = AffineTransform.getTranslateInstance(
                    (element.xPosition + columnOffset + depth2) / 15, (element.yPosition + currentY + depth3) / 15 );
            BaseGraphics2D g2d2 = ((BaseGraphics2D)o);
            Shape shape = clip.createTransformedShape( new java.awt.Rectangle( 0, 0, width / 15, height / 15 ) );
            g2d2.transform( clip );
            g2d2.setShape( shape );
            g2d = g2d2;
        } else {
            g2d = (Graphics2D)o;
        }
        int rotation;
        if( element instanceof TextProperties && (rotation = ((TextProperties)element).getTextRotation()) != 0 ) {
            // The rotation point (x, y) in the final graphics MUST be the point we are anchoring the text!
            if( rotation == 90 || rotation == 270 ) {
                int tmp = width;
                width = height;
                height = tmp;
            }
            // usual case is for rectangular elements where half width or height is same as the rotation point
            int x = width / 15 / 2;
            int y = height / 15 / 2;
            switch( rotation ) {
                case 90:
                    y = x;
                    break;
                case 270:
                    x = y;
                    break;
                default:
                    // Any other non-zero rotation is logged but still applied, around the element
                    // centre.
                    ReportLogger.logError( "Illegal rotation value in Element " + element );
                    break;
            }
            // The angle is negated because Java2D turns positive angles clockwise when y points
            // down. The text therefore turns counterclockwise by the given degrees.
            g2d.rotate( -Math.toRadians( rotation ), x, y );
        }
        return g2d;
    }

    void renderBean( JavaBean bean ) {
        Object o = getTarget();

        try {
            if( o instanceof Graphics2D || o instanceof Canvas2 ) {
                bean.paint( o );
            }
        } finally {
            // The target is disposed even when paint throws. A Canvas2 target that is not a
            // Graphics is left undisposed.
            if( o instanceof Graphics ) {
                ((Graphics)o).dispose();
            }
        }
    }

    /**
     * Restores the save point and paints the bean again on an image.
     *
     * @param bean the bean to paint
     * @param sp Save point to restore before calling {@link #renderBean(JavaBean)} again
     */
    private void renderBeanToImage( JavaBean bean, RendererSavePoint sp ) {
        try {
            // A failed restore is only logged. The repaint still happens on whatever state is
            // current.
            restoreState( sp );
        } catch( ReportException e ) {
            if( ReportLogger.isWarningEnabled() ) {
                ReportLogger.logThrowable( e );
            }
        }
        // The flag stays set on the bean, so later draws of the same bean go straight to image
        // painting and skip the save point.
        bean.setPaintToImage( true );
        renderBean( bean );
    }

    final void drawBean( JavaBean bean ) {
        // Border, registration and endElement run before the bean is painted, so they are not
        // repeated when the paint is retried as an image.
        drawBorderAndBackground( bean.getX(), bean.getY(), bean.getWidth(), bean.getHeight(), bean, pendingBuffer );
        registerElement( bean.xPosition, bean.yPosition, bean.width, bean.height, bean, pendingBuffer );
        endElement();

        boolean paintToImage = bean.isPaintToImage();
        RendererSavePoint sp = null;
        // The state is saved before the first paint so that a failed direct paint can be rolled
        // back before the image retry. A failed save is only logged, and painting still goes
        // ahead.
        if( !paintToImage ) {
            sp = createSavePoint();
            try {
                saveState( sp );
            } catch( ReportException e ) {
                if( ReportLogger.isWarningEnabled() ) {
                    ReportLogger.logThrowable( e );
                }
            }
        }
        // A ClassCastException or FeatureNotSupportedException from direct painting triggers one
        // retry that paints to an image. When the bean already paints to an image, there is no
        // further fallback and the exception is rethrown. So sp, which is null only in that case,
        // is never passed on as null.
        try {
            renderBean( bean );
        } catch( ClassCastException e ) {
            if( paintToImage ) {
                throw e;
            }
            renderBeanToImage( bean, sp );
        } catch( BaseGraphics2D.FeatureNotSupportedException e ) {
            if( paintToImage ) {
                throw e;
            }
            renderBeanToImage( bean, sp );
        }
    }

    void beforeRender() throws ReportException {

    }

    void renderWithSavePoint() throws ReportException {
        // currentY is zeroed for the area render and restored in finally, so an exception cannot
        // leave it at 0.
        int saveY = currentY;
        try {
            currentY = 0;
            renderArea( getSubreportArea(), errorCount + depth );
        } catch( RestoreSavePointException e ) {
            // The restart signal is not passed on as-is but wrapped into a ReportException.
            throw ReportExceptionFactory.createWrapException( getEngine(), e );
        } finally {
            currentY = saveY;
        }
    }

    /**
     * @return the area with the rotated edition texts
     * @throws ReportException in case the internal creation fails
     */
    private Area getSubreportArea() throws ReportException {
        // Built once and cached in currentArea. Rotated 250-wide texts are placed every 2100 twips
        // starting at 1050, as long as i + 250 stays below leftMargin. They are added only when
        // rightMargin exceeds 2100. Example: leftMargin 5000 gives texts at 1050 and 3150, and
        // 5250 ends the loop.
        if( currentArea == null ) {
            currentArea = new Area( 26, this );
            Section section = currentArea.addSection();

            int increment = 2100;
            int wWidth = 250;
            if( increment < rightMargin ) {
                for( int i = 1050; i + wWidth < leftMargin; i += increment ) {
                    Text text = section.addText( i, 0, wWidth, increment );
                    text.setTextRotation( 90 );
                    Paragraph p = text.addParagraph();
                    TextPart part = p.addTextPart( License.getEdition() );
                    p.setHorAlign( 2 );
                    // The low 24 bits are random per context, combined with a fixed top byte.
                    part.setFontColor( 0x7f000000 | random.nextInt( 0x1000000 ) );
                    part.setFontName( "sansserif" );
                }
            }
        }
        return currentArea;
    }

    final void setPageCountValue( int pageCount ) {
        this.pageCount2 = pageCount;
    }

    final int getPageCountValue() {
        return this.pageCount2;
    }

    /**
     * Gets the value type of the field at the given position.
     *
     * @param field
     *            the zero-indexed field position
     * @return the value type
     * @throws ReportException in case the data base column is not supported
     */
    public final int getSortOrder( int field ) throws ReportException {
        // Returns the value type of the zero-based field.
        return getRowSource2().getField( field ).getValueType();
    }

    /**
     * Test, that at least one of the fields is used.
     *
     * @return <code>true</code> in case the field are used
     */
    final boolean hasUsedFields() {
        // Null arrays are skipped. Disabled summary fields do not count, even if used.
        boolean found = false;
        int i;
        if( formulaOptions != null ) {
            for( i = 0; !found && i < formulaOptions.size(); i++ ) {
                if( formulaOptions.get( i ).isUsed() ) {
                    found = true;
                    // we already have what we need
                    break;
                }
            }
        }
        if( !found && sqlFields != null ) {
            for( i = 0; !found && i < sqlFields.length; i++ ) {
                if( sqlFields[i].isUsed() ) {
                    return true;
                }
            }
        }
        if( !found && summaryFields != null ) {
            for( i = 0; !found && i < summaryFields.length; i++ ) {
                if( !summaryFields[i].isEnabled() ) {
                    continue;
                } else {
                    if( summaryFields[i].isUsed() ) {
                        return true;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Test if record source is single source.
     * @return <code>true</code> in case of single source
     */
    public final boolean isSingleSource() {
        if( databaseTables.type == 1 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Do the old SQL server, containing an SQL server version less than 7.x.
     *
     * @return true, if is old SQL server
     */
    public final boolean isOldSqlServer() {
        // Takes the integer before the first '.', or the whole string when there is none. "6.50"
        // gives 6 and "10" gives 10. An unparsable value means false. The description must match
        // in lowercase exactly.
        int endIndex = title.indexOf( "." );
        if( endIndex == -1 ) {
            // In the case that only one number is returned, i.e. 10,
            // the indexOf(".") gives -1.
            endIndex = title.length();
        }

        String version = title.substring( 0, endIndex );
        int versionValue = 0;
        try {
            versionValue = Integer.parseInt( version );
        } catch( Throwable ex ) {
            return false;
        }

        return description.equals( "microsoft sql server" ) && versionValue < 7;
    }
    
    /**
     * Gets the report title.
     * 
     * @return the report title
     */
    public final String getReportTitle2() {
        return getEngine().reportTitle;
    }

    /**
     * Create a text element with the text of the subreport.
     *
     * @param subreport a reference to the subreport element
     * @return a pointer to a new text element - resized and positioned exactly like the subreport.
     */
    final Text createSubreportText( Subreport subreport ) {
        String text;
        // A missing baseUrl becomes empty text rather than null.
        if( (text = subreport.baseUrl) == null ) {
            text = "";
        }

        // create a qualified text element and copy settings from the original
        Text noscript = new Text( this, null );
        noscript.addParagraph();
        // Relies on the paragraph and text part just added being at index 0.
        Paragraph p = noscript.paragraphs[0];
        p.addTextPart( text );
        p.horAlign = subreport.evalHorAlign( this );
        TextPart t = (TextPart)p.parts[0];

        //positioning and alignment
        noscript.xPosition = subreport.xPosition;
        noscript.yPosition = subreport.yPosition;
        noscript.width = subreport.width;
        noscript.height = subreport.height;
        noscript.bottomLineStyle = subreport.evalBottomLineStyle( this );
        noscript.topLineStyle = subreport.evalTopLineStyle( this );
        noscript.leftLineStyle = subreport.evalLeftLineStyle( this );
        noscript.rightLineStyle = subreport.evalRightLineStyle( this );
        noscript.foreColor = subreport.evalForeColor( this );
        noscript.setBackColor( subreport.evaluateBackColor( this ) );
        noscript.canGrow = subreport.isCanGrow();
        noscript.canGrowCount = subreport.getCanGrowCount();
        noscript.dropShadow = subreport.evalDropShadow( this );
        noscript.setTextRotation( subreport.getTextRotation() );
        noscript.setGlyphOrientation( subreport.getGlyphOrientation() );

        //font settings
        t.underline = subreport.evalUnderline( this );
        t.strikeout = subreport.evalStrikeout( this );
        t.bold = subreport.isBold();
        t.italic = subreport.isItalic();
        t.fontName = subreport.evalFontName( this );
        t.fontColor = subreport.evalFontColor( this );
        // Point size times 20 gives twips, so 10 pt becomes 200.
        t.fontSize = subreport.evalFontSize( this ) * 20;
        return noscript;
    }

    /**
     * Builds the parameters for the subreport url.
     *
     * @param baseContext
     *            the base context
     * @return the current parameters
     */
    final String buildSubreportParams( String baseContext, Subreport subreport ) {
        String params = "";
        Properties prop = null;
        // A failure to read the user properties is only printed. With no properties, the result is
        // the empty string.
        try {
            prop = getEngine().getUserProperties();
        } catch( Throwable t ) {
            t.printStackTrace();
        }
        if( prop != null ) {
            String orgParams;
            if( ReportLogger.isForceReload()
                    && (orgParams = prop.getProperty( "context" )) != null && orgParams.length() > 0 ) {
                // The first character of the stored context is dropped and "?" is appended, so the
                // remaining parameters follow as a query.
                params = orgParams.substring( 1 ) + "?";
            }

            Object exportFmt = null;
            // For "xls", export_fmt is taken out of the shared properties so it is left out of the
            // parameter string. It is put back afterwards so the caller's properties are
            // unchanged.
            if( "xls".equals( baseContext ) ) {
                exportFmt = prop.remove( "export_fmt" );
            }
            params += ReportKeyFactory.getRelevantParamsNoSort( prop ) +
                    "&subreport_ondemand=" + subreport.onDemandValue +
                    "&init=" + baseContext;
            if( exportFmt != null ) {
                prop.put( "export_fmt", exportFmt );
            }
        }
        return params;
    }

    /**
     * Creates a new formula field for this context.
     *
     * @return the new formula object to use.
     */
    public final FormulaField createFormulaField() {
        return new FormulaField( this );
    }

    /**
     * This method is to get the right position and scaling factor of an image for the element.
     *
     * @param element the element to check
     * @param image the image for the element
     * @param bounds the calculated rectangle for a by <code>image</code> defined scaling
     * @return the position of this image
     */
    final Rectangle computePictureBounds( final AbstractPictureElement element, final Image image, Rectangle bounds ) {
        double ratio = 1;
        double horAlign;
        double verAlign;
        // Alignment 2 centres (0.5) and 3 aligns to the end (1.0). Every other value aligns to the
        // start (0).
        switch( element.resolveVerAlign( this ) ) {
            case 2:
                verAlign = .5;
                break;
            case 3:
                verAlign = 1.;
                break;
            default:
                verAlign = 0.;
                break;
        }
        switch( element.evalHorAlign( this ) ) {
            case 2:
                horAlign = .5;
                break;
            case 3:
                horAlign = 1.;
                break;
            default:
                horAlign = 0.;
                break;
        }

        double widthSF = element.getWidthScalingFactor();
        double heightSF = element.getHeightScalingFactor();

        int wPic = 0;
        int hPic = 0;
        int width;
        int height;
        // Without an image, ratio stays 1 and the picture size stays 0 x 0.
        if( image != null ) {
            ratio = image.getWidth( dummyComponent ) / (double)image.getHeight( dummyComponent );

            // wait for images that are not completely loaded
            if( !(image instanceof BufferedImage) ) {
                ReportLogger.waitForImage( image );
            }
            wPic = image.getWidth( dummyComponent );
            hPic = image.getHeight( dummyComponent );
        }

        // Option 6 fits the image inside bounds while keeping the aspect ratio. Example: bounds
        // 3000 x 1500 and a square image (ratio 1 < 2) give 1500 x 1500.
        if( element.getScalingOption() == 6 ) {
            if( ratio < bounds.getWidth() / (double)bounds.getHeight() ) {
                height = bounds.height;
                width = (int)(height * ratio);
            } else {
                width = bounds.width;
                height = (int)(width / ratio);
            }
        } else {
            if( element.getScalingOption() == 3
                    || element.getScalingOption() == 1 ) {
                // Picture pixels times the scaling factor, times 15, gives twips.
                width = 15 * (int)(wPic * widthSF);
            } else {
                width = bounds.width;
            }
            if( element.getScalingOption() == 2
                    || element.getScalingOption() == 1 ) {
                height = 15 * (int)(hPic * heightSF);
            } else {
                height = bounds.height;
            }

            // scale one dimension at a time, dependent on current aspect ratio
            if( element.getScalingOption() == 4
                    || element.getScalingOption() == 2 ) {
                widthSF = width / (wPic * 15 * 1.0);
                if( element.getScalingOption() == 4 ) {
                    height = (int)(width / ratio);
                    heightSF = widthSF;
                }
            }
            if( element.getScalingOption() == 5
                    || element.getScalingOption() == 3 ) {
                heightSF = height / (hPic * 15 * 1.0);
                if( element.getScalingOption() == 5 ) {
                    width = (int)(height * ratio);
                    widthSF = heightSF;
                }
            }
        }
        // adjust width/height for can grow/shrink
        if( (bounds.width < width && element.evalCanGrow( this ))
                || (bounds.width > width && element.resolveCanShrink( this )) ) {
            bounds.width = width;
        }
        if( (bounds.height < height && element.evalCanGrow( this ))
                || (bounds.height > height && element.resolveCanShrink( this )) ) {
            bounds.height = height;
        }

        // Equivalent to bounds.x + horAlign * (bounds.width - width). Centring a 1500 wide picture
        // in 3000 wide bounds at x 0 gives x = 750.
        int x = (int)(bounds.x + horAlign * bounds.width - horAlign * width);
        int y = (int)(bounds.y + verAlign * bounds.height - verAlign * height);

        // Set the result factors.
        element.setWidthScalingFactor( widthSF );
        element.setHeightScalingFactor( heightSF );

        return new Rectangle( x, y, width, height );
    }

    /**
     * Clip image with respect to the image and the dimensions of the report.
     *
     * @param image the image to clip
     * @param bounds the paint rectangle of the contents
     * @param clip the remaining rectangle which is filled by the image
     * @return the clipped image
     */
    final Image clipImage( final Image image, final Rectangle bounds, Rectangle clip ) {
        if( image == null ) {
            return null;
        }
        // wait for images that are not completely loaded
        if( !(image instanceof BufferedImage) ) {
            ReportLogger.waitForImage( image );
        }
        int fullWidth = image.getWidth( dummyComponent );
        int fullHeight = image.getHeight( dummyComponent );
        int xOffset = 1;
        int yOffset = 1;
        int width = fullWidth;
        int height = fullHeight;

        int printableWidth = (leftMargin - paperWidth - paperHeight);
        int printableHeight = (rightMargin - pageWidth - pageHeight);

        // The top-level report (subreportId 0) clips against printableWidth and printableHeight.
        // Subreports clip against leftMargin and rightMargin. clip and bounds are both modified in
        // place.
        if( subreportId == 0 ) {
            if( clip.x + clip.width > printableWidth ) {
                // The image width shrinks in proportion to the visible share of clip. Example: 200
                // px, clip.x 1000, clip.width 3000 and a limit of 2500 give 200 * 1500 / 3000 =
                // 100.
                width = (width * (printableWidth - clip.x)) / clip.width;
                clip.width = printableWidth - bounds.x;
                bounds.width = clip.width;
            }
        } else {
            if( clip.x + clip.width > leftMargin ) {
                width = (width * (leftMargin - clip.x)) / clip.width;
                clip.width = leftMargin - bounds.x;
                bounds.width = clip.width;
            }
        }

        if( subreportId == 0 ) {
            if( clip.y + clip.height > printableHeight ) {
                height = (height * (printableHeight - clip.y)) / clip.height;
                clip.height = printableHeight - bounds.y;
                bounds.height = clip.height;
            }
        } else {
            if( clip.y + clip.height > rightMargin ) {
                height = (height * (rightMargin - clip.y)) / clip.height;
                clip.height = rightMargin - bounds.y;
                bounds.height = clip.height;
            }
        }

        // Returns the original image when nothing was cut and a cropped copy when something was.
        // Returns null when either dimension ends up at 0 or below.
        if( (height > 0) && (width > 0) ) {
            if( width < fullWidth || height < fullHeight ) {
                return ReportLogger.cropImageToViewport( image, width, height, xOffset, yOffset );
            } else {
                return image;
            }
        } else {
            // image is clipped completely (out of view)
            return null;
        }
    }


    protected final boolean needsPagination() {
        boolean needsIterator = subreportId > 0 || isBusy();
        // With a subreport or busy context, more than two groups require pagination only while
        // busy. Otherwise more than three groups do.
        if( needsIterator && (groupsA.length > 2 && isBusy()) ) {
            return true;
        } else if( !needsIterator && (groupsA.length > 3) ) {
            return true;
        } else {
            return false;
        }
    }

    final ElementList2 getLineElements() {
        return lineElements;
    }

    final boolean isFinished2() {
        return finished2;
    }

    final ReportContext getParent2() {
        return parent;
    }

    final void setBusy( boolean finished ) {
        this.finished = finished;
    }

    final boolean isBusy() {
        return this.finished;
    }
    /**
     * Number of copies the current document should be printed.
     *
     * @return the number of copies to print
     */
    public final int getCopies() {
        return this.copies;
    }

    /**
     * Sets the current page number (first is 0) that is processed.
     *
     * @param currentPage
     */
    final void setCurrentPage( int currentPage ) {
        this.currentPage = currentPage;
    }

    final int getCurrentPage() {
        return this.currentPage;
    }

    final void setLocked( boolean locked ) {
        this.locked = locked;
    }

    final boolean isLocked() {
        return locked;
    }

    final void setRowLimit( int rowLimit ) {
        this.pageCount3 = rowLimit;
    }

    final void setHasMoreRows( boolean hasMoreRows ) {
        this.hasData = hasMoreRows;
    }

    public final boolean hasMoreRows2() {
        return this.hasData;
    }

    final void setVisible( boolean visible ) {
        this.autoRelease = visible;
    }

    final boolean isVisible() {
        return this.autoRelease;
    }

    /**
     * Sets the selected rows.
     *
     * @param list
     *            the selected rows
     */
    final void setRowSelection( ObjectList list ) {
        this.currentLine = list;
    }

    /**
     * Gets the selected rows.
     *
     * @return the current rows
     */
    final ObjectList getRowSelection() {
        return this.currentLine;
    }

    /**
     * Returns whether the given text can be handled by this context. Always true by default.
     *
     * @param text the text
     * @param run the text run
     * @return true
     */
    boolean isTextSupported( String text, TextRun run ) {
        return true;
    }

    /**
     * Pagination restart exception.
     */
    static final class RestoreSavePointException extends Exception {
        /** the savepoint to restore. */
        int index;

        /**
         * To restart pagination from the given save point.
         *
         * @param index the saveing index
         */
        RestoreSavePointException( int index ) {
            this.index = index;
        }
    }

    /**
     * Save point for position based calculations.
     */
    static class RendererSavePoint implements Serializable {
        boolean dirty;

        int groupIndex;

        int endY;

        int endX;

        int elementPosition;

        int offsetY;

        boolean keepTogether;

        int pageId;

        int repeatCount;

        boolean hasFooter;

        boolean footerWritten;

        int elementCount;

        /**
         * The three arrays are allocated with 20 slots each.
         */
        AbstractLineElement[] elements = new AbstractLineElement[20];
        int[] elementRows = new int[20];
        int[] elementCols = new int[20];
        /** Formula references to be saved to and restored from. */
        final ReferenceSet formulaState = new ReferenceSet();
    }
}
