/*
 * Models a text element as an ordered array of Paragraph objects, each created with this text as
 * its owner and this text's section. Inserting or removing a paragraph replaces the array with a
 * copy one slot longer or shorter. The reference methods pass on to every paragraph after the base
 * element's own work, and the horizontal alignment is set on and read from all paragraphs
 * together. writeElement outputs the element's own properties, then each paragraph at one deeper
 * indent, inside an Element tag.
 */
package com.inet.report;

import com.inet.report.list.AttributeList;

import java.io.PrintWriter;

public class Text extends Element
implements TextProperties, ReferenceHolder
{

    /**
     * Null until the first insert or removeAllParagraphs, and getParagraphCount reports 0 for
     * null.
     */
    Paragraph paragraphs[];
    private int glyphOrientation;
    private int textRotation;

    Text(ReportContext reportcontext, Section section1)
    {
        super(35, reportcontext, section1);
        glyphOrientation = 0;
    }

    public Paragraph addParagraph()
    {
        return insertParagraph(getParagraphCount());
    }

    public Paragraph insertParagraph(int i)
    {
        Paragraph paragraph = new Paragraph(this);
        paragraph.section = section;
        paragraph.parts = new AbstractFontElement[0];
        // When there are no paragraphs yet the index is not used and the new paragraph becomes the
        // only entry.
        if(paragraphs == null || paragraphs.length < 1)
        {
            paragraphs = new Paragraph[1];
            paragraphs[0] = paragraph;
        }
        else
        {
            // For length 3 and i = 1, the new array has length 4, paragraphs[0] stays at 0,
            // paragraphs[1..2] move to 2..3, and the new paragraph goes to slot 1; i must lie
            // between 0 and the current length.
            Paragraph aparagraph[] = new Paragraph[paragraphs.length + 1];
            System.arraycopy(paragraphs, 0, aparagraph, 0, i);
            System.arraycopy(paragraphs, i, aparagraph, i + 1, aparagraph.length - i - 1);
            aparagraph[i] = paragraph;
            paragraphs = aparagraph;
        }
        return paragraph;
    }

    public Paragraph getParagraph(int i)
    {
        return paragraphs[i];
    }

    public int getParagraphCount()
    {
        if(paragraphs == null)
            return 0;
        else
            return paragraphs.length;
    }

    public void removeParagraph(int i)
    {
        if(paragraphs != null && paragraphs.length > 0)
        {
            // The removed paragraph's references are reset before it leaves the array.
            paragraphs[i].resetReferences();
            Paragraph aparagraph[] = new Paragraph[paragraphs.length - 1];
            System.arraycopy(paragraphs, 0, aparagraph, 0, i);
            // For length 3 and i = 1, the new array has length 2, paragraphs[0] is kept and
            // paragraphs[2] moves to slot 1.
            System.arraycopy(paragraphs, i + 1, aparagraph, i, aparagraph.length - i);
            paragraphs = aparagraph;
        }
        else
        {
            throw new IndexOutOfBoundsException((new StringBuffer()).append("remove Paragraph with Index ").append(i).append(" from ").append(getParagraphCount()).append("is impossible").toString());
        }
    }

    public void removeAllParagraphs()
    {
        // Resetting first clears the old paragraphs' references while they are still in the array;
        // the later setReferences sees an empty array and only restores the element's own
        // references.
        resetReferences();
        paragraphs = new Paragraph[0];
        setReferences();
    }

    // writes this element with its properties and paragraphs as XML
    final void writeElement(PrintWriter printwriter, int i)
    throws ReportException
    {
        String s = XmlUtil.indent(i);
        i++;
        // The count attribute states how many paragraphs follow, 0 when the array is null.
        printwriter.println((new StringBuffer()).append(s).append("<").append("Element").append(XmlUtil.attributeXml("type", "Text")).append(XmlUtil.attributeXml("count", paragraphs == null ? XmlUtil.intToString(0) : XmlUtil.intToString(paragraphs.length))).append(getPositionAttributes()).append(">").toString());
        writeCommonProperties(printwriter, i, Element.defaultProperties);
        writeBorderProperties(printwriter, i, Element.defaultProperties);
        writeHyperlinkProperties(printwriter, i);
        CellUtil.writeTextProperties(this, printwriter, i);
        if(label != null)
            printwriter.println((new StringBuffer()).append(s).append(XmlUtil.cdataString(label)).toString());
        if(paragraphs != null)
        {
            for(int j = 0; j < paragraphs.length; j++)
                paragraphs[j].writeElement(printwriter, i);

        }
        printwriter.println((new StringBuffer()).append(s).append("<").append("/").append("Element").append(">").toString());
    }

    final void appendCommonProperties(StringBuffer stringbuffer, int i, AttributeList attributelist)
    {
    }

    public void setReferences()
    {
        super.setReferences();
        if(paragraphs != null && paragraphs.length > 0)
        {
            for(int i = 0; i < paragraphs.length; i++)
                paragraphs[i].setReferences();

        }
    }

    public void resetReferences()
    {
        super.resetReferences();
        if(paragraphs != null && paragraphs.length > 0)
        {
            for(int i = 0; i < paragraphs.length; i++)
                paragraphs[i].resetReferences();

        }
    }

    public int getGlyphOrientation()
    {
        return glyphOrientation;
    }

    public void setGlyphOrientation(int i)
    {
        // The value is stored only after the check against the engine returns; if the check
        // throws, the old orientation stays.
        CellUtil.checkGlyphOrientation(engine, i);
        glyphOrientation = i;
    }

    public void setTextRotation(int i)
    {
        CellUtil.checkTextRotation(engine, i);
        textRotation = i;
    }

    public int getTextRotation()
    {
        return textRotation;
    }

    public void setHorAlign(int i)
    {
        if(paragraphs != null)
        {
            // Alignment is kept only in the paragraphs, so with no paragraphs this call has no
            // effect and getHorAlign returns 0.
            for(int j = 0; j < paragraphs.length; j++)
                paragraphs[j].setHorAlign(i);

        }
    }

    // returns the common alignment of all paragraphs, or 0 if they differ or there are none
    public int getHorAlign()
    {
        if(paragraphs == null || paragraphs.length == 0)
            return 0;
        int i = paragraphs[0].getHorAlign();
        for(int j = 1; j < paragraphs.length; j++)
            if(paragraphs[j].getHorAlign() != i)
                return 0;

        return i;
    }
}
