/*
 * Represents one run of text inside a Paragraph, storing its text in the inherited label field. It
 * takes its section from the paragraph and keeps that paragraph as parent. Its index is found by
 * scanning the parent's parts array by identity, and that index appears in paramString.
 * writeElement outputs font properties and the label as CDATA inside an Element tag.
 */
package com.inet.report;

import java.io.PrintWriter;

public class TextPart extends AbstractFontElement
{

    Paragraph parent;

    TextPart(Paragraph paragraph, ReportContext reportcontext)
    {
        super(59, reportcontext);
        section = paragraph.section;
        parent = paragraph;
    }

    public Paragraph getParentParagraph()
    {
        return parent;
    }

    public String getText()
    {
        return label;
    }

    public void setText(String s)
    {
        label = s;
    }

    public String paramString()
    {
        return (new StringBuffer()).append("Element").append(engine.getMessages().getMsg("ofType", getTypeAsString())).append("\n@ index ").append(String.valueOf(indexOf())).append(" of ").append(parent.paramString()).append("\nText: \"").append(label).append("\"").toString();
    }

    public int indexOf()
    {
        if(parent == null)
            return -1;
        if(parent.parts == null)
            return -1;
        int i = 0;
        do
        {
            if(i >= parent.parts.length)
                break;
            // Uses identity, not equals, so only this exact object matches; it returns -1 when it
            // is not among the parent's parts.
            if(parent.parts[i] == this)
                return i;
            i++;
        } while(true);
        return -1;
    }

    final void writeElement(PrintWriter printwriter, int i)
    {
        String s = XmlUtil.indent(i);
        i++;
        printwriter.println((new StringBuffer()).append(s).append("<").append("Element").append(XmlUtil.attributeXml("type", getTypeAsString())).append(">").toString());
        writeFontProperties(printwriter, i);
        // A null text is left out, so only the font properties are written between the tags.
        if(label != null)
            printwriter.println((new StringBuffer()).append(s).append(XmlUtil.cdataString(label)).toString());
        printwriter.println((new StringBuffer()).append(s).append("<").append("/").append("Element").append(">").toString());
    }
}
