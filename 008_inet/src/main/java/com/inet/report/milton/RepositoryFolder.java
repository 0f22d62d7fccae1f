/*
 * Exposes one repository folder as a milton WebDAV collection. It lists sub-folders and items as
 * child resources, builds new items from uploaded streams, checks access per request method in
 * authorise, and renders an HTML directory listing in sendContent. Every child resource it creates
 * receives the same RepositoryContext, which supplies the repository and the resource factory used
 * to build URLs. processForm and sendContent share the pendingContent field: a form post with
 * "search" or "tags" stores newline-separated text there, and the next sendContent on this object
 * writes that text once instead of the listing. Client-supplied names go through isValidName
 * before items or folders are created.
 */
package com.inet.report.milton;

import com.bradmcevoy.http.Auth;
import com.bradmcevoy.http.CollectionResource;
import com.bradmcevoy.http.CustomProperty;
import com.bradmcevoy.http.CustomPropertyResource;
import com.bradmcevoy.http.FolderResource;
import com.bradmcevoy.http.LockInfo;
import com.bradmcevoy.http.LockTimeout;
import com.bradmcevoy.http.LockToken;
import com.bradmcevoy.http.LockingCollectionResource;
import com.bradmcevoy.http.PostableResource;
import com.bradmcevoy.http.Range;
import com.bradmcevoy.http.Request;
import com.bradmcevoy.http.Resource;
import com.inet.lib.objects.DateObject;
import com.inet.lib.objects.FileSizeObject;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.repository.AbstractRepositoryItem;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryItem;
import com.inet.report.repository.file.FileFolder;
import com.inet.report.repository.file.HDIndexer;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.util.BinaryCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import sun.net.www.ParseUtil;

/**
 * A representation of a repository folder for milton
 */
public class RepositoryFolder extends BaseResource
        implements FolderResource, LockingCollectionResource, CustomPropertyResource, PostableResource {

    /**
     * Handed unchanged to every child resource, so all of them resolve against the same repository
     * and factory.
     */
    private RepositoryContext context;
    private final com.inet.report.repository.RepositoryFolder folder;
    /**
     * Text stored by processForm and consumed by the next sendContent on this instance, which
     * writes it and resets the field to null.
     */
    private String pendingContent;

    /**
     * @param repositoryFolder the folder
     * @param context the repository context
     */
    public RepositoryFolder( com.inet.report.repository.RepositoryFolder repositoryFolder, RepositoryContext context ) {
        // The base resource is keyed by the wrapped folder's URI.
        super( repositoryFolder.getUri(), context );
        this.folder = repositoryFolder;
        this.context = context;
    }

    /** {@inheritDoc} */
    @Override
    public CollectionResource createCollection( String name ) {
        // Passes false, so only the hidden-name and URL-character rules apply here, not the report
        // file-type filter.
        if( !isValidName( name, false ) ) {
            return null;
        }
        if( folder.createFolder( name ) != null ) {
            return null;
        }
        // The returned collection wraps the folder fetched by name and shares this folder's
        // context.
        com.inet.report.repository.RepositoryFolder sub = folder.getFolder( name );
        return new RepositoryFolder( sub, context );
    }

    /** {@inheritDoc} */
    @Override
    public Resource child( String arg0 ) {
        // An item with the requested name takes precedence over a folder. A
        // PermissionDeniedException during the item lookup is swallowed so that the folder branch
        // still runs.
        try {
            RepositoryItem item = folder.getItem( arg0 );
            if( item != null ) {
                return new ReportResource( item, context );
            }
        } catch( PermissionDeniedException e ) {
            // ignore here
        }

        // Denied access in this branch also ends in null, so the caller sees the same result for a
        // forbidden child as for a missing one.
        try {
            com.inet.report.repository.RepositoryFolder sub = folder.createFolder( arg0 );
            if( sub == null ) {
                return null;
            }
            return new RepositoryFolder( sub, context );
        } catch( PermissionDeniedException e ) {
            // ignore here
        }
        // Reached when both lookups threw PermissionDeniedException.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public List getChildren() {
        // Folders are added before items, so the listing shows all sub-folders first, each group
        // in the order the repository returns it.
        List<Resource> result = new ArrayList<Resource>();
        List<RepositoryItem> items = folder.listItems();
        List<com.inet.report.repository.RepositoryFolder> folders = folder.listFolders();
        // A null list from the repository is treated as empty.
        if( folders != null ) {
            for( com.inet.report.repository.RepositoryFolder sub : folders ) {
                result.add( new RepositoryFolder( sub, context ) );
            }
        }
        if( items != null ) {
            for( RepositoryItem ri : items ) {
                result.add( new ReportResource( ri, context ) );
            }
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean authorise( Request request, Request.Method method, Auth auth ) {

        // The string is built only when debugging is on.
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( (Object)( "FOLDER: " + request.getAbsolutePath() + " > authorise: " + "\t\tMethod > " + method ) );
        }

        try {
            // Methods without a case fall to the default branch and are allowed. A
            // PermissionDeniedException raised by any check becomes false through the outer catch.
            switch( method ) {
                case PUT: {
                    // For PUT, the request path names the file to be created in this folder. Its
                    // last segment must also pass the report file-type filter, and a bad name
                    // raises IllegalArgumentException instead of returning false.
                    String name = PathUtils.getLastPathSegment( request.getAbsolutePath() );
                    if( !isValidName( name, true ) ) {
                        throw new IllegalArgumentException( "illegal filename" );
                    }
                    // User must be allowed to create files to this folder
                    return PathUtils.checkAccess( folder, name, 6, false );
                }

                case PROPFIND: {
                    // Property listing is never restricted at this level.
                    return true;
                }

                case DELETE: {
                    // Precondition: the folder must be a FileFolder, otherwise the cast throws
                    // ClassCastException. An empty resource list allows the delete directly;
                    // otherwise verifyAllAccessible on the listed resources decides.
                    List resources = ( (FileFolder)folder ).listResources( 0, true );
                    if( resources.size() == 0 ) {
                        return true;
                    }
                    return ( (FileFolder)folder ).verifyAllAccessible( resources );
                }

                case MOVE: {
                    String requestedRepositoryPath = request.getAbsolutePath();
                    // The Accept-Encoding header value is used as the charset for URL decoding,
                    // and UTF-8 is used when the header is absent. When URLDecoder rejects that
                    // value as a charset, ParseUtil.decode is used instead.
                    String enc = request.getAcceptEncodingHeader();
                    if( enc == null ) {
                        enc = "UTF-8";
                    }
                    try {
                        requestedRepositoryPath = URLDecoder.decode( requestedRepositoryPath, enc );
                    } catch( UnsupportedEncodingException e ) {
                        requestedRepositoryPath = ParseUtil.decode( requestedRepositoryPath );
                    }
                    // The source name comes from the decoded request path and the destination name
                    // from the decoded Destination header.
                    String sourceName = PathUtils.getLastPathSegment( requestedRepositoryPath );
                    String destPath = request.getDestinationHeader();
                    try {
                        destPath = URLDecoder.decode( destPath, enc );
                    } catch( UnsupportedEncodingException e ) {
                        destPath = ParseUtil.decode( destPath );
                    }
                    // This is the destination's parent folder below the "repository" segment, as
                    // computed by relativePath.
                    String relativeDestPath = relativePath( destPath );
                    String destinationName = PathUtils.getLastPathSegment( destPath );
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( (Object)( "\tFolder:  " + relativePath( requestedRepositoryPath ) + "  TO relativeDestPath: "
                                + relativeDestPath ) );
                    }

                    // The two parent paths are compared ignoring case, and equal parents mean a
                    // rename in place. Example: "/x/repository/a/old" and "/x/repository/a/new"
                    // both reduce to "a/", so this branch runs.
                    if( relativeDestPath.equalsIgnoreCase( relativePath( requestedRepositoryPath ) ) ) {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( (Object)( "\tFolder rename sourceName :  " + sourceName + "  TO destinationName: "
                                    + destinationName ) );
                        }

                        if( context.getFolder( relativeDestPath ).createFolder( destinationName ) != null ) {
                            throw new IllegalArgumentException( "folder mit diesem Namen schon vorhanden" );
                        }
                    }
                    // A move to a different parent folder is allowed here without further checks.
                    return true;
                }

                default: {
                    return true;
                }
            }
        } catch( PermissionDeniedException e ) {
            // Denied access is printed and reported as not authorised.
            e.printStackTrace();
            return false;
        }

    }

    /** {@inheritDoc} */
    @Override
    public Long getContentLength() {
        // Folders report no length, because the HTML listing is generated while it is written.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getContentType( String arg0 ) {
        // Matches the UTF-8 writer and the meta tag that sendContent emits.
        return "text/html; charset=utf-8";
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return folder.getName();
    }

    /** {@inheritDoc} */
    @Override
    public Resource createNew( String path, InputStream inputStream, Long arg2, String arg3 ) throws IOException {
        // Uploaded names must also pass the report file-type filter. An invalid name yields null
        // before the stream is read.
        if( !isValidName( path, true ) ) {
            return null;
        }

        // a lock file for an existing public item
        String publicExchangeFile = null;
        // Finds the item that a lock-file name refers to. Example: ".~ab~Sales.rpt" becomes
        // "ab~Sales.rpt" after the prefix is removed, then "Sales.rpt" after the first tilde;
        // ".~Sales.rpt" has no further tilde and stays "Sales.rpt".
        if( path.startsWith( ".~" ) ) {
            publicExchangeFile = path.substring( 2 );
            int tildeIndex = publicExchangeFile.indexOf( '~' );
            if( tildeIndex >= 0 ) {
                publicExchangeFile = publicExchangeFile.substring( tildeIndex + 1 );
            }

            // A lock file is accepted only for an existing public item; otherwise null is returned
            // and nothing is stored.
            RepositoryItem item = folder.getItem( publicExchangeFile );
            if( item == null || !item.isPublic() ) {
                return null;
            }
            // The lock is registered against the item's index in this folder, under the session
            // user's name, or "*" when there is no session user.
            int number = folder.getItemIndex( publicExchangeFile );

            WebUserInfo userInfo = RemoteWebUserInfo.getSessionWebUserInfo();
            String user = "*";
            if( userInfo != null ) {
                user = userInfo.getWebUserName();
            }

            folder.getPermissions().registerLock( number, path, user, false );
        }

        // The whole upload is buffered in memory before any item is touched, so an IOException
        // while reading leaves the item content unchanged.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length = 0;
        while( -1 != ( length = inputStream.read( buffer ) ) ) {
            bos.write( buffer, 0, length );
        }

        byte[] dataBlob = bos.toByteArray();

        // An existing item with this name is overwritten; otherwise a new item is created.
        RepositoryItem item = folder.getItem( path );
        if( item == null ) {
            item = folder.createItem( path );
        }

        // write to item content
        item.setContent( dataBlob );
        item.canOpen();

        return new ReportResource( item, context );
    }

    /** {@inheritDoc} */
    @Override
    public void copyTo( CollectionResource arg0, String arg1 ) {
        com.inet.report.repository.RepositoryFolder src = null;
        // The destination must be a RepositoryFolder resource; any other collection raises
        // IllegalArgumentException.
        if( arg0 instanceof RepositoryFolder ) {
            RepositoryFolder ec = (RepositoryFolder)arg0;
            src = ec.getFolder().getFolder( arg1 );
        } else {
            throw new IllegalArgumentException( "destination is not a folder resource" );
        }
        folder.containsFolder( src );
    }

    /** {@inheritDoc} */
    @Override
    public void delete() {
        folder.setRecursive( true );
    }

    /** {@inheritDoc} */
    @Override
    public Long getMaxAgeSeconds( Auth auth ) {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void sendContent( OutputStream out, Range arg1, Map params, String contentType ) throws IOException {
        // A pending search or tag result replaces the listing and is written only once. getBytes()
        // without a charset uses the platform default.
        if( pendingContent != null ) {
            out.write( pendingContent.getBytes() );
            out.flush();
            pendingContent = null;
            return;
        }
        Repository root = context.getRepository();
        URI rootPath = root.getUri();
        URI path = folder.getUri();

        // Precondition: the context's factory must be a ReportResourceFactory, or the cast fails.
        ReportResourceFactory factory = (ReportResourceFactory)context.getResourceFactory();
        String contextPath = factory.getContextPath();
        // Guarantees a trailing slash so the folder's relative path can be appended directly.
        if( !contextPath.endsWith( "/" ) ) {
            contextPath += "/";
        }
        // Example: context path "/dav/", root URI "file:/r/" and folder URI "file:/r/a/b/" give
        // "/dav/a/b/". For the root folder the result equals the context path.
        String folderUrl = contextPath + path.toString().replace( rootPath.toString(), "" );

        OutputStreamWriter writer = new OutputStreamWriter( out, "UTF-8" );

        writer.append( "<html>" );
        writer.append( "<head>" );
        writer.append(
                "<title>Repository</title>" );
        writer.append( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></meta>" );
        writer.append( "<style>" );
        writer.append(
                "body { background: #ffffff; font-family: Sans, Arial, Verdana, Helvetia;} " );
        writer.append(
                ".wrapper { margin: 80px; padding: 20px; background: #eeeeee; } " );
        writer.append( "table { width:100%; border-collapse:collapse; margin-top: 20px;} " );
        writer.append( "tr.lighter { background: #fafafa; } " );
        writer.append( "tr.darker { background: #e4e4e4; } " );
        writer.append( "h1 { padding: 0px; margin: 0px; } " );
        writer.append( "a { color: #0000AA; text-decoration:none; } " );
        writer.append( "a.folder { color: #0000AA; text-decoration:none; font-weight:bolder; } " );
        writer.append( "a:hover { color: #5050FF; text-decoration:none; } " );
        writer.append( "td, th { padding: 2px 5px;} " );
        writer.append( "</style>" );
        writer.append( "</head>" );
        writer.append( "<body>" );
        writer.append( "<div class=\"wrapper\">" );
        // The folder name is HTML-escaped before it goes into the heading.
        writer.append( "<h1>" ).append( escapeHtml( this.getName() ) ).append( "</h1>" );
        writer.append( "<table>" );

        writer.append( "<tr>" );
        writer.append( "<th align=\"left\">" ).append( Messages.getMsg( "listing.name" ) ).append( "</th>" );
        writer.append( "<th align=\"right\">" ).append( Messages.getMsg( "listing.size" ) ).append( "</th>" );
        writer.append( "<th align=\"right\">" ).append( Messages.getMsg( "listing.lastmodified" ) )
                .append( "</th>" );
        writer.append( "</tr>" );

        int count = 0;
        // The ".." parent link is written only when this is not the root listing. It uses count 0,
        // so it gets the "darker" class.
        if( !contextPath.equals( folderUrl ) ) {
            writer.append( "<tr class=\"" ).append( ( count % 2 == 0 ) ? "darker" : "lighter" ).append( "\">" );
            writer.append( "<td>" );
            writer.append( "<a class=\"folder\" href=\"" ).append( folderUrl ).append( ".." ).append( "\">" ).append( ".." )
                    .append( "</a>" );
            writer.append( "</td>" );
            writer.append( "<td align=\"right\" width=\"80\">" ).append( "</td>" );
            writer.append( "<td align=\"right\" width=\"200\">" ).append( "</td>" );
            writer.append( "</tr>" );
        }

        // count is increased before each row, so the first child is "lighter" and the classes
        // alternate after it. The cast holds because getChildren builds a List<Resource>.
        for( Resource child : (List<Resource>)this.getChildren() ) {
            count++;

            writer.append( "<tr class=\"" ).append( ( count % 2 == 0 ) ? "darker" : "lighter" ).append( "\">" );
            writer.append( "<td>" );

            // write href and name
            String childName = ParseUtil.encodePath( child.getName() );
            // Any child that is not a ReportResource is rendered as a folder with empty size and
            // date cells. Hrefs use the path-encoded name, while the link text uses the
            // HTML-escaped name.
            if( child instanceof ReportResource ) {
                // report
                Long size = ( (ReportResource)child ).getContentLength();
                writer.append( "<a href=\"" ).append( folderUrl + childName ).append( "\">" ).append( escapeHtml( child.getName() ) )
                        .append( "</a>" );
                writer.append( "</td>" );
                // A null size leaves the cell empty; otherwise FileSizeObject formats it in the
                // default locale.
                writer.append( "<td align=\"right\" width=\"80\">" ).append(
                        ( size == null ) ? "" : new FileSizeObject( size, Locale.getDefault() ).toString() ).append( "</td>" );
                Date modificationDate = child.getModifiedDate();
                writer.append( "<td align=\"right\" width=\"200\">" )
                        .append(
                                ( modificationDate == null ) ? ""
                                        : new DateObject( modificationDate, Locale.getDefault() ).toString() )
                        .append( "</td>" );
            } else {
                // folder
                writer.append( "<a class=\"folder\" href=\"" ).append( folderUrl + childName ).append( "\">" )
                        .append( escapeHtml( child.getName() ) ).append( "</a>" );

                writer.append( "</td>" );
                writer.append( "<td align=\"right\" width=\"80\">" ).append( "</td>" );
                writer.append( "<td align=\"right\" width=\"200\">" ).append( "</td>" );
            }

            writer.append( "</tr>" );
        }

        writer.append( "</table>" );
        writer.append( "</div>" );
        writer.append( "</body>" );
        writer.append( "</html>" );
        // The writer is flushed but not closed, so the stream stays open for the caller.
        writer.flush();
    }

    /**
     * Escapes the characters with a special meaning in HTML.
     * 
     * @param text the text, can be null
     * @return the escaped text or null
     */
    private static String escapeHtml( String text ) {
        // Null passes straight through, as the javadoc states.
        if( text == null ) {
            return null;
        }
        StringBuilder sb = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char ch = text.charAt( i );
            // Only these five characters are replaced, and all others are copied as they are; "a<b
            // & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
            switch( ch ) {
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '\'':
                    sb.append( "&#39;" );
                    break;
                default:
                    sb.append( ch );
            }
        }
        return sb.toString();
    }

    /** {@inheritDoc} */
    @Override
    public void moveTo( CollectionResource arg0, String arg1 ) {
        // The new name is checked without the file-type filter; an invalid name raises
        // IllegalArgumentException.
        if( !isValidName( arg1, false ) ) {
            throw new IllegalArgumentException( "illegal filename" );
        }
        // the name differs not only in case
        boolean useOwnFolder = false;
        // When the new name differs from the current one in more than letter case, the method
        // returns early unless containsItem reports the name; in that case useOwnFolder is set.
        if( !folder.getName().equalsIgnoreCase( arg1 ) && isValidName( arg1, false ) ) {
            if( !folder.containsItem( arg1 ) ) {
                return;
            }
            useOwnFolder = true;
        }
        Repository repository = context.getRepository();

        // Precondition: the destination must be this RepositoryFolder type, or the cast throws
        // ClassCastException.
        com.inet.report.repository.RepositoryFolder destFolder = ( (RepositoryFolder)arg0 ).folder;
        if( repository.copyFolder( folder, destFolder ) && useOwnFolder ) {
            com.inet.report.repository.RepositoryFolder dest = destFolder.createFolder( folder.getName() );
            dest.containsItem( arg1 );
        }
    }

    /** {@inheritDoc} */
    @Override
    public Date getCreateDate() {
        // The creation date is the same value as the modified date, which is the current time on
        // each call.
        return getModifiedDate();
    }

    /** {@inheritDoc} */
    @Override
    public Date getModifiedDate() {
        return new Date();
    }

    /**
     * Cuts the path at the last segment (when that segment is non-blank and found after position
     * 0), then returns everything after "repository/". Example: if the last segment of
     * "/dav/repository/a/b/x.rpt" is "x.rpt", the result is "a/b/".
     */
    private String relativePath( String path ) {
        String name = PathUtils.getLastPathSegment( path );

        if( name.trim().length() > 0 ) {
            int index = path.indexOf( name );
            if( index > 0 ) {
                path = path.substring( 0, index );
            }
        }
        // relative path
        return path.substring( path.indexOf( "repository" ) + "repository".length() + 1 );
    }

    /**
     * @return the folder
     */
    public com.inet.report.repository.RepositoryFolder getFolder() {
        return folder;
    }

    /** {@inheritDoc} */
    @Override
    public LockToken createAndLock( String name, LockTimeout timeout, LockInfo lockInfo ) {
        // Names must pass the report file-type filter. An invalid name returns null and takes no
        // lock.
        if( !isValidName( name, true ) ) {
            return null;
        }

        // The item is created or truncated to zero bytes, so it exists before the lock is taken.
        byte[] data = new byte[0];

        RepositoryItem item = folder.getItem( name );
        if( item == null ) {
            item = folder.createItem( name );
        }
        item.setContent( data );
        item.canOpen();

        // The lock is taken through BaseResource on this folder resource, and the token returned
        // is the one it now holds.
        super.lock( timeout, lockInfo );
        return super.getCurrentLock();
    }

    /**
     * Validate the name of a new item
     * 
     * @param name the new name
     * @param validateFileType true in order to check a valid file type
     * @return true if valid
     */
    static protected boolean isValidName( String name, boolean validateFileType ) {
        // no hidden files except names starting with "._" or ".~"
        if( name.startsWith( "." ) && !name.startsWith( "._" ) && !name.startsWith( ".~" ) ) {
            return false;
        }
        // reject characters with a special meaning in URLs
        if( name.indexOf( '%' ) != -1 ) {
            return false;
        }
        if( name.indexOf( '&' ) != -1 ) {
            return false;
        }
        if( name.indexOf( '?' ) != -1 ) {
            return false;
        }
        // new File(name) only wraps the name for the filter and does not touch the disk. A null
        // name already fails at startsWith with NullPointerException.
        if( validateFileType && !AbstractRepositoryItem.reportFilter.accept( new File( name ) ) ) {
            return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String getNameSpaceURI() {
        // Namespace of the custom properties that getProperty serves.
        return "CCRepository";
    }

    /** {@inheritDoc} */
    @Override
    public CustomProperty getProperty( String key ) {
        // "rights" is a sum of flags: 2 when isEmpty is true and 4 when isModified is true, giving
        // 0, 2, 4 or 6.
        if( "rights".equals( key ) ) {
            int value = 0;
            if( folder.isEmpty() ) {
                // can delete
                value += 2;
            }
            if( folder.isModified() ) {
                // can modify (create, move)
                value += 4;
            }
            return new ReportResource.PropertyWrapper( value, true );
        }
        if( "displayname".equals( key ) ) {
            return new ReportResource.PropertyWrapper( folder.getName(), true );
        }
        // Any other key has no custom property.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String processForm( Map parameters, Map fileParams ) {
        Repository repository = folder.getRepository();
        // When moving this folder to the repository root returns false, the form is ignored and
        // pendingContent is left as it was.
        if( !folder.moveTo( repository.getRoot() ) ) {
            return null;
        }
        // The search value is decoded by BinaryCodec, turned into a String with the platform
        // charset, and then URL-decoded as UTF-8. Matches are joined as root-relative paths
        // separated by "\n", with no trailing newline. Any exception is logged and leaves
        // pendingContent unchanged.
        if( parameters.containsKey( "search" ) ) {
            try {
                List<AbstractRepositoryItem> result =
                        repository.listChildren( URLDecoder.decode( new String( BinaryCodec.decode( (String)parameters
                                .get( "search" ) ) ), "UTF8" ) );
                StringBuffer sb = new StringBuffer();
                URI rootUri = repository.getUri();
                for( AbstractRepositoryItem line : result ) {
                    String relPath = PathUtils.relativePath( rootUri, line.getUri() );
                    if( sb.length() > 0 ) {
                        sb.append( "\n" );
                    }
                    sb.append( relPath );
                }
                pendingContent = sb.toString();
            } catch( Exception e ) {
                BaseUtils.error( e );
            }
        }
        // Handled after "search", so when both are present the tag list replaces the search
        // result. Nothing is stored unless the worker thread is an HDIndexer.
        if( parameters.containsKey( "tags" ) ) {
            Thread indexer = repository.getWorkerThread();
            if( indexer instanceof HDIndexer ) {
                Set<String> suggesions = ( (HDIndexer)indexer ).getAllTags();

                StringBuffer sb = new StringBuffer();
                for( String tag : suggesions ) {
                    if( sb.length() > 0 ) {
                        sb.append( "\n" );
                    }
                    sb.append( tag );
                }
                pendingContent = sb.toString();
            }
        }
        // Every path returns null; the text reaches the client only through a later sendContent
        // call on this object.
        return null;
    }

}
