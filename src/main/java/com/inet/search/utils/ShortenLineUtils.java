package com.inet.search.utils;

import com.inet.shared.search.PositiveIntRange;

import java.util.List;

/**
 * Util class to shorten a string to a given range
 */
public class ShortenLineUtils {

    /**
     * The place marker inserted after umlauts, so that positions in the line match the line with replaced umlauts
     */
    public static final String SPACE_MAKER = "‗";

    /**
     * The place marker as character
     */
    public static final char CHAR_SPACE_MAKER = '‗';

    /**
     * The character to use as ellipsis
     */
    public static final char ELLIPSIS_CHARACTER = '…';

    /**
     * Shortens a line to a max count of characters
     *
     * @param textLine The source line
     * @param mayLeaveMoreCharactersThanAllowed Whether we may leave more characters than the max if shortening would lead to
     *                                          cut words
     * @param maxNumberOfCharactersInResultLine The max count of characters the shortened line should have
     * @return The shortened line
     */
    public static String shortenIfNecessary(String textLine, boolean mayLeaveMoreCharactersThanAllowed,
            int maxNumberOfCharactersInResultLine) {
        // Only lines longer than the limit are cut; shorter or equal lines come back unchanged and
        // without an ellipsis.
        if (textLine.length() > maxNumberOfCharactersInResultLine) {
            int spaceIndex;
            if (mayLeaveMoreCharactersThanAllowed) {
                // Searching forward from the limit keeps the word that crosses it whole, so the
                // result may exceed the limit.
                spaceIndex = textLine.indexOf(' ', maxNumberOfCharactersInResultLine);
            } else {
                // Searching backward from the limit drops the crossing word, so the result never
                // exceeds the limit plus the ellipsis.
                spaceIndex = textLine.lastIndexOf(' ', maxNumberOfCharactersInResultLine);
            }
            if (spaceIndex == -1) {
                // With no space found the cut falls hard at the limit, even inside a word.
                spaceIndex = maxNumberOfCharactersInResultLine;
            }
            return textLine.substring(0, spaceIndex) + ELLIPSIS_CHARACTER;
        }
        return textLine;
    }

    /**
     * Shortens a result line to a max count of characters with respecting the occurrence ranges and max count
     *
     * @param resultLine The line to shorten
     * @param matchedValues The list of all matched values
     * @param maxNumberOfCharactersInResultLine The max count characters allowed for the result line
     * @return The shortened line
     */
    public static ShortenedLineHolder shortenResultLine(String resultLine, List<String> matchedValues,
            int maxNumberOfCharactersInResultLine) {
        if (resultLine.length() <= maxNumberOfCharactersInResultLine) {
            return new ShortenedLineHolder(resultLine, null);
        }
        // Matching runs on a lowered, umlaut-expanded copy, so its indexes count "ä" as two chars;
        // the place markers added below make the original line line up with these indexes.
        String lowerCaseResultLine = UmlautsUtils.flattenToAscii(UmlautsUtils.replaceUmlauts(resultLine)).toLowerCase();
        // Only the last matched value decides the window; an empty list throws here.
        String lastMatchedValue = matchedValues.get(matchedValues.size() - 1);
        int startIndex = getStartIndex(lowerCaseResultLine, lastMatchedValue);
        int newLeft;
        int newRight;
        // A match at least as long as the window cannot fit whole, so the window is anchored near
        // the match end instead of being widened.
        if (lastMatchedValue.length() >= maxNumberOfCharactersInResultLine) {
            newLeft = startIndex + (lastMatchedValue.length() - maxNumberOfCharactersInResultLine);
            int leftover = (lowerCaseResultLine.length() - (newLeft + maxNumberOfCharactersInResultLine));
            // Shifts right by at most 3 chars still available after the window, e.g. max 10, match
            // 12 at 5 gives left 7, and 20 of line length leaves 3, so left becomes 10.
            newLeft += Math.min(leftover, 3);
            newRight = Math.min(newLeft + maxNumberOfCharactersInResultLine, lowerCaseResultLine.length());
        } else {
            PositiveIntRange expandedLineRange = expandRange(lowerCaseResultLine,
                    new PositiveIntRange(startIndex, startIndex + lastMatchedValue.length()), maxNumberOfCharactersInResultLine);
            newLeft = expandedLineRange.getLeft();
            newRight = expandedLineRange.getRight();
        }
        StringBuilder result = new StringBuilder();
        // Must run before the substring so newLeft and newRight, computed on the expanded copy,
        // index the same characters.
        resultLine = replaceWithPlaceMakers(resultLine);
        if (newLeft != 0) {
            result.append(ELLIPSIS_CHARACTER);
        }
        result.append(resultLine.substring(newLeft, newRight));
        if (resultLine.length() != newRight) {
            result.append(ELLIPSIS_CHARACTER);
        }
        // remove the place markers again
        String shortenedLine = result.toString().replace(SPACE_MAKER, "");
        return new ShortenedLineHolder(shortenedLine, new PositiveIntRange(newLeft, newRight));
    }

    /**
     * Gets the start index of the given value within the result line
     *
     * @param resultLine The line to check for the value
     * @param value The value to get the index for
     * @return the start index of the given value within the result line
     */
    protected static int getStartIndex(String resultLine, String value) {
        // Falls back to 0 when the value is absent, so the window then starts at the line head.
        int startIndex = resultLine.indexOf(value);
        if (startIndex == -1) {
            startIndex = 0;
        } else if (startIndex != 0) {
            // make sure it searches the start index in the whole result line
            // but also makes sure the start index is at the beginning of a word
            while (startIndex != -1 && !isLineBreakChar(resultLine.charAt(startIndex - 1))) {
                int nextSearchIndex = startIndex + 1;
                if (nextSearchIndex >= resultLine.length()) {
                    startIndex = 0;
                    break;
                }
                startIndex = resultLine.indexOf(value, nextSearchIndex);
            }
        }
        return startIndex == -1 ? 0 : startIndex;
    }

    /**
     * Gets whether the given char value is an allowed start/before end char of a word or not
     *
     * @param charValue The char to check
     * @return Whether the char is an allowed start/before end beginning of a word char or not
     */
    private static boolean isLineBreakChar(char charValue) {
        // This set must stay identical to the ones in firstSeparatorIndex and lastSeparatorIndex,
        // or word starts and cut points disagree.
        String word = "\n\r\t\u00A0 .!?_<>§$%&,:#'´`^|+*~\"/\\()[]={};@-";
        return word.contains(String.valueOf(charValue));
    }

    /**
     * Expands the range to ensure that the result line will full the max result length
     *
     * @param resultLine The original result line
     * @param currentOccurrenceIndexes The current occurrence indexes used to expand the range
     * @param maxNumberOfCharactersInResultLine The max number of characters to be in the result line
     * @return the expanded range to ensure that the result line will full the max result length
     */
    private static PositiveIntRange expandRange(String resultLine, PositiveIntRange currentOccurrenceIndexes,
            int maxNumberOfCharactersInResultLine) {
        // Characters still to fill around the occurrence; none means the occurrence alone is
        // returned.
        int missingNumberOfCharacters = maxNumberOfCharactersInResultLine - currentOccurrenceIndexes.getLength();
        if (missingNumberOfCharacters <= 0) {
            return currentOccurrenceIndexes;
        }
        int charCountOfLeft = currentOccurrenceIndexes.getLeft();
        int charCountOfRight = resultLine.length() - currentOccurrenceIndexes.getRight();
        int newLeft;
        int newRight;
        // Little room on the left: start at 0 and give all remaining room to the right side.
        if (charCountOfLeft <= missingNumberOfCharacters / 2) {
            newLeft = 0;
            int leftChars = currentOccurrenceIndexes.getLeft() - newLeft;
            newRight = findRightBoundary(resultLine, currentOccurrenceIndexes.getRight(),
                    missingNumberOfCharacters - leftChars);
        } else if (charCountOfRight <= missingNumberOfCharacters / 2) {
            newRight = resultLine.length();
            int lackingChars = resultLine.length() - currentOccurrenceIndexes.getRight();
            newLeft = findLeftBoundary(resultLine, currentOccurrenceIndexes.getLeft(), missingNumberOfCharacters - lackingChars);
        } else {
            // Otherwise split roughly evenly; the right side also gets whatever the left could not
            // use because it moved to a word boundary.
            newLeft = findLeftBoundary(resultLine, currentOccurrenceIndexes.getLeft(), missingNumberOfCharacters / 2);
            int lackingChars = currentOccurrenceIndexes.getLeft() - newLeft;
            newRight = findRightBoundary(resultLine, currentOccurrenceIndexes.getRight(),
                    missingNumberOfCharacters - lackingChars);
        }
        return new PositiveIntRange(newLeft, newRight);
    }

    /**
     * Finds the right position of the source line to begin / end a word
     *
     * @param sourceLine The source line
     * @param rightIndex The current right position
     * @param availableSpace The available space in characters
     * @return the right position of the source line to begin / end a word
     */
    private static int findRightBoundary(String sourceLine, int rightIndex, int availableSpace) {
        int position = rightIndex + availableSpace;
        if (position > sourceLine.length()) {
            position = sourceLine.length();
        }
        // Only trims back when the cut would land inside a word.
        if (position != sourceLine.length() && !isLineBreakChar(sourceLine.charAt(position))) {
            int indexOfSeparator = lastSeparatorIndex(sourceLine.substring(rightIndex, position));
            boolean foundSeparator = indexOfSeparator != -1;
            boolean isBeginOfText = indexOfSeparator == 0;
            // A separator in the first half is ignored, so the window never loses more than half
            // of the added text, e.g. 10 added chars accept a separator only past index 5.
            boolean withinTextByHalf = indexOfSeparator > (position - rightIndex) / 2;
            if (foundSeparator && !isBeginOfText && withinTextByHalf) {
                return rightIndex + indexOfSeparator;
            } else {
                return position;
            }
        }
        return position;
    }

    /**
     * Finds the left position of the source line to begin / end a word
     *
     * @param sourceLine The source line
     * @param leftIndex The current left position
     * @param availableSpace The available space in characters
     * @return the left position of the source line to begin / end a word
     */
    private static int findLeftBoundary(String sourceLine, int leftIndex, int availableSpace) {
        int position = leftIndex - availableSpace;
        if (position < 0) {
            position = 0;
        }
        // Mirror of findRightBoundary: moves the start forward to a word start only if that costs
        // less than half of the added text.
        if (position != 0 && !isLineBreakChar(sourceLine.charAt(position - 1))) {
            String substring = sourceLine.substring(position, leftIndex);
            int indexOfSeparator = firstSeparatorIndex(substring);
            boolean foundSeparator = indexOfSeparator != -1;
            boolean isEndOfText = indexOfSeparator == substring.length() - 1;
            boolean withinTextByHalf = indexOfSeparator < (leftIndex - position) / 2;
            if (foundSeparator && !isEndOfText && withinTextByHalf) {
                // The offset is measured from the substring start, so the word start is the char
                // right after the separator.
                return position + indexOfSeparator + 1;
            } else {
                return position;
            }
        }
        return position;
    }

    /**
     * Finds the first index of a line char in the given text line
     *
     * @param textLine The text line
     *
     * @return the index of the first line char or -1 if no line char was found
     */
    private static int firstSeparatorIndex(String textLine) {
        String possibleMarkChars = "\n\r\t\u00A0 .!?_<>§$%&,:#'´`^|+*~\"/\\()[]={};@-";
        int firstSeparator = Integer.MAX_VALUE;
        for (int i = 0; i < possibleMarkChars.length(); i++) {
            int separatorIndex = textLine.indexOf(String.valueOf(possibleMarkChars.charAt(i)));
            if (separatorIndex != -1 && separatorIndex < firstSeparator) {
                firstSeparator = separatorIndex;
            }
        }
        // Each separator is tried in turn; the smallest hit wins, or -1 if none occurs.
        return firstSeparator == Integer.MAX_VALUE ? -1 : firstSeparator;
    }

    /**
     * Finds the last index of a line char in the given text line
     *
     * @param textLine The text line
     *
     * @return the index of the last line char or -1 if no line char was found
     */
    private static int lastSeparatorIndex(String textLine) {
        String possibleMarkChars = "\n\r\t\u00A0 .!?_<>§$%&,:#'´`^|+*~\"/\\()[]={};@-";
        int indexOfSeparator = -1;
        while (possibleMarkChars.length() > 0) {
            int separatorIndex = textLine.lastIndexOf(String.valueOf(possibleMarkChars.charAt(0)));
            if (separatorIndex > indexOfSeparator) {
                indexOfSeparator = separatorIndex;
            }
            possibleMarkChars = possibleMarkChars.substring(1);
        }
        return indexOfSeparator;
    }

    /**
     * Adds a "place maker" after each umlaut so that the positions in the line match the line with replaced umlauts
     *
     * @param line The line to handle
     * @return the line with place markers
     */
    public static String replaceWithPlaceMakers(String line) {
        // Only umlauts and ß get a marker, matching the two-char replacements in replaceUmlauts; É
        // and é map to one char and need none.
        line = line.replaceAll("ä", "ä" + SPACE_MAKER);
        line = line.replaceAll("ö", "ö" + SPACE_MAKER);
        line = line.replaceAll("ü", "ü" + SPACE_MAKER);
        line = line.replaceAll("ß", "ß" + SPACE_MAKER);
        line = line.replaceAll("Ä", "Ä" + SPACE_MAKER);
        line = line.replaceAll("Ü", "Ü" + SPACE_MAKER);
        return line.replaceAll("Ö", "Ö" + SPACE_MAKER);
    }
}
