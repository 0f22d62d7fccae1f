/*
 * Manages the elements of one report section. It creates boxes, lines, charts, crosstabs,
 * signature forms and subreports, and after most additions grows the section height to fit the new
 * element. Subreports get an id one above the highest existing id, and a sub renderer with that
 * same id is registered in the report's subRenderers list. For a subreport loaded from a file, its
 * first group is dropped, its area sections are moved to the target areas and its elements of type
 * 39 are removed. pasteElement parses a byte copy into the section and rolls back the element list
 * and sub renderer list on any failure. copyContent reuses that paste path to copy elements from
 * another container.
 */
package com.inet.report;

import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.parser.ReportElementType;
import com.inet.report.parser.ReportXmlHandler;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * A container for elements.
 *
 */
class SectionElementContainer extends ElementContainerImpl implements ElementContainer, Serializable {

    private static final long serialVersionUID = 6263606220043906159L;

    SectionElementContainer(ReportRenderer report, Section section) {
        super(report, section, section);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateSectionHeight(ReportComponent component, int val) {
        // The height only grows. Example: height 200 with val 150 stays 200; with val 300 it
        // becomes 300.
        if (component.height < val) {
            component.height = val;
        }
    }

    /**
     * Gets the next subreport ID.
     * @param parent the parent report.
     * @return an ID.
     */
    private int nextSubreportId(ReportRenderer parent) {
        // Returns the largest subreportId found plus one: 1 when there are no subreports, 6 when
        // the ids are 2 and 5. Gaps are not reused. Null sections and null element lists are
        // skipped, and only elements listed directly in each section's element list are checked.
        int id = 0;
        ArrayList sectionList = parent.getSectionList();
        for (int sec = 0; sec < sectionList.size(); sec++) {
            Section section = (Section)sectionList.get(sec);
            if (section != null && section.getElementList() != null) {
                for (int e = 0; e < section.getElementList().size(); e++) {
                    Element element = section.getElementList().getElement(e);
                    if (element instanceof Subreport && ((Subreport)element).subreportId > id) {
                        id = ((Subreport)element).subreportId;
                    }
                }
            }
        }
        return id + 1;
    }

    /**
     * creates a subreport
     * @param x xposition
     * @param y Y Position
     * @param width width
     * @param height height
     * @param parent The parent report
     * @return the new Subreport object
     */
    private Subreport createSubreport(int x, int y, int width, int height, ReportRenderer parent) {
        // The element is added and the section grown before the id is computed, so nextSubreportId
        // scans a list that already holds the new subreport.
        Subreport subreport = new Subreport(getReport(), (Section)getComponent(), true);
        setBounds(subreport, x, y, width, height);
        addElement(subreport);
        updateSectionHeight(getComponent(), y + height);

        // Starts with an empty link array rather than null.
        subreport.subreportLinks = new SubreportLink[0];
        subreport.subreportId = nextSubreportId(parent);
        return subreport;
    }

    private void moveAreasToSections(ReportRenderer engineForSubreportReport) throws ReportException {
        // drop the first group and move the sections of the areas to the target areas
        Group[] groups;
        // Drops the first group, so at least one group must exist; with none, the new array has a
        // negative size and creation throws NegativeArraySizeException.
        Group[] old = engineForSubreportReport.getGroups();
        groups = new Group[old.length - 1];
        System.arraycopy(old, 1, groups, 0, groups.length);
        engineForSubreportReport.setGroupTree(groups);

        Area area = engineForSubreportReport.firstArea;
        if (area != null) {
            // Each section of the first area becomes a new section appended to firstTargetArea,
            // with the same height and copied content. The area is then set to null; the second
            // area is handled the same way.
            for (int i = 0; i < area.sections.length; i++) {
                Section section = engineForSubreportReport.firstTargetArea.addSection();
                section.setHeight(area.sections[i].getHeight());
                section.copyContent(area.sections[i]);
            }
        }
        engineForSubreportReport.firstArea = null;

        area = engineForSubreportReport.secondArea;
        if (area != null) {
            for (int i = 0; i < area.sections.length; i++) {
                Section section = engineForSubreportReport.secondTargetArea.addSection();
                section.setHeight(area.sections[i].getHeight());
                section.copyContent(area.sections[i]);
            }
        }
        engineForSubreportReport.secondArea = null;
    }

    /**
     * The subRenderers list is replaced with an empty one, so any sub renderers the loaded report
     * had are dropped.
     */
    private void removeMarkedElements(ReportRenderer engineForSubreportReport) {
        // reset the sub renderers and remove all elements of type 39
        engineForSubreportReport.subRenderers = new ArrayList<ReportRenderer>();
        Element[] deleteElements = null;
        Element deleteSubreport = null;
        ArrayList list = engineForSubreportReport.getSectionList();
        for (int s = 0; s < list.size(); s++) {
            Section section = (Section)list.get(s);
            for (int e = 0; e < section.getElementList().size(); e++) {
                Element element = section.getElementList().getElement(e);
                if (element.type == 39) {
                    section.remove(element);
                    // Steps back after a removal so the element that slid into this index is
                    // checked next. Example: in [A(type 39), B], A is removed at 0, e becomes -1,
                    // and the loop increment returns to 0 to check B.
                    e--;
                }
            }
        }
    }

    /**
     * Links both ways: the subreport holds the new renderer through ownerEngineHolder, and the
     * renderer takes the subreport's id. The parent's subRenderers list is created on first use.
     */
    private ReportRenderer prepareSubreportReport(ReportRenderer parent, Subreport subreport) {
        ReportRenderer subreportReportEngine = parent.createSubRenderer();

        // remember the subreport report engine owner
        subreport.ownerEngineHolder = subreportReportEngine;

        if (parent.subRenderers == null) {
            parent.subRenderers = new ArrayList<ReportRenderer>();
        }
        // remember the ID (is == subreport)
        subreportReportEngine.id = subreport.subreportId;
        parent.subRenderers.add(subreportReportEngine);
        return subreportReportEngine;
    }

    /**
     * Moves the move element
     *
     * @param element the element to move
     * @param destHolder the new parent holder
     * @throws ReportException
     */
    public void moveElement(Element element, SimpleElementContainer destHolder) throws ReportException {
        // Both arguments must be non-null or IllegalArgumentException is thrown. An element that
        // is not in this container is ignored without error.
        if (element == null) {
            throw new IllegalArgumentException("Argument element is null.");
        }
        if (destHolder == null) {
            throw new IllegalArgumentException("Argument destination section is null.");
        }
        if (getElementsV().contains(element)) {
            getElementList().remove(element);
            if (destHolder instanceof ElementContainerImpl) {
                ((ElementContainerImpl)destHolder).addElement(element);
                ((ElementContainerImpl)destHolder).updateSectionHeight(((ElementContainerImpl)destHolder).getComponent(), element.y + element.height);
            }
        }
    }

    /**
     * {@inheritDoc}
     * @throws ReportException
     */
    @Override
    public Element pasteElement(Object copy) throws ReportException {
        Section section = (Section)getComponent();
        // Both counts are taken before parsing, so the catch block can cut the element list and
        // the sub renderer list back to these sizes.
        int size = getElementsV().size();
        int subSize = getReport().subRenderers == null ? 0 : getReport().subRenderers.size();
        try {
            ReportXmlHandler parser = new ReportXmlHandler();
            // copy must be a byte array. Any other type throws ClassCastException, which the catch
            // below wraps like any other failure.
            byte[] data = (byte[])copy;
            parser.parseWith(section, ReportElementType.Element, data);
            if (size == getElementsV().size()) {
                throw new ReportException("The copy does not include an Element.", 0);
            }
            // get the tag from container an do things
            Element newElement = getElementList().getElement(getElementList().size() - 1);
            if (newElement instanceof Subreport) {
                // A pasted subreport must also have added a sub renderer; otherwise the paste is
                // rejected.
                if (getReport().subRenderers == null || subSize == getReport().subRenderers.size()) {
                    throw new ReportException("The copy does not include a Subreport.", 0);
                }
            } else if (newElement instanceof ChartElement || newElement instanceof Chart2) {
                // Charts are refused in sections of type 25, 26 and 34; crosstabs below follow the
                // same rule.
                switch (section.type) { // check the section type
                case 25:
                case 26:
                case 34:
                    ErrorCode errorCode = ErrorCode.pasteChartNotAllowed;
                    Object[] params = {};
                    throw ReportExceptionFactory.createReportException(errorCode, params);
                default:
                    break;
                }
            } else if (newElement instanceof CrossTab) {
                switch (section.type) { // check the section type
                case 25:
                case 26:
                case 34:
                    ErrorCode errorCode = ErrorCode.pasteCrosstabNotAllowed;
                    Object[] params = {};
                    throw ReportExceptionFactory.createReportException(errorCode, params);
                default:
                    break;
                }
            }
            // References are cleared before being set again on the new element.
            newElement.resetReferences();
            newElement.setReferences();
            return newElement;
        } catch (Throwable ex) {
            // cleanup
            if (size < getReportElementsCount()) {
                getElementList().setSize(size);
            }
            if (getReport().subRenderers != null && subSize < getReport().subRenderers.size()) {
                // Removes renderers from the end until the list is back to the count taken before
                // parsing.
                while (getReport().subRenderers.size() > subSize) {
                    getReport().subRenderers.remove(getReport().subRenderers.size() - 1);
                }
            }
            BaseUtils.printStackTrace(ex);
            throw ReportExceptionFactory.createReportExceptionWithCause(ex);
        }
    }
    /*
     * Add methods
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public Box addBox(int x, int y, int width, int height, int style, Section endSection) {
        // Unlike the chart and signature methods, this calls neither checkBounds nor
        // updateSectionHeight. x2 is x plus width.
        Box box = new Box(getReport(), (Section)getComponent());
        setBounds(box, x, y, width, height);
        box.setX2(x + width);
        box.setY2(style);
        box.setEndSection(endSection);
        addElement(box);
        return box;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Chart2 addChart2(ChartStyle data, int x, int y, int width, int height) throws IllegalArgumentException {
        // Bounds are checked first, so invalid values throw before anything is created or added.
        // Fields are refreshed after the chart joins the section.
        checkBounds(x, y, width, height);
        Chart2 chart2 = new Chart2(data, (Section)getComponent(), getReport().getEngine());
        setBounds(chart2, x, y, width, height);
        addElement(chart2);
        updateSectionHeight(getComponent(), y + height);
        Fields.refresh(getReport(), null, 3);
        return chart2;
    }

    CrossTab addCrossTabSized(int x, int y, int width, int height, SummaryField summaryField) throws IllegalArgumentException {
        // Only the position is checked, since width and height are passed as 0.
        checkBounds(x, y, 0, 0);
        CrossTab crossTab = new CrossTab(getReport(), (Section)getComponent());
        crossTab.x = x;
        crossTab.y = y;
        crossTab.setShowGrid(true);
        // add Row by default
        CrossTabRow row = crossTab.addRow(x, y + crossTab.defaultRowHeight, crossTab.defaultRowWidth, crossTab.defaultRowHeight);
        // Each text is inset by the margin on every side. Example: a row width of 100 with marginX
        // 2 gives a text width of 96.
        Text text = row.addText(row.x + crossTab.getMarginX(), row.y + crossTab.getMarginY(), row.width - crossTab.getMarginX() * 2, row.height - crossTab.getMarginY() * 2);
        row.addVetoableChangeListener(crossTab.vetoListener);
        text.addPropertyChangeListener(crossTab.rowListener);
        text.addVetoableChangeListener(crossTab.vetoListener);
        // The row text uses the report locale, while the column text below calls getMsg without a
        // locale.
        text.addParagraph().addTextPart(LocalizedMessages.getMsg(getReport().locale, "CTTotalText"));
        // add Column by default
        CrossTabColumn column = crossTab.addColumn(x + crossTab.defaultRowWidth, y, crossTab.defaultColumnWidth, crossTab.defaultColumnHeight);
        Text text2 = column.addText(column.x + crossTab.getMarginX(), column.y + crossTab.getMarginY(), column.width - crossTab.getMarginX() * 2, column.height - crossTab.getMarginY() * 2);
        text2.addPropertyChangeListener(crossTab.columnListener);
        text2.addVetoableChangeListener(crossTab.vetoListener);
        column.addVetoableChangeListener(crossTab.vetoListener);
        text2.addParagraph().addTextPart(LocalizedMessages.getMsg("CTTotalText"));
        // add an CrossTabCell
        CrossTabCell cell = crossTab.addCell(x + crossTab.defaultRowWidth, y + crossTab.defaultColumnHeight, crossTab.defaultColumnWidth, crossTab.defaultColumnHeight);
        cell.addVetoableChangeListener(crossTab.vetoListener);
        cell.row = row;
        cell.column = column;
        if (summaryField != null) {
            // A bold field element is created in the cell only when summaryField is not null.
            cell.createFieldElement(cell.x + crossTab.getMarginX(), cell.y + crossTab.getMarginY(), cell.width - crossTab.getMarginX() * 2, cell.height - crossTab.getMarginY() * 2, summaryField).setBold(true);
        }
        // The overall size comes straight from the arguments rather than from the default part
        // sizes.
        crossTab.height = height;
        crossTab.width = width;
        addElement(crossTab);
        updateSectionHeight(getComponent(), y + crossTab.height);

        //prepare Fields
        Fields.refresh(getReport(), null, 3);
        return crossTab;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CrossTab addCrossTab(int x, int y, SummaryField summaryField) throws IllegalArgumentException {
        checkBounds(x, y, 0, 0);
        CrossTab crossTab = new CrossTab(getReport(), (Section)getComponent());
        crossTab.x = x;
        crossTab.y = y;
        crossTab.setShowGrid(true);
        // add Row by default
        CrossTabRow row = crossTab.addRow(x, y + crossTab.defaultRowHeight, crossTab.defaultRowWidth, crossTab.defaultRowHeight);
        Text text = row.addText(row.x + crossTab.getMarginX(), row.y + crossTab.getMarginY(), row.width - crossTab.getMarginX() * 2, row.height - crossTab.getMarginY() * 2);
        row.addVetoableChangeListener(crossTab.vetoListener);
        text.addPropertyChangeListener(crossTab.rowListener);
        text.addVetoableChangeListener(crossTab.vetoListener);
        text.addParagraph().addTextPart(LocalizedMessages.getMsg(getReport().locale, "CTTotalText"));
        // add Column by default
        CrossTabColumn column = crossTab.addColumn(x + crossTab.defaultRowWidth, y, crossTab.defaultColumnWidth, crossTab.defaultColumnHeight);
        Text text2 = column.addText(column.x + crossTab.getMarginX(), column.y + crossTab.getMarginY(), column.width - crossTab.getMarginX() * 2, column.height - crossTab.getMarginY() * 2);
        text2.addPropertyChangeListener(crossTab.columnListener);
        text2.addVetoableChangeListener(crossTab.vetoListener);
        column.addVetoableChangeListener(crossTab.vetoListener);
        text2.addParagraph().addTextPart(LocalizedMessages.getMsg("CTTotalText"));
        // add an CrossTabCell
        CrossTabCell cell = crossTab.addCell(x + crossTab.defaultRowWidth, y + crossTab.defaultColumnHeight, crossTab.defaultColumnWidth, crossTab.defaultColumnHeight);
        cell.addVetoableChangeListener(crossTab.vetoListener);
        cell.row = row;
        cell.column = column;
        if (summaryField != null) {
            cell.createFieldElement(cell.x + crossTab.getMarginX(), cell.y + crossTab.getMarginY(), cell.width - crossTab.getMarginX() * 2, cell.height - crossTab.getMarginY() * 2, summaryField).setBold(true);
        }
        // The size is derived from the defaults. Example: row width 80 and column width 60 give a
        // width of 140, and the height is twice defaultRowHeight.
        crossTab.height = crossTab.defaultRowHeight * 2;
        crossTab.width = crossTab.defaultColumnWidth + crossTab.defaultRowWidth;
        addElement(crossTab);
        updateSectionHeight(getComponent(), y + crossTab.height);

        //prepare Fields
        Fields.refresh(getReport(), null, 3);
        return crossTab;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SignatureForm addSignatureForm(int x, int y, int width, int height) throws IllegalArgumentException {
        // Checks bounds, adds the form, then grows the section to y plus height.
        checkBounds(x, y, width, height);
        SignatureForm form = new SignatureForm(getReport().getEngine(), (Section)getComponent());
        setBounds(form, x, y, width, height);
        addElement(form);
        updateSectionHeight(getComponent(), y + height);
        return form;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Subreport addSubreport(int x, int y, int width, int height) throws IllegalArgumentException {
        // createSubreport assigns the id before prepareSubreportReport copies it to the renderer,
        // so the two stay equal.
        checkBounds(x, y, width, height);
        Subreport subreport = createSubreport(x, y, width, height, getReport());
        ReportRenderer engine = prepareSubreportReport(getReport(), subreport);
        RDC.initAreas(engine.getEngine(), getReport());
        return subreport;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Subreport addSubreport(int x, int y, int width, int height, String file) throws ReportException, MalformedURLException, FileNotFoundException {

        // No checkBounds call here, unlike the other addSubreport.
        Subreport subreport = createSubreport(x, y, width, height, getReport());

        ReportRenderer subreportReportEngine = getReport().createSubRenderer();

        // disable the pending import
        subreportReportEngine.pendingEngine = null;

        // create the list of sub renderers if needed
        if (getReport().subRenderers == null) {
            getReport().subRenderers = new ArrayList<ReportRenderer>();
        }

        try {
            // If loading throws a ReportException, the new element is removed again and the
            // exception is rethrown. At that point the renderer has not yet been added to
            // subRenderers.
            subreportReportEngine.getEngine().setReportFile(file); // load the report
        } catch (ReportException reportException) {
            // remove the element
            remove(subreport);
            throw reportException;
        }

        // add the subreport report engine to the subreports
        getReport().subRenderers.add(subreportReportEngine);

        // set the ID
        subreportReportEngine.id = subreport.subreportId;

        // move the sections of the areas to the target areas
        moveAreasToSections(subreportReportEngine);

        // remove the marked elements
        removeMarkedElements(subreportReportEngine);

        subreportReportEngine.id = subreport.subreportId;

        return subreport;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Line addVerticalLine(int x, int y, int y2, Section endSection) {
        // x2 equals x, and width and height are 0, so the line runs straight down to y2. No bounds
        // check or height update is done.
        Line line = new Line(getReport(), (Section)getComponent());
        setBounds(line, x, y, 0, 0);
        line.setX2(x);
        line.setY2(y2);
        line.setEndSection(endSection);
        // set the Line vertical
        line.leftLineStyle = line.topLineStyle = 0;
        addElement(line);
        return line;
    }

    /**
     * Copy element from section to container or vice versa
     *
     * @param source copy from source
     */
    public void copyContent(SimpleElementContainer source) {
        // When this component is a Section, each source element is copied and pasted, and el then
        // refers to the pasted copy. If the paste throws a ReportException, el stays the original
        // element.
        Element[] elements = source.getElements();
        for (int i = 0; i < elements.length; i++) {
            Element el = elements[i];
            try {
                if (getComponent() instanceof Section) {
                    // paste a copy of the element into this section
                    Object a = el.copy();
                    el = ((Section)getComponent()).pasteElement(a);
                }
            } catch (ReportException ex) {
                // do nothing
            }
            if (el instanceof AbstractLineElement) {
                AbstractLineElement line = (AbstractLineElement)el;
                // A line that ended in the source section is made to end in this section instead.
                if (line.getEndSection() == source) { // if line end is in copied section, set it to new section
                    line.setEndSection((Section)getComponent());
                }
            }
            // if added section not equal to parent section add to container
            if (el.getParent() != getComponent()) {
                addElement(el);
            }
        }
        ReportComponent component = getComponent();
        // The source component must be a Section or IllegalArgumentException is thrown. This check
        // comes after all elements have already been copied.
        if (source instanceof ElementContainerImpl) {
            ReportComponent source2 = ((ElementContainerImpl)source).getComponent();
            if (!(source2 instanceof Section)) {
                throw new IllegalArgumentException("only section can be used here");
            }
            ((Section)component).copyProperties((Section)source2);
        }
    }

}
