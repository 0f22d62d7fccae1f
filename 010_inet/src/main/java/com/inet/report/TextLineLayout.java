package com.inet.report;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.report.layout.LayoutBlock;

import java.util.ArrayList;

/**
 * Line processor that positions the chunks of the laid out lines of an element.
 */
public class TextLineLayout extends com.inet.report.layout.LineProcessor {

    /**
     * left x position (without rotation)
     */
    int left;

    /**
     * top y position without rotation
     */
    int top;

    /**
     * width of the element
     */
    int width;

    /**
     * height of the element
     */
    int height;

    /**
     * current rotation angle for this element
     */
    int rotation;

    /**
     * number of lines that are empty directly before the current line
     */
    int emptyLines;

    /**
     * current y offset relative to the starting position for the next control
     */
    int lineOffset;

    /**
     * current x offset relative to the starting position for the next control
     */
    int xOffset;

    /**
     * current y offset relative to the starting position for the controls
     */
    int yOffset;

    /**
     * width of the line, may be smaller in case of rotation
     */
    int lineLength;

    /**
     * the line spacing of the last line
     */
    int lineSpacing = 0;

    /**
     * the renderer to print the chunks with
     */
    ReportContext renderer;

    /**
     * If <code>true</code>, right aligned lines are laid out backwards from the end of the line.
     */
    boolean justified = true;

    /**
     * If <code>true</code>, then the rotation is ignored.
     */
    boolean ignoreRotation = false;

    /**
     * the glyph orientation of the element
     */
    private int glyphOrientation;

    /**
     * the layout font of the element or of the last drawn text chunk
     */
    private LayoutFont font;

    /**
     * Default constructor.
     */
    TextLineLayout()
    {

    }

    /**
     * @param justified
     * @param ignoreRotation
     */
    public TextLineLayout( boolean justified, boolean ignoreRotation )
    {
        this.justified = justified;
        this.ignoreRotation = ignoreRotation;
    }

    /**
     * Initializes this layout for the given element.
     *
     * @param e the element
     * @param r the renderer
     */
    void init( Element e, ReportContext r )
    {
        left = e.getX();
        top = e.getY();
        rotation = ElementReportIo.getRotation( (TextProperties)e );
        width = e.getWidth();
        height = e.getHeight();
        renderer = r;
        // At 90 or 270 degrees the text runs along the element height, so the line length swaps to
        // height.
        lineLength = rotation != 90 && rotation != 270 ? width : height;
        lineOffset = 0;
        xOffset = 0;
        yOffset = 0;
        emptyLines = 0;
        lineSpacing = 0;
        // The font is only preset when the element has a font key, and drawText replaces it with
        // the font of each drawn chunk.
        if( e instanceof AbstractFontElement ) {
            StyledFontKey styledFont = ( (AbstractFontElement)e ).getFontKey();
            if( styledFont != null ) {
                font = styledFont.getFont();
            }
        }
        if( e instanceof TextProperties ) {
            glyphOrientation = ( (TextProperties)e ).getGlyphOrientation();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean processLine( LayoutBlock cMutablePofObj ) throws com.inet.report.layout.LayoutException
    {
        // first we need to check if we need to add empty lines before this current line
        int lineSpacing = cMutablePofObj.getLineSpacing();
        // Empty lines are only added to the offset when this line has its own spacing; otherwise
        // they keep accumulating for a later line.
        if( lineSpacing != 0 ) {
            // check if we have no line spacing yet
            if( this.lineSpacing == 0 ) {
                this.lineSpacing = lineSpacing;
            }

            // add the lines to the offset
            lineOffset += ( emptyLines * this.lineSpacing );
            emptyLines = 0;
        }
        // add the offset to the y position
        yOffset = lineOffset + cMutablePofObj.getAscent();

        // glyph orientations 1 and 2 need an extra offset
        if( glyphOrientation == 2 || glyphOrientation == 1 ) {
            yOffset += cMutablePofObj.getDescent() / 2 + cMutablePofObj.getLeading();
        }

        ArrayList chunks = cMutablePofObj.getChunks();
        // how this chunk is aligned
        int align = cMutablePofObj.getAlignment();
        boolean reversed = false;
        // the offset may change because of left/right indent, so get this info now
        switch( align ) {
            case 3:
                // right aligned: when justified, the chunks are placed backwards from the end of the line
                reversed = justified;
                if( justified ) {
                    xOffset = lineLength;
                    xOffset -= cMutablePofObj.getRightIndent();
                    if( cMutablePofObj.isFirstLine() ) {
                        xOffset -= cMutablePofObj.getFirstLineIndent();
                    }
                } else {
                    // measure the line
                    xOffset = cMutablePofObj.getLineWidth();
                    xOffset += cMutablePofObj.getLeftIndent();
                }
                if( glyphOrientation == 2 ) {
                    xOffset -= cMutablePofObj.getLeading();
                }
                break;
            case 2:
                // get the preferred size of the line
                xOffset = cMutablePofObj.getLineWidth() / 2;
                xOffset += cMutablePofObj.getLeftIndent();
                break;
            default:
                xOffset = 0;
                if( glyphOrientation == 1 ) {
                    xOffset += cMutablePofObj.getLeading();
                }
                xOffset += cMutablePofObj.getLeftIndent();
                break;
        }

        if( cMutablePofObj.isFirstLine() ) {
            xOffset += cMutablePofObj.getFirstLineIndent();
        }
        boolean firstChunk = true;
        int chunkNum = chunks.size();
        int i = 0;
        int remaining = chunkNum;
        //check if we need a paragraph break for an empty line
        boolean useBreak = false;
        if( cMutablePofObj.isKeepTogether() || chunkNum > 0 ) {
            useBreak = true;
            // check if the layout text starts with a paragraph break
            if( chunkNum > 0 && chunks.get( 0 ) instanceof com.inet.report.layout.ParagraphBreak ) {
                useBreak = false;
            }
        }
        // whether the next chunk is taken from the start of the list
        boolean fromStart = true;

        if( useBreak ) {
            com.inet.report.layout.ParagraphBreak emptyLine = new com.inet.report.layout.ParagraphBreak( cMutablePofObj.getParagraphFormat() );
            emptyLine.setSingleBreak( true );
            emptyLine.setKeepTogether( cMutablePofObj.isKeepTogether() );
            emptyLine.setPageBreakBefore( cMutablePofObj.isPageBreakBefore() );
            renderer.render( emptyLine, 0, 0, align );

            // Right aligned lines are walked backwards; with i = 1 the first chunk fetched is the
            // last one in the list (chunkNum - 1).
            if( reversed ) {
                i = 1;
                fromStart = false;
            }
        }

        while( remaining > 0 ) {
            com.inet.report.layout.LayoutElement chunk =
                (com.inet.report.layout.LayoutElement)chunks.get( reversed ? fromStart ? 0 : chunkNum - i : i );
            fromStart = false;
            switch( chunk.getElementType() ) {
                case 1: {
                    // draw this text chunk
                    int width;

                    com.inet.report.layout.TextChunk textChunk = (com.inet.report.layout.TextChunk)chunk;
                    if( reversed ) {
                        xOffset -= textChunk.getWidth();
                    }
                    // the last chunk of the line
                    if( remaining == 1 ) {
                        textChunk.setLast( true );
                    }
                    // mark whether this is the first text chunk of the line
                    textChunk.setFirst( firstChunk );
                    width = textChunk.getWidth();
                    // Verbatim text has its width reset to the measured string width before
                    // drawing, while the advance still uses the width read before.
                    if( align == 4 ) {
                        // has to reset width field, for writing verbatim text
                        textChunk.setWidth( textChunk.getLayoutFont().stringWidth( textChunk.getText() ) );
                    }
                    drawText( textChunk, align, lineSpacing, cMutablePofObj.getDescent(), glyphOrientation );

                    if( ! reversed ) {
                        xOffset += width;
                    }
                    firstChunk = false;
                    break;
                }
                case 2:
                    // a paragraph break advances by one line
                    if( ! cMutablePofObj.isContinued() && ( cMutablePofObj.isKeepTogether() || ! ( (com.inet.report.layout.ParagraphBreak)chunk ).isSingleBreak() ) ) {
                        lineOffset += this.lineSpacing;
                        yOffset += this.lineSpacing;
                        // only count this as empty line if no line spacing has been set
                        if( this.lineSpacing == 0 ) {
                            emptyLines++;
                        }
                    }
                    if( remaining == 1 ) {
                        chunk.setLast( cMutablePofObj.isPageBreakBefore() );
                    }
                    ( (com.inet.report.layout.ParagraphBreak)chunk ).setKeepTogether( cMutablePofObj.isKeepTogether() && !cMutablePofObj.isContinued() );
                    ( (com.inet.report.layout.ParagraphBreak)chunk ).setPageBreakBefore( cMutablePofObj.isPageBreakBefore() );
                    renderer.render( chunk, 0, 0, align );
                    break;
                default: {
                    // other chunks like bullets and images
                    int yOff = 0;

                    int xOff = 0;
                    LayoutFont font = this.font;
                    // Without a font, or without rotation, the chunk is placed unrotated;
                    // unsupported angles leave the position at 0, 0.
                    if( rotation == 0 || ignoreRotation || font == null ) {
                        xOff = left + xOffset;
                        yOff = top + yOffset;
                    } else {
                        if( rotation == 180 ) {
                            xOff = left + width - xOffset;
                            yOff = top + height - yOffset;
                        } else if( rotation == 90 ) {
                            xOff = left + yOffset;
                            // transform in an inverse way
                            yOff = top + height - xOffset;
                        } else if( rotation == 270 ) {
                            xOff = left + width - yOffset;
                            yOff = top + xOffset;
                        }
                    }
                    // adjust the position of bullets
                    if( chunk.getElementType() == 3 ) {
                        com.inet.report.layout.BulletChunk bulletChunk = (com.inet.report.layout.BulletChunk)chunk;
                        // Only bullets with index 2 or below are shifted, by fixed distances of 45
                        // that depend on the rotation.
                        if( bulletChunk.getIndex() <= 2 ) {
                            switch( rotation ) {
                                case 90:
                                    yOff += bulletChunk.getBulletSize() - 45;
                                    xOff -= bulletChunk.getBulletSize() + 45;
                                    break;
                                case 180:
                                    yOff += 2 * bulletChunk.getBulletSize() - 45;
                                    xOff -= 45;
                                    break;
                                case 270:
                                    yOff += bulletChunk.getBulletSize();
                                    xOff += bulletChunk.getBulletSize() - 45;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if( chunk.getElementType() == 6 ) {
                        com.inet.report.layout.ImageElement image = (com.inet.report.layout.ImageElement)chunk;
                        switch( rotation ) {
                            case 0:
                                // move the offset in case of an aligned figure
                                if( align == 3 ) {
                                    // right aligned figure
                                    xOff -= image.getWidth() * 15;
                                } else if( align == 2 ) {
                                    // centered figure
                                    xOff -= ( image.getWidth() * 15 ) / 2;
                                }
                                // move the image above the base line
                                yOff -= image.getHeight() * 15;
                                break;
                            default:
                                break;
                        }
                    }
                    renderer.render( chunk, xOff, yOff, align );
                    if( reversed ) {
                        xOffset -= chunk.getWidth();
                    } else {
                        xOffset += chunk.getWidth();
                    }
                    break;
                }
            }
            // reset the continuation flag after the first chunk
            if( cMutablePofObj.isContinued() ) {
                cMutablePofObj.setContinued( false );
            }

            i++;
            remaining--;
        }
        // store the line spacing of this line
        if( lineSpacing != 0 || ( cMutablePofObj.getParagraphFormat() != null && ( cMutablePofObj.getParagraphFormat().getLineSpacingAbsolute() == 0 || cMutablePofObj.getParagraphFormat()
            .getLineSpacingRelative() == 0d ) ) ) {
            this.lineSpacing = lineSpacing;
        }
        // advance to the next line
        lineOffset += this.lineSpacing;
        if( glyphOrientation == 2 || glyphOrientation == 1 ) {
            lineOffset += cMutablePofObj.getDescent() / 2 + cMutablePofObj.getLeading();
        }
        // An empty line only counts as empty while no spacing is known, so it is not advanced
        // twice.
        if( this.lineSpacing == 0 && cMutablePofObj.isEmpty() ) {
            emptyLines++;
        }
        return true;
    }

    /**
     * Print the given text chunk on the given position with the given font information.
     *
     * @param chunk the text chunk to print
     * @param align 1 = left, 2 = center, 3 = right, 4 == verbatim
     * @param lineSpacing configured lineSpacing of the associated paragraph
     * @param lineDescent the maximum descent for the current line
     * @param glyphOrientation the glyph orientation of the current segment. This influences the base line.
     */
    private final void drawText( com.inet.report.layout.TextChunk chunk, int align, int lineSpacing, int lineDescent, int glyphOrientation )
    {
        int x = 0;
        int y = 0;

        LayoutFont font = chunk.getFont().getFont();
        this.font = font;

        int baseLineOffset = yOffset;
        if( glyphOrientation == 2 || glyphOrientation == 1 ) {
            // position in the center
            baseLineOffset = baseLineOffset + lineDescent - ( lineSpacing - font.getAscent() ) / 2;
        } else if( glyphOrientation == 3 ) {
            baseLineOffset += ( font.getAscent() - lineSpacing ) / 2;
        }
        if( rotation == 0 || ignoreRotation ) {
            x = left + xOffset;
            y = top + baseLineOffset;
        } else {
            if( rotation == 180 ) {
                int element_widthXTwip = chunk.getWidth();
                // At 180 degrees the chunk is mirrored, so x has to move left by the full chunk
                // width, measured again for verbatim text.
                if( align == 4 ) {
                    // has to reset width field, for writing verbatim text
                    element_widthXTwip = font.stringWidth( chunk.getText() );
                }
                x = left + width - xOffset - element_widthXTwip;

                y = top + height - baseLineOffset;
            } else if( rotation == 90 ) {
                x = left + baseLineOffset;
                y = top + height - xOffset;
            } else if( rotation == 270 ) {
                x = left + width - baseLineOffset;
                y = top + xOffset;
            }
        }
        renderer.render( chunk, x, y, align );
    }
}
