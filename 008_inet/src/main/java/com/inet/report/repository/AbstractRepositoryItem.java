package com.inet.report.repository;

import com.inet.report.BaseUtils;
import com.inet.report.parser.RFReader;
import com.inet.report.repository.file.PermissionContext;
import com.inet.report.repository.i18n.Messages;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Abstract implementation of a crystal report repository item.
 * A item could be a simple file or something in a database.
 *
 * A crystal report repository has normally two types of items.
 * <ul>
 * <li>report file
 * <li>permission file
 * </ul>
 */
public abstract class AbstractRepositoryItem implements RepositoryItem {

    private RepositoryFolder parent;
    private String name;
    private byte[] content;
    /**
     * Tags are stored trimmed and lower cased by addTag and setTags; setTagNames only trims them.
     */
    private ArrayList tags = new ArrayList(); // String
    private Date created;
    private Date lastModified;
    private boolean loaded = false;

    private RepositoryListener listener;
    private PermissionContext tracker;

    /** a filter for hidden files */
    private final static FileFilter hiddenFilter = new FileFilter()
    {
        public boolean accept( File file )
        {
            // Accepts dot-files except those starting with "._" or ".~"; directories never count
            // as hidden.
            if( file.isFile() && file.getName().startsWith( "." ) && !file.getName().startsWith( "._" )
                    && !file.getName().startsWith( ".~" ) )
                return true;
            else
                return false;
        }
    };

    /** Filter for recognized permission files. */
    public final static FileFilter permissionFilter = new FileFilter()
    {
        public boolean accept( File file )
        {
            for( int i = 0; i < permissionFileNames.length; i++ ) {
                // Matches by prefix, so "reportPermissions.xml.bak" also counts as a permission
                // file.
                if( file.isFile() && file.getName().startsWith( permissionFileNames[i] ) ) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * FileFilter for accepting only crystal report files
     */
    public final static FileFilter reportFilter = new FileFilter()
    {
        public boolean accept( File file )
        {
            // The extension check ignores case, so ".RPT" also matches.
            String strName = file.getName().toLowerCase();
            boolean result = false;
            for( int i = 0; i < reportExtensions.length; i++ ) {
                if( strName.endsWith( reportExtensions[i] ) ) {
                    result = true;
                    break;
                }
            }
            return result && !hiddenFilter.accept( file ) && !permissionFilter.accept( file );
        }
    };

    /**
     * FileFilter for accepting only files which are not excluded by
     * {@link #hiddenFilter} or {@link #permissionFilter}.
     */
    public final static FileFilter visibleFilter = new FileFilter()
    {
        @Override
        public boolean accept( File file )
        {
            return file.isFile() && !hiddenFilter.accept( file ) && !permissionFilter.accept( file );
        }
    };

    /** the file extensions of report files */
    public final static String[] reportExtensions = { ".rpt", ".xml" };
    /** the name of the permission xml files in a crystal report repository */
    public final static String[] permissionFileNames = { "reportPermissions.xml" };

    /**
     * @param parent the folder of this item
     * @param name the name of this item
     * @param listeners the listener of this item
     * @param tracker the tracker of this item
     */
    public AbstractRepositoryItem( RepositoryFolder parent, String name, RepositoryListener listeners,
            PermissionContext tracker ) {
        this.parent = parent;
        this.name = name;
        this.listener = listeners;
        // Every tag, parent, thumbnail and content access calls logAccess, which dereferences the
        // tracker, so the tracker must not be null.
        setTracker( tracker );
    }

    public boolean addTag( String tag ) {
        // A null or blank tag is rejected, while removeTag quietly returns false for null.
        if( tag == null || tag.trim().length() == 0 ) {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.tag" ) );
        }
        tag = tag.trim().toLowerCase();
        // The permission check runs before anything changes, so a failed check leaves the tags as
        // they were.
        logAccess( this.name, 2 );
        if( !tags.contains( tag ) ) {
            tags.add( tag );
            return true;
        }
        return false;
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    /**
     * @return a copy of the tags of this item
     */
    public List getTags() {
        logAccess( this.name, 4 );
        // Callers get a shallow copy, so changes to the list they receive do not reach this item.
        return (ArrayList)tags.clone();
    }

    public boolean setName( String name ) {
        this.name = name;
        return true;
    }

    public boolean isReadOnly() {
        return false;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * @return thumb nail of item if it is present. <br>
     * Otherwise null.
     */
    public Image getThumbnail2() {
        logAccess( this.name, 4 );
        Image thRet = null;
        try {
            URL fileURL = getUri().toURL();
            RFReader reader = new RFReader( fileURL );
            byte[] th = reader.getThumbnail();
            if( th != null )
                thRet = ImageIO.read( new ByteArrayInputStream( th ) );
        } catch( MalformedURLException e ) {
            BaseUtils.debug( e );
        } catch( IOException e ) {
            BaseUtils.debug( e );
        }
        return thRet;
    }

    public boolean removeTag( String tag ) {
        if( tag == null ) {
            return false;
        }
        logAccess( this.name, 2 );
        // The tag is normalized the same way as in addTag, so removal does not depend on case or
        // surrounding spaces.
        return tags.remove( tag.trim().toLowerCase() );
    }

    public boolean setTags( List l ) {
        logAccess( this.name, 2 );
        // The old tags are cleared before the new ones are read; a null list leaves the item with
        // no tags. A non-String element throws ClassCastException after the clear.
        tags.clear();
        if( l != null ) {
            for( Iterator iter = l.iterator(); iter.hasNext(); ) {
                String name = ((String)iter.next()).trim().toLowerCase();
                if( !tags.contains( name ) ) {
                    tags.add( name );
                }
            }
        }
        return true;
    }

    /**
     * @return false if this item can't be loaded.
     */
    public abstract boolean canOpen();

    public boolean setContent( byte[] content ) {
        logAccess( this.name, 2 );
        // Rejects null after the permission check; an empty array is accepted.
        if( content == null ) {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.send" ) );
        }

        this.content = content;
        return true;
    }

    public RepositoryFolder getParent() {
        logAccess( this.name, 4 );
        return parent;
    }

    /**
     * @param loaded The loaded to set.
     */
    protected void setLoaded( boolean loaded ) {
        this.loaded = loaded;
    }

    protected RepositoryListener getListener() {
        return listener;
    }

    /**
     * @return the tracker of this item
     */
    protected PermissionContext getTracker() {
        return tracker;
    }

    protected void logAccess( String path, int type ) {

        // Checking happens only when the tracker has permissions enabled; type 2 is used for
        // changes and type 4 for reads.
        if( getTracker().isPermissionEnabled() ) {
            PathUtils.checkPermission( parent, path, type );
        }
    }

    protected void setTagNames( String[] tagNames ) {
        tags.clear();
        for( int i = 0; i < tagNames.length; i++ ) {
            // No lower casing here, unlike addTag and setTags; a null array or element throws
            // NullPointerException.
            tags.add( tagNames[i].trim() );
        }
    }

    /**
     * @return the size of the content or -1 if there is no content
     */
    public long getSize() {
        // The value -1 means no content set yet, while 0 means empty content.
        return content != null ? content.length : -1;
    }

    /**
     * @param tracker The tracker to set.
     */
    protected void setTracker( PermissionContext tracker ) {
        this.tracker = tracker;
    }
}
