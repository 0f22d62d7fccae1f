/*
 * Expands the runs of a java.text.Bidi analysis into one embedding level byte per character of the
 * text, so callers can read the level of any index directly; odd levels are right-to-left.
 */
package com.inet.shared.bidi;

import java.text.Bidi;

/**
 * Calculates Levels of a String (mainly for arabic language)
 */
public class BidiLevelsCalculator {

    public static byte[] getLevels( String text, int defaultDirection ) {
        Bidi bidi = new Bidi( text, defaultDirection );
        byte[] levels = new byte[bidi.getLength()];

        int previousRunStart = 0;

        int runCount = bidi.getRunCount();
        for( int currentRunIndex = 0; currentRunIndex < runCount; currentRunIndex++ ) {

            // Runs are contiguous and ordered, so each run starts at the previous run's limit and
            // the first starts at 0.
            int currentRunStart = previousRunStart;
            int currentRunEnd = bidi.getRunLimit( currentRunIndex );

            int currentRunLevel = bidi.getRunLevel( currentRunIndex );

            while( currentRunStart < currentRunEnd ) {
                levels[currentRunStart++] = (byte)currentRunLevel;
            }

            previousRunStart = currentRunEnd;
        }
        return levels;
    }
}
