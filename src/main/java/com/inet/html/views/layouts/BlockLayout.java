/*
 * Measures and places the children of a block view. preLayout walks the children once to find the
 * minimum and preferred widths and keeps them until invalidate is called; layout calls it, then
 * walks the children again. Block children are stacked with their vertical margins collapsed,
 * while inline children are gathered into the current line through addInline, addText, addFragment
 * and addToLine. flushLine then places the gathered line at the current y with a shared baseline
 * and the alignment of the block. The line lists, the line width, the content flag, y, the first
 * baseline and hasBlocks are shared by these methods and are reset at the start of every layout.
 */
package com.inet.html.views.layouts;

import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.ListPositionValue;
import com.inet.html.parser.converter.WhiteSpace;
import com.inet.html.views.BlockView;
import com.inet.html.views.BoxView;
import com.inet.html.views.ContentView;
import com.inet.html.views.HtmlRootView;
import com.inet.html.views.ImageView;
import com.inet.html.views.InsertedContentView;
import com.inet.html.views.RenderContext;
import com.inet.html.views.TableView;
import com.inet.html.views.VariableSpaceView;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * The layout of a block: block children are stacked from top to bottom, runs of inline children are broken into
 * lines at the break opportunities of the text. Lines are aligned after the text-align style of the block and
 * the views of a line share a baseline.
 */
public class BlockLayout extends Layout {

    /**
     * The space between an outside list marker and the text.
     */
    private static final int MARKER_GAP = 4;

    /**
     * Set by preLayout and cleared only by invalidate, so after the children change invalidate
     * must be called or the old widths stay in use.
     */
    private boolean measured;

    /**
     * The views of the current line with their ascent and descent.
     */
    private final List<BoxView> line = new ArrayList<BoxView>();

    /**
     * Runs parallel to line: each entry holds the ascent, the descent, the room the view takes in
     * the line (0 if it takes none), and 1 or 0 for whether it takes room at all.
     */
    private final List<int[]> lineMetrics = new ArrayList<int[]>();

    /**
     * Sum of the widths of the room-taking views in the current line, compared with the content
     * width to decide where to break; flushLine sets it back to 0.
     */
    private int lineWidth;

    /**
     * Becomes true once the line holds more than whitespace text or variable space; a line without
     * it may be dropped by flushLine.
     */
    private boolean lineHasContent;

    /**
     * The top of the next line or block child inside the content area; at the end of layout it is
     * the natural height of the block.
     */
    private int y;

    /**
     * Stays -1 until the first placed line, or the first block child with a positive baseline,
     * sets it.
     */
    private int firstBaseLine;

    /**
     * True if any child is a block; then lines holding only whitespace are always dropped,
     * whatever the render context says.
     */
    private boolean hasBlocks;

    /**
     * Create the layout of a block.
     * @param view the block
     */
    public BlockLayout( BlockView view ) {
        super( view );
    }

    /**
     * Forget the measured widths, e.g. after the children changed.
     */
    public void invalidate() {
        measured = false;
    }

    /**
     * The cast holds because the only constructor takes a BlockView.
     */
    private BlockView getBlock() {
        return (BlockView)view;
    }

    private static boolean isBlockChild( BoxView child ) {
        // Every BlockView counts as a block; any other view counts as one only when it reports
        // isBlock.
        return child instanceof BlockView || child.isBlock();
    }

    /**
     * Whether the text of a view is broken into lines by this layout.
     */
    private static boolean isText( BoxView child ) {
        // Only such views are split into fragments at break opportunities; variable space,
        // inserted content and markers are placed whole.
        return child instanceof ContentView && !( child instanceof VariableSpaceView ) && !( child instanceof InsertedContentView ) && !child.isMarker();
    }

    /**
     * Measure inline views that have no size yet.
     */
    private static void prepareInline( BoxView child ) {
        // Text views only need their pre layout; other inline views get pre layout, width and
        // layout in this order so they have a size before their widths are read.
        if( child instanceof ContentView ) {
            ( (ContentView)child ).performPreLayout();
        } else if( child instanceof ILayouted ) {
            ILayouted layouted = (ILayouted)child;
            layouted.performPreLayout();
            layouted.performLayoutWidth();
            child.performLayout( true );
        } else {
            child.performLayoutWidth();
            child.performLayout( true );
        }
    }

    @Override
    public void preLayout() {
        // Cached result: the loop below also lays out inline children, so it is not repeated until
        // invalidate.
        if( measured ) {
            return;
        }
        // min is the widest piece that can not be broken, pref the widest line without any
        // wrapping, and run the width of the current run of inline children. For inline widths 30
        // and 50, then a block with a preferred width of 60, then an inline width of 100, pref
        // ends as max(80, 60, 100) = 100.
        int min = 0;
        int pref = 0;
        int run = 0;
        boolean wordBreak = isWordBreak();
        for( View v : getBlock().getChildViews() ) {
            if( !( v instanceof BoxView ) ) {
                continue;
            }
            BoxView child = (BoxView)v;
            if( isBlockChild( child ) ) {
                // A block child ends the current run of inline children.
                pref = Math.max( pref, run );
                run = 0;
                if( child instanceof ILayouted ) {
                    ( (ILayouted)child ).performPreLayout();
                }
                int gain = child.getBox().getTotalWidthGain();
                int childMin = (int)child.getMinimumSpan( View.X_AXIS ) + gain;
                int childPref = (int)child.getPreferredSpan( View.X_AXIS ) + gain;
                // With an absolute width of 200 and a gain of 10, the minimum becomes at least 210
                // and the preferred width is set to that minimum.
                if( child.getWidthUnit() != null && child.getWidthUnit().isAbsolute() ) {
                    childMin = Math.max( childMin, Math.round( child.getWidthUnit().getValue() ) + gain );
                    childPref = Math.max( childMin, Math.round( child.getWidthUnit().getValue() ) + gain );
                }
                min = Math.max( min, childMin );
                pref = Math.max( pref, childPref );
                continue;
            }
            prepareInline( child );
            // An outside marker stands beside the text and adds nothing to the widths.
            if( child == getBlock().getMarker() && isMarkerOutside() ) {
                continue;
            }
            if( child.isBreak() ) {
                pref = Math.max( pref, run );
                run = 0;
                continue;
            }
            int width = (int)Math.ceil( child.getPreferredSpan( View.X_AXIS ) );
            run += width;
            // Text that may be broken anywhere adds nothing to the minimum; otherwise its widest
            // unbreakable part does, and a view that is not text adds its whole width.
            if( isText( child ) ) {
                if( !wordBreak || !isWrapping( child ) ) {
                    min = Math.max( min, getWidestWord( (ContentView)child ) );
                }
            } else {
                min = Math.max( min, width );
            }
        }
        minimumWidth = min;
        // The last run has not yet been compared, since no block or break ended it.
        preferredWidth = Math.max( pref, run );
        measured = true;
    }

    /**
     * Whether the document allows breaking words that do not fit in a line.
     */
    private boolean isWordBreak() {
        RenderContext context = view.getRenderContext();
        // Without a render context words are never broken; any break mode other than overflow
        // allows it.
        return context != null && context.getBreakMode() != RenderContext.BREAK_MODE_OVERFLOW;
    }

    private static boolean isWrapping( BoxView child ) {
        int space = child.getWhiteSpace();
        return space != WhiteSpace.NOWRAP && space != WhiteSpace.PRE;
    }

    private boolean isMarkerOutside() {
        ListPositionValue position = StyleResolver.getAttributeValue( view.getElement(), AttributeFinder.LIST_STYLE_POSITION );
        // The marker counts as outside unless the list-style-position value has type 1; a missing
        // value also counts as outside.
        return position == null || position.getType() != 1;
    }

    /**
     * The line breaks for the language of the render context.
     */
    private static BreakIterator getLineBreaks( ContentView view ) {
        RenderContext context = view.getRenderContext();
        // Line break opportunities depend on the language, so the locale of the context is used
        // when there is one.
        return context != null ? BreakIterator.getLineInstance( context.getLocale() ) : BreakIterator.getLineInstance();
    }

    /**
     * The width of the widest part of the text that can not be broken.
     */
    private int getWidestWord( ContentView child ) {
        String text = getText( child, child.getStartOffset(), child.getEndOffset() );
        // Text that does not wrap is one piece, so its whole width is the minimum.
        if( !isWrapping( child ) ) {
            return (int)Math.ceil( measure( child, text ) );
        }
        BreakIterator breaks = getLineBreaks( child );
        breaks.setText( text );
        int widest = 0;
        int start = breaks.first();
        // Each piece between two break opportunities is measured without its trailing whitespace,
        // which may stand past the line end; for "ab cd" the pieces are "ab " and "cd", measured
        // as "ab" and "cd".
        for( int end = breaks.next(); end != BreakIterator.DONE; start = end, end = breaks.next() ) {
            widest = Math.max( widest, (int)Math.ceil( measure( child, trimEnd( text.substring( start, end ) ) ) ) );
        }
        return widest;
    }

    private static String trimEnd( String text ) {
        int end = text.length();
        while( end > 0 && Character.isWhitespace( text.charAt( end - 1 ) ) ) {
            end--;
        }
        return text.substring( 0, end );
    }

    /**
     * The text of a part of a view.
     */
    private static String getText( BoxView child, int p0, int p1 ) {
        // A range outside the document gives an empty text, so the view then measures 0 and yields
        // no fragments.
        try {
            Segment segment = new Segment();
            child.getDocument().getText( p0, p1 - p0, segment );
            return segment.toString();
        } catch( BadLocationException ex ) {
            return "";
        }
    }

    /**
     * The width of a text in the font of a view.
     */
    private static float measure( ContentView child, String text ) {
        Font font = child.getFont();
        // A view without a font, or an empty text, measures 0.
        if( font == null || text.length() == 0 ) {
            return 0;
        }
        RenderContext context = child.getRenderContext();
        // Without a context the width is measured with no transform, no antialiasing and no
        // fractional metrics.
        FontRenderContext frc = context != null ? context.getFontRenderContext() : new FontRenderContext( null, false, false );
        char[] chars = text.toCharArray();
        return (float)font.getStringBounds( chars, 0, chars.length, frc ).getWidth();
    }

    @Override
    public Rectangle layout( boolean relayout ) {
        // preLayout also lays out the inline children, so their outer sizes are ready before the
        // lines below read them.
        preLayout();
        int width = view.getContentWidth();
        setCurrentWidth( width );
        // All line state is reset so a repeated layout starts from an empty first line at the top.
        childPositions.clear();
        line.clear();
        lineMetrics.clear();
        lineWidth = 0;
        lineHasContent = false;
        y = 0;
        firstBaseLine = -1;
        hasBlocks = false;
        // hasBlocks must be known before the first flushLine, which may run for inline children
        // that come before the first block.
        for( View v : getBlock().getChildViews() ) {
            if( v instanceof BoxView && isBlockChild( (BoxView)v ) ) {
                hasBlocks = true;
                break;
            }
        }
        // -1 means the previous sibling is no block whose bottom margin adjoins the next top
        // margin.
        int lastBottomMargin = -1;
        for( View v : getBlock().getChildViews() ) {
            if( !( v instanceof BoxView ) ) {
                continue;
            }
            BoxView child = (BoxView)v;
            if( isBlockChild( child ) ) {
                // Any pending inline line is placed above the block; if one was placed, the
                // margins no longer adjoin.
                if( flushLine() ) {
                    lastBottomMargin = -1;
                }
                if( child instanceof ILayouted ) {
                    ILayouted layouted = (ILayouted)child;
                    layouted.performPreLayout();
                    layouted.performLayoutWidth();
                }
                child.performLayout( true );
                int topMargin = child.getBox().getMargins().top;
                // With a bottom margin of 20 above and a top margin of 10 here, y moves back by
                // 10, so the gap between the two boxes is 20 and not 30.
                if( lastBottomMargin >= 0 ) {
                    // adjoining vertical margins of siblings collapse to the larger one
                    y -= Math.min( lastBottomMargin, topMargin );
                }
                PositionInfo info = new PositionInfo( child );
                info.x = getBlockX( child, width );
                info.y = y;
                info.width = child.getOuterWidth();
                info.height = child.getOuterHeight();
                childPositions.add( info );
                // The first block child that reports a positive baseline gives the baseline of the
                // whole block, unless a line came first.
                if( firstBaseLine < 0 && child.getFirstLineBaseLine() > 0 ) {
                    firstBaseLine = y + child.getFirstLineBaseLine();
                }
                y += info.height;
                lastBottomMargin = child.getBox().getMargins().bottom;
            } else {
                // If the inline child gave the line content or placed a line, the margins of the
                // blocks around it no longer adjoin.
                int placed = childPositions.size();
                addInline( child, width );
                if( lineHasContent || childPositions.size() > placed ) {
                    lastBottomMargin = -1;
                }
            }
        }
        // The last line has no following block or break to place it.
        flushLine();
        BlockView block = getBlock();
        block.setNaturalHeight( y );
        setCurrentHeight( y );
        // Without any line or block baseline the baseline falls to the bottom of the content; the
        // top inset moves it into the coordinates of the view.
        block.setFirstLineBaseLine( view.getTopInset() + ( firstBaseLine >= 0 ? firstBaseLine : y ) );
        return getSpan();
    }

    /**
     * The left edge of a block child: tables can be centered or right aligned with the align attribute.
     */
    private static int getBlockX( BoxView child, int width ) {
        // Only tables are moved; in 500 of width a table 300 wide starts at 100 when centered and
        // at 200 when right aligned.
        if( child instanceof TableView ) {
            FloatValue align = StyleResolver.getAttributeValue( child.getElement(), AttributeFinder.FLOAT_ALIGN );
            int extra = width - child.getOuterWidth();
            if( align != null && extra > 0 ) {
                switch( align.getFloat() ) {
                    case FloatValue.CENTER:
                        return extra / 2;
                    case FloatValue.RIGHT:
                        return extra;
                    default:
                }
            }
        }
        return 0;
    }

    /**
     * Add an inline view to the current line, breaking its text into more lines where it does not fit.
     */
    private void addInline( BoxView child, int width ) {
        if( child == getBlock().getMarker() && isMarkerOutside() ) {
            // an outside marker stands left of the first line and takes no room in it
            addToLine( child, false );
            return;
        }
        // The break joins the line and ends it; it counts as content so an otherwise empty line
        // keeps its height.
        if( child.isBreak() ) {
            addToLine( child, false );
            lineHasContent = true;
            flushLine();
            return;
        }
        if( !isText( child ) ) {
            if( child instanceof ImageView ) {
                scaleImage( child, width );
            }
            int childWidth = child.getOuterWidth();
            // The view goes to a new line only if the current line already holds room-taking
            // views, it would overflow and it may wrap; a view wider than an empty line stays
            // there.
            if( lineWidth > 0 && lineWidth + childWidth > width && isWrapping( child ) ) {
                flushLine();
            }
            addToLine( child, true );
            // Variable space alone does not make a line count as content, unless the view is also
            // inserted content.
            if( !( child instanceof VariableSpaceView ) || child instanceof InsertedContentView ) {
                lineHasContent = true;
            }
            return;
        }
        ContentView text = (ContentView)child;
        int p0 = text.getStartOffset();
        int p1 = text.getEndOffset();
        String content = getText( text, p0, p1 );
        // In pre and autowrap text a line end forces a new line; in other text it is only dropped
        // from the fragments.
        boolean pre = text.getWhiteSpace() == WhiteSpace.PRE || text.getWhiteSpace() == WhiteSpace.AUTOWRAP;
        boolean wrap = isWrapping( text );
        int start = 0;
        while( start < content.length() ) {
            int end = content.length();
            // For the pre text "ab\ncd", "ab" is added, the line is flushed, then "cd" starts the
            // next line.
            int newLine = content.indexOf( '\n', start );
            boolean forcedBreak = false;
            if( newLine >= 0 ) {
                end = newLine;
                forcedBreak = pre;
            }
            if( end > start ) {
                addText( text, content, p0, start, end, width, wrap );
            }
            start = end;
            if( newLine >= 0 ) {
                // the line end itself takes no room
                start = newLine + 1;
                if( forcedBreak ) {
                    lineHasContent = true;
                    flushLine();
                }
            }
        }
    }

    /**
     * Shrink an image that is wider than the block to the width of the block, if the root asks for it.
     */
    private void scaleImage( BoxView image, int width ) {
        HtmlRootView root = view.getHTMLRoot();
        // Width 400, a box gain of 20 and an image of 760 by 380 give a room of 380 and a new size
        // of 380 by 190, keeping the aspect ratio.
        int room = width - image.getBox().getTotalWidthGain();
        int imageWidth = image.getContentWidth();
        if( root != null && root.isAutoScaleImages() && room > 0 && imageWidth > room ) {
            image.setSizeContent( room, (float)image.getContentHeight() * room / imageWidth );
        }
    }

    /**
     * Add a part of a text view, breaking it where it does not fit.
     */
    private void addText( ContentView text, String content, int p0, int start, int end, int width, boolean wrap ) {
        // The break iterator is made only when the text does not fit, and it runs over the whole
        // content, so its positions are indices of content.
        BreakIterator breaks = null;
        while( start < end ) {
            String part = content.substring( start, end );
            // Trailing whitespace does not count when checking whether the rest of the text fits.
            float partWidth = measure( text, trimEnd( part ) );
            if( !wrap || lineWidth + partWidth <= width ) {
                addFragment( text, p0 + start, p0 + end, part );
                return;
            }
            if( breaks == null ) {
                breaks = getLineBreaks( text );
                breaks.setText( content );
            }
            // the last break opportunity whose text still fits
            int fit = -1;
            // Break positions are tried from start onward and the search stops at the first one
            // that would overflow or that lies past end.
            for( int b = breaks.following( start ); b != BreakIterator.DONE && b <= end; b = breaks.next() ) {
                if( lineWidth + measure( text, trimEnd( content.substring( start, b ) ) ) <= width ) {
                    fit = b;
                } else {
                    break;
                }
            }
            if( fit > start ) {
                addFragment( text, p0 + start, p0 + fit, content.substring( start, fit ) );
                flushLine();
                start = fit;
                continue;
            }
            // With no break that fits in a line that is not empty, the line is placed and the same
            // text is tried again on an empty line, so the loop still advances.
            if( lineWidth > 0 ) {
                flushLine();
                continue;
            }
            // a word that does not fit into an empty line
            int wordEnd = breaks.following( start );
            if( wordEnd == BreakIterator.DONE || wordEnd > end ) {
                wordEnd = end;
            }
            if( isWordBreak() ) {
                // At least one character is taken, so a single character wider than the line still
                // makes progress.
                int chars = start + 1;
                while( chars < wordEnd && measure( text, content.substring( start, chars + 1 ) ) <= width ) {
                    chars++;
                }
                wordEnd = chars;
            }
            addFragment( text, p0 + start, p0 + wordEnd, content.substring( start, wordEnd ) );
            // A new line is started only if text of this part remains.
            if( wordEnd < end ) {
                flushLine();
            }
            start = wordEnd;
        }
    }

    /**
     * Add the view of a part of a text to the line.
     */
    private void addFragment( ContentView text, int p0, int p1, String part ) {
        BoxView fragment;
        // A fragment covering the whole view reuses the view itself; any smaller range gets a
        // fragment view of its own.
        if( p0 == text.getStartOffset() && p1 == text.getEndOffset() ) {
            fragment = text;
        } else {
            fragment = (BoxView)text.createFragment( p0, p1 );
        }
        addToLine( fragment, true );
        // A fragment of only whitespace does not keep an empty line from being dropped.
        if( part.trim().length() > 0 ) {
            lineHasContent = true;
        }
    }

    /**
     * Add a view to the current line.
     * @param child the view
     * @param takesRoom false for views beside the line, e.g. an outside list marker
     */
    private void addToLine( BoxView child, boolean takesRoom ) {
        int ascent;
        int height;
        // Text sits on its font ascent; an image stands fully on the baseline; other views use
        // their preferred span on axis 2, clamped to 0 through height, as ascent, with 0 meaning
        // the whole height.
        if( child instanceof ContentView ) {
            ContentView content = (ContentView)child;
            ascent = content.getContentPainter().getAscent();
            height = Math.max( content.getContentPainter().getHeight(), content.getOuterHeight() );
            if( child.isMarker() ) {
                height = Math.max( content.getContentPainter().getHeight(), ascent );
            }
        } else if( child instanceof ImageView ) {
            height = child.getOuterHeight();
            ascent = height;
        } else {
            height = child.getOuterHeight();
            ascent = Math.min( height, Math.max( 0, (int)child.getPreferredSpan( 2 ) ) );
            if( ascent == 0 ) {
                ascent = height;
            }
        }
        int width = child.getOuterWidth();
        line.add( child );
        // A view beside the line takes no width here and is placed left of the text by flushLine.
        lineMetrics.add( new int[] { ascent, Math.max( 0, height - ascent ), takesRoom ? width : 0, takesRoom ? 1 : 0 } );
        if( takesRoom ) {
            lineWidth += width;
        }
    }

    /**
     * Place the views of the current line and start a new line.
     * @return true if a line was placed
     */
    private boolean flushLine() {
        if( line.isEmpty() ) {
            return false;
        }
        RenderContext context = view.getRenderContext();
        // A line with no content is dropped without moving y when the block has block children,
        // when there is no render context, or when the context collapses empty blocks.
        boolean collapse = !lineHasContent && ( hasBlocks || context == null || context.collapseEmptyBlocks() );
        if( collapse ) {
            line.clear();
            lineMetrics.clear();
            lineWidth = 0;
            return false;
        }
        // The line is as tall as the largest ascent plus the largest descent. For views with
        // ascent 12 and descent 4 and with ascent 20 and descent 0, the line is 24 high and the
        // first view starts 8 below its top, so both share one baseline.
        int ascent = 0;
        int descent = 0;
        for( int[] metrics : lineMetrics ) {
            ascent = Math.max( ascent, metrics[0] );
            descent = Math.max( descent, metrics[1] );
        }
        int width = getCurrentWidth();
        int x = 0;
        // With a width of 300 and 200 used, centered lines start at 100 and right aligned lines at
        // 200; every other justification starts at 0.
        int extra = width - lineWidth;
        if( extra > 0 ) {
            switch( view.getJustification() ) {
                case StyleConstants.ALIGN_CENTER:
                    x = extra / 2;
                    break;
                case StyleConstants.ALIGN_RIGHT:
                    x = extra;
                    break;
                default:
            }
        }
        int first = childPositions.size();
        for( int i = 0; i < line.size(); i++ ) {
            BoxView child = line.get( i );
            int[] metrics = lineMetrics.get( i );
            PositionInfo info = new PositionInfo( child );
            info.width = child.getOuterWidth();
            info.height = metrics[0] + metrics[1];
            info.y = y + ascent - metrics[0];
            // A view beside the line, such as an outside marker, ends MARKER_GAP left of the
            // content edge, so its x is negative.
            if( metrics[3] == 0 ) {
                info.x = -info.width - MARKER_GAP;
            } else {
                info.x = x;
                x += metrics[2];
            }
            childPositions.add( info );
        }
        // In a right-to-left block the positions of this line, from its first to its last entry,
        // are handed to reverseOrder with the line width; a line of one view is left as it is.
        if( !view.isLTR() && childPositions.size() - 1 > first ) {
            reverseOrder( first, childPositions.size() - 1, 0, width );
        }
        // The first placed line gives the baseline unless a block child set it before.
        if( firstBaseLine < 0 ) {
            firstBaseLine = y + ascent;
        }
        // The next line or block starts directly below this line.
        y += ascent + descent;
        line.clear();
        lineMetrics.clear();
        lineWidth = 0;
        lineHasContent = false;
        return true;
    }
}
