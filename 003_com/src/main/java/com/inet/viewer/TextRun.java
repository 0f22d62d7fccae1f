/*
 * Holds one positioned run of laid-out text with the geometry used for hit testing and
 * highlighting. The kind chooses how it measures: common runs defer to TextLayout, rotated runs (1
 * and 2) treat each character as a cell of ascent plus descent, and kind 3 sums a separate layout
 * per character. Highlight shapes are built in untransformed run space and then mapped through
 * transform. hitIndex takes coordinates in that same untransformed space.
 */
package com.inet.viewer;

import java.awt.Shape;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

class TextRun {
    private TextLayout textLayout;

    private AffineTransform transform;

    int x;

    int y;

    int offset;

    int style;

    String text;

    private int kind; // 0 - common text, 1 and 2 - rotated, 3 - tate-chu-yoko

    private ArrayList layouts; // one layout per character, used for kind==3

    TextRun(TextLayout textLayout, AffineTransform transform, int x, int y, int offset, String text, int style, int kind) {
        this.textLayout = textLayout;
        this.x = x;
        this.y = y;
        this.transform = transform;
        this.offset = offset;
        this.text = text;
        this.style = style;
        this.kind = kind; // possible values 0,1,2,3
    }

    /**
     * Per-character constructor for kind 3; the list must hold at least one layout, and the first
     * one also supplies ascent, descent and leading for the whole run.
     */
    TextRun(ArrayList layouts, AffineTransform transform, int x, int y, int offset, String text, int style, int kind) {
        this.layouts = layouts;
        this.textLayout = (TextLayout)this.layouts.get(0);
        this.x = x;
        this.y = y;
        this.transform = transform;
        this.offset = offset;
        this.text = text;
        this.style = style;
        this.kind = kind; // possible values 0,1,2,3
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object obj) {
        // Two runs are equal when position, offset and text match; layout, style, kind and
        // transform are not compared.
        if (obj instanceof TextRun) {
            TextRun other = (TextRun)obj;
            return this.x == other.x && this.y == other.y && this.offset == other.offset && this.text.equals(other.text);
        } else {
            return false;
        }
    }

    int getKind() {
        return kind;
    }

    /**
     * Shared placeholder with no layout, no text and -1 for every position.
     */
    static final TextRun EMPTY = new TextRun((TextLayout)null, null, -1, -1, -1, null, 0, 0);

    /**
     * NOTE: compatibility to standard TextLayout
     */
    float getAdvance() {
        return advanceUpTo(this.text.length());
    }

    /**
     * NOTE: compatibility to standard TextLayout
     */
    private float advanceUpTo(int last) {
        // Kinds 1 and 2 return widthOf(last), kind 3 adds up the advances of the first last
        // per-character layouts, and any other kind measures the logical highlight of characters 0
        // to last.
        if (kind == 2 || kind == 1) {  // rotated
            return widthOf(last);
        } else if (kind == 3) {  // tate-chu-yoko
            float adv = 0.0f;
            for (int i = 0; i < last; i++) {
                TextLayout lay = (TextLayout)this.layouts.get(i);
                adv += lay.getAdvance();
            }
            return adv;
        } else { // common text
            // width of the highlight shape spanning the first chars
            return (float) this.textLayout.getLogicalHighlightShape(0, last).getBounds2D().getWidth();
        }
    }

    /**
     * NOTE: compatibility to standard TextLayout
     */
    float getAscent() {
        return textLayout.getAscent();
    }

    /**
     * NOTE: compatibility to standard TextLayout
     */
    float getDescent() {
        return textLayout.getDescent();
    }


    /**
     * NOTE: compatibility to standard TextLayout
     */
    Shape getLogicalHighlightShape(int first, int limit) {
        // A rotated run with a non-empty range gets a rectangle covering the cells from first to
        // limit, with a height of ascent plus descent plus leading. With ascent 10, descent 2 and
        // leading 0, the range 1..3 gives x 12, width 24, height 12 and y -11. An empty range on a
        // rotated run falls through to the TextLayout shape.
        if (first != limit && (kind == 2 || kind == 1)) {
            // rotated
            double h = getAscent() + getDescent() + textLayout.getLeading();
            Rectangle2D.Double rect = new Rectangle2D.Double(widthOf(first), -h + getDescent() / 2, widthOf(limit - first), h);
            return transform.createTransformedShape(rect);
        } else if (kind == 3) {
            // tate-chu-yoko
            double h = getAscent() + getDescent() + textLayout.getLeading();
            // The rectangle starts at the advance of the characters before first-1, clamped at 0,
            // and ends at the advance of all characters before limit.
            int last = (first > 0) ? (first - 1) : 0;
            float begin = advanceUpTo(last);
            float end = advanceUpTo(limit);
            Rectangle2D.Double rect = new Rectangle2D.Double(begin, -h + getAscent() / 2 - textLayout.getLeading(), end - begin, h);
            return transform.createTransformedShape(rect);
        }
        Shape result = this.textLayout.getLogicalHighlightShape(first, limit);
        if (this.kind == 3) {
            float baseline = getAscent() / 2 - getDescent();
            AffineTransform tf = AffineTransform.getTranslateInstance(0, baseline);
            result = tf.createTransformedShape(result);
        }
        result = transform.createTransformedShape(result);
        return result;
    }

    /**
     * @return Returns the textLayout.
     */
    TextLayout getTextLayout() {
        return textLayout;
    }

    /**
     * Gets the glyph offset from the given point.
     * @param x position
     * @param y position
     * @return the character offset
     */
    public int hitIndex(float x, float y) {
        // Divides x by the cell size and rounds to the nearest index, clamped to 0..text length;
        // with ascent 10, descent 2 and x 17, 17/12 + 0.5 = 1.92, which gives index 1.
        if (kind == 2 || kind == 1) {
            // rotated
            float dim = getAscent() + getDescent();
            int idx = (int) (x / dim + 0.5f);
            idx = (idx > 0) ? idx : 0;
            idx = (idx < this.text.length()) ? idx : this.text.length();
            return idx;
        } else if (kind == 3) {
            // tate-chu-yoko
            // hit is somewhere between the char borders
            float prev = 0;
            // Returns the first character whose center lies to the right of x, or the text length
            // when x is past every center.
            int index = 0;
            for (; index < this.text.length(); index++) {
                TextLayout tl = (TextLayout)this.layouts.get(index);
                float begin = prev = advanceUpTo(index);
                float end = begin + tl.getAdvance();
                float center = (begin + end) / 2;
                if (center > x) {
                    break;
                }
            }
            return index;
        } else { // common
            // standard handling using y,
            TextHitInfo info = this.textLayout.hitTestChar(x, y);
            return info.getInsertionIndex();
        }
    }

    /**
     * Each rotated character takes ascent plus descent, so 3 characters with ascent 10 and descent
     * 2 span 36.
     */
    private float widthOf(int last) {
        float width = (last) * (textLayout.getAscent() + textLayout.getDescent());
        return width;
    }

    /**
     * @return the transformation matrix
     */
    AffineTransform getTransform() {
        return transform;
    }
}
