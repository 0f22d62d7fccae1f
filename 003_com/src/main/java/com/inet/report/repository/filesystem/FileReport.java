package com.inet.report.repository.filesystem;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.ResourceEvent;
import com.inet.report.repository.ResourceListener;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.PermissionContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Date;
import java.util.List;

/**
 * A report resource stored as a file in a local folder. Its tags are kept in a hidden file ("." + name) next to it.
 */
public class FileReport extends BaseResource
{

    /**
     * Tag loading runs in the constructor, and an AccessDeniedException from it is swallowed, so a
     * report can be created even when its tags cannot be read. In that case its tag list keeps
     * whatever the base class starts with.
     */
    FileReport( Folder parent, String name, ResourceListener listener, PermissionContext permissions )
    {
        super( parent, name, listener, permissions );
        try
        {
            loadTags();
        }
        catch( AccessDeniedException e )
        {
            // ignore here
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @return true if all content could be written.
     */
    @Override
    public boolean isValid()
    {
        logAccess( getName(), 2 );
        Folder parent = getParent();
        // FileReport must have a LocalFolder2 parent
        if( !( parent instanceof LocalFolder2 ) )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.rpt.save.failed" ) ); //$NON-NLS-1$
            return false;
        }
        // write data
        File localFile = new File( new File( parent.getUri() ), getName() );
        if( localFile.isDirectory() )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.rpt.save.notdir", localFile.toString() ) ); //$NON-NLS-1$
            return false;
        }
        // The content comes from loadData, so bytes held by the base resource win over the file on
        // disk. Tags and the saved flag are only updated when the write succeeds. A failed write
        // returns false and leaves both unchanged.
        if( LocalFolder2.writeBytes( localFile, loadData(), true ) )
        { // write any changed properties
            saveTags();
            setSaved( true );

            try
            {
                // A missing listener shows up here as a NullPointerException, which is printed and
                // ignored. The save still counts as successful.
                getListener().resourceChanged( new ResourceEvent( this, 1 ) );
            }
            catch( NullPointerException e )
            {
                e.printStackTrace();
            }

            return true;
        }
        return false;
    }

    /**
     * Rename an existing report
     * 
     * @param name the new name, including the file extension
     * @return true if renamed
     */
    @Override
    public boolean rename( String name )
    {
        logAccess( getName(), 6 );
        logAccess( name, 6 );
        String old = getName();
        File localFile = new File( new File( getParent().getUri() ), getName() );
        if( localFile.isFile() )
        { // if exist move physical

            // Names are only checked when a physical file exists. A report that is not yet on disk
            // is renamed in memory without any name validation.
            if( !PathUtils.isValidFileName( name ) )
            {
                throw new IllegalArgumentException( Messages.getMsg( "error.IAE.rpt.rename.char", name ) ); //$NON-NLS-1$
            }
            if( !resourceFileFilter.accept( new File( name ) ) )
            {
                throw new IllegalArgumentException( Messages.getMsg( "error.IAE.rpt.rename.char", name ) ); //$NON-NLS-1$
            }

            File newLocalFile = new File( new File( getParent().getUri() ), name );
            // An existing file with the target name makes the rename throw rather than overwrite
            // it.
            if( newLocalFile.isFile() )
            { // cannot override existing files!
                throw new IllegalArgumentException( Messages.getMsg( "error.IAE.rpt.rename.exist", newLocalFile.toString() ) ); //$NON-NLS-1$
            }
            if( !localFile.renameTo( newLocalFile ) )
            { // rename the file
                BaseUtils.error( Messages.getFormattedMsg( "error.cclog.rpt.rename.failed", localFile.toString(), //$NON-NLS-1$
                                                           newLocalFile.toString() ) );
                return false;
            }
        }
        // A separate instance under the old name is built to report that name as removed (event
        // type 2). The rename of this object is then reported as type 0. This constructor call
        // reads the tag file of the old name again.
        FileReport oldReport = new FileReport( getParent(), old, getListener(), getPermissions() );
        getListener().resourceChanged( new ResourceEvent( oldReport, 2 ) );
        // The base rename runs before the tag file is moved. Its result is what this method
        // returns, so a failed tag rename is only logged.
        boolean ex = super.rename( name );
        getListener().resourceChanged( new ResourceEvent( this, 0 ) );
        // if tag file exist rename it
        File localTagFile = new File( new File( getParent().getUri() ), "." + old ); //$NON-NLS-1$
        if( localTagFile.isFile() )
        {
            // rename the file
            if( !localTagFile.renameTo( new File( new File( getParent().getUri() ), "." + name ) ) ) { //$NON-NLS-1$
                BaseUtils.error( Messages.getMsg( "error.cclog.rpt.rename.tag" ) ); //$NON-NLS-1$
            }
        }

        return ex;
    }

    /**
     * Delete a local report
     * 
     * @return true if deleted
     */
    @Override
    public boolean delete()
    {
        Folder parent = getParent();
        // FileReport must have a LocalFolder2 parent
        if( !( parent instanceof LocalFolder2 ) )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.rpt.delete.failed" ) ); //$NON-NLS-1$
            return false;
        }

        logAccess( getName(), 6 );
        LocalFolder2 localFolder = (LocalFolder2)parent;

        File localFile = new File( new File( localFolder.getUri() ), getName() );
        if( localFile.isFile() )
        { // if exists then delete
            // The report file is deleted before its tag file. If the tag deletion then fails, the
            // report is already gone from disk.
            if( localFile.delete() )
            {
                // delete also file with properties
                File localTagFile = new File( new File( localFolder.getUri() ), "." + getName() ); //$NON-NLS-1$
                if( localTagFile.isFile() )
                {
                    try
                    {
                        // File.delete returning false is not checked here; only a
                        // SecurityException turns into a false result.
                        localTagFile.delete();
                    }
                    catch( SecurityException e )
                    {
                        BaseUtils.error( Messages.getMsg( "error.cclog.rpt.delete.tag", e.getMessage() ) ); //$NON-NLS-1$
                        return false;
                    }
                }

                try
                {
                    getListener().resourceChanged( new ResourceEvent( this, 2 ) );
                }
                catch( NullPointerException e )
                {
                    e.printStackTrace();
                }

            }
            else
            {
                BaseUtils.error( Messages.getMsg( "error.cclog.rpt.delete.resource", getName() ) ); //$NON-NLS-1$
                return false;
            }
        }
        else
        {
            // Deleting a report that has no file on disk is reported as an error and returns
            // false, even if its data exists in memory.
            BaseUtils.error( Messages.getMsg( "error.cclog.rpt.delete.notexist" ) ); //$NON-NLS-1$
            return false;
        }
        return true;
    }

    /**
     * Checks whether the report file exists on disk.
     * 
     * @return true if the file exists
     */
    public boolean exists()
    {
        logAccess( getName(), 4 );
        // Existence depends only on dataFileFilter accepting the path, as checked in getFile, and
        // not on any separate isFile test.
        return ( getFile() != null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getCreatedDate()
    {
        logAccess( getName(), 4 );
        if( exists() )
        {
            // No separate creation time is read; the created date is the same value as the last
            // modified date.
            return getLastModifiedDate();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getLastModifiedDate()
    {
        logAccess( getName(), 4 );
        if( exists() )
        {
            File f = getFile();
            if( f != null )
            {
                return new Date( f.lastModified() );
            }
        }
        return null;
    }

    /**
     * Sets the last modified time of the report file.
     * 
     * @param date the new modification date
     */
    public void setLastModifiedDate( Date date )
    {
        logAccess( getName(), 2 );
        if( exists() )
        {
            File f = getFile();
            if( f != null )
            {
                // If the file is not accepted, the call does nothing. A null date throws a
                // NullPointerException as soon as the file is accepted.
                f.setLastModified( date.getTime() );
            }
        }
    }

    /**
     * Get the location of the report file
     * 
     * @return {@link URI}
     */
    public URI getUri()
    {
        // The location is always built from the parent folder URI and the current name, so it
        // follows renames.
        return new File( new File( getParent().getUri() ), getName() ).toURI();
    }

    /**
     * Returns the report file if it is accepted as a data file.
     * 
     * @return the file or null
     */
    protected File getFile()
    {
        File file = new File( getUri() );
        if( dataFileFilter.accept( file ) )
        {
            return file;
        }
        return null;
    }

    /**
     * Reads the content of the report file.
     * 
     * @return the bytes or null
     */
    protected byte[] readFileData()
    {
        byte[] data = null;
        File file = getFile();
        if( file != null )
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream( file );
                // Any failure while reading is logged and leads to a null result rather than a
                // thrown exception. The stream is closed in the finally block whether the read
                // succeeds or not.
                data = IOFunctions.readBytes( fis );
            }
            catch( Exception e )
            {
                BaseUtils.error( Messages.getMsg( "error.cclog.rpt.persistent", e.getMessage() ) ); //$NON-NLS-1$
            }
            finally
            {
                try
                {
                    if( fis != null )
                    {
                        fis.close();
                    }
                }
                catch( Throwable t )
                {
                    // nothing to do
                }
            }
        }
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getData()
    {
        logAccess( getName(), 4 );
        return loadData();
    }

    /**
     * In-memory data from the base resource takes precedence. The file is read only when none is
     * set.
     */
    private byte[] loadData()
    {
        byte[] data = super.getData();
        if( data == null )
        {
            data = readFileData();
        }
        return data;
    }

    /**
     * Opens a stream on the report file.
     * 
     * @return the stream or null
     */
    public InputStream getInputStream()
    {
        File file = getFile();
        if( file != null )
        {
            // The caller owns the returned stream and must close it. Null means either no accepted
            // file or a failure to open it.
            InputStream in = null;
            try
            {
                in = new FileInputStream( file );
            }
            catch( Exception e )
            {
                BaseUtils.error( Messages.getMsg( "error.cclog.rpt.persistent", e.getMessage() ) ); //$NON-NLS-1$
            }
            return in;
        }
        return null;
    }

    /**
     * Copy content from a folder to another
     * 
     * @param newDir2 new folder
     * @return true if successful
     */
    boolean copyTo( File newDir2 )
    {
        // Existing files at the target are always overwritten.
        boolean force = true;
        File newDir = new File( newDir2, getName() );
        File fold = getFile();
        // With no file on disk, the in-memory data and the encoded tags are written instead. A
        // null result from getData makes the copy fail.
        if( fold == null )
        {
            // no file on disk, write the data
            byte[] b = getData();
            if( b == null )
            {
                return false;
            }
            if( LocalFolder2.writeFileBytes( b, newDir, force ) )
            {
                b = encodeTags();
                if( b != null )
                {
                    return LocalFolder2.writeFileBytes( b, new File( newDir2, "." + getName() ), force ); //$NON-NLS-1$
                }
                return true;
            }
            return false;
        }

        if( LocalFolder2.copyFile( fold, newDir, force ) )
        {
            // The copy keeps the source modification time, because getCreatedDate and
            // getLastModifiedDate both read it.
            newDir.setLastModified( fold.lastModified() );
            File oldtag = new File( new File( getParent().getUri() ), "." + getName() ); //$NON-NLS-1$
            if( oldtag.isFile() )
            {
                return LocalFolder2.copyFile( oldtag, new File( newDir2, "." + getName() ), force ); //$NON-NLS-1$
            }
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addTag( String tag )
    {
        // The tag file is only rewritten when the base class reports a change. Its write result
        // becomes the return value.
        if( super.addTag( tag ) )
        {
            return saveTags();
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setTags( List<String> list )
    {
        if( super.setTags( list ) )
        {
            return saveTags();
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeTag( String tag )
    {
        if( super.removeTag( tag ) )
        {
            return saveTags();
        }
        return false;
    }

    private boolean saveTags()
    {
        try
        {
            List<String> tags = getTags();
            Folder parent = getParent();
            // FileReport must have a LocalFolder2 parent
            LocalFolder2 localFolder = (LocalFolder2)parent;
            File localTagFile = new File( new File( localFolder.getUri() ), "." + getName() ); //$NON-NLS-1$
            // An empty or null tag list is stored by removing the tag file, not by writing an
            // empty one.
            if( tags == null || tags.size() == 0 )
            { // if no tags delete the file
                if( localTagFile.exists() )
                {
                    return localTagFile.delete();
                }
                else
                {
                    return true;
                }
            }
            else
            { // write the tags to the file
                // Tags are joined with commas and no escaping. A tag that contains a comma is
                // split into two when it is read back. For example, "a" and "b,c" are saved as
                // "a,b,c" and load as three tags.
                StringBuilder tag = new StringBuilder();
                int n = tags.size();
                for( int i = 0; i < n; i++ )
                {
                    tag.append( tags.get( i ) );
                    if( i != n - 1 )
                    {
                        tag.append( "," ); //$NON-NLS-1$
                    }
                }
                byte[] b = null;
                try
                {
                    b = tag.toString().getBytes( "UTF-8" ); //$NON-NLS-1$
                }
                catch( UnsupportedEncodingException e )
                {
                    b = tag.toString().getBytes();
                }

                return LocalFolder2.writeBytes( localTagFile, b, true );
            }
        }
        finally
        {
            try
            {
                // The finally block sends a change event (type 1) after every tag save, whether it
                // succeeded or not. Along the isValid path this means two change events are sent.
                getListener().resourceChanged( new ResourceEvent( this, 1 ) );
            }
            catch( NullPointerException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The format matches the one saveTags writes. Null means there are no tags and no tag file
     * should be created.
     */
    private byte[] encodeTags()
    {
        List<String> tags = getTags();
        if( tags != null && tags.size() != 0 )
        { // write the tags to the file
            StringBuilder tag = new StringBuilder();
            int n = tags.size();
            for( int i = 0; i < n; i++ )
            {
                tag.append( tags.get( i ) );
                if( i != n - 1 )
                {
                    tag.append( "," ); //$NON-NLS-1$
                }
            }
            byte[] b = null;
            try
            {
                b = tag.toString().getBytes( "UTF-8" ); //$NON-NLS-1$
            }
            catch( UnsupportedEncodingException e )
            {
                b = tag.toString().getBytes();
            }
            return b;
        }
        return null;
    }

    private boolean loadTags()
    {
        Folder parent = getParent();
        // FileReport must have a LocalFolder2 parent
        LocalFolder2 localFolder = (LocalFolder2)parent;
        File localTagFile = new File( new File( localFolder.getUri() ), "." + getName() ); //$NON-NLS-1$
        // A missing or unreadable tag file leaves the current tags untouched and returns false.
        byte[] b = LocalFolder2.readBytes( localTagFile );
        if( b != null )
        {
            setTagArray( parseTags( b ) );
            return true;
        }
        return false;
    }

    private String[] parseTags( byte[] buf )
    {
        String str = null;
        try
        {
            str = new String( buf, "UTF-8" ); //$NON-NLS-1$
        }
        catch( UnsupportedEncodingException e )
        {
            str = new String( buf );
        }
        // String.split drops trailing empty strings, so a trailing comma adds no empty tag. An
        // empty file, however, yields one empty tag.
        return str.split( "," ); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLength()
    {
        long length = super.getLength();
        // A length of -1 from the base class means it holds no data, so the file length is used.
        // If no accepted file exists either, the report is treated as not persisted and an
        // exception is thrown.
        if( length == -1 )
        {
            File f = getFile();
            if( f != null )
            {
                length = f.length();
            }
            if( length == -1 )
            {
                throw new IllegalStateException( Messages.getMsg( "error.ISE.rpt.notpersistent" ) ); //$NON-NLS-1$
            }
        }
        return length;
    }

    /**
     * Only changes the saved state.
     * 
     * @see BaseResource#setSaved(boolean)
     */
    @Override
    protected void setSaved( boolean saved )
    {
        super.setSaved( saved );
    }

    /**
     * Only the name for toString.
     * 
     * @return name
     */
    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Return true if this two element are equals. It will check the name and the parent. If both are equals is that
     * element the same.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof FileReport ) )
        {
            return false;
        }
        FileReport other = (FileReport)obj;
        try
        {
            // Name equality alone is not enough; the parents must be equal as well. When access
            // is denied, the reports count as different.
            // hashCode is not overridden alongside this.
            return getName().equals( other.getName() ) && getParent().equals( other.getParent() );
        }
        catch( AccessDeniedException e )
        {
            return false;
        }
    }
}
