/*
 * Keeps the elements of one section and grows the section's height as elements are added, moved,
 * pasted or copied. Most add methods check position and size, create the element for this renderer
 * and section, append it with addToContainer and then call resizeParent so the section reaches at
 * least the element's bottom. pasteElement parses a byte copy into the section and, on any
 * failure, trims the element list and the renderer's subreport list back to their sizes from
 * before parsing. copyContent pastes each element of another container and then copies that
 * container's section properties. Subreports can be created only in the main report, and one
 * loaded from a file loses its page area pair and its own subreports.
 */
package com.inet.report;

import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.ElementList;
import com.inet.report.parser.ParserXML2;
import com.inet.report.parser.XMLTag;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * The element container of a section. The section grows with the elements added to it.
 */
class ElementContainerImpl extends SimpleElementContainerImpl implements ElementContainer {

    /**
     * Creates the container of a section.
     *
     * @param renderer the renderer of the report
     * @param section the section that holds the elements and grows with them
     */
    ElementContainerImpl(RendererBase renderer, Section section) {
        super(renderer, section, section);
    }

    /**
     * Grows the height of the section to the given value, it never shrinks.
     */
    @Override
    protected void resizeParent(ReportComponent comp, int y) {
        // Example: a section 100 high gets an element whose bottom is at 150 and becomes 150 high;
        // a bottom at 80 leaves it at 100.
        if (comp.height < y) {
            comp.height = y;
        }
    }

    private Section getSection() {
        // An owner that is not a Section makes this cast throw ClassCastException.
        return (Section)getOwner();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void moveElement(Element elem, SimpleElementContainer dest) throws ReportException {
        if (elem == null) {
            throw new IllegalArgumentException("Argument element is null.");
        }
        if (dest == null) {
            throw new IllegalArgumentException("Argument destination section is null.");
        }
        // an element that is not in this container is ignored
        if (!getElementList().contains(elem)) {
            return;
        }
        // A container implementation appends the element and grows its owner to the element's
        // bottom, and a Section takes it through addRDC. For a destination of any other type
        // nothing happens and the element stays here, because it is removed only inside these
        // branches.
        if (dest instanceof SimpleElementContainerImpl) {
            SimpleElementContainerImpl destContainer = (SimpleElementContainerImpl)dest;
            // The renderer is compared before removal, so a rejected move leaves the element where
            // it was.
            if (elem.renderer != destContainer.getRenderer()) {
                throw new IllegalArgumentException("Engine of source and destination are different.");
            }
            getElementList().removeElement(elem);
            destContainer.addToContainer(elem);
            // Example: an element at y 40 with height 30 makes the destination owner at least 70
            // high.
            destContainer.resizeParent(destContainer.getOwner(), elem.y + elem.height);
        } else if (dest instanceof Section) {
            Section destSection = (Section)dest;
            if (elem.renderer != destSection.renderer) {
                throw new IllegalArgumentException("Engine of source and destination are different.");
            }
            getElementList().removeElement(elem);
            destSection.addRDC(elem, true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element pasteElement(Object copy) throws ReportException {
        Section section = getSection();
        RendererBase renderer = getRenderer();
        // the sizes before parsing, everything the parser appends is removed again on failure
        int elemCount = getReportElementsCount();
        int subCount = renderer.subReports == null ? 0 : renderer.subReports.size();
        try {
            // A copy that is not a byte array throws ClassCastException here, which the catch
            // wraps like any other failure.
            byte[] data = (byte[])copy;
            // the parser appends the element to this section
            new ParserXML2().parse(section, XMLTag.Element, data);
            // An unchanged count means the parser appended nothing, so the catch has nothing to
            // trim.
            if (elemCount == getReportElementsCount()) {
                throw new ReportException("The copy does not include an Element.", 0);
            }
            // The pasted element is the last in the list because the parser appends it.
            Element elem = getElementList().lastElement();
            if (elem instanceof Subreport) {
                // a subreport brings its own renderer
                if (renderer.subReports == null || subCount == renderer.subReports.size()) {
                    throw new ReportException("The copy does not include a Subreport.", 0);
                }
            } else if (elem instanceof Chart2 || elem instanceof CrossTab) {
                // not allowed in page header (25), page footer (26) and details (34)
                switch (section.type) {
                    case 25:
                    case 26:
                    case 34:
                        ErrorCode code = elem instanceof Chart2 ? ErrorCode.pasteChartNotAllowed : ErrorCode.pasteCrosstabNotAllowed;
                        throw ReportExceptionFactory.createReportException(code, new Object[0]);
                    default:
                        break;
                }
            }
            // References are reset and set again only after every check has passed, so a rejected
            // paste never reaches this point.
            elem.resetReferences();
            elem.setReferences();
            return elem;
        } catch (Throwable th) {
            // Example: with 4 elements before parsing and 5 after, the list is cut back to 4.
            // Renderers added after subCount are then popped from the end of the subreport list.
            if (elemCount < getReportElementsCount()) {
                getElementList().setSize(elemCount);
            }
            if (renderer.subReports != null) {
                while (renderer.subReports.size() > subCount) {
                    renderer.subReports.remove(renderer.subReports.size() - 1);
                }
            }
            // Every Throwable, including the ReportExceptions thrown above, is printed and then
            // wrapped by createReportExceptionWithCause.
            BaseUtils.printStackTrace(th);
            throw ReportExceptionFactory.createReportExceptionWithCause(th);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyContent(SimpleElementContainer source) {
        // Each element is pasted as a copy into this section; when pasting fails, elem is still
        // the original, which is then added below.
        Element[] elements = source.getElements();
        for (int i = 0; i < elements.length; i++) {
            Element elem = elements[i];
            try {
                // paste a copy, if this fails the element itself is taken over
                elem = pasteElement(elem.copy());
            } catch (ReportException ex) {
                // keep the original element
            }
            if (elem instanceof AbstractLineElement) {
                AbstractLineElement line = (AbstractLineElement)elem;
                // a line that ends in the copied section ends now in this section
                if (line.getEndSection() == source) {
                    line.setEndSection(getSection());
                }
            }
            // A pasted copy already has this section as its parent, so only an original that could
            // not be copied reaches addToContainer.
            if (elem.getParent() != getSection()) {
                addToContainer(elem);
            }
        }
        // copy the properties of the section
        ReportComponent sourceOwner = null;
        // Properties come from the section that owns the source. A source of neither type leaves
        // sourceOwner null and copies no properties. A non-Section owner throws only after the
        // elements have been copied, and those copies stay.
        if (source instanceof SimpleElementContainerImpl) {
            sourceOwner = ((SimpleElementContainerImpl)source).getOwner();
        } else if (source instanceof ReportComponent) {
            sourceOwner = (ReportComponent)source;
        }
        if (sourceOwner != null) {
            if (!(sourceOwner instanceof Section)) {
                throw new IllegalArgumentException("only section can be used here");
            }
            getSection().copyProperties((Section)sourceOwner);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Box addBox(int x, int y, int width, int height, int y2, Section endSection) {
        // Unlike most add methods here, the box is not checked and does not grow the section. Its
        // right edge is x plus width, e.g. x 100 and width 50 give x2 150, and y2 counts within
        // endSection.
        Box box = new Box(getRenderer(), getSection());
        setElementCoordinatesAndSize(box, x, y, width, height);
        box.setX2(x + width);
        box.setY2(y2);
        box.setEndSection(endSection);
        addToContainer(box);
        return box;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Line addVerticalLine(int x, int y, int y2, Section endSection) {
        // The line has zero width and height; x2 equal to x keeps it vertical, and its length
        // comes from y2 in the end section.
        Line line = new Line(getRenderer(), getSection());
        setElementCoordinatesAndSize(line, x, y, 0, 0);
        line.setX2(x);
        line.setY2(y2);
        line.setEndSection(endSection);
        line.leftLineStyle = 0;
        line.topLineStyle = 0;
        addToContainer(line);
        return line;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CrossTab addCrossTab(int x, int y, SummaryField field) {
        // the size is known only after the crosstab is built
        checkPositionAndSize(x, y, 0, 0);
        // The crosstab sets its own height while it is built, so the section is grown only after
        // construction.
        CrossTab crossTab = new CrossTab(getRenderer(), getSection(), x, y, field);
        addToContainer(crossTab);
        resizeParent(getOwner(), y + crossTab.height);
        // Fields get a refresh event once the crosstab is in the section.
        Fields.initiateRefreshEvent(getRenderer(), null, 3);
        return crossTab;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Chart2 addChart2(ChartStyle style, int x, int y, int width, int height) {
        checkPositionAndSize(x, y, width, height);
        // The chart is created from the engine, not the renderer, and takes its size only
        // afterwards.
        Chart2 chart = new Chart2(style, getSection(), getRenderer().getEngine());
        setElementCoordinatesAndSize(chart, x, y, width, height);
        addToContainer(chart);
        resizeParent(getOwner(), y + height);
        Fields.initiateRefreshEvent(getRenderer(), null, 3);
        return chart;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SignatureForm addSignatureForm(int x, int y, int width, int height) {
        checkPositionAndSize(x, y, width, height);
        SignatureForm form = new SignatureForm(getRenderer().getEngine(), getSection());
        setElementCoordinatesAndSize(form, x, y, width, height);
        addToContainer(form);
        resizeParent(getOwner(), y + height);
        return form;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormFieldElement addFormField(int x, int y, int width, int height) {
        checkPositionAndSize(x, y, width, height);
        FormFieldElement formField = new FormFieldElement(getRenderer(), getSection());
        setElementCoordinatesAndSize(formField, x, y, width, height);
        addToContainer(formField);
        resizeParent(getOwner(), y + height);
        return formField;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InteractiveSorting addInteractiveSorting(Field field, int x, int y, int width, int height) {
        checkPositionAndSize(x, y, width, height);
        InteractiveSorting sorting = new InteractiveSorting(getRenderer(), getSection());
        sorting.setField(field);
        setElementCoordinatesAndSize(sorting, x, y, width, height);
        addToContainer(sorting);
        resizeParent(getOwner(), y + height);
        return sorting;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Subreport addSubreport(int x, int y, int width, int height) {
        checkPositionAndSize(x, y, width, height);
        // The subreport element is added and the section grown before the sub renderer exists. The
        // renderer takes the element's id, the subreport list is created on first use, and the
        // empty sub engine is initialised last.
        Subreport subreport = createSubreport(x, y, width, height);
        RendererBase subRenderer = getRenderer().createSubRenderer();
        subRenderer.id = subreport.rptId;
        subreport.subReport = subRenderer;
        if (getRenderer().subReports == null) {
            getRenderer().subReports = new ArrayList<RendererBase>();
        }
        getRenderer().subReports.add(subRenderer);
        RDC.initEmptySubEngine(subRenderer.getEngine(), getRenderer());
        return subreport;
    }

    /**
     * {@inheritDoc} If the file can't be loaded, the new subreport element is removed again.
     */
    @Override
    public Subreport addSubreport(int x, int y, int width, int height, String file) throws ReportException,
            MalformedURLException, FileNotFoundException {
        checkPositionAndSize(x, y, width, height);
        // The element is added before the file is read, so a ReportException from loading removes
        // it again before rethrowing.
        Subreport subreport = createSubreport(x, y, width, height);
        RendererBase subRenderer = getRenderer().createSubRenderer();
        subRenderer.id = subreport.rptId;
        try {
            subRenderer.getEngine().setReportFile(file);
        } catch (ReportException ex) {
            remove(subreport);
            throw ex;
        }
        // the loaded report was a main report, the id is set again
        subRenderer.id = subreport.rptId;
        subreport.subReport = subRenderer;
        if (getRenderer().subReports == null) {
            getRenderer().subReports = new ArrayList<RendererBase>();
        }
        getRenderer().subReports.add(subRenderer);
        // After registration, the page header and footer sections move into the report header and
        // footer, and nested subreports are dropped.
        moveAreasToSections(subRenderer);
        removeSubreports(subRenderer);
        return subreport;
    }

    /**
     * Creates a subreport element with a new id and adds it to this section.
     */
    private Subreport createSubreport(int x, int y, int width, int height) {
        // The main report check comes before anything is added, so a failure leaves the section
        // unchanged.
        if (!getRenderer().isMain()) {
            throw new IllegalStateException("can not add subreport to a subreport - subreports may only be added to the main report.");
        }
        Subreport subreport = new Subreport(getRenderer(), getSection(), true);
        setElementCoordinatesAndSize(subreport, x, y, width, height);
        addToContainer(subreport);
        resizeParent(getOwner(), y + height);
        subreport.links = new SubreportLink[0];
        subreport.rptId = nextSubreportId(getRenderer());
        return subreport;
    }

    /**
     * Returns one more than the highest subreport id in all sections of the report; 1 if there is no subreport.
     */
    private static int nextSubreportId(RendererBase renderer) {
        // Example: subreports with ids 2 and 5 give 6.
        int id = 0;
        ArrayList<Section> sections = renderer.getSections();
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            // Null sections and sections without an element list are skipped.
            if (section == null || section.getElementList() == null) {
                continue;
            }
            ElementList elements = section.getElementList();
            for (int j = 0; j < elements.size(); j++) {
                Element elem = elements.elementAt(j);
                if (elem instanceof Subreport && ((Subreport)elem).rptId > id) {
                    id = ((Subreport)elem).rptId;
                }
            }
        }
        return id + 1;
    }

    /**
     * A subreport has no page header and footer: the page area pair is dropped and its sections are appended to
     * the report header and the report footer.
     */
    private static void moveAreasToSections(RendererBase subRenderer) {
        // The pair at index 0 is dropped and the rest shift down; e.g. three pairs become two.
        // Only the remaining pairs get their line end sections re-pointed.
        Group[] old = subRenderer.getAreaPairs();
        Group[] pairs = new Group[old.length - 1];
        System.arraycopy(old, 1, pairs, 0, pairs.length);
        subRenderer.setAreaPairs(pairs);
        // Sections are moved before each link is set to null, so the subreport ends up with no
        // page header or footer area.
        moveSections(subRenderer.pageHeaderLink, subRenderer.reportHeaderLink, pairs);
        subRenderer.pageHeaderLink = null;
        moveSections(subRenderer.pageFooterLink, subRenderer.reportFooterLink, pairs);
        subRenderer.pageFooterLink = null;
    }

    /**
     * Appends a copy of every section of source to target. Lines of the groups that ended in a source section end
     * in its copy.
     */
    private static void moveSections(Area source, Area target, Group[] pairs) {
        if (source == null || target == null) {
            return;
        }
        // Each source section gets a new section in the target with the same height and a copy of
        // its content. copyContent re-points lines that ended in the source section itself, and
        // the loop over pairs re-points lines in group headers and footers.
        for (int i = 0; i < source.getSectionCount(); i++) {
            Section src = source.getSection(i);
            Section sec = target.addSection();
            sec.setHeight(src.getHeight());
            sec.copyContent(src);
            for (Group pair : pairs) {
                replaceLineEndSection(pair.headerLink, src, sec);
                replaceLineEndSection(pair.footerLink, src, sec);
            }
        }
    }

    /**
     * Sections are compared by identity; only lines whose end section is exactly src are changed.
     */
    private static void replaceLineEndSection(Area area, Section src, Section target) {
        if (area == null) {
            return;
        }
        for (int i = 0; i < area.getSectionCount(); i++) {
            Element[] elements = area.getSection(i).getElements();
            for (int j = 0; j < elements.length; j++) {
                if (elements[j] instanceof AbstractLineElement) {
                    AbstractLineElement line = (AbstractLineElement)elements[j];
                    if (line.getEndSection() == src) {
                        line.setEndSection(target);
                    }
                }
            }
        }
    }

    /**
     * Subreports can't hold subreports: the subreports of the loaded report are removed.
     */
    private static void removeSubreports(RendererBase subRenderer) {
        // The subreport list is replaced by an empty one, dropping the renderers of any nested
        // subreports. Elements of type 39 are then removed, walking backwards so a removal does
        // not shift indexes not yet visited.
        subRenderer.subReports = new ArrayList<RendererBase>();
        ArrayList<Section> sections = subRenderer.getSections();
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            ElementList elements = section.getElementList();
            for (int j = elements.size() - 1; j >= 0; j--) {
                Element elem = elements.elementAt(j);
                if (elem.type == 39) {
                    section.remove(elem);
                }
            }
        }
    }
}
