/*
 * Models a text report element (element type 35) made of an ordered array of Paragraph objects,
 * plus text rotation and glyph orientation values that a FormulaField can each override.
 * Paragraphs are added, inserted and removed by rebuilding the array one slot larger or smaller.
 * Reference bookkeeping is passed down through setReferences and resetReferences to every
 * paragraph. XML output writes the element's property groups and then each paragraph; XML input
 * routes property groups through the Text$1 ordinal table either to the superclass or to
 * TextMetrics.
 */
package com.inet.report;

import com.inet.report.list.TypedValueMap;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

public class Text extends Element implements TextProperties, ReferenceHolder, HyperlinkProperties {
    Paragraph[] paragraphs;
    private int glyphOrientation = 0;
    private int textRotation;
    private FormulaField glyphOrientationFormula = null;
    private FormulaField textRotationFormula = null;

    Text(ReportContext2 reportContext, Section section) {
        super(35, reportContext, section);
    }

    public Paragraph addParagraph() {
        return insertParagraph(getParagraphCount());
    }

    /**
     * The new paragraph shares this element's context and starts with no font elements. When there
     * are no paragraphs yet, index is ignored and a one-slot array is made. Otherwise, for 3
     * paragraphs and index 1, slot 0 is copied, slots 1-2 move to 2-3 and the new paragraph lands
     * in slot 1.
     */
    public Paragraph insertParagraph(int index) {
        Paragraph newp = new Paragraph(this);
        newp.context = this.context;
        newp.elements = new AbstractFontElement[0];
        if (this.paragraphs == null || this.paragraphs.length < 1) {
            this.paragraphs = new Paragraph[1];
            this.paragraphs[0] = newp;
        } else {
            Paragraph[] newa = new Paragraph[this.paragraphs.length + 1];
            System.arraycopy(this.paragraphs, 0, newa, 0, index);
            System.arraycopy(this.paragraphs, index, newa, index + 1, (newa.length - index) - 1);
            newa[index] = newp;
            this.paragraphs = newa;
        }
        return newp;
    }

    public Paragraph getParagraph(int index) {
        return this.paragraphs[index];
    }

    public int getParagraphCount() {
        if (this.paragraphs == null) {
            return 0;
        }
        return this.paragraphs.length;
    }

    /**
     * The removed paragraph releases its references before the array is rebuilt. Example: 3
     * paragraphs and index 0 give a 2-slot array holding the old slots 1 and 2. A null or empty
     * array throws IndexOutOfBoundsException.
     */
    public void removeParagraph(int index) {
        if (this.paragraphs == null || this.paragraphs.length <= 0) {
            throw new IndexOutOfBoundsException("remove Paragraph with Index " + index + " from " + getParagraphCount() + "is impossible");
        }
        this.paragraphs[index].resetReferences();
        Paragraph[] newa = new Paragraph[this.paragraphs.length - 1];
        System.arraycopy(this.paragraphs, 0, newa, 0, index);
        System.arraycopy(this.paragraphs, index + 1, newa, index, newa.length - index);
        this.paragraphs = newa;
    }

    public void removeAllParagraphs() {
        // The array is cleared between the two calls, so the old paragraphs release their
        // references and only this element's own references are registered again.
        resetReferences();
        this.paragraphs = new Paragraph[0];
        setReferences();
    }

    @Override
    void writeXml(PrintWriter w, int indent) throws ReportException {
        String indentStr = BaseUtils.getIndent(indent);
        indent++;
        // The count attribute carries the paragraph count, or 0 when the array is null.
        w.print(indentStr + "<" + "Element" + XmlWriter.attribute("type", "Text") + XmlWriter.attribute("count", this.paragraphs == null ? XmlWriter.valueOf(0) : XmlWriter.valueOf(this.paragraphs.length)) + xmlAttributes() + ">\n");
        writeCommonProperties(w, indent, PROPERTY_FLAGS);
        writeBorderProperties(w, indent, PROPERTY_FLAGS);
        writeHyperlinkProperties(w, indent);
        TextMetrics.writeTextProperties(this, w, indent);
        // Unlike writeXmlFormatted, this writer also emits the element's own text content,
        // escaped, before the paragraphs.
        if (this.textContent != null) {
            w.print(indentStr + XmlWriter.escape(this.textContent) + "\n");
        }
        if (this.paragraphs != null) {
            for (int i = 0; i < this.paragraphs.length; i++) {
                this.paragraphs[i].writeXml(w, indent);
            }
        }
        w.print(indentStr + "<" + "/" + "Element" + ">\n");
    }

    @Override
    void appendTo(StringBuffer buf, int indent, TypedValueMap evalMap) {
    }

    @Override
    void applyFormula(FormulaField field) {
        // Property id 1009 sets the text rotation formula and 1110 the glyph orientation formula;
        // Element handles every other id.
        switch (field.propertyId) {
            case 1009:
                setTextRotationFormula(field);
                return;
            case 1110:
                setGlyphOrientationFormula(field);
                return;
            default:
                super.applyFormula(field);
                return;
        }
    }

    @Override
    public void setReferences() {
        super.setReferences();
        if (this.paragraphs != null && this.paragraphs.length > 0) {
            for (int i = 0; i < this.paragraphs.length; i++) {
                this.paragraphs[i].setReferences();
            }
        }
    }

    @Override
    public void resetReferences() {
        super.resetReferences();
        if (this.paragraphs != null && this.paragraphs.length > 0) {
            for (int i = 0; i < this.paragraphs.length; i++) {
                this.paragraphs[i].resetReferences();
            }
        }
    }

    public int getGlyphOrientation() {
        return this.glyphOrientation;
    }

    public void setGlyphOrientation(int glyphOrientation) {
        // The value is passed to TextMetrics.checkGlyphOrientation against the report context
        // before it is stored.
        TextMetrics.checkGlyphOrientation(this.reportContext, glyphOrientation);
        this.glyphOrientation = glyphOrientation;
    }

    public void setGlyphOrientationFormula(FormulaField field) {
        this.glyphOrientationFormula = field;
    }

    public FormulaField getGlyphOrientationFormula() {
        return this.glyphOrientationFormula;
    }

    @Override
    public void setTextRotation(int rotation) {
        // The rotation is passed to TextMetrics.checkTextRotation before it is stored.
        TextMetrics.checkTextRotation(this.reportContext, rotation);
        this.textRotation = rotation;
    }

    @Override
    public int getTextRotation() {
        return this.textRotation;
    }

    public FormulaField getTextRotationFormula() {
        return this.textRotationFormula;
    }

    public void setTextRotationFormula(FormulaField field) {
        this.textRotationFormula = field;
    }

    @Override
    public void setHorAlign(int horizontalAlignment) {
        // Alignment is not stored on the Text itself; it is pushed to each paragraph, so with no
        // paragraphs the call has no effect.
        if (this.paragraphs != null) {
            for (int i = 0; i < this.paragraphs.length; i++) {
                this.paragraphs[i].setHorAlign(horizontalAlignment);
            }
        }
    }

    @Override
    public int getHorAlign() {
        // Returns the alignment shared by all paragraphs, or 0 when there are none or they differ;
        // for example, alignments 2, 2, 3 give 0.
        if (this.paragraphs == null || this.paragraphs.length == 0) {
            return 0;
        }
        int comp = this.paragraphs[0].getHorAlign();
        for (int i = 1; i < this.paragraphs.length; i++) {
            if (this.paragraphs[i].getHorAlign() != comp) {
                return 0;
            }
        }
        return comp;
    }

    @Override
    public NodeParser parseElement(ReportElement element, String name, Attributes attributes, Map parserValues) throws ElementParseException {
        if (element != null) {
            // Text$1 maps the common, border and hyperlink property groups to 1-3, which the
            // superclass parses, and text properties to 4. Every other ordinal maps to 0 and falls
            // through.
            switch (Text$1.elementOrdinals[element.ordinal()]) {
                case 1:
                case 2:
                case 3:
                    return super.parseElement(element, name, attributes, parserValues);
                case 4:
                    // Within text properties, a property formula is still parsed by Element;
                    // TextMetrics reads any other name, and no child parser is returned.
                    if (name.equals(ReportElement.PropertyFormula.name())) {
                        return super.parseElement(element, name, attributes, parserValues);
                    }
                    TextMetrics.parseTextProperty(this, name, attributes);
                    return null;
            }
        }
        // A null or unmatched element goes to the superclass only when the name is the Element
        // tag; otherwise it is ignored.
        if (ReportElement.fromName(name) == ReportElement.Element) {
            return super.parseElement(element, name, attributes, parserValues);
        }
        return null;
    }

    @Override
    public void parseText(String text, Map parserValues) {
    }

    @Override
    void writeXmlFormatted(PrintWriter w, int indent) throws ReportException {
        String indentStr = BaseUtils.getIndent(indent);
        indent++;
        w.print(indentStr + "<" + "Element" + XmlWriter.attribute("type", "Text") + XmlWriter.attribute("count", this.paragraphs == null ? XmlWriter.valueOf(0) : XmlWriter.valueOf(this.paragraphs.length)) + xmlAttributes() + ">\n");
        writeCommonPropertiesFormatted(w, indent, PROPERTY_FLAGS);
        writeBorderPropertiesFormatted(w, indent, PROPERTY_FLAGS);
        writeHyperlinkPropertiesFormatted(w, indent);
        TextMetrics.writeTextPropertiesFormatted(this, w, indent);
        if (this.paragraphs != null) {
            for (int i = 0; i < this.paragraphs.length; i++) {
                this.paragraphs[i].writeXmlFormatted(w, indent);
            }
        }
        w.print(indentStr + "<" + "/" + "Element" + ">\n");
    }

    /**
     * Calls normalize with the same flag on each paragraph, in order.
     */
    void normalizeParagraphs(boolean accessibility) {
        int len = getParagraphCount();
        for (int i = 0; i < len; i++) {
            getParagraph(i).normalize(accessibility);
        }
    }

    ReportContext2 getReportContext() {
        return this.reportContext;
    }
}
