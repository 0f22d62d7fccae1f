package com.inet.report;

import java.io.PrintWriter;

/**
 * This class represents a basic field part, namely one that is embedded within
 * other text elements.&nbsp; Unlike FieldElement, a FieldPart is not a
 * self-contained unit.&nbsp;Field parts are defined within rich-text
 * TextElements.
 */
public class FieldPart extends AbstractValueElement {

    /**
     * Creates a field part that is a part of the paragraph that parentParagraph
     * describes.
     *
     * @param parentParagraph The paragraph that this field part belongs to.
     * @param r The report engine for this report
     */
    FieldPart(Paragraph parentParagraph, ReportContext r) {
        // 60 is the element type code. The section is taken from the parent paragraph, so
        // parentParagraph must not be null when this constructor runs.
        super(60, r, parentParagraph.section);
        this.parentParagraph = parentParagraph;
    }

    /**
     * In the text element hierarchy, this type of field part can only be a part
     * of an existing paragraph. This method returns the parent paragraph for
     * the current.
     *
     * @return The paragraph that this field part is a component of
     */
    public Paragraph getParentParagraph() {
        return parentParagraph;
    }

    /**
     * Returns a parameter string representing the state of this field object.
     * The returned string is used for debugging purposes.
     *
     * @return The parameter string representing the state of this object
     */
    @Override
    public String paramString() {
        // The text is built from indexOf(), so it shows -1 when this part is not registered in its
        // paragraph.
        return new StringBuffer().append(super.paramString()).append("\n@ index ")
                .append(String.valueOf(indexOf())).append(" of ").append(parentParagraph.paramString())
                .toString();
    }

    /**
     * Returns the index of the current field within the array of embedded
     * fields in the paragraph.<br>
     * Returns -1, if the field is not registered at the parent paragraph field
     * array.
     *
     * @return the index or -1.
     */
    public int indexOf() {
        if (parentParagraph == null) {
            return -1;
        }
        if (parentParagraph.fieldParts == null) {
            return -1;
        }
        // Parts are matched by identity rather than equals, so an equal but different part is
        // never reported at this index.
        for (int i = 0; i < parentParagraph.fieldParts.length; i++) {
            if (parentParagraph.fieldParts[i] == this) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the XML representation for this element to the given stream.
     */
    @Override
    final void writeElement(PrintWriter outStream, int intend) {
        // Unlike FieldElement, this writes only font and format details, and the field is always
        // written as a reference, never inline.
        String s = XmlWriter.indent(intend);
        ++intend;
        outStream.println(new StringBuffer().append(s).append("<")
                      .append("Element")
                      .append(XmlWriter.attribute("type", getTypeAsString()))
                      .append(">")
                      .toString());
        writeFontXml(outStream, intend);
        writeFormatXml(outStream, intend);
        if (field != null) {
            StringBuffer sbBuff = new StringBuffer();
            XmlWriter.appendFieldReference(sbBuff, intend, field, "field");
            outStream.print(sbBuff);
        }
        outStream.println(new StringBuffer().append(s).append("<").append("/").append("Element").append(">").toString());
    }

    /**
     * @see com.inet.report.Element#resetReferences()
     */
    @Override
    public void resetReferences() {
        super.resetReferences();
        try {
            // As in FieldElement, a failure here is logged so that resetting references can
            // continue.
            getEngine().getFields().resetReferences(getField(), 2);
        } catch (ReportException e) {
            ReportViewerSupport.logException(e);
        }
    }
    /**
     * The paragraph this field part belongs to.
     */
    Paragraph parentParagraph;

}
