/*
 * Converts between the first crosstab element of a report engine and the crosstab value object
 * that the ad-hoc pages edit. createPage reads a crosstab into a Page, or uses a blank CrosstabVO
 * for an empty report. fillEngine writes a VO back: it removes the crosstab when the VO is
 * invalid, creates one for an empty report, rebuilds the row and column groups and the summary
 * fields, and then reapplies formatting saved from the old headers and body cells. Formatting is
 * copied through FormatFactory2 with the shared static set of excluded accessor names. fillEngine
 * saves the body cells before the header lists are rebuilt, because the copy step depends on those
 * saved cells.
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.CrosstabProperties;
import com.inet.adhoc.base.model.CrosstabVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.lib.util.DotNetUtils;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabBody;
import com.inet.report.CrossTabBodyCell;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.util.FormatFactory;
import com.inet.report.util.FormatFactory2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CrosstabPageHandler implements PageHandler {
    /**
     * Getter names skipped when formatting is copied from one element to another. It starts as
     * FormatFactory.EXCLUDED_GETTER with the width and height getters removed, so widths and
     * heights are copied too.
     */
    private static final HashSet<String> ignoredAccessorNames = new HashSet();

    static {
        ignoredAccessorNames.addAll(FormatFactory.EXCLUDED_GETTER);
        // Accessor capitalization differs on .NET, so the spelling for the running platform is
        // removed.
        ignoredAccessorNames.remove(DotNetUtils.isDotNet() ? "GetWidth" : "getWidth");
        ignoredAccessorNames.remove(DotNetUtils.isDotNet() ? "GetHeight" : "getHeight");
    }

    /**
     * Returns null when a non-empty report has no crosstab. Field data is attached only for a
     * ready report.
     */
    @Override
    public Page createPage(Engine engine, PageInfo info) {
        Page page = new Page(PageType.Crosstab);
        if (info.isEmptyReport()) {
            page.setUserChoices(new CrosstabVO());
        } else {
            List crossList = PageHandlerUtilities.getElements(engine, CrossTab.class);
            if (crossList.isEmpty()) {
                return null;
            }
            // Only the first crosstab found is read. Any further crosstabs are ignored here and in
            // fillEngine.
            CrossTab crossTab = (CrossTab) crossList.get(0);
            CrosstabVO crosstabVO = buildCrosstabVO(crossTab, info.isReadyReport());
            page.setUserChoices(crosstabVO);
        }
        if (info.isReadyReport()) {
            page.setPageData(PageHandlerUtilities.getAllFields(engine));
        }
        return page;
    }

    /**
     * Always sets the three CrosstabProperties entries. Groups and sums are read only when bProps
     * is true, so a VO built with false has no groups or sums set.
     */
    private static CrosstabVO buildCrosstabVO(CrossTab crossTab, boolean bProps) {
        CrosstabVO crosstabVO = new CrosstabVO();
        CrossTabHeaderList rows = crossTab.getRows();
        CrossTabHeaderList columns = crossTab.getColumns();
        CrosstabProperties type1 = new CrosstabProperties(columns.getGrandTotal().getSuppressTotal(), rows.getGrandTotal().getSuppressTotal());
        // For TOTALS_IN_HEADER the arguments come rows first, the reverse of the other two.
        // applyCrosstabProperties uses the reversed isRowProperty/isColumnProperty pair for this
        // entry.
        CrosstabProperties type2 = new CrosstabProperties(rows.getTotalOnStart(), columns.getTotalOnStart());
        CrosstabProperties type3 = new CrosstabProperties(columns.getSuppressEmptyLines(), rows.getSuppressEmptyLines());
        crosstabVO.setCrosstabProperties(CrosstabProperties.SUPPRESS_TOTALS, type1);
        crosstabVO.setCrosstabProperties(CrosstabProperties.TOTALS_IN_HEADER, type2);
        crosstabVO.setCrosstabProperties(CrosstabProperties.SUPPRESS_IF_EMPTY, type3);
        if (bProps) {
            List array = new ArrayList();
            for (int i = 0; i < columns.size(); i++) {
                CrossTabHeader crossTabHeader = columns.get(i);
                // Headers with no group, or with a group that has no field, are skipped. So are
                // groups for which getGroupVO returns null.
                if (crossTabHeader.getGroup() != null && crossTabHeader.getGroup().getField() != null) {
                    GroupVO groupVO = PageHandlerUtilities.getGroupVO(crossTabHeader.getGroup());
                    if (groupVO != null) {
                        array.add(groupVO);
                    }
                }
            }
            crosstabVO.setColumns(array);
            array = new ArrayList();
            for (int i = 0; i < rows.size(); i++) {
                CrossTabHeader crossTabHeader = rows.get(i);
                if (crossTabHeader.getGroup() != null && crossTabHeader.getGroup().getField() != null) {
                    GroupVO groupVO = PageHandlerUtilities.getGroupVO(crossTabHeader.getGroup());
                    if (groupVO != null) {
                        array.add(groupVO);
                    }
                }
            }
            crosstabVO.setRows(array);
            array = new ArrayList();
            // Sums are read only from body cell 0, and only from field elements whose field is a
            // SummaryField.
            CrossTabBodyCell crossTabBodyCell = crossTab.getBody().getCell(0);
            for (int i = 0; i < crossTabBodyCell.getFieldElementCount(); i++) {
                FieldElement fieldElement = crossTabBodyCell.getFieldElement(i);
                if (fieldElement != null && (fieldElement.getField() instanceof SummaryField)) {
                    SumVO sumVO = PageHandlerUtilities.getSumVO((SummaryField) fieldElement.getField());
                    if (sumVO != null) {
                        array.add(sumVO);
                    }
                }
            }
            crosstabVO.setSums(array);
        }
        return crosstabVO;
    }

    /**
     * Works on a copy of the VO because the sum loop renames each sum with a "Crosstab " prefix.
     */
    @Override
    public Engine fillEngine(Engine report, VO vo, PageInfo PageInfo, DataInfo dataInfo2) throws ReportException {
        if (vo == null) {
            throw new IllegalArgumentException("CrosstabVO may not be null");
        }
        CrosstabVO crosstabVO = ((CrosstabVO) vo).copy();
        List crossList = PageHandlerUtilities.getElements(report, CrossTab.class);
        CrossTab crossTab = null;
        if (crossList.size() != 0) {
            crossTab = (CrossTab) crossList.get(0);
        }
        // An invalid VO means no crosstab. An existing one is removed from its parent section, and
        // the report is returned without further changes.
        if (!crosstabVO.isValid()) {
            if (crossTab != null) {
                Section section = (Section) crossTab.getParent();
                section.remove(crossTab);
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[AdHoc] crosstab removed");
                }
            }
            return report;
        }
        // A missing crosstab is created only for an empty report. A non-empty report without one
        // is returned unchanged.
        if (crossTab == null) {
            if (!PageInfo.isEmptyReport()) {
                return report;
            }
            crossTab = this.createCrossTab(report);
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[AdHoc] set crosstab properties");
        }
        // References are reset before the structure is edited and set again only after the cells
        // have been formatted.
        crossTab.resetReferences();
        CrossTabHeaderList rows = crossTab.getRows();
        CrossTabHeaderList columns = crossTab.getColumns();
        CrossTabBody body = crossTab.getBody();
        // remember the current body cells per column so their formatting can be reapplied
        List templateCells = new ArrayList();
        // The snapshot is indexed [column][row], while getCell takes the row index first. For
        // example, 2 columns and 3 rows give 2 lists of 3 cells each.
        for (int i = 0; i < columns.size(); i++) {
            ArrayList<CrossTabBodyCell> row = new ArrayList<CrossTabBodyCell>();
            for (int j = 0; j < rows.size(); j++) {
                row.add(body.getCell(j, i));
            }
            templateCells.add(row);
        }
        applyHeaderGroups(report, crosstabVO.getColumns(), columns);
        applyHeaderGroups(report, crosstabVO.getRows(), rows);

        // Summary fields are matched to sums by position. resolveSummaryField reuses the existing
        // field at index iCurrent and appends a new one once the index passes the current count.
        int iCurrent = 0;
        for (SumVO sum : crosstabVO.getSums()) {
            SummaryField summaryField = resolveSummaryField(crossTab, sum, iCurrent++);
            sum.setName("Crosstab " + sum.getName());
            PageHandlerUtilities.setSumProperties(report, summaryField, sum);
            summaryField.setSummaryFieldType(1);
        }
        int summaryFieldsCount = body.getSummaryFieldsCount();
        // Surplus fields are always removed at index iCurrent, because each removal shifts the
        // later fields down. For example, 5 fields and 2 sums lead to three removals at index 2.
        for (int x = iCurrent; x < summaryFieldsCount; x++) {
            body.removeSummaryField(iCurrent);
        }
        applyCellProperties(crossTab, templateCells);
        crossTab.setReferences();
        applyCrosstabProperties(crossTab, crosstabVO);

        return report;
    }

    /**
     * Keeps header 0 and removes every later header, saving the removed ones as formatting
     * templates. It then adds one header per GroupVO. The n-th new header takes its element
     * formatting, back color, total suppression and label suppression from the n-th removed
     * header. For example, with 2 old groups and 3 new ones, the third new header keeps its
     * defaults.
     */
    private void applyHeaderGroups(Engine report, List<GroupVO> groups, CrossTabHeaderList previousHeaders) throws ReportException {
        List<CrossTabHeader> copyHeaders = new ArrayList();
        while (previousHeaders.size() > 1) {
            copyHeaders.add(previousHeaders.get(1));
            previousHeaders.remove(1);
        }
        int count = 0;
        for (GroupVO groupVO : groups) {
            Field field = PageHandlerUtilities.getField(report, groupVO.getField());
            Field[] grouping = resolveGroupFields(groupVO, report, field);
            // For periodic grouping on suitable value types, the header groups on the interval
            // field instead of the raw field.
            if (grouping[0] != null) {
                field = grouping[0];
            }
            CrossTabHeader header = previousHeaders.add(field);
            Group group = header.getGroup();
            group.setSort(PageHandlerUtilities.mapSortOrder(groupVO.getSortOrder()));
            group.setSectionWillBePrinted(PageHandlerUtilities.mapTimeInterval(groupVO.getGroupingByTimePeriod()));

            // When an interval group-name formula exists, it is set as the group's name formula.
            if (grouping[1] != null) {
                group.setCustomizeGroupNameField(2);
                group.setGroupNameFormula((FormulaField) grouping[1]);
            }
            if (count < copyHeaders.size()) {
                CrossTabHeader oldHeader = copyHeaders.get(count++);
                FormatFactory2.applyPropertiesToElement(oldHeader.getFieldElement(), header.getFieldElement(), ignoredAccessorNames);
                header.setBackColor(oldHeader.getBackColor());
                header.setBackColorFormula(oldHeader.getBackColorFormula());
                header.setSuppressTotal(oldHeader.getSuppressTotal());
                header.setSuppressTotalFormula(oldHeader.getSuppressTotalFormula());
                header.setSuppressGroupLabel(oldHeader.getSuppressGroupLabel());
                header.setSuppressGroupLabelFormula(oldHeader.getSuppressGroupLabelFormula());
            }
        }
    }

    /**
     * Copies formatting from each saved cell to the current cell at the same (row, column)
     * position. It stops at the first column or row missing from the snapshot. Within a cell it
     * stops at the first element index the saved cell lacks, so new columns, rows or elements keep
     * their defaults.
     */
    private static void applyCellProperties(CrossTab crossTab, List<List<CrossTabBodyCell>> templateCells) {
        CrossTabHeaderList rows = crossTab.getRows();
        CrossTabHeaderList columns = crossTab.getColumns();
        CrossTabBody body = crossTab.getBody();
        for (int i = 0; i < columns.size(); i++) {
            List templRow = i >= 0 && i < templateCells.size() ? templateCells.get(i) : null;
            if (templRow == null) {
                break;
            }
            for (int j = 0; j < rows.size(); j++) {
                CrossTabBodyCell templateCell = j >= 0 && j < templRow.size() ? (CrossTabBodyCell) templRow.get(j) : null;
                if (templateCell == null) {
                    break;
                }
                final CrossTabBodyCell cell = body.getCell(j, i);
                for (int k = 0; k < cell.getFieldElementCount(); k++) {
                    FieldElement fieldElement = cell.getFieldElement(k);
                    FieldElement templateElement = null;
                    if (k < templateCell.getFieldElementCount()) {
                        FormatFactory2.applyPropertiesToElement(templateCell.getFieldElement(k), fieldElement, ignoredAccessorNames);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * @return {@link Field}[] with a field[0] grouping field and field[1] group name formula (if used)
     */
    private Field[] resolveGroupFields(GroupVO groupVO, Engine report, Field field) {
        Field[] result = new Field[2];
        if (groupVO.getIntervalType().equals(GroupVO.IntervalType.Periodic)) {
            int valueType = groupVO.getField().getValueType();
            if (valueType == 2 || valueType == 4 || valueType == 3) {
                int interval = PageHandlerUtilities.mapTimeInterval(groupVO.getGroupingByTimePeriod());
                result[0] = PageHandlerUtilities.getIntervalGroupField(report, interval, field);
                result[1] = PageHandlerUtilities.getIntervalGroupNameFormula(report, interval, field);
            }
        }
        return result;
    }

    /**
     * Writes the three property pairs back to the row and column lists. TOTALS_IN_HEADER is
     * applied crosswise: the columns take the row property and the rows take the column property.
     */
    private void applyCrosstabProperties(CrossTab crossTab, CrosstabVO crosstabVO) {
        CrosstabProperties property_1 = crosstabVO.getCrosstabProperties(CrosstabProperties.SUPPRESS_IF_EMPTY);
        crossTab.getColumns().setSuppressEmptyLines(property_1.isColumnProperty());
        crossTab.getRows().setSuppressEmptyLines(property_1.isRowProperty());
        CrosstabProperties property_2 = crosstabVO.getCrosstabProperties(CrosstabProperties.SUPPRESS_TOTALS);
        crossTab.getColumns().getGrandTotal().setSuppressTotal(property_2.isColumnProperty());
        crossTab.getRows().getGrandTotal().setSuppressTotal(property_2.isRowProperty());
        CrosstabProperties property_3 = crosstabVO.getCrosstabProperties(CrosstabProperties.TOTALS_IN_HEADER);
        crossTab.getColumns().setTotalOnStart(property_3.isRowProperty());
        crossTab.getRows().setTotalOnStart(property_3.isColumnProperty());
    }

    /**
     * Places the crosstab at (50, 50) in the first section of area "RH" that has no elements, or
     * adds a new section if none is empty. On ReportException it may log a warning, and it returns
     * null.
     */
    private CrossTab createCrossTab(Engine report) {
        CrossTab crossTab;
        try {
            Section crossTabSection = null;
            Area rh = report.getArea("RH");
            for (int a = 0; a < rh.getSectionCount(); a++) {
                Section sec = rh.getSection(a);
                Object[] elements = sec.getElements();
                boolean empty = elements.length == 0;
                if (empty) {
                    crossTabSection = sec;
                    break;
                }
            }
            if (crossTabSection == null) {
                crossTabSection = rh.addSection();
            }
            crossTab = crossTabSection.addCrossTab(50, 50, null);
        } catch (ReportException e) {
            if (BaseUtils.gk()) {
                BaseUtils.warning(e);
            }
            crossTab = null;
        }
        return crossTab;
    }

    /**
     * Resolves the sum's first field through the engine. A reused summary field only gets its
     * field replaced, so the operation from sumVO is passed only when a new field is added. The
     * caller then applies the remaining sum properties.
     */
    private SummaryField resolveSummaryField(CrossTab crossTab, SumVO sumVO, int summaryFieldIndex) throws ReportException {
        Field field = PageHandlerUtilities.getField(crossTab.getEngine(), sumVO.getFirstField());
        if (summaryFieldIndex < crossTab.getBody().getSummaryFieldsCount()) {
            SummaryField summaryField = crossTab.getBody().getSummaryField(summaryFieldIndex);
            summaryField.setField(field);
            return summaryField;
        }
        return crossTab.getBody().addSummaryField(field, PageHandlerUtilities.mapSumOperation(sumVO.getOperation()));
    }
}
