package com.inet.font.layout;

import com.inet.font.FontUtils;
import com.inet.font.cepack.CharEncoding2;
import com.inet.font.cepack.GlyphNames;
import com.inet.lib.list.CharCharMap;
import com.inet.lib.list.CharList;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A class to create the streams for a special single byte encoding of fonts
 */
public class CMapBuilder implements EncodedStreamSource, Serializable {

    private static final byte[] uniPrefix = FontUtils.getBytes(" /uni");
    private static final byte[] uniPrefix2 = FontUtils.getBytes(" /uni" + "0".toUpperCase());
    private static final byte[] uniPrefix4 = FontUtils.getBytes(" /uni" + "00".toUpperCase());
    private static final byte[] uniPrefix6 = FontUtils.getBytes(" /uni" + "000");
    private static final byte[] uPrefix = FontUtils.getBytes(" /u");

    private static final byte[] cmapHeader =
            FontUtils.getBytes("/CIDInit /ProcSet findresource begin 12 dict begin begincmap ");
    private static final byte[] cidSystemInfo =
            FontUtils.getBytes("/CIDSystemInfo << /Registry (F4+0) " + "/Ordering (T1UV) " + "/Supplement 0 >> def\n");
    private static final byte[] cmapNameType = FontUtils.getBytes("/CMapName /F4+0 def\n" + "/CMapType 2 def\n");
    private static final byte[] codespaceStart = FontUtils.getBytes("1 begincodespacerange ");
    private static final byte[] codespaceEnd = FontUtils.getBytes(" endcodespacerange\n");
    private static final byte[] bfcharStart = FontUtils.getBytes(" beginbfchar\n");
    private static final byte[] bfcharEnd = FontUtils.getBytes("endbfchar\n");
    private static final byte[] cmapFooter =
            FontUtils.getBytes("endcmap CMapName currentdict /CMap defineresource pop end end");

    private char[] charMap;

    private CharCharMap extendedMap;

    private CharList pending;

    private int minLow, maxLow;
    private int minHigh, maxHigh;

    private int firstCode;
    private int lastCode;

    private String name;
    private CharEncoding2 encoding;

    private ArrayList<SizedFontLayout> fonts;

    private MemoryStream buffer;
    private boolean finalized;
    private int mappedCount;
    private int style;

    /**
     * @param name string
     * @param style the font style
     * @param codePage number
     */
    public CMapBuilder(String name, int style, int codePage) {
        finalized = false;
        charMap = new char[256];

        pending = new CharList();

        minLow = minHigh = maxLow = maxHigh = -1;

        this.name = name;
        extendedMap = new CharCharMap();
        encoding = CharEncoding2.getInstance(codePage, style);
        fonts = new ArrayList<SizedFontLayout>();
        this.style = style;
    }

    /**
     * Register the string s with this cmap such that the next call to encode can
     * handle and order that string s. This method must not be called after encode
     * was called.
     * <p>
     * This method will fail and return false if there is no free code left for
     * the unique characters of all strings gone into this method.
     *
     * @param s text
     * @return true on success
     */
    public boolean reserveChars(String s) {
        // The free codes are 255 minus the 32 control codes minus the codes already taken, whether
        // mapped, extended or pending.
        int unused = 255 - extendedMap.size() - mappedCount - 32 - pending.size();
        int count = s.length();
        for (int i = 0; i < count; i++) {
            char ch = s.charAt(i);
            // Control characters and ASCII that already maps to itself need no code of their own.
            if (ch < 128 && (ch < 32 || charMap[ch] == ch)) {
                continue;
            }
            if (pending.indexOf(ch) != -1) {
                continue;
            }
            if (extendedMap.contains(ch)) {
                continue;
            }
            // The count is checked before it is lowered, so once it reaches zero every further new
            // character makes the call fail. Characters reserved before the failure stay in
            // pending.
            if (unused-- > 0) {
                pending.addElement(ch);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Encodes the String str to a byte array.
     *
     * @param str the string to encode
     * @return the encoded byte array
     */
    public byte[] encode(String str) {
        int count = str.length();
        byte[] ret = new byte[count];

        for (int i = 0; i < count; i++) {
            char ch = str.charAt(i);
            ret[i] = (byte)mapChar(ch);
        }

        // The reservations are only cleared after the whole string has been encoded.
        pending.clear();
        return ret;
    }

    /**
     * Maps the character ch to a value between 0 and 255. The value is determined by a complex decision procedure
     * depending on the characters used until now by this CharMap.
     *
     * @param ch the character mapped
     * @return value
     *
     */
    private char mapChar(char ch) {
        char retValue;
        if (ch < 128) {
            // ASCII keeps its own code whenever that slot is free or already holds the same
            // character; only a conflict moves it elsewhere.
            if (ch < 32 || charMap[ch] == ch) {
                return ch;
            }
            if (charMap[ch] == 0) {
                charMap[ch] = ch;
                mappedCount++;
                if (ch > maxLow) {
                    maxLow = ch;
                }
                if (minLow == -1 || ch < minLow) {
                    minLow = ch;
                }
                return ch;
            }
        }
        retValue = extendedMap.get(ch);
        if (retValue == '\uffff') {
            int free = 0;
            // An ASCII character whose slot is taken looks in 32..127 first. If that range is
            // full, free is still 0 here and the high range is tried next.
            if (ch < 128) {
                free = findFreeLow();
                if (free != 0) {
                    charMap[free] = ch;
                    retValue = (char)free;
                }
                if (free > maxLow) {
                    maxLow = free;
                }
                if (minLow == -1 || free < minLow) {
                    minLow = free;
                }
            }

            if (free == 0) {
                free = findFreeHigh();
                if (free != 0) {
                    charMap[free] = ch;
                    retValue = (char)free;
                    if (free > maxHigh) {
                        maxHigh = free;
                    }
                    if (minHigh == -1 || free < minHigh) {
                        minHigh = free;
                    }
                } else if (ch >= 128) {
                    free = findFreeLow();
                    if (free != 0) {
                        charMap[free] = ch;
                        retValue = (char)free;
                        if (free > maxLow) {
                            maxLow = free;
                        }
                        if (minLow == -1 || free < minLow) {
                            minLow = free;
                        }
                    }
                }
            }
            if (free == 0) {
                if (LogManager.getApplicationLogger().isWarning()) {
                    LogManager.getApplicationLogger().warn("character 0x" + Integer.toHexString(ch) + " has not been found");
                }
                return '\uffff';
            }
            extendedMap.put(ch, (char)free);
        }

        return retValue;
    }

    /**
     * @return first free code between 32 and 127 or 0
     */
    private char findFreeLow() {
        for (int i = 32; i < 128; i++) {
            if (charMap[i] == 0) {
                return (char)i;
            }
        }
        return 0;
    }

    /**
     * @return first free code between 128 and 254 or 0
     */
    private char findFreeHigh() {
        // Code 255 is excluded, which matches the 255 limit used in reserveChars.
        for (int i = 128; i < 255; i++) {
            if (charMap[i] == 0) {
                return (char)i;
            }
        }
        return 0;
    }

    /**
     * Clears and allocates the buffer.
     */
    private void resetBuffer() {
        if (buffer == null) {
            buffer = new MemoryStream();
        } else {
            buffer.setLength(0);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MemoryStream getEncodingStream() {
        // computeRange() only takes effect on its first call, so characters mapped after that
        // first call do not widen the range.
        computeRange();

        resetBuffer();

        int prev = 0;

        // Both calls receive prev as 0, so the high pass always starts by writing its first code.
        writeRange(false, prev);
        writeRange(true, prev);

        return buffer;
    }

    /**
     *
     * @param high high
     * @param prev prev
     * @return run
     */
    private int writeRange(boolean high, int prev) {
        int position;
        int count = 0;
        int end = high ? maxHigh : maxLow;
        int start = high ? 128 : 0;
        for (position = start; position <= end; position++) {
            char encodedChar = charMap[position];
            if (encodedChar == 0) {
                continue;
            }
            char encoding = encodedChar;
            // Codes that map to themselves are left out; only remapped codes are written as
            // differences.
            if (encoding == position) {
                continue;
            }
            count++;
            // A code number is only written when the run of consecutive codes is broken; the names
            // that follow fill the run.
            if (prev != position - 1) {
                buffer.write(' ');
                buffer.writeIntAsString(position);
            }
            prev = position;

            String name;
            // A character without a glyph name, or one named sigma1, is written as a uniXXXX name
            // instead.
            if ((name = glyphName(encoding)) == null || "sigma1".equals(name)) {
                writeUnicodeHex(buffer, encoding);
            } else {
                buffer.write(' ');
                buffer.write('/');
                buffer.write(FontUtils.getBytes(name));
            }
        }
        return count;
    }

    /**
     * @return the widths of all codes between the first and the last code
     */
    public MemoryStream getWidthsStream() {
        computeRange();

        resetBuffer();

        for (int i = firstCode; i <= lastCode; i++) {
            int width;
            int c = charMap[i];
            // Unused codes inside the range get a width of 0, so the array keeps one entry per
            // code from firstCode to lastCode.
            if (c == 0) {
                width = 0;
            } else {
                width = encodedWidth(c);
            }
            buffer.write(' ');
            buffer.writeIntAsString(width);
        }
        return buffer;
    }

    /**
     *
     * @param ch int
     * @return width
     */
    public int encodedWidth(int ch) {
        return (encoding.getWidth(ch));
    }

    /**
     *
     * @param ch char
     * @return glyph name or <code>null</code>
     */
    private String glyphName(char ch) {
        String name = GlyphNames.getGlyphName(ch);
        return name;
    }

    /**
     *
     * @param size int
     * @return font
     */
    public SizedFontLayout getOrCreateFont(int size) {
        for (int i = 0; i < fonts.size(); i++) {
            SizedFontLayout font = fonts.get(i);
            if (font.getSize() == size) {
                return font;
            }
        }
        SizedFontLayout font = new SizedFontLayout(this, size);
        fonts.add(font);
        return font;
    }

    /**
     *
     * @return string
     */
    public String getName() {
        return name;
    }

    /**
     * @return Returns the style.
     */
    public int getStyle() {
        return style;
    }

    /**
     *
     * @return encoding
     */
    public CharEncoding2 getEncoding() {
        return encoding;
    }

    /**
     * build ToUnicode stream
     *
     * @return the cmap stream
     */
    public MemoryStream buildCMap() {
        computeRange(); // to ensure that firstCode and lastCode are computed
        MemoryStream fontJS = new MemoryStream();

        int count = 0;
        for (int i = firstCode; i <= lastCode; i++) {
            char ch = charMap[i];
            if (ch == 0) {
                continue;
            }
            // Each line is written as a pair: the code, then the Unicode value it stands for.
            writeHex(fontJS, i);
            fontJS.write(' ');
            writeHex(fontJS, ch);
            fontJS.write('\n');
            count++;
        }

        // now build the real cmap stream
        MemoryStream cmap = new MemoryStream();
        cmap.write(cmapHeader);
        cmap.write(cidSystemInfo);
        cmap.write(cmapNameType);
        cmap.write(codespaceStart);
        writeHex(cmap, firstCode);
        cmap.write(' ');
        writeHex(cmap, lastCode);
        cmap.write(codespaceEnd);
        cmap.writeIntAsString(count);
        cmap.write(bfcharStart);
        fontJS.writeTo(cmap);
        cmap.write(bfcharEnd);
        cmap.write(cmapFooter);

        return cmap;
    }

    /**
     * The writeHex method simplifies the writing of the Unicode values as Hex.
     * @param js stream to write to
     * @param hex value to write as Hex
     */
    private static void writeHex(MemoryStream js, int hex) {
        if (hex < 0) {
            throw new RuntimeException("illegal argument " + hex);
        }
        js.write('<');
        // Padding is added so that a value written with an odd number of hex digits gets an even
        // count, e.g. 0x5 becomes <05> and 0x1A3 becomes <01a3>. Values of 65536 and above are not
        // padded.
        if (hex < 16 || (hex >= 256 && hex < 4096)) {
            js.write('0');
        }
        byte[] bytes = FontUtils.getBytes(Integer.toHexString(hex));
        js.write(bytes);
        js.write('>');
    }

    /**
     * Fast access
     * @return key code
     */
    public int getFirstCode() {
        computeRange();
        return firstCode;
    }

    /**
     * Fast access
     * @return key code
     */
    public int getLastCode() {
        computeRange();
        return lastCode;
    }

    /**
     * computes the value range (firstCode & lastCode)
     */
    private void computeRange() {
        if (finalized) {
            return;
        }
        finalized = true;

        boolean hasLow = false;
        boolean lowOk = false;
        boolean hasHigh = false;
        boolean highOk = false;
        // firstCode takes the lowest code used, low before high, and lastCode takes the highest
        // code used, high before low.
        if (minLow != -1) {
            firstCode = minLow;
            hasLow = true;
            if (maxLow != -1) {
                lastCode = maxLow;
                lowOk = true;
            }
        } else if (maxLow != -1) {
            hasLow = true;
        }
        if (minHigh != -1) {
            hasHigh = true;
            if (!hasLow) {
                firstCode = minHigh;
            }
            if (maxHigh != -1) {
                lastCode = maxHigh;
                highOk = true;
            }
        } else if (maxHigh != -1) {
            hasHigh = true;
        }
        if (!hasLow && !hasHigh) {
            LogManager.getApplicationLogger().warn("no characters found in font " + name);
            firstCode = 0;
            lastCode = 0;
            return;
        }
        // A minimum without a maximum, or the other way round, is treated as inconsistent, and the
        // range collapses to 0..0.
        if ((hasLow && !lowOk) || (hasHigh && !highOk)) {
            String error = ("invalid byte mapping in font " + name);
            if (hasLow && !lowOk) {
                error += " in low";
                if (hasHigh && !highOk) {
                    error += " and high interval";
                } else {
                    error += " interval";
                }
            } else {
                error += " in high interval";
            }
            LogManager.getApplicationLogger().error(error);
            firstCode = 0;
            lastCode = 0;
            return;
        }

    }

    /**
     * The writeUnicodeHex method simplifies the writing of the Unicode values as Hex.
     * Ensures that a '/' is written, and all 4 characters of the unicode number are written
     * @param js memory stream
     * @param hex character
     */
    public static void writeUnicodeHex(MemoryStream js, char hex) {
        // The prefixes pad the hex value to four digits, e.g. 0xE9 becomes /uni00E9. Since the
        // argument is a char, the /u branch is never reached.
        if (hex < 16) {
            js.write(uniPrefix6);
        } else if (hex < 256) {
            js.write(uniPrefix4);
        } else if (hex < 4096) {
            js.write(uniPrefix2);
        } else if (hex < 65536) {
            js.write(uniPrefix);
        } else {
            js.write(uPrefix);
        }
        byte[] bytes = FontUtils.getBytes(Integer.toHexString(hex).toUpperCase());
        js.write(bytes);
    }

}
