package com.inet.font.truetype;

import com.inet.font.FontUtils;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Superclass for subsettable fonts. These classes can represent both full and subset fonts.
 */
public abstract class TrueTypeSubsetFont extends TrueTypeFont2
{

  /**
   * Indexed by table count: floor(log2(n)) for n from 1 to 36, used for the sfnt search header.
   * For example 13 tables give 3, since 8 <= 13 < 16.
   */
  final static int[] TABLE_COUNT_LOG2 = { 0, 0, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4,
                                          4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5 };

  // subset: cmap, cvt, fpgm, glyf, head, hhea, hmtx, loca, max, prep
  // full: cmap, cvt, fpgm, glyf, head, hhea, hmtx, loca, max, prep, name, post, OS/2
  final static String[] TABLE_TAGS = { "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep",
                                       "name", "post", "OS/2" };

  private static final String[] SUBSET_TABLE_TAGS = { "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca",
                                                      "maxp", "prep" };

  private static final String[] CFF_SUBSET_TAGS = { "CFF ", "cmap" };

  private static final String[] CFF_FULL_TAGS = { "CFF ", "cmap", "head", "hhea", "hmtx", "maxp", "name", "post",
                                                  "OS/2" };

  private static final byte[] BIT_MASKS = { (byte)0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

  byte[] data;

  int dataOffset;

  /**
   * A map from glyph index to Unicode character. This is filled when glyphs are mapped.
   */
  char[] charMap;

  private boolean subset;

  /** 
   * the format version of the subset font files.
   */
  private static int FORMAT_VERSION = 3;

  private String fontName;

  public TrueTypeSubsetFont( TrueTypeFont3 font )
  {
    super( font );
    initCharMap();
  }

  public abstract byte[] toBytes( boolean includeMetrics, boolean addGlyphs ) throws IOException, IllegalStateException;

  protected void setSubset( boolean b )
  {
    subset = b;
  }

  protected boolean isSubset()
  {
    return subset;
  }

  /**
   * Initialize charMap from font file.
   */
  void initCharMap()
  {
    charMap = new char[getFontData().getGlyphLimit()];
    // 0xFFFF marks a glyph that has not been mapped to any character yet; every count and bitmap
    // below relies on this sentinel.
    Arrays.fill( charMap, '\uffff' );
  }

  /**
   * Returns the glyph index of the character, or 0 if the font has no glyph for it.
   */
  public char getGlyphOrZero( char c )
  {
    char glyph = getFontData().getGlyphIndex( c );

    // 0xFFFF from the font data means "no glyph" and is turned into 0, the glyph index used for
    // missing characters.
    return ((int)glyph == '\uffff') ? 0 : glyph;
  }

  /**
   * Returns an array of flags indicating which glyphs have been added.
   * 
   * @return an array of flags indicating which glyphs have been added
   */
  protected boolean[] getMappedFlags()
  {
    Object object = null;

    boolean[] flags = new boolean[charMap.length];
    for( int i = 0; i < charMap.length; i++ )
    {
      flags[i] = (charMap[i] != '\uffff');
    }

    return flags;
  }

  String[] getTableTags()
  {
    if( getFontData().getFontData().isType1() )
    {
      if( subset )
      {
        return CFF_SUBSET_TAGS;
      }
      return CFF_FULL_TAGS;
    }

    if( subset )
    {
      return SUBSET_TABLE_TAGS;
    }
    return TABLE_TAGS;
  }

  public int getTableOffset( int index ) throws IOException
  {
    TrueTypeFont3 fontData = getFontData();
    // -1 in the offset table marks a table absent from this font, which is reported as an
    // IOException.
    int offset = fontData.getFontData().getTableOffsets()[fontData.fontIndex][index];

    if( offset == -1 )
    {
      throw new IOException( "Table not found " + fontData.fontIndex + " : " + index );
    }
    return offset;
  }

  public int getTableLength( int index ) throws IOException
  {
    TrueTypeFont3 fontData = getFontData();
    int fontType = fontData.getFontIndex();
    if( fontData.getFontData().getTableOffsets()[fontType][index] == -1 )
    {
      throw new IOException( "Table not found " + fontData.fontIndex + " : " + index );
    }
    return fontData.getFontData().getTableLengths()[fontType][index];
  }

  /**
   * Store glyph (for Unicode character) at index in map.
   */
  @Override
  protected void mapGlyph( char charCode, int index )
  {
    // The index must be below the glyph limit used to size charMap, or the store throws
    // ArrayIndexOutOfBoundsException. A later mapping of the same glyph overwrites the earlier
    // character.
    charMap[index] = charCode;
  }

  int writeShort( byte[] b, int pos, int s )
  {
    b[pos++] = (byte)(s >> 8);
    b[pos++] = (byte)s;
    return pos;
  }

  int writeInt( byte[] b, int pos, int i )
  {
    b[pos++] = (byte)(i >> 24);
    b[pos++] = (byte)(i >> 16);
    b[pos++] = (byte)(i >> 8);
    b[pos++] = (byte)i;
    return pos;
  }

  void putShort( int s )
  {
    data[dataOffset++] = (byte)(s >> 8);
    data[dataOffset++] = (byte)s;
  }

  void putInt( int i )
  {
    data[dataOffset++] = (byte)(i >> 24);
    data[dataOffset++] = (byte)(i >> 16);
    data[dataOffset++] = (byte)(i >> 8);
    data[dataOffset++] = (byte)i;
  }

  void putTag( String tag )
  {
    byte[] bytes = FontUtils.getBytes( tag );
    System.arraycopy( bytes, 0, data, dataOffset, bytes.length );
    dataOffset += bytes.length;
  }

  /**
   * Calculate checksum.
   */
  int calcChecksum( byte[] b )
  {
    // Sums each byte column separately and then shifts and adds them, which equals the sum of
    // big-endian 32-bit words modulo 2^32. Trailing bytes beyond a multiple of 4 are ignored, so
    // callers pad tables to 4 bytes first.
    int hi0, hi1, hi2, hi3;

    hi0 = 0;
    hi1 = 0;
    hi2 = 0;
    hi3 = 0;

    int j = 0;
    for( int i = 0; i < b.length / 4; i++ )
    {
      hi0 += b[j++] & 0xFF;
      hi1 += b[j++] & 0xFF;
      hi2 += b[j++] & 0xFF;
      hi3 += b[j++] & 0xFF;
    }

    return hi3 + (hi2 << 8) + (hi1 << 16) + (hi0 << 24);
  }

  public void compressData()
  {
    data = deflate( data, data.length );
  }

  /**
   * Compresses the data with flate compression.
   * 
   * @param data the data to compress
   * @param lengthToCompress the length to compress
   * @return the compressed bytes.
   */
  static byte[] deflate( byte[] data, int lengthToCompress )
  {
    MemoryStream compressBytes = new MemoryStream();
    try
    {
      // Ending the Deflater explicitly releases its native memory; DeflaterOutputStream.close does
      // not end a Deflater supplied by the caller.
      final Deflater def = new Deflater();
      final DeflaterOutputStream zip = new DeflaterOutputStream( compressBytes, def );
      zip.write( data, 0, lengthToCompress );
      zip.close();
      def.end();
      data = compressBytes.toByteArray();
    }
    catch( Throwable e )
    {
      LogManager.getApplicationLogger().error( "font compress failed because of exception:" );
      LogManager.getApplicationLogger().error( e );
    }
    // On any failure the input array is returned unchanged, so callers cannot tell from the result
    // alone whether it was compressed.
    return data;
  }

  /**
   * Return number of glyphs mapped to Unicode code points.
   */
  public int getCharCount()
  {
    int count = 0;
    for( int i = 0; i < charMap.length; i++ )
    {
      if( charMap[i] != '\uffff' )
      {
        count++;
      }
    }
    return count;
  }

  public int getGlyphIndex( char i )
  {
    return getFontData().getMappedGlyph( i );
  }

  public char[] getCharMap()
  {
    return charMap;
  }

  /**
   * Returns a stream with the bitmap of the character set included in the font. The first bit
   * refers to character 0, the second to character 1, and so on.
   * 
   * @return a stream with the bitmap of the character set included in the font
   */
  public MemoryStream getCharSetBitmap()
  {
    boolean found = false;
    int maxIndex = 0;
    // Scans from the end so the bitmap is only as long as the highest mapped glyph needs. For
    // example, highest glyph 17 gives 17/8+1 = 3 bytes.
    int length = charMap.length - 1;
    for( int i = length; i >= 0; i-- )
    {
      if( charMap[i] != '\uffff' )
      {
        found = true;
        maxIndex = i;
        break;
      }
    }
    byte[] bitmap;
    if( found )
    {
      bitmap = new byte[(maxIndex / 8) + 1];
      for( int i = 0; i <= maxIndex; i++ )
      {
        // In format version 4 every glyph up to the highest mapped one is marked, not just the
        // mapped ones.
        if( getFormatVersion() == 4||charMap[i] != '\uffff' )
        {
          bitmap[i / 8] |= BIT_MASKS[i % 8];
        }
      }
    }
    else
    {
      // With no mapped glyph, a one-byte bitmap with only glyph 0 set is written, so the stream is
      // never empty.
      bitmap = new byte[1];
      bitmap[0] = BIT_MASKS[0];
    }
    MemoryStream stream = new MemoryStream( bitmap.length );
    stream.write( bitmap );
    return stream;
  }

  /**
   *  
   * @return the version of the subset font handling.
   */
  public static int getFormatVersion()
  {
    return FORMAT_VERSION;
  }

  /**
   * Reads a normal font from a RandomAccessFile into the data buffer. This implementation is an
   * extremly simple one concerning the memory use so the file should be small enought to be read
   * into the memory.
   * 
   * @param target the file to read the font from.
   * @throws IOException if the file could not be read.
   */
  protected void writeFontFile( RandomAccessFile target ) throws IOException
  {
    int length = 0;
    int tag = 0;
    TrueTypeFont fontData = getFontData().getFontData();
    int fontIndex = getFontData().fontIndex;
    int index = fontData.getTableTags()[fontIndex].length;
    for( tag = 0; tag < index; tag++ )
    {
      // Each table is padded to a multiple of 4 bytes. For example, length 5 takes (5+3)&~3 = 8.
      length += (((fontData.getTableLengths()[fontIndex][tag] + 3) & ~3)); 
    }

    // The header takes 12 bytes and each table directory entry 16 bytes, so table data starts
    // right after them. For example, 10 tables start at offset 172.
    int pos = 16 * index + 12;
    data = new byte[length + pos];
    dataOffset = 0;
    putInt( 0x00010000 );
    putShort( index );

    int algnShift = TABLE_COUNT_LOG2[index];
    // searchRange = 16 * largest power of two <= table count, and rangeShift = 16*count -
    // searchRange. For 10 tables that gives 128, 3 and 32.
    putShort( (1 << algnShift) * 16 );
    putShort( algnShift );
    putShort( (index - (1 << algnShift)) * 16 );
    for( tag = 0; tag < index; tag++ )
    {
      putTag( fontData.getTableTags()[fontIndex][tag] );
      int checkSum = fontData.getTableChecksums()[fontIndex][tag];
      putInt( checkSum );
      int tableLength = fontData.getTableLengths()[fontIndex][tag];
      // Offsets are written as they are computed here, so tables must be copied below in the same
      // order and with the same padding.
      putInt( pos );
      putInt( tableLength );
      pos += ((tableLength + 3) & ~3);
    }

    for( tag = 0; tag < index; tag++ )
    {
      int offset = fontData.getTableOffsets()[fontIndex][tag];
      int tableLength = fontData.getTableLengths()[fontIndex][tag];
      readTableData( target, offset, tableLength, data, dataOffset );
      dataOffset += (((tableLength + 3) & ~3)); 
    }
  }

  protected byte[] getData()
  {
    return data;
  }

  protected void setData( byte[] newData )
  {
    data = newData;
  }

  /**
   * @return the fontName
   */
  public String getFontName2()
  {
    return fontName;
  }

  /**
   * Sets the font name.
   */
  public void setFontName( String fontName )
  {
    this.fontName = fontName;
  }

  /**
   * Reads data from the random access file and can be replaced by an own implementation.
   * 
   * @param target to read the font from
   * @param tableOffset the offset within the file
   * @param tableLength the length of the data
   * @param buffer the buffer to fill the read data in.
   * @param bufferOffset the offset to use in the buffer.
   * @throws IOException if the data could not be read
   */
  void readTableData( RandomAccessFile target, int tableOffset, int tableLength, byte[] buffer, int bufferOffset )
      throws IOException
  {
    target.seek( tableOffset );
    // A single read call may return fewer bytes than requested; the result is not checked, and any
    // unread part of the buffer stays zero.
    target.read( buffer, bufferOffset, tableLength );
  }
}
