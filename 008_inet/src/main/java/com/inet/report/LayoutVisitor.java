package com.inet.report;

import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.FontMetricsBase;
import com.inet.report.layout.LayoutItem;
import com.inet.report.layout.FontKey;
import com.inet.report.layout.LineBreakElement;
import com.inet.report.layout.LineLayout;
import com.inet.report.layout.ImageBox;
import com.inet.report.layout.TextChunk;

import java.util.ArrayList;

/**
 * Visits the lines of a text layout and passes their elements at computed positions to the renderer.
 */
class LayoutVisitor extends LayoutItem {
    /**
     * X position on the canvas
     */
    int left;

    /**
     * Y position on the canvas
     */
    int top;

    /**
     * Text object target width
     */
    int width;

    /**
     * Text object target height
     */
    int height;

    /**
     * Text object rotation in degrees
     */
    int rotation;

    /**
     * Current line length, the width or for vertical rotation the height
     */
    int lineLength;

    /**
     * Empty lines counted while the line spacing was still zero
     */
    int pendingSpaces;

    /**
     * Offset of glyph base line, including spaces and previous lines
     */
    int accumulatedOffset;

    /**
     * Inner offset position on a line
     */
    int cursorPosition;

    /**
     * Offset of glyph base line of the current line
     */
    int flowOffset;

    /**
     * Line spacing
     */
    int lineSpacing;

    /**
     * The renderer which receives the layout elements
     */
    ReportContext2 renderer;

    /**
     * true, if right aligned lines are laid out from the line end backwards
     */
    boolean flipped;

    /**
     * true, if the rotation of the element is ignored
     */
    boolean noRotation;

    /**
     * Create a new LayoutVisitor
     */
    LayoutVisitor() {
        // By default, right aligned lines are laid out backwards from the line end.
        lineSpacing = 0;
        flipped = true;
        noRotation = false;
    }

    /**
     * Create a new LayoutVisitor
     * @param top true, if right aligned lines are laid out from the line end backwards
     * @param noRotation true, if the rotation of the element is ignored
     */
    LayoutVisitor(boolean top, boolean noRotation) {
        this();
        // The parameter named top sets flipped.
        this.flipped = top;
        this.noRotation = noRotation;
    }

    /**
     * Set up the Context from an Element, and a class which can render the LayoutElements.
     * @param object the text element to lay out
     * @param renderer the renderer of the layout elements
     */
    void setup(Element object, ReportContext2 renderer) {

        left = object.getX();
        top = object.getY();
        // The element must implement TextProperties, otherwise this cast throws
        // ClassCastException.
        rotation = TextMetrics.readTextRotation(renderer, (TextProperties) object);
        width = object.getWidth();
        height = object.getHeight();
        this.renderer = renderer;
        // for a vertical rotation the height becomes the line length
        lineLength = (rotation == 90 || rotation == 270) ? height : width;

        // Resets the per-element state so one visitor can be reused for several elements.
        accumulatedOffset = 0;
        cursorPosition = 0;
        flowOffset = 0;
        pendingSpaces = 0;
        lineSpacing = 0;
        if (object instanceof AbstractFontElement) {
            FontKey fontKey = ((AbstractFontElement) object).getLayoutInfo();
            if (fontKey != null) {
                // Without layout info, currentFont keeps the value from the previous element or
                // chunk.
                currentFont = fontKey.getFont();
            }
        }
        if (object instanceof TextProperties) {
            glyphOrientation = ((TextProperties) object).getGlyphOrientation();
        }
    }

    private int glyphOrientation;

    @Override
    public boolean addItem(LineLayout item) throws LayoutException {
        int w = item.getEffectiveWidth();
        if (w != 0) {
            // The first line with a nonzero width fixes the spacing. Empty lines counted before
            // that are turned into offset. For example, 2 pending lines at spacing 240 add 480.
            if (lineSpacing == 0) {
                lineSpacing = w;
            }
            accumulatedOffset += pendingSpaces * lineSpacing;
            pendingSpaces = 0;
        }
        // Base line of this line: the offset of all previous lines plus this line's ascent.
        flowOffset = accumulatedOffset + item.getAscent();
        // vertical glyph orientation moves the base line
        if (glyphOrientation == 2 || glyphOrientation == 1) {
            // For example, descent 50 and leading 20 move the base line by 45.
            flowOffset += item.getDescent() / 2 + item.getLeading();
        }

        ArrayList<LayoutElement> ll = item.getElements();
        boolean flow = false;
        int alignment = item.getAlignment();

        switch (alignment) {
            case 2: // center
                // Centered lines start at the middle of the available width, shifted by the left
                // indent.
                cursorPosition = item.getAvailableWidth() / 2 + item.getLeftIndent();
                break;
            case 3: // right
                // Only a flipped visitor walks right aligned lines backwards. Each text chunk then
                // subtracts its size before it is placed.
                flow = flipped;
                if (flipped) {
                    cursorPosition = lineLength;
                    cursorPosition -= item.getRightIndent();
                    if (item.isJustified()) {
                        cursorPosition -= item.getTopIndent();
                    }
                } else {
                    cursorPosition = item.getAvailableWidth();
                    cursorPosition += item.getLeftIndent();
                }

                if (glyphOrientation == 2) {
                    cursorPosition -= item.getLeading();
                }
                break;

            default:
                cursorPosition = 0;
                if (glyphOrientation == 1) {
                    cursorPosition += item.getLeading();
                }
                cursorPosition += item.getLeftIndent();
                break;
        }
        if (item.isJustified()) {
            cursorPosition += item.getTopIndent();
        }

        boolean firstLine = true;

        int cnt = ll.size();
        int iPos = 0;
        int remaining = cnt;
        // a reversed line without added line break starts with the element at index 0
        boolean takeFirst = true;

        // No synthetic line break is added for an empty non-justified line, or for a line that
        // already starts with a break.
        if ((!item.isJustified() && cnt <= 0) || // empty line
                (cnt > 0 && ll.get(0) instanceof LineBreakElement)) {
            ;
        } else {
            // add line break
            LineBreakElement lineBreak = new LineBreakElement(item.getLayoutContext());
            lineBreak.setSingleBreak(true);
            lineBreak.setCentered(item.isJustified());
            lineBreak.setJustified(item.isNonBreaking());
            renderer.renderBox(lineBreak, 0, 0, alignment);

            // With the break added, a backwards walk visits the indexes cnt-1 down to 0. Without
            // it, index 0 comes first and the rest follow in reverse. For cnt 4 that is 0, 3, 2,
            // 1.
            if (flow) {
                takeFirst = false;
                iPos = 1;
            }
        }

        while (remaining > 0) {
            // the index of the next layout item to export, a reversed line walks from the end
            LayoutElement i = ll.get(flow ? (takeFirst ? 0 : cnt - iPos) : iPos);
            iPos += 1;

            takeFirst = false;
            switch (i.getKind()) {
                case 1: { // text
                    TextChunk tc = (TextChunk) i;
                    if (flow) {
                        cursorPosition -= tc.getSize();
                    }
                    // Only the last element of the line may be split.
                    if (remaining == 1) {
                        tc.setSplitAllowed(true);
                    }
                    // Only the first text chunk of this line is kept together.
                    tc.setKeepTogether(firstLine);
                    placeText(tc, alignment, w, item.getDescent(), glyphOrientation);
                    if (!flow) {
                        cursorPosition += tc.getSize();
                    }
                    firstLine = false;
                    break;
                }
                case 2: { // line break
                    if (!item.isComplete()) { // on uncompleted line
                        if (item.isJustified() || (!((LineBreakElement) i).isSingleBreak())) {
                            accumulatedOffset += lineSpacing; // increase line
                            flowOffset += lineSpacing;
                            // While no spacing is known, the empty line is counted and added once
                            // the first nonzero width arrives.
                            if (lineSpacing == 0) { // just ignore, but accumulate empty lines
                                pendingSpaces += 1;
                            }
                        }
                    }
                    if (remaining == 1) {
                        i.setSplitAllowed(item.isNonBreaking());
                    }
                    ((LineBreakElement) i).setCentered(item.isJustified());
                    ((LineBreakElement) i).setJustified(item.isNonBreaking());

                    renderer.renderBox(i, 0, 0, alignment);
                    break;
                }
                default: { // bullet, image and other boxes
                    // calc position
                    int x = 0;
                    int y = 0;
                    FontMetricsBase f = currentFont;
                    // only the rotations 0, 90, 180 and 270 are supported
                    if (rotation == 0 || noRotation || f == null) {
                        x = left + cursorPosition;
                        y = top + flowOffset;
                    } else if (rotation == 180) {
                        x = left + width - cursorPosition;
                        y = top + height - flowOffset;
                    } else if (rotation == 90) {
                        x = left + flowOffset;
                        y = top - cursorPosition + height;
                    } else if (rotation == 270) {
                        x = left + width - flowOffset;
                        y = top + cursorPosition;
                    }

                    if (i.getKind() == 3) {
                        BulletChunk bullet = (BulletChunk) i;
                        // Only bullets up to level 2 get the rotation offsets.
                        if (bullet.getLevel() <= 2) {
                            switch (rotation) {
                                case 90:
                                    y += bullet.getBulletWidth() - 45;
                                    x -= bullet.getBulletWidth() + 45;
                                    break;
                                case 180:
                                    y += 2 * bullet.getBulletWidth() - 45;
                                    x -= 45;
                                    break;
                                case 270:
                                    y += bullet.getBulletWidth();
                                    x += bullet.getBulletWidth() - 45;
                                    break;
                            }
                        }
                    } else if (i.getKind() == 6) {
                        ImageBox img = (ImageBox) i;
                        switch (rotation) {
                            case 0:
                                // The image size is scaled by 15. Right alignment moves left by
                                // the full amount and center by half. For example, size 20 moves
                                // by 300 or 150.
                                if (alignment == 3) { // right
                                    x -= img.getSize() * 15;
                                } else if (alignment == 2) { // center
                                    x -= (img.getSize() * 15) / 2;
                                }
                                y -= img.getHeight() * 15;
                                break;
                        }
                    }

                    // call the draw method on the current layout element
                    renderer.renderBox(i, x, y, alignment);
                    if (flow) {
                        cursorPosition -= i.getSize();
                    } else {
                        cursorPosition += i.getSize();
                    }
                    break;
                }
            }
            // The complete flag is cleared after the first element, so later breaks count as
            // breaks on an uncompleted line.
            if (item.isComplete()) {
                item.setComplete(false);
            }
            remaining--;
        }

        // A nonzero width becomes the spacing for the next line. A zero width replaces it only
        // when the context has spacing type 0 or factor 0.
        if ((w != 0) || (item.getLayoutContext() != null && (item.getLayoutContext().getLineSpacingType() == 0 || item.getLayoutContext().getLineSpacingFactor() == 0d))) {
            lineSpacing = w;
        }

        accumulatedOffset += lineSpacing;

        // vertical glyph orientation moves the base line
        if (glyphOrientation == 2 || glyphOrientation == 1) {
            accumulatedOffset += item.getDescent() / 2 + item.getLeading();
        }

        // An empty line at zero spacing is deferred like the empty line breaks above.
        if (lineSpacing == 0 && item.isEmpty()) {
            pendingSpaces += 1;
        }
        return true;
    }

    // font of the last placed text chunk
    private FontMetricsBase currentFont = null;

    /**
     * Places a text chunk, adjusting the base line for the glyph orientation and the text rotation.
     *
     * @param text Chunk to draw
     * @param alignment Current text alignment
     * @param w  Effective line width
     * @param d  Line descent
     * @param orientation glyph orientation
     */
    private final void placeText(TextChunk text, int alignment, int w, int d, int orientation) {
        int x = 0;
        int y = 0;

        FontMetricsBase f = text.getStyle().getFont();
        // Remembered so later boxes on the line can be positioned for the rotation.
        currentFont = f;
        int yOffset = flowOffset;

        if (orientation == 2 || orientation == 1) {
            // For example, ascent 200, line width 240 and descent 50 give 50 - (240 - 200) / 2 =
            // 30.
            yOffset += d - (w - f.getAscent()) / 2;
        } else if (orientation == 3) {
            yOffset += (f.getAscent() - w) / 2;
        }

        if (rotation == 0 || noRotation) { // Normal text render
            x = left + cursorPosition;
            y = top + yOffset;
        } else if (rotation == 180) {
            int widthOfText = text.getSize();
            // For alignment 4 the text is measured with the font instead of using the chunk size.
            if (alignment == 4) {
                widthOfText = f.measureString(text.getText());
            }
            // At 180 degrees the text is placed from its far end, so its width is subtracted.
            x = left + width - cursorPosition - widthOfText;
            y = top + height - yOffset;
        } else if (rotation == 90) {
            x = left + yOffset;
            y = top - cursorPosition + height;
        } else if (rotation == 270) {
            x = left + width - yOffset;
            y = top + cursorPosition;
        }
        renderer.renderBox(text, x, y, alignment);
    }
}
