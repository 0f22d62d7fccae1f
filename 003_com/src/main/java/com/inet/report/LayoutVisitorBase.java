/*
 * Places the laid-out lines of one report element onto a ReportRenderer. setElement must run
 * first: it copies the element's box, rotation, font and glyph orientation and resets the cursor
 * state. Each accept(TextLine) call then moves the line top and baseline down, picks a start for
 * cursorX from the line's alignment, and walks the line's chunks, drawing text elements, paragraph
 * markers, bullets and images at positions turned for rotations of 90, 180 or 270 degrees.
 * lineSpacing and pendingSpaces carry over between lines, so empty lines met before any spacing is
 * known are counted and paid out once it is.
 */
package com.inet.report;

import com.inet.report.layout.BulletLayout;
import com.inet.report.layout.FontStyleKey;
import com.inet.report.layout.ImageLayout;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutFont;
import com.inet.report.layout.LayoutParagraph;
import com.inet.report.layout.LayoutTextElement;
import com.inet.report.layout.LineAcceptor;
import com.inet.report.layout.TextLine;

import java.util.ArrayList;

/**
 * Base class to draw layout line
 */
class LayoutVisitorBase extends LineAcceptor {

    private static final long serialVersionUID = -4553867850863561118L;
    /**
     * Element box copied by setElement; it is the draw origin and, under rotation, positions are
     * mirrored inside it.
     */
    int                       x;
    int                       y;
    int                       width;
    int                       height;
    /**
     * Besides 0, only 90, 180 and 270 get placements; another nonzero value, when not ignored,
     * leaves both draw coordinates at 0.
     */
    int                       rotation;
    /**
     * Line heights owed while lineSpacing is still 0; they are added to lineTop on the next line
     * with a nonzero spaced height.
     */
    int                       pendingSpaces;
    int                       lineTop;
    /**
     * Offset along the line from the element's start; it grows to the right, or shrinks when a
     * right-aligned line is drawn from the right edge.
     */
    int                       cursorX;
    int                       baseline;
    /**
     * The line length: height for rotations of 90 and 270, width otherwise; e.g. a 2000 by 500
     * element turned 90 degrees gives 500.
     */
    int                       availableWidth;
    int                       lineSpacing      = 0;
    ReportRenderer            renderer;
    /**
     * When true, right-aligned lines begin at the right edge and their chunks go right to left;
     * when false they begin at the remaining width plus left indent and go left to right.
     */
    boolean                   rightAligned     = true;
    boolean                   ignoreRotation   = false;
    /**
     * Values 1 and 2 lower the baseline and spread lines further apart; layoutTextElement also
     * shifts text for 1, 2 and 3.
     */
    private int               glyphOrientation;

    /**
     * Creates a new instance.
     */
    LayoutVisitorBase()
    {
    }

    /**
     * Creates a new instance.
     *
     * @param rightAligned true, if right aligned
     * @param ignoreRotation true, if the rotation ignore
     */
    LayoutVisitorBase( boolean rightAligned, boolean ignoreRotation )
    {
        this.rightAligned = rightAligned;
        this.ignoreRotation = ignoreRotation;
    }

    /**
     * Macht den Root Element zum aktuellen
     *
     * @param root Root Element.
     * @param ren Der ReportRenderer. Er darf nur über {@link #renderer} angesprochen werden.
     */
    void setElement( Element root, ReportRenderer ren )
    {
        x = root.getX();
        y = root.getY();
        // The cast is unconditional, so root must implement TextProperties or this throws
        // ClassCastException.
        rotation = TextPropertyUtils.textRotationOf( (TextProperties)root );
        width = root.getWidth();
        height = root.getHeight();
        this.renderer = ren;
        availableWidth = rotation == 90 || rotation == 270 ? height : width;
        // Resetting the vertical state lets one visitor be reused element after element, each
        // starting at the top.
        lineTop = 0;
        cursorX = 0;
        baseline = 0;
        pendingSpaces = 0;
        lineSpacing = 0;

        // If the element offers no layout font, fontMetrics keeps its prior value, which may come
        // from an earlier element or text element.
        if( root instanceof AbstractFontElement )
        {
            FontStyleKey fontStyle = ( (AbstractFontElement)root ).getLayoutContext();
            if( fontStyle != null )
            {
                fontMetrics = fontStyle.getFont();
            }
        }

        if( root instanceof TextProperties )
        {
            glyphOrientation = ( (TextProperties)root ).getGlyphOrientation();
        }
    }

    /**
     * @see com.inet.report.layout.LineAcceptor#accept(com.inet.report.layout.TextLine)
     */
    @Override
    public boolean accept( TextLine line ) throws LayoutException
    {
        boolean outer;

        // A nonzero spaced height fixes lineSpacing if still unset and pays out owed lines: with 2
        // pending and spaced height 240, lineTop drops by 480 before this line is placed.
        int spacedHeight = line.getSpacedHeight();
        if( spacedHeight != 0 )
        {
            if( lineSpacing == 0 )
            {
                lineSpacing = spacedHeight;
            }
            lineTop += pendingSpaces * lineSpacing;
            pendingSpaces = 0;
        }
        baseline = lineTop + line.getAscent();
        // For orientations 1 and 2 the baseline sinks by half the descent plus leading; descent 60
        // and leading 20 add 50.
        if( glyphOrientation == 2 || glyphOrientation == 1 )
        {
            baseline += line.getDescent() / 2 + line.getLeading();
        }

        ArrayList v = line.getChunks();
        outer = false;
        int alignment = line.getAlignment();
        switch( alignment )
        {
            default:
                cursorX = 0;
                if( glyphOrientation == 1 )
                {
                    cursorX += line.getLeading();
                }
                cursorX += line.getLeftIndent();
                break;
            case 2: // center
                // Center: half the free width plus left indent, e.g. remaining 600 and indent 100
                // give 400.
                cursorX = line.getRemainingWidth() / 2 + line.getLeftIndent();
                break;
            case 3: // right
                if( rightAligned )
                {
                    cursorX = availableWidth;
                    cursorX -= line.getRightIndent();
                    if( line.isMarked() )
                    {
                        // Subtracted here because the first-line indent is added back after the
                        // switch, so a marked right-aligned line starts exactly at availableWidth
                        // minus right indent.
                        cursorX -= line.getFirstLineIndent();
                    }
                }
                else
                {
                    cursorX = line.getRemainingWidth();
                    cursorX += line.getLeftIndent();
                }
                // outer holds only for right-aligned lines with rightAligned set; chunks are then
                // drawn from the right.
                outer = rightAligned;
                if( glyphOrientation == 2 )
                {
                    cursorX -= line.getLeading();
                }
                break;
        }
        // Erstzeileneinzug einfügen
        if( line.isMarked() )
        {
            cursorX += line.getFirstLineIndent();
        }

        boolean needFirst = true;

        int size = v.size();
        // left counts chunks taken and right counts chunks remaining; first makes index 0 be taken
        // first when outer.
        int left = 0;
        int right = size;
        boolean first = true;
        // A synthetic paragraph marker is drawn when the line has chunks or overflows and does not
        // begin with a LayoutParagraph; for an outer line left becomes 1 so no chunk is taken as a
        // leading paragraph.
        if( ( line.isOverflowing() || size > 0 ) && ( size <= 0 || !( v.get( 0 ) instanceof LayoutParagraph ) ) )
        {
            LayoutParagraph lp = new LayoutParagraph( line.getParagraph() );
            lp.setSynthetic( true );
            lp.setOverflowing( line.isOverflowing() );
            lp.setEndVisible( line.isEndVisible() );
            renderer.draw( lp, 0, 0, alignment );
            if( outer )
            {
                first = false;
                left = 1;
            }
        }

        // right aligned lines start with the right side; a leading paragraph comes first
        for( ; right > 0; right-- )
        {
            // Index trace for an outer line of 3 chunks with a paragraph at 0: 0, then 2, then 1;
            // with the synthetic marker instead it is 2, 1, 0; a non-outer line goes 0, 1, 2.
            LayoutChunk chunk = (LayoutChunk)v.get( outer ? first ? 0 : size - left : left );
            first = false;

            // The base width acts as a kind code: 1 text, 2 paragraph, 3 bullet, 6 image, others
            // drawn as generic chunks.
            int baseWidth = chunk.getBaseWidth();

            switch( baseWidth )
            {
                case 1: // text element
                    LayoutTextElement te = (LayoutTextElement)chunk;

                    if( outer )
                    {
                        // Moving left by the width first puts the element's left edge at cursorX
                        // when drawing right to left.
                        cursorX = cursorX - te.getWidth();
                    }
                    if( right == 1 )
                    {
                        te.setVisible( true );
                    }
                    te.setFirst( needFirst );
                    needFirst = false;
                    layoutTextElement( te, alignment, spacedHeight, line.getDescent(), glyphOrientation );
                    if( !outer )
                    {
                        cursorX += te.getWidth();
                    }
                    break;
                case 2: // paragraph
                    // A paragraph moves the line down by lineSpacing unless the line is flagged
                    // overflowed or, when not overflowing, the paragraph suppresses spacing; with
                    // lineSpacing still 0 the move is owed through pendingSpaces.
                    if( !line.isOverflowed() && ( line.isOverflowing() || !( (LayoutParagraph)chunk ).isSpacingSuppressed() ) )
                    {
                        lineTop += lineSpacing;
                        baseline += lineSpacing;
                        if( lineSpacing == 0 )
                        {
                            pendingSpaces++;
                        }
                    }
                    if( right == 1 )
                    {
                        chunk.setVisible( line.isEndVisible() );
                    }
                    ( (LayoutParagraph)chunk ).setOverflowing( line.isOverflowing() );
                    ( (LayoutParagraph)chunk ).setEndVisible( line.isEndVisible() );
                    renderer.draw( chunk, 0, 0, alignment );
                    break;
                default:
                    // Bild auf der Seite ausgeben
                    int drawX = 0;
                    int drawY = 0;
                    LayoutFont ft = fontMetrics;
                    // With no font known the unrotated position is used even for a rotated
                    // element.
                    if( rotation == 0 || ignoreRotation || ft == null )
                    {
                        drawX = x + cursorX;
                        drawY = y + baseline;
                    }
                    else
                    {
                        // drehen
                        if( rotation == 180 )
                        {
                            // unten rechts
                            drawX = x + width - cursorX;
                            drawY = y + height - baseline;
                        }
                        else if( rotation == 90 )
                        {
                            // oben links
                            drawX = x + baseline;
                            drawY = y + height - cursorX;
                        }
                        else if( rotation == 270 )
                        {
                            // unten links
                            drawX = x + width - baseline;
                            drawY = y + cursorX;
                        }
                    }
                    if( chunk.getBaseWidth() == 3 )
                    {
                        // Adjust bullet position based on rotation and width.
                        BulletLayout bulletLayout = (BulletLayout)chunk;

                        // Only bullets with indent up to 2 are shifted; e.g. rotation 90 and
                        // bullet width 100 give drawY plus 55 and drawX minus 145.
                        if( bulletLayout.getIndent() <= 2 )
                        {
                            int correction = 45;
                            switch( rotation )
                            {
                                case 90: // oben links
                                    drawY += bulletLayout.getBulletWidth() - correction;
                                    drawX -= bulletLayout.getBulletWidth() + correction;
                                    break;
                                case 180: // unten rechts
                                    drawY += 2 * bulletLayout.getBulletWidth() - correction;
                                    drawX -= correction;
                                    break;
                                case 270:// unten links
                                    drawY += bulletLayout.getBulletWidth();
                                    drawX += bulletLayout.getBulletWidth() - correction;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    else if( chunk.getBaseWidth() == 6 )
                    {
                        ImageLayout image = (ImageLayout)chunk;

                        // Only unrotated images are shifted: for width 40 and height 20, right
                        // alignment moves drawX left by 600, center by 300, and drawY moves up by
                        // 300.
                        switch( rotation )
                        {
                            case 0:
                                if( alignment == 3 )
                                {
                                    drawX -= image.getWidth() * 15;
                                }
                                else if( alignment == 2 )
                                {
                                    drawX -= image.getWidth() * 15 / 2;
                                }

                                drawY -= image.getHeight() * 15;
                                break;
                            default:
                                break;
                        }
                    }
                    renderer.draw( chunk, drawX, drawY, alignment );

                    if( outer )
                    {
                        cursorX -= chunk.getWidth();
                    }
                    else
                    {
                        cursorX += chunk.getWidth();
                    }
                    break;
            }
            // Cleared after the first chunk, so only that chunk's paragraph check sees the
            // overflowed flag.
            if( line.isOverflowed() )
            {
                line.setOverflowed( false );
            }
            left++;
        }

        // After the line, lineSpacing takes its spaced height when that is nonzero, and is also
        // set to 0 when the paragraph's absolute or relative line spacing is 0.
        if( spacedHeight != 0 || line.getParagraph() != null && ( line.getParagraph().getLineSpacingAbsolute() == 0 || line.getParagraph().getLineSpacingRelative() == 0 ) )
        {
            lineSpacing = spacedHeight;
        }
        lineTop += lineSpacing;
        if( glyphOrientation == 2 || glyphOrientation == 1 )
        {
            // Orientations 1 and 2 also push the next line down by half the descent plus leading,
            // matching the baseline shift.
            lineTop += line.getDescent() / 2 + line.getLeading();
        }
        // An empty line while spacing is unknown is counted, to be paid out once a nonzero spaced
        // height arrives.
        if( lineSpacing == 0 )
        {
            if( line.isEmpty() )
            {
                pendingSpaces++;
            }
        }
        return true;
    }

    /**
     * Set by setElement and overwritten by each text element's font, so later non-text chunks
     * check the most recent font for null.
     */
    private LayoutFont fontMetrics = null;

    /**
     * Draw the LayoutTextElement.
     *
     * @param te the LayoutTextElement
     * @param alignment the alignment of the line
     * @param spacedHeight the spaced height of the line
     * @param descent the descent of the line
     * @param glyphOrientation the glyph orientation
     */
    private final void layoutTextElement( LayoutTextElement te, int alignment, int spacedHeight, int descent,
            int glyphOrientation )
    {
        int drawX;
        int drawY;

        drawX = 0;
        drawY = 0;
        LayoutFont ft = te.getFontRef().getFont();
        this.fontMetrics = ft;
        // A local copy keeps the orientation shift from altering the line baseline used by other
        // chunks.
        int tmpBaseline = this.baseline; // store the baseline of the line
        if( glyphOrientation == 2 || glyphOrientation == 1 )
        {
            // E.g. descent 60, spaced height 300 and ascent 200 give 60 minus 50, so the text sits
            // 10 lower.
            tmpBaseline += descent - ( spacedHeight - ft.getAscent() ) / 2;
        }
        else if( glyphOrientation == 3 )
        {
            // E.g. ascent 200 and spaced height 300 lift the baseline by 50.
            tmpBaseline += ( ft.getAscent() - spacedHeight ) / 2;
        }
        if( rotation == 0 || ignoreRotation )
        {
            drawX = x + cursorX;
            drawY = y + tmpBaseline;
        }
        else
        {
            // drehen
            if( rotation == 180 )
            {
                // unten rechts
                int tmpWidth = te.getWidth();
                if( alignment == 4 )
                {
                    // For alignment 4 the measured text width replaces the layout width in the
                    // mirror; e.g. width 2000, cursorX 300 and text width 500 place drawX at x
                    // plus 1200.
                    tmpWidth = ft.stringWidth( te.getText() );
                }
                drawX = x + this.width - cursorX - tmpWidth;
                drawY = y + this.height - tmpBaseline;
            }
            else if( rotation == 90 )
            {
                // oben links
                drawX = x + tmpBaseline;
                // At 90 degrees the baseline becomes the horizontal offset and cursorX runs upward
                // from the bottom edge.
                drawY = y + this.height - cursorX;
            }
            else if( rotation == 270 )
            {
                // unten links
                drawX = x + this.width - tmpBaseline;
                drawY = y + cursorX;
            }
        }

        renderer.draw( te, drawX, drawY, alignment );
    }
}
