package com.inet.report.filechooser.objects;

/**
 * Extended data structure to support file system rights
 */
public class FilePermissions implements Comparable
{
    private final int right;

    /**
     * Create new Object
     * @param rights The rights which should be represented
     */
    public FilePermissions( int rights )
    {
        this.right = rights;
    }

    /**
     * Get the represented rights as integer
     * @return the rights value
     */
    public int getRight()
    {
        return right;
    }

    /**
     * Compare two rights
     * @param fp The other right-object
     * @return > 0 if this right is greater, 0 for equal, < 0 otherwise
     */
    public int compareRights( FilePermissions fp )
    {
        // Orders by the raw integer value, so a set of bits sorts above any combination of lower
        // bits; for example 4 (read only) compares greater than 3 (write and execute).
        return ( Integer.valueOf( right ) ).compareTo( Integer.valueOf( fp.getRight() ) );
    }

    /**
     * Get a string representation of the rights in the UNIX manner
     * @return the rights as "r w x", with "-" for each missing right
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Only the three low bits are read: 4 is read, 2 is write, 1 is execute. Higher bits are
        // ignored, so 7 and 15 both print as "r w x".
        if( ( right & 4 ) != 0 )
        {
            sb.append( "r" ); //$NON-NLS-1$
        }
        else
        {
            sb.append( "-" ); //$NON-NLS-1$
        }
        sb.append( ' ' );
        if( ( right & 2 ) != 0 )
        {
            sb.append( "w" ); //$NON-NLS-1$
        }
        else
        {
            sb.append( "-" ); //$NON-NLS-1$
        }
        sb.append( ' ' );
        if( ( right & 1 ) != 0 )
        {
            sb.append( "x" ); //$NON-NLS-1$
        }
        else
        {
            sb.append( "-" ); //$NON-NLS-1$
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( Object o )
    {
        // Throws ClassCastException when the argument is not a FilePermissions, and
        // NullPointerException on null.
        FilePermissions fp = (FilePermissions)o;
        return compareRights( fp );
    }
}
