/*
 * Renders one run of document text as a leaf box inside an inline flow. Attaching it to a parent
 * walks from its element up to the parent view's element, collecting background and border
 * painters for inline ancestors and the colors of any text decorations.
 * setPropertiesFromAttributes then resolves the font, the symbol-font flag and the text color.
 * createFragment clones the view for a sub-range, may substitute translated symbol characters or a
 * fallback font, and sizes the clone through performPreLayout, which is the only path that sets
 * the content size. paint draws the ancestor boxes, highlights, decorations and text, splitting
 * into clipped regions when a selection covers part of the run, while ContentPainter does the
 * measuring, hit-testing and glyph drawing.
 */
package com.inet.html.views;

import com.inet.html.CssDocument;
import com.inet.html.ViewPainter;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.FontFamily;
import com.inet.html.parser.converter.TextDecoration;
import com.inet.html.utils.FontUtils;
import com.inet.html.utils.Logger;
import com.inet.html.utils.ViewUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.LineMetrics;
import java.util.ArrayList;

import javax.swing.JEditorPane;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class ContentView extends BoxView implements Cloneable {

    private Font font;
    /**
     * Box painters of the ancestor elements between this element and the parent view's element,
     * stored innermost first; null when none of them is relevant.
     */
    private BoxPainter[] painters;
    private boolean useSymbolTransform = false;
    /**
     * Colors for underline, overline and line-through; null means that decoration is off. A color
     * is only assigned while the field is still null, so the element nearest the text wins.
     */
    private ColorValue underLineColor, overLineColor, throughLineColor;
    /**
     * Static, so it is shared by every instance: it holds the first Graphics ever passed to paint,
     * and it is only tested for non-null before selection coloring.
     */
    private static Graphics lastGraphics = null;
    /**
     * Substitute characters (symbol-translated or mirrored) used instead of the document text;
     * getSegment returns them when set.
     */
    private char[] symbolContent = null;
    /**
     * String form of the substitute characters; getText returns it when set, so painting and
     * measuring use it in place of the document text.
     */
    private String symbolContentString = null;
    private Color textColor;
    private boolean isBreakable = false;
    /**
     * Holds one of the CJK_TYPE constants; this class only stores it and hands it out.
     */
    private int cjkType = CJK_TYPE_NONE;
    public static final int CJK_TYPE_NONE = 0, CJK_TYPE_PUNCTUATION = 1, CJK_TYPE_CHARACTER = 2;
    private ContentPainter painter;
    /**
     * Ascent taken from the content painter in performPreLayout and reported as the span for axis
     * 2.
     */
    private int baseline;

    public ContentView( Element elem ) {
        super(elem);
        painter = new ContentPainter( this );
    }

    public ContentView( Element elem, ViewPainter painter ) {
        super(elem, painter);
        this.painter = new ContentPainter( this );
    }

    public ContentView( Element elem, ViewPainter painter, ContentPainter contentPainter ) {
        super(elem, painter);
        this.painter = contentPainter;
        contentPainter.setView(this);
    }

    @Override
    public void setParent( View parent ) {
        // Re-attaching to the same parent skips the whole recomputation of painters and decoration
        // colors.
        if( getParent() != null && getParent() == parent ) {
            return;
        }
        super.setParent( parent );
        // Detaching drops the cached font, painters and decoration colors and resets the content
        // painter, so the next attach and setPropertiesFromAttributes resolve them again.
        if( parent == null ) {
            font = null;
            painters = null;
            overLineColor = underLineColor = throughLineColor = null;
            painter.reset();
            return;
        }
        setStatus( 0 );
        Element elem = getElement();
        // Unless the document reads styles of virtual tags, a CONTENT element takes its styles
        // from its parent element.
        if( !((CssDocument)getDocument()).readStylesOfVirtualTags() && elem.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.CONTENT ) {
            elem = elem.getParentElement();
        }

        // determine the element of the parent view
        Element parentElem = parent.getElement();
        // An IMPLIED parent element is skipped so the walk below stops at the real container
        // element.
        if( parentElem.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.IMPLIED ) {
            parentElem = parentElem.getParentElement();
        }

        ArrayList<IBoxPainter> boxPaintersList = null;
        // Walks up to but not including parentElem, or to the root if parentElem is not an
        // ancestor. For text in a span inside a b inside a p, the span is visited first and then
        // the b.
        while( elem != parentElem && elem != null ) {
            IBoxPainter bp = BoxPainter.createBoxPainter( (BoxView)parent, this, elem );
            if( bp.isRelevant() ) {
                if( boxPaintersList == null ) {
                    boxPaintersList = new ArrayList<IBoxPainter>();
                }
                boxPaintersList.add( bp );
            }
            TextDecoration textDecoration = StyleResolver.getAttributeValue( elem, AttributeFinder.TEXT_DECORATION );
            if( textDecoration != null && textDecoration.getDecoration() != 0 ) {
                ColorValue color = StyleResolver.getAttributeValue( elem, AttributeFinder.COLOR );
                int decoration = textDecoration.getDecoration();
                // Bit 4 of the decoration sets the line-through color, bit 1 the underline color
                // and bit 2 the overline color, each taken from that element's color.
                if( ( decoration & 4 ) != 0 ) {
                    throughLineColor = throughLineColor == null ? color : this.throughLineColor;
                }
                if( ( decoration & 1 ) != 0 ) {
                    underLineColor = underLineColor == null ? color : this.underLineColor;
                }
                if( ( decoration & 2 ) != 0 ) {
                    overLineColor = overLineColor == null ? color : this.overLineColor;
                }
            }
            elem = elem.getParentElement();
        }
        {
            // check for container element
            TextDecoration textDecoration = StyleResolver.getAttributeValue( parentElem, AttributeFinder.TEXT_DECORATION );
            if( textDecoration != null && textDecoration.getDecoration() != 0 ) {
                ColorValue color = StyleResolver.getAttributeValue( parentElem, AttributeFinder.COLOR );
                int decoration = textDecoration.getDecoration();
                if( ( decoration & 4 ) != 0 ) {
                    throughLineColor = throughLineColor == null ? color : this.throughLineColor;
                }
                if( ( decoration & 1 ) != 0 ) {
                    underLineColor = underLineColor == null ? color : this.underLineColor;
                }
                if( ( decoration & 2 ) != 0 ) {
                    overLineColor = overLineColor == null ? color : this.overLineColor;
                }
            }
        }

        // painters stays null when nothing is relevant, which lets paint skip the box pass.
        if( boxPaintersList != null && boxPaintersList.size() > 0 ) {
            painters = new BoxPainter[boxPaintersList.size()];
            boxPaintersList.toArray( painters );
        }
    }

    @Override
    protected void setPropertiesFromAttributes( boolean force ) {
        if( getParent() == null ) {
            return;
        }
        // Always forces the superclass update, whatever the argument.
        super.setPropertiesFromAttributes( true );

        float fontSize = getFontSize();

        // The font is cached and only cleared on detach, so a fallback font set by createFragment
        // survives the later call in that method.
        if( font == null ) {
            font = getRenderContext().getFont( getElement(), fontSize );
        }
        Object fontFamily = StyleResolver.getAttributeValue( getElement(), AttributeFinder.FONT_FAMILY );
        if( fontFamily != null ) {
            // The flag keeps its previous value when no font family resolves.
            useSymbolTransform = ((FontFamily)fontFamily).isSymbolic() && getRenderContext().isFontFallbackAllowed();
        }
        // Syncs the content painter after the font is known, so its metrics match the current
        // font.
        getContentPainter().sync();

        // Text color defaults to black when no color resolves.
        ColorValue color = AttributeFinder.COLOR.getAttributeValue( this );
        if( color != null ) {
            textColor = color.getValue();
        } else {
            textColor = Color.BLACK;
        }
    }

    @Override
    protected void setBlockProperties() {
    }

    /**
     * Size requests from outside are ignored; the view sizes itself from its text.
     */
    public void setSize( float width, float height ) {
    }

    /*
     * The content size is only set by performPreLayout.
     */
    @Override
    public void setSizeContent( float width, float height ) {
    }

    /**
     * Builds a view for the range p0 to p1. Symbol handling runs when the symbolic flag is set, or
     * when the font cannot display the text and fallback is allowed. The text is translated; if
     * the current font displays the result, the translation is kept. Otherwise a font for the
     * original text is tried first, which drops the translation, and then a font for the
     * translated text, which keeps it. If both fail, the original text and font stay.
     */
    public View createFragment( int p0, int p1 ) {
        try {
            ContentView pv = (ContentView)clone();

            pv.setStartAndEndOffset( p0, p1 );
            try {
                String val = pv.getText();
                if( pv.useSymbolTransform || ( val != null && pv.font.canDisplayUpTo( val ) >= 0 ) &&
                        getRenderContext().isFontFallbackAllowed() ) {
                    pv.symbolContent = val.toCharArray();
                    FontFamily.translateSymbolic( pv.symbolContent );
                    if( pv.font.canDisplayUpTo( pv.symbolContent, 0, pv.symbolContent.length ) >= 0 ) {
                        Font next = FontUtils.getFontFor( val );
                        if( next != null ) {
                            pv.symbolContent = null;
                            // The fallback font size is truncated to an int, for example 10.5
                            // becomes 10, and the current font's style is kept.
                            int size = (int)getFontSize();
                            pv.font = next.deriveFont( font.getStyle(), size );
                        } else {
                            pv.symbolContentString = new String( pv.symbolContent );
                            next = FontUtils.getFontFor( pv.symbolContentString );
                            if( next != null ) {
                                int size = (int)getFontSize();
                                pv.font = next.deriveFont( font.getStyle(), size );
                            } else {
                                pv.symbolContent = null;
                                pv.symbolContentString = null;
                            }
                        }
                    } else {
                        pv.symbolContentString = new String( pv.symbolContent );
                    }
                }
            } catch( BadLocationException ex ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( ex );
                }
            }

            // Properties and pre-layout run on the clone so its measured size reflects its own
            // text and font.
            pv.setPropertiesFromAttributes( true );
            pv.performPreLayout();
            return pv;

        } catch( CloneNotSupportedException ex ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( ex );
            }
            // If cloning fails, the unchanged view is returned as its own fragment.
            return this;
        }
    }

    @Override
    public float getPreferredSpan( int axis ) {
        // Axis 2 is not a standard Swing axis; here it yields the baseline that paint uses to
        // place text and decorations.
        switch( axis ) {
            case View.X_AXIS:
                return getContentWidth();
            case 2:
                return baseline;
            default:
                return getContentHeight();
        }
    }

    /**
     * Do extra pre displayable layout tasks.
     */
    public void performPreLayout() {
        // The painter must be synced before reading ascent, span and height; these set the
        // baseline and the content size.
        getContentPainter().sync();
        baseline = getContentPainter().getAscent();
        super.setSizeContent( getContentPainter().getSpan(), getContentPainter().getHeight() );
    }

    @Override
    public float getMinimumSpan( int axis ) {
        // The minimum width equals the preferred width, so a text run never shrinks horizontally.
        if( axis == View.X_AXIS ) {
            return getPreferredSpan( axis );
        }
        return super.getMinimumSpan( axis );
    }

    /**
     * Position to shape mapping is delegated to the content painter.
     */
    public Shape modelToView( int pos, Shape a, Position.Bias b )
            throws BadLocationException {
        return getContentPainter().modelToView( pos, b, a );
    }

    @Override
    public int viewToModel( float x, float y, Shape a, Position.Bias[] bias ) {
        // Hit-testing is delegated to the content painter.
        return getContentPainter().viewToModel( x, y, a, bias );
    }

    public void paint( Graphics g, Shape a ) {
        // Only the first Graphics is kept; later calls never replace it.
        if( lastGraphics == null ) {
            lastGraphics = g;
        }
        // Any visibility other than 0 paints nothing.
        if( getVisibility() != 0 ) {
            return;
        }
        // The allocation must be a Rectangle; b is changed for each box painter and restored after
        // it.
        Rectangle b = (Rectangle)a;
        if( g.getClip() != null && !g.getClip().intersects( b ) ) {
            return;
        }
        if( isCanceledByPainter( g, a ) ) {
            return;
        }
        try {
            if( painters != null && painters.length > 0 ) {
                // Painters are drawn outermost first, the reverse of collection order, so inner
                // backgrounds cover outer ones. Each rectangle grows by that box's top and bottom
                // border plus padding and is then restored; only the innermost one uses
                // getTopPainterType, the others type 2.
                for( int i = painters.length - 1; i >= 0; i-- ) {
                    IBoxPainter p = painters[i];
                    b.y -= p.getTopBorderPadding();
                    b.height += p.getTopBorderPadding() + p.getBottomBorderPadding();
                    p.paint( g, b, i == 0 ? getTopPainterType() : 2, this );
                    b.y += p.getTopBorderPadding();
                    b.height -= p.getTopBorderPadding() + p.getBottomBorderPadding();
                }
            }

            JEditorPane ed = getRenderContext().getTextContainer();
            int start = getStartOffset();
            int end = getEndOffset();
            int selStart = -1;
            int selEnd = -1;
            // Markers never show selection or layered highlights.
            if( !isMarker() ) {
                selStart = getRenderContext().getSelectionStart();
                selEnd = getRenderContext().getSelectionEnd();
                // An empty selection counts as none, so both bounds become -1.
                if( selStart == selEnd ) {
                    selStart = selEnd = -1;
                }
            }
            // y is the baseline position in the allocation, used for the decorations.
            int y = b.y + (int)getPreferredSpan( 2 );
            Color selcolor = null;
            if( ed != null && !isMarker() ) {
                Highlighter h = ed.getHighlighter();
                if( h instanceof LayeredHighlighter ) {
                    ( (LayeredHighlighter)h ).paintLayeredHighlights( g, start, end, a, ed, this );
                }
                selcolor = ed.getSelectedTextColor();
            }
            float x = b.x;
            float w = b.width;
            Color color = textColor;
            // When the selection covers the whole run, decorations and text both use the
            // selected-text color.
            if( selStart <= start && selEnd >= end
                    && selcolor != null
                    && lastGraphics != null && getRenderContext().paintSelection() ) {
                drawTextDecorations( g, y, x, w, selcolor );
                color = selcolor;
            } else {
                drawTextDecorations( g, y, x, w, null );
            }

            String text = getText();
            int baseline = (int)getPreferredSpan( 2 );
            if( text == null ) {
                return;
            }
            g.setFont( font );
            Shape oldClip = null;
            // A split is needed when the selection overlaps the run and the selected color differs
            // from the text color. For start 10, end 20, selStart 13 and selEnd 25: s is 3 and e
            // is 10, so the selected part runs from offsets[3] to offsets[10] and only a before
            // region exists.
            if( selStart < end && selEnd >= start
                    && selcolor != null
                    && lastGraphics != null && getRenderContext().paintSelection() && selcolor.getRGB() != textColor.getRGB() ) {
                oldClip = g.getClip();
                float[] offsets = getContentPainter().getCharOffsets();
                int length = getTextLength();
                // s and e are indices into the run, relative to start and clamped to 0 and length.
                int s = start < selStart ? selStart - start : 0;
                int e = end > selEnd ? selEnd - start : length;
                float xs = offsets[s];
                float xe = offsets[e];
                // The selected rectangle spans between the two character offsets and is clipped to
                // the existing clip if there is one.
                Rectangle sel = new Rectangle( b.x + Math.round( Math.min( xs, xe ) ), b.y, Math.round( Math.abs( xe - xs ) ), b.height );
                if( oldClip != null ) {
                    sel = sel.intersection( oldClip.getBounds() );
                }
                Rectangle before = null;
                Rectangle last = null;
                if( s > 0 ) {
                    // setting the clip for the finished text
                    before = new Rectangle( b.x, b.y, Math.round( Math.min( xe, xs ) ), b.height );
                    if( oldClip != null ) {
                        before = before.intersection( oldClip.getBounds() );
                    }
                }
                if( e < length ) {
                    // setting the clip for the new text
                    int x0 = Math.round( Math.max( xs, xe ) );
                    // The trailing region runs from the selection end to the full text width
                    // offsets[length].
                    last = new Rectangle( b.x + x0, b.y, (int)( offsets[length] - x0 ), b.height );
                    if( oldClip != null ) {
                        last = last.intersection( oldClip.getBounds() );
                    }
                }
                // set the clip to the selected text
                g.setColor( selcolor );
                g.setClip( sel );
                // For a partial selection the decorations under the selected part are redrawn in
                // the selected color inside the selected clip.
                if( selStart > start || selEnd < end ) {
                    // draw the text dekoration in the selected color
                    drawTextDecorations( g, y, b.x + xs, sel.width, selcolor );
                }
                // draw the text
                getContentPainter().paint( g, b, 0, text.length(), baseline );
                // With unselected text on both sides, the leading part is drawn now, and the clip
                // is then set to the trailing part for the final draw below.
                if( before != null && last != null ) {
                    // draw the rest text
                    g.setColor( color );
                    // setting the clip for the finished text
                    g.setClip( before );
                    // draw the text
                    getContentPainter().paint( g, a, 0, text.length(), baseline );
                    // setting the clip for the new text
                    g.setClip( last );
                } else {
                    if( before != null ) {
                        // setting the clip for the finished text
                        g.setClip( before );
                    } else {
                        // setting the clip for the new text
                        g.setClip( last );
                    }
                }
            }

            // The final draw paints unselected text: the whole run when there was no split, or the
            // remaining clipped part. A split that covers the whole run is finished already.
            if( oldClip == null || selStart > start || selEnd < end ) {
                g.setColor( color );
                getContentPainter().paint( g, a, 0, text.length(), baseline );
            }
            if( oldClip != null ) {
                // The caller's clip is restored after any split painting.
                g.setClip( oldClip );
            }
        } catch( BadLocationException e ) {
            e.printStackTrace();
        }
    }

    /**
     * @return the length off the text
     */
    public int getTextLength() {
        // Counted in document offsets from start to end.
        return getEndOffset() - getStartOffset();
    }

    private void drawTextDecorations( Graphics g, int baseline, float x, float w, Color selcolor ) {
        // Decorations are drawn only for painter types 2 and 0; metrics come from a space so the
        // line positions depend on the font alone.
        if( ( overLineColor != null || underLineColor != null || throughLineColor != null ) && ( getTopPainterType() == 2 || getTopPainterType() == 0 ) ) {
            LineMetrics metrics = font.getLineMetrics( " ", getRenderContext().getFontRenderContext() );
            if( overLineColor != null ) {
                float ascent = metrics.getAscent();
                float thickness = metrics.getUnderlineThickness();
                // The overline sits at the baseline minus the ascent, that is, at the top of the
                // ascent.
                float corr = (float)baseline - ascent;
                g.setColor( selcolor == null ? overLineColor.getValue() : selcolor );
                BoxPainter.drawBorderLine( (Graphics2D)g, x, corr, w, 0f, 7, thickness );
            }
            if( throughLineColor != null ) {
                float ascent = metrics.getAscent();
                float thickness = metrics.getStrikethroughThickness();
                // Java's strikethrough offset is negative for lines above the baseline, so adding
                // it moves the line up from the baseline.
                float corr = ( (float)baseline ) + metrics.getStrikethroughOffset();
                g.setColor( selcolor == null ? throughLineColor.getValue() : selcolor );
                BoxPainter.drawBorderLine( (Graphics2D)g, x, corr, w, 0f, 7, thickness );
            }
            if( underLineColor != null ) {
                float thickness = metrics.getUnderlineThickness();
                // The underline offset is added to the baseline, so the line sits below the text.
                float corr = ( (float)baseline ) + metrics.getUnderlineOffset();
                g.setColor( selcolor == null ? underLineColor.getValue() : selcolor );
                BoxPainter.drawBorderLine( (Graphics2D)g, x, corr, w, 0f, 7, thickness );
            }
        }
    }

    /**
     * @return  the painter type for the content
     */
    protected int getTopPainterType() {
        // Subclasses may override this; the value decides whether decorations are drawn and which
        // type the innermost box painter gets.
        return 2;
    }

    /**
     * Fetch the text represented by this view.
     *
     * @exception BadLocationException if can't retrieve the text
     */
    protected String getText() throws BadLocationException {
        // Substitute text, if set, replaces the document text.
        if( symbolContentString == null ) {
            Document doc = getDocument();
            int p0 = getStartOffset();
            return doc.getText( p0, getEndOffset() - p0 );
        }
        return symbolContentString;
    }

    /**
     * Fetch the text represented by this view.
     *
     * @exception BadLocationException if can't retrieve the text
     */
    protected Segment getSegment() throws BadLocationException {
        // Substitute characters, if set, are wrapped without copying; otherwise the document fills
        // a new Segment.
        if( symbolContent == null ) {
            Document doc = getDocument();
            int p0 = getStartOffset();
            int p1 = getEndOffset();
            Segment text = new Segment();
            doc.getText( p0, p1 - p0, text );
            return text;
        }
        return new Segment( symbolContent, 0, symbolContent.length );
    }

    /**
     * Returns the left inset. 
     */
    public int getLeftInset() {
        return 0;
    }

    @Override
    public boolean isBlock() {
        return false;
    }

    /**
     * Returns the right inset. 
     */
    public int getRightInset() {
        return 0;
    }

    /**
     * Returns the top inset. 
     */
    public int getTopInset() {
        return 0;
    }

    /**
     * Returns the bottom inset. 
     */
    public int getBottomInset() {
        return 0;
    }

    @Override
    public Insets getMargins() {
        // Margins come from the box, while all four insets are zero.
        return getBox().getMargins();
    }

    /**
     * For debugging purposes.
     */
    public String paramString() {
        String elemName = ( getElement() != null ) ? getElement().toString() : "No Element";
        elemName = elemName.trim();
        return "Content(" + elemName + ") " + getStartOffset() + "," + getEndOffset();
    }

    @Override
    public Rectangle performLayout( boolean ignoreStatus ) {
        // Content views have no children to lay out; sizing happens only in performPreLayout.
        return null;
    }

    @Override
    public void performLayoutWidth() {
    }

    @Override
    public void performLayoutVAlign( int mode ) {
    }

    @Override
    public void insertUpdate( DocumentEvent event, Shape allocation, ViewFactory vf ) {
        // Beyond the superclass update, this only logs.
        super.insertUpdate( event, allocation, vf );
        if( Logger.doesLog( 4 ) ) {
            Logger.debug( "ContentView:insertUpdate" );
        }
        int offsetChange = event.getOffset(); // start position offset of the change
        int endChange = offsetChange + event.getLength(); // end position offset of the change

        int viewStart = getStartOffset(); // start position offset of this view
        int viewEnd = getEndOffset(); // end position offset of this view

        // Logs when the start or end of the change falls inside this view's range.
        if( Logger.doesLog( 4 ) && ( ( ( offsetChange >= viewStart && offsetChange < viewEnd ) || ( endChange > viewStart && endChange < viewEnd ) ) ) ) {
            // Change is in this view
            Logger.debug( "Change in View " + this );
        }
    }

    /**
     * overwriten java.lang.Object.clone()
     * @throws CloneNotSupportedException 
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // A shallow clone clears the substitute text so the fragment recomputes it for its own
        // range. The view painter is cloned and the content painter copied and bound to the clone,
        // so the two views do not share painter state.
        ContentView cloneView = (ContentView)super.clone();
        cloneView.symbolContent = null;
        cloneView.symbolContentString = null;
        cloneView.changeOnlyParent( getParent() );
        if( getPainter() != null ) {
            cloneView.setPainter( (ViewPainter)getPainter().clone() );
        }
        cloneView.painter = painter.copy( cloneView );
        return cloneView;
    }

    public boolean isBreakable() {
        // A view also counts as breakable when isBreak reports true.
        return isBreakable || isBreak();
    }

    public void setBreakable( boolean b ) {
        this.isBreakable = b;
    }

    /**
     * @return the font
     */
    public Font getFont() {
        return font;
    }

    public void setIsNativeLTR( boolean isNativeLTR ) {
        super.setIsNativeLTR( isNativeLTR );
        // For right-to-left text the painter is reversed. If any character is mirrored, the whole
        // run is replaced with mirrored equivalents. The source is getSegment, so earlier
        // substitute content is the input.
        if( isNativeLTR ) {
            return;
        } else {
            getContentPainter().setReversed();
            try {
                Segment segment = getSegment();
                boolean hasMirrored = false;
                for( int i = segment.getBeginIndex(); i < segment.getEndIndex(); i++ ) {
                    char c = segment.array[i];
                    if( Character.isMirrored( c ) ) {
                        hasMirrored = true;
                        break;
                    }
                }
                if( hasMirrored ) {
                    symbolContent = new char[segment.getEndIndex() - segment.getBeginIndex()];
                    if( hasMirrored ) {
                        for( int i = segment.getBeginIndex(); i < segment.getEndIndex(); i++ ) {
                            char c = segment.array[i];
                            symbolContent[i - segment.getBeginIndex()] = ViewUtils.getMirroredCharacter( c );
                        }
                    }
                    symbolContentString = new String( symbolContent );
                }
            } catch( BadLocationException e ) {
                Logger.error( e );
            }
        }
    }

    /**
     * Falls back to offsets only when the text cannot be fetched.
     */
    public String toString() {
        try {
            return "Content(" + getStartOffset() + ":" + getEndOffset() + "): " + getText();
        } catch( BadLocationException e ) {
        }

        return "Content: " + getStartOffset() + ":" + getEndOffset();
    }

    /**
     * @return the painter
     */
    public ContentPainter getContentPainter() {
        return painter;
    }

    /**
     * @return the cjkType
     */
    public int getCJKType() {
        return cjkType;
    }

    /**
     * @param cjkType the cjkType to set
     */
    public void setCJKType( int cjkType ) {
        this.cjkType = cjkType;
    }
}
