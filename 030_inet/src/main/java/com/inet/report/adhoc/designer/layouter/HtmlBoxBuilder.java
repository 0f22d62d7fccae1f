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
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the HTML div for a rendered box/textbox element.
 */
public class HtmlBoxBuilder
{

    /**
     * Maps the line spacing input to a mode: 0 = single, 1 = relative factor, 2 = absolute twips.
     * Integer.MIN_VALUE for the twips marks automatic spacing, which only becomes relative when
     * the factor differs from 1 by more than 0.05. For example, 1.03 stays single and 1.5 becomes
     * relative.
     */
    private static int computeLineSpacingMode( int lineSpacingTwips, double autoSpacingLineFactor )
    {
        int lineSpacingMode = 0;
        if( lineSpacingTwips == Integer.MIN_VALUE )
        {
            // The 0.05 tolerance keeps factors that are almost 1 from emitting a line-height style
            // and reopening the aligned div.
            if( Math.abs( autoSpacingLineFactor - 1 ) > 0.05 )
                lineSpacingMode = 1;
        }
        else
        {
            // Any real twips value wins over the factor, even when the factor is not 1.
            lineSpacingMode = 2;
        }
        return lineSpacingMode;
    }

    @Nonnull
    private final MemoryStream output = new MemoryStream();

    @Nonnull
    private final String elementId;

    @Nullable
    private final String hyperlink;

    private final int rotation;

    private final int rotationMode;

    private final boolean rotated;

    private final int startPosition;

    private boolean listItemOpen = false;

    private Integer openAlignment = null;

    private FontTag currentFontTag = null;

    private FontEffectTag currentFontEffect = null;

    private boolean leadingBlankSkipped = false;

    /**
     *  0 = single (no special line-height)
     *  1 = relative
     *  2 = absolute
     */
    private int openLineSpacingMode = 0;
    private int openLineSpacingTwips;
    private double openLineSpacingFactor;
    /**
     *  0 = single (no special line-height)
     *  1 = relative
     *  2 = absolute
     */
    private int lineSpacingMode;
    private int lineSpacingTwips;
    private double lineSpacingFactor;

    private Map<RotatedSizeKey, String> classCache = new HashMap<>();

    private int classCounter = 0;

    @Nonnull
    private final List<RenderedElement> renderedElements = new ArrayList<>();

    @Nonnull
    private final List<RenderedElementStyle> elementStyles = new ArrayList<>();

    /**
     * Writes the opening markup of the box at once: container, optional element hyperlink,
     * optional rotation wrapper and the element div. The finish() method must close them in
     * reverse order.
     */
    private HtmlBoxBuilder( @Nonnull String elementId, int clientX, int clientY, int clientWidth, int clientHeight, boolean growHeight, @Nonnull Adornment border, int alignment, int rotationAngleInDegrees, int rotationMode, @Nullable String hyperlink,
                           @Nullable String tooltip, boolean wrapClientText, boolean isWeb )
    {
        // divide the client area to border, padding and content
        final int lineWidth = HtmlUtils.round( border.getLineWidth() );
        final int borderLeftWidth = HtmlUtils.getBorderWidth( lineWidth, border.getLeftStyle() );
        final int borderTopWidth = HtmlUtils.getBorderWidth( lineWidth, border.getTopStyle() );
        final int borderRightWidth = HtmlUtils.getBorderWidth( lineWidth, border.getRightStyle() );
        final int borderBottomWidth = HtmlUtils.getBorderWidth( lineWidth, border.getBottomStyle() );
        // A one-pixel padding is added on each side that has a border, so the content does not
        // touch the border line.
        final int paddingX = (borderLeftWidth != 0 ? 1 : 0);
        final int paddingY = (borderTopWidth != 0 ? 1 : 0);
        final int paddingRight = (borderRightWidth != 0 ? 1 : 0);
        final int paddingBottom = (borderBottomWidth != 0 ? 1 : 0);
        // The margins are moved left and up by that padding plus the border width in pixels, so
        // the border's outer edge stays at the client position.
        int marginLeft = clientX - (paddingX + HtmlUtils.twipsToPixel( borderLeftWidth ));
        int marginTop = clientY - (paddingY + HtmlUtils.twipsToPixel( borderTopWidth ));

        // The border is turned back by the rotation angle because the CSS transform below rotates
        // the whole div, border included.
        if( rotationAngleInDegrees != 0 )
        {
            border = HtmlUtils.getAdornmentBeforeRotation( border, rotationAngleInDegrees );
        }

        // add paddings that emulates shifted content
        HtmlUtils.setPaddingIfNotZero( border, paddingX, paddingY, paddingRight, paddingBottom );

        this.elementId = elementId;
        this.hyperlink = hyperlink;
        this.rotation = rotationAngleInDegrees;
        this.rotationMode = rotationMode;

        Map<String, String> styles = new HashMap<>();
        int width = clientWidth;
        int height = clientHeight;
        // move div with rotated text properly inside
        switch( rotationAngleInDegrees )
        {
            // For quarter turns the div is laid out with width and height swapped and then
            // rotated. The translate recentres it, since rotate turns around the centre. For
            // example, a 200 by 100 box without borders gives (200 - 100) / 2 = 50, so
            // translate(50px,-50px).
            case 90:
            case 270:
                final int correction = (clientWidth + HtmlUtils.twipsToPixel( borderLeftWidth + borderRightWidth )
                        - (clientHeight + HtmlUtils.twipsToPixel( borderTopWidth + borderBottomWidth ))) / 2;
                // A 90 degree angle rotates by -90deg in CSS and 270 by 90deg, so the text
                // direction matches the element's angle.
                styles.put( "transform", "translate(" + correction + "px," + (-correction) + "px) rotate(" + (rotationAngleInDegrees == 90 ? "-" : "") + "90deg)" );
                final int aux = height;
                height = width;
                width = aux;
                break;
            case 180:
                styles.put( "transform", "rotate(180deg)" );
                break;
            default:
                break;
        }
        int color = border.getBackColor();
        // -1 means no background colour, so no style is written.
        if( color != -1 )
            styles.put( "background-color", ColorUtils.convertAbgrToHtmlColor( color ) );
        styles.put( "margin-left", marginLeft + "px" );
        styles.put( "width", width + "px" );
        // A growing element gets only a minimum height, so longer content can extend it. Otherwise
        // the height is fixed and overflow is hidden.
        if( growHeight )
            styles.put( "min-height", height + "px" );
        else
            styles.put( "height", height + "px" );
        styles.put( "overflow", "hidden" );
        styles.put( "word-wrap", "break-word" );
        if( !isWeb )
            styles.put( "white-space", "pre-wrap" ); // preserve white space

        // Vertical alignment uses align-content on the block. Any value other than 2 or 3 keeps
        // the default top alignment.
        switch( alignment )
        {
            case 2: // centered
                styles.put( "align-content", "center" );
                break;
            case 3: // bottom
                styles.put( "align-content", "end" );
                break;
        }

        RenderedElementStyle style = RenderedElementStyle.forElement( elementId, styles, border );
        elementStyles.add( style );

        // render surrounding container element inside which wrapper is moved
        ContainerLayout.openContainer( output, elementId, marginTop, "tbox" );

        if( this.hyperlink != null )
        {
            output.writeASCII( "<a href='" );
            output.writeUTF8( StringFunctions.encodeXML( this.hyperlink ) );
            output.writeASCII( "' style='text-decoration:none' target='_blank'>" );
        }

        // This is true only when wrapping is requested for a quarter turn. The extra div gets the
        // unrotated width as its height, so the flow reserves the space the rotated box covers.
        // The finish() method closes it only when this is true.
        this.rotated = wrapClientText && (rotationAngleInDegrees == 90 || rotationAngleInDegrees == 270);
        if( this.rotated )
        {
            output.writeASCII( "<div style='height:" );
            output.writeIntAsString( width );
            output.writeASCII( "px'>" );
        }

        // element itself
        output.writeASCII( "<div class='" );
        output.writeASCII( style.getClassName() );
        if( tooltip != null )
        {
            output.writeASCII( "' title='" );
            output.writeUTF8( StringFunctions.encodeXML( tooltip ) );
        }
        output.writeASCII( "'>" );

        // Everything written after this offset is content. The isEmpty() method and the
        // leading-blank skip compare against it.
        this.startPosition = output.size(); // the element content starts after this position
    }

    /**
     * Creates a new instance that creates single element from border and produces content inside the element.
     *
     * @param elementId element identifier
     * @param clientX horizontal position of the element relative to the parent
     * @param clientY vertical position of the element relative to the parent
     * @param clientWidth the element size
     * @param clientHeight the element size (minimal if growHeight)
     * @param growHeight true if stretch height
     * @param border padding and border
     * @param alignment vertical alignment of the text (2 = centered, 3 = bottom)
     * @param rotationAngleInDegrees rotation angle in degrees
     * @param rotationMode rotation mode of the characters (1 = vertical, 2 = antivertical)
     * @param hyperlink the hyperlink
     * @param tooltip the tooltip
     * @param wrapClientText true to wrap rotated text in a div with the height of its width
     * @param isWeb false to preserve white space
     * @return the builder
     */
    public static @Nonnull HtmlBoxBuilder create(@Nonnull String elementId, int clientX, int clientY, int clientWidth, int clientHeight, boolean growHeight, @Nonnull Adornment border, int alignment, int rotationAngleInDegrees, int rotationMode, @Nullable String hyperlink,
                                                 @Nullable String tooltip, boolean wrapClientText, boolean isWeb )
    {
        return new HtmlBoxBuilder( elementId, clientX, clientY, clientWidth, clientHeight, growHeight, border, alignment, rotationAngleInDegrees, rotationMode, hyperlink, tooltip, wrapClientText, isWeb );
    }

    /**
     * Must be called to finish a box.
     */
    public void finish()
    {
        // Close order mirrors the open order: font inside effects, effects inside the aligned div,
        // then the element, the rotation wrapper, the hyperlink and the container element.
        closeFont();
        closeFontEffect();
        closeAlignedDiv();
        output.writeASCII( "</div>" ); // close text div inside the element
        if( rotated )
        {
            output.writeASCII( "</div>" );
        }
        if( hyperlink != null )
            output.writeASCII( "</a>" );
        output.writeASCII( "</div>" ); // close element div
    }

    /**
     * Returns if the box has no content yet.
     *
     * @return true if the box is completely empty
     */
    public boolean isEmpty()
    {
        // This is true until any content, even markup from an aligned div or a font tag, has been
        // written after the opening tags.
        return output.size() == startPosition;
    }

    /**
     * Converts this box to a {@link RenderedElement}.
     *
     * @param name of the element. The name is used to identify the element in the browser and must be unique within the page set.
     * @param continuedOnNextPage Indicate that the rendered element is continued on the next page.
     * @return a new created {@link RenderedElement}
     */
    @SuppressWarnings("hiding")
    public @Nonnull RenderedElement toRenderedElement( @Nonnull String name, boolean continuedOnNextPage )
    {
        // Contains the whole markup including the opening tags, so finish() should be called first
        // or the HTML stays unclosed.
        String text = output.toString();
        return RenderedElement.forElement( name, elementId, text, continuedOnNextPage );
    }

    /**
     * Writes this object to the given output.
     *
     * @param stream a {@link MemoryStream}
     */
    public void writeContentTo( @Nonnull MemoryStream stream )
    {
        output.writeTo( stream );
    }

    /**
     * Returns the {@link RenderedElement}s that where build with this object.
     *
     * @return a immutable list of {@link RenderedElement}
     */
    public @Nonnull List<RenderedElement> getRenderedElements()
    {
        return Collections.unmodifiableList( renderedElements );
    }

    /**
     * Returns the {@link RenderedElementStyle}s that where build with this object.
     *
     * @return a immutable list of {@link RenderedElementStyle}
     */
    public @Nonnull List<RenderedElementStyle> getElementStyles()
    {
        return Collections.unmodifiableList( elementStyles );
    }

    public void setLineSpacing( int lineSpacingTwips, double autoSpacingLineFactor )
    {
        // The values only take effect at the next openAlignedDiv(), which compares them with the
        // spacing of the currently open div.
        this.lineSpacingMode = computeLineSpacingMode( lineSpacingTwips, autoSpacingLineFactor );

        this.lineSpacingTwips = lineSpacingTwips;
        this.lineSpacingFactor = autoSpacingLineFactor;
    }

    public void appendAligned( String text, FontContext font, int alignment )
    {
        // The aligned div is opened before the effects and the font so that they nest inside it.
        // The effects are applied before the font, so the font tag is innermost and is closed
        // first.
        openAlignedDiv( alignment );
        applyFontEffect( font );
        applyFont( font );

        writeText( text, font );
    }

    /**
     * For vertical or antivertical character rotation, each character goes in its own inline-block
     * span rotated by 90 or -90 degrees. Other modes write the text encoded as one run.
     */
    private void writeText( @Nonnull String text, @Nonnull FontContext font )
    {
        switch( rotationMode )
        {
            case 1: // vertical rotation
            case 2: // antivertical rotation
                FontLayout fl = font.getFontLayout();
                int charHeight = fl.getAscent() + fl.getDescent() + fl.getLeading();
                int charWidth = charHeight;
                // The cell width is 90% of the line height. For example, a 200-twip line gives a
                // 180-twip cell.
                charWidth = (int)(charWidth * 0.9);
                final int angle = rotationMode == 2 ? -90 : 90;

                // each character is wrapped in a cell with correct size for rotation
                if( rotation == 90 || rotation == 270 )
                {
                    final int auxWidth = charWidth;
                    charWidth = charHeight;
                    charHeight = auxWidth;
                }
                final RotatedSizeKey key = new RotatedSizeKey( charWidth, charHeight, angle );
                // One CSS class is created per distinct cell size and angle and reused.
                // classCounter keeps the generated names unique within this element.
                String clsName = classCache.get( key );
                if( clsName == null )
                {
                    // rotation class
                    Map<String, String> styles = new HashMap<>();
                    styles.put( "display", "inline-block" );
                    styles.put( "width", HtmlUtils.twipsToPixel( charWidth ) + "px" );
                    styles.put( "height", HtmlUtils.twipsToPixel( charHeight ) + "px" );
                    styles.put( "transform", "rotate(" + angle + "deg)" );
                    styles.put( "text-align", "center" );
                    RenderedElementStyle style = RenderedElementStyle.forElement( elementId + "_s" + classCounter, styles );
                    elementStyles.add( style );
                    clsName = style.getClassName();
                    classCache.put( key, clsName );
                    classCounter++;
                }

                // display each character separately
                for( int i = 0, size = text.length(); i < size; i++ )
                {
                    output.writeASCII( "<span class='" );
                    output.writeASCII( clsName );
                    output.write( '\'' );
                    output.write( '>' );
                    output.writeUTF8( StringFunctions.encodeHTML( String.valueOf( text.charAt( i ) ) ) );
                    output.writeASCII( "</span>" );
                }
                break;
            default:
                output.writeUTF8( StringFunctions.encodeHTML( text ) );
                break;
        }
    }

    public void appendContent( @Nonnull MemoryStream content )
    {
        content.writeTo( output );
    }

    public void drawImage( @Nonnull BufferedImage rendered, int x, int y, int alignment )
    {
        openAlignedDiv( alignment );
        ImageLayout.writeImage( rendered, null, HtmlUtils.twipsToPixel( x ), HtmlUtils.twipsToPixel( y ), null, null, output );
    }

    /**
     * Opens a hyperlink for the following items until {@link #splitHyperlink()} is called
     *
     * @param url URL to jump to.
     * @param color the hyperlink color or {@link HyperlinkChunk#DEFAULT_FONT_COLOR} if the default color should be used
     */
    public void openHyperlink( String url, int color )
    {
        output.writeASCII( "<a href='" );
        output.writeUTF8( StringFunctions.encodeXML( url ) );
        // The colour style is added only for a non-default colour. Otherwise the link keeps the
        // browser or inherited colour.
        if( color != HyperlinkChunk.DEFAULT_FONT_COLOR )
        {
            output.writeASCII( "' style='color:" );
            ColorUtils.appendHtmlColor( output, color );
        }
        output.writeASCII( "' target='_blank'>" );
    }

    /**
     * Closes the hyperlink opened by {@link #openHyperlink(String, int)} and reopens the hyperlink of the element, if there is one.
     */
    public void splitHyperlink()
    {
        // Closes the inner link and reopens the element's link, if any, with an inherited colour
        // and no underline, so the following text looks as it did before.
        output.writeASCII( "</a>" );
        if( this.hyperlink != null )
        {
            output.writeASCII( "<a href='" );
            output.writeUTF8( StringFunctions.encodeXML( this.hyperlink ) );
            output.writeASCII( "' style='text-decoration:none;color:inherit' target='_blank'>" );
        }
    }

    /**
     * @return true if the line spacing differs from the one of the open DIV
     */
    private boolean lineSpacingChanged()
    {
        // A mode change always counts. Within a mode only the value that the mode uses is
        // compared.
        if( openLineSpacingMode != lineSpacingMode )
            return true;
        switch( lineSpacingMode )
        {
            case 1:
                return openLineSpacingFactor != lineSpacingFactor;
            case 2:
                return openLineSpacingTwips != lineSpacingTwips;
            default:
                return false;
        }
    }

    /**
     * Creates the start of a DIV with a text alignment and custom spacing.
     *
     * @param alignment the text alignment: 2 = centered, 3 = right, 4 = justified, other = left
     */
    private void openAlignedDiv( int alignment )
    {
        boolean lineSpacingChanged = lineSpacingChanged();
        if( openAlignment != null )
        {
            // The open div is kept when both the alignment and the spacing match, so consecutive
            // runs share one div.
            if( alignment == openAlignment && !lineSpacingChanged )
                return;
            closeFont();
            closeFontEffect();
            // With single spacing, a div was written only for alignments 2, 3 and 4. Left
            // alignment wrote none, so there is none to close.
            if( openLineSpacingMode == 0 )
            {
                switch( openAlignment )
                {
                    case 2:
                    case 3:
                    case 4:
                        output.writeASCII( "</div>" );
                        break;
                }
            }
            else
            {
                output.writeASCII( "</div>" );
            }
        }

        // The state is recorded even when no div is written below, so the next call knows what is
        // open.
        openAlignment = alignment;
        openLineSpacingMode = lineSpacingMode;
        openLineSpacingTwips = lineSpacingTwips;
        openLineSpacingFactor = lineSpacingFactor;

        String styles = "";
        if( alignment == 2 )
            styles = "text-align: center";
        else if( alignment == 3 )
            styles = "text-align: right";
        else if( alignment == 4 )
            styles = "text-align: justify";

        if( lineSpacingMode == 0 && styles.isEmpty() )
        {
            // align left and no line spacing => do not create a DIV
            return;
        }

        output.writeASCII( "<div style='" );
        output.writeASCII( styles );
        if( lineSpacingMode != 0 )
        {
            if( !styles.isEmpty() )
                output.write( ';' );
            if( lineSpacingMode == 2 )
            {
                // Twips are converted at 15 per pixel. For example, 300 twips gives
                // line-height:20px.
                final int lineSpacingPx = Math.round( lineSpacingTwips / 15 );
                output.writeASCII( "line-height:" );
                output.writeIntAsString( lineSpacingPx );
                output.writeASCII( "px" );
            }
            else if( lineSpacingMode == 1 )
            {
                // a relative line spacing other than 1 is scaled by 1.2
                double lineSpacing = lineSpacingFactor;
                // The scaling applies only when the factor rounds to something other than 1. For
                // example, 1.5 gives 1.8, while 1.4 stays 1.4.
                if( Math.round( lineSpacing ) != 1 )
                {
                    lineSpacing *= 1.2;
                }
                output.writeASCII( "line-height:" );
                output.writeDoubleAsString( lineSpacing, 3 );
            }
        }
        output.writeASCII( "'>" );
    }

    private void closeAlignedDiv()
    {
        // No div was recorded, so nothing is closed.
        if( openAlignment == null )
            return;

        if( openLineSpacingMode != 0 || openAlignment == 2 || openAlignment == 3 || openAlignment == 4 )
            output.writeASCII( "</div>" );
        openAlignment = null;
    }

    private void applyFont( FontContext font )
    {
        FontTag tag = new FontTag( font );
        // An identical font leaves the open tag in place. A different one closes the old tag
        // before opening the new one, so font tags never nest.
        if( currentFontTag != null )
        {
            // there is already font
            if( currentFontTag.equals( tag ) )
                return;

            currentFontTag.writeClose( output );
        }

        tag.writeOpen( output );
        currentFontTag = tag;
    }

    private void closeFont()
    {
        if( currentFontTag == null )
            return;

        currentFontTag.writeClose( output );
        currentFontTag = null;
    }

    private void applyFontEffect( FontContext fontContext )
    {
        FontEffectTag tag = new FontEffectTag( fontContext );
        if( currentFontEffect != null )
        {
            // there is already font effect
            if( currentFontEffect.equals( tag ) )
                return;

            currentFontEffect.writeClose( output );
        }

        tag.writeOpen( output );
        currentFontEffect = tag;
    }

    private void closeFontEffect()
    {
        if( currentFontEffect == null )
            return;

        currentFontEffect.writeClose( output );
        currentFontEffect = null;
    }

    public void appendText( @Nonnull String text, @Nonnull FontContext font )
    {
        // Only the first text or line break of an empty box is dropped. After that,
        // leadingBlankSkipped stays true and everything is written.
        if( !leadingBlankSkipped && isEmpty() )
        {
            leadingBlankSkipped = true;
            return;
        }
        writeText( text, font );
    }

    public void appendLineBreak()
    {
        if( !leadingBlankSkipped && isEmpty() )
        {
            leadingBlankSkipped = true;
            return;
        }
        output.writeASCII( "<br>" );
    }

    public void appendIndent()
    {
        output.writeUTF8( "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" );
    }

    public void beginList( BulletType bullet, int vAlignment )
    {
        // A new list first closes an open item and the font, so the list tag does not end up
        // inside them.
        closeListItem();
        closeFont();
        openAlignedDiv( vAlignment );
        switch( bullet )
        {
            case SQUARE:
            case CIRCLE:
                output.writeASCII( "<ul type='" );
                output.writeASCII( bullet.getHtmlType() );
                output.writeASCII( "'>" );
                break;
            case U_ROMAN:
            case L_ROMAN:
            case NUMERIC:
            case U_ALPHA:
            case L_ALPHA:
                output.writeASCII( "<ol type='" );
                output.writeASCII( bullet.getHtmlType() );
                output.writeASCII( "'>" );
                break;
            default:
                output.writeASCII( "<ul>" );
                break;
        }
    }

    /**
     * @param level the number of the item, 1 = first
     * @param bullet the bullet type
     * @param vAlignment the text alignment: 2 = centered, 3 = right, 4 = justified, other = left
     */
    public void beginListItem( int level, @Nonnull BulletType bullet, int vAlignment )
    {
        closeListItem();
        openAlignedDiv( vAlignment );
        switch( bullet )
        {
            case SQUARE:
            case CIRCLE:
                output.writeASCII( "<li type='" );
                output.writeASCII( bullet.getHtmlType() );
                output.writeASCII( "'>" );
                break;
            case NUMERIC:
            case U_ROMAN:
            case L_ROMAN:
            case U_ALPHA:
            case L_ALPHA:
                output.writeASCII( "<li type='" );
                output.writeASCII( bullet.getHtmlType() );
                output.writeASCII( "' value='" );
                // For ordered bullets the item number is written as value, so numbering continues
                // correctly even when items are emitted separately.
                output.writeIntAsString( level );
                output.writeASCII( "'>" );
                break;
            default:
                output.writeASCII( "<li>" );
                break;
        }
        listItemOpen = true;
    }

    public void endList( @Nonnull BulletType bullet )
    {
        // Only the list tag is closed. The font and alignment stay open for the following content.
        closeListItem();
        // only end list, font and alignment stay open
        if( bullet.isOrdered() )
            output.writeASCII( "</ol>" );
        else
            output.writeASCII( "</ul>" );
    }

    private void closeListItem()
    {
        if( listItemOpen )
        {
            output.writeASCII( "</li>" );
            listItemOpen = false;
        }
    }

    /**
     * Encapsulation of font used to avoid unnecessary openings and closings.
     */
    private static class FontTag
    {
        private final int color;

        private final String name;

        private final int sizeTwips;

        /**
         * The face uses the HTML mapping of the font name when one exists, otherwise the layout
         * name itself.
         */
        public FontTag( FontContext font )
        {
            color = font.getColor();
            String mappedName = font.getFontLayout().getName();
            String mapping = HtmlFontMapper.getMappingFontName( mappedName );
            this.name = mapping != null ? mapping : mappedName;
            sizeTwips = font.getFontLayout().getSizeTwips();
        }

        public void writeOpen( MemoryStream output )
        {
            output.writeASCII( "<font color='" );
            ColorUtils.appendHtmlColor( output, color );
            output.writeASCII( "' face='" );
            output.writeUTF8( StringFunctions.encodeXML( name ) );
            output.writeASCII( "' style='font-size: " );
            // The size is in twips, 20 per point. For example, 240 twips gives 12pt.
            output.writeDoubleAsString( sizeTwips / 20.0, 3 );
            output.writeASCII( "pt'>" );
        }

        public void writeClose( MemoryStream output )
        {
            output.writeASCII( "</font>" );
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
            FontTag other = (FontTag)obj;
            return color == other.color && Objects.equals( name, other.name ) && sizeTwips == other.sizeTwips;
        }
    }

    /**
     * Encapsulation of font effect used to avoid unnecessary openings and closings.
     */
    private static class FontEffectTag
    {
        private final boolean bold;

        private final boolean italic;

        private final boolean strikethrough;

        private final boolean underline;

        public FontEffectTag( FontContext font )
        {
            bold = font.isBold();
            italic = font.isItalic();
            strikethrough = font.isStrikethrough();
            underline = font.isUnderline();
        }

        public void writeOpen( MemoryStream output )
        {
            if( bold )
                output.writeASCII( "<b>" );
            if( italic )
                output.writeASCII( "<i>" );
            if( strikethrough )
                output.writeASCII( "<s>" );
            if( underline )
                output.writeASCII( "<u>" );
        }

        /**
         * Closes in reverse order of writeOpen() so the b, i, s and u tags nest correctly.
         */
        public void writeClose( MemoryStream output )
        {
            if( underline )
                output.writeASCII( "</u>" );
            if( strikethrough )
                output.writeASCII( "</s>" );
            if( italic )
                output.writeASCII( "</i>" );
            if( bold )
                output.writeASCII( "</b>" );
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
            FontEffectTag other = (FontEffectTag)obj;
            // Equality covers all four flags, so any change closes and reopens the whole set of
            // effect tags.
            return bold == other.bold && italic == other.italic && strikethrough == other.strikethrough && underline == other.underline;
        }
    }

    /**
     * Simple box with rotated content that has width and height.
     */
    private static class RotatedSizeKey
    {
        private int width;

        private int height;

        private int rotation;

        public RotatedSizeKey( int width, int height, int rotation )
        {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        @Override
        public int hashCode()
        {
            // The key combines size and angle, so the same cell size with the opposite rotation
            // gets its own class.
            return Objects.hash( rotation, height, width );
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
            RotatedSizeKey other = (RotatedSizeKey)obj;
            return rotation == other.rotation && height == other.height && width == other.width;
        }
    }
}
