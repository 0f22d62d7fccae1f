package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.LayoutVO;
import com.inet.report.DatabaseField;
import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Line;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.TextPart;

import java.util.HashMap;
import java.util.List;

/**
 * Holds layout information for a single output field.
 */
public class FieldCell {

    private FieldVO fieldVO;

    private boolean last = false;

    private int leftSpace;
    private int leftGap;
    private int width;
    private int rightGap;
    private int lineWidth;

    private int cellX;

    private int format;

    private int horAlign;

    public FieldCell(FieldVO fieldVO, FieldElement fieldElement, int gap, Line line, int format) {
        if (fieldVO == null) {
            throw new IllegalArgumentException("Parameter 'fieldVO' is null");
        }
        if (fieldElement == null) {
            throw new IllegalArgumentException("Parameter 'element' is null");
        }
        this.format = format;

        this.width = fieldElement.getWidth();
        // The first cell is built with gap 0, so its leftGap is the element's own x; other cells
        // subtract the gap.
        this.leftGap = Math.max(fieldElement.getX() - gap, 0);
        this.leftSpace = leftGap;
        this.fieldVO = fieldVO;

        if (line != null) {
            // A line of style 2 takes three times its line width in the row.
            this.lineWidth = (line.getLineStyle() == 2)
                ? 3 * line.getLineWidth()
                : line.getLineWidth();
            // The right gap is the space between this cell's content and the border line, reduced
            // by the inter-cell gap and clamped at 0.
            this.rightGap = Math.max(line.getX() - leftGap - width - gap, 0);
        }

        // If the content width (capped at the type minimum), both gaps, the border line and a
        // right margin equal to leftGap would not fit in the section, the right margin is dropped.
        // leftSpace only counts when this cell ends the row.
        if ((Math.min(width, typeMinWidth()) + leftGap + leftSpace + rightGap + lineWidth) > ((Section) fieldElement.getParent()).getWidth()) {
            leftSpace = 0;
        }
        this.horAlign = fieldElement.getHorAlign();
    }

    /**
     * Builds a cell from layout positions: listOfPositions must already start with the left
     * margin, so entry index is where this field starts.
     */
    public FieldCell(FieldVO fieldVO, FieldElement fieldElement, Line line,
                     int format, LayoutVO layoutVO, List<Integer> listOfPositions, int index) {
        if (fieldVO == null) {
            throw new IllegalArgumentException("Parameter 'fieldVO' is null");
        }
        if (fieldElement == null) {
            throw new IllegalArgumentException("Parameter 'element' is null");
        }
        this.format = format;
        this.horAlign = fieldElement.getHorAlign();

        this.leftGap = layoutVO.getLeftGap();
        this.leftSpace = leftGap;
        this.fieldVO = fieldVO;

        if (line != null) {
            this.lineWidth = (line.getLineStyle() == 2)
                    ? 3 * line.getLineWidth()
                    : line.getLineWidth();
            // The layout's right gap is measured to the line's outer edge including its width (see
            // createLayout), so the line width is taken back out here.
            this.rightGap = Math.max(layoutVO.getRightGap() - lineWidth, 0);
        }

        int pos = listOfPositions.get(index);
        // cellX is relative to the section, so the left margin is removed from the page position.
        cellX = pos - layoutVO.getLeftMargin();
        if (index < listOfPositions.size()-1) {
            // Example: positions 500 and 2000, leftGap 100, rightGap 50 gives width 2000 - 500 -
            // 100 - 50 = 1350.
            width = listOfPositions.get(index+1) - pos - layoutVO.getLeftGap() - layoutVO.getRightGap();
        } else {
            // The last cell runs to the page edge. Example: page 12000, pos 2000, leftGap 100,
            // right margin 500 gives 12000 - 2000 - 200 - 500 = 9300.
            width = layoutVO.getPageWidth()-pos-2*layoutVO.getLeftGap()-layoutVO.getRightMargin();
        }

        // never narrower than the minimum width of the layout
        width = Math.max(layoutVO.getMinWidth(), width);
    }

    /**
     * Return the width of this cell including gaps on the left and right.
     *
     * @return the width of this cell
     */
    public int getWidth() {
        // The last cell has no border line after it (applyToLine removes it), so it adds the right
        // margin instead of gap plus line.
        int w = leftGap + width;
        if (last) {
            w += leftSpace;
        } else {
            w += rightGap + lineWidth;
        }
        return w;
    }

    /**
     * Return the minimum width of this cell.
     *
     * @return the minimum width of this cell.
     */
    public int getMinWidth() {
        int w = leftGap + typeMinWidth();
        if (last) {
            w += leftSpace;
        } else {
            w += rightGap + lineWidth;
        }
        return w;
    }

    /**
     * Minimum content width per value type; any unlisted type gets 1550.
     */
    private int typeMinWidth() {
        switch (fieldVO.getValueType()) {
            case 0:
            case 5:
                return 750;
            case 2:
            case 3:
                return 1200;
            case 6:
                return 600;
            default:
                return 1550;
        }
    }

    /**
     * Increase the width of this field cell.
     *
     * @param amount the value by which the width of this cell should be
     * increased
     */
    public void growWidth(int amount) {
        width += amount;
    }

    /**
     * Decrease the width of this field cell.
     * <p>
     * If the new width would fall below the minimum width of the cell while
     * the current width is still above it, the width is set to the minimum and
     * the part of 'amount' that could not be removed is returned. Otherwise the
     * width is reduced by the full amount and 0 is returned.
     *
     * @param amount the value by which the width of this cell should be
     * decreased
     * @return the amount that could not be removed from this cell
     */
    public int shrinkWidth(int amount) {
        int newWidth = width - amount;
        int min = typeMinWidth();
        // Example: width 2000, minimum 1200, amount 1000 clamps to 1200 and returns 200. A cell
        // already at or below the minimum is shrunk by the full amount and returns 0, which lets
        // the caller's recursion end.
        if (newWidth < min && width > min) {
            width = min;
            return min - newWidth;
        }
        width = newWidth;
        return 0;
    }

    /**
     * Specifies the x coordinate to be used for this field cell with regard to
     * the overall x position of the section in which the cell is contained.
     *
     * @param x the x coordinate relative to the containing section.
     */
    public void setX(int x) {
        if (x < 0) {
            throw new IllegalArgumentException("Parameter 'x' is lsee than zero");
        }
        this.cellX = x;
    }

    /**
     * Copies the properties of this cell to the given copy.
     *
     * @param copy the FieldElement into which the properties should be copied
     * @param fieldFormat Map, from {@link Field#getRefName()} to {@link Element} to be used as pattern for formatting
     */
    public void applyToElement(FieldElement copy, HashMap<String, Element> fieldFormat) {
        if (copy == null) {
            throw new IllegalArgumentException("Parameter 'copy' is null.");
        }
        if (fieldFormat == null) {
            throw new IllegalArgumentException("Parameter 'fieldFormat' is null.");
        }

        Field field = PageHandlerUtilities.getField(copy.getEngine(), fieldVO);
        copy.setWidth(width);
        copy.setX(leftGap + cellX);
        copy.setField(field);
        // The lookup yields null when no pattern is registered for this field's ref name.
        ReportElementUtils.applyFormat(copy, format, fieldFormat.get(field.getRefName()));
        // Keeps the alignment the formatting produced, so a later applyToText on the same cell can
        // follow it.
        horAlign = copy.getHorAlign();
    }

    /**
     * Copies the properties of this cell to the given copy.
     *
     * @param copy the Text into which the properties should be copied
     */
    public void applyToText(Text copy) {
        if (copy == null) {
            throw new IllegalArgumentException("Parameter 'copy' is null.");
        }

        Field field = PageHandlerUtilities.getField(copy.getEngine(), fieldVO);
        copy.setWidth(width);
        copy.setX(leftGap + cellX);
        // The copy must hold a TextPart as the first part of its first paragraph.
        TextPart part = (TextPart) copy.getParagraph(0).getPart(0);
        String key = ReportElementUtils.getFieldKey(field);
        // Type 14 is a DatabaseField; its alias, when present, replaces the field key as the
        // displayed text.
        if (field.getType() == 14) {
            DatabaseField dbField = (DatabaseField) field;
            String alias = PageHandlerUtilities.getAlias(dbField);
            if (alias != null) {
                key = alias;
            }
        }
        part.setText(key);

        int type = PageHandlerUtilities.mapFieldTypeToCC(fieldVO.getValueType());
        //only if not set specific
        if (copy.getHorAlign() == 0) {
            copy.setHorAlign(ReportElementUtils.remapFormatType(horAlign, type));
        }
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public boolean isBinary() {
        return fieldVO.getValueType() == 7;
    }

    public void addPicture(FieldElement fieldElement) {
        if (fieldElement == null) {
            throw new IllegalArgumentException("Parameter 'fieldElement' is null.");
        }
        if (fieldVO.getValueType() != 7) {
            throw new IllegalStateException("The field "+fieldVO.getFullName()+" is not binary.");
        }
        Section section = (Section) fieldElement.getParent();
        Field field = PageHandlerUtilities.getField(fieldElement.getEngine(), fieldVO);
        // The picture is square, width by width, at the cell's x and the base element's y.
        section.addDatabasePicture(field, leftGap + cellX, fieldElement.getY(), width, width);
    }

    /**
     * Copies the properties of this cell to the given copy.
     *
     * @param copy the Line into which the properties should be copied
     */
    public void applyToLine(Line copy) {
        if (copy == null) {
            throw new IllegalArgumentException("Parameter 'copy' is null.");
        }
        // Lines act only as separators between cells, so the copy for the last cell is taken out
        // of its section.
        if (last) {
            Section section = ((Section) copy.getParent());
            section.remove(copy);
        }
        // The x and x2 are the same, so the line stays vertical at the right end of the cell's
        // gap.
        int x = leftGap + cellX + width + rightGap;
        copy.setX(x);
        copy.setX2(x);
    }
}
