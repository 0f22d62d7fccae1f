package com.inet.report;

import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LineLayout;
import com.inet.report.layout.TextChunk;

import java.util.ArrayList;

/**
 * Writes the text chunks of lines to the report context.
 *
 */
public class ContentLayoutVisitor extends LayoutVisitor
{

    @Override
    void init(Element element, ReportContext2 printWriter)
    {
        this.context = printWriter;
    }

    /**
     * Writes all text chunks of the line.
     *
     * @param line the line
     * @return always true
     */
    @Override
    public boolean processChildren(LineLayout line) throws LayoutException
    {
        // Only TextChunk elements are written; other layout elements in the line are ignored. The
        // index is incremented inside the loop body.
        ArrayList elems = line.getElements();
        for (int i = 0, size = elems.size(); size > i;)
        {
            LayoutElement e = (LayoutElement)elems.get(i++);
            if (e instanceof TextChunk)
            {
                // The -1, -1, 0 arguments are passed unchanged to writeElement for every chunk.
                context.writeElement(e, -1, -1, 0);
            }
        }
        return true;
    }


}
