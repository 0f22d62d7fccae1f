/*
 * Produces the font bytes for a font, either by copying or subsetting a CFF table or by writing
 * the tables of a Type1 font file. buildFontData first records the subset flag with setSubset;
 * later steps read it back through isSubset. For a CFF font it returns the whole file (deflated
 * when dispach is set), or it cuts out the CFF table and passes it through subsetFont to
 * Type1CFont. Otherwise writeTables fills the inherited data buffer, which getData then hands out.
 * warnOnce is public and logs each distinct message once per loader.
 */
package com.inet.font.type1;

import com.inet.font.truetype.FontFallback;
import com.inet.font.truetype.TrueTypeFontBuilder;
import com.inet.font.truetype.TrueTypeFontData;
import com.inet.font.type1.structs.DataBuffer2;
import com.inet.font.type1.structs.Type1CFont;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * konvertiert Type1 in und CFF Font in eine ttf
 */
public class Type1FontLoader extends TrueTypeFontBuilder
{
    private List<String> warnings;
    private boolean hasCff;

    /**
     * Generate a font builder.
     *
     * @param font the requested font data
     * @param fontFallback the fallback of the font, can be null
     */
    public Type1FontLoader( TrueTypeFontData font, FontFallback fontFallback )
    {
        super( font, fontFallback );
        // hasCff becomes true only when a fallback with its own font loader exists; isSubstituted
        // reports exactly this flag.
        if( fontFallback != null && fontFallback.getFontLoader() != null )
        {
            hasCff = true;
        }
    }

    @Override
    public byte[] buildFontData( boolean dispach, boolean asSubset ) throws IOException, IllegalStateException
    {
        // read the CFF table or load a Type1 font
        super.setSubset( asSubset );

        RandomAccessFile racc = null;
        MemoryStream memStream = null;

        try
        {
            TrueTypeFontData font = getFont();
            String fileName = font.getFontFile().getFontPath();

            if( font.isCffFont() )
            {
                // Maps the font's index inside the file to the index of its CFF table, where -1
                // means the font has no CFF table.
                int fontIdx = getFont().getFontFile().getCffTableIndices()[getFont().getFontIndex()];

                int beginCffTable;
                // getTableOffset is only called once fontIdx is known to be valid, and a -1 from
                // either check ends in the IOException below.
                if (fontIdx != -1 && (beginCffTable = getTableOffset(fontIdx)) != -1)
                {
                    int tableLength = getTableLength(fontIdx);

                    // Without subsetting, the whole font file is returned, not just the CFF table,
                    // and the early return skips compress and getData.
                    if( !isSubset() )
                    {
                        byte[] result = readFontFile(fileName);
                        if( dispach )
                        {
                            result = deflate( result, result.length );
                        }
                        return result;
                    }

                    byte[] fontPart = readFontRange( fileName, beginCffTable, tableLength );
                    memStream = subsetFont( fontPart );
                }
                else
                {
                    // can do nothing because the CFF table cannot be found
                    throw new IOException("Table CFF not found");
                }
            }
            else
            {
                // Type1 font: write the tables from the font file
                racc = new RandomAccessFile( fileName, "r" );
                // writeTables fills the builder's data buffer, which getData returns at the end.
                writeTables( racc );
            }

            if (dispach)
            {
                compress();
            }
        }
        catch( IOException e )
        {
            // IOExceptions pass through unchanged, while every other throwable, including runtime
            // errors from CFF parsing, is wrapped in an IllegalStateException.
            throw e;
        }
        catch( Throwable e )
        {
            throw new IllegalStateException( e );
        }
        finally
        {
            if( racc != null )
            {
                try
                {
                    racc.close();
                    racc = null;
                }
                catch( Throwable e )
                {
                    // ignore
                }
            }
        }
        // A CFF subset returns the bytes written by subsetFont, or null when subsetFont found no
        // used glyphs.
        if( isSubset() && getFont().isCffFont() )
        {
            return memStream != null ? memStream.toByteArray() : null;
        }
        byte[] result = getData();
        // The buffer is cleared after it is handed out, so the builder no longer holds the result.
        setData( null );
        return result;
    }

    @Override
    public boolean isSubstituted()
    {
        return hasCff;
    }

    byte[] readFontRange(String fileName, int beginCffTable, int tableLength2)
    {
        RandomAccessFile racc = null;
        byte[] result = null;
        try
        {
            racc = new RandomAccessFile(fileName, "r");
            // The sum is computed in long so that a large offset plus length cannot wrap past
            // Integer.MAX_VALUE; for example, 2,000,000,000 plus 500,000,000 is still compared
            // correctly against the file length.
            if( beginCffTable < 0 || tableLength2 < 0 || (long)beginCffTable + tableLength2 > racc.length() )
            {
                throw new IOException( "Invalid CFF table range: offset " + beginCffTable + ", length " + tableLength2 );
            }
            result = new byte[tableLength2];
            racc.seek(beginCffTable);
            racc.read(result);
        }
        catch( IOException e )
        {
            // Errors are logged and not thrown, so callers receive null for an invalid range or a
            // failed read.
            LogManager.getLogger( "Reporting" ).error( e );
        }
        finally
        {
            if( racc != null )
            {
                try
                {
                    racc.close();
                }
                catch( Exception e )
                {
                }
            }
        }
        return result;
    }

    byte[] readFontFile(String fileName)
    {
        FileInputStream fin = null;
        byte[] result = null;
        try
        {
            fin = new FileInputStream(fileName);
            // For a file stream, available() gives the bytes remaining in the file, so the array
            // is sized for the whole file.
            result = new byte[fin.available()];
            fin.read(result);
        }
        catch( IOException e )
        {
            LogManager.getLogger( "Reporting" ).error( e );
        }
        finally
        {
            if( fin != null )
            {
                try
                {
                    fin.close();
                }
                catch( Exception e )
                {
                }
            }
        }
        return result;
    }

    MemoryStream subsetFont(byte[] dataBuffer) throws IOException
    {
        // The flags are indexed by glyph id, and a null array means no glyph use was recorded.
        boolean[] usedGlyphs = getUsedGlyphs();
        if( usedGlyphs == null )
        {
            if( LogManager.getApplicationLogger().isWarning() )
            {
                LogManager.getApplicationLogger().warn( "no used glyphs found" );
            }
            return null;
        }
        DataBuffer2 data = new DataBuffer2( dataBuffer );
        Type1CFont font = new Type1CFont(data, getFontName2(), this);
        if( usedGlyphs.length != 0 )
        {
            // Glyph 0 is always kept, because a CFF font requires .notdef at glyph id 0; note that
            // this changes the caller's array.
            usedGlyphs[0] = true;
        }

        font.parse();
        MemoryStream memStream = font.write(usedGlyphs);
        return memStream;
    }

    /**
     * Each message is prefixed with the font name, and exact duplicates are dropped by a linear
     * search of the lazily created list.
     */
    public void warnOnce(String msg)
    {
        if( warnings == null )
        {
            warnings = new ArrayList<>();
        }
        String message = "Font " + getFontName() + ": " + msg;
        if( !warnings.contains( message ) )
        {
            LogManager.getApplicationLogger().warn( message );
            warnings.add( message );
        }
    }
}
