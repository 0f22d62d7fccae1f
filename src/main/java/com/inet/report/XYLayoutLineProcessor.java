package com.inet.report;

import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.LineLayoutPageFullException;
import com.inet.report.layout.LineOfFormattedChunks;
import com.inet.report.layout.LineProcessor;
import com.inet.report.layout.TextChunk;

import java.util.ArrayList;

/**
 * The LineProcessor implementation for XY positioning elements.
 */
public class XYLayoutLineProcessor extends LineProcessor
{
    private static final long serialVersionUID = -4553867850863561118L;

    int elementX;
    int elementY;
    int elementWidth;
    int elementHeight;
    int textRotation;
    int emptyLines;

    int lineY; // the Pointer where the line is placed. Counted from the top position of the element.
    int lineX; // the Pointer where the line must be placed inside. Counted from the left position of the element.
    int baseline; // the Pointer where the line must be placed inside. Counted from the top position of the element, so similar to lineY, but with some additional pixel for the Ascent.
    int lineWidth; // the available width of a line.

    /** saves the height of the last printed line in x direction */
    int lastLineHeight = 0;
    /** the renderer. We need this to hand out the chunks with the offset, so the chunk is drawn on the correct location */
    RendererBase renderer;


    /** true if right aligned lines are drawn starting at the right edge */
    boolean processFromRight = true;
    /** true if the renderer should not apply the text rotation, because the renderer handels the rotation by himself. */
    boolean doNotRotate = false;

    /**
     * Simple constructor
     */
    XYLayoutLineProcessor()
    {
    }

    /**
     * Creates a new LineProcessor for fixed size elements.
     * @param processFromRight true to draw right aligned lines starting at the right edge
     * @param doNotRotate true if the renderer should not apply the text rotation, because the renderer handels the rotation by himself
     */
    public XYLayoutLineProcessor(boolean processFromRight, boolean doNotRotate)
    {
        super();
        this.processFromRight = processFromRight;
        this.doNotRotate = doNotRotate;
    }

    /**
     * Reset the LineProcessor.
     * Set the location and size for the element.
     * @param e  the element
     * @param renderer  the renderer to get the offset values
     */
    void reset(Element e, RendererBase renderer)
    {
        elementX = e.getX();
        elementY = e.getY();
        textRotation = TextPropertiesUtils.evalTextRotation((TextProperties)e);
        elementWidth = e.getWidth();
        elementHeight = e.getHeight();
        this.renderer = renderer;
        // With a rotation of 90 or 270 the text runs along the element's height, so the height
        // becomes the available line width.
        lineWidth = (textRotation == 90 || textRotation == 270)? elementHeight: elementWidth; // switch width and height, because in this case the line is drawn vertical
        lineY = 0;
        lineX = 0;
        baseline = 0;
        emptyLines = 0;
        lastLineHeight = 0;
        // Seeds lastLayout so that non-text chunks placed before any text still take the rotated
        // branch.
        if (e instanceof AbstractFontElement)
        {
            FontContext layoutContext = ((AbstractFontElement)e).getFontContext();
            if (layoutContext != null)
            {
                // initial layout before any text chunk was drawn
                lastLayout = layoutContext.getFontLayout();
            }
        }
        if(e instanceof TextProperties)
        {
            glyphOrientation = ((TextProperties)e).getGlyphOrientation();
        }
    }

    /**
     * Process one line and draw it directly to the renderer.
     * @param line the line of formated chunks from LineLayout
     * @return always true
     * @throws LineLayoutPageFullException
     */
    @Override
    public boolean processLine(LineOfFormattedChunks line) throws LineLayoutPageFullException
    {
        int heightLine = line.getLineSpacing();
        if (heightLine != 0)
        {
            // Blank lines seen before the first line with real spacing take this line's height, so
            // the gap of emptyLines is applied only now.
            if(lastLineHeight == 0)
            {
                lastLineHeight = heightLine;
            }
            lineY += lastLineHeight * emptyLines;
            emptyLines = 0;
        }

        // calculate baseline
        baseline = lineY + line.getAscent();
        if(glyphOrientation == 2 || glyphOrientation == 1) // vertical glyph orientations
        {
            // Vertical glyph orientations push the baseline down by half the descent plus the
            // leading.
            baseline += (line.getDescent()/2)+line.getLeading();
        }

        // calculate the start point of the line
        ArrayList<Chunk> chunks = line.getChunks();
        int alignment = line.getAlignment();
        boolean fromRight;
        switch(alignment)
        {
            case 2 : // center
                fromRight = false;
                lineX = line.getWidthLeft() / 2 + line.getLeftIndent();
                break;
            case 3 : // right
                fromRight = processFromRight;
                if (fromRight)
                { // start at the right edge
                    // Right-aligned lines drawn from the right edge start at lineWidth and move
                    // left; each chunk subtracts its width before it is drawn.
                    lineX = lineWidth;
                    lineX -= line.getRightIndent(); // ok
                    
                    if (line.isFirstLineInParagraph())
                    {
                        lineX -= line.getFirstLineIndent();
                    }                    
                }
                else
                { // start after the remaining width
                    lineX = line.getWidthLeft();
                    lineX += line.getLeftIndent();
                }
                if(glyphOrientation == 2)
                {
                    lineX -= line.getLeading();
                }
                break;
            default: // left
                fromRight = false;
                lineX = 0;
                if(glyphOrientation == 1)
                {
                    lineX += line.getLeading();
                }
                lineX += line.getLeftIndent(); // ok
                break;
        }

        if (line.isFirstLineInParagraph())
        {
            // For right alignment drawn from the right edge this runs after the subtraction above,
            // so the two cancel out.
            lineX += line.getFirstLineIndent(); // here is the problem, the firstLineIndent is already counted !!
        }

        boolean isFirst = true;
        
        int chunkcount=chunks.size();
        int index = 0;
        int remaining = chunkcount;
        boolean firstPass = true;
        // draw a line break first if the line does not start with one
        if ( (line.isFirstLine() || chunkcount > 0) && (chunkcount <= 0 || !(chunks.get(0) instanceof LineBreakChunk)) )
        {
            Chunk lineBreak = new LineBreakChunk(line.getParagraphProperties());
            ((LineBreakChunk)lineBreak).setLineBreak(true);
            ((LineBreakChunk)lineBreak).setFirstLine(line.isFirstLine());
            ((LineBreakChunk)lineBreak).setLastLine(line.isLastLine());
            renderer.drawChunk(lineBreak, 0, 0, alignment);
            if(fromRight)
            {
                // the first chunk is no line break, so process all chunks in reverse order
                firstPass = false;
                // Index 1 makes the first chunk picked chunkcount - 1, so the chunks are walked
                // from the last one back to the first.
                index = 1;
            }
        }

        // when drawing from the right, a leading line break is processed first, then the other chunks in reverse order
        for(; remaining > 0; remaining--)
        {
            // Drawing from the right: a leading line break at 0 is taken first, then the chunks
            // from last to first. Otherwise they go in order.
            Chunk chunk = chunks.get(fromRight ? (firstPass ? 0 : chunkcount - index) : index);
            firstPass = false;
            switch (chunk.getChunkType())
            {
                case 1: // text
                    TextChunk text = (TextChunk)chunk;
                    if(fromRight)
                    {
                        lineX -= text.getWidth();
                    }
                    
                    int stringWidth;
                    if (remaining == 1)
                    {
                        text.setLast(true);
                    }
                    text.setFirst(isFirst); // only the first text chunk of the line is marked as first
                    isFirst = false;
                    stringWidth = text.getWidth();
                    // Justified text is drawn at its natural string width, but the space it takes
                    // on the line (stringWidth) keeps the stretched width.
                    if (alignment == 4) // justified
                    {
                        text.setWidth(text.getFontLayout().stringWidth(text.getText())); // use the plain width of the string
                    }
                    drawString(text, alignment, heightLine, line.getDescent(), glyphOrientation);
                    if(!fromRight)
                    {
                        lineX += stringWidth;
                    }
                    break;
                case 2: // line break
                    // A page-breaking line does not move down. A bare line break moves down only
                    // on the first line.
                    if(!line.isPageBreaker() && (line.isFirstLine() || !((LineBreakChunk)chunk).isOnlyLineBreak()))
                    {
                        lineY += lastLineHeight;
                        baseline += lastLineHeight;

                        // A line break with no known line height yet is counted as an empty line
                        // and resolved later once a height is known.
                        if (lastLineHeight == 0)
                        {
                            emptyLines++;
                        }
                    }
                    if (remaining == 1)
                    {
                        chunk.setLast(line.isLastLine()); // important for linebreak to basetext. Normaly only set for the Text.
                    }
                    ((LineBreakChunk)chunk).setFirstLine(line.isFirstLine() && !line.isPageBreaker());
                    ((LineBreakChunk)chunk).setLastLine(line.isLastLine());
                    renderer.drawChunk(chunk, 0, 0, alignment);
                    break;
                default:
                    int x = 0;
                    int y = 0;
                    // the last used font layout
                    FontLayout lastLayout = this.lastLayout;
                    // Without rotation, with the renderer rotating itself, or without any font
                    // layout yet, the chunk is placed in unrotated coordinates.
                    if (textRotation == 0 || doNotRotate || lastLayout == null )
                    {
                        x = elementX+lineX;
                        y = elementY+baseline;
                    }
                    else if (textRotation == 180)
                    {
                        x = elementX + elementWidth - lineX;
                        y = elementY + elementHeight - baseline;
                    }
                    else if (textRotation == 90)
                    {
                        x= (elementX + baseline);
                        y=(-lineX) + elementY + elementHeight;
                    }
                    else if (textRotation == 270)
                    {
                        x= (elementX + elementWidth - baseline);
                        y= (lineX) + elementY;
                    }
                    if(chunk.getChunkType()==3) // bullet
                    {
                        BulletChunk bulletChunk=(BulletChunk)chunk;
                        if (bulletChunk.getBulletType()<=2)
                        {
                            switch (textRotation)
                            {
                            case 90:
                                // Bullet types up to 2 are moved by their height offset and a
                                // fixed 45-unit correction that depends on the rotation.
                                y= y + bulletChunk.getHeightOffset() - 45;
                                x= (x - bulletChunk.getHeightOffset()) - 45;
                                break;
                            case 180:
                                y= y + 2 * bulletChunk.getHeightOffset() - 45;
                                x=x - 45;
                                break;
                            case 270:
                                y= y + bulletChunk.getHeightOffset();
                                x= (x + bulletChunk.getHeightOffset()) - 45;
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    else if(chunk.getChunkType()==6) // image
                    {
                        ImageChunk imageChunk=(ImageChunk)chunk;
                        switch (textRotation)
                        {
                        case 0:
                            if (alignment==3)
                            {
                                // Image sizes are multiplied by 15 to get layout units. The image
                                // is drawn upward from the baseline and shifted left for right or
                                // center alignment.
                                x =  x - imageChunk.getWidth() * 15;
                            }
                            else if (alignment == 2){
                                x =  x - imageChunk.getWidth() * 15 / 2;
                            }
                            y =  y - imageChunk.getHeight() * 15;
                            break;
                        default:
                            // nothing to do here
                            break;
                        }
                    }

                    renderer.drawChunk(chunk, x, y, alignment);
                    if(fromRight)
                    {
                        lineX -= chunk.getWidth();
                    }
                    else
                    {
                        lineX += chunk.getWidth();
                    }
                    break;
            }

            // The page-breaker flag only affects the first chunk processed, so it is cleared after
            // that.
            if ( line.isPageBreaker() )
            {
                line.setPageBreaker(false);
            }
            index++;
        }

        // Keeps the previous height when this line has none, except when a zero paragraph line
        // spacing makes 0 the real height.
        if(heightLine != 0 || line.getParagraphProperties() != null && (line.getParagraphProperties().getLineSpacingAbsolute() == 0 || line.getParagraphProperties().getLineSpacingRelative() == 0.0))
        {
            lastLineHeight = heightLine;//need to remember this, as last linebreak has height 0
        }

        lineY += lastLineHeight;
        if(glyphOrientation == 2 || glyphOrientation == 1)
        {
            lineY += (line.getDescent()/2)+line.getLeading();
        }

        // An empty line with no known height is counted so that a later line can make up the
        // vertical space.
        if (lastLineHeight == 0 && line.isEmpty())
        {
            this.emptyLines++;
        }
        return true;
    }
    private FontLayout lastLayout = null;
    private int glyphOrientation;

    /**
     * Draw the string into the layout context using the specified TextElement and Text.
     *
     * @param text  the text
     * @param alignment  the alignment of the text
     * @param heightLine  the line spacing
     * @param lineDescend the descend of the line
     * @param glyphOrientation the glyph orientation
     */
    private final void drawString(TextChunk text, int alignment, int heightLine, int lineDescend, int glyphOrientation)
    {
        int x,y;
        FontLayout layout = text.getFontContext().getFontLayout();
        lastLayout = layout;
        int yposition = baseline;
        
        if (glyphOrientation == 2 || glyphOrientation == 1)
        {
            // For vertical glyph orientations the text is centred in the line, shifted by the
            // descent.
            yposition += (lineDescend-(heightLine-layout.getAscent())/2);
        }
        else if(glyphOrientation == 3)
        {
            yposition += (layout.getAscent()-heightLine)/2;
        }
        
        if (textRotation == 0 || doNotRotate)
        {
            x= elementX+lineX;
            y= (yposition + elementY);
        }
        else if (textRotation == 180)
        {
            int width;
            if (alignment == 4) // the width is just part of the justified text layout
            {
                width = layout.stringWidth(text.getText());
            }
            else
            {
                width = text.getWidth();
            }
            // At 180 degrees the text runs right to left, so its left edge lies one string width
            // before the mirrored position.
            x= (elementX + elementWidth - lineX) - width;
            y= (elementY + elementHeight) - yposition;
        }
        else if (textRotation == 90)
        {
            x= (elementX + yposition);
            y=(-lineX) + elementY + elementHeight;
        }
        else if (textRotation == 270)
        {
            x= (elementX + elementWidth - yposition);
            y= (lineX) + elementY;
        }
        else
        {
            x=0;
            y=0;
        }
        renderer.drawChunk(text, x, y, alignment);
    }
}
