package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.report.permissions.WebUserInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This is a simple user store that stores its files in a directory.
 */
public class DirectoryUserStore extends AbstractUserStore
{

    private String identifier;

    private final File directory;

    /**
     * Create a new user store for a specific user. The files of the user are identified by a prefix built from the user name.
     *
     * @param user the user that stores to this user dir
     * @param directory The directory to store the files.
     */
    public DirectoryUserStore( Object user, File directory )
    {
        this.directory = directory;
        if( user instanceof WebUserInfo )
        {
            this.identifier = ( ( WebUserInfo )user ).getWebUserName();
            if( identifier == null )
            {
                if( !( ( WebUserInfo )user ).isSystemAdministrator() )
                {
                    throw new IllegalArgumentException( "Cannot create a storage for an unknown user" );
                }
                // A system administrator without a web user name shares the fixed identifier
                // "administrator".
                identifier = "administrator";
            }
        }
        else
        {
            if( user == null )
            {
                throw new IllegalArgumentException( "Cannot create a storage for an unknown user" );
            }
            this.identifier = user.toString();
        }
        // remove characters that are not allowed in file names
        if( identifier != null )
        {
            // Removes path separators and reserved characters, so a name like "a/b" becomes "ab"
            // and cannot point outside the directory.
            identifier = identifier.replaceAll( "[/\\\\:*?\"<>|]", "" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<AbstractUserStoredSettings> loadStoredFiles()
    {
        List<AbstractUserStoredSettings> storedFiles = new ArrayList<AbstractUserStoredSettings>();
        // listFiles returns null if the directory is missing or unreadable; the store is then
        // empty.
        File[] files = directory.listFiles( new PrefixFileFilter() );
        if( files != null )
        {
            for( File next : files )
            {
                storedFiles.add( new FileStoredSettings( next ) );
            }
        }
        return storedFiles;
    }

    /**
     * @return the file name prefix of the files of this user
     */
    public String getPrefix()
    {
        // For example, the user "bob" gives "adhoc_bob_". Users whose cleaned names match share
        // the same files.
        return "adhoc_" + identifier + "_";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractUserStoredSettings createStoredFile()
    {
        // The timestamp makes the file name unique, for example adhoc_bob_1700000000000.store. Two
        // saves in the same millisecond would overwrite each other.
        return new FileStoredSettings( new File( directory, getPrefix() + System.currentTimeMillis() + ".store" ) );
    }

    private class PrefixFileFilter implements FileFilter
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean accept( File file )
        {
            String name = file.getName();
            String prefix = getPrefix();
            if( name.startsWith( prefix ) && name.endsWith( ".store" ) && name.length() > prefix.length() + 6
                && name.substring( prefix.length(), name.length() - 6 ).matches( "\\d+" ) )
            {
                return true;
            }
            return false;
        }

    }

}
