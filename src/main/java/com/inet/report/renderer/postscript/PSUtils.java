package com.inet.report.renderer.postscript;

import com.inet.report.util.MemoryStream;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

/**
 * Helper methods and constants for writing PostScript.
 *
 */
class PSUtils
{
    /**
     * The scale factor of the device coordinates.
     */
    static final double DEVICE = 0.05;

    /**
     * Twips per point.
     */
    static final float TWIPS_PER_POINT = 20;

    /**
     * Twips per pixel. 1/96 in = 15 twips
     */
    static final float TWIPS_PER_PIXEL = 15;

    /**
     * Twips per pixel as integer. 1/96 in = 15 twips
     */
    static final int TWIPS_PER_PIXEL_INT = (int)TWIPS_PER_PIXEL;

    static final int BORDER_DISTANCE = 35;

    /**
     * Array with all possible hex digits.
     */
    static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * A single space character.
     */
    static final String SPACE = " ";
    
    /**
     * A single space character.
     */
    static final byte SPACE_BYTE = 32;

    /**
     * A single end of line character.
     */
    static final String EOL = "\n";

    /**
     * A single end of line character.
     */
    static final byte EOL_BYTE = 10;


    /** the streams that currently use a clipping set with setClip */
    private static final Set<MemoryStream> inClip = Collections.synchronizedSet( Collections.newSetFromMap( new WeakHashMap<MemoryStream, Boolean>() ) );

    /**
     * write one 8 bit hex character into the buffer
     *
     * @param buf The buffer to write to.
     * @param b the value, only the lowest 8 bits are used.
     */

    static void hex(StringBuilder buf, int b)
    {
        // Writes the high and low nibble of the lowest byte; for example, 0x1AB gives "AB".
        buf.append(HEX_DIGITS[(b & 0xFF) / 16]);
        buf.append(HEX_DIGITS[(b & 0xF)]);
    }


    /**
     * Encodes the binary data as a PostScript hex string. Each line holds up to 32 bytes of data. The data is padded
     * with zeros to a multiple of 4 bytes.
     *
     * @param base64ImageData the raw image data
     * @return a PS String of the data.
     */
    static String dumpString(byte[] base64ImageData)
    {
        final int length = base64ImageData.length;
              StringBuilder buffer = new StringBuilder();
		buffer.append(SPACE+'<'+SPACE);
        for (int pos = 0; pos < length; pos += 32)
        {
            for (int i = 0; i < 32 && pos+i < length; i++)
            {
                hex(buffer,base64ImageData[pos +i]);
            }
            // Every 65504 bytes of input, the hex string is closed and a new one is opened. A pos
            // value of 65472 is the last 32-byte row before that boundary.
            if(pos%65504==65472)
            {
            	buffer.append("> " + EOL + " <");
            }
            else
            {
	        	// A newline goes between rows only, never after the last row.
	        	if(pos+32<length)
	        	{
	        		buffer.append(EOL);
	        	}
            }
        }
        // Pads the output to a multiple of 4 bytes with zero bytes; for example, 5 bytes get 3
        // "00" pairs.
        if((length & 3) != 0)
        {
        	int haveEmpty = 4 - (length & 3);
        	for (int pos = 0; pos < haveEmpty; pos++)
        	{
        		buffer.append("00");
        	}
        }
        buffer.append(SPACE+'>'+SPACE);
        return new String(buffer);
    }

    /**
     * Writes a translation into the memory stream.
     *
     * @param height the height
     * @param out a {@link MemoryStream} instance of {@link MemoryStream}.
     */
    static void writeTranslateCoordinates(int height, MemoryStream out)
    {
        // Scales twips to points (times 0.05) and flips the y axis; the translate then moves the
        // origin by the page height, so y grows downward from the top.
        out.writeString("0.05 -0.05 scale"+EOL);
        out.writeString("0 "+ (0-height) +" translate"+EOL);
    }

    /**
     * Writes a line width into the memory stream.
     *
     * @param w the line width
     * @param out a {@link MemoryStream} instance of {@link MemoryStream}.
     */
    static void writeLineWidth(double w, MemoryStream out)
    {
        out.writeString(w + "  w" + EOL);
    }

    /**
     * Write the last statements of a page
     *
     * @param out Target to write
     */
    static void writePageTrailer(MemoryStream out)
    {
        out.writeString("SP"+EOL);
        out.writeString("%%PageTrailer"+ EOL );
    }

    /**
     * Write the charts into the document
     *
     * @param out Target to write
     * @param chart the chart stream
     */
    static void disposeChartImages(MemoryStream out, MemoryStream chart)
    {
        out.writeString("%charts" + EOL);
        chart.writeTo(out);
        out.writeString("%end charts" + EOL);
    }

    /**
     * Writes a save of the current graphics state
     *
     * @param active memory stream
     */
    static void writeGsave(MemoryStream active)
    {
        active.writeString("q" + EOL);
    }

    /**
     * Restore the saved graphics state
     *
     * @param active memory stream
     *
     */
    static void writeGrestore(MemoryStream active)
    {
        active.writeString("Q" + EOL );
    }

    /**
     * writes a clipping path
     *
     * @param ps  the memory stream
     * @param bpath the path of the shape
     * @param windingRule the winding rule; any value other than 1 uses the even-odd operator
     */
    static void writeClip(MemoryStream ps, ArtBpathList bpath, int windingRule)
    {
        ArtBpath.writeBpath(ps, bpath);
        ps.writeByte('W');
        // Winding rule 1 gives "W" (nonzero); any other value gives "W*" (even-odd).
        if (windingRule != 1)
        {
            ps.writeByte('*');
        }
        ps.writeByte('\n');
    }

    /**
     * writes a rectangle for clipping after saving the graphics state. The rectangle is enlarged by 15 on each side.
     * A clipping set before with this method is reset first.
     *
     * @param x1 - the first x corner, from the caller
     * @param y1 - the first y corner, from the caller
     * @param w - the width, from the caller
     * @param h - the height, from the caller
     * @param b - the stream
     */
    static void setClip(int x1, int y1, int w, int h, MemoryStream b)
    {
        // Only one setClip region is active at a time: an earlier one is restored before the new
        // one is saved. inClip is tracked separately for each stream.
        if (inClip.contains(b))
            PSUtils.resetClip(b);
        inClip.add(b);
        PSUtils.writeGsave(b);
        // The clip rectangle is enlarged by 15 twips on each side; for example, w = 100 becomes
        // 130.
        PSUtils.writeClip(b, ArtBpath.draw_rect(x1-15, y1-15, w+30, h+30), 1);
    }

    /**
     * saves the graphics state and writes a rectangle for clipping
     *
     * @param x1 - the first x corner, from the caller
     * @param y1 - the first y corner, from the caller
     * @param w - the width, from the caller
     * @param h - the height, from the caller
     * @param b - the stream
     */
    static void setShapeClip(int x1, int y1, int w, int h, MemoryStream b)
    {
          // Unlike setClip, this does not touch inClip; each call must be matched by its own
          // writeGrestore.
          writeGsave(b);
          PSUtils.writeClip(b, ArtBpath.draw_rect(x1, y1, w, h), 1);          
    }

    /**
     * remove the clipping area. Changes the inClip variable
     *
     * @param b - the stream
     */
    static void resetClip(MemoryStream b)
    {
        // Does nothing unless a clip was opened by setClip, so a duplicate reset cannot write an
        // unbalanced restore.
        if (!inClip.remove(b))
            return;
        PSUtils.writeGrestore(b);
    }

    /**
     * This functions concat ( Concatenate) a matrix to the CTM
     *  |  a  b  0 |
     *  |  c  d  0 |
     *  |  e  f  1 |
     *
     * @param memoryStream  the stream to write
     * @param matrix the 6 arguments of matrix in double
     */

    static void writeConcat(MemoryStream memoryStream, double[] matrix)
    {
        writetTansformationMatrix(memoryStream, matrix);
        String concat = " concat";
        memoryStream.writeString(concat);
        memoryStream.write('\n');
    }

    /**
     * Writes the matrix as a PostScript array
     * @param memoryStream the stream to write in
     * @param matrix the 6 arguments of matrix in double
     */
    private static void writetTansformationMatrix(MemoryStream memoryStream, double[] matrix)
    {
        // Writes exactly six entries, so the matrix must have at least six elements.
        memoryStream.write('[');
        memoryStream.writeString(Double.toString(matrix[0]));
        memoryStream.write(' ');
        memoryStream.writeString(Double.toString(matrix[1]));
        memoryStream.write(' ');
        memoryStream.writeString(Double.toString(matrix[2]));
        memoryStream.write(' ');
        memoryStream.writeString(Double.toString(matrix[3]));
        memoryStream.write(' ');
        memoryStream.writeString(Double.toString(matrix[4]));
        memoryStream.write(' ');
        memoryStream.writeString(Double.toString(matrix[5]));
        memoryStream.write(']');
    }

    /**
     * Writes a value pair in the stream
     *
     * @param mem Buffer for writing
     * @param p0 the first value
     * @param p1 the second value
     * @param end the end of this writing - for later use to but more stuff in a line
     */
    static void writePair(MemoryStream mem, int p0, int p1, @Nonnull String end)
    {
        mem.writeIntAsString(p0);
        mem.write(' ');
        mem.writeIntAsString(p1);
        mem.writeString(end);
    }

    /**
     * Writes a value pair in the stream
     *
     * @param mem Buffer for writing
     * @param p0 the first value
     * @param p1 the second value
     * @param end the end of this writing - for later use to but more stuff in a line
     */
    static void writePair(MemoryStream mem, double p0, double p1, @Nonnull String end)
    {
        mem.writeString(Double.toString(p0));
        mem.write(' ');
        mem.writeString(Double.toString(p1));
        mem.writeString(end);
    }
    
    /**
     * Writes a value trible in the stream
     *
     * @param mem Buffer for writing
     * @param p0 the first value
     * @param p1 the second value
     * @param p2 the third value
     * @param end the end of this writing - for later use to but more stuff in a line
     */
    static void writeTrible(MemoryStream mem, double p0, double p1, double p2, @Nonnull String end)
    {
        mem.writeString(Double.toString(p0));
        mem.write(' ');
        mem.writeString(Double.toString(p1));
        mem.write(' ');
        mem.writeString(Double.toString(p2));
        mem.writeString(end);
    }

}
