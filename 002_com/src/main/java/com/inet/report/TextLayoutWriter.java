package com.inet.report;

import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ExpandableRow;
import com.inet.report.layout.ImageElement;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutConsumer;
import com.inet.report.layout.LayoutContainer;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.TextAttributes;
import com.inet.report.layout.TextElement;

import java.util.ArrayList;

/**
 * Places the lines of a text element.
 */
public class TextLayoutWriter extends LayoutConsumer {

    /**
     * The x position
     */
    int x;

    /**
     * The y position
     */
    int y;

    /**
     * The width
     */
    int width;

    /**
     * The height
     */
    int height;

    /**
     * The rotation applied to the text lines.
     */
    int rotation;

    /**
     * The number of empty lines whose spacing is not yet known
     */
    int pendingSpaces;

    /**
     * The offset for the current line
     */
    int lineOffset;

    /**
     * The x position for the current box
     */
    int xCursor;

    /**
     * The y position for the current box
     */
    int yCursor;

    /**
     * The available width of a line.
     */
    int lineWidth;

    /**
     * Stores the line spacing.
     */
    int lineSpacing = 0;

    /**
     * the placer to use
     */
    ReportContext placer;

    /**
     * Helper variable to store the alignment.
     */
    boolean justify = true;

    /**
     * Helper variable to store if rotation is disabled.
     */
    boolean rotationDisabled = false;

    /**
     * Read in init. Values 1, 2 and 3 change the vertical placement of lines and text.
     */
    private int glyphOrientation;

    /**
     * Creates an empty writer.
     */
    TextLayoutWriter() {

    }

    /**
     * The default constructor.
     * 
     * @param justify Boolean parameter makes justification true.
     * @param rotationDisabled flag to disable rotation of Text whole box
     */
    public TextLayoutWriter( boolean justify, boolean rotationDisabled ) {
        this.justify = justify;
        this.rotationDisabled = rotationDisabled;
    }

    /**
     * Initialize the line Layout.
     * 
     * @param element the text element to be written
     * @param placer the output to write the text into
     */
    void init( Element element, ReportContext placer ) {
        // The rotation cast requires element to be TextProperties. All per-element cursor state is
        // reset. currentFont keeps its earlier value if the element has no font info.
        this.x = element.getX();
        this.y = element.getY();
        this.rotation = ElementFormatter.getRotation( ( TextProperties )element );
        this.width = element.getWidth();
        this.height = element.getHeight();
        this.placer = placer;
        // At 90 and 270 degrees lines run along the element's height.
        this.lineWidth = rotation != 90 && rotation != 270 ? width : height;
        lineOffset = 0;
        xCursor = 0;
        yCursor = 0;
        pendingSpaces = 0;
        lineSpacing = 0;
        if( element instanceof AbstractFontElement ) {
            TextAttributes fi = ( ( AbstractFontElement )element ).getFontInfo();
            if( fi != null ) {
                currentFont = fi.getFont();
            }
        }
        if( element instanceof TextProperties ) {
            glyphOrientation = ( ( TextProperties )element ).getGlyphOrientation();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean layoutLine( LayoutContainer line ) throws LayoutException {
        // Use the line spacing of the line if it is defined.
        int spacing = line.getLineSpacing();
        // Empty lines seen while spacing was unknown are applied now, e.g. 2 pending at 240 adds
        // 480.
        if( spacing != 0 ) {
            if( lineSpacing == 0 ) {
                lineSpacing = spacing;
            }
            lineOffset += pendingSpaces * lineSpacing;
            pendingSpaces = 0;

        }

        // Calculate the Y position for this line.
        yCursor = lineOffset + line.getAscent();
        // The same half descent plus leading is added to lineOffset after the line.
        if( glyphOrientation == 2 || glyphOrientation == 1 ) {
            yCursor += line.getDescent() / 2 + line.getLeading();
        }

        // Calculate the x position and printing order
        ArrayList segments = line.getChunks();

        // The alignment of the line
        int alignment = line.getAlignment();
        boolean reversed = false; // true: segments are placed from the last to the first
        // 2 centers in the remaining width, 3 aligns right, and anything else starts at the left
        // indent.
        switch( alignment ) {
            default:
                xCursor = 0;
                if( glyphOrientation == 1 ) {
                    xCursor += line.getLeading();
                }
                xCursor += line.getLeftIndent();
                break;

            case 2:
                xCursor = line.getRemainingWidth() / 2 + line.getLeftIndent();
                break;

            case 3:
                reversed = justify;
                // With justify the line is laid from the right edge leftward. The first-line
                // indent subtracted here is added back below, so its net effect is zero in this
                // branch.
                if( justify ) {
                    xCursor = lineWidth;
                    xCursor -= line.getRightIndent();
                    if( line.isFirstLine() ) {
                        xCursor -= line.getFirstLineIndent();
                    }
                } else {
                    xCursor = line.getRemainingWidth();
                    xCursor += line.getLeftIndent();
                }
                if( glyphOrientation == 2 ) {
                    xCursor -= line.getLeading();
                }
                break;
        }

        // Add first indent.
        if( line.isFirstLine() ) {
            xCursor += line.getFirstLineIndent();
        }

        // Add a dummy line marker if this line does not start with one
        boolean first = true;
        int count = segments.size();
        int i = 0;
        int remainingSegments = count;
        // without a new marker, a reversed line starts with its existing first segment
        boolean startWithFirst = true;
        // A marker row is placed first unless the first chunk already is an ExpandableRow. A line
        // with only a break still gets one.
        if( ( line.hasLineBreak() || count > 0 )
            && !( count > 0 && ( segments.get( 0 ) instanceof ExpandableRow ) ) ) {
            ExpandableRow row = new ExpandableRow( line.getParagraphProperties() );
            row.setMarker( true );
            row.setLineBreak( line.hasLineBreak() );
            row.setParagraphEnd( line.isParagraphEnd() );
            placer.place( row, 0, 0, alignment );
            if( reversed ) {
                startWithFirst = false;
                i = 1;
            }
        }

        // Loop over all segments and place them
        while( remainingSegments > 0 ) {
            // Reversed order with a new marker: for 3 chunks, indexes 2, 1, 0. Without one, the
            // existing row at 0 comes first, then 2, 1.
            LayoutChunk el =
                ( LayoutChunk )segments.get( reversed ? ( startWithFirst ? 0 : count - i ) : i );
            startWithFirst = false;
            switch( el.getChunkType() ) {
                case 1:
                    TextElement te = ( TextElement )el;
                    if( reversed ) {
                        xCursor -= te.getWidth();
                    }
                    if( remainingSegments == 1 ) {
                        te.setContinued( true );
                    }
                    te.setFirst( first );
                    // For alignment 4 the text is drawn at its measured width, while the cursor
                    // still moves by the laid-out width.
                    int oldWidth = te.getWidth();
                    if( alignment == 4 ) {
                        te.setWidth( te.getFont().stringWidth( te.getText() ) );
                    }
                    drawText(
                              te,
                              alignment,
                              spacing,
                              line.getDescent(),
                              glyphOrientation );
                    if( !reversed ) {
                        xCursor += oldWidth;
                    }
                    first = false;
                    break;
                case 2:
                    // A row advances the offset unless a line feed is skipped. A marker advances
                    // it only on a line break. While spacing is unknown it is counted as pending.
                    if( !line.isSkipLineFeed() && ( line.hasLineBreak() || !( ( ExpandableRow )el )
                        .isMarker() ) ) {
                        lineOffset += lineSpacing;
                        yCursor += lineSpacing;
                        if( lineSpacing == 0 ) {
                            pendingSpaces++;
                        }
                    }
                    if( remainingSegments == 1 ) {
                        el.setContinued( line.isParagraphEnd() );
                    }
                    ( ( ExpandableRow )el )
                        .setLineBreak( line.hasLineBreak() && !line.isSkipLineFeed() );
                    ( ( ExpandableRow )el ).setParagraphEnd( line.isParagraphEnd() );
                    placer.place( el, 0, 0, alignment );
                    break;
                default:
                    int localX = 0;
                    int localY = 0;
                    ReportFont font = currentFont;
                    // Rotation is applied only once a font is known, either from init or from the
                    // last drawn text.
                    if( rotation != 0 && !rotationDisabled && font != null ) {
                        if( rotation == 180 ) {
                            localX = x + width - xCursor;
                            localY = y + height - yCursor;
                        } else {
                            if( rotation == 90 ) {
                                localX = x + yCursor;
                                localY = -xCursor + y + height;
                            } else if( rotation == 270 ) {
                                localX = x + width - yCursor;
                                localY = xCursor + y;
                            }
                        }
                    } else {
                        localX = x + xCursor;
                        localY = y + yCursor;
                    }
                    // check if a bullet or an image needs a correction
                    if( el.getChunkType() == 3 ) {
                        BulletChunk bulletChunk = ( BulletChunk )el;
                        if( bulletChunk.getLevel() <= 2 ) { // only for low bullet levels
                            switch( rotation ) {
                                case 90:
                                    localY += bulletChunk.getBulletHeight() - 45;
                                    localX -= bulletChunk.getBulletHeight() + 45;
                                    break;
                                case 180:
                                    localY += 2 * bulletChunk.getBulletHeight() - 45;
                                    localX -= 45;
                                    break;
                                case 270:
                                    localY += bulletChunk.getBulletHeight();
                                    localX += bulletChunk.getBulletHeight() - 45;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if( el.getChunkType() == 6 ) {
                        ImageElement image = ( ImageElement )el;
                        switch( rotation ) {
                            case 0:
                                // Only unrotated images are corrected: right alignment shifts by
                                // the full scaled width, center by half, and the image is raised
                                // by its scaled height.
                                if( alignment == 3 ) {
                                    localX -= image.getWidth()
                                            * 15;
                                } else if( alignment == 2 ) {
                                    localX -= image.getWidth()
                                            * 15 / 2;
                                }
                                localY -= image.getHeight() * 15;
                                break;
                            default:
                                // only rotation 0 is corrected
                                break;
                        }
                    }

                    placer.place( el, localX, localY, alignment );
                    xCursor += reversed ? -el.getWidth() : el.getWidth();
            }

            // Cleared after the first segment, so only that one can skip the line feed.
            if( line.isSkipLineFeed() ) {
                line.setSkipLineFeed( false );
            }
            i++;
            remainingSegments--;
        }

        // This line's spacing is adopted when nonzero, or when the paragraph has a zero absolute
        // or relative spacing, which can reset it to 0.
        if( spacing != 0
            || ( line.getParagraphProperties() != null && ( line.getParagraphProperties()
                .getLineSpacingAbsolute() == 0 || line.getParagraphProperties()
                .getLineSpacingRelative() == 0 ) ) ) {
            lineSpacing = spacing;
        }
        lineOffset += lineSpacing;
        if( glyphOrientation == 2 || glyphOrientation == 1 ) {
            lineOffset += line.getDescent() / 2 + line.getLeading();
        }
        // An empty line with unknown spacing is stacked until a later line supplies one.
        if( lineSpacing == 0 && line.isEmpty() ) {
            pendingSpaces++;
        }
        return true;
    }

    /** current font */
    private ReportFont currentFont = null;

    /**
     * Writes a text into the placer
     * 
     * @param text the text to write
     * @param alignment the alignment of the text
     * @param lineHeight the line spacing of the line that the text will be part of,
     *            might be zero.
     * @param lineDescent the descent of the line that the text will be part.
     * @param orientation the glyphOrientation of the text
     */
    private final void drawText( TextElement text, int alignment, int lineHeight, int lineDescent, int orientation ) {
        // Sets currentFont, which later non-text chunks use for rotation.
        int localX = 0;
        int localY = 0;
        ReportFont font = text.getStyle().getFont();
        currentFont = font;

        int localYCursor = yCursor;
        if( orientation == 2 || orientation == 1 ) {
            localYCursor += lineDescent
                    - ( lineHeight - font.getAscent() ) / 2;
        } else if( orientation == 3 ) {
            localYCursor += ( font.getAscent() - lineHeight ) / 2;
        }

        if( rotation != 0 && !rotationDisabled ) {
            if( rotation == 180 ) {
                // At 180 degrees the mirrored point is the right end of the text, so its width is
                // subtracted.
                int rx = text.getWidth();
                if( alignment == 4 ) {
                    rx = font.stringWidth( text.getText() );
                }
                localX = x + width - xCursor - rx;
                localY = y + height - localYCursor;
            } else {
                if( rotation == 90 ) {
                    localX = x + localYCursor;
                    localY = -xCursor + y + height;
                } else if( rotation == 270 ) {
                    localX = x + width - localYCursor;
                    localY = xCursor + y;
                }
            }
        } else {
            localX = x + xCursor;
            localY = y + localYCursor;
        }
        placer.place( text, localX, localY, alignment );
    }
}
