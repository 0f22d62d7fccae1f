/*
 * Reads and writes the column page, which covers the field elements of area D and the report's
 * sort order. createPage checks the state in this order: data editable, layout editable, new
 * report. These give sorting only, columns plus sorting, or columns only. The columns-plus-sorting
 * case also builds a ColumnLayout unless the engine is a mailing-label engine. fillEngine applies
 * the visible columns only when data is not editable, sending mailing-label engines to setColumns
 * and all others to setVisibleColumns. When no columns are visible it strips the layout fields
 * instead, and it then replaces the sort fields.
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.ColumnVO;
import com.inet.adhoc.base.model.SortVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SpecialField;
import com.inet.report.Text;
import com.inet.report.TextPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Page handler for the column page.
 */
public class ColumnPageHandler implements PageHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    public Page createPage(Engine engine, ReportState state) {
        Page columnPage = new Page(PageType.Column);

        if (state.isDataEditable()) { // No columns but sorting

            final List<SortVO> sortFields = getSortVOs(engine);

            // hide the page if there are no sort fields
            if (sortFields == null) {
                return null;
            }

            ColumnVO columnVO = new ColumnVO();
            columnVO.setColumnListEnabled(false);
            columnVO.setSortFields(sortFields);
            columnPage.setUserChoices(columnVO);

            // The field list used for choosing sort fields is attached only in the data-editable
            // case.
            columnPage.setPageData(PageHandlerUtilities.getAllFields(engine));

        } else if (state.isLayoutEditable()) { // Columns and sorting
            ColumnVO columnVO = new ColumnVO();

            List<FieldElement> fieldElements = null;
            try {
                // If reading area D throws, fieldElements stays null and is treated the same as an
                // empty column list below.
                fieldElements = PageHandlerUtilities.getElementsOfArea(engine.getArea("D"), FieldElement.class);
            } catch (ReportException e) {
                if (BaseUtils.ht()) {
                    BaseUtils.c(e);
                }
            }

            final List<SortVO> sortFields = getSortVOs(engine);
            if (fieldElements == null || fieldElements.size() == 0) {
                if (sortFields == null) { // Hide because also no sortings
                    return null;
                }
                // Without field elements the column list is disabled, but the page still offers
                // the existing sortings.
                columnVO.setColumnListEnabled(false);
            } else {
                columnVO.setColumnListEnabled(true);
                // Mailing-label engines get no column layout object.
                if (!MailingLabelPageHandler.isMailingLabelEngine(engine)) {
                    // create a layout
                    columnVO.setLayoutVO(new ColumnLayout(0, new HashMap<>()).createLayout(fieldElements));
                }
            }
            columnPage.setUserChoices(columnVO);

        } else if (state.isNewReport()) { // Columns and no sortings

            ColumnVO columnVO = new ColumnVO();
            columnVO.setColumnListEnabled(true);
            columnPage.setUserChoices(columnVO);
        }
        // If no state flag is set, the page is returned without user choices.
        return columnPage;
    }

    /**
     * Returns null instead of an empty list when there are no sort fields or reading them throws.
     * createPage tests for null to decide whether sorting can be shown.
     */
    private List<SortVO> getSortVOs(Engine engine) {
        // create some sorting information
        try {
            if (engine.getFields().getSortFieldsCount() == 0) {
                return null;
            }
            final List<SortVO> sortFields = new ArrayList<SortVO>();
            for (int i = 0; i < engine.getFields().getSortFieldsCount(); i++) {
                sortFields.add(PageHandlerUtilities.getSortVO(engine.getFields().getSortField(i)));
            }
            return sortFields;
        } catch (ReportException ex) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine fillEngine(Engine engine, VO userChoices, ReportState state, PageSettings pageSettings)
        throws ReportException {
        if (userChoices == null) {
            throw new IllegalArgumentException("ColumnVO may not be null");
        }

        final ColumnVO columnVO = (ColumnVO)userChoices;

        if (!state.isDataEditable()) { // we have columns so update them
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[AdHoc] set columns properties");
            }
            // Handle visibility
            List visibleColumns = columnVO.getVisibleColumns();
            // A non-empty list of visible columns updates the columns; otherwise the layout fields
            // are removed from area D.
            if (visibleColumns != null && visibleColumns.size() > 0) {
                if (MailingLabelPageHandler.isMailingLabelEngine(engine)) {
                    setColumns(engine, columnVO, state, pageSettings);
                } else {
                    setVisibleColumns(engine, columnVO, state, pageSettings);
                }
            } else {
                // For a layout-editable report with no visible column, every section of area D
                // flagged suppress-if-blank is suppressed outright.
                if (state.isLayoutEditable()) {
                    Area detailArea = engine.getArea("D");
                    for (int i = 0; i < detailArea.getSectionCount(); i++) {
                        Section section = detailArea.getSection(i);
                        if (section.getSuppressIfBlank()) {
                            section.setSuppress(true);
                        }
                    }
                }
                removeLayoutFields(engine.getArea("D"));
            }
        }

        // Set the sort fields
        setSortFields(columnVO.getSortFields(), engine);

        return engine;
    }

    /**
     * Mailing-label variant. It does nothing for a new report or an empty column list. A single
     * field element of type 14 is laid out by MailingLabelLayout. With several, FormatPageHandler
     * formats every field element of area D, not only the filtered ones.
     */
    private void setColumns(Engine engine, ColumnVO columnVO, ReportState state, PageSettings pageSettings)
        throws ReportException {
        if (state.isNewReport()) {
            return;
        }

        if (columnVO.getColumns() != null && columnVO.getColumns().size() > 0) {
            List<FieldElement> elements =
                PageHandlerUtilities.getElementsOfArea(engine.getArea("D"), FieldElement.class);
            // Filter the field elements by field type
            List<FieldElement> fieldElements = ReportElementUtils.filterFieldElements(elements, 14);
            // Get the format elements map
            HashMap formatElements = new HashMap<>();
            // pageSettings and its element map are both optional, and an empty map is used when
            // either is missing.
            if (pageSettings != null && pageSettings.getElements() != null) {
                formatElements = pageSettings.getElements();
            }

            if (fieldElements.size() == 1) {
                new MailingLabelLayout(formatElements).layoutLabels(columnVO.getColumns(), fieldElements);
            } else if (fieldElements.size() > 1) {
                new FormatPageHandler(formatElements).applyFormats(columnVO.getColumns(), elements);
            }
        }
    }

    /**
     * Sets the visible columns
     *
     * @param engine the engine
     * @param columnVO the transport object
     * @param state the state
     * @param pageSettings the page settings
     *
     * @throws ReportException if the report could not be changed
     */
    private void setVisibleColumns(Engine engine, ColumnVO columnVO, ReportState state, PageSettings pageSettings)
        throws ReportException {
        Fields fieldsBag = engine.getFields();
        Area detailArea = engine.getArea("D");
        // create some layout
        Section detailSection = detailArea.getSection(0);
        List visibleColumns = columnVO.getVisibleColumns();
        if (visibleColumns == null || visibleColumns.size() <= 0) {
            return; // there is no visibility of columns provided
        }

        // Check for existing FieldElements
        List<FieldElement> elements =
            PageHandlerUtilities.getElementsOfArea(engine.getArea("D"), FieldElement.class);
        // For a new report with at least one database field, an element for the first database
        // field is added to section 0. It goes at x 50 when the area is empty or x 650 beside
        // existing columns, and it joins elements so the filter below sees it.
        if (state.isNewReport()) {
            // but only if at least one db field is there
            if (fieldsBag.getDatabaseFieldsCount() > 0) {
                int x;
                if (elements.size() == 0) {
                    x = 50;
                } else { // more columns already there, add to the right
                    x = 650;
                }
                Field one = fieldsBag.getDatabaseField(0);
                FieldElement fe = detailSection.addFieldElement(one, x, 50, 1200, 255);
                fe.setHorAlign(1);
                elements.add(fe);
            }
        }
        List<FieldElement> fieldElements = new ArrayList<FieldElement>();
        int formatDefaultX = 0;
        // Filter out wanted elements
        for (FieldElement fe : elements) {
            final Field feField = fe.getField();
            // An element without a field gets type -1, so it falls into the removal branch.
            int fieldType = feField != null ? feField.getType() : -1;
            // Elements of field types 14, 11 and 17 are kept as columns. Every other element is
            // removed, except special fields of special type 6, whose width becomes the default x
            // for the layout.
            if (fieldType == 14 || fieldType == 11 || fieldType == 17) {
                fieldElements.add(fe);
            } else {
                if (fe.getField() instanceof SpecialField) {
                    if (((SpecialField)fe.getField()).getSpecialType() != 6) {
                        ((Section)fe.getParent()).remove(fe); // Remove that text
                    } else { // Page numbers
                        formatDefaultX = fe.getWidth();
                    }
                } else {
                    ((Section)fe.getParent()).remove(fe); // Remove that text
                }
            }
        }

        // Get the format elements map
        HashMap formatElements = new HashMap<>();
        if (pageSettings != null && pageSettings.getElements() != null) {
            formatElements = pageSettings.getElements();
        }
        // Do the layout for a single element or format all elements
        if (fieldElements.size() == 1) {
            FieldElement fe = fieldElements.get(0);
            // formatDefaultX is the width of a special-type-6 element if one was found, and 0
            // otherwise. When no element is kept, nothing is laid out.
            new ColumnLayout(formatDefaultX, formatElements).applyLayout(visibleColumns, fe, columnVO.getLayoutVO());
        } else if (fieldElements.size() > 1) {
            new FormatPageHandler(formatElements).applyFormats(visibleColumns, fieldElements);
        }
    }

    /**
     * Removes from every section of area D each field element whose field PageHandlerUtilities
     * counts as a layout field. It also removes the Text that holds a text part for that field, if
     * ReportElementUtils finds one.
     */
    private void removeLayoutFields(Area detailArea) {
        for (int i = 0; i < detailArea.getSectionCount(); i++) {
            Section section = detailArea.getSection(i);
            Element[] allElements = section.getElements();
            for (Element el : allElements) {
                if (el instanceof FieldElement) {
                    if (PageHandlerUtilities.isLayoutField(((FieldElement)el).getField())) {
                        // get text parts
                        TextPart textPart =
                            ReportElementUtils.findFieldTextPart(el.getEngine(), el.getField());
                        if (textPart != null) {
                            Text text = textPart.getParentParagraph().getText();
                            ((Section)text.getParent()).remove(text);
                        }
                        section.remove(el);
                    }
                }
            }
        }
    }

    private void setSortFields(List<SortVO> sortFields, Engine engine) throws ReportException {
        Fields fieldsBag = engine.getFields();

        // A null list leaves the sort fields untouched, while a non-null list, even an empty one,
        // replaces all of them.
        if (sortFields != null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[AdHoc] set sort fields properties");
            }
            // The count is read once before the loop, so removing fields does not shrink the loop
            // bound while index 0 is removed.
            final int sortFieldsCount = fieldsBag.getSortFieldsCount();
            for (int ii = 0; ii < sortFieldsCount; ii++) {
                fieldsBag.removeSortField(0);
            }

            for (SortVO sortVO : sortFields) {
                int sortOrder = PageHandlerUtilities.mapSortOrder(sortVO.getSortOrder());
                // Sort fields are added by reference name in list order, with each order mapped by
                // PageHandlerUtilities.
                fieldsBag.addSortField(PageHandlerUtilities.getField(engine, sortVO.getField()).getRefName(), sortOrder);
            }
        }
    }
}
