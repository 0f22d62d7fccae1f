package com.inet.report.repository.filechooser.objects;

/**
 * Class to hold the information about permission to a file.
 */
public class FilePermissions implements Comparable<FilePermissions> {

    private final int right;

    /**
     * Create a new Instance
     * 
     * @param right
     *            the permission value. Possible values are:
     *            <ul>
     *            <li>1 Execute (x)
     *            <li>2 Write (w)
     *            <li>4 Read (r)
     *            </ul>
     */
    public FilePermissions( int right ) {
        this.right = right;
    }

    /**
     * @return the right
     */
    public int getRight() {
        return right;
    }

    @Override
    public int compareTo( FilePermissions o ) {
        // Orders by the raw number, so read (4) sorts after write plus execute (3).
        return Integer.valueOf( right ).compareTo( o.getRight() );
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Bits are tested separately, so 6 prints "r w -" and 0 prints "- - -"; bits above 4 are
        // ignored.
        sb.append( ( right & 4 ) != 0 ? "r" : "-" );
        sb.append( ' ' );
        sb.append( ( right & 2 ) != 0 ? "w" : "-" );
        sb.append( ' ' );
        sb.append( ( right & 1 ) != 0 ? "x" : "-" );
        return sb.toString();
    }

}
