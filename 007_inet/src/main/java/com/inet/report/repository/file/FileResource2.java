package com.inet.report.repository.file;

import com.inet.lib.util.IOFunctions;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.abstracts.Resource2;
import com.inet.report.repository.i18n.RepositoryMessages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of a file repository {@link Resource2}.
 *
 */
public class FileResource2 implements Resource2
{
    /**
     * Directory that holds the resource file and its hidden tag file; every path here is resolved
     * against it.
     */
    private final URI baseUri;

    /**
     * Not final because a successful rename replaces it, so later calls resolve the new file.
     */
    private String fileName;

    FileResource2( URI baseUri, String name )
    {
        this.baseUri = baseUri;
        this.fileName = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rename( String newName )
    {
        // The old name is kept so the tag file ".oldName" can still be found after the main file
        // has moved.
        String oldName = fileName;
        File oldFile = new File( new File( baseUri ), fileName );
        if( oldFile.isFile() )
        {
            File newFile = new File( new File( baseUri ), newName );
            // Refuses to overwrite an existing file. Only the tag-file rename below may replace a
            // target.
            if( newFile.isFile() )
            {
                throw new IllegalArgumentException( RepositoryMessages.getMessage( "error.IAE.rpt.rename.exist", newFile.toString() ) );
            }
            if( !oldFile.renameTo( newFile ) )
            {
                RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.rpt.rename.failed", oldFile.toString(), newFile.toString() ) );
                return false;
            }
        }
        // The tag file follows the resource. A failure here is only logged, so the rename still
        // counts as successful.
        oldFile = new File( new File( baseUri ), "." + oldName );
        if( oldFile.isFile() )
        {
            File newFile = new File( new File( baseUri ), "." + newName );
            if( !oldFile.renameTo( newFile ) )
            {
                RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.rpt.rename.tag" ) );
            }
        }
        // Reached even when no main file existed, so the name changes and true is returned
        // whenever the rename did not fail.
        fileName = newName;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete()
    {
        File target = new File( getUri() );
        if( target.isFile() )
        {
            // The tag file is removed only after the resource itself is gone; a failed resource
            // delete leaves the tags untouched.
            if( target.delete() )
            {
                File tags = new File( new File( baseUri ), "." + fileName );
                if( tags.isFile() )
                {
                    try
                    {
                        // The boolean result is not checked; only a SecurityException turns the
                        // delete into a failure.
                        tags.delete();
                    }
                    catch( SecurityException e )
                    {
                        RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.rpt.delete.tag", e.getMessage() ) );
                        return false;
                    }

                }
                return true;
            }
            RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.rpt.delete.resource", fileName ) );
            return false;
        }
        RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.rpt.delete.notexist" ) );
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        // Existence is judged by the shared resource filter, not by a bare File.exists, so
        // filtered-out entries count as missing.
        return getFile() != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimestamp()
    {
        return getLastModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastModified()
    {
        File file = getFile();
        if( file != null )
        {
            return file.lastModified();
        }
        // A missing or filtered file reports 0 rather than throwing; getLength behaves the same.
        return 0;
    }

    /**
     * Sets the last modified date of the resource to the passed timestamp value.
     * <p>
     * The modification date will be set to the file's or directory's last modification date.
     * </p>
     * 
     * @param time
     *            The new last modified time, measured in milliseconds since the epoch (00:00:00 GMT,
     *            January 1, 1970)
     * @throws IllegalArgumentException
     *             If the argument is negative
     * @throws SecurityException
     *             In case that write access is denied
     */
    @Override
    public void setLastModified( long time )
    {
        File file = getFile();
        if( file != null )
        {
            // Silently does nothing when the file does not exist or is rejected by the filter.
            file.setLastModified( time );
        }
    }

    /**
     * Returns a resource's URI.
     * 
     * @return A URI pointing to the resource
     */
    public URI getUri()
    {
        // Rebuilt on each call from the current fileName, so it reflects a preceding rename.
        return new File( new File( baseUri ), fileName ).toURI();
    }

    /**
     * Returns the underlying {@link File} resource object for a file resource.
     * 
     * @return The File resource object if the pathname denotes an existing file otherwise null.
     * @see File#isFile
     */
    protected File getFile()
    {
        File file = new File( getUri() );
        if( AbstractResource.RESOURCE_FILE_FILTER.accept( file ) )
        {
            return file;
        }
        else
        {
            return null;
        }
    }

    /**
     * Opens an input stream to a asset resource.
     * 
     * @return The input stream, or null if could not be created for any reason
     */
    @Override
    public InputStream openStream()
    {
        File file = getFile();
        if( file != null )
        {
            FileInputStream fIs = null;
            try
            {
                fIs = new FileInputStream( file );
                // The caller owns the returned stream and must close it.
                return fIs;
            }
            catch( Exception e )
            {
                RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.rpt.persistent", e.getMessage() ) );
            }
        }
        return null;
    }

    /**
     * Persistent tags in a separate hidden file named .NAME, where NAME is the name of the resource file.
     * 
     * <pre>
     * 1st line: each tag separated by commas.
     * </pre>
     * 
     * @param tags The tag list to save
     * @return true if save was successful
     */
    @Override
    public boolean saveTags( List<String> tags )
    {
        // Tag file name is "." plus the resource name, e.g. "a.rpt" gives ".a.rpt" in the same
        // directory.
        File fileTagPersistent = new File( new File( baseUri ), "." + fileName );
        if( tags != null && tags.size() != 0 )
        {
            byte[] data;
            StringBuilder buf = new StringBuilder();
            int size = tags.size();
            // Joins with commas and no trailing comma, e.g. ["x","y"] is written as "x,y". Tags
            // containing a comma are split apart again on load.
            for( int i = 0; i < size; i++ )
            {
                buf.append( tags.get( i ) );
                if( i != size - 1 )
                {
                    buf.append( "," );
                }
            }
            try
            {
                data = buf.toString().getBytes( "UTF-8" );
            }
            catch( UnsupportedEncodingException e )
            {
                data = buf.toString().getBytes();
            }
            return writeStream( fileTagPersistent, new ByteArrayInputStream( data ), true );
        }
        else
        {
            // A null or empty list means no tags, so any existing tag file is removed instead of
            // writing an empty one.
            if( fileTagPersistent.exists() )
            {
                return fileTagPersistent.delete();
            }
            return true;
        }
    }

    /**
     * Gets the previous persistent tags.
     * 
     * @return previous persistent tags
     * @see #saveTags(List)
     */
    @Override
    public List<String> loadTags()
    {
        File fileTagPersistent = new File( new File( baseUri ), "." + fileName );
        // Null when the tag file is absent or unreadable, which yields an empty list.
        byte[] tagsData = FileUtils.readFile( fileTagPersistent );
        if( tagsData != null )
        {
            String tags = "";
            try
            {
                tags = new String( tagsData, "UTF-8" );
            }
            catch( UnsupportedEncodingException e )
            {
                tags = new String( tagsData );
            }
            // Inverse of saveTags: "x,y" gives ["x","y"].
            String[] temp = tags.split( "," );
            if( temp.length > 0 )
            {
                // A fresh mutable list is built because Arrays.asList is fixed-size.
                List<String> result = new ArrayList<>();
                result.addAll( Arrays.asList( temp ) );
                return result;
            }
        }
        return new ArrayList<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean save( InputStream is ) throws IOException
    {
        File dest = new File( getUri() );
        // A directory at the resource path cannot be overwritten with data.
        if( dest.isDirectory() )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.rpt.save.notdir", dest.toString() ) );
            return false;
        }
        if( !writeStream( dest, is, true ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Saves data to typically a file.
     * 
     * @param dest The file that should be the destination
     * @param iStream The data that should be saved to disc
     * @return true if saving was successful
     */
    private static boolean writeStream( File dest, InputStream iStream, boolean overwrite )
    {
        FileOutputStream fileOutputStream = null;
        try
        {
            // A null source is rejected before the destination is opened, so an existing file is
            // not truncated.
            if( iStream == null )
            {
                RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.file.copy.writenodata" ) );
                return false;
            }

            // Truncates any existing file. The overwrite flag is not consulted.
            fileOutputStream = new FileOutputStream( dest );
            IOFunctions.copyData( iStream, fileOutputStream );
            fileOutputStream.flush();
            return true; // file has been copied successfully
        }
        catch( IOException ex )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.file.copy.write", ex.getMessage() ) );
        }
        finally
        {
            // The output stream is always closed. A close failure is ignored, so it does not
            // change the result.
            try
            {
                if( fileOutputStream != null )
                {
                    fileOutputStream.close();
                }
            }
            catch( Exception e )
            {
                // ignore
            }
        }
        return false; // error while writing the file
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLength()
    {
        File file = getFile();
        if( file != null )
        {
            return file.length();
        }
        else
        {
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return fileName;
    }
}
