package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.list.IntPropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ParserXML2;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.RFWriter;
import com.inet.report.parser.XMLTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This is the subreport element, which contains the reference to some other report, which is located in some other renderer,
 * to display it in this renderer.
 */
public class Subreport extends AbstractFontElement implements SubreportProperties, TextProperties, ReferenceHolder, BorderProperties {

    private static final long serialVersionUID = 5651273162968888994L;

    RendererBase mainReport;
    RendererBase subReport; // the subreport renderer

    FormulaField onDemLab; // on demand hyperlink

    FormulaField onDemTabLab; // on demand tab label

    int rptId; // id of subreport

    boolean onDemand; // on demand

    private boolean suppressIfBlank; // suppress the subreport if it is blank

    SubreportLink[] links; // The conditions

    transient int currentPage;

    private int glyphOrientation = 0; // The direction of the text in this subreport.

    private int textRotation; // Rotation of text in this subreport.

    private FormulaField glyphOrientationFormula;

    private FormulaField textRotationFormula;

    private final static IntPropertyMap defaultAttributesSubReport = new IntPropertyMap();
    static {
        // The general defaults are copied first, and the subreport-specific entries below then
        // override them.
        defaultAttributesSubReport.put(defaultAttributes);
        defaultAttributesSubReport.put(1004, Boolean.TRUE);
        defaultAttributesSubReport.put(1069, Integer.valueOf(1));
        defaultAttributesSubReport.put(1070, Integer.valueOf(1));
        defaultAttributesSubReport.put(1071, Integer.valueOf(1));
        defaultAttributesSubReport.put(1072, Integer.valueOf(1));
    }

    transient boolean sfIsPatched;

    private int state = 0;

    static final String KEY_COPY_SUB_ID = "KEY_COPY_SUB_ID";

    /**
     * Create a new subreport
     *
     * @param parent the parent renderer
     * @param parentS the section
     * @param addDefaultBorders if true, the subreport can grow and gets single line borders
     */
    Subreport(RendererBase parent, Section parentS, boolean addDefaultBorders) {
        // 39 is passed to the superclass as this element's type.
        super(39, parent, parentS);
        if (addDefaultBorders) {
            // Default borders also make the element able to grow, and all four sides get line
            // style 1.
            canGrow = true;
            leftLineStyle = 1;
            rightLineStyle = 1;
            topLineStyle = 1;
            bottomLineStyle = 1;
        }
        mainReport = parent;
    }

    /**
     * See # ReportElement#copy()#.
     */
    @Override
    public Object copy() throws ReportException {
        try {
            // The flag makes the next printPropertiesXML2 call write the Id tag with a "copy"
            // attribute; the finally block clears it again even when saving fails.
            state = 1;
            ByteArrayOutputStream oStr = new ByteArrayOutputStream();
            OutputStreamWriter owr = new OutputStreamWriter(oStr, "UTF8");
            PrintWriter wr = new PrintWriter(owr);
            saveXML2(wr, 0);
            wr.flush();
            // save the subreport engine to a temporary file
            Engine engine = getEngine();
            // The subreport engine is written to a temporary file under its renderer id, which
            // parseSubreport later reads when the copied XML is loaded.
            RFWriter.saveSubTmpFile(engine, engine.renderer.id);
            // The copy is the UTF-8 encoded XML of this element, not an object of this class.
            return oStr.toByteArray();
        } catch (IOException e) {
            throw new ReportIOException(e);
        } finally {
            state = 0;
        }
    }

    /**
     * Get engine from subreport.
     *
     * @return engine
     */
    @Override
    public Engine getEngine() {
        // The renderer is found lazily by matching rptId against the main report's subreports and
        // then cached; if no id matches, null is returned and callers such as parseText or copy()
        // will fail.
        if (subReport == null) {
            for (int i = 0; i < mainReport.subReports.size(); i++) {
                RendererBase sub = mainReport.subReports.get(i);
                if (sub.id == rptId) {
                    subReport = sub;
                }
            }
        }
        if (subReport == null) {
            return null;
        }
        return subReport.getEngine();
    }

    /**
     * Neue Verbindung zwischen Report und Subreport setzen.
     *
     * @param mainField The field in the main report.
     * @param subField The field in the sub report.
     * @return The subreport link.
     * @throws ReportException Wenn das Feld nicht im Hauptreport enthalten ist.
     */
    public SubreportLink addSubreportLink(Field mainField, Field subField) throws ReportException {
        return addSubreportLink(mainField, subField, true);
    }

    /**
     * Neue Verbindung zwischen Report und Subreport setzen.
     *
     * @param mainField The field in the main report.
     * @param subField The field in the sub report.
     * @param equal Wird zusammen mit dem Hauptfeld an den Link übergeben.
     * @return The subreport link.
     * @throws ReportException Wenn das Feld nicht im Hauptreport enthalten ist.
     */
    public SubreportLink addSubreportLink(Field mainField, Field subField, boolean equal) throws ReportException {
        SubreportLink link = new SubreportLink(this);
        link.setMainField(mainField, equal);
        link.setSubField(subField);
        addSubreportLink(link);
        return link;
    }

    /**
     * The array grows by one on every add; a null or empty array is replaced by a one-element
     * array.
     */
    private void addSubreportLink(SubreportLink link) {
        if (links != null && links.length != 0) {
            SubreportLink[] newLinks = new SubreportLink[ links.length + 1 ];
            System.arraycopy(links, 0, newLinks, 0, links.length);
            newLinks[ links.length ] = link;
            links = newLinks;
        } else {
            links = new SubreportLink[ 1 ];
            links[ 0 ] = link;
        }
    }

    /**
     * Entfernt einen Subreport-Link mit dem angegeben Index.
     *
     * @param index der Index des Subreportlinks, der entfernt werden soll.
     */
    public void removeSubreportLink(int index) {
        // Out-of-range indexes are ignored; links must not be null here, so calling this before
        // any link has been added throws.
        if (index < 0 || index >= links.length) {
            return;
        }

        SubreportLink previous = links[index];
        // remove the references of this link
        previous.resetReferences();
        previous.setPromptField(null);

        SubreportLink[] newLinks = new SubreportLink[ this.links.length - 1 ];
        System.arraycopy(links, 0, newLinks, 0, index);
        // Shifts the tail left by one; with 3 links and index 1, newLinks.length is 2 and one
        // element is copied from position 2 to position 1.
        System.arraycopy(links, index + 1, newLinks, index, newLinks.length - index);
        links = newLinks;
    }

    /**
     * @param index the index of the link
     * @return the sub report link
     */
    public SubreportLink getSubreportLink(int index) {
        // No range check; an invalid index, or a null links array, throws.
        return links[ index ];
    }

    /**
     * @return the count of links between this sub report and the main report
     */
    public int getSubreportLinkCount() {
        return links == null ? 0 : links.length;
    }

    /**
     * Saves the links
     *
     * @param wr xml writer
     * @param pos position
     */
    private void printLinksXML2(PrintWriter wr, int pos) {
        if (links != null && links.length > 0) {
            String indent = BaseUtils.getIndent(pos);
            pos++;
            wr.print(indent + "<" + "SubreportLinks" + ">\n");
            for (int i = 0; i < links.length; i++) {
                links[ i ].saveXML2(wr, pos);
            }
            wr.print(indent + "<" + "/" + "SubreportLinks" + ">\n");
        }
    }

    /**
     * See # SubreportProperties#setOnDemand(boolean)#.
     */
    @Override
    public void setOnDemand(boolean onDemand) {
        this.onDemand = onDemand;
    }

    /**
     * See # SubreportProperties#isOnDemand()#.
     */
    @Override
    public boolean isOnDemand() {
        return onDemand;
    }

    /**
     * See # SubreportProperties#setOnDemandLinkLabel(String)#.
     */
    @Override
    public void setOnDemandLinkLabel(String s) {
        if (onDemLab == null) {
            // The field name includes rptId so that each subreport gets its own label formula in
            // the main report.
            onDemLab = mainReport.getFields().addFormulaField("on demand link label" + rptId, s, 3);
            onDemLab = setPropertyFormulaType(onDemLab, 1200, "on demand link label");
        } else {
            // The value type is saved and restored so that setFormula cannot change the type
            // assigned when the label was created.
            int temp = onDemLab.valueType;
            onDemLab.setFormula(s);
            onDemLab.valueType = temp;
        }
    }

    /**
     * See # SubreportProperties#setOnDemandLinkLabel(FormulaField)#.
     */
    @Override
    public void setOnDemandLinkLabel(FormulaField f) {
        // The old formula's references are released before the new formula takes its place.
        FormulaField.resetOldFormulaReferences(onDemLab);
        onDemLab = setPropertyFormulaType(f, 1200, "on demand link label");
    }

    /**
     * See # SubreportProperties#getOnDemandLinkLabel()#.
     */
    @Override
    public FormulaField getOnDemandLinkLabel() {
        return onDemLab;
    }

    /**
     * See # SubreportProperties#setOnDemandTabLabel(String)#.
     */
    @Override
    public void setOnDemandTabLabel(String s) {
        if (onDemTabLab == null) {
            onDemTabLab = mainReport.getFields().addFormulaField("on demand tab label" + rptId, s, 3);
            onDemTabLab = setPropertyFormulaType(onDemTabLab, 1084, "on demand tab label");
        } else {
            int temp = onDemTabLab.valueType;
            onDemTabLab.setFormula(s);
            onDemTabLab.valueType = temp;
        }
    }

    /**
     * See # SubreportProperties#setOnDemandTabLabel(FormulaField)#.
     */
    @Override
    public void setOnDemandTabLabel(FormulaField f) {
        FormulaField.resetOldFormulaReferences(onDemTabLab);
        onDemTabLab = setPropertyFormulaType(f, 1084, "on demand tab label");
    }

    /**
     * See # SubreportProperties#getOnDemandTabLabel()#.
     */
    @Override
    public FormulaField getOnDemandTabLabel() {
        return onDemTabLab;
    }

    /**
     * Trägt die Subreport-Symbole in das Symbolset ein.
     *
     * @param tokens das Symboleset.
     */
    static void symbols(StringIntMap tokens) {
        tokens.put("subreportField", 4127);
        tokens.put("subreportFieldType", 41271);
    }

    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> f = super.getPropertyFormulas();
        // The labels are added even when they are null, so callers may receive null entries.
        f.add(getOnDemandLinkLabel());
        f.add(getOnDemandTabLabel());
        return f;
    }

    /**
     * See # Element#printPropertiesXML2(PrintWriter, int)#.
     */
    void printPropertiesXML2(PrintWriter wr, int pos) {

        String indent = BaseUtils.getIndent(pos);
        pos++;
        StringBuilder buf = new StringBuilder();

        if (state == 1) {
            // State is reset here so that only the first properties block written during copy()
            // carries the copy attribute.
            state = 0;
            // The identity hash of the engine becomes the copy key; it must match the id passed to
            // RFWriter.saveSubTmpFile in copy(), because parseSubreport hands this number to
            // RFWriter.getTmpFile to find the temporary file.
            int copy = System.identityHashCode(getEngine());
            buf.append(indent + "<");
            buf.append(Tags.Id.name());
            CoderXML.printParameter(buf, "value", String.valueOf(rptId));
            CoderXML.printParameter(buf, "copy", String.valueOf(copy));
            buf.append("/>\n");
        } else {
            CoderXML.printAttributeXML2(buf, pos, Tags.Id.name(), CoderXML.printInteger(rptId));
        }

        // The OnDemand tag is written only when the value differs from the default stored under
        // 1083.
        if (!defaultAttributesSubReport.checkBoolean(1083, onDemand)) {
            CoderXML.printAttributeXML2(buf, pos, Tags.OnDemand.name(), CoderXML.printBoolean(onDemand));
        }

        if (onDemLab != null) {
            onDemLab.savePropertyFormulaXML2(buf, pos, "on demand link label");
        }

        if (onDemTabLab != null) {
            onDemTabLab.savePropertyFormulaXML2(buf, pos, "on demand tab label");
        }

        if (suppressIfBlank) {
            CoderXML.printAttributeXML2(buf, pos, Tags.SuppressIfBlank.name(), CoderXML.printBoolean(suppressIfBlank));
        }

        // The SubreportProperties block is written only when at least one property produced
        // output.
        if (buf.length() > 0) {
            wr.print(indent + "<" + "SubreportProperties" + ">\n");
            wr.print(buf.toString());
            wr.print(indent + "<" + "/" + "SubreportProperties" + ">\n");
        }

    }

    /**
     * Load attributes from the parser.
     *
     * @param att The attribute
     * @param val The value
     */
    void readSubreportProps(int att, String val) {
        switch (att) {
        case 1083:
            // Any value other than "true", ignoring case, gives false.
            onDemand = Boolean.valueOf(val);
            break;
        case 1085:
            // A value that is not a number throws NumberFormatException.
            rptId = Integer.parseInt(val);
            break;
        }
    }

    /**
     * Writes the subreport element to the XML stream.
     *
     * @param wr The writer
     * @param pos The hierarchical position
     */
    @Override
    void saveXML2(PrintWriter wr, int pos) {
        String indent = BaseUtils.getIndent(pos);
        pos++;

        // The write order below fixes the order of child blocks in the saved XML.
        wr.print(
            indent + "<" + "Element" + CoderXML.printParameter("type", getTypeAsString())
            + printSizeAndPosition()
            + ">\n");
        printCommonPropertiesXML2(wr, pos, defaultAttributesSubReport);
        printBorderPropertiesXML2(wr, pos, defaultAttributesSubReport);
        printPropertiesXML2(wr, pos);
        printLinksXML2(wr, pos);
        printFontPropertiesXML2(wr, pos);
        TextPropertiesUtils.printTextPropertiesXML2(this, wr, pos);

        // The text is written as character data; on load, parseText makes it the title of the
        // subreport engine.
        if (text != null) {
            wr.print(indent + CoderXML.printTextData(text) + "\n");
        }

        wr.print(indent + "<" + "/" + "Element" + ">\n");
    }

    /**
     * Setzt die Eigenschaft, zu der das FormulaField gehört.
     *
     * @param ff The field formula
     */
    @Override
    void setPropertyFormulaNew(FormulaField ff) {
        // Property types handled here are routed to their own setters; all others go to the
        // superclass.
        switch (ff.propertyType) {
        case 1200:
            setOnDemandLinkLabel(ff);
            break;
        case 1084:
            setOnDemandTabLabel(ff);
            break;
        case 1110:
            setGlyphOrientationFormula(ff);
            break;
        case 1009:
            setTextRotationFormula(ff);
            break;
        default:
            super.setPropertyFormulaNew(ff);
            break;
        }
    }

    /**
     * Set the reference of all formulas of this report element.
     */
    @Override
    public final void setReferences() {
        super.setReferences();
        if (links != null) {
            for (int i = 0; i < links.length; i++) {
                links[ i ].setReferences();
            }
        }
    }

    /**
     * Set the reference of all formulas to null.
     */
    @Override
    public final void resetReferences() {
        super.resetReferences();
        if (links != null) {
            for (int i = 0; i < links.length; i++) {
                links[ i ].resetReferences();
            }
        }
    }


    /**
     * The direction of the text in this subreport.
     *
     * @return the glyph orientation
     */
    @Override
    public int getGlyphOrientation() {
        return glyphOrientation;
    }

    /**
     * Set the direction of the text in this subreport.
     *
     * @param glyphOrientation the glyph orientation
     */
    @Override
    public void setGlyphOrientation(int glyphOrientation) {
        TextPropertiesUtils.checkGlyphOrientation(glyphOrientation);
        this.glyphOrientation = glyphOrientation;
    }

    @Override
    public void setGlyphOrientationFormula(FormulaField f) {
        FormulaField.resetOldFormulaReferences(glyphOrientationFormula);
        glyphOrientationFormula = setPropertyFormulaType(f, 1110, "glyph orientation");
    }

    @Override
    public FormulaField getGlyphOrientationFormula() {
        return glyphOrientationFormula;
    }

    /**
     * See # TextProperties#setTextRotation(int)#.
     */
    @Override
    public void setTextRotation(int textRotation) {
        TextPropertiesUtils.checkTextRotation(textRotation);
        this.textRotation = textRotation;
    }

    /**
     * See # TextProperties#getTextRotation()#.
     */
    @Override
    public int getTextRotation() {
        return textRotation;
    }

    /**
     * See # TextProperties#getTextRotationFormula()#.
     */
    @Override
    public FormulaField getTextRotationFormula() {
        return textRotationFormula;
    }

    /**
     * See # TextProperties#setTextRotationFormula(FormulaField)#.
     */
    @Override
    public void setTextRotationFormula(FormulaField f) {
        FormulaField.resetOldFormulaReferences(textRotationFormula);
        textRotationFormula = setPropertyFormulaType(f, 1009, "text rotation");
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSuppressIfBlank() {
        return suppressIfBlank;
    }

    /** {@inheritDoc} */
    @Override
    public void setSuppressIfBlank(boolean b) {
        suppressIfBlank = b;
    }

    /**
     * Tags for saving as XML.
     */
    static enum Tags {
        Id, OnDemand, PropertyFormula, SuppressIfBlank
    }

    /**
     * Parsen der XML-Datei.
     *
     * @see ReportComponent#parseElement(XMLTag, String, Attributes, Map)
     */
    @Override
    public NodeParser parseElement(XMLTag xmlParent, String name, Attributes attrs, Map<String, Object> context) throws FatalParserException {
        NodeParser parser = null;
        if (xmlParent != null) {
            switch (xmlParent) {
            case SubreportProperties:
                return parseSubreport(xmlParent, name, attrs, context);

            case FontProperties:
            case HyperlinkProperties:
            case BorderProperties:
            case CommonProperties:
                parser = super.parseElement(xmlParent, name, attrs, context);
                break;

            // Text properties need no parser; they fall through to the attribute reading below.
            case TextProperties:
                break;

            case SubreportLinks:
                if (XMLTag.SubreportLink.name().equals(name)) {
                    parser = new SubreportLink(this);
                    // Each parsed link is appended at once, so links keep the order in which they
                    // appear in the file.
                    addSubreportLink((SubreportLink) parser);
                }
                return parser;
            default: // do nothing
                return parser;
            }
            // property formulas and text properties
            if (name.equals(XMLTag.PropertyFormula.name())) {
                parser = super.parseElement(xmlParent, name, attrs, context);
            } else {
                TextPropertiesUtils.readTextProperties(this, name, attrs);
            }
        }
        return parser;
    }

    /**
     * Sets the text data as the title of the subreport engine.
     */
    @Override
    public void parseText(String text, Map<String, Object> context) {
        try {
            getEngine().setReportTitle(text);
        } catch (ReportException e) {
            BaseUtils.printStackTrace(e);
        }
    }

    @Override
    public void parseEndElement(XMLTag xmlParent, String name, Map<String, Object> context) throws FatalParserException {
        // all attributes are already handled
    }

    /**
     * Behandelt die Subreport Eigenschaften.
     * 
     * @param xmlParent the parent tag
     * @param name the tag name
     * @param attrs the attributes
     * @param context the parser context
     * @return ob und wie weiter geparst werden soll.
     * @throws FatalParserException if the subreport could not be read
     */
    private NodeParser parseSubreport(XMLTag xmlParent, String name, Attributes attrs, Map<String, Object> context) throws FatalParserException {
        Tags tag = null;
        try {
            // Tag names that are not part of Tags are skipped by returning null rather than
            // failing the parse.
            tag = Tags.valueOf(name);
        } catch (Exception e) {
            return null;
        }
        NodeParser parser = null;
        switch (tag) {
        case Id:
            String idattr = attrs.getValue("value");
            try {
                int id = Integer.valueOf(idattr).intValue();
                Engine sub = getEngine();
                // the copy attribute is written by copy()
                String copy = attrs.getValue("copy");
                // A copy attribute is present only in XML written by copy(); the subreport is then
                // read from the temporary file and rptId and the renderer id are left unchanged.
                if (copy != null) {
                    // use the physical file to read the temporary data of the
                    // engine to copy
                    URL toFile = RFWriter.getTmpFile(Integer.parseInt(copy))
                        .toURI().toURL();
                    RFReader rfReader = new RFReader(toFile);

                    rfReader.initSummaryInfo(sub.getSummaryInfo(), id);
                    sub.setMetaProperties(rfReader.readMetaProperties(id));

                    byte[] content = rfReader.getContent(id);
                    ParserXML2 parserXML2 = ParserXML2.getInstance();
                    // The reader and the copied id are put into the shared parser map, so that
                    // nested parsing of the copied report can reach them.
                    parserXML2.getParserMap().put("KEY_RF_READER",
                        rfReader);
                    parserXML2.getParserMap().put(KEY_COPY_SUB_ID, new Integer(id));
                    parserXML2.parse(sub, XMLTag.Report, content);
                } else {
                    // For a normal load the renderer id and rptId are both set from the file, so
                    // that getEngine can later find this renderer by id.
                    sub.renderer.id = id;
                    rptId = id;

                    // A normal load expects the enclosing parser to have put an RFReader into the
                    // context under "KEY_RF_READER".
                    RFReader rfReader = (RFReader) context
                        .get("KEY_RF_READER");
                    rfReader.initSummaryInfo(sub.getSummaryInfo(), id);
                    sub.setMetaProperties(rfReader.readMetaProperties(id));
                    byte[] content = rfReader.getContent(id);
                    // The context is copied so that the nested report parse cannot change the
                    // parent's map.
                    Map<String, Object> newContext = new HashMap<String, Object>(context);
                    ParserXML2 parserXML2 = new ParserXML2(newContext);
                    parserXML2.parse(sub, XMLTag.Report, content);
                }
            } catch (ReportException e) {
                throw new FatalParserException(name, attrs, e.getMessage(),
                    e.messageId);
            } catch (IOException e) {
                throw new FatalParserException(name, attrs, e.getMessage(), 0);
            }
            break;
        case OnDemand:
            onDemand = Boolean.parseBoolean(attrs.getValue("value"));
            break;
        case PropertyFormula:
            // Null is passed as context here, unlike the other calls to super.parseElement in this
            // class.
            FormulaField f = (FormulaField) super.parseElement(xmlParent, name, attrs, null);
            if (f != null) {
                String propertyType = attrs.getValue("propertyType");
                // Property types other than the two labels are returned as parser without being
                // assigned in this method.
                if ("on demand link label".equals(propertyType)) {
                    setOnDemandLinkLabel(f);
                } else if ("on demand tab label".equals(propertyType)) {
                    setOnDemandTabLabel(f);
                }
                parser = f;
            }

            break;
        case SuppressIfBlank:
            suppressIfBlank = Boolean.parseBoolean(attrs.getValue("value"));
            break;
        }
        return parser;
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // Returns null instead of an empty list, so callers must handle null.
        return null;
    }
}
