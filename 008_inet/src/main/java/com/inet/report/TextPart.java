/*
 * Represents one run of text inside a Paragraph (element type 59), keeping its string in
 * textContent and a link back to the owning paragraph. It can report its position in that
 * paragraph and write itself as an Element XML node with its font properties and text. It also
 * builds up text handed to it by the XML parser.
 */
package com.inet.report;

import java.io.PrintWriter;
import java.util.Map;

public class TextPart extends AbstractFontElement {
    Paragraph paragraph;

    /**
     * Leaves the paragraph, context and report context null.
     */
    TextPart() {
        super(59, null);
    }

    TextPart(Paragraph p, ReportContext2 reportContext) {
        super(59, reportContext);
        this.context = p.context;
        this.paragraph = p;
    }

    public Paragraph getParentParagraph() {
        return this.paragraph;
    }

    public String getText() {
        return this.textContent;
    }

    public void setText(String text) {
        this.textContent = text;
    }

    @Override
    public String paramString() {
        return "Element type: " + getTypeAsString() + "\n@ index " + indexOf() + " of " + this.paragraph.paramString() + "\nText: \"" + this.textContent + "\"";
    }

    @Override
    public int indexOf() {
        if (this.paragraph == null) {
            return -1;
        }
        if (this.paragraph.elements == null) {
            return -1;
        }
        int i = 0;
        while (i < this.paragraph.elements.length) {
            if (this.paragraph.elements[i] != this) {
                i++;
            } else {
                return i;
            }
        }
        return -1;
    }

    @Override
    void writeXml(PrintWriter w, int indent) {
        String indentStr = BaseUtils.getIndent(indent);
        indent++;
        w.print(indentStr + "<" + "Element" + XmlWriter.attribute("type", getTypeAsString()) + ">\n");
        writeFontProperties(w, indent);
        if (this.textContent != null) {
            w.print(indentStr + XmlWriter.escape(this.textContent) + "\n");
        }
        w.print(indentStr + "<" + "/" + "Element" + ">\n");
    }

    @Override
    void writeXmlFormatted(PrintWriter w, int indent) {
        String indentStr = BaseUtils.getIndent(indent);
        indent++;
        w.print(indentStr + "<" + "Element" + XmlWriter.attribute("type", getTypeAsString()) + ">\n");
        writeFontPropertiesFormatted(w, indent);
        if (this.textContent != null) {
            // Carriage returns are removed from the stored text itself, not just from the output,
            // and the text is indented two spaces deeper than the tag.
            this.textContent = this.textContent.replaceAll("\r", "");
            w.print(indentStr + " " + " " + XmlWriter.escapeFormatted(this.textContent) + "\n");
        }
        w.print(indentStr + "<" + "/" + "Element" + ">\n");
    }

    @Override
    public void parseText(String text, Map parserValues) {
        String tempText = getText();
        if (tempText == null) {
            tempText = "";
        }
        setText(tempText.concat(text));
    }
}
