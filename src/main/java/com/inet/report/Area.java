package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.IntPropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ParserUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A report wide area. Reports usually contain at least the report header,
 * report footer, page header, page footer and the detail area.
 *
 */
public class Area extends Region {

    /**
     * The sections of this area.
     */
    Section[] sections;

    private static final IntPropertyMap defaultAttributesAreaSection = new IntPropertyMap();

    Area(int type, RendererBase renderer) {
        super(type, renderer);
    }

    /**
     * For <code>Area</code>s contained in a group the parent is the surrounding group.
     * For all other Areas this returns null.
     * 
     */
    public Object getParent() {
        return getGroup();
    }

    /**
     * <code>Area</code>s are contained in the report so the result is two times the report
     * type (once for the header and once for the footer) or the type of the Groups
     * <code>AreaPair</code> (once for the header and once for the footer).
     * 
     */
    @Override
    public int indexOf() {
        // Types below 5 belong directly to the report and their index is the type itself. Areas
        // inside an area pair are counted from 5 in steps of two, header then footer. With a page
        // pair, pairs[2] gives 5 and 6 and pairs[3] gives 7 and 8.
        if (renderer != null) {
            int t = getType();
            if (t < 5) {
                // is a direct child of the report
                return t;
            } else {
                int index = 5;
                // is in a GroupPair or a DetailPair
                // we must count in blocks of two.
                int start = renderer.getHasPageAreaPair() ? 2 : 1;
                for (int i=start; i<renderer.getAreaPairs().length; i++) {
                    if (renderer.getAreaPairs()[i].headerLink == this) {
                        return index;
                    }
                    // The index advances even when the header is not this area, so each pair
                    // always takes exactly two slots.
                    index ++;
                    if (renderer.getAreaPairs()[i].footerLink == this) {
                        return index;
                    }
                    index ++;
                }
                throw new IllegalStateException("Area not found in parent engine.");
            }
        }
        // throw a exception because the parent is missing
        throw new IllegalStateException("Parent engine of area not found.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBackColor() {
        // An Area has no own back color: the getter always reports -1, and both setters ignore
        // their argument.
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getBackColorFormula() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBackColor(int c) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBackColorFormula(FormulaField fl) {
    }

    //
    // /////////////////////////////////////////////////////////////////////////
    // other methods
    // /////////////////////////////////////////////////////////////////////////
    //

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String paramString() {
        StringBuilder str = new StringBuilder();
        str.append("Area type:").append(getTypeAsString()).append('(').append(type).append(')');
        str.append(" sections=(");
        if (sections != null) {
            boolean first = true;
            for (int i = 0; i < sections.length; i++) {
                if (first) {
                    first = false;
                } else {
                    str.append(", ");
                }
                str.append(sections[i]);
            }
        } else {
            str.append("null");
        }
        str.append(')');
        str.append("[index=");
        // indexOf throws IllegalStateException when there is no renderer or the area is in no
        // pair, so paramString throws in those cases as well.
        str.append(indexOf());
        str.append("]");

        return str.toString();
    }

    // /////////////////////////////////////////////////////////////////////////
    // public property methods
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Sets the keep together property of the surrounding group, if there is one.
     * @param keep keep or not
     */
    public void setKeepGroupTogether(boolean keep) {
        Group cp = getGroup();
        // True maps to -1 and false to 0. Without a surrounding group nothing is changed.
        int val = keep ? -1 : 0;
        if (cp != null) {
            cp.setKeepTogether(val);
        }
    }

    /**
     * Returns the group surrounding this <code>Area</code>. For detail and report
     * <code>Area</code>s this returns null.
     * @return the group.
     */
    Group getGroup() {
        // Returns the first pair whose header or footer is this area, compared by identity.
        // Requires a non-null renderer.
        for (int i = 0; i < renderer.getAreaPairs().length; i++) {
            Group cp = renderer.getAreaPairs()[i];
            if (cp.headerLink == this || cp.footerLink == this) {
                return cp;
            }
        }
        return null;
    }

    /**
     * Returns the index of a Section in the Section list of this Area.
     * @param sec a Section
     * @return the position in the Section list
     * @throws ReportException if Section was not found.
     */
    int getSectionIdx(Section sec) throws ReportException {
        // Sections are compared by identity, not equals. The sections array must not be null here.
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] == sec) {
                return i;
            }
        }
        throw ReportExceptionFactory.createReportException(ErrorCode.sectionNotFound, new Object[0]);
    }

    // /////////////////////////////////////////////////////////////////////////
    // methods related to Section handling
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Returns the Section element at position index in the Sectionlist.
     * @param index the section index in the Sectionlist.
     * @return the Section.
     * @throws IndexOutOfBoundsException.
     */
    public Section getSection(int index) throws IndexOutOfBoundsException {
        // A null array counts as zero sections, so any index gives IndexOutOfBoundsException
        // rather than a NullPointerException.
        final int count = this.sections == null ? 0 : this.sections.length;
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("Section index: " + index + ", Secion count: " + count);
        }
        return this.sections[index];
    }

    /**
     * Returns the number of Sections in the Section list.
     * @return the number of Sections in the Section list.
     */
    public int getSectionCount() {
        if (sections != null) {
            return sections.length;
        }
        return 0;
    }

    /**
     * @return the newly added Section.
     */
    public Section addSection() {
        final Section sec = new Section(type, renderer);
        // The default width is the paper width minus both margins, e.g. 11906 - 1000 - 1000 =
        // 9906.
        sec.width = renderer.getReportProperties().getPaperWidth() - renderer.getReportProperties().getMarginRight() - renderer.getReportProperties().getMarginLeft();
        sec.height = 375;
        if (sections == null || sections.length == 0) {
            sections = new Section[1];
            sections[0] = sec;
        } else {
            final int l = sections.length;
            // The array grows by one on every call, and the new section is always appended last.
            final Section[] new_sec = new Section[l + 1];
            int i;

            for (i = 0; i < l; i++) {
                new_sec[i] = sections[i];
        }
            new_sec[i] = sec;

            sections = new_sec;
        }
        try {
            // The section was just stored in the array, so the lookup finds it and yields the last
            // position.
            sec.setSecIdx(getSectionIdx(sec));
        } catch (ReportException ex) {
            BaseUtils.error(ex);
        }
        renderer.clearSectionList();

        return sec;
    }

    /**
     * Removes a <code>Section</code> object from its <code>Area</code>.
     * @param index the Section index.
     * @return the removed Section.
     * @throws ReportException if there are no sections or the section is the last one.
     * @throws IndexOutOfBoundsException if <code>index</code> is out of range.
     */
    public Section removeSection(int index) throws ReportException, IndexOutOfBoundsException {
        Section sec = null;
        // An area keeps at least one section: a null array or a single section is rejected before
        // the index is checked.
        if (sections == null) {
            throw ReportExceptionFactory.createReportException(ErrorCode.emptySectionSet, new Object[0]);
        }
        if (sections.length == 1) {
            throw ReportExceptionFactory.createReportException(ErrorCode.lastSectionNotRemoveable, new Object[0]);
        }
        sec = getSection(index);
        // Copies every section except the one at index; removing index 1 from [A,B,C,D] gives
        // [A,C,D].
        final Section[] new_sec = new Section[sections.length - 1];
        for (int i = 0; i < index; i++) {
            new_sec[i] = sections[i];
        }
        for (int i = index; i < new_sec.length; i++) {
            new_sec[i] = sections[i + 1];
        }
        sections = new_sec;
        // Lines and boxes in every header and footer area of every pair that end in the removed
        // section are deleted. Only areas reachable through the renderer's area pairs are scanned.
        sec.removeReferencingElements();
        for (int i = 0; i < renderer.getAreaPairs().length; i++) {
            Area link = renderer.getAreaPairs()[i].headerLink;
            if (link != null) {
                link.removeLinesAndBoxesWithEndSectionEquals(sec);
            }
            link = renderer.getAreaPairs()[i].footerLink;
            if (link != null) {
                link.removeLinesAndBoxesWithEndSectionEquals(sec);
            }
        }
        renderer.clearSectionList();
        sec.resetReferences();

        return sec;
    }

    /**
     * Removes lines and boxes with a given end section from elements.
     * @param sec end section to search for.
     */
    private void removeLinesAndBoxesWithEndSectionEquals(Section sec) {
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].getElementList() != null) {
                for (int j = 0; j < sections[i].getElementList().size(); j++) {
                    Element e = sections[i].getElementList().elementAt(j);
                    if (e instanceof AbstractLineElement) {
                        AbstractLineElement l = (AbstractLineElement) e;
                        if (sec == l.getEndSection()) {
                            sections[i].remove(l);
                            // remove shifts the later elements down by one, so j steps back;
                            // without it the element after a removed line would be skipped.
                            j--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adjusts the lines and boxes during the mergin of two sections. Every line/box with the
     * merged section as end section gets the higher section as its new end
     * section and its y2 is adjusted.
     * @param heigher The section with the higher offset.
     * @param lower the merged section.
     */
    private void adjustLinesAndBoxesDuringMerge(Section heigher, Section lower) {
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].getElementList() != null) {
                for (int j = 0; j < sections[i].getElementList().size(); j++) {
                    Element e = sections[i].getElementList().elementAt(j);
                    if (e instanceof AbstractLineElement) {
                        AbstractLineElement l = (AbstractLineElement) e;
                        if (lower == l.getEndSection()) {
                            // The end section is cleared before y2 changes and set again
                            // afterwards; keep this order.
                            l.setEndSection(null);
                            // Offsets in the merged lower part now start below the upper section,
                            // e.g. y2 200 with an upper height 500 becomes 700.
                            l.setY2(l.getY2() + heigher.height);
                            l.setEndSection(heigher);
                        }
                    }

                }
            }
        }
    }

    /**
     * Merges the section at position <code>index</code> in the Sectionlist and the one
     * under it. If the section under it is the last section, an
     * IllegalArgumentException will be thrown.
     * @param index The index of the first section.
     */
    public void mergeSectionBelow(int index) {
        if (sections == null) {
            throw new IllegalArgumentException("empty section set");
        }
        // The index must be between 0 and count-2, because the last section has nothing below it.
        if (index < 0 || index >= sections.length - 1) {
            throw new IllegalArgumentException("Invalid argument. " + index + " is the last section in set.");

        }
        Section sec = sections[index];
        Section sec_lower = sections[index + 1];
        /*
         * Die Elemente der unteren Section werden um die Höhe der oberen
         * verschoben und in der oberen eingefügt.
         */
        Element[] elements = sec_lower.getElements();
        // Elements of the lower section move down by the upper section's height. With an upper
        // height of 1000, y=50 becomes 1050, and line ends shift the same way.
        for (int i = 0; i < elements.length; i++) {
            elements[i].y = elements[i].y + sec.getHeight();
            if (elements[i] instanceof AbstractLineElement) {
                ((AbstractLineElement) elements[i]).setY2(((AbstractLineElement) elements[i]).getY2() + sec.getHeight());
            }
            sec.add(elements[i]);
        }
        /*
         * Sind nun Elemente der oberen Section Lines so muss dort die Höhe der
         * oberen Section dazu gerechnet werden.
         */
        elements = sec.getElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof AbstractLineElement) {
                AbstractLineElement line = (AbstractLineElement) elements[i];
                if (line.getEndSection() == sec_lower) {
                    line.setEndSection(null);
                    line.setHeight(line.getHeight() + sec.getHeight());
                }
            }
        }

        // correct all lines and boxes if the lines/boxes end Sections are
        // the merged section in which they are replaced by the heigher section.
        for (int i = 0; i < renderer.getAreaPairs().length; i++) {
            Area link = renderer.getAreaPairs()[i].headerLink;
            if (link != null) {
                link.adjustLinesAndBoxesDuringMerge(sec, sec_lower);
            }
            link = renderer.getAreaPairs()[i].footerLink;
            if (link != null) {
                link.adjustLinesAndBoxesDuringMerge(sec, sec_lower);
            }
        }

        // The shifts above read the upper section's height, so it may only grow after them.
        sec.height = sec.height + sec_lower.getHeight();

        try {
            // At least two sections exist here, so removeSection does not hit the empty or
            // last-section checks.
            removeSection(index + 1);
        } catch (ReportException ex) {
            BaseUtils.printStackTrace(ex);
        }
    }

    /**
     * Move <code>Section</code> at position <code>from</code> to position
     * <code>to</code> in the Sectionlist.
     *
     * @param from The source position in Sectionlist.
     * @param to The destination position.
     * @throws IndexOutOfBoundsException if <code>from</code> or <code>to</code> is larger then SectionCount or SectionCount 0.
     */
    public void moveSection(int from, int to) {
        if (sections == null || sections.length == 0) {
            throw new IndexOutOfBoundsException("Empty section set.");
        }
        if (from > sections.length) throw new IndexOutOfBoundsException("indizes greater then section count: " + from);
        if (to > sections.length) throw new IndexOutOfBoundsException("indizes greater then section count: " + to);
        final Section[] newsections = new Section[sections.length];
        // all Sections between from and to are shifted by one position
        if (from < to) {
            for (int i = 0; i < from; i++) {
                newsections[i] = sections[i];
            }
            newsections[to] = sections[from];
            for (int i = from + 1; i < to + 1; i++) {
                newsections[i - 1] = sections[i];
            }
            for (int i = to + 1; i < sections.length; i++) {
                newsections[i] = sections[i];
            }

            sections = newsections;
        } else if (from > to) {
            for (int i = 0; i < to; i++) {
                newsections[i] = sections[i];
            }
            newsections[to] = sections[from];

            for (int i = to; i < from; i++) {
                newsections[i + 1] = sections[i];
            }
            for (int i = from + 1; i < sections.length; i++) {
                newsections[i] = sections[i];
            }

            sections = newsections;
        }
    }

    /**
     * @see com.inet.report.ReportComponent#resetPropertyFormulaCache()
     */
    @Override
    void resetPropertyFormulaCache() {
        super.resetPropertyFormulaCache();
        if (sections != null) {
            for (Section s : sections) {
                s.resetPropertyFormulaCache();
            }
        }
    }

    /**
     * @see com.inet.report.ReportComponent#changeAllAliases(java.lang.String, java.lang.String, com.inet.report.Datasource)
     */
    @Override
    void changeAllAliases(String oldAlias, String newAlias, Datasource parent) throws ReportException {
        super.changeAllAliases(oldAlias, newAlias, parent);
        if (sections != null && sections.length > 0) {
            for (int i = 0; i < sections.length; i++) {
                sections[i].changeAllAliases(oldAlias, newAlias, parent);
            }
        }
    }

    /**
     * Removes referencing elements of all Sections.
     * @throws ReportException when a Referencing Element could not be resolved.
     */
    void removeReferencingElements() throws ReportException {
        if (sections != null && sections.length > 0) {
            for (int i = 0; i < sections.length; i++) {
                sections[i].removeReferencingElements();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferences() {
        super.setReferences();
        // set all ReportComponents by types
        if (sections != null) {
            for (int i = 0; i < sections.length; i++) {
                sections[i].setReferences();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetReferences() {
        super.resetReferences();
        // getSectionCount treats a null array as empty, so no null check is needed.
        int count = getSectionCount();
        for (int i = 0; i < count; i++) {
            getSection(i).resetReferences();
        }
    }

    // ////////////////////////////////////////////////////////////
    // NodeInterface
    // ////////////////////////////////////////////////////////////

    /**
     * Creates an empty ReportComponent in dependence on the next node name.<br>
     * This is a method of the <code>NodeInterface</code>, only used to read the
     * XML report definition.
     * @param xmlLocalName node name
     * @param atts the Attributes
     * @param parserData parsed Data.
     * @return an empty <code>ReportComponent</code> or null if the data cannot
     *         be tested.
     * @throws FatalParserException if Parsing goes wrong.
     */
    @Override
    public NodeParser parseElement(XMLTag tag, String xmlLocalName, Attributes atts, Map<String, Object> parserData) throws FatalParserException {
        ReportComponent ret = null;
        AttributeTag val = AttributeTag.DefaultAttribute;
        try {
            val = AttributeTag.getValueOf(xmlLocalName);
        } catch (IllegalArgumentException ex) {
            // it is never mind because than we have a attribute for Element
        }
        // Names that are not in the enum map arrive as Unknown and, like DefaultAttribute, fall
        // through to readSectionProps.
        switch (val) {
            case AreaProperties:
                // nothing to handle here, no sub parser is needed
                break;
            case PropertyFormula:
                return super.parseElement(tag, xmlLocalName, atts, parserData);
            case Section:
                try {
                    // The counter is kept per renderer in parserData, so each Section tag of the
                    // current Area gets the next index, starting at 0.
                    final String key = "currentSectionId" + renderer.id;
                    Integer sectionId = (Integer) parserData.get(key);
                    final int secIdx = sectionId == null ? 0 : sectionId + 1;
                    parserData.put(key, secIdx);
                    Section section = null;
                    // Existing sections are reused by position and missing ones are appended. With
                    // one section and three Section tags, index 0 is reused and 1 and 2 are added.
                    if (getSectionCount() > secIdx) {
                        section = getSection(secIdx);
                    } else {
                        section = addSection();
                    }
                    ret = section;
                    XMLTag tag2 = XMLTag.getValueOf(xmlLocalName);
                    if (tag2 != null) {
                        ParserUtils.readWidthHeight(section, tag2, atts);
                        section.setSecIdx(secIdx);
                    }
                } catch (Exception ex) {
                    // undefined NullPointerException in
                    // ParserUtils.readWidthHeight
                }
                break;
            default:
                // readSectionProps for Sectionproperties
                readSectionProps(val, atts);
                break;
        }
        // For property tags ret stays null, so no sub parser is used.
        return ret;
    }

    /**
     * Clears the currentSectionId from the parser data when the <code>Area</code> was read.
     */
    @Override
    public void parseEndElement(XMLTag tag, String xmlLocalName, Map<String, Object> parserData) throws FatalParserException {
        XMLTag tag2 = XMLTag.getValueOf(xmlLocalName);
        if (tag2 == XMLTag.Area) {
            // Removing the counter makes the next Area start again at section 0.
            parserData.remove("currentSectionId" + renderer.id);
        }
    }

    /**
     * This parser does not collect any data.
     */
    @Override
    public void parseText(String content, Map<String, Object> parserData) {
        // nothing to do
    }

    /**
     * Defines all enumerations that are allowed in in Areas.
     *
     */
    protected enum AttributeTag {
        DefaultAttribute,
        AreaProperties,
        /**
         * Section XMLELement.
         */
        Section,
        PropertyFormula,
        SectionProperties,
        Element,
        DrillDown,
        Suppress,
        KeepTogether,
        PrintAtBottomOfPage,
        NewPageBefore,
        NewPageAfter,
        ResetPageNumberAfter,
        SuppressEmptySection,
        UnderlayFollowingSection,
        HoldMinimalPagefooterFree,
        BackgroundColor,
        /**
         * Is used as fallback if the name is not defined.
         */
        Unknown;

        private static HashMap<String, AttributeTag> map;

        static {
            map = new HashMap<String, AttributeTag>();
            map.put("DefaultAttribute", DefaultAttribute);
            map.put("AreaProperties", AreaProperties);
            map.put("Section", Section);
            map.put("PropertyFormula", PropertyFormula);
            map.put("SectionProperties", SectionProperties);
            map.put("Element", Element);
            map.put("DrillDown", DrillDown);
            map.put("Suppress", Suppress);
            map.put("KeepTogether", KeepTogether);
            map.put("PrintAtBottomOfPage", PrintAtBottomOfPage);
            map.put("NewPageBefore", NewPageBefore);
            map.put("NewPageAfter", NewPageAfter);
            map.put("ResetPageNumberAfter", ResetPageNumberAfter);
            map.put("SuppressEmptySection", SuppressEmptySection);
            map.put("UnderlayFollowingSection", UnderlayFollowingSection);
            map.put("HoldMinimalPagefooterFree", HoldMinimalPagefooterFree);
            map.put("BackgroundColor", BackgroundColor);
        }

        protected static AttributeTag getValueOf(String name) {
            AttributeTag at = map.get(name);
            if (at != null) {
                return at;
            }
            // Never returns null: a name without a mapping yields Unknown.
            return Unknown;
        }
    }

    /**
     * Prints the properties of this <code>Area</code> in the XML format of Version 2, if there are any.
     *
     * @param out the writer to print to
     * @param indent this level
     */
    void printAreaPropertiesXML2(PrintWriter out, int indent) {
        String tmps = BaseUtils.getIndent(indent);
        indent++;
        // Area properties
        StringBuilder areaPropXML = new StringBuilder();
        // Properties are written to a buffer first, so the AreaProperties wrapper is printed only
        // when there is content.
        this.printPropertiesXML2(areaPropXML, indent);

        // print the Area properties, if there are some
        if (areaPropXML.length() > 0) {
            out.print(tmps + "<" + "AreaProperties" + ">\n");
            out.print(areaPropXML.toString());
            out.print(tmps + "<" + "/" + "AreaProperties" + ">\n");
        }
    }

    /**
     * Prints <code>Section</code> and all containing <code>Element</code> object into a file in a XML from, this is valid for the XML of Version 2.<br>
     *
     * @param out the writer to print to
     * @param indent this level
     */
    void saveXML2(PrintWriter out, int indent) {
        String tmps = BaseUtils.getIndent(indent);
        out.print(tmps + "<" + "Area" + CoderXML.printParameter("type", getTypeAsString()) + ">\n");

        // print all Area properties
        printAreaPropertiesXML2(out, indent + 1);
        // print sections
        for (int i = 0; i < sections.length; i++) {
            sections[i].saveXML2(out, indent + 1);
        }
        out.print(tmps + "<" + "/" + "Area" + ">\n");
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReportComponent#getSubComponents()
     */
    @Override
    public List<Section> getSubComponents() {
        // The list is fixed-size and backed by the current array; set writes through, while add
        // and remove are unsupported. A null array throws NullPointerException.
        return Arrays.asList(sections);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReportComponent#getPropertyFormulas()
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> list = super.getPropertyFormulas();
        // we remove the background color formula because it is a hidden
        // formula for an Area
        FormulaField backColorFormula = super.getBackColorFormula();
        if (backColorFormula != null) {
            list.remove(backColorFormula);
        }
        return list;
    }

}
