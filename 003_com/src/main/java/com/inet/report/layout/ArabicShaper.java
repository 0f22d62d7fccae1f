package com.inet.report.layout;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;

/**
 * Helfer for arabic and hebrew shaping.
 */
public class ArabicShaper {

    private static final boolean useAlgorithm = true;

    private static final boolean useDigitsAsStarkType = false;

    public static final int ar_nothing = 0x0;

    public static final int ar_novowel = 0x1;

    public static final int ar_composedtashkeel = 0x4;

    public static final int ar_lig = 0x8;

    public static final int DIGITS_EN2AN = 0x0020;

    public static final int DIGITS_AN2EN = 0x0040;

    public static final int DIGITS_EN2AN_INIT_LR = 0x0060;

    public static final int DIGITS_EN2AN_INIT_AL = 0x0080;

    public static final int DIGITS_MASK = 0x00E0;

    public static final int DIGIT_TYPE_AN = 0x0000;

    public static final int DIGIT_TYPE_AN_EXTENDED = 0x0100;

    public static final int DIGIT_TYPE_MASK = 0x0100;

    /**
     * reverse the passed-in string
     * @param digits
     *            to append shaped digits
     * @return converted string
     */
    public static String shape( String text, StringBuffer digits) {
        // Null, empty text, and text without characters from 0x0590 to 0x06FF come back unchanged.
        if( (text == null) || (text.length() == 0) || !containsHebrewOrArabic( text ) ) {
            return text;
        }
        return shapeText( text, digits, true );
    }

    /**
     * Reversiert einen String, um arabischen Text anzuzeigen.
     * 
     * @param digits
     *            to append shaped digits
     */
    public static String shapeText( String text, StringBuffer digits, boolean bVisual ) {
        if( (text == null) || (text.length() == 0) || !containsHebrewOrArabic( text ) ) {
            return text;
        }

        BidiAlgorithm b = new BidiAlgorithm( text, (byte)-1 );
        byte[] fLevels = b.getLevels();

        // The runs are cut by character index, so exactly one level per character is required.
        if( fLevels.length != text.length() ) {
            throw new RuntimeException( "invalid level data" );
        }

        ObjectList bidiRuns = new ObjectList();

        // split in sequences with same level for reordering rules
        int start = 0;
        while( start < fLevels.length ) {
            // Splits the text into maximal runs of equal level. A run holding any character from
            // 0x0600 to 0x06FF becomes an RtlRun and is shaped below.
            boolean hasAr = isArabicChar( text.charAt( start ) );
            int fixLevel = fLevels[start];
            int limit = start + 1;
            while( (limit < fLevels.length) && (fLevels[limit] == fixLevel) ) {
                if( !hasAr ) {
                    hasAr = isArabicChar( text.charAt( limit ) );
                }
                limit++;
            }
            addRun( start, limit, fixLevel, hasAr, text, bidiRuns, bVisual );
            start = limit;
        }
        if( bidiRuns != null ) {
            for( int i = 0; i < bidiRuns.size(); i++ ) {
                Object r = bidiRuns.elementAt( i );
                if( r instanceof RtlRun ) {
                    if( bVisual ) {
                        ((RtlRun)r).shapeVisual( digits );
                    } else {
                        ((RtlRun)r).shapeLogical( digits );
                    }
                }
            }
        }
        int levMax = maxLevel( bidiRuns );

        // For each level from the highest down to 1, neighbouring runs at that level are joined
        // into the first, reversed when bVisual, and lowered by one so they join the next pass.
        // Null slots left by joining are skipped, so the runs around them count as neighbours.
        // Example: with run levels 0, 2, 1, pass 2 reverses the second run alone, and pass 1 joins
        // the second and third and reverses them together.
        BidiRun fuse = null;

        /*
         * Number of runs will not grow, so do this in place
         */
        for( int lvl = levMax; lvl > 0; lvl-- ) {
            for( int i = 0; i < bidiRuns.size(); i++ ) {
                BidiRun run = (BidiRun)bidiRuns.elementAt( i );
                if( run != null ) {
                    if( run.level == lvl ) {
                        if( fuse != null ) {
                            /*
                             * We've got a fusion so add the run to it
                             */
                            fuse.appendRun( run );
                            /*
                             * and set the fused run to null
                             */
                            bidiRuns.setElementAt( null, i );
                        } else {
                            /*
                             * could not get a fusion so set the matching run to the
                             * fusion var.
                             */
                            fuse = run;
                        }
                    } else {
                        /*
                         * Run level differs from lvl so reverse any fused run and move along.
                         */
                        if( fuse != null ) {
                            if( bVisual ) {
                                fuse.reverse();
                            }
                            fuse.level--;
                            fuse = null;
                        }
                    }
                }
            }
            /*
             * Just make sure one last check is done, if required
             */
            if( fuse != null ) {
                // Closes a joined sequence that reached the end of the list.
                if( bVisual ) {
                    fuse.reverse();
                }
                fuse.level--;
                fuse = null;
            }
        }
        /*
         * run through the runs
         */
        StringBuffer buf = new StringBuffer();
        // Slots set to null by joining are skipped.
        for( int i = 0; i < bidiRuns.size(); i++ ) {
            BidiRun r = (BidiRun)bidiRuns.elementAt( i );
            if( r != null ) {
                r.appendTo( buf, digits );
            }
        }
        return buf.toString();
    }

    /**
     * reverse the passed-in string
     * 
     * @return converted string or null
     */
    public static String shapeString( String text) {
        // A null text comes back as null, and no digits are collected.
        return shape( text, null);
    }

    /**
     * @return true if text contains arabic characters
     */
    public static boolean containsArabic( String text) {
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if( isArabicChar( c ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if letter is arabic, character have to be letter
     */
    private static boolean isArabicChar( char c) {
        // With useDigitsAsStarkType false, only 0x0600 to 0x06FF counts.
        if( ((c >= 0x0600) && (c <= 0x06FF)) || (useDigitsAsStarkType && Character.isDigit( c )) ) {
            return true;
        }
        return false;
    }

    /**
     * 
     * @return true if text contains hebrew or arabic characters
     */
    public static boolean containsHebrewOrArabic( String text) {
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if( isHebrewOrArabicChar( c ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * 
     * @return true if character is hebrew letter or arabic, maybe mixed
     */
    private static boolean isHebrewOrArabicChar( char c) {
        if( (c >= 0x0590) && (c <= 0x06FF) ) {
            return true;
        }
        return false;
    }

    /**
     * @return true if character is hebrew or arabic letter
     */
    private static boolean isRtlLetter( char c) {
        // Covers 0x0590 to 0x074F. Digits in that range, such as the Arabic-Indic digits, are
        // excluded.
        if( ((c >= 0x0590) && (c <= 0x074F)) && !Character.isDigit( c ) ) {
            return true;
        }
        return false;
    }

    /**
     * 
     * @return true if character is Ltr, letters without hebrew, arabic
     */
    private static boolean isLtrChar( char c) {
        // Everything outside 0x0590 to 0x074F that is not neutral counts as left-to-right,
        // including letters of any other script.
        if( ((c >= 0x0590) && (c <= 0x074F)) || isNeutralChar( c ) ) {
            return false;
        }
        return true;
    }

    /**
     * Is character whitespace, digit, punctuation or control
     */
    private static boolean isNeutralChar( char c) {
        if( Character.isWhitespace( c ) || Character.isDigit( c ) || Character.isISOControl( c ) ||
                isPunctuation( c ) ) {
            return true;
        }
        return false;
    }

    /**
     * 0x002F and 0x005C are the slash and the backslash.
     */
    private static boolean isPunctuation( char c) {
        boolean result = false;
        switch( c ) {
            case ':':
            case ';':
            case '.':
            case ',':
            case '!':
            case '?':
            case '"':
            case '\'':
            case 0x002F:
            case 0x005C:
                result = true;
        }
        return result;
    }

    /**
     * 
     * @return the list of runs, or null for an empty text
     */
    private static ObjectList splitRuns( String text, boolean bCheckShaping) {
        // Derives runs from direction changes instead of BidiAlgorithm. The base direction becomes
        // right-to-left when an RTL letter occurs before the first left-to-right character.
        if( (text == null) || (text.length() == 0) ) {
            return null;
        }

        ObjectList bidiRuns = new ObjectList();

        IntList changePoints = new IntList();
        int currentDir = 0;
        int currentEmbeddingLevel = currentDir;
        int baseDir = currentDir;
        int baseEmbeddingLevel = baseDir;

        boolean explicitDirection = false;
        boolean runOfText = true;

        boolean hasAr = containsArabic( text );

        int runStart = 0;
        /*
         * search first strong directional character
         */
        int lastIndex;
        // The scan stops at the first left-to-right character; the increment after the loop
        // resumes one past it.
        for( lastIndex = 0; lastIndex < text.length(); lastIndex++ ) {
            char c = text.charAt( lastIndex );
            if( isLtrChar( c ) ) {
                // ltr run
                break;
            }
            if( isRtlLetter( c ) ) {
                // hebrew run
                runOfText = false;
                baseDir = 1;
                currentEmbeddingLevel = 1;
                baseEmbeddingLevel = 1;
            }
        }

        // Overwrite the lastIndex for the next loop round. This round was
        // just used to set up the initial values of the previous variables.
        lastIndex++;
        while( lastIndex < text.length() ) {
            char c = text.charAt( lastIndex );

            if( explicitDirection ) {
                /*
                 * end of explicit direction
                 */
                if( c == 0x0012 ) {
                    // 0x0012 closes an explicit section. The marker goes into no run, and the
                    // level drops by one but never below the base level.
                    addRun( runStart, lastIndex, currentEmbeddingLevel, hasAr, text, bidiRuns, bCheckShaping );
                    runStart = lastIndex + 1;
                    runOfText = !runOfText;
                    explicitDirection = false;
                    if( (currentEmbeddingLevel > baseEmbeddingLevel) ) {
                        currentEmbeddingLevel--;
                    }
                    lastIndex++;
                    continue;
                }
            } else {
                if( runOfText ) {
                    /*
                     * explicit direction
                     */
                    if( c == 0x0010 ) {
                        // In left-to-right text, 0x0010 opens an explicit section one level
                        // deeper; the marker is left out of the runs.
                        addRun( runStart, lastIndex, currentEmbeddingLevel, hasAr, text, bidiRuns, bCheckShaping );
                        runStart = lastIndex + 1;
                        runOfText = !runOfText;
                        explicitDirection = true;
                        currentEmbeddingLevel++;
                        lastIndex++;
                        continue;
                    } else if( isRtlLetter( c ) ) {
                        /*
                         * direction change
                         */
                        addRun( runStart, lastIndex, currentEmbeddingLevel, hasAr, text, bidiRuns, bCheckShaping );
                        // The RTL letter starts the new run, unlike the explicit markers, which
                        // are skipped.
                        runStart = lastIndex;
                        /*
                         * add new DirectionChangePoint
                         */
                        if( changePoints == null ) {
                            changePoints = new IntList();
                        }
                        changePoints.addElement( lastIndex );

                        runOfText = !runOfText;
                        currentDir = 1;
                        if( currentDir == baseDir ) {
                            currentEmbeddingLevel = baseEmbeddingLevel;
                        } else {
                            currentEmbeddingLevel = baseEmbeddingLevel + 1;
                        }
                    }
                } else {
                    /*
                     * explicit direction
                     */
                    if( c == 0x000E ) {
                        // In right-to-left text, 0x000E opens an explicit section in the same way.
                        addRun( runStart, lastIndex, currentEmbeddingLevel, hasAr, text, bidiRuns, bCheckShaping );
                        runStart = lastIndex + 1;
                        runOfText = !runOfText;
                        explicitDirection = true;
                        currentEmbeddingLevel++;
                        lastIndex++;
                        continue;
                    }
                    if( isLtrChar( c ) ) {
                        /*
                         * direction change
                         */
                        addRun( runStart, lastIndex, currentEmbeddingLevel, hasAr, text, bidiRuns, bCheckShaping );
                        runStart = lastIndex;

                        if( changePoints == null ) {
                            changePoints = new IntList();
                        }
                        changePoints.addElement( lastIndex );

                        runOfText = !runOfText;
                        currentDir = 0;
                        if( currentDir == baseDir ) {
                            currentEmbeddingLevel = baseEmbeddingLevel;
                        } else {
                            currentEmbeddingLevel = baseEmbeddingLevel + 1;
                        }
                    }
                }
            }
            lastIndex++;
        }
        // The tail is always added; an empty tail adds nothing.
        addRun( runStart, text.length(), currentEmbeddingLevel, hasAr, text, bidiRuns, bCheckShaping );
        return bidiRuns;
    }

    /**
     * Adds a run for the given part of the text; characters of odd levels are mirrored if shaping is requested.
     */
    private static void addRun( int start, int end, int level, boolean rightToLeft, String text, ObjectList list,
            boolean bShape ) {
        if( list == null ) {
            throw new IllegalArgumentException( "run list is null" );
        }
        if( start >= end ) {
            return;
        }
        // Odd levels are right-to-left, so their characters are mirrored when bShape is set.
        boolean b = ( (level % 2) != 0 ) && bShape;
        StringBuffer sb = new StringBuffer( end - start );
        for( int i = start; i < end; i++ ) {
            char c = text.charAt( i );
            if( b ) {
                c = BidiAlgorithm.getMirroredChar( c );
            }
            sb.append( c );
        }
        // rightToLeft selects RtlRun, which shapeText shapes later.
        if( rightToLeft ) {
            list.addElement( new RtlRun( sb, level ) );
        } else {
            list.addElement( new BidiRun( sb, level ) );
        }
    }

    /**
     * Returns the highest level of the runs.
     */
    private static int maxLevel( ObjectList runs) {
        // Expects every element to be a non-null BidiRun, so this must run before joining leaves
        // null slots.
        int max = 0;
        for( int i = 0; i < runs.size(); i++ ) {
            BidiRun r = (BidiRun)runs.elementAt( i );
            if( r.level > max ) {
                max = r.level;
            }
        }
        return max;
    }

}
