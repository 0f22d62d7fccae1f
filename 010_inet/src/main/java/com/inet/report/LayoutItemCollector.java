package com.inet.report;

import com.inet.report.layout.LayoutBlock;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LineFitter;
import com.inet.report.layout.ParagraphIndent;

import java.util.ArrayList;

/**
 * Helper class to intercept layout and get LayoutItems directly instead of lines.
 */
public final class LayoutItemCollector extends LineFitter
{

    private final ArrayList items = new ArrayList();

    /**
     * @return the layout items
     */
    public final ArrayList getItems()
    {
        return items;
    }

    /**
     * @param block LayoutBlock to pass on
     * @return always returns true
     */
    @Override
    public final boolean tryFit( LayoutBlock block ) throws LayoutException
    {
        // Every block is accepted and only collected, so the original fitter never breaks lines
        // here.
        items.add( block );
        return true;
    }

    /**
     * Reset the intern storage, to get new Line
     */
    public final void reset()
    {
        items.clear();
    }

    /**
     * Flushes the layout blocks, which were collected here, into another linefitter. The first
     * block is marked with the hyphenated flag, the last is marked with keep together. All blocks are
     * passed to the linefitter with tryFit().
     *
     * @param output the final linefitter
     * @throws LayoutException
     */
    public final void flushTo( LineFitter output ) throws LayoutException
    {
        boolean hyphenated = true;
        boolean forceBreak = true;
        ParagraphIndent lastFormat = null;

        // Example with three blocks of the same format: hyphenated is true, false, false;
        // forceBreak is true, false, false; keepTogether is false, false, true. The items stay
        // collected afterwards until reset is called.
        for( int i = 0; i < items.size(); i++ )
        {
            LayoutBlock layout = (LayoutBlock)items.get( i );
            // Formats are compared by reference. Each change of format forces a break again.
            if( lastFormat != layout.getFormat() )
            {
                forceBreak = true;
                lastFormat = layout.getFormat();
            }
            layout.setHyphenated( hyphenated );
            layout.setForceBreak( forceBreak );
            hyphenated = false;
            forceBreak = false;

            layout.setKeepTogether( i == items.size() - 1 ); //keep together
            output.tryFit( (LayoutBlock)items.get( i ) );
        }
    }

}
