package com.inet.report.repository.file;

import com.inet.report.BaseUtils;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.AbstractRepositoryItem;
import com.inet.report.repository.ItemChangeEvent;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryListener;
import com.inet.report.repository.i18n.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Date;
import java.util.List;

/**
 * The Repository Item for a Report File.
 *
 */

public class ReportFile extends AbstractRepositoryItem {


    /**
     * Create a repository item for file access.
     *
     * @param parent the parent folder
     * @param name the file name
     * @param listener the RepositoryListener
     * @param context the tracker for permissions
     */
    ReportFile( RepositoryFolder parent, String name, RepositoryListener listener, PermissionContext context ) {
        // The parent, name, listener and tracker are stored before the tag file is read, because
        // loadTags resolves the tag file from the parent folder and the item name.
        super( parent, name, listener, context );
        // load the tags from the tag file
        try {
            // A denied permission while reading tags is swallowed, so the item is still created,
            // just without tags.
            loadTags();
        } catch( PermissionDeniedException ex ) {
            // ignore
        }
    }

    @Override
    public boolean canOpen() {
        // The access is logged before any check, so a call counts as an access even when the
        // parent is not a FileFolder and nothing is written.
        logAccess( getName(), 2 );
        RepositoryFolder parent = getParent();

        // Writing needs a file system folder. Any other parent type is logged as an error and
        // false is returned.
        if( !( parent instanceof FileFolder ) ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.rpt.save.failed" ) );
            return false;
        }

        // Make sure this is not a folder

        File file = new File( new File( parent.getUri() ), getName() );
        // An existing directory with the same name is never overwritten by the report content.
        if( file.isDirectory() ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.rpt.save.notdir", file.toString() ) );
            return false;
        }
        // Content is taken from memory when it is held there, otherwise it is read back from disk.
        byte[] bytes = loadContent();
        // Tags are saved, the item is marked loaded and listeners are told only after a successful
        // write. A failed write returns false below.
        if( FileFolder.writeFile( file, bytes, true ) ) {
            // Save the tags in the tag file
            saveTags();
            // mark the content of this item as loaded
            setLoaded( true );
            try {
                // A missing listener shows up as a NullPointerException, which is printed and
                // ignored so the write still counts.
                getListener().itemChanged( new ItemChangeEvent( this, 1 ) );
            } catch( NullPointerException ex ) {
                ex.printStackTrace();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setName( String name ) {
        // Both the old and the new name are logged under the same access code.
        logAccess( getName(), 6 );
        logAccess( name, 6 );
        String oldName = getName();
        File uri = new File( new File( getParent().getUri() ), getName() );
        // The checks and the rename on disk run only when the old file exists. For an item held
        // only in memory, just the name and the index are updated.
        if(uri.isFile()){
            if( !PathUtils.isValidFileName( name ) ) {
                throw new IllegalArgumentException( Messages.getMsg( "error.IAE.rpt.rename.char", name ) );
            }
            // The new name has to pass the report filter as well as the general file name check,
            // so a rename cannot change the item into a file type the filter rejects.
            if( !reportFilter.accept( new File( name ) ) ) {
                throw new IllegalArgumentException( Messages.getMsg( "error.IAE.rpt.rename.char", name ) );
            }
            File newUri = new File( new File( getParent().getUri() ), name );
            // An existing file is never overwritten by a rename.
            if( newUri.isFile() ) {
                throw new IllegalArgumentException( Messages.getMsg( "error.IAE.rpt.rename.exist", newUri.toString() ) );
            }
            if(!uri.renameTo( newUri )){
                BaseUtils.error( Messages.getMsg( "error.cclog.rpt.rename.failed", uri.toString(), newUri.toString() ) );
                return false;
            }
        }
        // delete the old item in the index
        ReportFile old = new ReportFile( getParent(), oldName, getListener(), getTracker() );
        // The index entry is removed through a fresh item carrying the old name, because this
        // item's name changes before it is added again.
        getListener().itemChanged( new ItemChangeEvent( old, 2 ) );

        // The name is changed between the removal event and the add event, so the index holds the
        // item under its new name afterwards.
        boolean r = super.setName( name );
        // now add the item to the index
        getListener().itemChanged( new ItemChangeEvent( this, 0 ) );

        // rename the tag file
        File tagfile = new File( new File( getParent().getUri() ), "." + oldName );
        // The hidden tag file ".<name>" follows the rename. If that fails only an error is logged,
        // the result of the rename is kept, and the tags stay under the old name.
        if( tagfile.isFile() ) {
            if(!tagfile.renameTo( new File( new File( getParent().getUri() ), "." + name ) )){
                BaseUtils.error( Messages.getMsg( "error.cclog.rpt.rename.tag" ) );
            }
        }

        return r;
    }

    @Override
    public boolean isReadOnly() {
        // This method deletes the file and its tag file, whatever its name says.
        RepositoryFolder parent = getParent();

        // Only items in a file system folder can be deleted. Other parents are logged as an error
        // and false is returned.
        if( !( parent instanceof FileFolder ) ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.rpt.delete.failed" ) );
            return false;
        }
        logAccess( getName(), 6 );
        FileFolder parent2 = (FileFolder)parent;
        File file = new File( new File( parent2.getUri() ), getName() );
        if( !file.isFile() ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.rpt.delete.notexist" ) );
            return false;
        }
        // The tag file is handled only after the report file itself is gone, so a failed delete
        // leaves both files in place.
        if( file.delete() ) {
            // now delete also the tag file
            File tagFile = new File( new File( parent2.getUri() ), "." + getName() );
            if( tagFile.isFile() ) {
                try {
                    tagFile.delete();
                } catch( SecurityException e ) {
                    BaseUtils.error( Messages.getMsg( "error.cclog.rpt.delete.tag", e.getMessage() ) );
                    // A SecurityException on the tag file makes the method return false even
                    // though the report file is already deleted, and no removal event is sent.
                    return false;
                }
            }
            try {
                // Removal is event type 2, which the repository uses to drop the item from the
                // search index.
                getListener().itemChanged( new ItemChangeEvent( this, 2 ) );
            } catch( NullPointerException ex ) {
                ex.printStackTrace();
            }
            return true;
        }

        BaseUtils.error( Messages.getMsg( "error.cclog.rpt.delete.resource", getName() ) );
        return false;
    }

    /**
     * Return true when the file exist..
     *
     * @return true item can be found, otherwise false
     */
    public boolean isPublic() {
        // Existence here means the file passes the visible filter. A file that the filter rejects
        // counts as missing.
        logAccess( getName(), 4 );
        return getFile() != null;
    }

    /**
     * {@inheritDoc}
     *
     * Since the underlying java.io.File implementation does not differentiate between
     * modification times and creation times, this methods behaves exactly the same as
     * the method {@link #getLastModified()}.
     */
    @Override
    public Date getCreated() {
        logAccess( getName(), 4 );
        // File systems seen through java.io.File give no creation time, so the modification time
        // is returned instead.
        return isPublic() ? getLastModified() : null;
    }

    /**
     * Get the last modified date of the file.
     *
     * @return Date last modified Date
     */
    @Override
    public Date getLastModified() {
        logAccess( getName(), 4 );
        if( isPublic() ) {
            File uri = getFile();
            if( uri != null ) {
                return new Date( uri.lastModified() );
            }
        }
        return null;
    }

    /**
     * Method setCreated.
     *
     * @param date Date
     */
    public void setCreated( Date date ) {
        logAccess( getName(), 2 );
        if( isPublic() ) {
            File file = getFile();
            if( file != null ) {
                // The date is applied as the modification time. A null date throws a
                // NullPointerException once the file is visible.
                file.setLastModified( date.getTime() );
            }
        }
    }

    /**
     * Method getUri.
     *
     * @return URI
     */
    public URI getUri() {
        // The URI is built from the parent folder and the current name each time, so it follows
        // renames.
        return new File( new File( getParent().getUri() ), getName() ).toURI();
    }

    protected File getFile() {
        File file = new File( getUri() );
        // Files rejected by the visible filter are reported as null, the same as missing files.
        return visibleFilter.accept( file ) ? file : null;
    }

    protected byte[] readFileBytes() {
        byte[] bytes = null;
        File file = getFile();
        if( file != null ) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream( file );
                // The buffer size comes from available(), and a single read() call fills it. For a
                // plain file this is usually the whole file, but neither call promises it.
                bytes = new byte[inputStream.available()];
                inputStream.read( bytes );
            } catch( Exception ex ) {
                // A read error is logged and null is returned.
                BaseUtils.error( Messages.getMsg( "error.cclog.rpt.persistent", ex.getMessage() ) );
            } finally {
                try {
                    if( inputStream != null ) {
                        inputStream.close();
                    }
                } catch( Throwable t ) {
                    // ignore
                }
            }
        }
        return bytes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getContent() {
        logAccess( getName(), 4 );
        return loadContent();
    }

    private byte[] loadContent() {
        // Content held in memory takes precedence over the file on disk.
        byte[] bytes = super.getContent();
        if( bytes == null ) {
            bytes = readFileBytes();
        }
        return bytes;
    }

    /**
     * Copies the content of this file item to the destination directory. The tag file is also copied.
     *
     * @param destination the target directory
     * @return true when the copy was successful
     */
    boolean copyTo( File destination ) {
        File file = new File( destination, getName() );
        File source = getFile();
        // For an item that exists only in memory, the content and the serialized tags are written
        // straight to the destination.
        if( source == null ) {
            // the source file does not exist,
            // so write the content directly into the destination.
            byte[] bytes = getContent();
            if( bytes == null ) {
                // With neither a file nor content in memory, there is nothing to copy.
                return false;
            }
            if( FileFolder.saveBytes( bytes, file, true ) ) {
                bytes = serializeTags();
                if( bytes != null ) {
                    // The tags go to the hidden ".<name>" file next to the copy. Empty tags leave
                    // no tag file.
                    return FileFolder.saveBytes( bytes, new File( destination, "." + getName() ), true );
                }
                return true;
            }
            return false;
        } else if( FileFolder.copyFile( source, file, true ) ) {
            // The copy keeps the source's modification time, which getCreated also reports.
            file.setLastModified( source.lastModified() );

            File sourceSVN = new File( new File( getParent().getUri() ), "." + getName() );
            if( sourceSVN.isFile() ) {
                // If copying the tag file fails, the whole copy returns false even though the
                // report itself was copied.
                return FileFolder.copyFile( sourceSVN, new File( destination, "." + getName() ), true );
            }
            return true;
        }
        return false;
    }

    /**
     * Add a Tag to this report file.
     */
    @Override
    public boolean addTag( String tag ) {
        // The tag file is rewritten only when the tag set actually changed.
        if( super.addTag( tag ) ) {
            return saveTags();
        }
        return false;
    }

    /**
     * Add a list of tags to this report.
     */
    @Override
    public boolean setTags( List tags ) {
        if( super.setTags( tags ) ) {
            return saveTags();
        }
        return false;
    }

    /**
     * Remove a tag for this report.
     */
    @Override
    public boolean removeTag( String tag ) {
        if( super.removeTag( tag ) ) {
            return saveTags();
        }
        return false;
    }

    /**
     * Saves a list of tags for this report in a tag file.
     *
     * @return {@code true} if the tags were successful saved
     */
    private boolean saveTags() {
        try {
            List tags = getTags();
            // This cast throws a ClassCastException when the parent is not a FileFolder. Every
            // write path relies on that parent type.
            FileFolder parent = (FileFolder)getParent();
            // the tags are saved in a hidden tag file in the parent folder
            File tagFile = new File( new File( parent.getUri() ), '.' + getName() );
            // With no tags left, the tag file is deleted instead of being written empty. If no
            // file exists, this still counts as success.
            if( tags == null || tags.size() == 0 ) {
                // remove the tag file because no tags are saved now
                if( tagFile.exists() ) {
                    return tagFile.delete();
                }
                return true;
            }
            // create a tag string
            StringBuilder sb = new StringBuilder();
            int size = tags.size();
            // Tags are joined with ',' and no escaping, so a tag that contains a comma splits into
            // two tags on the next load. For example, ["a","b,c"] becomes "a,b,c" and loads back
            // as three tags.
            for( int i = 0; i < size; i++ ) {
                sb.append( (String)tags.get( i ) );
                // we use a ',' as delimiter
                if( i != size - 1 ) {
                    sb.append( ',' );
                }
            }
            byte[] bytes = null;
            try {
                bytes = sb.toString().getBytes( "UTF-8" );

            } catch( UnsupportedEncodingException ex ) {
                // this will never happen because all JVMs must support UTF-8.
                bytes = sb.toString().getBytes();
            }
            // and write the tag file
            return FileFolder.writeFile( tagFile, bytes, true );
        } finally {
            try {
                // The change event fires in the finally block, so listeners are told even when the
                // tag file could not be written.
                getListener().itemChanged( new ItemChangeEvent( this, 1 ) );
            } catch( NullPointerException ex ) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Serializes the tag values of this report.
     *
     * @return a byte array with the tag values for this report
     */
    private byte[] serializeTags() {
        // No tags gives null rather than an empty array. copyTo uses the null to skip the tag
        // file.
        List tags = getTags();
        if( tags == null || tags.size() == 0 ) {
            return null;
        }
        // create a tag string
        StringBuilder sb = new StringBuilder();
        int size = tags.size();
        // Same format as saveTags, so copied tag files load the same way.
        for( int i = 0; i < size; i++ ) {
            sb.append( (String)tags.get( i ) );
            // we use a ',' as delimiter
            if( i != size - 1 ) {
                sb.append( ',' );
            }
        }
        byte[] bytes = null;
        try {
            bytes = sb.toString().getBytes( "UTF-8" );

        } catch( UnsupportedEncodingException ex ) {
            // this will never happen because all JVMs must support UTF-8.
            bytes = sb.toString().getBytes();
        }
        return bytes;
    }

    /**
     * Load the tag values
     *
     * @return return true when tag values are loaded into the report.
     */
    private boolean loadTags() {
        // The parent is cast without a check, so creating a ReportFile under a parent that is not
        // a FileFolder fails in the constructor.
        FileFolder parent = (FileFolder)getParent();
        File tagFile = new File( new File( parent.getUri() ), "." + getName() );
        byte[] tagBytes = FileFolder.readBytes( tagFile );
        // A missing or unreadable tag file leaves the tags unchanged.
        if( tagBytes != null ) {
            String[] tags = parseTags( tagBytes );
            setTagNames( tags );
            return true;
        }
        return false;
    }

    private String[] parseTags( byte[] tagBytes ) {
        String tagString = null;
        try {
            tagString = new String( tagBytes, "UTF-8" );
        } catch( UnsupportedEncodingException ex ) {
            // this will never happen
            tagString = new String( tagBytes );
        }
        // Splitting a file with no delimiter gives one tag. split drops trailing empty strings, so
        // "a,b," gives ["a","b"], but a leading comma keeps an empty first tag.
        String[] tags = tagString.split( "," );
        return tags;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize() {
        long size = super.getSize();
        // -1 means the base class knows no size. The size then comes from the file on disk.
        if( size == -1 ) {
            File file = getFile();
            if( file != null ) {
                size = file.length();
            }
            // With no visible file, -1 remains and is turned into an exception rather than
            // returned.
            if( size == -1 ) {
                throw new IllegalStateException( Messages.getMsg( "error.ISE.rpt.notpersistent" ) );
            }
        }
        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setLoaded( boolean loaded ) {
        super.setLoaded( loaded );
    }

    /**
     * Returns the name of this item.
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Gets whether this object equals another object.
     *
     * @param o the other object.
     * @return the output.
     */
    @Override
    public boolean equals( Object o ) {
        if( !( o instanceof ReportFile ) ) {
            return false;
        }
        ReportFile other = (ReportFile)o;
        // Both the name and the parent must match. The parent comparison goes through moveTo, so
        // its result decides equality. hashCode is not overridden to match.
        return getName().equals( other.getName() ) && getParent().moveTo( other.getParent() );
    }
}
