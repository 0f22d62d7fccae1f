/*
 * Chooses and writes the glyph and subroutine data of a subset CFF font. The generator calls
 * create and then subset with one used flag per char code. subset collects the used codes, adds
 * glyphs that seac glyphs are built from, and then either subsets the local subroutines or
 * re-encodes each used glyph, depending on the compression strength. The generator afterwards asks
 * for the global subroutines and charstrings to be written. Top dict, charset and private dict are
 * reached through the generator, so it must have parsed its structures first.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.FontSupport;
import com.inet.font.type1.SubFontOptions;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * General class of CFF Subsetting Handler. It is more like a strategy class that contains the logic for subsetting the
 * type-1 font data.
 *
 */
public class CFFSubsettingHandler
{
    private CFFSubFontGenerator generator;

    /**
     * Cached by getGlyphCount; -1 means the charstrings count has not been read yet.
     */
    private int glyphCount = -1;

    /**
     * Set by the first countUsed call; later calls return this count even if they pass a different
     * array.
     */
    private int usedCount = -1;

    /**
     * Filled on the first getLocalSubrs call, then shared by every glyph.
     */
    private CFFSubroutinesIndex localSubrs;

    private CFFSubroutinesIndex globalSubrs;

    private List<Character> usedGlyphs;

    CFFSubsettingHandler( CFFSubFontGenerator subfontGenerator, CFFSubroutinesIndex gsubrsIndex ) {
        this.generator = subfontGenerator;
        this.globalSubrs = gsubrsIndex;
    }

    /**
     * creates CFF Subsetting Handler for the given parameters.
     *
     * @param subfontGenerator the generator of the subset font
     * @param globalSubrIndex the global subroutine index
     * @param isCid whether the font is a CID font
     * @return the subsetting handler
     */
    static CFFSubsettingHandler create( CFFSubFontGenerator subfontGenerator, CFFSubroutinesIndex globalSubrIndex, boolean isCid ) {
        CFFSubsettingHandler subsettingHandler;
        // CID fonts get the CFFCidSubsettingHandler subclass; all other fonts use this class.
        if( isCid ) {
            subsettingHandler = new CFFCidSubsettingHandler( subfontGenerator, globalSubrIndex );
        } else {
            subsettingHandler = new CFFSubsettingHandler( subfontGenerator, globalSubrIndex );
        }
        return subsettingHandler;
    }

    /**
     * Keeps every slot of the global subroutine INDEX so that the biased subroutine numbers inside
     * charstrings still match, but an unused entry shrinks to one placeholder byte. Example: count
     * 3 with flags true, false, true and used lengths 10 and 5 gives offsets 1, 11, 12, 17.
     */
    MemoryStream buildGlobalSubrStream() throws EOFException {
        MemoryStream gsubrStream = new MemoryStream();
        if( globalSubrs == null ) {
            throw new IllegalStateException( "global subroutine index is not defined" );
        }
        // A count of 0 writes only the two count bytes, which is a complete empty INDEX.
        int count = globalSubrs.readCount();
        gsubrStream.writeShort( count );
        if( count != 0 ) {
            int offSize = globalSubrs.getOffSize();

            /* The offSize byte */
            gsubrStream.write( offSize );
            // The first offset is always 1, because INDEX offsets count from the byte before the
            // data.
            gsubrStream.writeInt( 1, offSize );
            CffDataReader reader = globalSubrs.getReader();
            MemoryStream dataStream = new MemoryStream();
            for( int i = 0; i < count; i++ ) {
                // char is used
                if( globalSubrs.getUsedFlags()[i] ) {
                    Span range = globalSubrs.getItem( i );
                    dataStream.write( reader.getData(), range.getStart(), range.getLength() );
                } else {
                    // the code is not used, write a single placeholder byte
                    dataStream.writeByte( -93 );
                }
                // Each entry adds an offset equal to the data written so far plus 1, which marks
                // where that entry ends.
                gsubrStream.writeInt( dataStream.size() + 1, offSize );
            }
            dataStream.writeTo( gsubrStream );
        }
        return gsubrStream;
    }

    void subset( boolean[] usedCharCodes ) throws EOFException {
        usedGlyphs = new ArrayList<>();
        // Each flagged index becomes a glyph code, so usedGlyphs is in ascending code order.
        for( char c = 0; c < usedCharCodes.length; c++ ) {
            if( usedCharCodes[c] ) {
                usedGlyphs.add( Character.valueOf( c ) );
            }
        }
        // Components must be added before any writing, so that their charstrings are also written.
        addSeacComponents( usedGlyphs );
        if( SubFontOptions.isModerateCompressionStrength() ) {
            writeLocalSubrs( new CFFSubrsIndexHolder[]
            { getTopDict() } );
        } else if( SubFontOptions.isStrongCompressionStrength() ) {
            writeGlyphCharStrings( usedGlyphs );
        } else {
            throw new UnsupportedOperationException( "compress" );
        }
    }

    void writeLocalSubrs( CFFSubrsIndexHolder[] subrsIndexHolders ) throws EOFException {
        for( CFFSubrsIndexHolder indexHolder : subrsIndexHolders ) {
            CFFSubroutinesIndex localSubrs = indexHolder.getSubrsIndex();
            if( localSubrs != null && localSubrs.readCount() != 0 ) {
                localSubrs.writeSubset();
            }
        }
    }

    /**
     * Re-encodes each used glyph with the global and local subroutines and appends it to the
     * charstrings index. reset clears the processor's state between glyphs.
     */
    void writeGlyphCharStrings( List<Character> usedGlyphs ) throws EOFException {
        CFFCodeIndex charStrings = getTopDict().getCharStrings();
        CFFSubroutinesIndex gsubrs = getGlobalSubrs();
        CFFGlyphProcessor writer = new CFFGlyphProcessor();
        int count = usedGlyphs.size();
        for( int i = 0; i < count; i++ ) {
            CFFSubroutinesIndex lsubrs;
            lsubrs = getLocalSubrs( i );
            MemoryStream bytes = writer.encodeGlyph( charStrings, ((usedGlyphs.get( i )).charValue()), gsubrs, lsubrs );
            charStrings.addEntry( bytes, 0 );
            writer.reset();
        }
    }

    void addSeacComponents( List<Character> usedGlyphs ) throws EOFException {
        CFFCodeIndex charStrings = getTopDict().getCharStrings();
        // This is the size before any components are added, so the first loop decodes only the
        // glyphs the document uses.
        char usedSize = (char)usedGlyphs.size();
        int index = 0;
        Set<Character> componentCharSet = null;
        char componentFontCode = 0;
        CFFGlyphProcessor writer = new CFFGlyphProcessor();
        for( char fontCode = 0; fontCode < usedSize; fontCode++ ) {
            CFFSubroutinesIndex lsubrs = getLocalSubrs( fontCode );
            // decodeGlyph returns null, or the standard-encoding codes of the components. index
            // moves in step with fontCode.
            List<Character> set = writer.decodeGlyph( charStrings, ((usedGlyphs.get( index )).charValue()), globalSubrs, lsubrs );
            if( set != null ) {
                if( componentCharSet == null ) {
                    componentCharSet = new HashSet<>();
                }
                componentCharSet.addAll( set );
            }
            index++;
            writer.reset();
        }
        if( componentCharSet != null ) {
            for( Character charCode : componentCharSet ) {
                // Standard code to Unicode, then Unicode to a glyph code of the font.
                componentFontCode = FontSupport.getUnicodeFromStdCode( charCode );
                componentFontCode = generator.getSubFont().getTTFont().getGlyph( componentFontCode );
                // The contains check keeps each component only once in the list.
                if( !usedGlyphs.contains( Character.valueOf( componentFontCode ) ) ) {
                    usedGlyphs.add( Character.valueOf( componentFontCode ) );
                }
            }
            // decode the newly added component glyphs
            int newSize = usedGlyphs.size();
            index = usedSize;
            // The added glyphs are decoded as well, but their own component lists are not
            // collected.
            for( char fontCode = usedSize; fontCode < newSize; fontCode++ ) {
                CFFSubroutinesIndex lsubrs = getLocalSubrs( fontCode );
                writer.decodeGlyph( charStrings, (usedGlyphs.get( index )).charValue(), globalSubrs, lsubrs );
                index++;
                writer.reset();
            }
            // The warning is shown once per call, and only when at least one glyph returned
            // components.
            generator.getSubFont().displayFontWarnings( "Depricated method is used: 'seac'. This can cause problems for display characters" );
        }
    }

    CFFTopDict getTopDict() {
        return generator.getTopDict();
    }

    int getGlyphCount() throws EOFException {
        if( glyphCount == -1 ) {
            glyphCount = generator.getTopDict().getCharStrings().readCount();
        }
        return glyphCount;
    }

    int countUsed( boolean[] usedCharCodes ) throws EOFException {
        if( usedCount == -1 ) {
            int count = 0;
            for( int i = 0; i < usedCharCodes.length; i++ ) {
                if( usedCharCodes[i] ) {
                    count++;
                }
            }
            usedCount = count;
        }
        return usedCount;
    }

    /**
     * Copies the raw charstrings of only the used codes, in code order, as a CFF INDEX. Example:
     * used codes 2 and 5 with lengths 8 and 4 give count 2 and offsets 1, 9, 13.
     */
    void writeUsedCharStrings( MemoryStream out, boolean[] usedCharCodes ) throws EOFException {
        CFFCodeIndex charStrings = getTopDict().getCharStrings();
        out.writeShort( countUsed( usedCharCodes ) );
        int offSize = charStrings.getOffSize();
        out.write( offSize );
        out.writeInt( 1, offSize );
        MemoryStream dataStream = new MemoryStream();
        for( int i = 0; i < usedCharCodes.length; i++ ) {
            if( usedCharCodes[i] ) {
                // char is used
                Span item = charStrings.getItem( i );
                // Only moderate strength is handled; any other strength throws at the first used
                // code.
                if( SubFontOptions.isModerateCompressionStrength() ) {
                    dataStream.write( charStrings.getReader().getData(), item.getStart(), item.getLength() );
                } else {
                    throw new UnsupportedOperationException( "invalid compression type" );

                }
                out.writeInt( dataStream.size() + 1, offSize );
            }
        }
        dataStream.writeTo( out );
    }

    CFFSubroutinesIndex getGlobalSubrs() {
        return globalSubrs;
    }

    /**
     * gid is ignored here, so every glyph gets the Subrs index of the top dict's private dict.
     */
    CFFSubroutinesIndex getLocalSubrs( int gid ) throws EOFException {
        if( localSubrs == null ) {
            localSubrs = getTopDict().getPrivateDict().getSubrs();
        }
        return localSubrs;
    }

    /**
     * Returns null here, since this class handles a single font dict.
     */
    CFFFontDict[] getFontDicts() {
        return null;
    }

    /**
     * Writes the charstrings index, including the entries that writeGlyphCharStrings added.
     */
    void writeCharStrings( MemoryStream out ) throws EOFException {
        getTopDict().getCharStrings().writeIndex( out );
    }

    /**
     * Always true here; CFFTopDict then writes a default FDSelect and an FDArray built from the
     * private dict.
     */
    boolean isSingleFontDict() {
        return true;
    }

    CFFSubFontGenerator getGenerator() {
        return generator;
    }

    /**
     * @param standardEncoding the code in the standard encoding
     * @return Glyph index in the defined character set.
     * @throws EOFException
     */
    public int getGlyphFromStandardencoding( int standardEncoding ) throws EOFException {
        // Maps a standard-encoding code to a SID, then looks up the glyph in the top dict's
        // charset, which must already be set.
        int sid = FontSupport.getSIDFromStanfardEncoding( standardEncoding );
        return generator.getTopDict().getCharset().getGlyphFromSID( sid );
    }

    /**
     * Null until subset has run.
     */
    List<Character> getUsedGlyphs() {
        return usedGlyphs;
    }
}
