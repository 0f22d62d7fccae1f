/*
 * Exposes one repository folder as a WebDAV collection. It lists, creates, copies, moves, deletes
 * and locks its children, and it decides per HTTP method whether a request is allowed. A GET
 * renders an HTML listing with icons embedded as Base64 data. On the root folder, POST requests
 * act as a side channel: processForm computes a text answer into pendingContent, and the next
 * sendContent call writes that text instead of the listing. Child folders and files are wrapped on
 * demand as new CCFolderResource and RepositoryResource objects, all sharing the same
 * RepositoryContext.
 */
package com.inet.report.milton;

import com.bradmcevoy.http.Auth;
import com.bradmcevoy.http.CollectionResource;
import com.bradmcevoy.http.CustomProperty;
import com.bradmcevoy.http.CustomPropertyResource;
import com.bradmcevoy.http.FileItem;
import com.bradmcevoy.http.FolderResource;
import com.bradmcevoy.http.LockInfo;
import com.bradmcevoy.http.LockTimeout;
import com.bradmcevoy.http.LockToken;
import com.bradmcevoy.http.LockingCollectionResource;
import com.bradmcevoy.http.PostableResource;
import com.bradmcevoy.http.Range;
import com.bradmcevoy.http.Request;
import com.bradmcevoy.http.Resource;
import com.inet.font.FontProvider;
import com.inet.lib.objects.DateObject;
import com.inet.lib.objects.FileSizeObject;
import com.inet.lib.util.EncodingFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.config.datasource.DatasourceSerializer;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.Utils;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.i18n.Msg;
import com.inet.report.repository.virtual.VirtualFolder;
import com.inet.search.command.TextSearchCommandBuilder;

import java.io.ByteArrayInputStream;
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
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * WebDAV folder resource of the repository; also renders a static html listing
 */
public class CCFolderResource extends BaseRepositoryResource implements CustomPropertyResource, FolderResource, LockingCollectionResource, PostableResource
{

    /**
     * Shared context that gives access to the repository, its configuration and folder lookups by
     * path; it is handed to every child resource this class creates.
     */
    private RepositoryContext context;

    /**
     * Repository folder that every operation of this resource reads or changes; it is fixed for
     * the lifetime of the resource.
     */
    private final CCFolder folder;

    /**
     * One-shot answer produced by processForm; while it is non-null, the next sendContent writes
     * exactly this text and then clears it.
     */
    private String pendingContent;

    /**
     * LinkedHashMap for all supported view types.
     */
    private static final LinkedHashMap<String, String> viewerTypes = new LinkedHashMap<String, String>();
    /**
     * Only the keys of viewerTypes are read, in insertion order, to emit one viewer link per type
     * for each report file in the listing; the values stay null.
     */
    static
    {
        viewerTypes.put( "html", null );
        viewerTypes.put( "pdf", null );
    }

    /**
     * Init constructor
     */
    public CCFolderResource( CCFolder folder, RepositoryContext context )
    {
        // The base class is keyed by the folder's location URI, so locking and path handling in
        // the superclass refer to the same folder.
        super( folder.getLocation(), context );
        this.folder = folder;
        this.context = context;
    }

    /**
     * Returns null instead of throwing when the name fails isValidName (without the file-ending
     * check) or a subfolder of that name already exists, so no existing folder is ever replaced.
     */
    @Override
    public CollectionResource createCollection( String newname )
    {
        if( !isValidName( newname, false ) )
        {
            return null;
        }

        if( folder.getFolder( newname ) != null )
        {
            return null;
        }

        CCFolder newfolder = folder.createFolder( newname );
        return new CCFolderResource( newfolder, context );
    }

    /**
     * Looks up a file first and only then a subfolder, so a file shadows a folder with the same
     * name. An AccessDeniedException at either lookup is swallowed and the search simply goes on,
     * so an unreadable entry looks the same as a missing one (null).
     */
    @Override
    public Resource child( String resName )
    {
        try
        {
            CCResource res = folder.getResource( resName );
            if( res != null )
            {
                return new RepositoryResource( res, context );
            }
        }
        catch( AccessDeniedException ex )
        {
            // ignore if permissions forbid reading resource
        }
        try
        {
            CCFolder subfolder = folder.getFolder( resName );
            if( subfolder == null )
            {
                return null;
            }
            return new CCFolderResource( subfolder, context );
        }
        catch( AccessDeniedException ex )
        {
            // ignore if permissions forbid reading folder
        }
        return null;
    }

    /**
     * Builds the child list with all folders first and then all files, each group sorted by its
     * own comparator; the HTML listing uses exactly this order.
     */
    @Override
    public List<? extends Resource> getChildren()
    {
        List<Resource> childs = new ArrayList<Resource>();
        List<CCResource> resources = folder.getResources();
        List<CCFolder> folders = folder.getFolders();
        Collections.sort( resources, CCResource.COMPARATOR );
        Collections.sort( folders, CCFolder.COMPARATOR );
        if( folders != null )
        {
            for( CCFolder f : folders )
            {
                childs.add( new CCFolderResource( f, context ) );
            }
        }
        if( resources != null )
        {
            for( CCResource c : resources )
            {
                childs.add( new RepositoryResource( c, context ) );
            }
        }
        return childs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean authorise( Request request, Request.Method method, Auth auth )
    {
        // Methods without a case below, such as GET, keep allowed = true. Only an
        // AccessDeniedException turns into false; the IllegalArgumentExceptions thrown for bad
        // names or existing targets leave this method uncaught.
        boolean allowed = true;
        if( RepositoryServerPlugin.LOGGER.isDebug() )
        {
            RepositoryServerPlugin.LOGGER.debug( "FOLDER: " + request.getAbsolutePath() + " > authorise: \t\tMethod > " + method );
        }
        try
        {
            // The charset comes from the last Accept-Charset header found, cut at the first comma.
            // For example, "ISO-8859-1,utf-8;q=0.7" becomes "ISO-8859-1". Without that header,
            // UTF-8 is used.
            String charset = null;
            for( Map.Entry<String, String> e : request.getHeaders().entrySet() )
            {
                if( "Accept-Charset".equalsIgnoreCase( e.getKey() ) )
                {
                    String v = e.getValue();
                    int idx = v.indexOf( ',' );
                    if( idx != -1 )
                    {
                        v = v.substring( 0, idx );
                    }
                    charset = v;
                }
            }
            if( charset == null )
            {
                charset = "UTF-8";
            }
            String path = request.getAbsolutePath();
            try
            {
                // URLDecoder reports a charset name the JVM does not support as
                // UnsupportedEncodingException, so such a request path is decoded with the
                // library's own decodeUrlParameter instead.
                path = URLDecoder.decode( path, charset );
            }
            catch( UnsupportedEncodingException ex )
            {
                path = EncodingFunctions.decodeUrlParameter( path );
            }

            // The decoded path is the request target, which for a PUT is the new file inside this
            // folder, so its last segment is the name to check.
            switch( method )
            {
                case PUT:
                    // only check new create files
                    String findPutFilePath = Utils.getNameFromPath( path );
                    // An unacceptable file name is rejected by throwing rather than by returning
                    // false.
                    if( !isValidName( findPutFilePath, true ) )
                    {
                        throw new IllegalArgumentException( "illegal filename" );
                    }
                    // Asks Utils whether the permission given by the value 6 is granted for that
                    // name in this folder; the result becomes the answer for the PUT.
                    allowed = Utils.isPermissionsGranted( folder, findPutFilePath, 6, false );
                    break;
                case PROPFIND:
                    // all is allowed, no need to check here
                    break;
                // Deleting is allowed only for an AbstractFolder. An empty result from
                // getAllResources allows it at once; otherwise isAllFolderResourcesAllowed must
                // approve every collected resource, and any other folder type is refused.
                case DELETE:
                    if( folder instanceof AbstractFolder )
                    {
                        AbstractFolder arf = (AbstractFolder)folder;
                        List<CCResource> resources = arf.getAllResources( 0, true );
                        if( resources.size() == 0 )
                        {
                            break;
                        }
                        allowed = arf.isAllFolderResourcesAllowed( resources );
                    }
                    else
                    {
                        allowed = false;
                    }
                    break;
                case MOVE:
                    // Source and destination are both reduced to their parent path below
                    // "repository". Equal parents, compared case-insensitively, mean the MOVE is a
                    // rename inside the same parent folder.
                    String sourcePath = request.getAbsolutePath();
                    String sourceName = Utils.getNameFromPath( sourcePath );
                    String destFullPath = request.getDestinationHeader();
                    try
                    {
                        destFullPath = URLDecoder.decode( destFullPath, charset );
                    }
                    catch( UnsupportedEncodingException ex )
                    {
                        destFullPath = EncodingFunctions.decodeUrlParameter( destFullPath );
                    }

                    // The Destination header is URL-decoded with the same charset and fallback as
                    // the request path before its parent path and last name are taken.
                    String relativeDestPath = toRelativePath( destFullPath );
                    String destinationName = Utils.getNameFromPath( destFullPath );

                    if( RepositoryServerPlugin.LOGGER.isDebug() )
                    {
                        RepositoryServerPlugin.LOGGER.debug( "\tFolder:  " + toRelativePath( sourcePath ) + "  TO relativeDestPath: " + relativeDestPath );
                    }

                    // when doing rename folder parents are identical
                    if( relativeDestPath.equalsIgnoreCase( toRelativePath( sourcePath ) ) )
                    {
                        if( RepositoryServerPlugin.LOGGER.isDebug() )
                        {
                            RepositoryServerPlugin.LOGGER.debug( "\tFolder rename sourceName :  " + sourceName + "  TO destinationName: " + destinationName );
                        }

                        // check if already exists
                        CCFolder parent = context.getFolder( relativeDestPath );
                        // For a rename, an existing sibling folder with the target name aborts the
                        // request with an exception; a real move to another parent is not checked
                        // here.
                        if( parent.getFolder( destinationName ) != null )
                        {
                            throw new IllegalArgumentException( "folder mit diesem Namen schon vorhanden" );
                        }
                    }
                    break;
            }
        }
        catch( AccessDeniedException ex )
        {
            // Permission failures from the repository calls above are logged as errors and end in
            // a refusal instead of an exception.
            RepositoryServerPlugin.LOGGER.error( ex );
            allowed = false;
        }
        return allowed;
    }

    /**
     * Null tells the WebDAV layer the length of the generated listing is unknown in advance.
     */
    @Override
    public Long getContentLength()
    {
        return null;
    }

    /**
     * Always UTF-8 HTML, which matches the writer encoding used for the listing in sendContent.
     */
    @Override
    public String getContentType( String accepts )
    {
        return "text/html; charset=utf-8";
    }

    @Override
    public String getName()
    {
        return folder.getName();
    }

    /**
     * Returns null when the name is invalid, or for a ".~" temp file whose original resource is
     * missing. Otherwise it writes the stream into an existing or new resource, drops cached
     * report entries for it, and wraps it as a RepositoryResource.
     */
    @Override
    public Resource createNew( String newName, InputStream inputStream, Long length, String contentType ) throws IOException
    {
        if( !isValidName( newName, true ) )
        {
            if( RepositoryServerPlugin.LOGGER.isDebug() )
            {
                RepositoryServerPlugin.LOGGER.debug( "CCRepository: not a valid file name: " + newName );
            }

            return null;
        }

        // For names of the form ".~…", the original resource name is what follows ".~" and, if
        // present, the first "~" after that. For example, ".~lock~report.rpt" becomes
        // "lock~report.rpt" and then "report.rpt".
        if( newName.startsWith( ".~" ) ) // temp file of an existing resource
        {
            String origResourceName = newName.substring( 2 );
            int p = origResourceName.indexOf( '~' );
            if( p >= 0 )
            {
                origResourceName = origResourceName.substring( p + 1 );
            }
            if( RepositoryServerPlugin.LOGGER.isDebug() )
            {
                RepositoryServerPlugin.LOGGER.debug( "CCRepository: Creating temp file for resource: " + origResourceName );
            }
            // make sure the original resource exists with this name
            CCResource origRes = folder.getResource( origResourceName );
            if( origRes == null || !origRes.exists() )
            {
                if( RepositoryServerPlugin.LOGGER.isDebug() )
                {
                    RepositoryServerPlugin.LOGGER.debug( "CCRepository: Original resource could not be found." );
                }
                return null;
            }
        }

        // An existing resource of that name is overwritten in place, so a PUT to an existing file
        // reuses it instead of creating a duplicate.
        CCResource res = folder.getResource( newName );
        if( res == null )
        {
            res = folder.createResource( newName );
        }
        res.setData( inputStream );

        if( RepositoryServerPlugin.LOGGER.isDebug() )
        {
            RepositoryServerPlugin.LOGGER.debug( "CCRepository: Content of new resource " + newName + " saved." );
        }

        // Each cache key whose report string equals "repo:" plus the resource's relative path,
        // ignoring case, is deleted so the next render reads the new data. A ReportException here
        // is only logged at debug level and does not fail the upload.
        try
        {
            Cache cache = Cache.getCache();
            if( cache != null )
            {
                ReportCacheKey[] keys = cache.getReports();

                if( keys != null )
                {
                    for( ReportCacheKey key : keys )
                    {
                        String report = key.getReport();
                        String relativePath = res.getRelativePath();
                        if( relativePath != null && ( "repo:" + relativePath ).equalsIgnoreCase( report ) )
                        {
                            // invalidate cached entries of the changed report
                            cache.delete( key );
                        }
                    }
                }
            }
        }
        catch( ReportException ex )
        {
            if( RepositoryServerPlugin.LOGGER.isDebug() )
            {
                RepositoryServerPlugin.LOGGER.debug( ex );
            }
        }

        // The returned wrapper is built even when no cache exists, so cache handling never changes
        // the result.
        return new RepositoryResource( res, context );
    }

    /**
     * Only a CCFolderResource destination is accepted. A new folder with the given name is created
     * inside it, and this folder's content is copied into that new folder; any other destination
     * throws IllegalArgumentException.
     */
    @Override
    public void copyTo( CollectionResource toCollection, String name )
    {
        Object out = null;
        if( toCollection instanceof CCFolderResource )
        {
            CCFolder toFolder = ( (CCFolderResource)toCollection ).getFolder2();
            toFolder = toFolder.createFolder( name );
            folder.copyFolderContent( toFolder );
        }
        else
        {
            throw new IllegalArgumentException( "destination is not a folder resource" );
        }
    }

    @Override
    public void delete()
    {
        folder.delete( true );
    }

    /**
     * Null means no max-age caching hint is sent for the listing.
     */
    @Override
    public Long getMaxAgeSeconds( Auth auth )
    {
        return null;
    }

    /**
     * Writes either the pending POST answer or a full XHTML listing with inline CSS. The listing
     * has a heading, an optional ".." row, one row per child, and a name, viewer, size and
     * last-modified column.
     */
    @Override
    public void sendContent( OutputStream outputStream, Range range, Map<String, String> map, String string ) throws IOException
    {
        // in some occasions, we already know what to send and can skip all the html business...
        if( pendingContent != null )
        {
            // The field is cleared before writing, so the answer is delivered at most once even if
            // the write fails.
            byte[] buf = pendingContent.getBytes( "UTF-8" );
            pendingContent = null;
            outputStream.write( buf );
            outputStream.flush();
            return;
        }

        // The link prefix is derived from the configured base path. For example, base "/dav"
        // becomes "/dav/"; root path "/data/repo/" and folder path "/data/repo/sales/" give
        // folderName "sales/" and folderPath "/dav/sales/". Note that replace removes every
        // occurrence of the root path, not just the leading one.
        URI root = context.getRepository().getRoot().getLocation();
        URI absolute = folder.getLocation();
        String curFolder = ( (RepositoryConfig)( context.getConfig() ) ).getBasePath();
        if( !curFolder.endsWith( "/" ) )
        {
            curFolder = curFolder + "/";
        }
        String folderName = absolute.getPath().replace( root.getPath(), "" );
        if( folderName.startsWith( "/" ) )
        {
            folderName = folderName.substring( 1 );
        }
        String folderPath = curFolder + folderName;

        // Writes go through an OutputStreamWriter, which is flushed at the end but never closed,
        // so the caller keeps ownership of the output stream.
        OutputStreamWriter osw = new OutputStreamWriter( outputStream, "UTF-8" );
        osw.append( "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n" );
        osw.append( "<html>" );
        osw.append( "<head>" );
        osw.append( "<title>Repository</title>" );
        osw.append( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></meta>" );
        osw.append( "<style>" );
        osw.append( "body { background: #ffffff; font-family: Sans, Arial, Verdana, Helvetia;} " );
        osw.append( ".wrapper { width:1000px; margin:auto; background: #eeeeee; } " );
        osw.append( "table { margin:20px; width:960px; border-collapse:collapse;} " );
        osw.append( "tr.lighter { background: #fafafa; } " );
        osw.append( "tr.darker { background: #e4e4e4; } " );
        osw.append( "h1 { padding: 20px; padding-bottom: 0px; } " );
        osw.append( "a { color: #0000AA; text-decoration:none; } " );
        osw.append( "a.folder { color: #0000AA; text-decoration:none; font-weight:bolder; } " );
        osw.append( "a:hover { color: #5050FF; text-decoration:none; } " );
        osw.append( "td, th { padding: 2px 5px;} " );
        // Each icon is inlined as a CSS data URI read from the classpath; loadImageBase64 returns
        // null when an image cannot be read.
        osw.append( "div.folder { display:inline; position:relative; float:left; width:16px; height:16px; padding:0px; margin-right:10px; background-image:url(data:image/png;base64," + loadImageBase64( "folder_close_16.png" )
                + ");} " );
        osw.append( "div.folderopen { display:inline; position:relative; float:left; width:16px; height:16px; padding:0px; margin-right:10px; background-image:url(data:image/png;base64," + loadImageBase64( "folder_open_16.png" )
                + ");} " );
        osw.append( "div.folderhome { display:inline; position:relative; float:left; width:16px; height:16px; padding:0px; margin-right:10px; background-image:url(data:image/gif;base64," + loadImageBase64( "home_16.gif" )
                + ");} " );
        osw.append( "div.folderallusers { display:inline; position:relative; float:left; width:16px; height:16px; padding:0px; margin-right:10px; background-image:url(data:image/png;base64," + loadImageBase64( "allusers_16.png" )
                + ");} " );
        osw.append( "div.file { display:inline; position:relative; float:left; width:16px; height:16px; padding:0px; margin-right:10px; background-image:url(data:image/png;base64," + loadImageBase64( "cc_doc_16.png" )
                + ");} " );
        osw.append( "a.pdf { float:right; width:16px; height:16px; margin:3px; background-image:url(data:image/png;base64," + loadImageBase64( "pdf.png" )
                + ");} " );
        osw.append( "a.html { float:right; width:16px; height:16px; margin:3px; background-image:url(data:image/png;base64," + loadImageBase64( "html.png" )
                + ");} " );
        osw.append( "</style>" );
        osw.append( "</head>" );
        osw.append( "<body>" );
        osw.append( "<div class=\"wrapper\">" );
        // The heading uses the same displayname property as other clients, so a home or All-Users
        // folder shows its localized label, HTML-escaped.
        osw.append( "<h1>" ).append( escapeHtml( getProperty( "displayname" ).getFormattedValue() ) ).append( "</h1>" );
        osw.append( "<table>" );
        osw.append( "<tr>" );
        osw.append( "<th align=\"left\">" ).append( Msg.getMsg( "listing.name" ) ).append( "</th>" );
        osw.append( "<th align=\"right\">" ).append( Msg.getMsg( "listing.viewas" ) ).append( "</th>" );
        osw.append( "<th align=\"right\">" ).append( Msg.getMsg( "listing.size" ) ).append( "</th>" );
        osw.append( "<th align=\"right\">" ).append( Msg.getMsg( "listing.lastmodified" ) ).append( "</th>" );
        osw.append( "</tr>" );
        int index = 0;

        // parent folder reference
        if( !curFolder.equals( folderPath ) )
        {
            // The ".." row appears only below the base folder and takes index 0, so it is
            // "darker"; the first child then gets index 1 and "lighter", and rows alternate after
            // that.
            osw.append( "<tr class=\"" ).append( index % 2 == 0 ? "darker" : "lighter" ).append( "\">" );
            osw.append( "<td>" );
            osw.append( "<div class=\"folderopen\"></div>" );
            // The parent link is the current folder path followed by "..", for example
            // "/dav/sales/.." for the folder shown above.
            osw.append( "<a class=\"folder\" href=\"" ).append( escapeHtml( folderPath ) ).append( ".." ).append( "\">" ).append( ".." ).append( "</a>" );
            osw.append( "</td>" );
            osw.append( "<td align=\"right\" width=\"70\">" ).append( "<br>" ).append( "</td>" );
            osw.append( "<td align=\"right\" width=\"100\">" ).append( "<br>" ).append( "</td>" );
            osw.append( "<td align=\"right\" width=\"200\">" ).append( "<br>" ).append( "</td>" );
            osw.append( "</tr>" );
        }

        // Children come from getChildren, so folders are listed before files; each row's link
        // target is the URL-path-encoded name appended to folderPath.
        for( Resource r : getChildren() )
        {
            index++;
            osw.append( "<tr class=\"" ).append( index % 2 == 0 ? "darker" : "lighter" ).append( "\">" );
            // The encoded name is used only in links, while the visible text is the raw name,
            // HTML-escaped.
            String name = EncodingFunctions.encodeUrlPath( r.getName() );
            if( r instanceof RepositoryResource )
            {
                osw.append( "<td>" );
                osw.append( "<div class=\"file\"></div>" );
                RepositoryResource cr = (RepositoryResource)r;
                Long contentLength = cr.getContentLength();
                /*
                 * only readable resources get a link; the viewer links also need
                 * the view permission and a matching file filter
                 */
                CCResource ccResouce = ( (RepositoryResource)r ).getResource2();
                // Only readable files get a name link. The viewer icons in the next cell
                // additionally need the read bit of the parent's permission for that name and a
                // match with the extended file filter.
                boolean enableViewAndLink = ccResouce.isReadable();
                if( enableViewAndLink )
                {
                    osw.append( "<a href=\"" ).append( escapeHtml( folderPath + name ) ).append( "\">" );
                }
                osw.append( escapeHtml( r.getName() ) );
                if( enableViewAndLink )
                {
                    osw.append( "</a>" );
                }
                osw.append( "</td>" );
                osw.append( "<td align=\"right\" width=\"70\">" );

                if( ccResouce != null )
                {
                    CCFolder parentResource = ccResouce.getParent();
                    if( parentResource != null
                        // allow to read file
                        && ( parentResource.getPermission( ccResouce.getName() ) & 1 ) == 1
                        // fast file filter
                        && AbstractResource.EXTENDED_RESOURCE_FILE_FILTER.accept( new File( ccResouce.getName() ) ) )
                    {
                        // One icon link per viewer type opens the report in a new window, pointing
                        // to the page one level above the base path with init set to the type and
                        // report set to "repo:" plus the encoded relative path.
                        for( String mymType : viewerTypes.keySet() )
                        {
                            String relativePath = EncodingFunctions.encodeUrlPath( ccResouce.getRelativePath() );
                            String href = curFolder + "../?init=" + mymType + "&report=" + EncodingFunctions.encodeUrlParameter( "repo:" + relativePath );
                            osw.append( "<a href=\"" ).append( href ).append( "\" class=\"" + mymType + "\" target=\"_blank\">" ).append( "</a>" );
                        }
                    }
                }

                osw.append( "<br>" );
                osw.append( "</td>" );
                // Size and date use FileSizeObject and DateObject with the JVM default locale; a
                // null length or date leaves the cell empty.
                osw.append( "<td align=\"right\" width=\"100\">" ).append( contentLength == null ? "" : new FileSizeObject( contentLength, Locale.getDefault() ).toString() ).append( "</td>" );
                Date modifiedDate = r.getModifiedDate();
                osw.append( "<td align=\"right\" width=\"200\">" ).append( modifiedDate == null ? "" : new DateObject( modifiedDate, Locale.getDefault() ).toString() ).append( "</td>" );
            }
            else
            {
                // Folder rows merge the name and viewer columns into one cell so the row still
                // spans four columns.
                osw.append( "<td colspan=\"2\">" );
                String label = r.getName();

                /*
                 * check for home folder => folderType == virtual
                 */
                if( r instanceof CCFolderResource )
                {
                    CCFolder tempFolder = ( (CCFolderResource)r ).getFolder2();
                    // The icon depends on the folder kind: the current user's virtual home, the
                    // All-Users folder, or a plain folder; the label comes from displayname so
                    // both special folders show localized names.
                    if( isVirtualHome( tempFolder ) )
                    {
                        osw.append( "<div class=\"folderhome\"></div>" );
                    }
                    else if( isAllUsersFolder( tempFolder ) )
                    {
                        osw.append( "<div class=\"folderallusers\"></div>" );
                    }
                    else
                    {
                        osw.append( "<div class=\"folder\"></div>" );
                    }
                    label = ( (CCFolderResource)r ).getProperty( "displayname" ).getFormattedValue();
                }
                else
                {
                    osw.append( "<div class=\"folder\"></div>" );
                }
                // Both the link target and the label are HTML-escaped because either can contain
                // characters that would break the attribute or the markup.
                osw.append( "<a class=\"folder\" href=\"" ).append( escapeHtml( folderPath + name ) ).append( "\">" ).append( escapeHtml( label ) ).append( "</a>" );
                osw.append( "</td>" );
                osw.append( "<td align=\"right\" width=\"100\">" ).append( "<br>" ).append( "</td>" );
                osw.append( "<td align=\"right\" width=\"200\">" ).append( "<br>" ).append( "</td>" );
            }
            osw.append( "</tr>" );
        }
        osw.append( "</table>" );
        osw.append( "</div>" );
        osw.append( "</body>" );
        osw.append( "</html>" );
        // Flushing pushes the buffered characters into the underlying stream; without it, the end
        // of the page could stay in the writer.
        osw.flush();
    }

    /**
     * Escapes text for the html listing
     *
     * @param text String, can be null
     * @return escaped text or null
     */
    private static String escapeHtml( String text )
    {
        // Null passes through unchanged, so callers appending the result to a writer get the text
        // "null" rather than an exception.
        if( text == null )
        {
            return null;
        }
        // The ampersand is replaced first so the entities added afterwards are not escaped again.
        // For example, a<"b" becomes a&lt;&quot;b&quot;.
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }

    /**
     * Reads an image from the classpath images package in 4096-byte chunks and returns it
     * Base64-encoded. It returns null when the image is absent or any Throwable occurs, and the
     * failure is logged only at debug level. Both streams are closed in finally, whatever the
     * outcome.
     */
    private String loadImageBase64( String name )
    {
        ByteArrayOutputStream out = null;
        InputStream is = null;
        String base64 = null;

        try
        {
            is = this.getClass().getResourceAsStream( "/com/inet/report/repository/images/" + name );
            if( is != null )
            {
                out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int offset = 0;
                // The loop stops on a read of 0 or -1 bytes; each chunk is copied with its actual
                // length so no stale buffer bytes are written.
                while( ( offset = is.read( buf ) ) > 0 )
                {
                    out.write( buf, 0, offset );
                }
                out.flush();
                base64 = Base64.getEncoder().encodeToString( out.toByteArray() );
            }
        }
        catch( Throwable th )
        {
            if( RepositoryServerPlugin.LOGGER.isDebug() )
            {
                RepositoryServerPlugin.LOGGER.debug( th );
            }
        }
        finally
        {
            if( out != null )
            {
                try
                {
                    out.close();
                }
                catch( IOException ex )
                {
                    // ignore
                }
            }
            if( is != null )
            {
                try
                {
                    is.close();
                }
                catch( IOException ex )
                {
                    // ignore
                }
            }
        }

        // Null here signals that the image could not be loaded.
        return base64;
    }

    /**
     * Renames first when the new name differs from the current one ignoring case, then moves the
     * folder into the destination through the repository. A failed rename ends the call silently
     * without moving; a case-only change such as "Sales" to "sales" is not renamed.
     */
    @Override
    public void moveTo( CollectionResource rDest, String name )
    {
        if( !isValidName( name, false ) )
        {
            throw new IllegalArgumentException( "illegal filename" );
        }

        boolean needToRename = false;
        if( !this.folder.getName().equalsIgnoreCase( name ) )
        {
            if( isValidName( name, false ) )
            {
                boolean ok = folder.rename( name );
                if( !ok )
                {
                    return;
                }
                needToRename = true;
            }
        }
        Repository rep = context.getRepository();
        CCFolder destFold = ( (CCFolderResource)rDest ).folder;
        // After a successful move following a rename, the moved folder is looked up in the
        // destination under the folder's current name and renamed to the requested name there
        // again.
        boolean ok = rep.move( folder, destFold );
        if( ok && needToRename )
        {
            CCFolder children = destFold.getFolder( folder.getName() );
            children.rename( name );
        }
    }

    /**
     * The creation date is the same value as getModifiedDate.
     */
    @Override
    public Date getCreateDate()
    {
        return getModifiedDate();
    }

    /**
     * Always returns the current time, so every call, and every listing, reports a fresh
     * modification date for the folder.
     */
    @Override
    public Date getModifiedDate()
    {
        return new Date();
    }

    /**
     * Create full relative path from a full path
     *
     * @param path String
     * @return relativePath String
     */
    private String toRelativePath( String path )
    {
        // Cuts the path at the first occurrence of its last name when that lies after index 0,
        // then returns what follows "repository/". For example, with last name "b",
        // "/repository/a/b" becomes "/repository/a/" and then "a/".
        String lastName = Utils.getNameFromPath( path );
        if( lastName.trim().length() > 0 )
        {
            int ind = path.indexOf( lastName );
            if( ind > 0 )
            {
                path = path.substring( 0, ind );
            }
        }
        // The index is taken past "repository" and one more character, the separator that follows
        // it.
        return path.substring( path.indexOf( "repository" ) + "repository".length() + 1 );
    }

    /**
     * Returns the wrapped repository folder
     *
     * @return the folder
     */
    public CCFolder getFolder2()
    {
        return folder;
    }

    /**
     * Validates the name including its ending, ensures a resource exists, sets its data to an
     * empty stream, and then locks through the base class. An invalid name gives null instead of a
     * token.
     */
    @Override
    public LockToken createAndLock( String name, LockTimeout timeout, LockInfo lockInfo )
    {
        if( !isValidName( name, true ) )
        {
            return null;
        }

        CCResource res = folder.getResource( name );
        if( res == null )
        {
            res = folder.createResource( name );
        }

        try
        {
            // An IOException while writing the empty content is ignored, so the lock is still
            // taken.
            res.setData( new ByteArrayInputStream( new byte[0] ) );
        }
        catch( IOException ex )
        {
        }
        // The lock is held by the base class, so the returned token is the one
        // super.getCurrentLock reports right after locking.
        super.lock( timeout, lockInfo );

        return super.getCurrentLock();
    }

    /**
     * Check if given filename is valid
     *
     * @param name String
     * @param checkEnd boolean true if filename filter should also check
     * @return boolean true if filename is valid
     */
    protected static boolean isValidName( String name, boolean checkEnd )
    {
        // Leading-dot names are refused except the "._" and ".~" prefixes; createNew relies on
        // ".~" passing this check for its temp-file handling.
        if( name.startsWith( "." ) && !name.startsWith( "._" ) && !name.startsWith( ".~" ) ) // hide files that begin with a dot, other than "._" and ".~" files
        {
            return false;
        }

        // Names containing any of the three characters whose codes appear in these indexOf calls
        // are refused.
        if( name.indexOf( 37 ) != -1 || name.indexOf( 38 ) != -1 || name.indexOf( 63 ) != -1 )
        {
            return false;
        }

        // With checkEnd set, the name must also pass AbstractResource.RESOURCE_FILENAME_FILTER.
        // File uploads use this, while folder creation and folder moves skip it.
        if( checkEnd )
        {
            if( !AbstractResource.RESOURCE_FILENAME_FILTER.accept( new File( name ) ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The namespace under which the custom properties below are published.
     */
    @Override
    public String getNameSpaceURI()
    {
        return "CCRepository";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CustomProperty getProperty( String property )
    {
        // Rights form a bit sum: writable adds 2 and readable adds 4, so a folder that is both
        // readable and writable reports 6, and one that is neither reports 0.
        if( "rights".equals( property ) )
        {
            int rights = 0;
            if( folder.isWritable() )
            {
                rights += 2;
            }
            if( folder.isReadable() )
            {
                rights += 4;
            }
            return new RepositoryResource.PropertyValue( rights, true );
        }
        // The display name is the folder's own name, except for the user's virtual home and the
        // All-Users folder, which get localized labels from Msg.
        if( "displayname".equals( property ) )
        {
            String label = folder.getName();
            if( isVirtualHome( folder ) )
            {
                label = Msg.getMsg( "listing.myreports" );
            }
            else if( isAllUsersFolder( folder ) )
            {
                label = Msg.getMsg( "listing.allusers" );
            }
            return new RepositoryResource.PropertyValue( label, false );
        }
        /*
         * Add folder-type property for later evaluation in frontend
         */
        if( "foldertype".equals( property ) )
        {
            // Foldertype is "virtual" for the home folder, "allusers" for the All-Users folder,
            // and null for any other folder, so a frontend can choose icons or behavior.
            String type = null;
            if( isVirtualHome( folder ) )
            {
                type = "virtual";
            }
            else if( isAllUsersFolder( folder ) )
            {
                type = "allusers";
            }
            return new RepositoryResource.PropertyValue( type, true );
        }
        return null;
    }

    /**
     * Check if the folder is the home folder of current user
     *
     * @param source CCFolder
     * @return true if CCFolder is the home folder of current user
     */
    private boolean isVirtualHome( CCFolder source )
    {
        // a virtual folder directly below the root folder
        return ( source instanceof VirtualFolder ) && ( source.getParent() != null )
                && ( ( source.getParent() ).getParent() == null );
    }

    /**
     * Check if the folder is the All-Users folder
     *
     * @param folder CCFolder
     * @return true if folder is the All-Users folder
     */
    private boolean isAllUsersFolder( CCFolder folder )
    {
        // A folder counts as All-Users only when it has folder permissions, VirtualHomeInfo
        // reports the feature active, and its lower-cased relative path is exactly "/users/".
        if( folder.getFolderPermissions() != null )
        {
            VirtualHomeInfo vi = new VirtualHomeInfo();
            if( vi.isActive() && folder.getRelativePath().toLowerCase().equals( "/users/" ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles POST requests as a backchannel. The answer is stored and sent with the next content request.
     */
    @Override
    public String processForm( Map<String, String> parameters, Map<String, FileItem> fileItems )
    {
        // only the root folder handles form requests
        if( folder.getParent() != null )
            return null;

        // The parameter keys are checked in a fixed order and each match overwrites
        // pendingContent. If several are present, the last one in this order wins, with
        // serverversion last. The method always returns null, and the answer is delivered by the
        // following content request.
        Repository repo = context.getRepository();
        if( parameters.containsKey( "search" ) )
        {
            try
            {
                // The search text arrives Base64-encoded and then URL-encoded: the decoded bytes
                // are turned into a String with the platform default charset and then URL-decoded
                // as UTF-8. Any failure, including the search itself, is only logged and leaves
                // pendingContent as it was.
                String search = URLDecoder.decode( new String( Base64.getDecoder().decode( parameters.get( "search" ) ) ), "UTF8" );
                List<CCResource> result = repo.search( new TextSearchCommandBuilder( repo.getSearchEngine().getEngine(), search ).build() );
                StringBuffer rv = new StringBuffer();
                for( CCResource resource : result )
                {
                    String relative = resource.getRelativePath();

                    if( rv.length() > 0 )
                    {
                        rv.append( "\n" );
                    }
                    rv.append( relative );
                }
                // Hits are joined as relative paths separated by newlines, with no trailing
                // newline; for example, two hits give "path1\npath2", and no hits give an empty
                // string.
                pendingContent = rv.toString();
            }
            catch( Exception ex )
            {
                RepositoryServerPlugin.LOGGER.error( ex );
            }
        }
        // Registered tags are returned one per line in the iteration order of the Set the
        // repository returns.
        if( parameters.containsKey( "tags" ) )
        {
            Set<String> tags = repo.getRegisteredTags();
            StringBuffer sb = new StringBuffer();
            for( String tag : tags )
            {
                if( sb.length() > 0 )
                {
                    sb.append( "\n" );
                }
                sb.append( tag );
            }
            pendingContent = sb.toString();
        }
        // The datasource list is serialized into memory and decoded as UTF-8; if that decoding
        // fails, only an error is logged and any earlier answer stays.
        if( parameters.containsKey( "listdatasources" ) )
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DatasourceSerializer.getInstance().writeListToOutputStream( baos );
            try
            {
                pendingContent = baos.toString( "UTF8" );
            }
            catch( UnsupportedEncodingException ex )
            {
                RepositoryServerPlugin.LOGGER.error( ex );
            }
        }
        // The parameter value is passed as the datasource identifier to the serializer, and its
        // UTF-8 output becomes the answer.
        if( parameters.containsKey( "getdatasource" ) )
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DatasourceSerializer.getInstance().writeDatasourceToOutputStream( baos, parameters.get( "getdatasource" ) );
            try
            {
                pendingContent = baos.toString( "UTF8" );
            }
            catch( UnsupportedEncodingException ex )
            {
                RepositoryServerPlugin.LOGGER.error( ex );
            }
        }
        if( parameters.containsKey( "listfonts" ) )
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FontProvider.getInstance().writeFontListToOutputStream( baos );
            try
            {
                pendingContent = baos.toString( "UTF8" );
            }
            catch( UnsupportedEncodingException ex )
            {
                RepositoryServerPlugin.LOGGER.error( ex );
            }
        }
        if( parameters.containsKey( "serverversion" ) )
        {
            // Only the engine's major version number is returned, as plain decimal text.
            pendingContent = String.valueOf( Engine.getMajorVersion() );
        }
        // Form handling never redirects; callers must request content afterwards to receive
        // pendingContent.
        return null;
    }
}
