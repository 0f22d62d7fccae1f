package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.list.StringIntMap;
import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportArchive;
import com.inet.report.parser.ReportElementType;
import com.inet.report.parser.ReportWriter;
import com.inet.report.parser.ReportXmlParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Subreport reporting element class.
 *
 */
@PublicApi
public class Subreport extends AbstractFontElement implements BorderProperties, SubreportProperties, TextProperties, ReferencingObject {

    /**
     * This variable gives access to the main report.
     */
    ReportContext2 mainReport;
    /**
     * The subreport which should be drawn in this field.
     */
    ReportContext2 subreportEngine;
    /**
     * Adds a label to the appropriate link to initiate the on demand viewing of
     * subreport
     */
    FormulaField onDemandLinkLabelFormula;
    /**
     * Adds a label to the on demand subreport tab
     */
    FormulaField onDemandTabLabelFormula;
    /**
     * The id of the subreport which should be drawn in this field.
     *
     * @serial
     */
    int subreportId;

    /**
     * true, subreport uses on demand-processing
     */
    boolean onDemand;

    /**
     * Indicates whether the output of this subreport will be suppressed if this
     * subreport produces only empty results.
     */
    private boolean suppressIfBlank;

    /**
     * The link between main report and sub reports
     *
     * @serial
     */
    SubreportLink[] subreportLinks;
    /**
     * Temporary index.
     */
    transient int transientIndex;
    /**
     * The glyph-orientation-vertical.
     *
     * @serial
     */
    private int glyphOrientation = 0;

    /**
     * Determines the text rotation.
     *
     * @serial
     */
    private int textRotation;

    /**
     * The formula field for the glyph-orientation property.
     *
     * @serial
     */
    private FormulaField glyphOrientationFormula;

    /**
     * The formula field for the text rotation property.
     *
     * @serial
     */
    private FormulaField textRotationFormula;

    /**
     * Default values for the properties. isDefault compares against them, so values equal to the
     * default are not written.
     */
    private static final PropertyMap propertyMap = new PropertyMap();
    static {
        propertyMap.put(baseProperties);
        propertyMap.put(1004, Boolean.TRUE);
        propertyMap.put(1069, new Integer(1));
        propertyMap.put(1070, new Integer(1));
        propertyMap.put(1071, new Integer(1));
        propertyMap.put(1072, new Integer(1));
    }

    transient boolean copyFlag;

    /** Copy state: 0 is the regular state, 1 while the subreport is copied. */
    private transient int copyState = 0;

    /**
     * Creates a subreport element.
     *
     * @param mainReport the main report
     * @param parentSection the section which contains this element
     * @param defaultProperties whether the default properties are set
     */
    Subreport(ReportContext2 mainReport, Section parentSection, boolean defaultProperties) {
        // 39 is passed as the element type to the superclass.
        super(39, mainReport, parentSection);
        // Only new elements get default borders. Elements created for parsing keep the values read
        // from the file.
        if (defaultProperties) {
            defaultEnabled = true;
            leftLineStyle = (short)1;
            rightLineStyle = (short)1;
            topLineStyle = (short)1;
            bottomLineStyle = (short)1;
        }
        this.mainReport = mainReport;
    }

    /**
     * Copies the subreport.
     */
    @Override
    public Object copy() throws ReportException {
        // Sets the copy marker first so writeSubreportProperties emits the copy attribute; the
        // finally block resets it even when writing fails, so a later save doesn't write a copy
        // reference by mistake.
        try {
            copyState = 1;
            // The content of this subreport is stored in a new byte array.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            UTF8StreamWriter stream = new UTF8StreamWriter(bos);
            PrintWriter writer = new PrintWriter(stream);
            writeElement(writer, 0);
            writer.flush();

            // The engine is looked up after the element has been written. storeCopy keeps the
            // subreport content under its reportId, and the paste side reads that content back by
            // the same id.
            Engine subEngine = getEngine();
            ReportWriter.storeCopy(subEngine, subEngine.controller.reportId);
            // The copy is the serialized XML of the element, not a Subreport instance. Callers
            // that paste it must parse these bytes again.
            return bos.toByteArray();
        } catch (IOException e) {
            throw new ReportIOException(e);
        } finally {
            copyState = 0;
        }
    }

    /**
     * Gets the engine of this subreport.
     *
     * @return the engine of the subreport.
     */
    @Override
    public Engine getEngine() {
        // The engine is resolved lazily, by matching subreportId against the main report's
        // subreports. The last match wins. Once found it is cached, so a later change of
        // subreportId does not re-resolve it.
        if (subreportEngine == null && mainReport.subreports != null) {
            for (int i = 0; i < mainReport.subreports.size(); i++) {
                ReportContext2 reportengine = (mainReport.subreports.get(i));
                if (reportengine.reportId == subreportId) {
                    subreportEngine = reportengine;
                }
            }
        }

        // Returns null when no subreport has a matching id or the list is missing. Callers like
        // copy() and parseText dereference the result without a check.
        if (subreportEngine == null) {
            return null;
        }

        return subreportEngine.getEngine();
    }

    /**
     * Defines a link between main report and sub report.
     *
     * @param mainRptField - is the Field of the main report.
     * @param subRptField - is the Field of the subreport.
     * @return the link between main report and sub report
     * @throws ReportException if setting the fields of the link fails.
     */
    public SubreportLink addSubreportLink(Field mainRptField, Field subRptField) throws ReportException {
        return addSubreportLink(mainRptField, subRptField, true);
    }

    /**
     * Defines a link between main report and sub report.
     *
     * @param mainRptField - is the Field of the main report.
     * @param subRptField - is the Field of the subreport.
     * @param promptUser - if true create (when needed) a set of prompted
     *            parameters. This is the default behavior.
     * @return the link between main report and sub report
     * @throws ReportException if setting the fields of the link fails.
     */
    public SubreportLink addSubreportLink(Field mainRptField, Field subRptField, boolean promptUser) throws ReportException {

        SubreportLink subreportLink = new SubreportLink(this);
        subreportLink.setMainField(mainRptField, promptUser);
        subreportLink.setSubField(subRptField);
        addLink(subreportLink);
        return subreportLink;
    }

    /**
     * Adds a SubreportLink to the array of links.
     *
     * @param link SubreportLink
     */
    private void addLink(SubreportLink link) {
        // The array grows by exactly one slot on every add, so its length always equals the link
        // count.
        if (subreportLinks == null || subreportLinks.length == 0) {
            subreportLinks = new SubreportLink[1];
            subreportLinks[0] = link;
        } else {
            SubreportLink[] newLinks = new SubreportLink[subreportLinks.length + 1];
            System.arraycopy(subreportLinks, 0, newLinks, 0, subreportLinks.length);
            newLinks[subreportLinks.length] = link;
            subreportLinks = newLinks;
        }
    }

    /**
     * Removes the specified subreport link from this subreport.
     *
     * @param idx The index of the subreport link to remove.
     */
    public void removeSubreportLink(int idx) {
        // An out-of-range index is ignored silently. With no links at all, subreportLinks may be
        // null, and this throws a NullPointerException.
        if (idx < 0 || idx >= subreportLinks.length) {
            return;
        }

        SubreportLink link = this.subreportLinks[idx];

        // The link's references and prompt field are released before the link is dropped, so the
        // main report holds no stale references to it.
        link.resetReferences();
        link.setPromptField(null);

        SubreportLink[] newLinks = new SubreportLink[this.subreportLinks.length - 1];
        System.arraycopy(subreportLinks, 0, newLinks, 0, idx);
        // Shifts the tail left by one. For example, length 3 and idx 1 copies element 0, then
        // element 2 into slot 1.
        System.arraycopy(subreportLinks, idx + 1, newLinks, idx, newLinks.length - idx);
        subreportLinks = newLinks;
    }

    /**
     * Gets the subreport link specified with the given index.
     *
     * @param idx the index.
     * @return the subreport link.
     */
    public SubreportLink getSubreportLink(int idx) {
        return subreportLinks[idx];
    }

    /**
     * The count of the subreport links to the main report.
     *
     * @return the count of the subreport links
     */
    public int getSubreportLinkCount() {
        return subreportLinks == null ? 0 : subreportLinks.length;
    }

    /**
     * Writes the subreport links.
     *
     * @param wout the writer for the output
     * @param currentIndent the current level of indention
     */
    private void writeSubreportLinks(PrintWriter wout, int currentIndent) {
        // subreportLinks stays null until a link is added; until then nothing is written.
        if (subreportLinks != null && subreportLinks.length > 0) {
            String iStr = BaseUtils.getIndent(currentIndent);
            currentIndent++;
            wout.print(iStr + "<SubreportLinks>\n");
            for (int i = 0; i < subreportLinks.length; i++) {
                subreportLinks[i].writeLink(wout, currentIndent);
            }
            wout.print(iStr + "</SubreportLinks>\n");
        }
    }

    /**
     * Marks the subreport as on demand subreport.
     */
    @Override
    public void setOnDemand(boolean onDemand) {
        this.onDemand = onDemand;
    }

    /**
     * @return true, subreport uses on demand-processing
     */
    @Override
    public boolean isOnDemand() {
        return onDemand;
    }

    /**
     * Adds a label to the appropriate link to initiate the on demand viewing of
     * subreport
     */
    @Override
    public void setOnDemandLinkLabel(String lab) {
        // The first call creates a formula field whose name ends in subreportId, so each
        // subreport's label field is unique. Later calls only replace the formula text.
        if (onDemandLinkLabelFormula == null) {
            FormulaField field = mainReport.getFields().addFormulaField("on demand link label" + subreportId, lab, 3);
            onDemandLinkLabelFormula = preparePropertyFormula(field, 1200, "on demand link label");
        } else {
            // setFormula may change valueType. The old type is restored so the label keeps its
            // original result type.
            int type = onDemandLinkLabelFormula.valueType;
            onDemandLinkLabelFormula.setFormula(lab);
            onDemandLinkLabelFormula.valueType = type;
        }
    }

    /**
     * Adds a label to the appropriate link to initiate the on demand viewing of
     * subreport
     */
    @Override
    public void setOnDemandLinkLabel(FormulaField lab) {
        // The old formula is detached before the new one is attached, so the property holds at
        // most one formula.
        FormulaField.detach(onDemandLinkLabelFormula);
        onDemandLinkLabelFormula = preparePropertyFormula(lab, 1200, "on demand link label");
    }

    /**
     * Returns the {@link FormulaField} used for the on demand link label.
     *
     * @return See above
     */
    @Override
    public FormulaField getOnDemandLinkLabel() {
        return onDemandLinkLabelFormula;
    }

    /**
     * Adds a label to the on demand subreport tab
     */
    @Override
    public void setOnDemandTabLabel(String lab) {
        // Works the same as the link label setter, but under property id 1084 and with its own
        // field name.
        if (onDemandTabLabelFormula == null) {
            FormulaField field = mainReport.getFields().addFormulaField("on demand tab label" + subreportId, lab, 3);
            onDemandTabLabelFormula = preparePropertyFormula(field, 1084, "on demand tab label");
        } else {
            int type = onDemandTabLabelFormula.valueType;
            onDemandTabLabelFormula.setFormula(lab);
            onDemandTabLabelFormula.valueType = type;
        }
    }

    /**
     * Adds a label to the on demand subreport tab
     */
    @Override
    public void setOnDemandTabLabel(FormulaField lab) {
        FormulaField.detach(onDemandTabLabelFormula);
        onDemandTabLabelFormula = preparePropertyFormula(lab, 1084, "on demand tab label");
    }

    /**
     * Returns the {@link FormulaField} used for the on demand tab label.
     *
     * @return See above
     */
    @Override
    public FormulaField getOnDemandTabLabel() {
        return onDemandTabLabelFormula;
    }

    /**
     * Registers the fields from this class in the given <code>StringIntMap</code>.
     *
     * @param map map to put in the values of this class
     */
    static void registerPropertyIds(StringIntMap map) {
        map.put("subreportField", 4127);
        map.put("subreportFieldType", 41271);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.inet.report.BaseElement#getPropertyFormulas()
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        // The label getters may return null, so the list can contain null entries when no label is
        // set.
        List<FormulaField> fields = super.getPropertyFormulas();
        fields.add(getOnDemandLinkLabel());
        fields.add(getOnDemandTabLabel());
        return fields;
    }

    /**
     * Writes all subreport properties into a <code>PrintWriter</code>.
     *
     * @param wout gets the subreport properties written
     * @param currentIndent determines the indentation of the node entries
     */
    void writeSubreportProperties(PrintWriter wout, int currentIndent) {
        String baseIndent = BaseUtils.getIndent(currentIndent);
        currentIndent++;
        StringBuilder attributes = new StringBuilder();

        // while copying, the subreport engine is referenced by its identity hash code
        if (copyState == 1) {
            // Clears the marker before anything else is written. Only the top-level Id node of
            // this one writeElement call carries the copy reference.
            copyState = 0;
            // The identity hash code of the engine is the key that storeCopy is given in copy().
            // On paste, parseSubreportProperty passes it to ReportWriter.getCopyFile to find the
            // stored content.
            int copyId = System.identityHashCode(getEngine());
            attributes.append(baseIndent + '<');
            attributes.append(SubreportAttribute.Id.name());
            AttributeWriter.appendAttribute(attributes, "value", String.valueOf(subreportId));
            // This inline node also writes the real subreport id. On paste, the id selects the sub
            // content inside the stored archive.
            AttributeWriter.appendAttribute(attributes, "copy", String.valueOf(copyId));
            attributes.append("/>\n");
        } else {
            AttributeWriter.appendValueNode(attributes, currentIndent, SubreportAttribute.Id.name(), AttributeWriter.formatInt(subreportId));
        }
        //don't write default value to buffer
        if (!propertyMap.isDefault(1083, onDemand)) {
            AttributeWriter.appendValueNode(attributes, currentIndent, SubreportAttribute.OnDemand.name(), AttributeWriter.formatBoolean(onDemand));
        }
        if (onDemandLinkLabelFormula != null) {
            onDemandLinkLabelFormula.appendPropertyFormula(attributes, currentIndent, "on demand link label");
        }
        if (onDemandTabLabelFormula != null) {
            onDemandTabLabelFormula.appendPropertyFormula(attributes, currentIndent, "on demand tab label");
        }
        // Only true is written. When parsing, a missing node leaves the false default in place.
        if (suppressIfBlank) {
            AttributeWriter.appendValueNode(attributes, currentIndent, SubreportAttribute.SuppressIfBlank.name(), AttributeWriter.formatBoolean(suppressIfBlank));
        }
        // The wrapper node is written only when it has content. Since the Id node is always added,
        // in practice it is always written.
        if (attributes.length() > 0) {
            wout.print(baseIndent + "<SubreportProperties>\n");
            wout.print(attributes.toString());
            wout.print(baseIndent + "</SubreportProperties>\n");
        }
    }

    /**
     * Sets the subreport property with the given value.
     *
     * @param type the type of the property.
     * @param value the value to set.
     */
    void setPropertyValue(int type, String value) {
        switch (type) {
            case 1085:
                // Integer.parseInt throws NumberFormatException for text that is not a number.
                // Unknown property types are ignored.
                subreportId = Integer.parseInt(value);
                break;
            case 1083:
                onDemand = Boolean.valueOf(value).booleanValue();
                break;
        }
    }

    /**
     * Write the attributes of the Subreport element to the report.
     *
     * @param wout gets the subreport properties written
     * @param currentIndent determines the indentation of the node entries
     */
    @Override
    void writeElement(PrintWriter wout, int currentIndent) {
        String iStr = BaseUtils.getIndent(currentIndent);
        currentIndent++;
        // The child order here must stay the order that parseElement accepts. The copy path in
        // writeSubreportProperties depends on being called from inside this method.
        wout.print(iStr + "<Element" + AttributeWriter.formatAttribute("type", getTypeAsString()) + getAdditionalAttributes() + ">\n");
        writeCommonProperties(wout, currentIndent, propertyMap);
        writeBorderProperties(wout, currentIndent, propertyMap);
        writeSubreportProperties(wout, currentIndent);
        writeSubreportLinks(wout, currentIndent);
        writeFontProperties(wout, currentIndent);
        TextPropertyHelper.writeTextProperties(this, wout, currentIndent);
        if (trailingText != null) {
            wout.print(iStr + AttributeWriter.escapeXml(trailingText) + "\n");
        }
        wout.print(iStr + "</Element>\n");
    }

    /**
     * Sets a given formula field to this object.
     *
     * @param field formula to set
     */
    @Override
    void applyFormulaField(FormulaField field) {
        // Property ids are routed to the matching typed setter, so formulas from the parser are
        // detached and prepared the same way as ones set through the API.
        switch (field.propertyId) {
            // Subreport properties
            case 1084:
                setOnDemandTabLabel(field);
                break;
            case 1200:
                setOnDemandLinkLabel(field);
                break;
            // Text properties
            case 1110:
                setGlyphOrientationFormula(field);
                break;
            case 1009:
                setTextRotationFormula(field);
                break;
            // Delegate all other fields.
            default:
                super.applyFormulaField(field);
                break;
        }
    }

    /**
     * Sets all references, including those of the subreport links.
     */
    @Override
    public final void setReferences() {
        super.setReferences();
        if (subreportLinks != null) {
            for (int i = 0; i < subreportLinks.length; i++) {
                subreportLinks[i].setReferences();
            }
        }
    }

    /**
     * Resets all references, including those of the subreport links.
     */
    @Override
    public final void resetReferences() {
        super.resetReferences();
        if (subreportLinks != null) {
            for (int i = 0; i < subreportLinks.length; i++) {
                subreportLinks[i].resetReferences();
            }
        }
    }

    /**
     * Returns the Glyph-orientation-vertical.
     * @return the glyph orientation
     */
    @Override
    public int getGlyphOrientation() {
        return glyphOrientation;
    }

    /**
     * Sets the Glyph-orientation-vertical.
     * @param glyphOrientation the glyph orientation
     */
    @Override
    public void setGlyphOrientation(int glyphOrientation) {
        TextPropertyHelper.checkGlyphOrientation(glyphOrientation);
        this.glyphOrientation = glyphOrientation;
    }

    /**
     * Sets the glyph-orientation-vertical formula.
     * @param formula the formula
     */
    @Override
    public void setGlyphOrientationFormula(FormulaField formula) {
        FormulaField.detach(glyphOrientationFormula);
        this.glyphOrientationFormula = preparePropertyFormula(formula, 1110, "glyph orientation");
    }

    /**
     * Returns the glyph-orientation-vertical formula.
     * @return the formula
     */
    @Override
    public FormulaField getGlyphOrientationFormula() {
        return this.glyphOrientationFormula;
    }

    /**
     * Sets the text rotation.
     * @param textRotation the text rotation
     */
    @Override
    public void setTextRotation(int textRotation) {
        TextPropertyHelper.checkTextRotation(textRotation);
        this.textRotation = textRotation;
    }

    /**
     * Returns the text rotation.
     * @return the text rotation
     */
    @Override
    public int getTextRotation() {
        return this.textRotation;
    }

    /**
     * Returns the text rotation formula.
     * @return the formula
     */
    @Override
    public FormulaField getTextRotationFormula() {
        return this.textRotationFormula;
    }

    /**
     * Sets the text rotation formula.
     * @param formula the formula
     */
    @Override
    public void setTextRotationFormula(FormulaField formula) {
        FormulaField.detach(this.textRotationFormula);
        this.textRotationFormula = this.preparePropertyFormula(formula, 1009, "text rotation");
    }

    /**
     * @return true when this subreport object should not be shown when the evaluation of this subreport object produces no records.
     */
    @Override
    public boolean isSuppressIfBlank() {
        return suppressIfBlank;
    }

    /**
     * Set if this subreport object should be suppressed when this subreport object produces no records.
     *
     * @param suppressIfBlank true if result should be suppressed
     */
    @Override
    public void setSuppressIfBlank(boolean suppressIfBlank) {
        this.suppressIfBlank = suppressIfBlank;
    }

    /**
     * AttribSet for subreport elements.
     */
    static enum SubreportAttribute {
        Id, OnDemand, PropertyFormula, SuppressIfBlank
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement(ReportElementType parentType, String elementName, Attributes attributes, Map<String, Object> parserMap) throws FatalParserException {

        NodeParser subparser = null;
        if (parentType != null) {
            switch (parentType) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                case FontProperties:
                    subparser = super.parseElement(parentType, elementName, attributes, parserMap);
                    break;
                case TextProperties: {
                    // A PropertyFormula inside TextProperties needs a child parser for its formula
                    // text. Other text properties are read straight from their attributes.
                    if (elementName.equals(ReportElementType.PropertyFormula.name())) {
                        subparser = super.parseElement(parentType, elementName, attributes, parserMap);
                    } else {
                        TextPropertyHelper.parseTextProperties(this, elementName, attributes);
                    }
                    break;
                }
                case SubreportProperties:
                    subparser = parseSubreportProperty(parentType, elementName, attributes, parserMap);
                    break;
                case SubreportLinks:
                    // The link is added before it parses its own content; the link fills in its
                    // fields as its child nodes arrive.
                    if (ReportElementType.SubreportLink.name().equals(elementName)) {
                        subparser = new SubreportLink(this);
                        addLink((SubreportLink)subparser);
                    }
                    break;
                default:
                    break;
            }
        }
        return subparser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText(String trailingText, Map<String, Object> parserMap) {
        // the text is used as the title of the subreport
        try {
            // The element's text content becomes the subreport title. A ReportException is only
            // logged, so parsing continues.
            this.getEngine().setReportTitle(trailingText);
        } catch (ReportException e) {
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement(ReportElementType parentType, String elementName, Map<String, Object> parserMap) throws FatalParserException {

    }

    /**
     * Parses a child element of a Subreport.
     *
     * @param parentType of the current node, e.g. SubreportProperties, SubreportLinks.
     * @param elementName name of the current node.
     * @param attributes attributes of the current node.
     * @param parserMap ParserMap passed on parsing begin
     * @return a NodeParser.
     * @throws FatalParserException if the subreport content cannot be read
     */
    private NodeParser parseSubreportProperty(final ReportElementType parentType, final String elementName, final Attributes attributes, Map<String, Object> parserMap)
            throws FatalParserException {
        SubreportAttribute attrib;
        try {
            // Unknown child names give an IllegalArgumentException and are skipped. Returning null
            // ignores the node instead of failing the whole parse.
            attrib = SubreportAttribute.valueOf(elementName);
        } catch (Exception e) {
            return null;
        }
        switch (attrib) {
            case Id:
                String value = attributes.getValue("value");
                try {
                    int oldSubId = Integer.valueOf(value);
                    Engine subEngine = getEngine();

                    // paste a copied subreport
                    String copyValue = attributes.getValue("copy");
                    // A copy attribute means the node came from copy(). The content is read from
                    // the stored copy file, not from the archive being parsed, and the engine's
                    // existing reportId is kept.
                    if (copyValue != null) {
                        File rfFile = ReportWriter.getCopyFile(Integer.parseInt(copyValue));

                        URL url = rfFile.toURI().toURL();
                        ReportArchive rf = new ReportArchive(url);
                        rf.readSubSummaryInfo(subEngine.getSummaryInfo(), oldSubId);
                        subEngine.setMetaProperties(rf.getSubMetaProperties(oldSubId));
                        byte[] content = rf.getSubContentXml(oldSubId);
                        ReportXmlParser parser = ReportXmlParser.createParser();
                        // The new parser gets the copy archive and the old sub id, so nested
                        // content is resolved against the copy file and not the current archive.
                        parser.getParameters().put("KEY_RF_READER", rf);
                        parser.getParameters().put("KEY_COPY_SUB_ID", new Integer(oldSubId));
                        parser.parse(subEngine, ReportElementType.Report, content);
                        // Returning null means no child parser handles this node; the subreport
                        // content has already been parsed in full.
                        return null;
                    } else {
                        // For a normal load, the engine and this element both take the id stored
                        // in the file, so that getEngine and later writes stay consistent with the
                        // archive.
                        subEngine.controller.reportId = oldSubId;
                        subreportId = oldSubId;

                        // Assumes the top-level parser put the archive under KEY_RF_READER. If it
                        // is missing, this throws a NullPointerException.
                        ReportArchive rf = (ReportArchive)parserMap.get("KEY_RF_READER");
                        rf.readSubSummaryInfo(subEngine.getSummaryInfo(), oldSubId);
                        subEngine.setMetaProperties(rf.getSubMetaProperties(oldSubId));
                        byte[] content = rf.getSubContentXml(oldSubId);
                        // The parameters are copied so the nested parse can add its own entries
                        // without changing the caller's parserMap.
                        HashMap<String, Object> parameters = new HashMap<String, Object>(parserMap);
                        new ReportXmlParser(parameters).parse(subEngine, ReportElementType.Report, content);
                    }
                } catch (ReportException e) {
                    throw new FatalParserException(elementName, attributes, e.getMessage(), e.getErrorCode());
                } catch (IOException e) {
                    throw new FatalParserException(elementName, attributes, e.getMessage(), 0);
                }
                break;
            case OnDemand:
                onDemand = Boolean.parseBoolean(attributes.getValue("value"));
                break;
            case PropertyFormula: {
                // A null parser map is passed on purpose. The formula is assigned here by
                // propertyType, not by the generic handling in the superclass.
                FormulaField field = (FormulaField)super.parseElement(parentType, elementName, attributes, null);
                if (field != null) {
                    String type = attributes.getValue("propertyType");
                    if ("on demand link label".equals(type)) {
                        setOnDemandLinkLabel(field);
                    } else if ("on demand tab label".equals(type)) {
                        setOnDemandTabLabel(field);
                    }
                    // The returned field becomes the node parser, so the formula text inside the
                    // node is read into it.
                    return field;
                }
                break;
            }
            case SuppressIfBlank:
                suppressIfBlank = Boolean.parseBoolean(attributes.getValue("value"));
                break;
        }
        return null;
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }
}
