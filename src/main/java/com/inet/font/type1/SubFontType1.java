package com.inet.font.type1;

import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SubFontTT;
import com.inet.font.truetype.TTFont;
import com.inet.font.type1.structs.CFFSubFontGenerator;
import com.inet.font.type1.structs.CffDataReader;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.SuppressFBWarnings;

/**
 * This class generates subset font files.
 *
 */
public class SubFontType1 extends SubFontTT {

    /**
     * Created lazily on the first warning; holds the already logged messages so each one is logged
     * only once per instance.
     */
    private List<String> fontWarnings;

    /**
     * Fixed at construction; a finder without postscript data, or no finder at all, leaves this
     * false.
     */
    private boolean hasPostscript;

    public SubFontType1( TTFont ttf, ReplacingFontFinder otfff2 ) {
        super( ttf, otfff2 );
        hasPostscript = (otfff2 != null && otfff2.getPostscript() != null);
    }

    /**
     * Subset OTF fonts yield either the whole file (when glyph ids are not used as char codes) or
     * a freshly built CFF table; other fonts are assembled from the file by the superclass.
     */
    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    public byte[] toByteArray( boolean compressContent, boolean usingGlyphAsCharCode ) throws IOException,
                                                                                      IllegalStateException {
        super.setUsingGlyphAsCharCode( usingGlyphAsCharCode );
        MemoryStream outpt = null;
        RandomAccessFile raf = null;
        try {
            TTFont font = getTTFont();
            String usedFileName = font.getFontCollection().getFontPath();
            // check if a subsetted OTF is used
            if( font.isSubset() ) {
                // create font data in "outpt"
                final int index = getTTFont().getFontCollection().getCffIndexesInTTC()[getTTFont().getFontIndex()];
                // The CFF index for this font inside a collection is -1 when the file has no CFF
                // table, and the offset lookup returns -1 when the table entry is absent; both end
                // in the same IOException.
                final int tableOffset;
                if( index != -1 ) {
                    tableOffset = getTableOffset( index );
                    if( tableOffset == -1 ) {
                        throw new IOException( "Table CFF not found" );
                    }
                } else {
                    throw new IOException( "Table CFF not found" );
                }
                // Read before the branch below even though only the CFF subsetting path uses it.
                final int tableLength = getTableLength( index );
                // Without glyph-as-charcode mapping the glyph ids cannot be renumbered, so the
                // complete file is embedded unchanged and returned right away.
                if( !isUsingGlyphAsCharCode() ) {
                    // original font file used
                    byte[] ba = readFileBytes( usedFileName );
                    if( compressContent ) {
                        ba = compress( ba, ba.length );
                    }
                    return ba;
                }
                outpt = subsetCff( readFileRange( usedFileName, tableOffset, tableLength ) );
            } else {
                raf = new RandomAccessFile( usedFileName, "r" );
                assembleFontFully( raf );
            }
            if( compressContent ) {
                compress();
            }
        } catch( IOException ie ) {
            // IOExceptions pass through unchanged; every other failure, including runtime errors,
            // is wrapped so callers only see the two declared exception types.
            throw ie;
        } catch( Throwable th ) {
            throw new IllegalStateException( th );
        } finally {
            if( raf != null ) {
                try {
                    raf.close();
                    raf = null;
                } catch( Throwable th ) {
                    // no needed
                }
            }
        }
        // For a subset font the result comes from the CFF subset; it is null when no glyph usage
        // was recorded.
        if( getTTFont().isSubset() ) {
            return outpt != null ? outpt.toByteArray() : null;
        }
        // The assembled data is cleared from the instance after being taken, so a second call does
        // not return stale bytes.
        byte[] ff = getFontFile();
        setFontFile( null );
        return ff;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isForceReplacing() {
        return hasPostscript;
    }

    /**
     * Reads a region of the specified filename.
     *
     * @param filename
     *            filename
     * @param offset
     *            offset
     * @param length
     *            length in bytes
     * @return byte array of the region or null
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    byte[] readFileRange( String filename, int offset, int length ) {
        // On an IOException the error is logged and the array is still returned, so callers may
        // get null or a partly filled array instead of an exception.
        byte[] ba = null;
        RandomAccessFile ff = null;

        try {
            ff = new RandomAccessFile( filename, "r" );
            ba = new byte[length];
            ff.seek( offset );
            // A single read may return fewer bytes than requested; the remainder of the array then
            // stays zero.
            ff.read( ba );
        } catch( IOException e ) {
            LogManager.getLogger( "Reporting" ).error( e );
        } finally {
            if( ff != null ) {
                try {
                    ff.close();
                } catch( Exception e ) {
                    // Ignored
                }
            }
        }
        return ba;
    }

    /**
     * Reads the specified filename into an byte array.
     *
     * @param filename
     *            The filename of the file to load.
     * @return The byte array of the file.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    byte[] readFileBytes( String filename ) {
        byte[] ba = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream( filename );
            // available() is used as the file size; the whole file is read with one read call.
            ba = new byte[fis.available()];
            fis.read( ba );
        } catch( IOException e ) {
            LogManager.getLogger( "Reporting" ).error( e );
        } finally {
            if( fis != null ) {
                try {
                    fis.close();
                } catch( Exception e ) {
                    // Ignored
                }
            }
        }
        return ba;
    }

    /**
     * Generates a subsetted font from the CFF table data with the used glyphs.
     *
     * <p/>
     *
     * @param inputFont the CFF table data
     * @return MemoryStream of the generated fontfile
     * @throws IOException
     *             in case of problems
     */
    MemoryStream subsetCff( byte[] inputFont ) throws IOException {
        // Index is the glyph id; the array length must equal the glyph count of the font, which
        // the CID handler checks.
        boolean[] glyphsUsed = getGlyphsUsed();
        if( glyphsUsed == null ) {
            if( LogManager.getApplicationLogger().isWarning() ) {
                LogManager.getApplicationLogger().warn( "no used glyphs found" );
            }
            return null;
        }

        // read data structure
        CffDataReader input = new CffDataReader( inputFont );

        CFFSubFontGenerator cffStructs = new CFFSubFontGenerator( input, getCidFontName(), this );
        // Glyph 0 is always kept so the subset still starts with the .notdef glyph required at
        // glyph id 0.
        if( glyphsUsed.length != 0 ) {
            // force .notdef glyph
            glyphsUsed[0] = true;
        }
        // Structures must be parsed before generate, which writes the subset from the parsed data.
        cffStructs.parseStructures();

        // write to the outputStream
        return cffStructs.generate( glyphsUsed );
    }

    public void displayFontWarnings( String warning ) {
        if( fontWarnings == null ) {
            fontWarnings = new ArrayList<String>();
        }
        // The font file name is put in front so identical warnings from different fonts stay
        // distinct.
        String warningWithFontName = "Font " + filenameOfTTFont() + ": " + warning;

        if( !fontWarnings.contains( warningWithFontName ) ) {
            LogManager.getApplicationLogger().warn( warningWithFontName );
            fontWarnings.add( warningWithFontName );
        }

    }
}
