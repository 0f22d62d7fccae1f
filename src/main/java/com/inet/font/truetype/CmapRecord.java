package com.inet.font.truetype;

/**
 * In this class you can save a 'cmap' record with an ID and an offset
 * to the subtable.
 */
public class CmapRecord {

    /**
     * the ID for the plattform which this record is valid
     */
    private int platformId;

    /**
     * the ID for the encoding which this record is valid
     */
    private int encodingId;

    /**
     * offset in bytes of the subtable
     */
    private int offset;

    /**
     * Construct new <code>CmapRecord</code>.
     * An instance of this class is used in the 'cmap' table.
     * This class combines an ID for the plattform and the encoding with an offset
     * to the subtable.
     * @param platformId the plattform ID
     * @param encodingId the encoding ID
     * @param offset The offset in bytes of the subtable.
     */
    CmapRecord( int platformId, int encodingId, int offset ) {
        this.platformId = platformId;
        this.encodingId = encodingId;
        this.offset = offset;
    }

    /**
     * Return the platformID.
     * @return the platformID
     */
    int getPlatformId() {
        return platformId;
    }

    /**
     * Returns the encoding ID.
     * @return the encoding ID
     */
    int getEncodingId() {
        return encodingId;
    }

    /**
     * Return the offset.
     * @return the offset
     */
    int getOffset() {
        return offset;
    }
}
