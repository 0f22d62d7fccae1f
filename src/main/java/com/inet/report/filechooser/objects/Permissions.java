package com.inet.report.filechooser.objects;

/**
 * Wrapper for permission bits to display the read/write/execute permissions as text
 */

public class Permissions implements Comparable<Permissions>
{
    private final int right;

    /**
     * @param right the permission bits (4 = read, 2 = write, 1 = execute)
     */
    public Permissions( int right )
    {
        this.right = right;
    }

    /**
     * @return the permission bits
     */
    public int getRight()
    {
        return this.right;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( Permissions cmp )
    {
        // Orders by the raw bit value, so 7 (r w x) sorts after 4 (r - -) and 0 sorts first.
        return Integer.valueOf( right ).compareTo( Integer.valueOf( cmp.getRight() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Always five characters: a letter or dash per bit, separated by spaces, e.g. 6 gives "r w
        // -" and 0 gives "- - -".
        StringBuilder sb = new StringBuilder();
        // read
        sb.append( ( right & 4 ) != 0 ? "r" : "-" );
        sb.append( ' ' );
        // write
        sb.append( ( right & 2 ) != 0 ? "w" : "-" );
        sb.append( ' ' );
        // execute
        sb.append( ( right & 1 ) != 0 ? "x" : "-" );
        return sb.toString();
    }
}
