package com.inet.font.truetype;

import com.inet.logging.LogManager;

import java.util.LinkedList;
import java.util.List;

/**
 * Stores the CmapTable for searching for the optimal cmap entry.
 */
public class CmapTable {

    /**
     * the preferred record, returned first if set
     */
    private CmapRecord preferredRecord;

    /**
     * the standard-constructor
     */
    public CmapTable() {
        records = new LinkedList<>();
    }

    /**
     * the list of the records
     */
    private List<CmapRecord> records;

    /**
     * adds a record.
     * @param platformID the platform
     * @param encodingID the encoding
     * @param offset the offset in the ttf-font-file
     */
    void addRecord( int platformID, int encodingID, int offset ) {
        // Records are kept in file order, which decides which record wins when encoding -1 is
        // searched.
        records.add( new CmapRecord( platformID, encodingID, offset ) );
    }

    /**
     * Returns a cmap record defined by platformID and encodingID or, if encodingID is -1, the first record with platformID.
     * It returns null, if table has no such entry.
     *
     * @param platformId the platformId of one record in the cmapTable
     * @param encodingId the encodingId of this record, or -1 for any
     * @return the record which have the same encodingId and platformId
     */
    private CmapRecord findRecord( int platformId, int encodingId ) {
        for( CmapRecord rec : records ) {
            if( rec.getPlatformId() == platformId ) {
                if( encodingId == -1 || encodingId == rec.getEncodingId() ) {
                    return rec;
                }
            }
        }
        return null;
    }

    /**
     * Provides a cmap entry which will be needed for mapping unicodes to glyph indexes.
     * The records are searched in the following order (platformId/encodingId):
     * 3/10, 3/1, 3/0, 1/0 and 0 with any encoding. If none is found, an error is logged for every record.
     * @return the right cmap entry, or null if none is supported.
     */
    CmapRecord getBestRecord() {
        // No setter is shown, so this is always null here and the search below always runs.
        if (preferredRecord != null) {
            return preferredRecord;
        }
        CmapRecord rec = findRecord( 3, 10 );
        if( rec == null ) {
            rec = findRecord( 3, 1 );
            if( rec == null ) {
                rec = findRecord( 3, 0 );
                if( rec == null ) {
                    rec = findRecord( 1, 0 );
                    if( rec == null ) {
                        rec = findRecord( 0, -1 );
                        if( rec == null ) {
                            for( CmapRecord rec1 : records ) {
                                LogManager.getApplicationLogger().error( "character mapping with platformID " + rec1.getPlatformId() + ", and specific encoding " + rec1.getEncodingId() + " is not supported" );
                            }
                        }
                    }
                }
            }
        }
        return rec;
    }
}
