package com.inet.report.renderer.pdf.model;

import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.report.renderer.pdf.writers.PngInfo;
import com.inet.report.renderer.pdf.writers.StreamEncoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

public class IndexedImage extends FlateImage {
	
	private int hival;
	
	private byte[] lookupTable;
	
	private static String BASE_COLOR_SPACE = "DeviceRGB";
	
	/**
	 * The color space parameter is not stored; BASE_COLOR_SPACE is always used.
	 */
	IndexedImage( PdfDocument document, byte[] body, int width, int height, String colorSpace, int hival, byte[] lookupTable)
	{
		// 3 is the PNG color type for indexed images
		super( document, body, width, height, 3 );
		this.hival = hival;
		// A table too short for hival is rejected, and a longer one is truncated to exactly 3 *
		// (hival + 1) bytes. An exact-size array is kept without copying.
		if( lookupTable.length < 3 * ( hival + 1 ) )
		{
			throw new IllegalArgumentException( "number of values in lookup table " + lookupTable.length + " must be equal to 3*( hival+1 )= " + 3 * ( hival + 1 ) );
		}
		else if( lookupTable.length > 3 * ( hival + 1 ) )
		{
			LogManager.getApplicationLogger().warn( "number of values in lookup table " + lookupTable.length + " will be trunkate to 3*( hival+1 )=" + 3 * ( hival + 1 ) );
			this.lookupTable = Arrays.copyOf( lookupTable, 3 * ( hival + 1 ) );
		}
		else
		{
			this.lookupTable = lookupTable;
		}
	}
	
	static void unpackIndices(PngInfo pngInfo) throws IOException
	{
		// Decompresses the PNG data, undoes the row filter named by the byte at the start of each
		// row, drops that byte and recompresses the bare indices. The result is the only form
		// FlateImage writes without a predictor for color type 3.
		byte[] inflatedData = inflate( pngInfo );
		int width = pngInfo.getWidth();
		int height = pngInfo.getHeight();
		int bitsPerSample = pngInfo.getBitDepth();
		// At 8 bits per sample, one byte per pixel: width 4 and height 2 give 8 index bytes from
		// 10 source bytes.
		int rowBytes = (width * bitsPerSample + 7) / 8;
		byte[] unpacked = new byte[rowBytes * height];
		if(pngInfo.getInterlaceMethod() == 0)
		{
			int srcIndex = 0;
			int filter = 0;
			for( int i=0; i< unpacked.length; ++i )
			{
				// read the filter byte at the start of each row
				if( i % rowBytes == 0 )
				{
					filter = inflatedData[srcIndex++];
				}
				// undo the row filter with the byte to the left (a), above (b) and above left (c)
				int x = inflatedData[srcIndex++] & 0xFF;
				int a = i % rowBytes > 0 ? unpacked[i - 1] & 0xFF : 0;
				int b = i >= rowBytes ? unpacked[i - rowBytes] & 0xFF : 0;
				int c = i % rowBytes > 0 && i >= rowBytes ? unpacked[i - 1 - rowBytes] & 0xFF : 0;
				switch( filter )
				{
					case 1:
						x += a;
						break;
					case 2:
						x += b;
						break;
					case 3:
						x += ( a + b ) / 2;
						break;
					case 4:
						x += paeth( a, b, c );
						break;
				}
				unpacked[i] = (byte)x;
			}			
		}
		pngInfo.setData( StreamEncoder.compress( unpacked ));
	}
	
	/**
	 * PNG Paeth predictor.
	 */
	private static int paeth( int a, int b, int c )
	{
		int p = a + b - c;
		int pa = Math.abs( p - a );
		int pb = Math.abs( p - b );
		int pc = Math.abs( p - c );
		if( pa <= pb && pa <= pc )
		{
			return a;
		}
		return pb <= pc ? b : c;
	}
	
	private static byte[] inflate(PngInfo pngInfo) throws IOException
	{
		// PNG image data is a zlib stream, which InflaterInputStream reads with its default
		// settings.
		InflaterInputStream in = new InflaterInputStream( new ByteArrayInputStream(pngInfo.getData()));
		return IOFunctions.readBytes( in );
	}

	@Override
	protected String getColorSpace()
	{
		// Produces e.g. "[/Indexed /DeviceRGB 1 <FF0000 00FF00>]" for a two-entry palette.
		StringBuilder s = new StringBuilder();

		s.append("[/Indexed /");
		s.append(BASE_COLOR_SPACE);
		s.append(' ');
		s.append(hival);
		s.append(' ');
		appendLookup( s, lookupTable );

		return s.toString();
	}
	
	private void appendLookup( StringBuilder s, byte[] lookupTable )
	{
		int count = 0;
		s.append("<");
		for( byte b : lookupTable )
		{
			// A space between RGB triples for readability; PDF ignores whitespace in hex strings.
			if (count == 3)
			{
				s.append(' ');
				count = 0;
			}
			// %X formats a negative byte as unsigned, so -1 becomes "FF".
			s.append(String.format("%02X", b));
			count++;
		}
		s.append(">]");
	}
}
