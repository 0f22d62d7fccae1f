package com.inet.report;

import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.FormulaErrors;
import com.inet.report.list.ElementList2;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;
import com.inet.report.pool.ThreadPool;
import com.inet.report.rowsource.RowSourceFactory;
import java.sql.Statement;
import java.util.Random;

public abstract class ReportContext extends ImageUtil implements Runnable, ChartDataSource {
    private boolean started;
    private boolean dataPreset = false;
    private boolean finished2;
    private int cachedHeight;
    private boolean groupRefreshPending;
    private int renderCount;
    static final ThreadPool subReportThreadPool = new ThreadPool("SubReportThreadPool", 0);
    private transient boolean stopped;
    private int lastPageIndex = -1;
    private transient int groupTreeRevision;
    private final EvaluationContext formulaEvaluator2 = new EvaluationContext();
    private boolean finished = true;
    private final ElementList2 lineElements = new ElementList2();
    private int elementCounter;
    int reportId;
    String reportName = "";
    transient Statement statement;
    private boolean allowsGrowth = false;
    private boolean childRunning = false;
    int currentY;
    int columnOffset;
    int depth2;
    int depth3;
    int marginRight;
    transient boolean hasPadding;
    transient boolean crossTabActive;
    private transient boolean crossTabExpand;
    transient int crossTabCount = 0;
    transient int crossTabIndex = 0;
    private ReportException lastError2;
    private boolean firstPass = true;
    transient Section currentSection;
    private Object[] cachedValues = null;
    IntList indexList;
    private Area currentArea;
    private Random random = new Random();
    transient ThreadPool.WorkerThread workerThread;

    private final int renderSection(Section section, int left, int top, boolean width, boolean skipAreaOverflow) throws ReportException {
        formulaEvaluator.setContext(formulaEvaluator2);
        if (getRows() != null) {
            lastPageIndex = getRows().size();
        }
        int max = 0;
        int lineY2 = 0;
        int m = 0;
        boolean sectionSkipped = false;
        // Remembers whether this is a continued pass, then clears the flag so it is set again only
        // if something still overflows.
        boolean initialized = section.initialized;
        section.initialized = false;
        // A pending group tree revision is rendered before any section except types 25 and 26, and
        // reset only once such a section has printed.
        if (groupTreeRevision > 0 && section.type != 25 && section.type != 26) {
            renderSections(groupTreeRevision);
        }
        currentSection = section;
        markSectionDone(section, left);
        boolean startsSection = top == 0 && section.startsNewPage(this);
        // When the rest of the section is taller than the space left, it is either refused or cut
        // to the space left. Example: height 300, top 100 leaves 200; with left 150, the method
        // returns 200 if currentY > pageCount and skipAreaOverflow is false, else it goes on with
        // 150.
        if (!startsSection && (max = Math.max(0, section.height - top)) > left) {
            if (currentY > pageCount && !skipAreaOverflow) {
                return max;
            }
            max = left;
        }
        Element[] elements = section.getElements();
        if (top == 0) {
            crossTabIndex = 0;
            crossTabCount = 0;
            for (int i = 0; i < elements.length; i++) {
                if (elements[i].type == 49) {
                    crossTabCount++;
                }
            }
            crossTabCount = 0;
        }

        if (crossTabCount > 1 && crossTabIndex == 0 && top == 0 && this instanceof DocumentContext) {
            ((DocumentContext) this).linkSectionPairs();
        }

        boolean isCrossTab = false;

        for (int index = 0; index < elements.length; index++) {
            crossTabActive = false;
            Element element = elements[index];
            // The design position is saved here because continued elements are shifted up below,
            // and it is restored at the end of each loop pass.
            int yPosition = element.yPosition;
            if (element instanceof AbstractLineElement) {
                lineY2 = ((AbstractLineElement) element).y2;
            }

            isCrossTab = element.type == 49;
            // elements continued from a previous page are moved up by the part already printed
            if (element.initialized && !isCrossTab) {
                // Shifts up by the part already printed, never above the top. Example: yPosition
                // 250, top 200 gives 50; yPosition 120 gives 0.
                element.yPosition = Math.max(0, element.yPosition - top);
                if (element instanceof AbstractLineElement) {
                    ((AbstractLineElement) element).y2 = Math.max(0, lineY2 - top);
                }
            }

            // With several cross tabs, only one continues at a time: if an earlier one is still
            // open, this one is marked open and skipped so it runs on a later page.
            if (isCrossTab && crossTabCount > 1) {
                boolean first = true;
                for (int previousIndex = index - 1; previousIndex >= 0; previousIndex--) {
                    Element previous = elements[previousIndex];
                    if (previous.type == 49 && previous.initialized) {
                        first = false;
                        break;
                    }
                }

                if (!first) {
                    element.initialized = true;
                    continue;
                }
            }

            // On a continued pass only the elements still open are rendered again; a fresh pass
            // renders all of them.
            if (!initialized || element.initialized) {
                if (!element.evaluateSuppress(this) && element.xPosition < section.width) {
                    // An element that starts below the space left is deferred whole and keeps the
                    // section open.
                    if (element.yPosition > left) {
                        element.initialized = true;
                        section.initialized = true;
                    } else if (element.type == 42 && errorCount > element.height && element.yPosition + element.height > left && element.yPosition > 0) {
                        element.initialized = true;
                        section.initialized = true;
                    } else {
                        switch (element.type) {
                            case 35: {
                                Text text = (Text) element;
                                // renderText always gets at least one paragraph; an empty Text
                                // gets one empty part.
                                if (text.paragraphs.length == 0) {
                                    text.addParagraph().addTextPart("");
                                }
                                try {
                                    m = renderText(text, left - element.yPosition);
                                } catch (CancelException ex) {
                                    m = element.yPosition + element.height;
                                }
                                break;
                            }
                            case 36:
                                try {
                                    m = renderFieldElement((FieldElement) element, left - element.yPosition);
                                } catch (CancelException ex) {
                                    m = element.yPosition + element.height;
                                }
                                break;
                            case 37:
                            case 38: {
                                AbstractLineElement line = (AbstractLineElement) element;
                                line.initialized = false;
                                // Lines that end in another section, or stretch to the section
                                // bottom, are only registered here and drawn later by
                                // placeSectionElements; cachedIndex < 0 means not yet registered,
                                // and it then holds the absolute start y.
                                if (section != line.endSection && line.endSection != null || line.extendToBottomOfSectionWhenPrinting) {
                                    if (line.cachedIndex < 0) {
                                        line.cachedIndex = section.yPosition + element.yPosition;
                                        addLineElement(line);
                                        if (line.endSection == null) {
                                            line.endSection = section;
                                        }

                                        if (section.type == 25 && line.endSection.type != 26 && line.endSection.type != 29) {
                                            line.layoutDirty = true;
                                        }

                                        if (section.type != 25 && line.endSection.type == 26) {
                                            line.positionDirty = true;
                                        }
                                    }
                                } else if (line.type == 37) {
                                    renderLine(section.yPosition, (Line) element);
                                } else {
                                    renderLineElement(section.yPosition, line);
                                }
                                break;
                            }
                            case 39:
                                m = renderSubreport((Subreport) element, left - element.yPosition);
                                break;
                            case 42: {
                                Chart chart = (Chart) element;
                                chart.enabled = section.type != 31 && section.type != 32;
                                chart.initialized = false;
                                m = renderChart(chart);
                                break;
                            }
                            case 46:
                                element.initialized = false;
                                m = renderPicture((Picture) element);
                                break;
                            case 48:
                                m = renderDatabasePicture((DatabasePicture) element);
                                break;
                            case 49: {
                                CrossTab crossTab = (CrossTab) element;
                                crossTabActive = true;
                                crossTab.needsLayout = section.type != 31 && section.type != 32;
                                m = renderCrossTab(crossTab, left - element.yPosition);
                                crossTabExpand = crossTab.modified;
                                if (crossTab.hasCustomLayout) {
                                    crossTab.wrapEnabled = true;
                                    crossTab.hasCustomLayout = false;
                                }

                                if (!element.initialized) {
                                    crossTabExpand = false;
                                }
                                break;
                            }
                            case 68:
                                drawBean((JavaBean) element);
                                break;
                            default:
                                break;
                        }

                        if (m > max) {
                            max = m;
                        }

                        // An open cross tab in expand mode with pendingSpan 1 caps the section at
                        // its own height, even when an earlier element reached lower.
                        if (element.initialized && isCrossTab && crossTabExpand && ((CrossTab) element).pendingSpan == 1 && m < max) {
                            max = m;
                        }

                        if (element.initialized) {
                            section.initialized = true;
                        }
                    }
                } else if (element.type == 36 && element.dataField.type == 13) {
                    try {
                        getFieldValue(false, element.dataField);
                    } catch (CancelException ex) {
                        getRows().removeElement(ex);
                    }
                }
            }

            element.yPosition = yPosition;
            if (element instanceof AbstractLineElement) {
                ((AbstractLineElement) element).y2 = lineY2;
            }
        }

        // Sections of type 25 and 26 never continue on the next page, so their open flags are
        // cleared here.
        if (section.initialized && (section.type == 25 || section.type == 26)) {
            section.initialized = false;

            for (int i = 0; i < elements.length; i++) {
                elements[i].initialized = false;
            }
        }

        // A fresh section that printed something but less than its design height is padded to that
        // height, then cut to the space left in the main report. Example: height 120, max 80 gives
        // 120; with left 100, gives 100.
        if (max > 0 && max < section.height && !initialized && !isCrossTab && !section.initialized) {
            max = section.height;
            if (max > left && subreportId == 0 && (!startsSection || currentY == pageCount)) {
                max = left;
            }
        }

        if (left == 0 || max > 0) {
            int sectionWidth;
            // Line width: the main report uses the section width; a subreport uses
            // reportProperties.defaultHeight when the width flag is set, else marginRight, which
            // copySubreportPosition sets from the subreport width.
            if (subreportId == 0) {
                sectionWidth = section.width;
            } else if (width) {
                sectionWidth = reportProperties.defaultHeight;
            } else {
                sectionWidth = marginRight;
            }

            renderSectionLines(section, sectionWidth, max);
            if (groupTreeRevision > 0 && section.type != 25 && section.type != 26) {
                groupTreeRevision = 0;
            }
        } else {
            enterSection(section, false);
            sectionSkipped = true;
        }

        placeSectionElements(section, max, sectionSkipped);

        // When nothing of the section was printed, pending lines registered in it restart at the
        // section top, not inside the space it would have used.
        if (max == 0) {
            for (int i = 0; i < lineElements.size(); i++) {
                AbstractLineElement line = (AbstractLineElement) lineElements.getElement(i);
                if (line.section == section && line.cachedIndex > section.yPosition) {
                    line.cachedIndex = section.yPosition;
                }
            }
        }

        if (!sectionSkipped) {
            finishSection(section, max);
        }

        if (section.requiresGroupRefresh(this)) {
            groupRefreshPending = true;
        }

        return max;
    }

    /**
     * Positions the section at the current column and y without rendering its elements; spanning
     * lines are registered and drawn with height 0, then the lines of this section are cleared.
     */
    private void layoutSection(Section section) throws ReportException {
        getSectionPadding(section);
        section.xPosition = columnOffset;
        section.yPosition = currentY;
        Element[] elements = section.getElements();
        for (int i = 0; i < elements.length; i++) {
            Element element;
            switch ((element = elements[i]).type) {
                case 36:
                    if (element.dataField.type == 13) {
                        try {
                            getFieldValue(false, element.dataField);
                        } catch (CancelException ex) {
                            getRows().removeElement(ex);
                        }
                    }
                    break;
                case 37:
                case 38:
                    if (!element.evaluateSuppress(this) && element.xPosition < columnOffset + section.width) {
                        AbstractLineElement line = (AbstractLineElement) element;
                        if (section != line.endSection && line.endSection != null && line.cachedIndex < 0) {
                            line.cachedIndex = section.yPosition;
                            addLineElement(line);
                            if (section.type == 25 && line.endSection.type != 26 && line.endSection.type != 29) {
                                line.layoutDirty = true;
                            }

                            if (section.type != 25 && line.endSection.type == 26) {
                                line.positionDirty = true;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        placeSectionElements(section, 0, false);
        clearLineElements(section);
    }

    /**
     * Draws the cached lines of the section up to maxY below the section top; elementCounter is
     * reset so that nextLineElement starts from the first cached line.
     */
    private void placeSectionElements(Section data, int maxY, boolean finished) {
        elementCounter = 0;
        AbstractLineElement element;
        while ((element = nextLineElement(data)) != null) {
            if (element.extendToBottomOfSectionWhenPrinting) {
                // line does extend next section border
                if (!finished && !data.initialized) {
                    if (element.type == 37) {
                        // a horizontal line that starts and ends in the same section is drawn at the section bottom
                        boolean horizontal = element.yPosition == element.y2 && element.endSection == element.section;
                        // Example: currentY 500, maxY 40 and lineWidth 2 draw the horizontal line
                        // at 538, just inside the section bottom.
                        int fromY = horizontal ? currentY + maxY - element.lineWidth : element.cachedIndex;
                        int untilY = horizontal ? fromY : currentY + maxY;
                        drawLine(element.xPosition, fromY, element.x2, untilY, (Line) element);
                    } else {
                        drawElement(element.xPosition, element.cachedIndex, element.x2, currentY + maxY, element);
                    }
                }
                // A line that stretches to the bottom stays cached while the section continues,
                // and is removed once the section is done.
                if (data.initialized) {
                    continue;
                }
                removeLastLineElement();
            } else if (element.layoutDirty) {
                element.cachedSize = data.yPosition + element.y2;
            } else {
                int index = element.y2;
                // Draws to the line end or the printed height, whichever is less. Example: section
                // y 1000, y2 60, maxY 40 draws to 1040; a line end not below cachedIndex is not
                // drawn.
                if (index > maxY) {
                    index = data.yPosition + maxY;
                } else {
                    index += data.yPosition;
                }
                if (index <= element.cachedIndex) {
                    continue;
                }
                if (element.type == 37) {
                    drawLine(element.xPosition, element.cachedIndex, element.x2, index, (Line) element);
                } else {
                    drawElement(element.xPosition, element.cachedIndex, element.x2, index, element);
                }
                // A line from a type 25 section is suppressed after it has been drawn in a type 29
                // section.
                if (data.type != 29 || element.section.type != 25) {
                    continue;
                }
                element.suppress = true;
                element.suppressFormula = null;
            }
        }
    }

    void beginSection(Section section) {
        cachedHeight = getFieldCount();
    }

    abstract int renderText(Text text, int height);

    abstract int renderFieldElement(FieldElement element, int height);

    final int renderLine(int offsetY, Line line) {
        drawLine(line.xPosition, line.yPosition + offsetY, line.x2, line.y2 + offsetY, line);
        return line.yPosition + line.height;
    }

    abstract int drawLine(int x1, int y1, int x2, int y2, Line line);

    final int renderLineElement(int offsetY, AbstractLineElement element) {
        drawElement(element.xPosition, element.yPosition + offsetY, element.x2, element.y2 + offsetY, element);
        return element.yPosition + element.height;
    }

    abstract int drawElement(int x1, int y1, int x2, int y2, Element element);

    abstract int renderPicture(Picture picture);

    abstract int renderChart(Chart chart);

    abstract int renderDatabasePicture(DatabasePicture picture);

    /**
     * Pages are one-based and out-of-range numbers are clamped with a warning. Example: with 5
     * pages, 0 becomes 1 and 7 becomes 5. A stored error is thrown instead of returning any page.
     */
    final byte[] getPageData(int page) throws ReportException {
        if (lastError != null) {
            throw ReportExceptionFactory.createWrapException(getEngine(), lastError);
        } else {
            int requested = page;
            if (page > sectionList.size()) {
                page = sectionList.size();
            }

            if (page < 1) {
                page = 1;
            }

            if (requested != page) {
                ReportLogger.logMessage((Object) ("Warning: corrected page# " + requested + " to page# " + page));
            }

            return sectionList.getPage(page - 1);
        }
    }

    /**
     * The child origin is the subreport position plus this context's offsets; with hasPadding the
     * parent's depth3 is added too.
     */
    void copySubreportPosition(ReportContext child, Subreport subreport) {
        child.depth2 = subreport.xPosition + columnOffset + paperWidth;
        child.depth3 = subreport.yPosition + currentY + pageWidth;
        child.marginRight = subreport.width;
        if (hasPadding) {
            child.depth3 += depth3;
        }
    }

    abstract void applySubreportPage(ReportContext child, Subreport subreport, int height, byte[] page);

    /**
     * A null array is ignored.
     */
    static void setFormulaFieldsLevel(FormulaField[] fields, int level) {
        if (fields == null) {
            return;
        }

        for (int i = 0; i < fields.length; i++) {
            fields[i].invalidateCache(level);
        }
    }

    private static void clearSectionFlags(Section section) {
        Element[] elements = section.getElements();

        for (int i = 0; i < elements.length; i++) {
            Element element;
            (element = elements[i]).initialized = false;
        }

        section.initialized = false;
    }

    private void clearAreaFlags(Area area) {
        for (int i = 0; i < area.sections.length; i++) {
            Section section;
            if ((section = area.sections[i]).initialized) {
                clearSectionFlags(section);
            }
        }
    }

    /**
     * Resets the continue flags of all areas and group areas so a rerun starts fresh; group
     * footers are skipped for groups of area type 33.
     */
    private void clearAllFlags() {
        Area[] areas = new Area[]{headerArea, pageHeaderArea, detailArea, groupFooterArea, footerArea};

        for (int i = 0; i < areas.length; i++) {
            Area area;
            if ((area = areas[i]) != null) {
                clearAreaFlags(area);
            }
        }

        for (int i = 0; i < groupsA.length; i++) {
            Group group;
            if ((group = groupsA[i]) != null) {
                clearAreaFlags(group.header);
                if (group.getAreaType() != 33) {
                    clearAreaFlags(group.footer);
                }
            }
        }
    }

    /**
     * The first call always returns true. Later calls return true only if a prompt value changed,
     * and store the new value. Without prompts, every later call returns false.
     */
    private final boolean needsReexecute() {
        if (promptFields == null) {
            if (cachedValues == null) {
                cachedValues = new Object[0];
                return true;
            } else {
                ReportLogger.logMessage((Object) "do not re-execute (no prompts and second call)");
                return false;
            }
        } else if (cachedValues == null) {
            cachedValues = new Object[promptFields.length];

            for (int i = 0; i < promptFields.length; i++) {
                cachedValues[i] = promptFields[i].getValue();
            }

            return true;
        } else {
            boolean changed = false;

            for (int i = 0; i < promptFields.length; i++) {
                if (FormulaErrors.compareValues(promptFields[i].getValue(), cachedValues[i]) != 0) {
                    cachedValues[i] = promptFields[i].getValue();
                    changed = true;
                }
            }

            if (changed) {
                return true;
            } else {
                ReportLogger.logMessage((Object) "do not re-execute (all prompts have the same value)");
                return false;
            }
        }
    }

    /**
     * Finds the child context by reportId; with none found the subreport takes no height.
     */
    final int renderSubreport(Subreport subreport, int availableHeight) {
        int childIndex = 0;
        boolean wasInitialized = subreport.initialized;
        ReportContext child = null;

        for (int i = 0; i < subreports.size(); i++) {
            ReportContext candidate;
            if ((candidate = subreports.get(i)).subreportId == subreport.reportId) {
                child = candidate;
                childIndex = i;
                break;
            }
        }

        if (child == null) {
            return 0;
        }

        if (subreport.links != null) {
            // An on-demand subreport is not run: it gets a link key carrying the child index and
            // the prompt values, and takes its design height. Example: index 2 with one prompt
            // starts "type=0&subreport=2&prompt0=".
            if (subreport.onDemand) {
                if (subreport.onDemandLinkLabel != null) {
                    try {
                        subreport.label = (String) subreport.onDemandLinkLabel.evaluate(this, null, null);
                    } catch (Exception ex) {
                        ReportLogger.logTrace(ex);
                    }
                }

                if (subreport.label == null) {
                    subreport.label = child.summaryInfo.getReportTitle();
                }

                StringBuffer buffer;
                (buffer = new StringBuffer()).append("type=0&subreport=");
                buffer.append(childIndex);

                for (int i = 0; i < subreport.links.length; i++) {
                    SubreportLink link = subreport.links[i];

                    try {
                        PromptField promptField = link.getPromptField();
                        promptField.promptValue = getFieldValue(false, link.mainField);
                    } catch (Exception ex) {
                        ReportLogger.logTrace(ex);
                    }
                }

                if (child.promptFields != null) {
                    for (int i = 0; i < child.promptFields.length; i++) {
                        PromptField field = child.promptFields[i];
                        buffer.append("&prompt").append(i).append('=').append(ReportLogger.formatValueByType(field.getValue(), field.valueType));
                    }
                }

                subreport.hyperlinkUrl = ReportKeyFactory.createKey(buffer.toString());
                applySubreportPage(child, subreport, subreport.height, null);
                return subreport.yPosition + subreport.height;
            }

            // A linked subreport is run with zeroed offsets; prompts that no link fills are passed
            // to linkPromptValues.
            child.pageWidth = 0;
            child.paperHeight = 0;
            child.paperWidth = 0;
            child.pageHeight = 0;
            Engine.setSubreportLinksToSelection(subreport);
            if (child.promptFields != null) {
                ObjectList unlinked = new ObjectList(child.promptFields.length);

                for (int i = 0; i < child.promptFields.length; i++) {
                    unlinked.add(child.promptFields[i]);
                }

                if (ReportLogger.isDetailEnabled()) {
                    ReportLogger.logDebug((Object) ("pass " + subreport.links.length + " prompts"));
                }

                for (int i = 0; i < subreport.links.length; i++) {
                    SubreportLink link = subreport.links[i];

                    try {
                        PromptField promptField = link.getPromptField();
                        promptField.promptValue = getFieldValue(false, link.mainField);
                        unlinked.removeElement(promptField);
                        if (ReportLogger.isDetailEnabled()) {
                            ReportLogger.logDebug((Object) ("pass prompt: " + promptField.getName() + "=" + link.mainField.getName()));
                        }
                    } catch (Exception ex) {
                        ReportLogger.logTrace(ex);
                    }
                }

                linkPromptValues(subreport, unlinked);
            }
        }

        // With no space left, the whole subreport is deferred and pendingIndex is set to -1.
        if (availableHeight <= 0) {
            subreport.initialized = true;
            subreport.pendingIndex = -1;
            return 0;
        }

        boolean fitsHeight;
        // The child gets the space left if the subreport fits it, else its design height.
        if (fitsHeight = subreport.fitsRemainingHeight(this)) {
            child.rightMargin = availableHeight;
        } else {
            child.rightMargin = subreport.height;
        }

        child.calculateAvailableHeight();
        copySubreportPosition(child, subreport);
        // Locked on the child because the child runs on a pool thread and the two hand control
        // back and forth with wait and notify: the parent waits until the child has produced the
        // next page.
        synchronized (child) {
            // A continued subreport with pages already taken only wakes the child for its next
            // page, without reloading its data.
            if (wasInitialized && subreport.pendingIndex > 0) {
                if (child.sectionList == null) {
                    throw new RuntimeException("Internal error, pages is null for " + child);
                }

                if (!child.isFinished2()) {
                    child.notify();
                    try {
                        child.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            } else {
                // A fresh run first stops any earlier run of the same child that is still going,
                // so two runs never share one sectionList.
                if (!child.isFinished2() && child.sectionList != null) {
                    child.waitForRelease();
                }

                child.sectionList = null;
                child.finished2 = false;
                try {
                    Database database = child.databaseTables.getDatasource(0).getDatabase();
                    boolean sorted = false;
                    child.autoLayout = false;
                    if (lastError2 != null) {
                        throw lastError2;
                    }

                    if (child.lastError2 != null) {
                        throw child.lastError2;
                    }

                    // Data is fetched again when each instance has its own data, or when it isn't
                    // preset and a prompt changed; otherwise the row source is rebuilt from the
                    // loaded data and counted as sorted.
                    if (!database.useJdbcDriver() && database.getReportDataPerInstance()) {
                        database.getReportData(child.getEngine(), child.databaseTables.getDatasource(0).getDll());
                    } else if (!child.dataPreset && child.needsReexecute()) {
                        database.getReportData(child.getEngine(), child.databaseTables.getDatasource(0).getDll());
                    } else {
                        child.pageSections = RowSourceFactory.create(child.pageLayout, child, false);
                        sorted = true;
                    }

                    child.clearAllFlags();
                    setFormulaFieldsLevel(child.formulaFields, 1);
                    child.formulaEvaluator.finish();
                    child.allowsGrowth = false;
                    child.childRunning = false;
                    child.sortAndGroup(sorted);
                    child.calcSummaryFields();
                    // Sorting and summaries run a second time when the first pass set both
                    // allowsGrowth and childRunning.
                    if (child.allowsGrowth && child.childRunning) {
                        child.sortAndGroup(true);
                        child.calcSummaryFields();
                    }

                    child.applyGroupSelection(child.groupFormula);
                    // autoLayout stays false only while the child is being prepared; the finally
                    // block restores it on every path, including the early returns.
                    child.autoLayout = true;
                    // A subreport without groups that is set to be suppressed takes no height.
                    if (child.reportProperties.isSuppressIfNoRows() && child.hasNoRows()) {
                        ReportLogger.logMessage((Object) "SKIP SUBREPORT");
                        subreport.initialized = false;
                        return 0;
                    }

                    child.leftMargin = subreport.width;
                    subreport.pendingIndex = 0;
                    subReportThreadPool.execute(child);

                    try {
                        child.wait();
                    } catch (InterruptedException ex) {
                    }
                } catch (Exception ex) {
                    ReportLogger.logMessage((Object) "Unable to execute sub-report.");
                    ReportLogger.logTrace(ex);
                    applySubreportPage(child, subreport, subreport.height, null);
                    subreport.initialized = false;
                    return 0;
                } finally {
                    child.autoLayout = true;
                }
            }
        }

        if (child.stopped) {
            subreport.initialized = false;
            return 0;
        }

        int offset;
        byte[] page;
        try {
            // pendingIndex is zero-based for the offset and, after the increment, one-based for
            // getPageData. Example: pendingIndex 0 reads the offset of index 0 and the data of
            // page 1, leaving pendingIndex at 1.
            offset = child.listModel.pageOffsetAt(subreport.pendingIndex++);
            page = child.getPageData(subreport.pendingIndex);
        } catch (Throwable ex) {
            // ArrayIndexOutOfBoundsException is not logged, since it comes from reading past the
            // child's pages.
            if (ReportLogger.isDetailEnabled() && !(ex instanceof ArrayIndexOutOfBoundsException)) {
                ReportLogger.logDebug((Object) ex);
            }

            onSubreportFailed(child, subreport);
            subreport.initialized = false;
            return 0;
        }

        // the subreport continues on the next page if it has more pages than printed so far
        boolean continues = fitsHeight && (!child.isFinished2() || child.sectionList.size() > subreport.pendingIndex);
        // A fresh subreport that would continue, placed below pageCount, and that asks for a page
        // break, is moved whole to the next page instead of being split.
        if (continues && !wasInitialized && currentY > pageCount && subreport.requiresPageBreak(this)) {
            subreport.initialized = true;
            subreport.pendingIndex = -1;
            onSubreportFailed(child, subreport);
            return 0;
        }

        applySubreportPage(child, subreport, offset, page);
        // The first page's height is measured from the section top, so the subreport's y position
        // is added.
        if (!subreport.initialized && offset > 0) {
            offset += subreport.yPosition;
        }

        subreport.initialized = continues;
        return offset;
    }

    void onSubreportFailed(ReportContext child, Subreport subreport) {
    }

    /**
     * Only prompts with a stored procedure parameter name are linked: first by a case-insensitive
     * name match in this report's prompts, else from the link at the same position i in the
     * unlinked list.
     */
    private void linkPromptValues(Subreport subreport, ObjectList fields) {
        for (int i = 0; i < fields.size(); i++) {
            PromptField field;
            if ((field = (PromptField) fields.get(i)).sprocParameterName != null) {
                boolean linked = false;

                for (int j = 0; promptFields != null && j < promptFields.length; j++) {
                    if (promptFields[j].name.equalsIgnoreCase(field.name)) {
                        linked = true;
                        field.promptValue = promptFields[j].promptValue;
                        ReportLogger.logMessage((Object) ("linking prompt value " + promptFields[j].promptValue + " from main report prompt field >" + promptFields[j].name + "< to subreport prompt field >" + promptFields[j].name + "<"));
                        break;
                    }
                }

                if (!linked && subreport.links != null && i < subreport.links.length) {
                    field.promptValue = subreport.links[i].getPromptField().promptValue;
                    ReportLogger.logMessage((Object) ("linking link value " + field.promptValue + " from subreport link nr " + i + " to subreport prompt field >" + field.name + "<"));
                }
            }
        }
    }

    private boolean hasNoRows() {
        return getGroupCount() == 0;
    }

    /**
     * Asks the child to stop and waits until it reports finished; the loop checks again after
     * every wakeup.
     */
    final synchronized void waitForRelease() {
        while (!isFinished2()) {
            stopped = true;
            notify();

            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
    }
}
