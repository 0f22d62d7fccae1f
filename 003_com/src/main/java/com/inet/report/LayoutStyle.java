package com.inet.report;

import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LineAcceptor;
import com.inet.report.layout.ParagraphIndent;
import com.inet.report.layout.TextLine;

import java.util.ArrayList;

/**
 * Class holds a list of text lines and makes it possible to flush them to another acceptor.
 *
 * @see TextLine
 */
public final class LayoutStyle extends LineAcceptor {

    private static final long serialVersionUID = -9222854596863092286L;

    /**
     * Holds TextLine objects only, because flushTo casts every entry.
     */
    private final ArrayList items = new ArrayList();

    /**
     * Returns internal list of the text lines.
     *
     * @return internal list of the text lines
     */
    public final ArrayList getItems() {
        // Returns the live list, not a copy, so changes to it affect later flushes.
        return items;
    }

    /**
     * Accept a text line to the internal list.
     */
    @Override
    public final boolean accept( TextLine line ) throws LayoutException {
        items.add( line );
        return true; // never stopped
    }

    /**
     * Reset the stream.
     */
    public final void reset() {
        items.clear();
    }

    /**
     * Flush the stream.
     *
     * @param acceptor the acceptor
     * @throws LayoutException
     */
    public final void flushTo( LineAcceptor acceptor ) throws LayoutException {

        // Only the very first line is suppressed. The first line of each paragraph is marked,
        // found by a change in the identity of its ParagraphIndent. Only the last line is flagged
        // overflowing. The list is not cleared afterwards.
        boolean firstLine = true;
        boolean firstLineVisible = true;

        ParagraphIndent currentParagraph = null;

        for( int i = 0; i < items.size(); i++ ) {

            TextLine line = (TextLine)items.get( i );

            if( currentParagraph != (line).getParagraph() ) {
                firstLineVisible = true;
                currentParagraph = (line).getParagraph();
            }
            line.setSuppressed( firstLine );
            // the first line of each paragraph is marked
            line.setMarked( firstLineVisible );
            firstLine = false;
            firstLineVisible = false;

            line.setOverflowing( (i == items.size() - 1) );
            acceptor.accept( (TextLine)items.get( i ) );
        }
    }
}
