/*
 * Produces the bytes of a font for output: either the whole font program or its CFF table cut down
 * to the glyphs in use. toBytes picks the path from two flags, the font data's subset flag and
 * this loader's own flag. It reads file bytes through readFileRange or readFileBytes and hands CFF
 * bytes to subsetGlyphs, which parses them with Type1CFont and writes only the flagged glyphs.
 * Separately, onLoad sets customData, which shouldSubstitute then reports.
 */
package com.inet.font.type1;

import com.inet.font.truetype.TrueTypeFont3;
import com.inet.font.truetype.TrueTypeSubsetFont;
import com.inet.font.type1.structs.CffDataReader;
import com.inet.font.type1.structs.Type1CFont;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Loader for Type 1 / CFF font data that writes the font or a subset of it.
 */
public class Type1FontLoader extends TrueTypeSubsetFont {

    private boolean customData;

    public Type1FontLoader( TrueTypeFont3 font ) {
        super( font );
    }

    /**
     * @see com.inet.font.truetype.TrueTypeSubsetFont#toBytes(boolean, boolean)
     */
    @Override
    public byte[] toBytes( boolean compress, boolean subsetFont ) throws IOException, IllegalStateException {
        // The subset flag must be set first, because both the CFF branch and the final return read
        // it back through isSubset().
        super.setSubset( subsetFont );
        RandomAccessFile raf = null;
        MemoryStream out = null;
        try {
            TrueTypeFont3 font = getFontData();
            String fontPath = font.getFontData().getFontPath();
            // When the font data is not a subset, the whole file goes through writeFontFile and
            // the result is later taken from getData().
            if( !font.isSubset() ) {
                raf = new RandomAccessFile( fontPath, "r" );
                writeFontFile( raf );
            } else {
                // Looks up the CFF table for this font's index within the file. A -1 from either
                // the index table or the table offset means there is no CFF table, and the call
                // ends in an IOException.
                int cffTableIndex = getFontData().getFontData().getCffTableIndexes()[getFontData().getFontIndex()];
                int offset = -1;
                if( cffTableIndex == -1 || (offset = getTableOffset( cffTableIndex )) == -1 ) {
                    // table not found
                    throw new IOException( "Table CFF not found" );
                }
                int length = getTableLength( cffTableIndex );
                // This loader's own flag chooses between cutting the CFF table down to used glyphs
                // and returning the entire file, which skips compression.
                if( isSubset() ) {
                    byte[] cffData = readFileRange( fontPath, offset, length );
                    out = subsetGlyphs( cffData );
                } else {
                    return readFileBytes( fontPath );
                }
            }
            if( compress ) {
                compressData();
            }
        } catch( IOException e ) {
            throw e;
        } catch( Throwable e ) {
            // IOExceptions pass through unchanged, and any other failure, including runtime errors
            // from parsing, is wrapped in an IllegalStateException. The file is closed in finally
            // either way.
            throw new IllegalStateException( e );
        } finally {
            if( raf != null ) {
                try {
                    raf.close();
                    raf = null;
                } catch( Throwable e ) {
                    // ignore
                }
            }
        }
        // The glyph stream is returned only when both flags mark a subset, and it is null when
        // subsetGlyphs found no used glyphs. Otherwise the stored data is handed out and set to
        // null, so the loader does not keep it.
        if( isSubset() && getFontData().isSubset() ) {
            return (out != null) ? out.toByteArray() : null;
        } else {
            byte[] data = getData();
            setData( null );
            return data;
        }
    }

    @Override
    public void onLoad() {
        if( getFallback().height() != null ) {
            customData = true;
        }
    }

    @Override
    public boolean shouldSubstitute() {
        return customData;
    }

    /**
     * Reads length bytes starting at offset. On failure the stack trace is printed and no
     * exception reaches the caller; the result is null if opening the file failed.
     */
    byte[] readFileRange( String fontPath, int offset, int length ) {
        byte[] b = null;
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile( fontPath, "r" );
            b = new byte[length];
            in.seek( offset );
            in.read( b );
        } catch( IOException e ) {
            e.printStackTrace();
        } finally {
            if( in != null ) {
                try {
                    in.close();
                } catch( Exception e ) {
                    // ignore
                }
            }
        }
        return b;
    }

    byte[] readFileBytes( String fontPath ) {
        byte[] b = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream( fontPath );
            b = new byte[in.available()];
            in.read( b );
        } catch( IOException e ) {
            e.printStackTrace();
        } finally {
            if( in != null ) {
                try {
                    in.close();
                } catch( Exception e ) {
                    // ignore
                }
            }
        }
        return b;
    }

    MemoryStream subsetGlyphs( byte[] cffData ) throws IOException {
        boolean[] glyphsToUse = getMappedFlags();
        if( glyphsToUse == null ) {
            if( LogManager.getApplicationLogger().isWarning() ) {
                LogManager.getApplicationLogger().warn( "no used glyphs found" );
            }
            return null;
        }
        CffDataReader reader = new CffDataReader( cffData );
        Type1CFont unit = new Type1CFont( reader, getFontName2() );
        // Glyph 0 is forced into the subset because a CFF font keeps GID 0 (.notdef). An empty
        // flag array is left untouched.
        if( glyphsToUse.length != 0 ) {
            glyphsToUse[0] = true;
        }
        unit.parse();
        MemoryStream out = unit.write( glyphsToUse );
        return out;
    }

}
