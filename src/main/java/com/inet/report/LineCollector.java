package com.inet.report;

import com.inet.report.layout.EvaluatedParagraphProperties;
import com.inet.report.layout.LineLayoutPageFullException;
import com.inet.report.layout.LineOfFormattedChunks;
import com.inet.report.layout.LineProcessor;

import java.util.ArrayList;

/**
 * Line processor that collects all lines so they can be passed on to another processor later.
 */
public final class LineCollector extends LineProcessor
{

    private static final long serialVersionUID = -9222854596863092286L;

    /**
     * Holds LineOfFormattedChunks instances in the order they were received; reset() clears it so
     * the collector can be reused.
     */
    private final ArrayList lines = new ArrayList();

    /**
     * @return the collected lines
     */
    public final ArrayList getLines()
    {
        return lines;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean processLine( LineOfFormattedChunks line ) throws LineLayoutPageFullException
    {
        lines.add( line );
        // Always accepts the line, so collecting never fills a page or stops layout.
        return true;
    }

    public final void reset()
    {
        lines.clear();
    }

    /**
     * Passes all collected lines to the given processor and marks the first, last and first-in-paragraph lines.
     * 
     * @param processor
     *            the processor which receives the lines
     * @throws LineLayoutPageFullException
     *             if the processor throws it
     */
    public final void processLines( LineProcessor processor ) throws LineLayoutPageFullException
    {
        EvaluatedParagraphProperties curPara = null;
        boolean first = true;
        boolean firstOfParagraph = true;

        for( int i = 0; i < lines.size(); i++ )
        {
            final LineOfFormattedChunks line = (LineOfFormattedChunks)lines.get( i );
            // Paragraphs are compared by reference, so a new properties object starts a new
            // paragraph even if its contents are equal.
            if( curPara != line.getParagraphProperties() )
            {
                firstOfParagraph = true;
                curPara = line.getParagraphProperties();
            }
            line.setIsFirstLine( first );
            line.setIsFirstLineInParagraph( firstOfParagraph );
            first = false;
            firstOfParagraph = false;
            // Only the last collected line is flagged as last. When the list is empty, the loop
            // does not run and nothing is passed on.
            line.setIsLastLine( i == lines.size() - 1 );
            // A LineLayoutPageFullException from the processor stops the loop, so the remaining
            // lines are neither flagged nor passed on.
            processor.processLine( (LineOfFormattedChunks)lines.get( i ) );
        }

    }
}
