/*
 * Presents one remote WebDAV resource as a file entry of the chooser. It hands name, size, date,
 * tags, rights, existence, rename and delete over to the wrapped DavResource. Parent folders
 * create these objects while listing, and the constructor walks the parent chain once to fix the
 * relative folder path. Identity rests on the resource's absolute URL, so wrappers made by
 * separate listings of the same resource compare equal. getInputStream reads the content fully
 * into memory, and setThumbNail can cache a preview icon here.
 */
package com.inet.report.filechooser.model.webdav;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.utils.FileChooserIcons;
import com.inet.report.repository.davclient.DavResource;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

import org.apache.commons.httpclient.HttpException;

public class WebDavFile implements IFile {

    private final DavResource resource;

    private final IFolder parent;

    private String path;

    private final WebDavLocation location;

    /**
     * Preview icon set from outside through setThumbNail; when it is non-null it takes precedence
     * over the resource's own thumbnail.
     */
    private Icon thumbnail;

    /**
     * Builds the folder path from the display names of the ancestors, skipping the repository
     * root. The path ends with a slash and leaves out the file's own name. Example: root, folder
     * a, folder b, file in b: path starts as "b/", the walk adds "a/" and skips the root, giving
     * "/a/b/". A file directly under the root gets "/".
     */
    public WebDavFile( DavResource resource, IFolder parent, WebDavLocation location ) {
        this.resource = resource;
        this.parent = parent;
        this.location = location;
        path = "";
        if( parent != null ) {
            IFolder folder = parent;
            // The root has no parent, so a root parent adds nothing here and the path stays empty.
            if( folder.getParent() != null ) {
                path = folder.getDisplayName() + "/" + path;
            }
            while( folder.getParent() != null ) {
                folder = folder.getParent();
                if( !( folder instanceof WebDavRootFolder ) ) {
                    path = folder.getDisplayName() + "/" + path;
                }
            }
        }
        path = "/" + path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ILocation getLocation() {
        return location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        return resource.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Icon getIcon( boolean selected, boolean focused ) {
        // The icon is chosen by the case-insensitive extension of the resource name, falling back
        // to the look-and-feel's generic file icon.
        if( getName().toLowerCase().endsWith( ".rpt" ) ) {
            return FileChooserIcons.rptIcon;
        }
        if( getName().toLowerCase().endsWith( ".dataview" ) ) {
            return FileChooserIcons.dataViewIcon;
        }

        return UIManager.getIcon( "FileView.fileIcon" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getKeywords() {
        // Copies the tags into a new list, so changes to the returned list do not reach the
        // resource; storing them goes through setKeywords.
        List<String> ret = new ArrayList<String>();
        ret.addAll( resource.getTags() );
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setKeywords( List<String> keywords ) {
        return resource.saveTags( keywords );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getLastModified() {
        return resource.getLastModifiedDate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return resource.getResource().getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IFolder getParent() {
        return parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRelativePath() {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Icon getPreview() {
        if( thumbnail != null ) {
            return thumbnail;
        }

        // This local shadows the field: a thumbnail fetched here is only wrapped, not stored, so
        // each call asks the resource again unless setThumbNail was used.
        Image thumbnail = resource.getThumbnail();
        return thumbnail == null ? null : new ImageIcon( thumbnail );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRights() {
        return resource.getPermission();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize() {
        return resource.getLength();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAbsolutePath() {
        // The absolute path is the resource's full HTTP URL, and both equals and hashCode are
        // built on it.
        return resource.getResource().getHttpURL().toString();
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof WebDavFile ) {
            return getAbsolutePath().equals( ( (WebDavFile)obj ).getAbsolutePath() );
        }
        return super.equals( obj );
    }

    @Override
    public int hashCode() {
        return getAbsolutePath().hashCode();
    }

    @Override
    public boolean isInitialized() {
        return resource.isInitialized();
    }

    @Override
    public boolean isThumbnailCached() {
        // True when a thumbnail was set here or the resource reports one as cached.
        return thumbnail != null || resource.isThumbnailCached();
    }

    @Override
    public void setThumbNail( Icon thumbNail ) {
        this.thumbnail = thumbNail;
    }

    @Override
    public boolean exists() {
        return resource.exists();
    }

    @Override
    public InputStream getInputStream() {
        try {
            // Copies the whole response body into memory in 4096-byte chunks and closes the remote
            // stream. The caller therefore gets a byte-array stream not tied to the HTTP response.
            // On an HTTP or I/O error the stack trace is printed and null is returned.
            InputStream in = resource.getResource().getMethodData();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while( ( read = in.read( buffer ) ) != -1 ) {
                bos.write( buffer, 0, read );
            }
            bos.close();
            in.close();
            in = new ByteArrayInputStream( bos.toByteArray() );
            return in;
        } catch( HttpException e ) {
            e.printStackTrace();
        } catch( IOException e ) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFile#delete()
     */
    @Override
    public boolean delete() {
        return resource.delete();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFile#rename(java.lang.String)
     */
    @Override
    public boolean rename( String newName ) {
        return resource.rename( newName );
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getDisplayName();
    }
}
