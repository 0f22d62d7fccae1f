/*
 * Stores one repository resource as the file name inside a folder directory. Its tags live in a
 * sibling file named "." plus the name, holding the tags comma-separated in UTF-8. Every path is
 * built through resolveChild, which rejects names that leave the folder or point at the folder
 * itself. Renaming and deleting act on both the data file and the tag file. Existence, size and
 * dates come from getExistingFile, which applies the shared resource file filter.
 */
package com.inet.report.repository.file;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.abstracts.ResourceImpl;
import com.inet.report.repository.i18n.Messages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Class representing an element in the repository
 *
 * The tags are saved in a file.
 */
public class FileResource2 implements ResourceImpl
{

    /**
     * Name of this report
     */
    private String name;

    /**
     * Fixed for the object's life; only name changes on rename, so getLocation recomputes
     * folderLocation plus name on every call.
     */
    private final URI folderLocation;

    /**
     * @param folderLocation the location of the parent folder
     * @param name the name of the resource
     */
    FileResource2( URI folderLocation, String name )
    {
        this.folderLocation = folderLocation;
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rename( String rName )
    {
        // Kept so that the tag file of the old name can still be found after name is replaced.
        String oldName = name;
        // get the file to rename form the repository location.
        File reportfile = resolveChild( new File( folderLocation ), name );
        // A missing data file is not an error: only the tag file, if any, is renamed, and the name
        // still changes.
        if( reportfile.isFile() )
        {
            // create the corresponding file for the new name
            File newName = resolveChild( new File( folderLocation ), rName );
            if( newName.isFile() )
            {
                // An existing file with the new name stops the rename with an exception rather
                // than being overwritten.
                throw new IllegalArgumentException( Messages.getMsg( "error.IAE.rpt.rename.exist", newName.toString() ) );
            }
            // rename report
            if( !reportfile.renameTo( newName ) )
            {
                // A failed renameTo leaves both files and the name unchanged.
                BaseUtils.error( Messages.getMsg( "error.cclog.rpt.rename.failed", reportfile.toString(), newName.toString() ) );
                return false;
            }
        }
        // rename tags if exists
        File tagFile = resolveChild( new File( folderLocation ), "." + oldName );
        // A failed tag rename is only logged. The method still reports success and takes the new
        // name, so the tags stay in the old dot-prefixed file.
        if( tagFile.isFile() )
        {
            if( !tagFile.renameTo( resolveChild( new File( folderLocation ), "." + rName ) ) )
            {
                BaseUtils.error( Messages.getMsg( "error.cclog.rpt.rename.tag" ) );
            }
        }
        // The name changes only after both moves, so getLocation and every tag lookup now use the
        // new name.
        this.name = rName;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete()
    {
        // delete the file from the location.
        File file = new File( getLocation() );
        // The data file is deleted first. The tag file is removed only after the data file is
        // gone, so a failed data delete leaves the tags in place.
        if( file.isFile() )
        {
            if( file.delete() )
            {
                // delete tags
                File tagFile = resolveChild( new File( folderLocation ), "." + name );
                if( tagFile.isFile() )
                {
                    try
                    {
                        // Only a SecurityException fails the call here; the boolean result of
                        // delete is not checked.
                        tagFile.delete();
                    }
                    catch( SecurityException e )
                    {
                        BaseUtils.error( Messages.getMsg( "error.cclog.rpt.delete.tag", e.getMessage() ) );
                        return false;
                    }
                }
                return true;
            }
            else
            {
                BaseUtils.error( Messages.getMsg( "error.cclog.rpt.delete.resource", name ) );
                return false;
            }
        }
        else
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.rpt.delete.notexist" ) );
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        // True only when the shared resource filter accepts the file, which can refuse entries
        // that exist.
        return getExistingFile() != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getCreationDate()
    {
        // No creation time is read; the last-modified time serves as both dates.
        return getLastModifiedDate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getLastModifiedDate()
    {
        File file = getExistingFile();
        if( file != null )
        {
            return new Date( file.lastModified() );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLastModifiedDate( Date lastModified )
    {
        File file = getExistingFile();
        if( file != null )
        {
            // A missing file is left alone. On an existing file, a null lastModified throws
            // NullPointerException.
            file.setLastModified( lastModified.getTime() );
        }
    }

    /**
     * @return the location of the resource file
     */
    public URI getLocation()
    {
        // The name is checked again on each call. A name like "../x" throws
        // IllegalArgumentException here and in every method built on getLocation.
        return resolveChild( new File( folderLocation ), name ).toURI();
    }

    /**
     * Returns the file with the given name below the given directory.
     */
    private static File resolveChild( File dir, String childName )
    {
        File file = new File( dir, childName );
        Path base = dir.toPath().toAbsolutePath().normalize();
        Path path = file.toPath().toAbsolutePath().normalize();
        if( path.equals( base ) || !path.startsWith( base ) )
        {
            // The exception message is just the rejected name; with dir /repo/a, "../b" normalises
            // to /repo/b and lands here.
            throw new IllegalArgumentException( childName );
        }
        return file;
    }

    /**
     * @return File or <code>null</code> if the file does not exist
     */
    protected File getExistingFile()
    {
        File file = new File( getLocation() );
        // Null whenever the resource filter refuses the path, including when nothing exists there.
        if( AbstractResource.RESOURCE_FILE_FILTER.accept( file ) )
        {
            return file;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getDataStream()
    {
        File file = getExistingFile();
        if( file != null )
        {
            // The caller owns the returned stream and must close it. Null comes back both for a
            // missing file and when opening fails; only the failure to open is logged.
            InputStream is = null;
            try
            {
                is = new FileInputStream( file );
            }
            catch( Exception e )
            {
                BaseUtils.error( Messages.getMsg( "error.cclog.rpt.persistent", e.getMessage() ) );
            }
            return is;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean saveTags( List<String> tags )
    {
        File tagFile = resolveChild( new File( folderLocation ), "." + name );
        // If the list is empty, delete the tags file if it exists
        if( tags == null || tags.size() == 0 )
        {
            // A null or empty list removes the tag file. The result is the delete outcome, or true
            // when there was no file.
            if( tagFile.exists() )
            {
                return tagFile.delete();
            }
            return true;
        }
        StringBuilder buf = new StringBuilder();
        // Write list of tags
        int size = tags.size();
        // Joins the tags with commas and no trailing separator, so ["a","b"] becomes "a,b". A tag
        // that itself contains a comma is read back as two tags.
        for( int i = 0; i < size; i++ )
        {
            buf.append( tags.get( i ) );
            if( i != size - 1 )
            {
                buf.append( "," );
            }
        }
        byte[] array;
        try
        {
            // UTF-8 is a standard charset on every Java platform, so the default-charset fallback
            // is not expected to run.
            array = buf.toString().getBytes( "UTF-8" );
        }
        catch( UnsupportedEncodingException e )
        {
            array = buf.toString().getBytes();
        }
        // Rewrites the whole tag file on each save.
        return writeFile( tagFile, new ByteArrayInputStream( array ), true );
    }

    /**
     * Read the report tag from the file.
     *
     * @return List of the tag names
     */
    @Override
    public List<String> readTags()
    {
        File tagFile = resolveChild( new File( folderLocation ), "." + name );
        // A null result from RepositoryFiles.readBytes is treated as having no tags.
        byte[] data = RepositoryFiles.readBytes( tagFile );
        if( data != null )
        {
            String text;
            try
            {
                text = new String( data, "UTF-8" );
            }
            catch( UnsupportedEncodingException e )
            {
                text = new String( data );
            }
            // split drops trailing empty strings, so "a,b," gives [a, b]. The text "," gives an
            // empty array and falls through to an empty list, while an empty file gives one empty
            // tag.
            String[] tags = text.split( "," );
            if( tags.length > 0 )
            {
                // A fresh mutable list is returned on each call.
                List<String> returnList = new ArrayList<String>();
                ArrayList<String> tagList = new ArrayList<String>();
                tagList.addAll( Arrays.asList( tags ) );
                returnList.addAll( tagList );
                return returnList;
            }
        }
        // Never returns null.
        return new ArrayList<String>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setData( final InputStream source ) throws IOException
    {
        File file = new File( getLocation() );
        // A directory at the resource path is refused; otherwise the file is created or truncated.
        if( file.isDirectory() )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.rpt.save.notdir", file.toString() ) );
            return false;
        }

        if( writeFile( file, source, true ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Writes the data of the stream into the file.
     *
     * @param file the target file
     * @param source the data to write
     * @param flush unused
     * @return true, if the data was written
     */
    private static boolean writeFile( File file, InputStream source, boolean flush )
    {
        FileOutputStream oStream = null;
        // A null stream is refused before the file is opened, so an existing file keeps its
        // content.
        if( source == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.write" ) );
            return false;
        }
        try
        {
            // Opening truncates an existing file, so a copy error after this point leaves it
            // partly written.
            oStream = new FileOutputStream( file );
            IOFunctions.copyData( source, oStream );
            oStream.flush();
        }
        catch( IOException e )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.write", e.getMessage() ) );
            return false;
        }
        finally
        {
            // The source stream is never closed here, so closing it is the caller's job. Errors
            // while closing the output are ignored and do not change the result.
            try
            {
                if( oStream != null )
                {
                    oStream.close();
                }
            }
            catch( Exception e )
            {
                // nop
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize()
    {
        File file = getExistingFile();
        if( file != null )
        {
            // Zero comes back both for a missing file and for an empty one.
            return file.length();
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return name;
    }
}
