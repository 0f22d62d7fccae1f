package com.inet.font.layout;

import com.inet.font.FontUtils;
import com.inet.font.GlyphIndexMapper;
import com.inet.font.cepack.GlyphNames;
import com.inet.lib.list.CharCharMap;
import com.inet.lib.list.CharList;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Assigns single-byte character codes to the characters of an embedded font subset and writes the code mapping
 * and the widths of the assigned codes.
 */
public class SubsetEncoder implements StreamProvider {

  private static final byte[] prefixUni = FontUtils.getBytes(" /uni");
  private static final byte[] prefixUni0 = FontUtils.getBytes(" /uni0");
  private static final byte[] prefixUni00 = FontUtils.getBytes(" /uni00");
  private static final byte[] prefixUni000 = FontUtils.getBytes(" /uni000");
  private static final byte[] prefixU = FontUtils.getBytes(" /u");


  /**
   * The character assigned to each single-byte code (0–255); 0 means the code is not used.
   **/
  private char[] charToCode = new char[256];
  /**
   * Maps characters that are not encoded by their own code to the assigned byte code, so the same character is
   * encoded consistently across multiple `encode` calls.
   **/
  private CharCharMap overflowMap;
  /**
   * Characters queued by a call to `reserveChars` but not yet committed to a code position by an `encode` call.
   */
  private CharList pending = new CharList();
  /**
   * Minimum and maximum byte codes currently assigned in the low range `[0, 127]`.
   * -1 means no code has been assigned yet in that range.
   */
  private int lowMin = -1, lowMax = -1;
  /**
   * Minimum and maximum byte codes assigned in the high range `[128, 254]`.
   * -1 means no code has been assigned yet in that range.
   */
  private int highMin = -1, highMax = -1;
  private int firstCode, lastCode;
  private GlyphIndexMapper font;
  private MemoryStream output;
  private boolean rangesComputed = false;
  private int usedCount;

  /**
   * Constructor for the encoder.
   *
   * @param font A {@link GlyphIndexMapper}, may not be null
   */
  public SubsetEncoder(@Nonnull GlyphIndexMapper font) {
    this.font = font;
    this.overflowMap = new CharCharMap();
  }


  /**
   * Registers the characters of a text that do not have a code yet. Characters already present in `overflowMap` or
   * already pending are skipped. When not enough codes are left the method returns `false` so the caller can open a new
   * font subset.
   *
   * @param text Text which will be processed by this encoder
   * @return `true` if there are enough codes left in this encoder
   */
  public boolean reserveChars(String text) {
    // the 32 codes below the space are never assigned
    int remaining = 255 - overflowMap.size() - usedCount - 32 - pending.size();
    for( int i = 0; i < text.length(); i++ ) {
      char ch = text.charAt( i );
      // ASCII characters that already hold their own code need no new code; control characters are
      // passed through unchanged.
      if( ch >= 128 || (ch >= 32 && charToCode[ch] != ch) ) {
        if( pending.indexOf( ch ) == -1 && !overflowMap.contains( ch ) ) {
          // When this returns false, the characters added earlier in the same call stay pending.
          if( remaining-- <= 0 ) {
            return false;
          }
          pending.addElement( ch );
        }
      }
    }
    return true;
  }

  /**
   * Encode a string so it contains character codes instead of unicode codes.
   *
   * @param txt A String.
   * @return The encoded string
   */
  @Nonnull
  public byte[] encode(String txt) {
    int len = txt.length();
    byte[] bytes = new byte[len];
    for( int i = 0; i < len; i++ ) {
      // The char-to-byte cast gives negative byte values for codes of 128 and above; the byte
      // pattern is what matters.
      bytes[i] = (byte)mapChar( txt.charAt( i ) );
    }
    // Pending characters are dropped after each encode, so reserveChars must be called again
    // before the next text.
    pending.clear();
    return bytes;
  }

  /**
   * Maps a single character to a character code. Characters below 128 use their own code if it is free; other characters
   * get a free code from the low or high range and are stored in the overflowMap.
   *
   * @param c The character to encode
   * @return The mapped character code
   */
  private char mapChar(char c) {
    if( c < 128 ) {
      // Control characters are passed through without being recorded, so they never appear in the
      // output or the ranges.
      if( c < 32 || charToCode[c] == c ) {
        return c;
      }
      if( charToCode[c] == 0 ) {
        // not used yet
        charToCode[c] = c;
        // usedCount counts only ASCII characters placed at their own code; overflow codes are
        // counted through the size of overflowMap.
        usedCount++;
        if( c > lowMax ) {
          lowMax = c;
        }
        if( lowMin == -1 || c < lowMin ) {
          lowMin = c;
        }
        return c;
      }
    }
    char code = overflowMap.get( c );
    if( code == '\uffff' ) {
      char newCode = 0;
      // An ASCII character whose own code is taken tries the low range first and then the high
      // range.
      if( c < 128 ) {
        newCode = findFreeLowCode();
        if( newCode != 0 ) {
          charToCode[newCode] = c;
          code = newCode;
        }
        // This also runs when newCode is 0, which can set lowMin to 0 even though no code was
        // assigned.
        if( newCode > lowMax ) {
          lowMax = newCode;
        }
        if( lowMin == -1 || newCode < lowMin ) {
          lowMin = newCode;
        }
      }
      if( newCode == 0 ) {
        newCode = findFreeHighCode();
        if( newCode != 0 ) {
          charToCode[newCode] = c;
          code = newCode;
          if( newCode > highMax ) {
            highMax = newCode;
          }
          if( highMin == -1 || newCode < highMin ) {
            highMin = newCode;
          }
        } else if( c >= 128 ) {
          // the high range is full, use the low range for this character
          newCode = findFreeLowCode();
          if( newCode != 0 ) {
            charToCode[newCode] = c;
            code = newCode;
            if( newCode > lowMax ) {
              lowMax = newCode;
            }
            if( lowMin == -1 || newCode < lowMin ) {
              lowMin = newCode;
            }
          }
        }
      }
      if( newCode == 0 ) {
        // This happens only when no code is left in either range; reserveChars is meant to stop
        // callers before that.
        throw new IllegalStateException( "code not found" );
      }
      overflowMap.put( c, newCode );
    }
    return code;
  }

  /**
   * Finds a free char code in the low range (32–127). 0 is not a valid code
   *
   * @return The free code or 0
   */
  private char findFreeLowCode() {
    // Codes below the space are never searched, so 0 can safely mean "none found".
    for( char i = ' '; i < 128; i++ ) {
      if( charToCode[i] == 0 ) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Finds a free char code in the high range (128–254). 0 is not a valid code
   *
   * @return The free code or 0
   */
  private char findFreeHighCode() {
    // The search stops before 255, so code 255 is never assigned.
    for( char i = 128; i < 255; i++ ) {
      if( charToCode[i] == 0 ) {
        return i;
      }
    }
    return 0;
  }

  private void resetStream() {
    if( output == null ) {
      output = new MemoryStream();
    } else {
      output.setLength( 0 );
    }
  }

  /**
   * Writes the glyph names of all codes that are not mapped to their own character.
   *
   * @return The stream with the code and glyph name entries.
   */
  @Override
  public MemoryStream toStream() {
    // The range is fixed on the first call, so characters encoded after that do not widen
    // firstCode and lastCode.
    computeRange();
    resetStream();
    int lastCode = 0;
    boolean firstHighRange = false;
    // Passing lastCode 0 starts each range with an index entry; the low range only skips it if its
    // first entry is at code 1, which cannot happen.
    writeRange( firstHighRange, lastCode );

    lastCode = 0;
    firstHighRange = true;
    writeRange( firstHighRange, lastCode );

    return output;
  }

  /**
   * Writes the entries for a single byte range (low: 0-127, or high: 128-255) into the output stream. Continuous codes are grouped by writing the index only when the code is not the successor of the previous one.
   *
   * @param high `true` to write the high-range (128–255) slots, `false` for the low range (0–127)
   * @param lastCode The previous written code, used to decide whether a new index entry is needed
   */
  private void writeRange(boolean high, int lastCode) {
    int last = high ? highMax : lowMax;
    for (int i = high ? 128 : 0; i <= last; i++) {
      char unicode = charToCode[i];
      // Codes that hold their own character keep the standard encoding and need no entry.
      if (unicode == 0 || unicode == i) {
        // not used
        continue;
      }
      // An index is written only at a gap, so consecutive codes share one index, e.g. 130 /a 131
      // /b is written as " 130 /a /b".
      if (lastCode != i - 1) {
        // write index
        output.write(' ');
        output.writeIntAsString(i);
      }
      lastCode = i;
      String name;
      // The name "sigma1" is not used, so that character falls back to a uniXXXX name.
      if ((name = getGlyphName(unicode)) != null && !"sigma1".equals(name)) {
        output.write(' ');
        output.write('/');
        output.write(FontUtils.getBytes(name));
      } else {
        writeGlyphName(output, unicode);
      }
    }
  }

  /**
   * Writes the character widths for the entire code range [[getFirstCode], [getLastCode]] into the output stream, filling zeros for codes that have no character mapped.
   *
   * @return The widths of the characters
   */
  public MemoryStream getWidths() {
    computeRange();
    resetStream();
    // Every code from firstCode to lastCode gets one value, so the list lines up with the first
    // code.
    for (int i = firstCode; i <= lastCode; i++) {
      char w = charToCode[i];
      int width;
      if (w == 0) {
        width = 0;
      } else {
        width = getCharWidth(w);
      }
      output.write(' ');
      output.writeIntAsString(width);
    }
    return output;
  }

  public int getCharWidth(char w) {
    // This returns the glyph index from the mapper under the name of a width.
    return font.glyphIndex(w);
  }

  /**
   * Returns the glyph name of the character
   *
   * @param unicode The char code to get the name for.
   * @return The glyph name, or null if there is none
   */
  String getGlyphName(char unicode) {
    return GlyphNames.getName(unicode);
  }

  /**
   * Returns the smallest assigned code.
   *
   * @return Smallest assigned code
   */
  public int getFirstCode() {
    computeRange();
    return firstCode;
  }

  /**
   * Returns the biggest assigned code.
   *
   * @return Biggest assigned code
   */
  public int getLastCode() {
    computeRange();
    return lastCode;
  }

  /**
   * Computes the first and the last assigned code once.
   */
  private void computeRange() {
    // Computed only once: later assignments are ignored after the first call to this method or to
    // toStream or getWidths.
    if (rangesComputed) {
      return;
    }
    rangesComputed = true;
    boolean hasLow = false;
    boolean hasHighMin = false;
    boolean hasHigh = false;
    boolean hasHighMax = false;
    // test if the mapping is valid
    if (lowMin != -1) {
      firstCode = lowMin;
      hasLow = true;
      if (lowMax != -1) {
        lastCode = lowMax;
        hasHighMin = true;
      }
    } else if (lowMax != -1) {
      hasLow = true;
    }
    if (highMin != -1) {
      hasHigh = true;
      if (!hasLow) {
        firstCode = highMin;
      }
      if (highMax != -1) {
        lastCode = highMax;
        hasHighMax = true;
      }
    } else if (highMax != -1) {
      hasHigh = true;
    }
    if (!hasLow && !hasHigh) {
      LogManager.getApplicationLogger().warn("no characters found in font ");
      firstCode = 0;
      lastCode = 0;
      return;
    }
    // A range with a minimum but no maximum is logged, and the whole code range is reset to 0.
    if ((hasLow && !hasHighMin) || (hasHigh && !hasHighMax)) {
      String msg = "invalid byte mapping in font ";
      if (hasLow && !hasHighMin) {
        msg += " in low";
        if (hasHigh && !hasHighMax) {
          msg += " and high interval";
        } else {
          msg += " interval";
        }
      } else {
        msg += " in high interval";
      }
      LogManager.getApplicationLogger().error(msg);
      firstCode = 0;
      lastCode = 0;
      return;
    }
  }

  /**
   * Writes the uni-prefixed glyph name for the given character into the stream. The number of leading zeros in the hex code varies according to the code magnitude: less than 0x10 -> " /uni000N", 0x10–0xFF -> " /uni00HH", 0x100–0xFFF -> " /uni0HHH", 0x1000–0xFFFF -> " /uniHHHH".
   *
   * @param output The stream to write to
   * @param c The character whose glyph name should be written
   */
  public static void writeGlyphName(MemoryStream output, char c) {
    // The hex digits are padded to four, e.g. 0x41 writes " /uni0041" and 0x20AC writes "
    // /uni20AC".
    if( c < 0x10 ) {
      output.write( prefixUni000 );
    } else if( c < 0x100 ) {
      output.write( prefixUni00 );
    } else if( c < 0x1000 ) {
      output.write( prefixUni0 );
    } else if( c < 0x10000 ) {
      output.write( prefixUni );
    } else {
      // This branch cannot be reached with a char, which is always below 0x10000.
      output.write( prefixU );
    }
    output.write( FontUtils.getBytes( Integer.toHexString( c ).toUpperCase() ) );
  }
}
