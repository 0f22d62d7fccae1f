package com.inet.report.repository.file;

import com.inet.lib.util.IOFunctions;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.i18n.RepositoryMessages;

import java.io.File;
import java.io.FileInputStream;

/**
 * A set of utility methods to help with basic file IO operations.
 * 
 *
 */
public class FileUtils
{

    /**
     * static utility method to read the content of a file.
     * 
     * @param src File which content should be read
     * @return content of file as byte array or null if file could not be read
     */
    public static byte[] readFile( File src )
    {

        FileInputStream inputStream = null;
        // Absent files and directories return null without logging; only real read errors are
        // logged.
        if( !src.isFile() )
        {
            return null;
        }
        try
        {
            inputStream = new FileInputStream( src );
            return IOFunctions.readBytes( inputStream );
        }
        catch( Exception e )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.file.copy.read", e.getMessage() ) );
        }
        finally
        {
            try
            {
                if( inputStream != null )
                {
                    inputStream.close();
                }
            }
            catch( Exception e )
            {
                // ignore
            }
        }
        return null;
    }

    /**
     * Delete a directory and all of its files and (sub)directories.
     * 
     * @param target The directory to delete
     * @return true if all of the files or directories were successfully deleted
     */
    static boolean deleteRecursively( File target )
    {
        boolean res = true;
        if( target.isDirectory() )
        {
            File[] files = target.listFiles();
            // listFiles returns null on an I/O or access error. This is logged as a warning and
            // still reported as success.
            if( files == null )
            {
                RepositoryServerPlugin.LOGGER.warn( RepositoryMessages.getMessage("error.listfiles", target.getAbsolutePath()) );
                return true;
            }
            for( int i = 0; i < files.length; i++ )
            {
                if( files[i].isDirectory() )
                {
                    // Uses &= rather than stopping early, so every entry is attempted even after
                    // one fails.
                    res &= deleteRecursively( files[i] );
                }
                else
                {
                    res &= files[i].delete();
                }
            }
            // The directory itself can only be deleted once its contents are gone, so this must
            // come last.
            res &= target.delete();
        }
        // A non-directory target is left untouched and reported as true.
        return res;
    }

}
