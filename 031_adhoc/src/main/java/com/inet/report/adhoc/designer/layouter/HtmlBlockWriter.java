package com.inet.report.adhoc.designer.layouter;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.report.adhoc.designer.RenderedElement;
import com.inet.report.adhoc.designer.RenderedElementStyle;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlFontMapper;
import com.inet.report.renderer.html.HtmlUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes the HTML of a single text box into a {@link MemoryStream} and collects the style classes it uses.
 */
class HtmlBlockWriter
{

    /**
     * Extra line height multiplier (20%) for proportional line spacing.
     */
    private static final double LINE_HEIGHT_MULTIPLIER = 1.2;

    /** No line spacing set */
    private static final int DEFAULT_LINE_SPACING_TYPE = 0;

    /** Proportional line spacing (e.g. 1.5 lines) */
    private static final int PROPORTIONAL_LINE_SPACING_TYPE = 1;

    /** Absolute line spacing */
    private static final int ABSOLUTE_LINE_SPACING_TYPE = 2;

    private static final double SINGLE_LINE_EPS = 0.05;

    @Nonnull
    private final MemoryStream buffer;

    @Nonnull
    private final String elementKey;

    @Nullable
    private final String hyperlink;

    private final int rotation;

    private final int verticalMode;

    private final int contentWidth;

    private final int contentHeight;

    private final int width;

    private final int height;

    private final boolean rotated;

    private final int startLength;

    private boolean listItemOpen = false;

    private Integer alignment = null;

    private FontStyleKey currentFont = null;

    private TextDecorationStyle currentStyle = null;

    private boolean leadingSkipped = false;

    private int pendingBreaks = 0;

    private int lastLineSpacingType = DEFAULT_LINE_SPACING_TYPE;

    private int lastLineSpacingTwips;

    private double lastLineSpacingFactor;

    private int lineSpacingType;

    private int lineSpacingTwips;

    private double lineSpacingFactor;

    private Map<RotatedBoxKey, String> classCache = new HashMap<>();

    private int classCounter = 0;

    @Nonnull
    private final List<@Nonnull RenderedElement> renderedElements = new ArrayList<>();

    @Nonnull
    private final Set<@Nonnull RenderedElementStyle> styles = new LinkedHashSet<>();

    /**
     * Constructor
     */
    private HtmlBlockWriter( @Nonnull String elementKey,
                             int width,
                             int height,
                             int absX,
                             int absY,
                             boolean varSize,
                             @Nonnull Adornment border,
                             int horizontalAlign,
                             int rotation,
                             int verticalMode,
                             @Nullable String link,
                             @Nullable String toolTip,
                             boolean wordWrap )
    {
        this.buffer = new MemoryStream();
        int tw = HtmlUtils.round( border.getLineWidth() );
        int bl = HtmlUtils.getBorderWidth( tw, border.getLeftStyle() );
        int bt = HtmlUtils.getBorderWidth( tw, border.getTopStyle() );
        int br = HtmlUtils.getBorderWidth( tw, border.getRightStyle() );
        int bb = HtmlUtils.getBorderWidth( tw, border.getBottomStyle() );
        int rws = bl != 0 ? 1 : 0;
        int bws = bt != 0 ? 1 : 0;
        int ils = br != 0 ? 1 : 0;
        int ibs = bb != 0 ? 1 : 0;
        // Content size subtracts 15 twips of padding on each bordered side, plus the left or top
        // border width. Only left and top are counted.
        int contentWidth = width - ( rws * 15 + bl );
        int contentHeight = height - ( bws * 15 + bt );
        if( rotation != 0 )
        {
            // Padding is set on the adornment after it has been mapped back to the unrotated
            // orientation, so the sides match the unrotated div.
            border = HtmlUtils.getAdornmentBeforeRotation( border, rotation );
        }
        HtmlUtils.setPaddingIfNotZero( border, rws, bws, ils, ibs );

        this.elementKey = elementKey;
        this.hyperlink = link;
        this.rotation = rotation;
        this.verticalMode = verticalMode;
        Map<String, String> stylesMap = new HashMap<>();

        switch( rotation )
        {
            case 90:
            case 270:
            {
                int horBorders = HtmlUtils.twipsToPixel( bl  + br );
                int verBorders = HtmlUtils.twipsToPixel( bt  + bb );
                // The box is shifted along its diagonal by half the difference between the pixel
                // width and height, borders included, so the rotated box keeps its top-left
                // corner. For example, 200 px by 100 px gives a move of 50.
                int move = ( HtmlUtils.twipsToPixel( absX ) + horBorders - ( HtmlUtils.twipsToPixel( absY ) + verBorders ) ) / 2;
                stylesMap.put( "transform", "translate(" + move + "px," + ( -move ) + "px) rotate(" + ( rotation == 90 ? "-" : "" ) + "90deg)" );
                // For 90 and 270 degrees the outer size is swapped, because the block is laid out
                // in its unrotated orientation.
                width = absY;
                height = absX;
                break;
            }
            case 180:
                stylesMap.put( "transform", "rotate(180deg)" );
                // no break to keep width and height
            default:
                width = absX;
                height = absY;
        }

        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        this.width = width;
        this.height = height;
        int bgColor = border.getBackColor();
        if( bgColor != -1 )
        {
            stylesMap.put( "background-color", ColorUtils.convertAbgrToHtmlColor( bgColor ) );
        }
        stylesMap.put( "overflow", "hidden" );
        stylesMap.put( "word-wrap", "break-word" );
        if( !wordWrap )
        {
            // This preserves newlines and unnecessary spaces but treats whitespaces normally
            stylesMap.put( "white-space", "pre-wrap" );
        }
        switch( horizontalAlign )
        {
            case 0:
            case 1:
                break;
            case 2:
                stylesMap.put( "align-content", "center" );
                break;
            case 3:
                stylesMap.put( "align-content", "end" );
                break;
            case 4:
            default:
                break;
        }
        RenderedElementStyle style = RenderedElementStyle.forElement( stylesMap, border );
        styles.add( style );
        ElementDivWriter.writeLocDiv( buffer, elementKey, "tbox" );
        if( hyperlink != null )
        {
            buffer.writeASCII( "<a href='" );
            buffer.writeUTF8( StringFunctions.encodeXML( hyperlink ) );
            buffer.writeASCII( "' style='text-decoration:none' target='_blank'>" );
        }
        rotated = rotation == 90 || rotation == 270;
        // The outer div's height is the pre-rotation width, because after a 90 or 270 degree turn
        // the width becomes the visible height.
        if( rotated )
        {
            // turned text component has its size based on non-turned state and we need it to take space based on turned state
            // for turned html block we also add custom height that is taken after turned style resolution (using width)
            buffer.writeASCII( "<div style='height:" );
            buffer.writeIntAsString( HtmlUtils.twipsToPixel( width ) );
            buffer.writeASCII( "px'>" );
        }
        buffer.writeASCII( "<div class='" );
        buffer.writeASCII( style.getClassName() );
        if( toolTip != null )
        {
            buffer.writeASCII( "' title='" );
            buffer.writeUTF8( StringFunctions.encodeXML( toolTip ) );
        }
        buffer.writeASCII( "'>" );
        // This marks where content begins. isEmpty compares against it, so everything written
        // before it is treated as the box frame.
        startLength = buffer.size();
    }

    static @Nonnull HtmlBlockWriter create( @Nonnull String elementKey,
                                            int width,
                                            int height,
                                            int absX,
                                            int absY,
                                            boolean varSize,
                                            @Nonnull Adornment border,
                                            int horizontalAlign,
                                            int rotation,
                                            int verticalMode,
                                            @Nullable String link,
                                            @Nullable String toolTip,
                                            boolean wordWrap )
    {
        return new HtmlBlockWriter( elementKey, width, height, absX, absY, varSize, border, horizontalAlign, rotation, verticalMode,
                link, toolTip, wordWrap );
    }

    /**
     * Is used to close any unclosed HTML elements and to end the element we were writing. It should be used when we
     * finished writing element.
     */
    void finish()
    {
        // Closing happens innermost first: font, then decoration, then alignment. This mirrors the
        // order in which they were opened.
        closeFont();
        closeTextStyle();
        closeAlignment();
        // The closing tags here match, in reverse, the class div, the rotation wrapper, the link
        // and the location div opened in the constructor.
        buffer.writeASCII( "</div>" );
        if( rotated )
        {
            buffer.writeASCII( "</div>" );
        }
        if( hyperlink != null )
        {
            buffer.writeASCII( "</a>" );
        }
        buffer.writeASCII( "</div>" );
    }

    boolean isEmpty()
    {
        // This is true until anything is appended after the opening tags, including empty markup
        // such as alignment divs.
        return buffer.size() == startLength;
    }

    @Nonnull RenderedElement toRenderedElement( @Nonnull String id,
                                                int type
    )
    {
        String content = buffer.toString();
        return RenderedElement.forElement( id, elementKey, content, contentWidth, contentHeight, width, height, type );
    }

    void copyTo( @Nonnull MemoryStream result )
    {
        buffer.writeTo( result );
    }

    @Nonnull List<@Nonnull RenderedElement> getRenderedElements()
    {
        return Collections.unmodifiableList( renderedElements );
    }

    @Nonnull Set<@Nonnull RenderedElementStyle> getStyles()
    {
        return Collections.unmodifiableSet( styles );
    }

    void setLineSpacing( int twips, double factor )
    {
        lineSpacingType = classifyLineSpacing( twips, factor );
        lineSpacingTwips = twips;
        lineSpacingFactor = factor;
    }

    void appendAlignedText( String textAlignStyle, FontContext context, int verticalAlign )
    {
        // Order matters: breaks go first, then the alignment div, then decoration tags, then the
        // font tag. This nesting is what lets finish close them in reverse order.
        flushBreaks();
        applyAlignment( verticalAlign ); // verticalAlign means text align here
        applyTextStyle( context );
        applyFont( context );

        appendTextRun( textAlignStyle, context );
    }

    /**
     * Appends a single-line row with leading and trailing text pinned to the left and right edges via a flex container
     * (like {@code &lt;span style="display:flex;width:100%"&gt;}). If a width is given, a further right-aligned column
     * of that width is appended.
     *
     * @param leading left part of the row (label or {@code ""})
     * @param middle text pinned to the right edge
     * @param fillElement text of the additional right-aligned column
     * @param contentWidthTwips width of the additional column; when &gt; 0 the column is appended
     * @param font context for the text lines
     */
    void appendSpacedRow( @Nonnull String leading, @Nonnull String middle, @Nullable String fillElement, @Nonnegative int contentWidthTwips,
                          @Nonnull FontContext font )
    {
        flushBreaks();
        applyAlignment( 0 );
        applyTextStyle( font );
        applyFont( font );

        buffer.writeASCII( "<span style='display:flex;width:100%'>" );
        if( !leading.isEmpty() )
        {
            buffer.writeASCII( "<span>" );
            appendTextRun( leading, font );
            buffer.writeASCII( "</span>" );
        }
        buffer.writeASCII( "<span style='flex:1;text-align:right'>" );
        appendTextRun( middle, font );
        buffer.writeASCII( "</span>" );
        // The extra column is written only for a positive width. Its pixel width comes from the
        // twips value, and nowrap keeps it on one line.
        if( contentWidthTwips > 0 )
        {
            int rowWidthPx = HtmlUtils.twipsToPixel( contentWidthTwips );
            buffer.writeASCII( "<span style='text-align:right;width:" );
            buffer.writeIntAsString( rowWidthPx );
            buffer.writeASCII( "px;" );
            buffer.writeASCII( "white-space:nowrap;'>" );
            appendTextRun( fillElement, font );
            buffer.writeASCII( "</span>" );
        }
        buffer.writeASCII( "</span>" );
    }

    /**
     * Writes the given text into the buffer. Each character is placed into a span with given rotation if vertical mode is
     * enabled.
     *
     * @param text Text to write.
     * @param font Font of the text.
     */
    private void appendTextRun( @Nonnull String text, @Nonnull FontContext font )
    {
        switch( verticalMode )
        {
            // Any verticalMode other than 1 or 2 writes the text as a single encoded run.
            default:
                buffer.writeUTF8( StringFunctions.encodeHTML( text ) );
                break;

            case 1:
            case 2:
                FontLayout fl = font.getFontLayout();
                int diameter = fl.getAscent() + fl.getDescent() + fl.getLeading();
                int height = diameter;
                // Glyph boxes are 90% of the line height wide. For a rotated block the two sides
                // are swapped, so the box still fits after both rotations combine.
                int width = (int)( diameter * 0.9 ); // slightly reduced
                int angle = verticalMode == 2 ? -90 : 90;

                // check if text is rotated already
                if( rotation == 90 || rotation == 270 )
                {
                    int temp = height;
                    height = width;
                    width = temp;
                }
                // One CSS class is kept per distinct size and angle, so repeated glyphs share one
                // style instead of adding a style per character.
                RotatedBoxKey current = new RotatedBoxKey( width, height, angle );
                String cn = classCache.get( current );
                if( cn == null )
                {
                    Map<String, String> stylesMap = new HashMap<>();
                    stylesMap.put( "display", "inline-block" );
                    stylesMap.put( "width", HtmlUtils.twipsToPixel( width ) + "px" );
                    stylesMap.put( "height", HtmlUtils.twipsToPixel( height ) + "px" );
                    stylesMap.put( "transform", "rotate(" + angle + "deg)" );
                    stylesMap.put( "text-align", "center" );
                    RenderedElementStyle style = RenderedElementStyle.forElement( stylesMap );
                    styles.add( style );
                    cn = style.getClassName();
                    classCache.put( current, cn );
                    classCounter++;
                }
                // Each UTF-16 char gets its own span, so a surrogate pair is split across two
                // spans.
                for( int i = 0; i < text.length(); i++ )
                {
                    buffer.writeASCII( "<span class='" );
                    buffer.writeASCII( cn );
                    buffer.write( '\'' );
                    buffer.write( '>' );
                    buffer.writeUTF8( StringFunctions.encodeHTML( String.valueOf( text.charAt( i ) ) ) );
                    buffer.writeASCII( "</span>" );
                }
                break;
        }
    }

    /**
     * Appends rendered HTML stream into the current buffer.
     *
     * @param stream the HTML to append.
     */
    void appendStream( @Nonnull MemoryStream stream )
    {
        flushBreaks();

        stream.writeTo( buffer );
    }

    /**
     * Appends a data image element to the end of the buffer.
     *
     * @param image the image to write as a data image
     * @param width the width of the image
     * @param height the height of the image
     * @param alignment the text alignment
     */
    void appendImage( @Nonnull BufferedImage image, int width, int height, int alignment )
    {
        flushBreaks();
        applyAlignment( alignment );

        ImageElement.writeImage( image, null, 0, 0, HtmlUtils.twipsToPixel( width ), HtmlUtils.twipsToPixel( height ), null, null,
                buffer );
    }

    void openLink( String link, int linkColor )
    {
        flushBreaks();
        buffer.writeASCII( "<a href='" );
        buffer.writeUTF8( StringFunctions.encodeXML( link ) );

        // A color is written only when it differs from the default link color. Otherwise the
        // browser's link color applies.
        if( linkColor != HyperlinkChunk.DEFAULT_FONT_COLOR )
        {
            buffer.writeASCII( "' style='color:" );
            ColorUtils.appendHtmlColor( buffer, linkColor );
        }
        buffer.writeASCII( "' target='_blank'>" );
    }

    void restartLink()
    {
        flushBreaks();
        // This closes whatever anchor is open. The block-level hyperlink is then reopened, so the
        // closing tags written by finish still balance.
        buffer.writeASCII( "</a>" );
        if( hyperlink != null )
        {
            buffer.writeASCII( "<a href='" );
            buffer.writeUTF8( StringFunctions.encodeXML( hyperlink ) );
            buffer.writeASCII( "' style='text-decoration:none;color:inherit' target='_blank'>" );
        }
    }

    private boolean lineSpacingChanged()
    {
        if( lastLineSpacingType != lineSpacingType )
        {
            return true;
        }

        switch( lineSpacingType )
        {
            case PROPORTIONAL_LINE_SPACING_TYPE:
                return lastLineSpacingFactor != lineSpacingFactor;
            case ABSOLUTE_LINE_SPACING_TYPE:
                return lastLineSpacingTwips != lineSpacingTwips;
            default:
                return false;
        }
    }

    /**
     * Applies new horizontal alignment. If current is the same it does nothing. If there is not active alignment it
     * creates it.
     */
    private void applyAlignment( int newAlignment )
    {
        // This is evaluated before the last spacing values are overwritten below, so a spacing
        // change alone forces a new div.
        boolean lineSpacingChanged = lineSpacingChanged();
        if( alignment != null )
        {
            int current = alignment.intValue();
            if( newAlignment == current && !lineSpacingChanged )
            {
                // no change
                return;
            }

            // Any line-height div was opened even for alignments 0 and 1, so it must be closed
            // whatever the alignment value was. Otherwise the close depends on whether an
            // alignment div was written.
            if( lastLineSpacingType != DEFAULT_LINE_SPACING_TYPE )
            {
                // the previous div carries a line-height style, close it
                buffer.writeASCII( "</div>" );
            }
            else
            {
                switch( current )
                {
                    case 2:
                    case 3:
                    case 4:
                        // close previous alignment div tag
                        buffer.writeASCII( "</div>" );
                        break;
                    case 0:
                    case 1:
                    default:
                        // no div was written so we do not close anything
                        break;
                }
            }
        }
        // The last spacing values are recorded even when no div is written. lineSpacingChanged
        // compares against these recorded values.
        alignment = newAlignment;
        lastLineSpacingType = lineSpacingType;
        lastLineSpacingTwips = lineSpacingTwips;
        lastLineSpacingFactor = lineSpacingFactor;

        String textAlignStyle = "";
        if( newAlignment == 2 )
        {
            textAlignStyle = "text-align: center";
        }
        else if( newAlignment == 3 )
        {
            textAlignStyle = "text-align: right";
        }
        else if( newAlignment == 4 )
        {
            textAlignStyle = "text-align: justify";
        }

        // No div is opened in this case. The closing logic above and closeAlignment rely on this:
        // with default spacing, alignments 0 and 1 leave nothing to close.
        if( lineSpacingType == DEFAULT_LINE_SPACING_TYPE && textAlignStyle.isEmpty() )
        {
            // Default alignment and no line spacing, so no need for additional div tag
            return;
        }

        // Write new line-height style and/or horizontal alignment style
        buffer.writeASCII( "<div style='" );
        buffer.writeASCII( textAlignStyle );
        if( lineSpacingType != DEFAULT_LINE_SPACING_TYPE )
        {
            if( !textAlignStyle.isEmpty() )
            {
                // If both text-align and line-height are defined, add semicolon to separate them
                buffer.write( ';' );
            }
            if( lineSpacingType == ABSOLUTE_LINE_SPACING_TYPE )
            {
                // Integer division runs before Math.round, so the pixel value is truncated, not
                // rounded: 29 twips give 1 px. The 15 assumes 15 twips per pixel, the same figure
                // used for the padding above.
                int lineSpacingPx = Math.round( lineSpacingTwips / 15 );
                buffer.writeASCII( "line-height:" );
                buffer.writeIntAsString( lineSpacingPx );
                buffer.writeASCII( "px" );
            }
            else if( lineSpacingType == PROPORTIONAL_LINE_SPACING_TYPE )
            {
                double factor = lineSpacingFactor;
                // Only factors that round to a whole number other than 1 are scaled. A factor of
                // 2.0 is written as 2.4, while 1.4 rounds to 1 and is written unchanged as 1.4.
                if( Math.round( factor ) != 1 )
                {
                    factor = lineSpacingFactor * LINE_HEIGHT_MULTIPLIER;
                }
                buffer.writeASCII( "line-height:" );
                buffer.writeDoubleAsString( factor, 3 );
            }
        }
        buffer.writeASCII( "'>" );
    }

    /**
     * Closes any active alignment.
     */
    private void closeAlignment()
    {
        if( alignment == null )
        {
            // no active alignment - no need to close anything
            return;
        }
        // A line-height div opened under alignment 0 or 1 is closed here as well.
        switch( alignment.intValue() )
        {
            case 0:
            case 1:
                if( lastLineSpacingType == DEFAULT_LINE_SPACING_TYPE )
                {
                    // no div alignment was created
                    alignment = null;
                    return;
                }
                break;
            default:
                break;
        }
        buffer.writeASCII( "</div>" );
        alignment = null;
    }

    private void applyFont( FontContext font )
    {
        // The font key compares color, mapped face name and size. An identical key keeps the open
        // font tag instead of reopening it.
        FontStyleKey style = new FontStyleKey( font );
        if( currentFont != null )
        {
            if( currentFont.equals( style ) )
            {
                // current font is the same so we continue with this one
                return;
            }
            // close current
            currentFont.writeCloseTag( buffer );
        }
        // open new font
        style.writeOpenTag( buffer );
        currentFont = style;
    }

    private void closeFont()
    {
        if( currentFont == null )
        {
            // we do not have any active font that should be closed
            return;
        }
        currentFont.writeCloseTag( buffer );
        currentFont = null; // release old font
    }

    private void applyTextStyle( FontContext font )
    {
        TextDecorationStyle style = new TextDecorationStyle( font );
        if( currentStyle != null )
        {
            if( currentStyle.equals( style ) )
            {
                // current style is the same so we continue with this one
                return;
            }
            // close current style
            currentStyle.writeCloseTags( buffer );
        }
        // open new style
        style.writeOpenTags( buffer );
        currentStyle = style;
    }

    private void closeTextStyle()
    {
        if( currentStyle == null )
        {
            // no active text decoration
            return;
        }
        currentStyle.writeCloseTags( buffer );
        currentStyle = null; // release old style
    }

    void appendText( @Nonnull String text, @Nonnull FontContext context )
    {
        // Only the first text or break call on an empty block is skipped, and only once. Its
        // content is discarded whatever it holds, and later calls are written normally.
        if( !leadingSkipped && isEmpty() )
        {
            leadingSkipped = true;
            // skip whitespaces at the beginning
            return;
        }

        flushBreaks();
        appendTextRun( text, context );
    }

    void appendBreak( boolean minor )
    {
        if( !leadingSkipped && isEmpty() )
        {
            leadingSkipped = true;
            // skip whitespaces at the beginning
            return;
        }

        // Minor breaks are counted, not written, so a run of them can be dropped or trimmed when a
        // list item closes.
        if( minor )
        {
            // block breaks until next text chunk appears
            pendingBreaks++;
        }
        else
        {
            flushBreaks();
            buffer.writeASCII( "<br>" );
        }
    }

    /**
     * Writes a simple indentation in HTML.
     */
    void appendIndent()
    {
        flushBreaks();

        // eight non-breaking spaces
        buffer.writeUTF8( "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" );
    }

    /**
     * Starts a new list.
     *
     * @param listStyle list type
     * @param level the alignment to apply before the list
     */
    void openList( ListStyleType listStyle, int level )
    {
        // first close eventual previous list item
        closePendingItem();

        // close eventual font
        closeFont();

        applyAlignment( level );

        switch( listStyle )
        {
            case SQUARE:
            case CIRCLE:
                buffer.writeASCII( "<ul type='" );
                buffer.writeASCII( listStyle.getCssType() );
                buffer.writeASCII( "'>" );
                break;

            case NUMERIC:
            case U_ROMAN:
            case L_ROMAN:
            case U_ALPHA:
            case L_ALPHA:
                buffer.writeASCII( "<ol type='" );
                buffer.writeASCII( listStyle.getCssType() );
                buffer.writeASCII( "'>" );
                break;

            default:
                buffer.writeASCII( "<ul>" );
                break;
        }
    }

    /**
     * Writes a starting tag of a list item (li). Closes a previously open item first.
     *
     * @param index value of the item for numbered lists
     * @param style list type of the item, or null for no marker
     * @param alignment the paragraph's alignment
     */
    void openListItem( int index, @Nullable ListStyleType style, int alignment )
    {
        // close previous item if needed
        closePendingItem();

        applyAlignment( alignment );

        if( style == null )
        {
            // no list marker
            buffer.writeASCII( "<li style='list-style-type:none'>" );
        }
        else
        {
            switch( style )
            {
                case SQUARE:
                case CIRCLE:
                    buffer.writeASCII( "<li type='" );
                    buffer.writeASCII( style.getCssType() );
                    buffer.writeASCII( "'>" );
                    break;
                case NUMERIC:
                case U_ROMAN:
                case L_ROMAN:
                case U_ALPHA:
                case L_ALPHA:
                    buffer.writeASCII( "<li type='" );
                    buffer.writeASCII( style.getCssType() );
                    buffer.writeASCII( "' value='" );
                    buffer.writeIntAsString( index );
                    buffer.writeASCII( "'>" );
                    break;
                default:
                    buffer.writeASCII( "<li>" );
                    break;
            }
        }
        listItemOpen = true;
    }

    /**
     * Closes the list and write ending tag.
     *
     * @param listStyle value of {@link ListStyleType} enum
     * @param level the level of the list
     */
    void closeList( @Nonnull ListStyleType listStyle, int level )
    {
        // close any eventual list item
        closePendingItem();

        // A negative count makes flushBreaks write nothing and suppresses a minor break that has
        // already started counting from -1. It still resets to 0 at the next flush.
        if( level >= 2 )
        {
            // block breaks
            pendingBreaks = -1;
        }

        // write end tag of a list
        if( listStyle.isNumbered() )
        {
            buffer.writeASCII( "</ol>" );
        }
        else
        {
            buffer.writeASCII( "</ul>" );
        }
    }

    private void closePendingItem()
    {
        // we need to close alignment div if active
        closeAlignment();

        if( listItemOpen )
        {
            // One of the pending minor breaks is dropped, because closing the li already ends the
            // line. Three pending breaks therefore write two br tags before the closing li.
            if( pendingBreaks > 0 )
            {
                // add breaks at the end
                pendingBreaks--;
                flushBreaks();
            }
            buffer.writeASCII( "</li>" );
            listItemOpen = false;
        }
        // Pending breaks never carry over from one list item to the next, or out of a list.
        pendingBreaks = 0;
    }

    private void flushBreaks()
    {
        for( int b = 0; b < pendingBreaks; b++ )
        {
            buffer.writeASCII( "<br>" );
        }
        pendingBreaks = 0;
    }

    private static class RotatedBoxKey
    {
        private int width;

        private int height;

        private int rotationDegrees;

        RotatedBoxKey( int width, int height, int rotation )
        {
            super();
            this.width = width;
            this.height = height;
            this.rotationDegrees = rotation;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash( rotationDegrees, height, width );
        }

        @Override
        public boolean equals( @Nullable Object obj )
        {
            if( this == obj )
                return true;
            if( obj == null )
                return false;
            if( getClass() != obj.getClass() )
                return false;
            RotatedBoxKey other = (RotatedBoxKey)obj;
            return rotationDegrees == other.rotationDegrees && height == other.height && width == other.width;
        }
    }

    /**
     * Helper class for storing current open font style.
     */
    private static class FontStyleKey
    {
        private final int color;

        private final int sizeTwips;

        private final String name;

        /**
         * Constructor. Fills attributes according to given FontContext.
         */
        FontStyleKey( FontContext fontContext )
        {
            this.color = fontContext.getColor();
            this.name = HtmlFontMapper.getMappingFontName( fontContext.getFontLayout().getName() );
            this.sizeTwips = fontContext.getFontLayout().getSizeTwips();
        }

        /**
         * Writes <code>font</code> open tag.
         */
        void writeOpenTag( MemoryStream to )
        {
            to.writeASCII( "<font color='" );
            ColorUtils.appendHtmlColor( to, color );
            to.writeASCII( "' face='" );
            to.writeUTF8( StringFunctions.encodeXML( name ) );
            to.writeASCII( "' style='font-size: " );
            // Twips are converted to points at 20 twips per point. For example, 240 twips gives 12
            // pt.
            to.writeDoubleAsString( sizeTwips / 20.0, 3 );
            to.writeASCII( "pt'>" );
        }

        /**
         * Writes <code>font</code> end tag.
         */
        void writeCloseTag( MemoryStream to )
        {
            to.writeASCII( "</font>" );
        }

        @Override
        public int hashCode()
        {
            return Objects.hash( color, name, sizeTwips );
        }

        @Override
        public boolean equals( @Nullable Object obj )
        {
            if( this == obj )
                return true;
            if( obj == null )
                return false;
            if( getClass() != obj.getClass() )
                return false;
            FontStyleKey other = (FontStyleKey)obj;
            return color == other.color && Objects.equals( name, other.name ) && sizeTwips == other.sizeTwips;
        }
    }

    private static class TextDecorationStyle
    {

        private final boolean bold;

        private final boolean underline;

        private final boolean italic;

        private final boolean strikethrough;

        TextDecorationStyle( FontContext font )
        {
            this.bold = font.isBold();
            this.italic = font.isItalic();
            this.strikethrough = font.isStrikethrough();
            this.underline = font.isUnderline();
        }

        void writeOpenTags( MemoryStream to )
        {
            if( bold )
            {
                to.writeASCII( "<b>" );
            }
            if( italic )
            {
                to.writeASCII( "<i>" );
            }
            if( strikethrough )
            {
                to.writeASCII( "<s>" );
            }
            if( underline )
            {
                to.writeASCII( "<u>" );
            }
        }

        /**
         * Tags close in the reverse of their opening order so the nesting stays well-formed.
         */
        void writeCloseTags( MemoryStream to )
        {
            if( underline )
            {
                to.writeASCII( "</u>" );
            }
            if( strikethrough )
            {
                to.writeASCII( "</s>" );
            }
            if( italic )
            {
                to.writeASCII( "</i>" );
            }
            if( bold )
            {
                to.writeASCII( "</b>" );
            }
        }

        @Override
        public int hashCode()
        {
            return Objects.hash( bold, italic, strikethrough, underline );
        }

        @Override
        public boolean equals( @Nullable Object obj )
        {
            if( this == obj )
                return true;
            if( obj == null )
                return false;
            if( getClass() != obj.getClass() )
                return false;
            TextDecorationStyle other = (TextDecorationStyle)obj;
            return bold == other.bold && italic == other.italic && strikethrough == other.strikethrough && underline == other.underline;
        }
    }

    /**
     * Classifies a line spacing value into one of: default, proportional or absolute. A 'twips' value of
     * {@link Integer#MIN_VALUE} means no absolute spacing is set; then the spacing is proportional if the factor
     * differs noticeably from 1.
     *
     * @param twips the spacing in twips.
     * @param factor the spacing factor proportional to the line's default spacing.
     * @return the line spacing type.
     */
    private static int classifyLineSpacing( int twips, double factor )
    {
        int lineSpacingType = DEFAULT_LINE_SPACING_TYPE;
        // Integer.MIN_VALUE means no absolute value is set. Any other twips value, including 0 or
        // a negative number, counts as absolute spacing.
        if( twips == Integer.MIN_VALUE )
        {
            // Factors within 0.05 of 1, from 0.95 to 1.05, count as single spacing and produce no
            // line-height style.
            if( Math.abs( factor - 1 ) > SINGLE_LINE_EPS )
            {
                lineSpacingType = PROPORTIONAL_LINE_SPACING_TYPE;
            }
        }
        else
        {
            lineSpacingType = ABSOLUTE_LINE_SPACING_TYPE;
        }
        return lineSpacingType;
    }
}
