package com.inet.report.renderer.pdfa;

import com.inet.report.util.MemoryStream;

/**
 * Collects single bits in a byte buffer.
 */
public class BitWriter {
    private static final int BYTE_SIZE = 8;
    
    private MemoryStream bits = new MemoryStream();
    
    private static final byte ZERO_BYTE = 0;

    /**
     * Sets the bit specified by the index to bitOn state.
     * 
     * @param bitIndex index of the bit, 1 is the highest bit of the first byte
     */
    public void setBit(int bitIndex) {
        // Indices 1 to 8 map to byte 0 and 9 to 16 to byte 1. Index 0 is forced into byte 0 as
        // well.
        int byteIndex = bitIndex == 0 ? 0 : ((bitIndex + BYTE_SIZE - 1) / BYTE_SIZE) - 1;
        // The shift is counted from the end of the byte. For bitIndex 1 it is 7, setting 0x80; for
        // bitIndex 8 it is 0, setting 0x01. For index 0 it is 8, so no bit in the byte changes.
        int moveRight = ((byteIndex + 1) * BYTE_SIZE) - bitIndex;
        ensureCapacity(byteIndex);
        // The buffer is read directly, so ensureCapacity must first grow the writer up to
        // byteIndex. Otherwise the index would lie past the written data.
        byte b = (byte)(bits.getBuffer()[byteIndex] | (1 << moveRight));
        bits.replaceByte(b, byteIndex);
    }
    
    private void ensureCapacity(int index) {
        // This is zero or negative once the buffer already covers the index, so nothing is
        // appended.
        int number = (index + 1) - bits.size();
        for(int i=0;i<number;++i) {
            bits.write(ZERO_BYTE);
        }
    }
    
    /**
     * @return the bits
     */
    public MemoryStream getBits() {
        // The live writer is returned, not a copy, so later setBit calls are visible to the
        // caller.
        return bits;
    }
}
