package com.inet.font.type1.structs;

import com.inet.font.type1.SubFontOptions;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CFF INDEX structure that contains Local subroutines for the current CFF DICTIONARY and the Global
 * subroutines for all the CFF DICTIONARIES of a type1c font.
 */
public class CFFSubroutinesIndex extends CFFCodeIndex
{

    /**
     * A value of -1 means the bias is not yet computed. Once cached, it is based on the original
     * subroutine count.
     */
    private int cachedBias = -1;

    /**
     * A value of -1 means the subset count is unknown. It is filled lazily, either from the number
     * of registered subroutines or from the used flags.
     */
    private int subsetCount = -1;

    /**
     * The LinkedHashMap keeps insertion order. Each newly registered biased id gets the next
     * sequential subset id: 0, 1, 2, and so on.
     */
    private Map<Integer, CffCodeStringInfo> subrInfos = new LinkedHashMap<>();

    private boolean[] usedFlags;

    private MemoryStream subsetStream;

    CFFSubroutinesIndex( int offset, int length, CffDataReader dataReader ) throws EOFException {
        super( offset, length, dataReader );
        this.usedFlags = new boolean[getCount()];
    }

    @Override
    int getBias() throws EOFException {
        if( cachedBias == -1 ) {
            cachedBias = computeBias( readCount() );
        }
        return cachedBias;
    }

    /**
     * The bias is 107 for fewer than 1240 subroutines, 1131 for fewer than 33900, and otherwise
     * 32768. For example, 1239 gives 107 and 1240 gives 1131.
     */
    private int computeBias( int count ) {
        int bias;
        if( count < 1240 ) {
            bias = 107;
        } else if( count < 33900 ) {
            bias = 1131;
        } else {
            bias = 32768;
        }
        return bias;
    }

    /**
     * The argument is an absolute index into the original INDEX; an out-of-range value throws
     * ArrayIndexOutOfBoundsException.
     */
    void markUsed( int idInFont ) {
        getUsedFlags()[idInFont] = true;
    }

    /**
     * Registering a duplicate id keeps its first assigned subset id.
     */
    void registerSubr( int biasedId ) {
        if( !subrInfos.containsKey( biasedId ) ) {
            subrInfos.put( biasedId, new CffCodeStringInfo( subrInfos.size() ) );
        }
    }

    @Override
    boolean isSkipped( int idInFont ) {
        if( subrInfos != null ) {
            // An id that was never registered makes get() return null and throws
            // NullPointerException.
            return subrInfos.get( idInFont ).isUsed();
        }
        throw new IllegalStateException( "subroutine id not found " + idInFont );
    }

    void setInfoUsed( int idInFont ) {
        if( subrInfos != null ) {
            subrInfos.get( idInFont ).markUsed();
        }
    }

    /**
     * Calculate the new used biased it for the global/local subroutine index id defined in the type1c font. Subroutine
     * charString contains the original biased IDs for its records. After subsetting the font program, we have to
     * translate the biased IDs in the original program into the biased IDs based on the subsetted index.
     * 
     * @param idInFont The original biased subroutine index id in the type1 font data.
     * @return The corresponding id in the subset for the 'idInFont' id in the whole file.
     * @throws EOFException
     */
    int toBiasedId( int idInFont ) throws EOFException {
        CffCodeStringInfo info = subrInfos.get( idInFont );
        if( info == null ) {
            LogManager.getApplicationLogger().error( "biased Id In Font is null" + idInFont );
        }
        // An unregistered id is logged above, but it still throws NullPointerException here.
        int idInSub = info.getSubrId();
        if( subsetCount == -1 ) {
            if( subrInfos == null ) {
                throw new IllegalStateException( "sub font count is not set" );
            }
            subsetCount = subrInfos.size();
            if( subsetCount == -1 ) {
                throw new IllegalStateException( "count in subroutine index for sub font is not set" );
            }
        }
        // Example: subset id 0 with 3 registered subroutines gives a bias of 107, so the result is
        // 0 - 107 = -107.
        return idInSub - computeBias( subsetCount );

    }

    private int toAbsoluteId( int biasedIdInSub ) {
        if( subsetCount == -1 ) {
            throw new IllegalStateException( "sub font count is not set" );
        }
        // This is the inverse of toBiasedId: -107 + 107 = 0 when fewer than 1240 subroutines are
        // in the subset.
        return biasedIdInSub + computeBias( subsetCount );
    }

    void writeSubset() throws EOFException {
        MemoryStream out = new MemoryStream();
        subsetStream = out;
        if( subsetCount == -1 ) {
            subsetCount = 0;
            for( int i = 0; i < getUsedFlags().length; i++ ) {
                if( getUsedFlags()[i] ) {
                    subsetCount++;
                }
            }
        }
        if( SubFontOptions.isModerateCompressionStrength() ) {
            int count = readCount();
            // All original slots are kept, so biased subroutine numbers inside the charstrings
            // stay valid. Unused slots are shrunk to one byte each.
            out.writeShort( count );
            if( count != 0 ) {
                // The offSize byte
                out.write( getOffSize() );
                // CFF INDEX offsets are 1-based, so the first offset is 1 and each later offset is
                // the data size plus 1.
                out.writeInt( 1, getOffSize() );
                byte[] b = getReader().getData();

                MemoryStream dataStream = new MemoryStream();
                for( int i = 0; i < count; i++ ) {
                    // char is used
                    if( getUsedFlags()[i] ) {
                        Span range = getItem( i );
                        dataStream.write( b, range.getStart(), range.getLength() );
                    } else {
                        // the code is not used, write a single placeholder byte
                        dataStream.write( -93 );
                    }
                    out.writeInt( dataStream.size() + 1, getOffSize() );
                }
                dataStream.writeTo( out );
            }
        } else {
            // Only moderate compression builds this stream. Strong compression writes its entries
            // through addEntry instead.
            throw new UnsupportedOperationException( "moderate compress is permitted here only" );
        }
    }

    @Override
    void addEntry( MemoryStream memoryStream, int indexInSubFont ) {
        super.addEntry( memoryStream, indexInSubFont );
        if( memoryStream != null ) {
            int absIdInSub = toAbsoluteId( indexInSubFont );
            // Entries must be added in subset-id order. The absolute subset id must equal the
            // position of the entry just appended.
            if( absIdInSub != getEntryCount() - 1 ) {
                throw new IllegalStateException( "entriesCount=" + getEntryCount() + "; absIdInSub=" + absIdInSub + "; newBiased=" + indexInSubFont );
            }
        }
    }

    /**
     * @return the usedFlags
     */
    boolean[] getUsedFlags() {
        return usedFlags;
    }

    /**
     * @return the subsetStream
     */
    MemoryStream getSubsetStream() {
        return subsetStream;
    }
}
