/*
 * Assigns one-byte codes to the characters of a text and writes the font data for those codes.
 * addCharacters reserves room for new characters, then encodeText gives each one a code: printable
 * ASCII stays on its own code while that slot is free, and other characters take free low or high
 * codes, recorded both ways in codeMap and charMap. The bounds of the used low and high codes feed
 * ensureRange, which fixes firstCode and lastCode once. toStream, getWidthArray and buildCMap then
 * walk those codes to write glyph name differences, per-code encoder values and the ToUnicode
 * CMap.
 */
package com.inet.font.layout;

import com.inet.font.FontUtils;
import com.inet.font.cepack.CharCodeEncoder;
import com.inet.font.cepack.GlyphNames;
import com.inet.lib.list.CharCharMap;
import com.inet.lib.list.CharList;
import com.inet.lib.list.ObjectList;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;

/**
 * Assigns single byte codes to the characters of a font and builds the encoding
 * differences, the widths and the ToUnicode CMap for these codes.
 */
public class ToUnicodeCMap implements StreamProvider, Serializable
{

	/**
	 * Glyph name prefixes that writeHexChar picks by the size of the value, so that the hex digits
	 * after "uni" always make four; " /u" serves values above 0xFFFF.
	 */
	private static final byte[] GLYPH_NAME_UNI = FontUtils.getBytes( " /uni" );

	private static final byte[] GLYPH_NAME_UNI_0 = FontUtils.getBytes( " /uni" + "0".toUpperCase() );

	private static final byte[] GLYPH_NAME_UNI_00 = FontUtils.getBytes( " /uni" + "00".toUpperCase() );

	private static final byte[] GLYPH_NAME_UNI_000 = FontUtils.getBytes( " /uni000" );

	private static final byte[] GLYPH_NAME_U = FontUtils.getBytes( " /u" );

	/**
	 * Fixed parts of the CMap program, which buildCMap writes in this order around the codespace
	 * range and the bfchar entries.
	 */
	private static final byte[] CMAP_HEADER = FontUtils.getBytes( "/CIDInit /ProcSet findresource begin 12 dict begin begincmap " );

	private static final byte[] CID_SYSTEM_INFO = FontUtils.getBytes( "/CIDSystemInfo << /Registry (F4+0) /Ordering (T1UV) /Supplement 0 >> def\n" );

	private static final byte[] CMAP_NAME = FontUtils.getBytes( "/CMapName /F4+0 def\n/CMapType 2 def\n" );

	private static final byte[] CODESPACE_BEGIN = FontUtils.getBytes( "1 begincodespacerange " );

	private static final byte[] CODESPACE_END = FontUtils.getBytes( " endcodespacerange\n" );

	private static final byte[] BFCHAR_BEGIN = FontUtils.getBytes( " beginbfchar\n" );

	private static final byte[] BFCHAR_END = FontUtils.getBytes( "endbfchar\n" );

	private static final byte[] CMAP_FOOTER = FontUtils.getBytes( "endcmap CMapName currentdict /CMap defineresource pop end end" );

	/**
	 * Indexed by byte code and holds the Unicode character given that code; 0 marks a free code,
	 * and a value equal to its index means printable ASCII kept on its own code.
	 */
	private char[] codeMap = new char[256];

	/**
	 * Maps a Unicode character to its assigned code, only for characters not kept on their own
	 * ASCII code.
	 */
	private CharCharMap charMap;

	/**
	 * Characters accepted by addCharacters but not yet encoded; they count against the free-code
	 * budget until encodeText clears them.
	 */
	private CharList pendingChars = new CharList();

	/**
	 * Smallest and largest used code below 0x80, or -1 while none is used; highMin and highMax do
	 * the same for the codes from 0x80.
	 */
	private int lowMin = -1;

	private int lowMax = -1;

	private int highMin = -1;

	private int highMax = -1;

	/**
	 * Code range that ensureRange resolves once; it is 0 to 0 when no usable range was found.
	 */
	private int firstCode;

	private int lastCode;

	private String name;

	private CharCodeEncoder encoder;

	private ObjectList groups;

	private MemoryStream stream;

	/**
	 * Set by the first ensureRange call, so later mappings no longer change firstCode and
	 * lastCode.
	 */
	private boolean resolved = false;

	/**
	 * Number of ASCII characters placed on their own code.
	 */
	private int mappedCount;

	private int style;

  //////////////////////////////////////////////////////////////////////////////

	public ToUnicodeCMap( String name, int style, int encoding )
	{
		this.name = name;
		charMap = new CharCharMap();
		encoder = CharCodeEncoder.create( encoding, style );
		groups = new ObjectList();
		this.style = style;
	}

	/**
	 * Reserves codes for the new characters of text and returns false once they no longer fit. The
	 * budget is 255 minus the 32 control codes, minus every code already used or pending, so an
	 * empty map gives 223. Control characters, ASCII already on its own code and repeated
	 * characters cost nothing. On false, the characters counted before the budget ran out stay
	 * pending.
	 */
	public boolean addCharacters( String text )
	{
		int pendCount = pendingChars.size();
		int freeChars = 255 - charMap.size() - mappedCount - 32 - pendCount;

		for( int i = 0; i < text.length(); i++ )
		{
			char c = text.charAt( i );
			if( c < 0x80 )
			{
				if( c < 0x20 || codeMap[c] == c )continue;
			}

			if( pendingChars.indexOf( c ) != -1 || charMap.contains( c ) )continue;

			if( freeChars-- > 0 )
			{
				pendingChars.addElement( c );
			}
			else return false;
		}

		return true;
	}

  //////////////////////////////////////////////////////////////////////////////

	public byte[] encodeText( String text )
	{
		// Each character becomes one byte through mapChar, which assigns a code on first use;
		// codes 0x80 and above come out as negative bytes.
		int tl = text.length();
		byte[] raw = new byte[tl];

		for( int i = 0; i < tl; i++ )
		{
			char c = text.charAt( i );

			raw[i] = (byte)mapChar( c );
		}

		// The pending characters are now held in charMap or mappedCount, so clearing them keeps
		// them from being counted twice in the budget.
		pendingChars.clear();
		return raw;
	}

	/**
	 * Returns the code for c and assigns one on first use. Control characters return unchanged,
	 * and printable ASCII takes its own code while that code is free. Otherwise an ASCII character
	 * tries the free low codes before the high ones, and any other character tries high before
	 * low. For example, é gets 0x82 when 0x80 and 0x81 are taken. Throws when no code is free.
	 */
	private char mapChar( char c )
	{
		if( c < 0x80 )
		{
			if( c < 0x20 || codeMap[c] == c )return c;

			if( codeMap[c] == 0 )
			{
				codeMap[c] = c;
				mappedCount++;

				if( c > lowMax )lowMax = c;
				if( lowMin == -1 || c < lowMin )lowMin = c;

				return c;
			}
		}

		char code = charMap.get( c );

		if( code == '\uffff' )
		{
			char tc = 0;

			if( c < 0x80 )
			{
				if( (tc = findFreeLowCode()) != 0 )
				{
					codeMap[tc] = c;
					code = tc;
				}

				if( tc > lowMax )lowMax = tc;
				if( lowMin == -1 || tc < lowMin )lowMin = tc;
			}

			if( tc == 0 )
			{
				if( (tc = findFreeHighCode()) != 0 )
				{
					codeMap[tc] = c;
					code = tc;

					if( tc > highMax )highMax = tc;
					if( highMin == -1 || tc < highMin )highMin = tc;
				}
				else if( c >= 0x80 && (tc = findFreeLowCode()) != 0 )
				{
					codeMap[tc] = c;
					code = tc;

					if( tc > lowMax )lowMax = tc;
					if( lowMin == -1 || tc < lowMin )lowMin = tc;
				}
			}

			if( tc == 0 )throw new RuntimeException( "code not found" );

			charMap.put( c, tc );
		}

		return code;
	}

	/**
	 * Returns the first free code from 0x20 to 0x7F, or 0 when none is free; 0 works as the marker
	 * because it is never a candidate.
	 */
	private char findFreeLowCode()
	{
		for( int i = 0x20; i < 0x80; i++ )
		{
			if( codeMap[i] == 0 )return (char)i;
		}

		return 0;
	}

	/**
	 * Same scan over 0x80 to 0xFE, so code 0xFF is never handed out.
	 */
	private char findFreeHighCode()
	{
		for( int i = 0x80; i < 0xFF; i++ )
		{
			if( codeMap[i] == 0 )return (char)i;
		}

		return 0;
	}

	/**
	 * toStream and getWidthArray share this one buffer, so each call empties the stream the other
	 * one returned.
	 */
	private void resetStream()
	{
		if( stream == null )stream = new MemoryStream();

		else stream.setLength( 0 );
	}

	/**
	 * Writes the remapped codes with their glyph names, first for the low and then for the high code range.
	 */
	@Override
	public MemoryStream toStream()
	{
		ensureRange();
		resetStream();

		int lc = 0;
		int lp = 0;
		// The first pass covers codes 0 to lowMax and the second covers 0x80 to highMax.
		for( int i = 0; i < 2; i++ )
		{
			lc += writeMappings( i != 0, lp );
		}
		return stream;
	}

	/**
	 * Writes one entry for each code whose character is not on its own code and returns how many
	 * it wrote. A code number is written only where the run of codes breaks, with glyph names
	 * after it, so codes 128, 129 and 131 write 128, two names, then 131 and one name. lp starts
	 * at 0 for each range, so each range opens with its code number.
	 */
	private int writeMappings( boolean offset, int lp )
	{
		int count = 0;
		int toC = offset ? highMax : lowMax;

		for( int fc = offset ? 0x80 : 0; fc <= toC; fc++ )
		{
			char uc = codeMap[fc];
			if( uc != 0 && uc != fc )
			{
				count++;

				if( lp != (fc - 1) )
				{
					stream.write( 32 );
					stream.writeIntAsString( fc );
				}

				lp = fc;

				String gn;

				// Characters without a known glyph name, and the name sigma1, are written as a
				// uniXXXX name instead.
				if( (gn = getGlyphName( uc )) != null && !"sigma1".equals( gn ) )
				{
					stream.write( 32 );
					stream.write( 47 );
					stream.write( FontUtils.getBytes( gn ) );
				}
				else
				{
					writeHexChar( stream, uc );
				}
			}
		}
		return count;
	}

	/**
	 * For each code from firstCode to lastCode, writes the encoder's value for its character, or 0
	 * for a free code, each after a space.
	 */
	public MemoryStream getWidthArray()
	{

		ensureRange();
		resetStream();

		int count = 0;

		for( int i = firstCode; i <= lastCode; i++ )
		{
			char unicode = codeMap[i];

			int width;

			if( unicode == 0 )
			{
				width = 0;
			}
			else
			{
				width = getCode( unicode );
			}

			count++;
			stream.write( 32 );
			stream.writeIntAsString( width );
		}

		return stream;
	}

	/**
	 * Value from the CharCodeEncoder built from the encoding and style given to the constructor.
	 */
	public int getCode( char unicode )
	{
		return encoder.encode( unicode );
	}

	private String getGlyphName( char unicode )
	{
		return GlyphNames.lookup( unicode );
	}

	/**
	 * Returns the ScaledFont for this size, creating and keeping one on the first request, so each
	 * size maps to a single shared object.
	 */
	public ScaledFont getGroup( int size )
	{
		for( int i = 0; i < groups.size(); i++ )
		{
			ScaledFont current = (ScaledFont)groups.elementAt( i );
			if( current.getSize() == size )return current;
		}

		ScaledFont obj = new ScaledFont( this, size );
		groups.addElement( obj );
		return obj;
	}

	public String getName()
	{
		return name;
	}

	public int getStyle()
	{
		return style;
	}

	public CharCodeEncoder getEncoder()
	{
		return encoder;
	}

  //////////////////////////////////////////////////////////////////////////////

	public MemoryStream buildCMap()
	{
		ensureRange();

		// The bfchar entries go to a separate buffer first, because their count must be written
		// before them.
		MemoryStream os = new MemoryStream();
		int count = 0;

		// Every used code in the range gets an entry, including ASCII on its own code; for
		// example, code 0x41 holding A writes <41> <41>.
		for( int c = firstCode; c <= lastCode; c++ )
		{
			char uc = codeMap[c];
			if( uc == 0 )continue;

			writeHexInt( os, c );
			os.write( 32 );
			writeHexInt( os, uc );
			os.write( 10 );

			count++;
		}

		MemoryStream ms = new MemoryStream();
		ms.write( CMAP_HEADER );
		ms.write( CID_SYSTEM_INFO );
		ms.write( CMAP_NAME );
		ms.write( CODESPACE_BEGIN );
		writeHexInt( ms, firstCode );
		ms.write( 32 );
		writeHexInt( ms, lastCode );
		ms.write( CODESPACE_END );
		ms.writeIntAsString( count );
		ms.write( BFCHAR_BEGIN );
		os.writeTo( ms );
		ms.write( BFCHAR_END );
		ms.write( CMAP_FOOTER );

		return ms;
	}

	/**
	 * Writes value as lowercase hex in angle brackets, padded to an even number of digits up to
	 * four: 7 gives <07> and 0x3a9 gives <03a9>. Negative values throw.
	 */
	private static void writeHexInt( MemoryStream stream, int value )
	{
		if( value < 0 )throw new RuntimeException( "illegal argument " + value );

		stream.write( '<' );
		if( value < 16 || (value >= 256 && value < 4096) )stream.write( 48 );

		stream.write( FontUtils.getBytes( Integer.toHexString( value ) ) );
		stream.write( '>' );
	}

  //////////////////////////////////////////////////////////////////////////////

	public int getFirstCode()
	{
		ensureRange();
		return firstCode;
	}

  //////////////////////////////////////////////////////////////////////////////

	public int getLastCode()
	{
		ensureRange();
		return lastCode;
	}

  //////////////////////////////////////////////////////////////////////////////

	private void ensureRange()
	{
		// firstCode comes from the low minimum, else from the high minimum, and lastCode comes
		// from the high maximum, else from the low maximum. Low codes 0x41 to 0x5A with high codes
		// 0x80 to 0x85 give 0x41 to 0x85.
		if( resolved )return;

		resolved = true;
		boolean lowHas = false, lowComp = false;
		boolean highHas = false, highComp = false;

		if( lowMin != -1 )
		{
			firstCode = lowMin;
			lowHas = true;

			if( lowMax != -1 )
			{
				lastCode = lowMax;
				lowComp = true;
			}
		}
		else if( lowMax != -1 )
		{
			lowHas = true;
		}

		if( highMin != -1 )
		{
			highHas = true;

			if( !lowHas )
				firstCode = highMin;

			if( highMax != -1 )
			{
				lastCode = highMax;
				highComp = true;
			}
		}
		else if( highMax != -1 )
		{
			highHas = true;
		}

		if( !lowHas && !highHas )
		{
			LogManager.getApplicationLogger().warn( "no characters found in font " + name );
			firstCode = 0;
			lastCode = 0;
			return;
		}

		// A range with only one of its two bounds set is logged as an error, and the result falls
		// back to 0 to 0, as it does when there are no characters.
		if( (lowHas && !lowComp) || (highHas && !highComp) )
		{
			String msg = "invalid byte mapping in font " + name;

			if( lowHas && !lowComp )
			{
				msg += " in low";
				if( highHas && !highComp )
				{
					msg += " and high interval";
				}
				else msg += " interval";
			}
			else msg += " in high interval";

			LogManager.getApplicationLogger().error( msg );
			firstCode = 0;
			lastCode = 0;
			return;
		}
	}

	/**
	 * Writes a space and a uni glyph name with four uppercase hex digits, so 0xE9 gives "
	 * /uni00E9".
	 */
	public static void writeHexChar( MemoryStream stream, char unicode )
	{
		if( unicode < 0x10 )
		{
			stream.write( GLYPH_NAME_UNI_000 );
		}
		else if( unicode < 0x100 )
		{
			stream.write( GLYPH_NAME_UNI_00 );
		}
		else if( unicode < 0x1000 )
		{
			stream.write( GLYPH_NAME_UNI_0 );
		}
		else if( unicode < 0x10000 )
		{
			stream.write( GLYPH_NAME_UNI );
		}
		else
		{
			stream.write( GLYPH_NAME_U );
		}

		stream.write( FontUtils.getBytes( Integer.toHexString( unicode ).toUpperCase() ) );
	}

}
