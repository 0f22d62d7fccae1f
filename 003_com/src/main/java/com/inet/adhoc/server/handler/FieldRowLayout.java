package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.FormattedFieldVO;
import com.inet.adhoc.base.model.LayoutVO;
import com.inet.report.AbstractLineElement;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.Line;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.TextPart;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Replaces one field element in the detail section with a row of cells, one per field. Each cell
 * gets a field element or picture, plus a matching header text and separator line when those
 * exist.
 */
public class FieldRowLayout {
    private final ArrayList<FieldCell> cells;
    private final int gap;

    private final HashMap<String,Element> formatProperties;

    /**
     *
     * @param gap offset subtracted from the x position of the base element for all cells except the first one
     * @param fieldFormatMap  {@link HashMap}, from {@link com.inet.report.Field#getRefName()} to {@link com.inet.report.Element} to
     *                                 to used as pattern to generate {@link FieldElement}s in function
     *                                 {@link #pasteFieldElement(FieldElement)}.
     *                                 Entries will not be modified or removed!
     */
    public FieldRowLayout(int gap, HashMap<String,Element> fieldFormatMap) {
        this.cells = new ArrayList<>();
        // The map is kept by reference, not copied.
        if(fieldFormatMap == null) {
            throw new IllegalArgumentException("Parameter 'formatProperties' is null.");
        }
        this.gap = gap;
        this.formatProperties = fieldFormatMap;
    }

    private int getWidth() {
        int w = 0;
        for (FieldCell cell : cells) {
            w += cell.getWidth();
        }
        return w;
    }

    private int getMinWidth() {
        int w = 0;
        for (FieldCell cell : cells) {
            w += cell.getMinWidth();
        }
        return w;
    }

    private void buildCells(List<FormattedFieldVO> fieldVOs,
            FieldElement baseElement,
            Line rightBorder) {
        if (fieldVOs == null) {
            throw new IllegalArgumentException("Parameter 'fields' is null");
        }
        cells.clear();
        for (int i = 0; i < fieldVOs.size(); i++) {
            FormattedFieldVO formattedFieldVO = fieldVOs.get(i);
            FieldVO fieldVO = formattedFieldVO.getField();
            // Only cells after the first subtract the gap from the base element's x.
            FieldCell cell = new FieldCell(fieldVO, baseElement, i == 0 ? 0 : gap, rightBorder, formattedFieldVO.getFormat());
            if (i == fieldVOs.size() - 1) {
                cell.setLast(true);
            }
            cells.add(cell);
        }
    }

    /**
     * Builds the field cells according to the visible positions of the layout and stores them in the list 'cells'.
     * Initially, the width, left gap and right gap are set for each cell.
     *
     * @param fieldVOs the fields to layout. Each field must be provided in
     *                           the object form as a {@link FieldVO}
     * @param baseElement the FieldElement which corresponds to the first
     *              field in the fields parameter; items for the other fields
     *              are created as copies (with size and background-color)based on this element
     * @param rightBorder the line which is placed originally at the right border,
     *              can be null if not such a line exists
     * @param layoutVO the layout which provides the positions and gaps
     *
     * @throws java.lang.IllegalArgumentException if fieldVOs is null or the count of fields is not the count of visible
     * positions plus one
     */
    private void buildCellsWithLayout(List<FormattedFieldVO> fieldVOs,
                                      FieldElement baseElement,
                                      Line rightBorder,
                                      LayoutVO layoutVO) {
        if (fieldVOs == null) {
            throw new IllegalArgumentException("Parameter 'fields' is null");
        }
        List<Integer> l = layoutVO.getVisibleListOfPositions();
        // There must be one field more than positions, because the left margin is prepended as the
        // first position below.
        if (fieldVOs.size()-1 != l.size()) {
            throw new IllegalArgumentException("The count of fields is not equal to the count of positions+1");
        }
        cells.clear();

        // After this insert, entry i is the start of field i.
        l.add(0, layoutVO.getLeftMargin());
        for (int i = 0; i < fieldVOs.size(); i++) {
            FormattedFieldVO formattedFieldVO = fieldVOs.get(i);
            FieldVO fieldVO = formattedFieldVO.getField();
            FieldCell cell = new FieldCell(fieldVO, baseElement, rightBorder, formattedFieldVO.getFormat(), layoutVO, l, i);
            if (i == fieldVOs.size() - 1) {
                cell.setLast(true);
            }
            cells.add(cell);
        }
    }

    /**
     * Ensures that the cells fit into the container.
     *
     * @param containerWidth the width of the container which the cells have to
     *                fit into
     */
    private void fitToWidth(int containerWidth) {
        // Trailing fields are dropped until the row fits, and the new last cell takes over the
        // right-margin rule. The narrower of the actual and minimum width is compared, so a row
        // already narrower than its minimum is kept.
        while (Math.min(getMinWidth(), getWidth()) > containerWidth) {
            cells.remove(cells.size() - 1);
            if (cells.size() > 0) {
                cells.get(cells.size() - 1).setLast(true);
            }
        }

        // Every field was dropped; the shrink/grow split below would otherwise divide by zero.
        if (cells.size() == 0) {
            return;
        }

        int linewidth = getWidth();
        if (linewidth > containerWidth) {
            shrinkCells(linewidth - containerWidth);
        } else if (linewidth < containerWidth) {
            growCells(containerWidth - linewidth);
        }

        // Cells are placed edge to edge from x 0 of the section.
        int x = 0;
        for (FieldCell cell : cells) {
            cell.setX(x);
            x += cell.getWidth();
        }
    }

    private void shrinkCells(int amount) {
        // Integer split: any remainder of amount / size is not applied in this pass.
        int split = amount / cells.size();
        int remainder = 0;
        for (FieldCell cell : cells) {
            remainder += cell.shrinkWidth(split);
        }
        // Space a clamped cell could not give up is spread over all cells again. Cells at their
        // minimum then shrink below it and return 0, so the recursion ends.
        if (remainder > 0) {
            shrinkCells(remainder);
        }
    }

    private void growCells(int amount) {
        // Integer split. For example, 10 over 3 cells grows each by 3, and the 1 left over is not
        // added.
        int split = amount / cells.size();
        for (FieldCell cell : cells) {
            cell.growWidth(split);
        }
    }

    /**
     * Creates a number of copies of baseElement according to the information
     * encapsulated in the field cells and pastes them to the detail section.
     * Finally the baseElement is removed.
     *
     * @param baseElement field which first field in the list is based
     * @throws ReportException error at paste or remove process.
     */
    private void pasteFieldElement(FieldElement baseElement) throws ReportException {
        Section detail = (Section) baseElement.getParent();
        // One copy of the base is taken before the loop and pasted once per cell.
        Object copy = baseElement.copy();
        for (FieldCell cell : cells) {
            if (cell.isBinary()) {
                // Binary fields get a database picture instead of a field element. The base
                // element is still needed for its section and y, so it is removed only after the
                // loop.
                cell.addPicture(baseElement);
            } else {
                FieldElement fresh = (FieldElement) detail.pasteElement(copy);
                cell.applyToElement(fresh, formatProperties);
            }
        }
        detail.remove(baseElement);
    }

    /**
     * Creates a number of copies of the text containing baseText according to the information
     * encapsulated in the field cells and pastes them to the section of that text.
     * Finally the original text is removed.
     *
     * @param baseText text part whose text element is the base for the copies
     * @throws ReportException error at paste or remove process.
     */
    private void pasteText(TextPart baseText) throws ReportException {
        Text base = baseText.getParentParagraph().getText();
        Section detail = (Section) base.getParent();
        Object copy = base.copy();
        for (FieldCell cell : cells) {
            Text fresh = (Text) detail.pasteElement(copy);
            cell.applyToText(fresh);
        }
        detail.remove(base);
    }

    /**
     * Sets the line at the correct x position if one exists.
     *
     * @param baseLine to used area/sections
     * @throws ReportException error on paste or remove copy.
     */
    private void pasteLine(Line baseLine) throws ReportException {
        if (baseLine == null) {
            // It won't be an error if the line is not existing - so no error message here
            return;
        }

        Section section = ((Section) baseLine.getParent());
        Object copy = baseLine.copy();
        for (FieldCell cell : cells) {
            Line freshLine = (Line) section.pasteElement(copy);
            cell.applyToLine(freshLine);
        }
        section.remove(baseLine);
    }

    /**
     * Layouts the given field(s) based on the provided field element.
     *
     * @param fieldVOs the array of fields which shell be used to layout the fields, must not contain null elements
     * @param fieldElement the field element which is the base for all the cell elements which are added to the detail
     *                     section, must not be null
     * @param layoutVO the layout with the positions of the fields, can be null
     * @throws ReportException error at paste or remove process.
     */
    public void layoutFields(List<FormattedFieldVO> fieldVOs, FieldElement fieldElement, LayoutVO layoutVO) throws ReportException {
        if (fieldElement == null) {
            throw new IllegalArgumentException("Parameter 'element' is null.");
        }
        if (fieldElement.getField() == null) {
            throw new IllegalArgumentException("The field of element is null.");
        }

        Section detail = (Section) fieldElement.getParent();
        // Only elements of a type 2 section are laid out.
        if (detail.getType() != 2) {
            throw new IllegalArgumentException("The original element is not in the detail section");
        }
        if (detail.getWidth() <= 0) {
            // Nothing is changed when the section has no usable width.
            BaseUtils.error("The section width is less or equal zero.");
            return;
        }
        // The border line and header text are looked up while the base element is still in place;
        // pasteFieldElement removes it.
        Line line = findRightBorderLine(fieldElement);

        //NULL if not exists.
        TextPart textPart = ReportElementUtils.findFieldTextPart(fieldElement.getEngine(), fieldElement.getField());

        // build cells:
        if (layoutVO==null || layoutVO.getListOfPositions().size()==0) {
            // Without layout positions, cell widths come from the base element and are fitted to
            // the section. With positions, the widths come from the layout and are not fitted.
            buildCells(fieldVOs, fieldElement, line);
            fitToWidth(detail.getWidth());
        } else {
            buildCellsWithLayout(fieldVOs, fieldElement, line, layoutVO);
        }

        // paste the elements for the cells:
        pasteFieldElement(fieldElement);
        // Text is pasted after the field elements so each cell's alignment from applyToElement is
        // already known.
        if (textPart != null) {
            pasteText(textPart);
        }
        pasteLine(line);
    }

    /**
     * Finds the element that forms the right border line of the given original
     * element.
     *
     * @param fieldElement the original field element
     * @return the element that forms the right border line
     */
    private Line findRightBorderLine(FieldElement fieldElement) {
        Engine engine = fieldElement.getEngine();
        Area detailArea = (Area) ((Section) fieldElement.getParent()).getParent();
        int rightX = fieldElement.getX() + fieldElement.getWidth();
        Line line = findLine(detailArea, rightX, false);
        try {
            if (line == null) {
                // Search order: detail area (any vertical line), then group headers and footers
                // from the highest group index down, then PH, then RH. Outside the detail area,
                // only lines spanning from a header into a non-header section count.
                for (int i = engine.getGroupCount(); i > 0; i--) {
                    line = findLine(engine.getGroup(i).getHeader(), rightX, true);
                    if (line != null) {
                        break;
                    }
                    line = findLine(engine.getGroup(i).getFooter(), rightX, true);
                    if (line != null) {
                        break;
                    }
                }
            }

            if (line == null) {
                line = findLine(engine.getArea("PH"), rightX, true);
            }

            if (line == null) {
                line = findLine(engine.getArea("RH"), rightX, true);
            }
        } catch (ReportException e) {
            if (BaseUtils.ht()) {
                BaseUtils.c(e);
            }
        }

        return line;
    }

    /**
     * Returns the line that is positioned at the border (x-coordinate) to the right of the given reference element.
     *
     * @param area the area to search in
     * @param borderX the x coordinate of the right border
     * @param spanningHeaderFooterOnly true if only Lines are considered which span from a header section to a
     *                                 section which is no header, if false all Lines are processed in any case.
     * @return the line which form the right border to the right of the reference element, if there is no such line,
     * this method returns null
     */
    private Line findLine(Area area, int borderX, boolean spanningHeaderFooterOnly) {
        if (area == null) {
            return null;
        }
        List<?> lines = PageHandlerUtilities.getElementsOfArea(area, Line.class);
        Line targetLine = null;
        Section section = area.getSection(0);

        // Starting at the section's right edge excludes lines at or beyond that edge and keeps the
        // leftmost candidate.
        int x0 = section.getX() + section.getWidth();
        for (int i = 0; i < lines.size(); i++) {
            Line line = (Line) lines.get(i);
            int lineX = line.getX();
            // Only vertical lines at or to the right of the border qualify.
            if (lineX >= borderX && lineX == line.getX2()) {
                // if we only should process lines over multiple sections,
                // the line must go from a header to a section which is
                // no header
                if (!spanningHeaderFooterOnly || spansHeaderBoundary(line)) {
                    if (x0 > lineX) {
                        targetLine = line;
                        x0 = lineX;
                    }
                }
            }
        }

        return targetLine;
    }

    private boolean spansHeaderBoundary(AbstractLineElement line) {
        if (line.spansMultipleSections()) {
            Section section = (Section) line.getParent();
            Section end = line.getEndSection();
            // A line with either end section unknown is not counted.
            if (section == null || end == null) {
                return false;
            }

            if (section.isHeader() && !end.isHeader()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create {@link LayoutVO} to manipulate the width and positions of each element.
     *
     * @param detailElements the elements of the detail section
     * @return {@link LayoutVO} to given report or null if there is no or more than one matching field element.
     */
    public LayoutVO createLayout(List<Element> detailElements) {
        FieldElement field = null;
        for (Element element : detailElements) {
            if(element instanceof FieldElement) {
                FieldElement fieldElement = (FieldElement) element;
                // Exactly one field element of type 14, 11 or 17 is allowed; none or more than one
                // yields null.
                if(fieldElement.getField() != null && fieldElement.getField().getType() != -1) {
                    switch (fieldElement.getField().getType()) {
                        case 14:
                        case 11:
                        case 17: {
                            if (field != null) { //we cannot work with more than one field
                                return null;
                            }
                            field = fieldElement;
                        }
                    }
                }
            }
        }
        if (field == null) {
            return null;
        }
        LayoutVO layoutVO = null;
        try {
            ReportProperties properties = field.getEngine().getReportProperties();
            Line borderLine = findRightBorderLine(field);
            int rightGap = 0;
            if (borderLine != null) {
                int lineWidth = (borderLine.getLineStyle() == 2)
                        ? 3 * borderLine.getLineWidth()
                        : borderLine.getLineWidth();
                // Measured from the field's right edge to the line's outer edge, including the
                // line width. FieldCell subtracts the line width again.
                rightGap =  borderLine.getX() + lineWidth - field.getX() - field.getWidth();
            }
            FontMetrics metrics = com.inet.report.config.font.q.getFontMetrics(new Font(field.getFontName(), field.getFontStyle(), field.getFontSizeTwips()));
            // The width of 'W' in the field's font serves as the minimum cell width.
            int minWidth = metrics.charWidth('W');
            layoutVO = new LayoutVO(properties.getPaperWidth(),
                    properties.getMarginLeft(),
                    properties.getMarginRight(),
                    field.getX(), //starting from left border of detail
                    rightGap,
                    minWidth);
        } catch (ReportException e) {
            // On a ReportException no layout is built and null is returned.
            if (BaseUtils.ht()) {
                BaseUtils.c(e);
            }
        }
        return layoutVO;
    }
}
