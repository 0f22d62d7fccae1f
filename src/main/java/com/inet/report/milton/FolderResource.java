/*
 * Exposes a repository folder as a WebDAV collection for the Milton library. Lookups and listings
 * wrap sub folders as FolderResource and existing resources as ReportFileResource, and each child
 * gets this instance's connector. The write operations first check names with isValidName and then
 * delegate to the wrapped CCFolder. authorise checks READ or WRITE through the folder's parent,
 * and sendContent renders getChildren as an escaped HTML list. moveTo renames when the target
 * parent is the current one; otherwise it runs copyTo and then deletes this folder.
 */
package com.inet.report.milton;

import com.bradmcevoy.http.Auth;
import com.bradmcevoy.http.CollectionResource;
import com.bradmcevoy.http.Range;
import com.bradmcevoy.http.Request;
import com.bradmcevoy.http.Resource;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.Utils;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.permission.FolderPermissions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A folder of the repository as WebDAV collection: lists its sub folders and resources, creates, copies, moves and
 * deletes them, and answers GET with a HTML list of its content.
 */
public class FolderResource extends ResourceBase implements com.bradmcevoy.http.FolderResource
{

    /** permission to read a folder, see {@link Utils#isPermissionsGranted(CCFolder, String, int, boolean)} */
    private static final int READ    = 4;

    /** permission to change a folder */
    private static final int WRITE   = 6;

    /**
     * The wrapped folder; every read, write and permission check of this collection goes through
     * it.
     */
    private final CCFolder            folder;

    /**
     * Kept so that every child resource created here shares the same repository connector.
     */
    private final RepositoryConnector connector;

    /**
     * Creates the WebDAV collection of a folder.
     *
     * @param folder the folder
     * @param connector the connector to the repository
     */
    public FolderResource( CCFolder folder, RepositoryConnector connector )
    {
        super( folder.getLocation(), connector );
        this.folder = folder;
        this.connector = connector;
    }

    /**
     * Returns the folder of this collection.
     *
     * @return the folder
     */
    public CCFolder getFolder()
    {
        return folder;
    }

    /**
     * Checks a name of a new folder or resource: no hidden or special names, no invalid characters, and for files only
     * the file types of the repository.
     *
     * @param name the name
     * @param isFile true for the name of a resource
     * @return true if the name may be used
     */
    public static boolean isValidName( String name, boolean isFile )
    {
        // The second argument is true for folder names and false for resource names.
        if( !Utils.isValidFileName( name, !isFile ) )
        {
            return false;
        }
        // Folder names pass once the general check succeeds. Resource names must also pass the
        // repository's file filter, which is applied to a File built from the bare name.
        return !isFile || AbstractResource.RESOURCE_FILENAME_FILTER.accept( new File( name ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean authorise( Request request, Request.Method method, Auth auth )
    {
        // A folder's permission is looked up in its parent by name. So when permissions are off,
        // or for the root, which has no parent, every method is allowed.
        if( !FolderPermissions.isPermissionsActivated() || folder.getParent() == null )
        {
            return true;
        }
        switch( method )
        {
            case GET:
            case HEAD:
            case PROPFIND:
                // Reading methods need the READ level (4) on this folder.
                return Utils.isPermissionsGranted( folder.getParent(), folder.getName(), READ, false );
            case PUT:
            case MKCOL:
            case DELETE:
            case MOVE:
            case PROPPATCH:
                // Methods that change the folder need the WRITE level (6).
                return Utils.isPermissionsGranted( folder.getParent(), folder.getName(), WRITE, false );
            default:
                return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resource child( String childName )
    {
        // A sub folder wins over a resource of the same name. If neither exists, the result is
        // null.
        CCFolder sub = folder.getFolder( childName );
        if( sub != null && sub.exists() )
        {
            return new FolderResource( sub, connector );
        }
        CCResource resource = folder.getResource( childName );
        if( resource != null && resource.exists() )
        {
            return new ReportFileResource( resource, connector );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends Resource> getChildren()
    {
        List<Resource> children = new ArrayList<>();
        // A null list counts as empty. Sub folders are listed without an exists() check, but
        // resources are filtered by exists().
        List<CCFolder> folders = folder.getFolders();
        if( folders != null )
        {
            for( CCFolder sub : folders )
            {
                children.add( new FolderResource( sub, connector ) );
            }
        }
        List<CCResource> resources = folder.getResources();
        if( resources != null )
        {
            for( CCResource resource : resources )
            {
                if( resource.exists() )
                {
                    children.add( new ReportFileResource( resource, connector ) );
                }
            }
        }
        return children;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return folder.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getModifiedDate()
    {
        // No modification date is reported for folders.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getCreateDate()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CollectionResource createCollection( String newName )
    {
        // An invalid name gives null instead of an exception.
        if( !isValidName( newName, false ) )
        {
            return null;
        }
        CCFolder sub = folder.createFolder( newName );
        return sub == null ? null : new FolderResource( sub, connector );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resource createNew( String newName, InputStream inputStream, Long length, String contentType ) throws IOException
    {
        if( !isValidName( newName, true ) )
        {
            RepositoryServerPlugin.LOGGER.debug( "not a valid file name: " + newName );
            return null;
        }
        // An existing resource of the same name is reused, and setData overwrites its content, so
        // a PUT to an existing name replaces it. A new resource is created only when none is
        // found.
        CCResource resource = folder.getResource( newName );
        if( resource == null )
        {
            resource = folder.createResource( newName );
        }
        if( resource == null )
        {
            return null;
        }
        // Only the stream is used; the length and content type arguments are not passed on.
        resource.setData( inputStream );
        return new ReportFileResource( resource, connector );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyTo( CollectionResource toCollection, String name )
    {
        // Only collections of this repository can be targets, and the target name must pass the
        // folder name check.
        if( !(toCollection instanceof FolderResource) || !isValidName( name, false ) )
        {
            throw new IllegalArgumentException( "illegal target: " + name );
        }
        // First a new folder is created under the target, then this folder's content is copied
        // into it. If either step fails, an IllegalStateException is thrown.
        CCFolder target = ((FolderResource)toCollection).getFolder().createFolder( name );
        if( target == null || !folder.copyFolderContent( target ) )
        {
            throw new IllegalStateException( "folder " + folder.getName() + " could not be copied" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void moveTo( CollectionResource toCollection, String name )
    {
        if( !(toCollection instanceof FolderResource) || !isValidName( name, false ) )
        {
            throw new IllegalArgumentException( "illegal target: " + name );
        }
        CCFolder targetParent = ((FolderResource)toCollection).getFolder();
        // The target parent's location is compared with this folder's parent location. For the
        // root the comparison is with null, so it never matches here and the root goes the copy
        // path.
        if( targetParent.getLocation().equals( folder.getParent() == null ? null : folder.getParent().getLocation() ) )
        {
            if( !folder.rename( name ) )
            {
                throw new IllegalStateException( "folder " + folder.getName() + " could not be renamed" );
            }
            return;
        }
        // The delete runs only after copyTo returns without throwing, so a failed copy leaves the
        // source in place.
        copyTo( toCollection, name );
        folder.delete( true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete()
    {
        folder.delete( true );
    }

    /**
     * Writes a HTML list of the sub folders and resources.
     */
    @Override
    public void sendContent( OutputStream out, Range range, Map<String, String> params, String contentType ) throws IOException
    {
        // Names are escaped for both link text and href. A collection's link ends with "/" so that
        // relative links resolve inside it; for example, a sub folder "a<b" gives href "a&lt;b/".
        StringBuilder html = new StringBuilder( "<html><body><h1>" ).append( escape( folder.getName() ) ).append( "</h1><ul>" );
        for( Resource child : getChildren() )
        {
            String name = escape( child.getName() );
            html.append( "<li><a href=\"" ).append( name ).append( child instanceof CollectionResource ? "/" : "" ).append( "\">" ).append( name ).append( "</a></li>" );
        }
        html.append( "</ul></body></html>" );
        // The bytes are UTF-8 to match the charset declared by getContentType.
        out.write( html.toString().getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Escapes the HTML special characters.
     *
     * @param text the text
     * @return the escaped text
     */
    private static String escape( String text )
    {
        // "&" is replaced first so the entities added afterwards are not escaped again. For
        // example, "<" becomes "&lt;" and not "&amp;lt;".
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getMaxAgeSeconds( Auth auth )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentType( String accepts )
    {
        return "text/html; charset=UTF-8";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getContentLength()
    {
        // No length is given because the HTML is built fresh on each request.
        return null;
    }
}
