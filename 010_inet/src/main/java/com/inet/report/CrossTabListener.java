/*
 * Lays out a crosstab along one axis at a time, recomputing positions and sizes whenever a
 * position, size or border property of the crosstab or one of its parts changes while the listener
 * is enabled. Each pass builds a fresh LayoutSizes with buildLayout, lets adjustForElement enlarge
 * the slots touched by the changed element, and then lets positionContent write origins and sizes
 * to headers, texts, field elements, body cells, the description section and the crosstab. A
 * LayoutMetrics strategy hides the axis: the horizontal one treats rows as parent headers and
 * works on x and width, and the vertical one treats columns as parents and works on y and height.
 */
package com.inet.report;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.report.renderer.BorderWidths;

/**
 * Listener for position, size and border changes of the crosstab and its sub components. It lays out the crosstab.
 */
class CrossTabListener implements PropertyChangeListener, Serializable {

    /**
     * The crosstab whose rows, columns, body and options are read and whose parts are
     * repositioned; it is fixed for the listener's lifetime.
     */
    private final CrossTab crossTab;

    /**
     * Starts false, so propertyChange and both layout entry points do nothing until
     * setEnabled(true) is called.
     */
    private boolean enabled;

    /**
     * The minimal width or height of a cell.
     */
    private static final int MIN_CELL_WIDTH = 60;

    CrossTabListener( @Nonnull CrossTab crossTab ) {
        this.crossTab = crossTab;
    }

    void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }

    /**
     * Measures every slot along the axis and returns them in four parallel arrays. Static slots
     * (parent headers) come first, then one block of summaryCount slots per child header, stored
     * in reverse order so child i occupies slots total-(i+1)*summary up to total-i*summary-1.
     * Widths holds leading borders, extents total borders, positions content sizes, and gaps the
     * space before each slot plus one trailing entry.
     */
    @Nonnull
    private LayoutSizes buildLayout(@Nonnull LayoutMetrics m) {
        CrossTabHeaderList parents = m.primaryHeaders();
        CrossTabHeaderList children = m.secondaryHeaders();
        CrossTabBody body = crossTab.getBody();

        boolean indentLabel = parents.getIndentLabel();

        // There is at least one static slot even for a single parent. Without indented labels
        // parent 0 spans all static slots and parent i owns slot i-1, so three parents give two
        // static slots.
        int staticCount = Math.max(1, parents.size() - 1);
        int summary = m.summaryCount();
        int dynamicCount = children.size() * summary;
        // Example: 3 parents, 2 children and 3 summaries give 2 + 6 = 8 slots and 9 gap entries.
        int total = staticCount + dynamicCount;
        int[] sizeArray = new int[total];
        int[] borders = new int[total];
        int[] contentSizes = new int[total];
        // One entry longer than the slots: offsets[k] is the gap before slot k and offsets[total]
        // the gap after the last slot.
        int[] offsets = new int[total + 1];

        int doubleMargin = 2 * m.cellMargin();
        offsets[0] = m.outerMarginStart();

        // Size of DisplayElement (parent components)
        if (indentLabel) {
            // With indented labels all parents share slot 0, and each level adds indentLabelSize
            // to the needed content, e.g. indent 20 makes the header at i = 2 need 40 more than
            // its own size.
            int indentLabelSize = parents.getIndentLabelSize();
            for (int i = 0; i < parents.size(); i++) {
                CrossTabHeader header = parents.get(i);
                Element displayElement = header.getDisplayElement();
                sizeArray[0] = Math.max(sizeArray[0], m.leadingBorder(displayElement));
                borders[0] = Math.max(borders[0], m.borderSpan(displayElement));
                contentSizes[0] = Math.max(contentSizes[0], m.headerSize(header) + (indentLabelSize * i));
            }
            // Only slot 0 is filled here, so the gap after it is the one between parent and child
            // headers.
            offsets[1] = m.headerGapEnd();
        } else if (parents.size() == 1) {
            CrossTabHeader header = parents.get(0);
            Element displayElement = header.getDisplayElement();
            sizeArray[0] = Math.max(sizeArray[0], m.leadingBorder(displayElement));
            borders[0] = Math.max(borders[0], m.borderSpan(displayElement));
            contentSizes[0] = m.headerSize(header);
            offsets[1] = m.headerGapEnd();
        } else {
            for (int i = 0; i < staticCount; i++) {
                // Static slot i takes its borders and size from the field element of parent i + 1,
                // with a cell margin on each side.
                FieldElement fieldElement = parents.get(i + 1).getFieldElement();
                sizeArray[i] = Math.max(sizeArray[i], m.leadingBorder(fieldElement));
                borders[i] = Math.max(borders[i], m.borderSpan(fieldElement));
                contentSizes[i] = m.elementSize(fieldElement) + doubleMargin;
                offsets[i + 1] = m.innerGap();
            }
            // Replaces the inner gap the loop wrote after the last static slot, because the child
            // headers follow it.
            offsets[staticCount] = m.headerGapEnd();
        }

        // compute widths and position for columns (child components)
        for (int i = 0; i < children.size(); i++) {
            CrossTabHeader header = children.get(i);
            for (int s = 0; s < summary; s++) {
                int width = 0;
                int border = 0;
                // With one summary the child header's own size is the minimum for its slot. With
                // several summaries the header spans the whole block, so each slot starts from 0
                // and is sized by the body cells alone.
                int positionX = summary == 1 ? m.headerSize(header) : 0;
                if (body.getSummaryFieldsCount() > 0) {
                    // Takes the largest leading border, total border and content size over all
                    // body cells of this child header, for summary field s.
                    for (int j = 0; j < body.getCellCount(); j++) {
                        CrossTabBodyCell cell = body.getCell(j);
                        if (m.getHeaderOf(cell) == header) {
                            FieldElement fieldElement = cell.getFieldElement(s);
                            width = Math.max(width, m.leadingBorder(fieldElement));
                            border = Math.max(border, m.borderSpan(fieldElement));
                            positionX = Math.max(positionX, m.cellContentSize(cell, s));
                            if (summary == 1) {
                                // check other fieldElements in positionX
                                for (int k = 1; k < cell.getFieldElementCount(); k++) {
                                    // With a single slot per child, every further field of the
                                    // cell must also fit into that same slot.
                                    positionX = Math.max(positionX, m.cellContentSize(cell, k));
                                }
                            }
                        }
                    }
                }

                // The text of the last child header is left out of the border checks.
                Text text = i == children.size() - 1 ? null : header.getText();
                FieldElement fe = header.getFieldElement();
                // check position x restriction of parents. This must be done on first summary index only.
                int pixel = 0;
                // Leading borders of the header's text and field can only push the first slot,
                // where those elements begin.
                if (s == 0) {
                    if (text != null) {
                        pixel = m.leadingBorder(text);
                    }
                    if (fe != null) {
                        pixel = Math.max(pixel, m.leadingBorder(fe));
                    }
                    if (pixel > width) {
                        width = pixel;
                    }
                }
                // check relation between border and size must be done on last summary index only.
                if (s == summary - 1) {
                    // Trailing borders only matter for the last slot. With one summary this runs
                    // in the same pass as the s == 0 block, so pixel then keeps the larger of the
                    // leading and trailing header border.
                    if (text != null) {
                        pixel = Math.max(pixel, m.borderSpan(text) - m.leadingBorder(text));
                    }
                    if (fe != null) {
                        pixel = Math.max(pixel, m.borderSpan(fe) - m.leadingBorder(fe));
                    }
                }
                // The total border of a slot is raised to at least its leading border plus the
                // header border found above.
                if (pixel + width > border) {
                    border = pixel + width;
                }
                // Example with total 8 and summary 3: child 0 fills slots 5 to 7 and child 1 slots
                // 2 to 4, so the last child sits right after the static slots.
                int index = total - (i + 1) * summary + s;
                sizeArray[index] = width;
                borders[index] = border;
                contentSizes[index] = positionX;

                if (s == 0 && i > 0) {
                    // For child i > 0, slot index+summary is the first slot of child i-1, so this
                    // is the gap between the two blocks, e.g. offsets[5] for child 1 above; the
                    // gap after child 0 is offsets[total].
                    offsets[index + summary] = m.headerGap();
                }
            }
        }
        offsets[total] = m.trailingGap();

        LayoutSizes layout = new LayoutSizes();
        layout.widths = sizeArray;
        layout.extents = borders;
        layout.positions = contentSizes;
        layout.gaps = offsets;
        return layout;
    }

    /**
     * Adjusts the sizes in {@code sizes} to the changed {@code element} when it is part of the Crosstab.
     * Nothing is done for {@code null} or the crosstab itself.
     *
     * @param axisOptions  the orientation-based strategy; must not be {@code null}
     * @param sizes    the {@link LayoutSizes} instance to adjust; the positions array will be modified
     * @param element  the element whose change triggers dependent changes inside the crosstab
     * @throws IllegalStateException if the element is not part of the crosstab
     */
    private void adjustForElement(@Nonnull LayoutMetrics axisOptions, @Nonnull LayoutSizes sizes,
                                  @Nullable Element element) {
        int[] contentSizes = sizes.positions;
        int[] borders = sizes.extents;

        if (element == crossTab || element == null) {
            return;
        }

        CrossTabHeaderList parents = axisOptions.primaryHeaders();
        CrossTabHeaderList children = axisOptions.secondaryHeaders();
        CrossTabBody body = crossTab.getBody();
        // Needed content size of the changed element: its size without borders, at least
        // MIN_CELL_WIDTH, plus both cell margins. For example, width 100 with margin 5 gives 110,
        // and width 30 gives 70.
        int size = Math.max(axisOptions.elementSize(element) - axisOptions.borderSpan(element), MIN_CELL_WIDTH) + 2
                * axisOptions.cellMargin();

        // The element is looked up first among parent headers, then child headers, then body
        // cells; the first list that contains it decides which slots change.
        int idx = parents.indexOfElement(element);
        if (idx >= 0) {
            if (parents.getIndentLabel()) {
                int indentLabelSize = parents.getIndentLabelSize();
                // With indented labels slot 0 must fit this level's element plus its indent and
                // the slot's borders. It never drops below the minimum cell plus margins and all
                // indents.
                contentSizes[0] = Math.max(contentSizes[0], Math.max(
                        size + idx * indentLabelSize + borders[0],
                        MIN_CELL_WIDTH + 2 * axisOptions.cellMargin() + ((parents.size() - 1) * indentLabelSize)));
            } else {
                int staticCount = Math.max(1, parents.size() - 1);
                // An element of type 36 sets its own static slot idx - 1 directly. Any other
                // element's size is spread proportionally over slots idx up to, but not including,
                // staticCount.
                if (element.getType() == 36) {
                    contentSizes[idx - 1] = size + borders[idx - 1];
                } else {
                    // distribute the extended size over all headers in this parent header line
                    distributeExtent(axisOptions, sizes, idx, staticCount, size, false);
                }
            }
            return;
        }

        idx = children.indexOfElement(element);
        if (idx >= 0) {
            // Index of the last child header, whose block is the first dynamic block.
            int dynamicCount = children.size() - 1;
            int summary = axisOptions.summaryCount();
            // First slot of this child's block, e.g. 5 for child 0 with 8 slots and summary 3.
            int startIndex = contentSizes.length - ((idx + 1) * summary);
            if (element.getType() == 36) {
                // With indented child labels, a type 36 element is spread over this child's block
                // alone. Otherwise it is spread from the first dynamic slot through this child's
                // block, which covers the blocks of all later children too.
                if (children.getIndentLabel()) {
                    distributeExtent(axisOptions, sizes, startIndex, startIndex + summary, size, true);
                } else {
                    distributeExtent(axisOptions, sizes, contentSizes.length - ((dynamicCount + 1) * summary),
                            startIndex + summary, size, true);
                }
            } else if (summary == 1) {
                // only if there is only one summary the cell view change the size
                contentSizes[startIndex] = size + borders[startIndex];
            } else {
                // With several summaries, a header element's size is spread over all slots of its
                // block.
                distributeExtent(axisOptions, sizes, startIndex, startIndex + summary, size, true);
            }
            return;
        }

        idx = body.indexOfElement(element);
        if (idx >= 0) {
            CrossTabBodyCell cell = body.getCell(idx);
            int summary = axisOptions.summaryCount();
            int fieldIdx = axisOptions.indexOfField(cell, element);
            // With several summaries the field's own slot is sized by cellContentSize, which adds
            // the cell margin only on the first and last field of the block.
            if (summary > 1) {
                size = axisOptions.cellContentSize(cell, fieldIdx);
            }
            // First slot of the block belonging to the cell's child header; fieldIdx then picks
            // the slot within it.
            int startIndex = contentSizes.length
                    - ((children.indexOfHeader(axisOptions.getHeaderOf(cell)) + 1) * summary);
            contentSizes[startIndex + fieldIdx] = size + borders[startIndex + fieldIdx];
            return;
        }
        // Reached when the element is neither the crosstab nor null and is found in none of the
        // parent headers, child headers or body.
        throw new IllegalStateException();
    }

    /**
     * Scales the content sizes of slots startIndex to stopIndex - 1 by one common ratio so they
     * fill the extent, widened by the first slot's leading border and the last slot's trailing
     * border. Example: sizes 80 and 120, extent 300, margin 5 and no borders give a target of
     * max(300, 2 * 60 + 10) = 300 and a ratio of 1.5, so the new sizes are 120 and 180.
     */
    private void distributeExtent(@Nonnull LayoutMetrics axisOptions, @Nonnull LayoutSizes sizes,
                                  int startIndex, int stopIndex,
                                  int extent, boolean withColumnLabel) {
        int[] contentSizes = sizes.positions;
        int[] lefts = sizes.widths;
        int[] borders = sizes.extents;

        // compute ratio
        int cellMargin = axisOptions.cellMargin();
        int summary = axisOptions.summaryCount();
        // position[] is in this case the size
        boolean removeInnerMargin = withColumnLabel && summary >= 3;

        // With a column label and three or more summaries, each block's outer margins are taken
        // out before scaling and added back afterwards, so only the field parts are stretched.
        if (removeInnerMargin) {
            extent -= 2 * cellMargin;
            // Steps by summary, so the range must start on a block boundary and cover whole
            // blocks.
            for (int i = startIndex; i < stopIndex; i += summary) {
                contentSizes[i] -= cellMargin;
                contentSizes[i + summary - 1] -= cellMargin;
            }
        }
        int sum = 0;
        for (int i = startIndex; i < stopIndex; i++) {
            sum += contentSizes[i];
        }
        // The floor is MIN_CELL_WIDTH per slot, plus two margins unless they were removed above.
        double ratio = Math.max(
                extent + lefts[startIndex] + borders[stopIndex - 1] - lefts[stopIndex - 1],
                MIN_CELL_WIDTH * (stopIndex - startIndex) + (removeInnerMargin ? 0 : 2 * cellMargin))
                / (double)sum;
        for (int i = startIndex; i < stopIndex; i++) {
            // Casting truncates, so the scaled sum may fall a few pixels short of the target.
            contentSizes[i] = (int)(contentSizes[i] * ratio);
        }
        if (removeInnerMargin) {
            for (int i = startIndex; i < stopIndex; i += summary) {
                contentSizes[i] += cellMargin;
                contentSizes[i + summary - 1] += cellMargin;
            }
        }
    }

    /**
     * Turns the measured slots into coordinates, starting at the crosstab's origin on this axis.
     * It places the description section and parent headers in the static area, then the child
     * headers, their labels and the body cells block by block. A nonzero descriptionOffset moves
     * every description element by that distance, and the crosstab size is finally set to the end
     * of the last gap.
     */
    private void positionContent(@Nonnull LayoutMetrics m, @Nonnull LayoutSizes sizes, int descriptionOffset) {
        int[] sizeArray = sizes.widths;
        int[] borders = sizes.extents;
        int[] contentSizes = sizes.positions;
        int[] offsets = sizes.gaps;

        CrossTabHeaderList parents = m.primaryHeaders();
        CrossTabHeaderList children = m.secondaryHeaders();
        CrossTabBody body = crossTab.getBody();
        CrossTabDescriptionSection descriptionSection = crossTab.getDescriptionSection();

        boolean indentLabel = parents.getIndentLabel();
        boolean indentLabelDimension = children.getIndentLabel();

        // With indented labels only slot 0 is used for static content, whatever the parent count.
        int staticCount = indentLabel ? 1 : Math.max(1, parents.size() - 1);
        int summary = m.summaryCount();
        int cellMargin = m.cellMargin();

        int origin = m.originPosition();
        int staticX = origin + offsets[0];
        int staticWidth = 0;
        for (int i = 0; i < staticCount; i++) {
            // Example: sizes 100 and 80 with offsets[1] = 2 and offsets[2] = 10 sum to 192.
            // Removing the trailing 10 gives 182, the static width with inner gaps but without the
            // gap to the children.
            staticWidth += contentSizes[i] + offsets[i + 1];
        }
        staticWidth = staticWidth - offsets[staticCount];
        m.setComponentOrigin(descriptionSection, staticX);
        m.setComponentSize(descriptionSection, staticWidth);
        // Nonzero only when the crosstab itself moved, so its description elements move with it.
        if (descriptionOffset != 0) {
            List<?> components = descriptionSection.getElementList();
            for (int i = 0; i < components.size(); i++) {
                ReportComponent reportComponent = (ReportComponent)components.get(i);
                m.shiftComponent(reportComponent, descriptionOffset);
            }
        }

        // first parent header
        CrossTabHeader header = parents.get(0);
        // Parent 0 spans the whole static width, and its text starts after the margin and slot 0's
        // leading border.
        Text text = header.getText();
        m.setHeaderOrigin(header, staticX);
        m.setComponentOrigin(text, staticX + cellMargin + sizeArray[0]);
        m.setHeaderSize(header, staticWidth);
        // With indented labels the text size of parent 0 is left unchanged.
        if (!indentLabel) {
            m.setComponentSize(text, staticWidth - 2 * cellMargin - borders[0]);
        }
        // start of the child headers and leading border of their field elements
        int oldDynamicX = staticX + staticWidth + offsets[staticCount];
        // Leading border of slot staticCount, used to place the child header fields.
        int fieldLeft = sizeArray[staticCount];

        // parent header starting from index 1
        for (int i = 1; i < parents.size(); i++) {
            header = parents.get(i);
            FieldElement fe = header.getFieldElement();
            int sizeLeft;
            int sizeBorder;
            int headerSize;
            if (indentLabel) {
                int indentLabelSize = parents.getIndentLabelSize();
                // Each indented level moves by indentLabelSize and its size shrinks by the same
                // amount per level, while all levels share slot 0's borders.
                staticX += indentLabelSize;
                sizeLeft = sizeArray[0];
                sizeBorder = borders[0];
                headerSize = contentSizes[0] - (i * indentLabelSize);
            } else {
                // Parent i uses static slot i - 1, and its field is sized to the slot minus both
                // margins and the slot's total border.
                int index = i - 1;
                sizeLeft = sizeArray[index];
                sizeBorder = borders[index];
                headerSize = contentSizes[index];
                m.setComponentSize(fe, headerSize - 2 * cellMargin - sizeBorder);
            }
            m.setHeaderOrigin(header, staticX);
            m.setComponentOrigin(fe, staticX + cellMargin + sizeLeft);
            m.setHeaderSize(header, headerSize);
            if (!indentLabel) {
                // Without indent, the remaining static width and position move past this parent's
                // slot and gap, so the text placed next spans what is left beyond it.
                staticWidth = staticWidth - headerSize - offsets[i];
                staticX += headerSize + offsets[i];
            }

            // handle text
            text = header.getText();
            // The parent's text starts at the current static position: after this header's slot
            // without indent, and at the indented position otherwise.
            m.setComponentOrigin(text, staticX + cellMargin + sizeLeft);
            m.setComponentSize(text, Math.max(0, staticWidth - 2 * cellMargin - sizeBorder));
        }

        // child headers and child body structure
        int accumulatedSize = 0;
        // dynamicX advances per child block, while oldDynamicX stays at the start of the dynamic
        // area unless child labels are indented.
        int dynamicX = oldDynamicX;
        // Walking from the last child down to child 0 lays the blocks out in slot order, since the
        // last child holds the lowest dynamic slots.
        for (int i = children.size() - 1; i >= 0; i--) {
            header = children.get(i);

            // compute data area column size
            int width = 0;
            for (int j = 0; j < summary; j++) {
                // The column width is the sum of this child's summary slots.
                width += contentSizes[contentSizes.length - (i * summary + j) - 1];
            }

            int startIndex = contentSizes.length - ((i + 1) * summary);
            int sizeLeft = sizeArray[startIndex];
            int sizeBorder = borders[startIndex];

            startIndex = contentSizes.length - (i * summary) - 1;
            // sizeRight is the trailing border of the block's last slot.
            int sizeRight = borders[startIndex] - sizeArray[startIndex];

            text = header.getText();
            m.setHeaderOrigin(header, dynamicX);
            m.setComponentOrigin(text, dynamicX + cellMargin + sizeLeft);
            m.setHeaderSize(header, width);
            m.setComponentSize(text, width - 2 * cellMargin - sizeRight - sizeLeft);
            // handle description element which should shown over all summary elements per column
            FieldElement fe = header.getFieldElement();
            // Without indented child labels the header field spans from the start of the dynamic
            // area through this block. Its extent is therefore the accumulated size of earlier
            // blocks and gaps plus this width.
            int heightRight = indentLabelDimension ? width : accumulatedSize + width;
            if (fe != null) {
                m.setComponentOrigin(fe, oldDynamicX + cellMargin + fieldLeft);
                m.setComponentSize(fe, heightRight - 2 * cellMargin - sizeRight - fieldLeft);
            }
            // With indented labels the field start follows the blocks instead of staying at the
            // start of the dynamic area.
            if (indentLabelDimension) {
                oldDynamicX = oldDynamicX + width + offsets[contentSizes.length - (i * summary)];
            }

            // handle values
            for (int j = 0; j < body.getCellCount(); j++) {
                CrossTabBodyCell cell = body.getCell(j);
                // Only body cells of this child header are placed in this block.
                if (m.getHeaderOf(cell) == header) {
                    int relX = 0;
                    m.setCellOrigin(cell, dynamicX);
                    int columnSize = 0;
                    int startX;
                    for (int l = 0; l < cell.getFieldElementCount(); l++) { // summary index
                        FieldElement fieldElement = cell.getFieldElement(l);
                        // With one summary the single field fills the block minus both margins.
                        if (summary == 1) { // only if there is only one summary the cell have to change the size
                            startX = width - 2 * cellMargin;
                        } else {
                            startIndex = contentSizes.length - ((i + 1) * summary) + l;
                            sizeLeft = sizeArray[startIndex];
                            sizeBorder = borders[startIndex];
                            startX = contentSizes[startIndex];
                            columnSize += startX;
                            // The first and last slots of a block include a cell margin from
                            // cellContentSize, which is removed from the field size here.
                            if (l == 0) {
                                startX -= cellMargin;
                            }
                            if (l + 1 == summary) {
                                startX -= cellMargin;
                            }
                        }

                        // The fields of a cell are placed one after another, with relX holding the
                        // sum of the earlier fields' sizes.
                        m.setComponentOrigin(fieldElement, sizeLeft + dynamicX + relX + cellMargin);
                        m.setComponentSize(fieldElement, startX - sizeBorder);

                        if (summary > 1) {
                            relX += startX;
                        }
                    }
                    // With several summaries the cell size is the sum of the slots of its fields.
                    m.setCellSize(cell, summary == 1 ? width : columnSize);
                }
            }
            // The gap after child i's block is offsets[length - i*summary], which is the trailing
            // gap for child 0.
            dynamicX = dynamicX + width + offsets[contentSizes.length - (i * summary)];
            accumulatedSize = heightRight + offsets[contentSizes.length - (i * summary)];
        }

        // The crosstab size runs from its origin to the end of the trailing gap.
        m.setComponentSize(crossTab, dynamicX - m.originPosition());
    }

    /**
     * Executes a (possibly re-)layout of all positions and sizes for this crosstab object.
     */
    void layoutHorizontal() {
        // A null cause makes adjustForElement do nothing, so this is a plain measure-and-place
        // pass.
        relayoutHorizontal(null, 0);
    }

    /**
     * Executes a (possibly re-)layout of all positions and sizes for this crosstab object.
     *
     * @param caused  the element whose change initiates the new layout operation; {@code null} is allowed
     * @param descriptionOffset  the distance by which the elements of the description section are moved
     */
    private void relayoutHorizontal(@Nullable Element caused, int descriptionOffset) {
        if (!enabled) {
            return;
        }

        // compute size and relative x->size position for every header element and every body row/column
        HorizontalLayoutMetrics options = new HorizontalLayoutMetrics();
        // Order matters: adjustForElement needs the measured arrays, and positionContent reads the
        // adjusted sizes.
        LayoutSizes sizes = buildLayout(options);
        adjustForElement(options, sizes, caused);
        positionContent(options, sizes, descriptionOffset);
    }

    /**
     * Executes a (possibly re-)layout of all positions and sizes for this crosstab object.
     */
    void layoutVertical() {
        relayoutVertical(null, 0);
    }

    /**
     * Executes a (possibly re-)layout of all positions and sizes for this crosstab object.
     *
     * @param caused  the element whose change initiates the new layout operation; {@code null} is allowed
     * @param descriptionOffset  the distance by which the elements of the description section are moved
     */
    private void relayoutVertical(@Nullable Element caused, int descriptionOffset) {
        if (!enabled) {
            return;
        }

        // compute size and relative y->size position for every header element and every body row/column
        VerticalLayoutMetrics options = new VerticalLayoutMetrics();
        LayoutSizes sizes = buildLayout(options);
        adjustForElement(options, sizes, caused);
        positionContent(options, sizes, descriptionOffset);
    }

    @Override
    public void propertyChange( @Nonnull PropertyChangeEvent evt ) {
        if (!enabled) {
            return;
        }
        // Events must come from Element sources; the cast fails for anything else.
        Element source = (Element)evt.getSource();
        String pName = evt.getPropertyName();
        if (pName == "x_position") {
            int descriptionOffset;
            // Only a move of the CrossTab itself, matched by exact class, shifts the description
            // section. The shift is the new minus the old position, so a move from 100 to 130
            // gives 30.
            if (source.getClass() == CrossTab.class) {
                descriptionOffset = source.getX() - (Integer)evt.getOldValue();
            } else {
                descriptionOffset = 0;
            }
            relayoutHorizontal(source, descriptionOffset);
        } else if (pName == "y_position") {
            int descriptionOffset;
            if (source.getClass() == CrossTab.class) {
                descriptionOffset = source.getY() - (Integer)evt.getOldValue();
            } else {
                descriptionOffset = 0;
            }
            relayoutVertical(source, descriptionOffset);
        } else if (pName == "width") {
            relayoutHorizontal(source, 0);
        } else if (pName == "height") {
            relayoutVertical(source, 0);
        } else if (pName == "left border" || pName == "right border") {
            relayoutHorizontal(source, 0);
        } else if (pName == "top border" || pName == "bottom border") {
            relayoutVertical(source, 0);
        }
    }

    /**
     * Width plus left and right border widths, the full horizontal extent of the element.
     */
    private static int widthWithBorders(Element el ) {
        return el.getWidth() + BorderWidths.getLeft(el) + BorderWidths.getRight(el);
    }

    private static int heightWithBorders( Element el ) {
        return el.getHeight() + BorderWidths.getTop(el) + BorderWidths.getBottom(el);
    }

    /**
     * Internal interface defines the differences between horizontal and vertical layouts.
     */
    private interface LayoutMetrics {

        /** The headers forming the static columns (horizontally) or static rows (vertically). */
        CrossTabHeaderList primaryHeaders();

        /** The headers forming the dynamic columns (horizontally) or dynamic rows (vertically). */
        CrossTabHeaderList secondaryHeaders();

        /**
         * Position of the crosstab on this axis, where the static area starts.
         */
        int originPosition();

        int cellMargin();

        /** Returns the total size (before + after) of borders on this element */
        int borderSpan(Element element);

        /** Returns the width/height of the leading border of this element */
        int leadingBorder(Element element);

        /** Returns the required space to display the field element with the given index of this cell */
        int cellContentSize(CrossTabBodyCell cell, int index);

        /** Returns the size of this header incl. margins */
        int headerSize(CrossTabHeader header);

        /**
         * Size of the element on this axis, including its borders.
         */
        int elementSize(Element element);

        /**
         * Moves a component by delta along this axis.
         */
        void shiftComponent(ReportComponent component, int delta);

        /** Sets the origin point of the component along the relevant axis */
        void setComponentOrigin(ReportComponent component, int origin);

        void setHeaderOrigin(CrossTabHeader header, int origin);

        void setCellOrigin(CrossTabBodyCell cell, int origin);

        /**
         * The implementations clamp negative sizes to 0.
         */
        void setComponentSize(ReportComponent component, int size);

        void setHeaderSize(CrossTabHeader header, int size);

        void setCellSize(CrossTabBodyCell cell, int size);

        /** Returns the column/row header for a specific body cell */
        @Nonnull
        CrossTabHeader getHeaderOf(@Nonnull CrossTabBodyCell cell);

        /** Returns the total summary count (if summaries are arranged along this axis) or {@code 1} (otherwise) */
        int summaryCount();

        /** Returns the summary index of the specified element */
        int indexOfField(@Nonnull CrossTabBodyCell cell, @Nonnull Element element);

        /** Returns distance between CrossTab border and first parent header cell */
        int outerMarginStart();

        /** Returns gap size between two parent headers cells */
        int innerGap();

        /** Returns gap size between last parent header and first child header */
        int headerGapEnd();

        /** Returns gap size between two child headers */
        int headerGap();

        /** Returns distance between last child header and CrossTab border */
        int trailingGap();
    }

    /** Strategy implementation for horizontal layout. */
    private class HorizontalLayoutMetrics implements LayoutMetrics {

        @Override
        public CrossTabHeaderList primaryHeaders() {
            return crossTab.getRows();
        }

        @Override
        public CrossTabHeaderList secondaryHeaders() {
            return crossTab.getColumns();
        }

        @Override
        public int originPosition() {
            return crossTab.getX();
        }

        @Override
        public int cellMargin() {
            return crossTab.getOptions().getCellMarginsX();
        }

        @Override
        public int borderSpan(Element element) {
            return BorderWidths.getLeft(element) + BorderWidths.getRight(element);
        }

        @Override
        public int headerSize(CrossTabHeader header) {
            return widthWithBorders(header.getDisplayElement()) + 2 * crossTab.getOptions().getCellMarginsX();
        }

        @Override
        public int leadingBorder(Element element) {
            return BorderWidths.getLeft(element);
        }

        @Override
        public int cellContentSize(CrossTabBodyCell cell, int index) {
            int marginCellX = crossTab.getOptions().getCellMarginsX();
            // Example with width 40, margin 3 and summary 3: index 0 gives 60 + 3 = 63, index 1
            // gives 60, and index 2 gives 63. With one summary, index 0 gets both margins.
            int positionX = Math.max(widthWithBorders(cell.getFieldElement(index)), MIN_CELL_WIDTH);
            if (index == 0) {
                positionX += marginCellX;
            }
            if (summaryCount() == index + 1) {
                positionX += marginCellX;
            }
            return positionX;
        }

        @Override
        public int elementSize(Element element) {
            return widthWithBorders(element);
        }

        @Override
        public void shiftComponent(ReportComponent component, int delta) {
            ColumnQueryFactory.moveX(component, delta);
        }

        @Override
        public void setComponentOrigin(ReportComponent component, int origin) {
            // Assigns the component's x field directly.
            component.x = origin;
        }

        @Override
        public void setHeaderOrigin(CrossTabHeader header, int origin) {
            header.setX(origin);
        }

        @Override
        public void setCellOrigin(CrossTabBodyCell cell, int origin) {
            cell.setX(origin);
        }

        @Override
        public void setComponentSize(ReportComponent component, int size) {
            component.width = Math.max(0, size);
        }

        @Override
        public void setHeaderSize(CrossTabHeader header, int size) {
            header.setWidth(size);
        }

        @Override
        public void setCellSize(CrossTabBodyCell cell, int size) {
            cell.setWidth(size);
        }

        @Override
        public CrossTabHeader getHeaderOf(CrossTabBodyCell cell) {
            return cell.getColumn();
        }

        @Override
        public int summaryCount() {
            // Summary slots lie along x only when summaries are horizontal, and there is at least
            // 1 even with no summary fields.
            return crossTab.getOptions().getSummaryHorizontal() ? Math.max(1,crossTab.getBody().getSummaryFieldsCount()) : 1;
        }

        @Override
        public int indexOfField(@Nonnull CrossTabBodyCell cell, @Nonnull Element element) {
            // When summaries are not horizontal, every field of a cell shares slot 0 along x.
            if (crossTab.getOptions().getSummaryHorizontal()) {
                for (int k = 0, count = cell.getFieldElementCount(); k < count; k++) {
                    if (cell.getFieldElement(k) == element) {
                        return k;
                    }
                }
                // The element is not one of this cell's fields.
                throw new IllegalStateException();
            } else {
                return 0;
            }
        }

        @Override
        public int outerMarginStart() {
            return crossTab.getSpacing(4);
        }

        @Override
        public int innerGap() {
            return crossTab.getSpacing(0);
        }

        @Override
        public int headerGapEnd() {
            // Each gap takes the larger of two spacing values of the crosstab.
            return Math.max(crossTab.getSpacing(5), crossTab.getSpacing(10));
        }

        @Override
        public int headerGap() {
            return Math.max(crossTab.getSpacing(12), crossTab.getSpacing(6));
        }

        @Override
        public int trailingGap() {
            return Math.max(crossTab.getSpacing(15), crossTab.getSpacing(11));
        }
    }

    /** Strategy implementation for vertical layout. */
    private class VerticalLayoutMetrics implements LayoutMetrics {

        @Override
        public CrossTabHeaderList primaryHeaders() {
            return crossTab.getColumns();
        }

        @Override
        public CrossTabHeaderList secondaryHeaders() {
            return crossTab.getRows();
        }

        @Override
        public int originPosition() {
            return crossTab.getY();
        }

        @Override
        public int cellMargin() {
            return crossTab.getOptions().getCellMarginsY();
        }

        @Override
        public int borderSpan(Element element) {
            return BorderWidths.getTop(element) + BorderWidths.getBottom(element);
        }

        @Override
        public int headerSize(CrossTabHeader header) {
            return heightWithBorders(header.getDisplayElement()) + 2 * crossTab.getOptions().getCellMarginsY();
        }

        @Override
        public int leadingBorder(Element element) {
            return BorderWidths.getTop(element);
        }

        @Override
        public int cellContentSize(CrossTabBodyCell cell, int index) {
            int marginCellY = crossTab.getOptions().getCellMarginsY();
            int positionY = Math.max(heightWithBorders(cell.getFieldElement(index)), MIN_CELL_WIDTH);
            if (index == 0) {
                positionY += marginCellY;
            }
            if (summaryCount() == index + 1) {
                positionY += marginCellY;
            }
            return positionY;
        }

        @Override
        public int elementSize(Element element) {
            return heightWithBorders(element);
        }

        @Override
        public void shiftComponent(ReportComponent component, int delta) {
            ColumnQueryFactory.moveY(component, delta);
        }

        @Override
        public void setComponentOrigin(ReportComponent component, int origin) {
            component.y = origin;
        }

        @Override
        public void setHeaderOrigin(CrossTabHeader header, int origin) {
            header.setY(origin);
        }

        @Override
        public void setCellOrigin(CrossTabBodyCell cell, int origin) {
            cell.setY(origin);
        }

        @Override
        public void setComponentSize(ReportComponent component, int size) {
            component.height = Math.max(0, size);
        }

        @Override
        public void setHeaderSize(CrossTabHeader header, int size) {
            header.setHeight(size);
        }

        @Override
        public void setCellSize(CrossTabBodyCell cell, int size) {
            cell.setHeight(size);
        }

        @Override
        public CrossTabHeader getHeaderOf(CrossTabBodyCell cell) {
            return cell.getRow();
        }

        @Override
        public int summaryCount() {
            // This is the reverse of the horizontal rule, so summaries occupy slots on exactly one
            // axis.
            return crossTab.getOptions().getSummaryHorizontal() ? 1 : Math.max(1, crossTab.getBody().getSummaryFieldsCount());
        }

        @Override
        public int indexOfField(@Nonnull CrossTabBodyCell cell, @Nonnull Element element) {
            // When summaries are horizontal, all fields of a cell share one slot along y.
            if (crossTab.getOptions().getSummaryHorizontal()) {
                return 0;
            }
            for (int k = 0, count = cell.getFieldElementCount(); k < count; k++) {
                if (cell.getFieldElement(k) == element) {
                    return k;
                }
            }
            throw new IllegalStateException();
        }

        @Override
        public int outerMarginStart() {
            return crossTab.getSpacing(8);
        }

        @Override
        public int innerGap() {
            return crossTab.getSpacing(7);
        }

        @Override
        public int headerGapEnd() {
            return Math.max(crossTab.getSpacing(9), crossTab.getSpacing(2));
        }

        @Override
        public int headerGap() {
            return Math.max(crossTab.getSpacing(13), crossTab.getSpacing(1));
        }

        @Override
        public int trailingGap() {
            return Math.max(crossTab.getSpacing(14), crossTab.getSpacing(3));
        }
    }

    /** Internal structure holding the actual size data for a layout pass. */
    private static class LayoutSizes {

        /** Leading border size for every static/dynamic row/column. */
        private int[] widths;
        /** Total border size for every static/dynamic row/column. */
        private int[] extents;
        /** Size of every static/dynamic row/column. */
        private int[] positions;
        /** Gaps before, between and after the rows/columns. */
        private int[] gaps;
    }
}
