package com.inet.report.repository.filechooser.objects;

/**
 * Holds file permission bits and prints them in rwx form
 */
public class FilePermissions implements Comparable {
    private final int bits;

    /**
     * Constructor of the FilePermission
     * @param bits The file permission bits
     */
    public FilePermissions(int bits) {
        this.bits = bits;
    }

    /**
     * Getter of the Bits.
     */
    public int getBits() {
        return bits;
    }

    /**
     * Compares the bits of two Fileobjects
     * @param fp The FilePermissions to be compared
     * @return Follow the return value of the Integer.compareTo
     */
    public int compareBits(FilePermissions fp) {
        return Integer.valueOf(bits).compareTo(fp.getBits());
    }

    /**
     * Prints the Permissions in rwx
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only the lowest three bits are printed, separated by spaces; for example bits 5 gives "r
        // - x" and bits 6 gives "r w -".
        sb.append((bits & 0x4) != 0 ? "r" : "-");
        sb.append(' ');
        sb.append((bits & 0x2) != 0 ? "w" : "-");
        sb.append(' ');
        sb.append((bits & 0x1) != 0 ? "x" : "-");
        return sb.toString();
    }

    @Override
    public int compareTo(Object other) {
        // Ordering is by the numeric value of the bits. A non-FilePermissions argument throws
        // ClassCastException.
        return compareBits((FilePermissions) other);
    }
}
