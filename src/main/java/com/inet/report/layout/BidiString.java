package com.inet.report.layout;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;

/**
 * Helper class. Reorder a bidi enabled string.
 */
public class BidiString {

    // =====================================================================
    // Control chars
    // =====================================================================

    private static final char RLE_CHAR = '\u0010'; // starts a right to left embedding

    private static final char LRE_CHAR = '\u000e'; // starts a left to right embedding

    private static final char PDF_CHAR = '\u0012'; // ends the current embedding

    // =====================================================================

    /**
     * Arabic mode: no special Arabic character removal or alteration is made.
     */
    public static final int ar_nothing = 0;

    /**
     * Arabic mode: tashkeel is removed.
     */
    public static final int ar_novowel = 1;

    /**
     * Arabic mode: tashkeel is composed.
     */
    public static final int ar_composedtashkeel = 4;

    /**
     * Arabic mode: ligatures are used.
     */
    public static final int ar_lig = 8;

    /**
     * Numeric mode: convert European digits to Arabic digits.
     */
    public static final int DIGITS_EN2AN = 32;

    /**
     * Numeric mode: convert Arabic digits to European digits.
     */
    public static final int DIGITS_AN2EN = 64;

    /**
     * Numeric mode: convert European digits to Arabic digits depending on the preceding strong character, starting
     * left to right.
     */
    public static final int DIGITS_EN2AN_INIT_LR = 96;

    /**
     * Numeric mode: like DIGITS_EN2AN_INIT_LR but starting in an Arabic context.
     */
    public static final int DIGITS_EN2AN_INIT_AL = 128;

    /**
     * Mask for the numeric mode values.
     */
    public static final int DIGITS_MASK = 0xe0;

    /**
     * Digit type: Arabic-Indic digits (U+0660...U+0669).
     */
    public static final int DIGIT_TYPE_AN = 0;

    /**
     * Digit type: Eastern (extended) Arabic-Indic digits (U+06F0...U+06F9).
     */
    public static final int DIGIT_TYPE_AN_EXTENDED = 0x100;

    /**
     * Mask for the digit type values.
     */
    public static final int DIGIT_TYPE_MASK = 0x100;

    /**
     * Reorders a string with right to left characters into visual order and reshapes Arabic characters.
     * 
     * @param input
     *            String
     * @param outbuffer
     *            StringBuffer
     * @return String
     */
    public static String getOrderedString(String input, StringBuffer outbuffer) {
        if (input == null || input.length() == 0 || !hasRightToLeftChars(input)) {
            return input;
        }
        return getOrderedString(input, outbuffer, true);
    }

    /**
     * same like {@link #getOrderedString(String, StringBuffer)} but with
     * support for table (in table reshape can be disabled)
     * 
     * @param input
     * @param outbuffer
     * @param needsReshape true if Arabic runs should be reshaped and right to left runs mirrored and reversed;
     *            false if Arabic runs only get their isolated forms
     * @return String
     */
    public static String getOrderedString(String input, StringBuffer outbuffer, boolean needsReshape) {
        if (input == null || input.length() == 0 || !hasRightToLeftChars(input)) {
            return input;
        }
        byte[] levels = new BidiRunsCreator(input, (byte)-1).getBidiLevels();
        if (levels.length != input.length()) {
            throw new IllegalStateException("invalid level data");
        }
        // split the text into runs of equal embedding level
        ObjectList runs = new ObjectList();
        int end;
        for (int start = 0; start < levels.length; start = end) {
            boolean isArabic = isArabicChar(input.charAt(start));
            byte level = levels[start];
            for (end = start + 1; end < levels.length && levels[end] == level; end++) {
                if (!isArabic) {
                    isArabic = isArabicChar(input.charAt(end));
                }
            }
            addRun(start, end, level, isArabic, input, runs, needsReshape);
        }
        BidiRunArabic arB = null;
        if (runs != null) {
            for (int i = 0; i < runs.size(); i++) {
                Object o = runs.elementAt(i);
                if (o instanceof BidiRunArabic) {
                    arB = ((BidiRunArabic)o);
                    if (needsReshape) {
                        arB.reshape(outbuffer);
                    } else {
                        arB.addIsolatedForm(outbuffer);
                    }
                }
            }
        }
        int maxLevel = getMaxLevel(runs);
        for (int i = maxLevel; i > 0; i--) {
            // we are starting on an already fully collapsed line
            // this will hold an index in a (sub) line, which is also a moved run.
            BidiRun shiftRun = null;
            for (int j = 0; j < runs.size(); j++) {
                // line consists currently of collapsed Objects.
                BidiRun runj = (BidiRun)runs.elementAt(j);
                if (runj != null) {
                    if (runj.level == i) { // we are in the right level
                        if (shiftRun != null) {
                            // append the actual string to the last one
                            shiftRun.appendRun(runj);
                            runs.setElementAt(null, j);
                        } else {
                            shiftRun = runj;
                        }
                    } else if (shiftRun != null) {
                        // stop moving runs until a new item on a higher level is found.
                        if (needsReshape) {
                            shiftRun.reverse();
                        }
                        shiftRun.level--;
                        shiftRun = null;
                    }
                }
            }
            if (shiftRun != null) {
                if (needsReshape) {
                    shiftRun.reverse();
                }
                shiftRun.level--;
                shiftRun = null;
            }
        }
        // combine again the lines objects
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < runs.size(); i++) {
            BidiRun run = (BidiRun)runs.elementAt(i);
            if (run != null) {
                run.appendTo(sb, outbuffer);
            }
        }
        return sb.toString();
    }

    /**
     * Same as the {@link #getOrderedString(String, StringBuffer)} method but without the need to define a StringBuffer
     * 
     * @param input
     * @return String
     */
    public static String getOrderedString(String input) {
        return getOrderedString(input, null);
    }

    /**
     * Falls im substring Arabische Zeichen vorhanden sind.
     * 
     * @param text
     * @return <code>true</code> if Arabische Zeichen vorhanden sind
     */
    public static boolean hasArabicCharacters(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (isArabicChar(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the character is in the Arabic block (U+0600...U+06FF).
     * 
     * @param c Character
     * @return boolean
     */
    private static boolean isArabicChar(char c) {
        if ((c >= 0x0600 && c <= 0x06FF)) {
            return true;
        }
        return false;
    }

    /**
     * Falls im substring Hindi Zeichen vorhanden sind.
     * 
     * @param text
     * @return <code>true</code> if Hindi Zeichen vorhanden sind
     */
    public static boolean hasHindiCharacters(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (isHindiChar(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the character is in the Devanagari block (U+0900...U+097F).
     * 
     * @param c char
     * @return boolean
     */
    private static boolean isHindiChar(char c) {
        if ((c >= 0x0900 && c <= 0x097F)) {
            return true;
        }
        return false;
    }

    /**
     * Return true if string contains right to left characters.
     * 
     * @param text the string to check
     * @return <code>true</code> if text contains right to left characters
     */
    public static boolean hasRightToLeftChars(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (isRightToLeftChar(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the character is in the Hebrew or Arabic block (U+0590...U+06FF).
     * 
     * @param c char
     * @return boolean
     */
    private static boolean isRightToLeftChar(char c) {
        if ((c >= 0x590 && c <= 0x6FF)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the character is a strong right to left character (U+0590...U+074F without digits).
     * 
     * @param c char
     * @return true if character is a right to left character.
     */
    private static boolean isStarkRType(char c) {
        if (c >= 0x590 && c <= 0x74F) {
            // beware of the digits, those arent left or right.
            if (!Character.isDigit(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the character is a strong left to right character, that is neither in the range
     * U+0590...U+074F nor a neutral character.
     * 
     * @param c char
     * @return true if character is a left to right character.
     */
    private static boolean isStarkLType(char c) {
        if (c >= 0x590 && c <= 0x74F || isNeutralType(c)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if character is an neutral letter.
     * This is the case for white space chars, digits, ISO control chars and punctuation.
     * 
     * @param c char
     * @return true if character is an neutral letter.
     */
    private static boolean isNeutralType(char c) {
        if (Character.isWhitespace(c) || Character.isDigit(c) || Character.isISOControl(c) || isPunctuation(c)) {
            return true;
        }
        return false;
    }

    /**
     * Return true if the character is a punctuation
     * 
     * @param c the char
     * @return true if character is a punctuation
     */
    private static boolean isPunctuation(char c) {
        boolean punctuation = false;
        switch (c) {
            case '.':
            case ',':
            case ':':
            case ';':
            case '/':
            case '"':
            case '\'':
            case '!':
            case '?':
            case '\\':
                punctuation = true;
                break;
            default:
                break;
        }
        return punctuation;
    }

    /**
     * Creates a Bidi Runlist for a given string, splitting it at changes between strong left to right and right to
     * left characters and at embedding characters.
     * 
     * @param text the string to analyze
     * @param mirror if true the characters of odd level runs are mirrored
     * @return the runlist, or null for a null or empty string
     */
    private static ObjectList getRuns(String text, boolean mirror) {
        ObjectList result = null;
        if (text != null && text.length() != 0) {
            ObjectList runList = new ObjectList();
            IntList runPositions = new IntList();
            boolean baseLTR = true;
            boolean ltr = true;
            int baseLevel = 0;
            int embLevel = 0;
            boolean embedded = false;
            boolean isArabic = hasArabicCharacters(text);
            // find the start of the first run.
            int first;
            for (first = 0; first < text.length(); first++) {
                char currentChar = text.charAt(first);
                if (isStarkLType(currentChar)) {
                    break;
                }
                if (isStarkRType(currentChar)) {
                    baseLTR = false;
                    ltr = false;
                    baseLevel = 1;
                    embLevel = 1;
                }
            }
            int start = 0;
            for (int i = first + 1; i < text.length(); i++) {
                char currentChar = text.charAt(i);
                if (embedded) {
                    if (currentChar == PDF_CHAR) {
                        addRun(start, i, embLevel, isArabic, text, runList, mirror);
                        ltr = !ltr;
                        embedded = false;
                        if (embLevel > baseLevel) {
                            embLevel--;
                        }
                        start = i + 1;
                    }
                } else if (ltr) {
                    if (currentChar == RLE_CHAR) {
                        addRun(start, i, embLevel, isArabic, text, runList, mirror);
                        embedded = true;
                        ltr = false;
                        embLevel++;
                        start = i + 1;
                    } else if (isStarkRType(currentChar)) {
                        addRun(start, i, embLevel, isArabic, text, runList, mirror);
                        start = i;
                        if (runPositions == null) {
                            runPositions = new IntList();
                        }
                        runPositions.addElement(i);
                        ltr = false;
                        embLevel = ltr == baseLTR ? baseLevel : baseLevel + 1;
                    }
                } else if (currentChar == LRE_CHAR) {
                    addRun(start, i, embLevel, isArabic, text, runList, mirror);
                    embedded = true;
                    ltr = true;
                    embLevel++;
                    start = i + 1;
                } else if (isStarkLType(currentChar)) {
                    addRun(start, i, embLevel, isArabic, text, runList, mirror);
                    start = i;
                    if (runPositions == null) {
                        runPositions = new IntList();
                    }
                    runPositions.addElement(i);
                    ltr = true;
                    embLevel = ltr == baseLTR ? baseLevel : baseLevel + 1;
                }
            }
            addRun(start, text.length(), embLevel, isArabic, text, runList, mirror);
            return runList;
        }
        return result;
    }

    /**
     * Adds a new bidi run to the list on the begin index
     * 
     * @param beginIndex the start index
     * @param endIndex the end index
     * @param level the level of the run
     * @param isArabic true if the run contains a word with arabic characters.
     * @param text the string to analyze
     * @param runs the runs
     * @param mirror <code>true</code> if the characters of an odd level run should be mirrored
     * @see IntList
     */
    private static void addRun(int beginIndex, int endIndex, int level, boolean isArabic, String text, ObjectList runs,
                               boolean mirror) {
        if (runs == null) {
            throw new java.lang.IllegalArgumentException("run list is null");
        }
        if (beginIndex >= endIndex) {
            return;
        }
        boolean isReverse = ((level % 2) != 0) && mirror;
        StringBuffer str = new StringBuffer(endIndex - beginIndex);
        for (int i = beginIndex; i < endIndex; i++) {
            char ch = text.charAt(i);
            if (isReverse) {
                ch = BidiRunsCreator.getMirroredChars(ch);
            }
            str.append(ch);
        }
        runs.addElement(isArabic ? new BidiRunArabic(str, level) : new BidiRun(str, level));
    }

    /**
     * Retrieve the maximal level of a range operation on a text.
     * 
     * @return max level
     */
    private static int getMaxLevel(ObjectList runs) {
        int maxLevel = 0;
        for (int i = 0; i < runs.size(); i++) {
            BidiRun run = ((BidiRun)runs.elementAt(i));
            if (run.level > maxLevel) {
                maxLevel = run.level;
            }
        }
        return maxLevel;
    }
}
