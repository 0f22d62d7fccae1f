package com.inet.report.layout;

import com.inet.lib.list.CharCharMap;
import com.inet.lib.list.CharList;
import com.inet.report.BaseUtils;
import com.inet.report.config.font.CharMetricsProvider;
import com.inet.report.config.font.FontUtils;
import com.inet.font.cepack.AdobeCharNames;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Class for constructing a font encoding table.<br>
 * This implementation assumes a simple byte font with a maximum of 256 codes.
 *
 */
public class FontEncoder implements HasEncodingDifferences {

    /**
     * Switch for the default names of missing symbols. It is not evaluated.
     */
    private static final boolean USE_UNI_NAMES_AS_DEFAULT = false;
    private static final byte[] HEX0 = FontUtils.getBytes(" /uni");
    private static final byte[] HEX1 = FontUtils.getBytes(" /uni0");
    private static final byte[] HEX2 = FontUtils.getBytes(" /uni00");
    private static final byte[] HEX3 = FontUtils.getBytes(" /uni000");
    private static final byte[] HEX4 = FontUtils.getBytes(" /u");

    /**
     * The maximum count of symbols.
     */
    static final int MAX_SIZE = 255;
    static final int CONTROL_SYMBOLS_SIZE = 32;

    /**
     * The 128 first reserved ASCII symbols
     */
    static final int ASCII_INTERVAL_SIZE = 128;

    /**
     * The key is the byte and the value is the character.
     */
    private char[] byteToChar = new char[256];

    /**
     * The key is the character and the value is the byte.
     */
    private CharCharMap charToByteMap;

    private CharList recentlyOccurredChars = new CharList();

    private int minLowByteUsed = -1;
    private int maxLowByteUsed = -1;
    private int minHighByteUsed = -1;
    private int maxHighByteUsed = -1;
    private int minByteUsed, maxByteUsed;
    private CharMetricsProvider widthProvider;
    private MemoryStream tmp;
    private boolean isByteOrderSet = false;
    private int countOfCharsOccupyingOwnPlaces;

    /**
     * Create a new FontEncoder based on a existing font.
     *
     * @param widthProvider the CharMetrics equivalent to the appropriate format
     */
    public FontEncoder(@Nonnull CharMetricsProvider widthProvider) {
        this.widthProvider = widthProvider;
        charToByteMap = new CharCharMap();
    }

    /**
     * Check if text could be written with this encoding.
     *
     * @param text The text to check for encoding
     * @return true if text could be written without errors, false if it needs to be written with font change or remove
     *         characters.
     */
    public boolean textCanBeWritten(String text) {
        // The budget subtracts fixed codes, assigned chars, low chars holding their own place, the
        // 32 control codes and chars already counted for this text, so a later encodeText of the
        // same text cannot run out of codes.
        int charactersLeft = MAX_SIZE - charToByteMap.size() - countOfCharsOccupyingOwnPlaces - CONTROL_SYMBOLS_SIZE -
                recentlyOccurredChars.size();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch < ASCII_INTERVAL_SIZE) &&
                    (ch < ' ' ||
                            byteToChar[ch] == ch)) {
                continue; // A low char which is not encoded or already reserved.
            }
            if (recentlyOccurredChars.indexOf(ch) != -1) {
                continue; // A char which is already used in this text.
            }
            if (charToByteMap.contains(ch)) {
                continue; // A char which is already stored in the charToByte map.
            }
            // Post-decrement: the check uses the count before this char takes a code, so a budget
            // of exactly one still admits one new char.
            if (charactersLeft-- <= 0) { // Can not encode: no free code left
                return false;
            }
            // Remembered so a repeat of the same char later in the text is not counted twice; the
            // list is cleared only by encodeText.
            recentlyOccurredChars.addElement(ch);
        }
        return true;
    }

    /**
     * Encode a text for this encoding.
     *
     * @param text the text to encode.
     * @return the byte representation of the text for wirting in a PDF.
     */
    @Nonnull
    public byte[] encodeText(String text) {
        int l = text.length();
        byte[] bytes = new byte[l];
        for (int i = 0; i < l; i++) {
            char acharAt = text.charAt(i);
            bytes[i] = (byte)encodeChar( acharAt );
        }
        recentlyOccurredChars.clear();
        return bytes;
    }

    private char encodeChar(char ch) {
        // A char below 128 first tries to sit on its own byte, so plain ASCII needs no difference
        // entry; only if that byte already holds another char does it fall through to the map.
        if (ch < ASCII_INTERVAL_SIZE) { // low chars
            if (ch < ' ') {
                return ch;
            }
            if (byteToChar[ch] == ch) {
                return ch;
            }
            if (byteToChar[ch] == 0) {
                byteToChar[ch] = ch;
                // remember that this char definitely occupies its place.
                countOfCharsOccupyingOwnPlaces++;
                if (ch > maxLowByteUsed) {
                    maxLowByteUsed = ch;
                }
                if (minLowByteUsed == -1 || ch < minLowByteUsed) {
                    minLowByteUsed = ch;
                }
                return ch;
            }
        }

        char res = charToByteMap.get(ch);
        char freeCode = 0;
        if (res == '\uffff') {
            // was not yet encoded
            boolean is16Char = (ch >= ASCII_INTERVAL_SIZE);
            // Low chars whose own byte is taken try other low codes first, then high codes; chars
            // of 128 and up try high codes first and fall back to low codes 32..127.
            if (!is16Char) {
                // search free place in lowChars
                freeCode = searchFreeLowCode();
                if (freeCode != 0) { // really found
                    byteToChar[freeCode] = ch;
                    res = freeCode;
                }
                // These bounds are updated even when no low code was found, so freeCode 0 can set
                // minLowByteUsed to 0.
                if (freeCode > maxLowByteUsed) {
                    maxLowByteUsed = freeCode;
                }
                if (minLowByteUsed == -1 || freeCode < minLowByteUsed) {
                    minLowByteUsed = freeCode;
                }
            }
            if (freeCode == 0) {
                // search in highChars
                freeCode = searchFreeHighCode();
                if (freeCode != 0) { // really found
                    byteToChar[freeCode] = ch;
                    res = freeCode;
                    if (freeCode > maxHighByteUsed) {
                        maxHighByteUsed = freeCode;
                    }
                    if (minHighByteUsed == -1 || freeCode < minHighByteUsed) {
                        minHighByteUsed = freeCode;
                    }
                } else if (ch >= ASCII_INTERVAL_SIZE) {
                    freeCode = searchFreeLowCode();
                    if (freeCode != 0) { // really found
                        byteToChar[freeCode] = ch;
                        res = freeCode;
                        if (freeCode > maxLowByteUsed) {
                            maxLowByteUsed = freeCode;
                        }
                        if (minLowByteUsed == -1 || freeCode < minLowByteUsed) {
                            minLowByteUsed = freeCode;
                        }
                    }
                }
            }
            // Every code from 32 to 254 is taken; textCanBeWritten is meant to refuse such text
            // before it gets here.
            if (freeCode == 0) {
                throw new IllegalStateException("code not found");
            }
            // Stored only for a newly assigned code; low chars on their own byte are tracked
            // through byteToChar and countOfCharsOccupyingOwnPlaces instead.
            charToByteMap.put(ch, freeCode);
        }
        return res;
    }

    private char searchFreeLowCode() {
        // Codes below 32 are never handed out; encodeChar passes control chars through as their
        // own byte.
        for (int i = CONTROL_SYMBOLS_SIZE; i < ASCII_INTERVAL_SIZE; i++) {
            if (byteToChar[i] == 0) {
                return (char)i;
            }
        }
        return 0;
    }

    private char searchFreeHighCode() {
        // Stops before 255, so byte 255 is never assigned.
        for (int i = ASCII_INTERVAL_SIZE; i < MAX_SIZE; i++) {
            if (byteToChar[i] == 0) {
                return (char)i;
            }
        }
        return 0;
    }

    private void initTmpStream() {
        if (tmp == null) {
            tmp = new MemoryStream();
        } else {
            tmp.setLength(0);
        }
    }

    /**
     * Get the encoding differences table for this font.
     * For instance:
     * <p><code> /Encoding 590 0 R </code></p>
     * with an object
     * <pre>
     * 590 0 obj
     * &lt;&lt; /Type/Encoding/BaseEncoding/WinAnsiEncoding/Differences[1 /a 2 /b] &gt;&gt;
     * endobj
     * </pre>
     *
     * @return the MemoryStream that contains the dictionary content.
     */
    @Override
    public MemoryStream getDifferences() {
        // The first-and-last-byte result is cached on first call; chars encoded after any of these
        // getters do not widen getMinChar or getMaxChar.
        setFirstAndLastByte();
        initTmpStream();
        int previousCode = 0;
        writeDiffFromInterval(false, previousCode);
        // previousCode is passed by value, so the high pass starts again from 0 and always writes
        // its first code explicitly.
        writeDiffFromInterval(true, previousCode);
        return tmp;
    }


    private void writeDiffFromInterval(boolean isHighChars, int previousCode) {
        int interval = isHighChars ? ASCII_INTERVAL_SIZE : 0;
        int maxInterval = isHighChars ? maxHighByteUsed : maxLowByteUsed;
        for (int i = interval; i <= maxInterval; i++) {
            char symbol = byteToChar[i];
            // Empty slots and chars on their own byte need no entry, since the base encoding
            // already covers them.
            if (symbol == 0 || symbol == i) {
                continue;
            }
            // Consecutive codes share one start number, e.g. codes 33 and 34 give " 33 /a /b".
            boolean isNextCode = previousCode == i - 1;
            if (!isNextCode) {
                tmp.write((byte)' ');
                tmp.writeIntAsString(i);
            }
            previousCode = i;
            String name;
            // "sigma1" is never written as a glyph name; that char falls back to its uniXXXX name.
            if ((name = getCharName(symbol)) != null && !"sigma1".equals(name)) {
                // e.g. write /A
                tmp.write((byte)' ');
                tmp.write((byte)'/');
                tmp.write(FontUtils.getBytes(name));
            } else {
                writeUnicodeName(tmp, symbol);
            }
        }
    }


    /**
     * Get the widths table for this font.
     * For instance:
     * <code> endobj 586 0 obj [556 556 556 556 556 556 556 556 556 556 556] </code> <b>
     *
     * @return the MemoryStream containing the stream data
     */
    public MemoryStream getWidthsStream() {
        setFirstAndLastByte();
        initTmpStream();
        // One width per byte from first to last used, unused bytes get width 0, so the array lines
        // up with FirstChar.
        for (int control = minByteUsed; control <= maxByteUsed; control++) {
            char ch = byteToChar[control];
            int charWidth;
            if (ch == 0) {
                charWidth = 0;
            } else {
                charWidth = getCharWidth(ch);
            }
            tmp.write((byte)' ');
            tmp.writeIntAsString(charWidth);
        }
        return tmp;
    }

    /**
     * Get the width by the given char.
     *
     * @param ch the char as a char
     * @return a width
     */
    public int getCharWidth(char ch) {
        return widthProvider.getWidth(ch);
    }

    String getCharName(char ch) {
        return AdobeCharNames.getCharName(ch);
    }

    /**
     * Get the first byte that was used in this fontSubset.
     *
     * @return the first Byte(inclusive) or 0 if no valid entry found
     */
    public int getMinChar() {
        setFirstAndLastByte();
        return minByteUsed;
    }

    /**
     * Get the last byte that was used in this fontSubset.
     *
     * @return the last Char (inclusive) or 0 if no valid entry found
     */
    public int getMaxChar() {
        setFirstAndLastByte();
        return maxByteUsed;
    }

    /**
     * Low bytes fix the first byte; the last byte is taken from the high interval when it was
     * used, otherwise from the low one.
     */
    private void setFirstAndLastByte() {
        if (isByteOrderSet) {
            return;
        }
        isByteOrderSet = true;
        boolean hasLow = false, hasHigh = false;
        boolean hasLowEnd = false, hasHighEnd = false;
        if (minLowByteUsed != -1) {
            minByteUsed = minLowByteUsed;
            hasLow = true;
            if (maxLowByteUsed != -1) {
                maxByteUsed = maxLowByteUsed;
                hasLowEnd = true;
            }
        } else if (maxLowByteUsed != -1) {
            hasLow = true;
        }
        if (minHighByteUsed != -1) {
            hasHigh = true;
            if (!hasLow) {
                minByteUsed = minHighByteUsed;
            }
            if (maxHighByteUsed != -1) {
                maxByteUsed = maxHighByteUsed;
                hasHighEnd = true;
            }
        } else if (maxHighByteUsed != -1) {
            hasHigh = true;
        }
        if (!hasLow && !hasHigh) {
            // no char found
            BaseUtils.warning("no characters found in font ");
            minByteUsed = 0;
            maxByteUsed = 0;
            return;
        }
        if ((hasLow && !hasLowEnd) || (hasHigh && !hasHighEnd)) {
            // only start found
            String message = "invalid byte mapping in font ";
            if (hasLow && !hasLowEnd) {
                message += " in low";
                if (hasHigh && !hasHighEnd) {
                    message += " and high interval";
                } else {
                    message += " interval";
                }
            } else {
                message += " in high interval";
            }
            BaseUtils.error(message);
            minByteUsed = 0;
            maxByteUsed = 0;
            return;
        }
    }

    /**
     * Writes the Unicode name of a character in the PDF format.
     * For instance: <code>" /uni0108" </code>
     *
     * @param out the stream to write to
     * @param ch The instance of the character.
     */
    public static void writeUnicodeName(MemoryStream out, char ch) {
        // Pads the hex code to four digits, e.g. 0x108 becomes " /uni0108". A char is at most
        // 0xFFFF, so the last branch is never reached.
        if (ch < 0x10) { // uni000?
            out.write(HEX3);
        } else if (ch < 0x100) { // uni00??
            out.write(HEX2);
        } else if (ch < 0x1000) { // uni0???
            out.write(HEX1);
        } else if (ch < 0x10000) { // uni????
            out.write(HEX0);
        } else { // u?????
            out.write(HEX4);
        }
        out.write(FontUtils.getBytes(Integer.toHexString(ch).toUpperCase()));
    }

    @Nonnull
    char[] getReverceEncoding() {
        // Returns the live table, not a copy; writes through it change this encoder.
        return byteToChar;
    }

    @Nonnull
    CharCharMap getCharacterMap() {
        return charToByteMap;
    }

}
