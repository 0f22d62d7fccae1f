package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A Report Field-part from which the contents are shown in a given
 * paragraph.
 */
public class FieldPart extends AbstractValueElement {

    private static final long serialVersionUID = 6031485721122637030L;
    // direct reference to parent paragraph:
    Paragraph parentParagraph;

    /**
     * Call super constructor and set paragraph
     */
    FieldPart(Paragraph parentParagraph, ReportRenderer report) {
        // Type code 60. The section is taken from the paragraph, so the paragraph must be
        // non-null.
        super(60, report, parentParagraph.section);
        this.inParagraph = true;
        this.parentParagraph = parentParagraph;
    }

    /**
     * Return the paragraph that contains this field
     */
    public Paragraph getParentParagraph() {
        return parentParagraph;
    }

    /**
     * Overridden version that also prints this fieldparts index
     *
     * @see com.inet.report.Element#paramString()
     */
    @Override
    public String paramString() {
        return super.paramString() + "\n@ index " + String.valueOf(indexOf()) + //$NON-NLS-1$
                " of "//$NON-NLS-1$
                + parentParagraph.paramString();
    }

    /**
     * @return index number of this fieldpart in the containing parents list of
     *         fieldparts (-1 if not contained in any)
     */
    @Override
    public int indexOf() {
        // Matching is by identity, so an equal but distinct part is not found.
        if (parentParagraph == null) {
            return -1;
        }
        if (parentParagraph.parts == null) {
            return -1;
        }
        for (int i = 0; i < parentParagraph.parts.length; i++) {
            if (parentParagraph.parts[i] == this) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes this field part as XML.
     *
     * @see com.inet.report.Element#writeXml(java.io.PrintWriter, int)
     */
    @Override
    void writeXml(PrintWriter pc, int nSpaces) {
        final String spaces = BaseUtils.getSpaces(nSpaces);

        pc.print(spaces + '<' + "Element" + XmlWriter.attribute("type", getTypeAsString()) + ">\n");

        writeCommonProperties(pc, nSpaces + 1);
        writeProperties(pc, nSpaces + 1);

        if (parentField != null) {
            StringBuffer reference = new StringBuffer();
            XmlWriter.appendFieldReference(reference, nSpaces + 1, parentField, "field");
            pc.print(reference);
        }

        pc.print(spaces + '<' + "/" + "Element" + ">\n");
    }

    /**
     * This is overridden to reset the reference counters for all fields used in
     * the element.
     */
    @Override
    public void resetReferences() {
        super.resetReferences();
        // Counts the field with weight 2, the same weight FieldElement uses.
        report.getFields().addReference(getField(), 2);
    }

    /**
     * @see com.inet.report.Element#parseElement(com.inet.report.parser.ReportElementType,
     *      java.lang.String, org.xml.sax.Attributes, java.util.Map)
     */
    @Override
    public NodeParser parseElement(ReportElementType parentType, String qName, Attributes attributes,
            Map<String, Object> parserContext) throws FatalParserException {
        ReportElementType type = ReportElementType.fromName(qName);
        String value = "";
        switch (type) {
        case Reference:
            setField(Fields.parseReference(attributes, report));
            // Inside a property group, a reference without a value attribute stops here. Every
            // group is then passed to the base class, and its result is discarded.
            if (parentType != null) {
                value = attributes.getValue("value");
                if (value == null) {
                    return null;
                }
                switch (parentType) {
                case NumberProperties: // -> FieldPart
                case DateProperties: // -> FieldPart
                case TimeProperties: // -> FieldPart
                case DateTimeProperties: // -> FieldPart
                case FontProperties: // -> FieldPart
                case CommonProperties: // -> FieldPart
                case BorderProperties: // -> FieldPart
                case HyperlinkProperties: // -> FieldPart
                case BooleanProperties: // -> FieldPart
                default:
                    super.parseElement(parentType, qName, attributes, parserContext);
                    break;
                }

            }
            return null;
        default:
            return super.parseElement(parentType, qName, attributes, parserContext);
        }
    }

    /**
     * @see com.inet.report.Element#parseEndElement(com.inet.report.parser.ReportElementType,
     *      java.lang.String, java.util.Map)
     */
    @Override
    public void parseEndElement(ReportElementType parentType, String qName, Map<String, Object> parserContext)
            throws FatalParserException {
        // no field reference found, use a placeholder field
        if (parentField == null) {
            // Guarantees a non-null field after parsing, even if the XML holds no reference.
            parentField = new Fields.EmptyField();
        }
        super.parseEndElement(parentType, qName, parserContext);
    }
}
