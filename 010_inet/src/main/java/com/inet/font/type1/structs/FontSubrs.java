/*
 * Tracks the subroutines of the font being subset and writes its global subroutine and charstring
 * INDEX data. compressSubrs first runs the charstring interpreter over each used glyph with the
 * global and local subroutines. Then, depending on Type1Options, it either compresses the top
 * dict's local Subrs or replaces each used glyph's charstring with a decoded one. glyphCount and
 * selectedCount are computed on first use and cached, and this class reports a single font with no
 * font dicts.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.Type1Options;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

public class FontSubrs
{
    
    private Type1CFont   font;
    
    private int glyphCount  = -1;
    private int selectedCount = -1;
    
    private SubroutineIndex     privateSubrs;
    private SubroutineIndex     globalSubrs;
    
    FontSubrs( Type1CFont font, SubroutineIndex globalSubrs )
    {
        this.font = font;
        this.globalSubrs = globalSubrs;
    }

    
    static FontSubrs create( Type1CFont font, SubroutineIndex globalSubrs, boolean copyTable )
    {
        FontSubrs fsub; 
        // copyTable selects the CharStringsTable subclass; otherwise this class itself is used.
        if( copyTable )
        {
            fsub = new CharStringsTable( font , globalSubrs);
        }
        else
        {
            fsub = new FontSubrs( font , globalSubrs);
        }
        
        return fsub;
    }

    /**
     * Keeps every slot of the global subroutine INDEX, so each used subroutine keeps its number.
     * Used entries are copied from the source bytes, and each unused one shrinks to one
     * placeholder byte. An empty index is written as the 2-byte count 0 alone.
     */
    MemoryStream buildGlobalSubrStream() throws EOFException
    {
        MemoryStream ms = new MemoryStream();
        if( globalSubrs == null )
        {
            throw new IllegalStateException ( "global subroutine index is not defined" );
        }
        
        int count = globalSubrs.readCount();
        ms.writeShort(count);
        if( count != 0 )
        {
            int offsetSize = globalSubrs.getOffSize();
            ms.write(offsetSize);
            int absOffset = 1;
            ms.writeInt( absOffset, offsetSize);
            CffDataReader reader = globalSubrs.getReader();
            MemoryStream ms2 = new MemoryStream();
            for (int i = 0; i < count; i++ )
            {
                boolean used = globalSubrs.getUsedFlags()[i];
                
                if( used )
                {
                    IndexItem item = globalSubrs.getEntry(i);
                    ms2.write( reader.getBuffer() , item.getStart() , item.getLength() );
                }
                else
                {
                    // placeholder byte for an unused subroutine
                    ms2.writeByte( -93 );
                }
                // Each offset is the end of the data written so far plus 1, since INDEX offsets
                // start at 1.
                absOffset = ms2.size()+1;
                ms.writeInt( absOffset, offsetSize);
            }
            ms2.writeTo( ms);
        }
        return ms;
    }

    /**
     * collectSubrs always runs before the compression step. A mode other than moderate or strong
     * throws UnsupportedOperationException.
     */
    void compressSubrs( boolean[] usedGlyph )throws EOFException
    {
        collectSubrs( usedGlyph);
        if( Type1Options.isModerate() )
        {
            this.finishSubrs( new SubrSource[] {this.getTopDict()} );
        }
        else if( Type1Options.isStrong() )
        {
            subroutinize( usedGlyph);
        }
        else
        {
            throw new UnsupportedOperationException( "compress" );
        }
    }
    
    void finishSubrs( SubrSource[] sources )throws EOFException
    {
        for( SubrSource source: sources )
        {
            SubroutineIndex subRoutine = source.getSubrs();
            // Sources with no Subrs or an empty index are skipped.
            if( subRoutine == null || subRoutine.readCount() == 0 )
            {
                continue;
            }
            subRoutine.writeCompressed();
        }
    }
    
    void subroutinize( boolean[] usedGlyph )     throws EOFException
    {
        CffIndex indexCharString = getTopDict().getCharStrings();
        // i counts used glyphs only and is the index passed to getLocalSubrs. Each used glyph gets
        // a fresh processor, and its decoded charstring is appended with addEntry.
        int i = 0;
        SubroutineIndex global = this.getGlobalSubrs();
        for( int glyphIndex = 0; glyphIndex < usedGlyph.length; glyphIndex++ )
        {
            boolean used = usedGlyph[glyphIndex];
            
            if( !used )
            {
             continue;   
            }
            
            SubroutineIndex local = getLocalSubrs(i );
            
            CharStringProcessor processor = new CharStringProcessor();
            processor.reset();
            MemoryStream str= processor.decodeToStream( indexCharString,  glyphIndex, global, local);
            indexCharString.addEntry(str,0);
            i++;
        }
    }

    
    void collectSubrs( boolean[] usedGlyph )throws EOFException
    {
        CffIndex indexCharString = getTopDict().getCharStrings();
        // This is the same walk over used glyphs as subroutinize but only interprets;
        // countCharString numbers the used glyphs for getLocalSubrs.
        int countCharString = 0;
        for( int glyphIndex = 0; glyphIndex < usedGlyph.length; glyphIndex++ )
        {
            boolean used = usedGlyph[glyphIndex];
            
            if( !used )
            {
             continue;   
            }
            
            SubroutineIndex local = getLocalSubrs( countCharString++);
            
            CharStringProcessor processor = new CharStringProcessor();
            processor.interpret(indexCharString, glyphIndex, this.globalSubrs , local);
        }
    }
    
    TopDict getTopDict()
    {
        return font.getPrivateDict();
    }
    
    int getGlyphCount() throws EOFException
    {
        // -1 means not yet computed, so the CharStrings count is read once.
        if( glyphCount == -1 )
        {
            glyphCount = font.getPrivateDict().getCharStrings().readCount();
        }
        return glyphCount;
    }
    
    int getSelectedCount( boolean[] usedGlyph) throws EOFException
    {
        // The count from the first call is cached and returned by every later call, whatever array
        // is passed.
        if( selectedCount == -1 )
        {
            int count = 0;
            for( int i = 0; i < usedGlyph.length; i++ )
            {
                if( usedGlyph[i] )
                {
                    count++;
                }
            }
            selectedCount = count;
        }
            
        return selectedCount;
    }
    
    /**
     * Writes a CharStrings INDEX of the used glyphs only, copying their source bytes and keeping
     * the source offset size. Only the moderate mode is handled; any other mode throws at the
     * first used glyph.
     */
    void writeSelected( MemoryStream ms , boolean[] usedGlyph )throws EOFException
    {
        CffIndex indexCharString = getTopDict().getCharStrings();
        ms.writeShort(getSelectedCount( usedGlyph));
        int offsetSize = indexCharString.getOffSize();
        ms.write(offsetSize);
        int lastOffset = 1;
        ms.writeInt(lastOffset, offsetSize);
        MemoryStream ms2 = new MemoryStream();
        for( int i = 0; i < usedGlyph.length; i++ ) 
        {
            if( usedGlyph[i])
            {
                IndexItem item = indexCharString.getEntry(i);
                if( Type1Options.isModerate() )
                {
                    ms2.write( indexCharString.getReader().getBuffer() , item.getStart() , item.getLength() );
                }
                else
                {
                    throw new UnsupportedOperationException( "invalid compression type");
                }
                lastOffset = ms2.size()+1;
                ms.writeInt( lastOffset, offsetSize);
            }
        }
        ms2.writeTo(ms);
    }
    
    SubroutineIndex getGlobalSubrs()
    {
        return this.globalSubrs;
    }

    /**
     * In this class the argument does not change the result: the private dict's Subrs are looked
     * up on first call and cached once not null.
     */
    SubroutineIndex getLocalSubrs( int glyphIndex )throws EOFException
    {
        if( this.privateSubrs == null )
        {
            privateSubrs = getTopDict().getPrivateDict().getSubrs() ;
        }
        return privateSubrs;
    }

    /**
     * This class has no font dicts, since it treats the font as a single font.
     */
    GlyphEntry[] getFontDicts()
    {
        return null;
    }

    /**
     * Writes the top dict's CharStrings index.
     */
    void writeGlobalSubrs( MemoryStream ms ) throws EOFException
    {
        getTopDict().getCharStrings().writeIndex( ms );
    }

    /**
     * Always true here, which makes TopDict.writeSubsetData write one private dict when the font
     * has no FDArray.
     */
    boolean isSingleFont()
    {
        return true;
    }
    
    Type1CFont getFont()
    {
        return font;
    }
}
