package com.inet.report.schedule.zip;

/**
 * Zip short value, a 2 byte value in little-endian order.
 * @see ZipEntry
 */
public final class ZipShort implements Cloneable
{

    /**
     * 2 byte zip entry
     */
    private int value;

    /**
     * @param value the data
     */
    public ZipShort(int value)
    {
        this.value = value;
    }

    /**
     * @param bytes the data
     * @param offset the start position
     */
    public ZipShort(byte[] bytes, int offset)
    {
        // Little-endian: the bytes {0x34, 0x12} give 0x1234. The masks undo the sign extension of
        // Java's signed bytes.
        value = (bytes[offset + 1] << 8) & 0xFF00;
        value += (bytes[offset] & 0xFF);
    }

    /**
     * @return the bytes
     */
    public byte[] getBytes()
    {
        // Only the low 16 bits are kept, so 0x12345 is written as 0x2345.
        byte[] result = new byte[2];
        result[0] = (byte)(value & 0xFF);
        result[1] = (byte)((value & 0xFF00) >> 8);
        return result;
    }

    /**
     * @return the value
     */
    public int getValue()
    {
        return value;
    }

    /**
     * Compares two zip short values.
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object ao)
    {
        if (ao == null || !(ao instanceof ZipShort))
        {
            return false;
        }
        return value == (((ZipShort)ao)).getValue();
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Equal values give equal hashes, which keeps hashCode consistent with equals.
        return value;
    }
}
