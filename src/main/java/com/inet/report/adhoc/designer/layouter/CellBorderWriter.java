/*
 * Builds the inline style attribute for a table cell's padding and four borders. Each side becomes
 * a BorderSide value, and its equals and hashCode let a HashMap count how many sides share the
 * same border. The most common border is written as the border shorthand, and only the other sides
 * get their own border-top, border-left, border-bottom or border-right entry. Padding comes first,
 * and the attribute is opened and closed within the one call.
 */
package com.inet.report.adhoc.designer.layouter;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.html.HtmlUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Insets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Helper class to write the padding and borders for table cells. The border that occurs most often is written as
 * shorthand and only the differing sides are written separately. In this way we get less duplicated css.
 */
public class CellBorderWriter {

    /**
     * One side's border as style code, width and color; it is used as a map key, so sides with the
     * same three values count as one border.
     */
    private static class BorderSide {
        private int style;
        private int width;
        private int color;

        /**
         * A side with style 0 or color -1 collapses to 0, 0, -1, so all invisible sides compare
         * equal whatever their width and are grouped together.
         */
        public BorderSide(int style, int width, int color) {
            // no style or a transparent color means no border
            if (style == 0 || color == -1) {
                this.style = 0;
                this.width = 0;
                this.color = -1;
                return;
            }
            this.style = style;
            this.width = width;
            this.color = color;
        }

        public void write(MemoryStream writer) {
            if (style == 0 || color == -1) {
                writer.writeASCII("0px none");
                return;
            }
            writer.writeIntAsString(toPixelWidth(width));
            writer.writeASCII("px ");
            // Style 2 is written as double, 3 as dashed and 4 as dotted; 1 and every other nonzero
            // code fall back to solid.
            switch (style) {
                case 2:
                    writer.writeASCII("double ");
                    break;
                case 3:
                    writer.writeASCII("dashed ");
                    break;
                case 4:
                    writer.writeASCII("dotted ");
                    break;
                default:
                    writer.writeASCII("solid ");
            }
            boolean hairline = (width == 0);
            // A width of 0 is a hairline: it is written 1px wide, and its color is given a minimum
            // transparence level of 0.3.
            if (hairline) {
                ColorUtils.appendHtmlColor(writer, ColorUtils.setMinTransparenceLevel(color, 0.3f));
            } else {
                ColorUtils.appendHtmlColor(writer, color);
            }

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Combines the same three fields as equals, so the HashMap count groups identical
            // borders.
            final int prime = 31;
            int result = 1;
            result = prime * result + color;
            result = prime * result + style;
            result = prime * result + width;
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            BorderSide other = (BorderSide)obj;
            if (color != other.color) {
                return false;
            }
            if (style != other.style) {
                return false;
            }
            if (width != other.width) {
                return false;
            }
            return true;
        }

    }

    /**
     * Converts a width with HtmlUtils.twipsToPixel, except that width 0 becomes 1 pixel so a
     * hairline is still drawn.
     */
    private static int toPixelWidth(int width) {
        boolean hairline = (width == 0);
        if (hairline) {
            return 1;
        }
        return HtmlUtils.twipsToPixel(width);
    }

    /**
     * Writes the {@code style} attribute for the padding and the borders. Writes a shorthand for the sides that are equal.
     * 
     * @param adornment the cell adornment
     * @param resultWriter the target writer where we write the style attribute
     * @param padding the padding
     * @param writeRightBorder true if the right border must be written.
     * @param writeBottomBorder true if the bottom border must be written.
     */
    public static void writeBorders(CellAdornment adornment, MemoryStream resultWriter, @Nullable Insets padding,
                             boolean writeRightBorder, boolean writeBottomBorder) {
        // A side that must not be written gets style 0, which BorderSide turns into none, so it
        // still takes part in the counting as an invisible border.
        int bottomBorderStyle = writeBottomBorder ? adornment.getBottomStyle() : 0; // ignore style and width
        int rightBorderStyle = writeRightBorder ? adornment.getRightStyle() : 0; // ignore style and width

        BorderSide border1 = new BorderSide(adornment.getTopStyle(), adornment.getTopLineWidth(), adornment.getTopBorderColor());
        BorderSide border2 = new BorderSide(adornment.getLeftStyle(), adornment.getLeftLineWidth(), adornment.getLeftBorderColor());
        BorderSide border3 = new BorderSide(bottomBorderStyle, adornment.getBottomLineWidth(), adornment.getBottomBorderColor());
        BorderSide border4 = new BorderSide(rightBorderStyle, adornment.getRightLineWidth(), adornment.getRightBorderColor());

        // A new key starts at 1 and an existing one goes up by one. Example: three equal solid
        // sides and one none side give two entries, counted 3 and 1.
        BiFunction<BorderSide, Integer, Integer> addInstances = (key, value) -> value == null ? 1 : value.intValue() + 1;
        Map<BorderSide, Integer> map = new HashMap<>();
        map.compute(border1, addInstances);
        map.compute(border2, addInstances);
        map.compute(border3, addInstances);
        map.compute(border4, addInstances);

        // The attribute opens with a space and a single quote, which the last line of the method
        // closes.
        resultWriter.writeASCII(" style='");

        if (padding != null) {
            // Equal left/right and top/bottom allow the two-value form, top then left; otherwise
            // the four values follow the CSS order top, right, bottom, left.
            if (padding.left == padding.right && padding.top == padding.bottom) {
                // write short
                resultWriter.writeASCII("padding: ");
                resultWriter.writeIntAsString(HtmlUtils.twipsToPixel(padding.top));
                resultWriter.writeASCII("px ");
                resultWriter.writeIntAsString(HtmlUtils.twipsToPixel(padding.left));
                resultWriter.writeASCII("px;");
            } else {
                // write long
                resultWriter.writeASCII("padding: ");
                resultWriter.writeIntAsString(HtmlUtils.twipsToPixel(padding.top));
                resultWriter.writeASCII("px ");
                resultWriter.writeIntAsString(HtmlUtils.twipsToPixel(padding.right));
                resultWriter.writeASCII("px ");
                resultWriter.writeIntAsString(HtmlUtils.twipsToPixel(padding.bottom));
                resultWriter.writeASCII("px ");
                resultWriter.writeIntAsString(HtmlUtils.twipsToPixel(padding.left));
                resultWriter.writeASCII("px;");
            }
        }

        // Four entries mean every side differs, so a shorthand would save nothing and each side is
        // written on its own.
        if (map.size() == 4) {
            resultWriter.writeASCII("border-top:");
            border1.write(resultWriter);
            resultWriter.writeASCII(";border-left:");
            border2.write(resultWriter);
            resultWriter.writeASCII(";border-bottom:");
            border3.write(resultWriter);
            resultWriter.writeASCII(";border-right:");
            border4.write(resultWriter);
        } else {
            // Entries are ordered by count, highest first. On a tie, the HashMap's iteration order
            // only decides which border becomes the shorthand, not the result, because each later
            // entry overrides the sides equal to it.
            List<BorderSide> list = map.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getValue, Comparator.reverseOrder()))
                    .map(Map.Entry::getKey).collect(Collectors.toList());
            // start with the border that is found most often and write the other sides if this borders are the same.
            resultWriter.writeASCII("border:");
            // Example: counts of 3 for border A and 1 for none on the right give
            // border:A;border-right:0px none.
            list.remove(0).write(resultWriter);
            while (!list.isEmpty()) {
                BorderSide border = list.remove(0);
                // One border may match several sides, so every side is checked rather than
                // stopping at the first match.
                if (Objects.equals(border, border1)) {
                    resultWriter.writeASCII(";border-top:");
                    border.write(resultWriter);
                }
                if (Objects.equals(border, border2)) {
                    resultWriter.writeASCII(";border-left:");
                    border.write(resultWriter);
                }
                if (Objects.equals(border, border3)) {
                    resultWriter.writeASCII(";border-bottom:");
                    border.write(resultWriter);
                }
                if (Objects.equals(border, border4)) {
                    resultWriter.writeASCII(";border-right:");
                    border.write(resultWriter);
                }
            }
        }
        resultWriter.write('\'');
    }

}
