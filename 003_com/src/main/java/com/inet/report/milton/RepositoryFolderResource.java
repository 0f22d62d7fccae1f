/*
 * Exposes a repository folder to the Milton WebDAV library as a collection that can be browsed,
 * uploaded into, renamed, moved, deleted, locked and posted to. Child lookups and listings wrap
 * subfolders as RepositoryFolderResource and stored resources as ReportResource, and every wrapper
 * shares the same PathResolver host. sendContent normally renders an HTML directory listing with
 * per-report icon links. When processForm has stored text in pendingContent beforehand, the next
 * sendContent writes that text once instead and clears it. authorise adds checks for MOVE, DELETE
 * and PUT, and isValidName is the filename rule applied before creating, moving or uploading.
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
import com.inet.lib.objects.DateObject;
import com.inet.lib.objects.FileSizeObject;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceRegistry;
import com.inet.report.config.font.FontProvider;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Repository;
import com.inet.report.repository.Resource2;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.util.Base64Util;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import sun.net.www.ParseUtil;

/**
 * A resource which represents a folder in the repository.
 */
public class RepositoryFolderResource extends RepositoryResource
                                      implements CustomPropertyResource, FolderResource, LockingCollectionResource, PostableResource
{
    /**
     * Resolver handed to the superclass and to every child wrapper created here; it also supplies
     * the repository, its root folder and the resource factory's context path used for links.
     */
    private PathResolver host;
    /**
     * Repository folder behind this resource; listings, creations, renames, moves and permission
     * checks all go through it.
     */
    private final Folder folder;
    /**
     * Text produced by processForm and written by the next sendContent call in place of the HTML
     * listing; sendContent sets it back to null before writing, so it is delivered at most once.
     */
    private String pendingContent;

    /**
     * The buffer size used for copying streams.
     */
    private static final int DEFAULT_BUFFER_SIZE = 4096;

    // output formats offered in the listing, mapped to their Base64 encoded icon (loaded on demand)
    private static final LinkedHashMap<String, String> iconCache = new LinkedHashMap<String, String>();

    static {
        // Insertion order fixes the order of the icon links in each report row: java, then pdf,
        // then html. A null value means the icon has not been read from the classpath yet.
        iconCache.put("java", null);
        iconCache.put("pdf", null);
        iconCache.put("html", null);
    }

    /**
     * @param folder the repository folder
     * @param host the path resolver
     */
    public RepositoryFolderResource( Folder folder, PathResolver host ) {
        super(folder.getUri(), host);
        this.folder = folder;
        this.host = host;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.bradmcevoy.http.CollectionResource#createCollection(java.lang.String)
     */
    @Override
    public CollectionResource createCollection( String namePart ) {
        // Names with '%', '&' or '?', or starting with '.' other than '._' and '.~', make the
        // method return null; the resource file filter is not applied to folder names.
        if (!isValidName(namePart, false)) {
            return null;
        }

        // An existing subfolder of the same name also yields null rather than being reused.
        Folder originalRep = null;
        originalRep = folder.getFolder(namePart);

        if (originalRep != null) {
            return null;
        }
        // The new folder is wrapped with the same resolver as its parent.
        Folder newFolder = folder.createFolder(namePart);
        return new RepositoryFolderResource(newFolder, host );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bradmcevoy.http.CollectionResource#child(java.lang.String)
     */
    @Override
    public Resource child( String string ) {
        // Resources are looked up before folders, so when a resource and a subfolder share a name
        // the resource wins; a permission denial on the resource lookup falls through to the
        // folder lookup.
        try {
            Resource2 rpt = folder.getResource( string );
            if( rpt != null ) {
                return new ReportResource( rpt, host );
            }
        } catch (com.inet.report.permissions.PermissionDeniedException e) {
            // do nothing
        }

        // A missing folder and a denied folder both give null.
        try {
            Folder rep = folder.getFolder( string );
            if( rep == null ) return null;
            return new RepositoryFolderResource(rep , host );
        } catch (com.inet.report.permissions.PermissionDeniedException e) {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bradmcevoy.http.CollectionResource#getChildren()
     */
    @Override
    public List<? extends Resource> getChildren() {
        // Subfolders are added before resources, so folders come first in the listing; a null list
        // from either call is skipped.
        ArrayList<Resource> children = new ArrayList<Resource>();
        List<Resource2> resources = folder.getResources();

        List<Folder> subfolder = folder.getFolders();
        if(subfolder != null) {
            for(Folder rep : subfolder ) {
                RepositoryFolderResource represource = new RepositoryFolderResource(rep, host );
                children.add(represource);
            }
        }
        if(resources != null) {
            for (Resource2 object : resources) {
                ReportResource resource = new ReportResource(object, host );
                children.add(resource);
            }
        }

        return children;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.bradmcevoy.http.Resource#authorise(com.bradmcevoy.http.Request,
     * com.bradmcevoy.http.Request.Method,
     * com.bradmcevoy.http.Auth)
     */
    @Override
    public boolean authorise( Request request, Request.Method method, Auth arg2 ) {

        if (BaseUtils.hr())
            BaseUtils.paranoid("FOLDER: " + request.getAbsolutePath() + " > authorise: \t\tMethod > " + method);
        try {
            // HEAD, GET, OPTIONS, TRACE, COPY, MKCOL, LOCK, UNLOCK and PROPPATCH break out of the
            // switch and are allowed by the final return true; PROPFIND and any other method
            // return true at once.
            switch (method)
            {
                case HEAD:
                break;
                case GET:
                break;
                case OPTIONS:
                break;
                case TRACE:
                break;
                case COPY:
                break;
                case MOVE: {

                    String abspath = request.getAbsolutePath();
                    // Both the request path and the Destination header are URL-decoded with the
                    // Accept-Encoding header value used as the charset name, UTF-8 when the header
                    // is absent; a name Java does not support falls back to ParseUtil.decode.
                    String acceptEncodingHeader = request.getAcceptEncodingHeader();
                    if ( acceptEncodingHeader == null )
                        acceptEncodingHeader = "UTF-8";
                    try {
                        abspath = URLDecoder.decode(abspath, acceptEncodingHeader );
                    } catch( UnsupportedEncodingException e ) {
                        abspath = ParseUtil.decode(abspath);
                    }
                    String sourceName = PathUtils.getFilename(abspath);
                    String newName = request.getDestinationHeader();
                    try {
                        newName = URLDecoder.decode(newName, acceptEncodingHeader );
                    } catch( UnsupportedEncodingException e ) {
                        newName = ParseUtil.decode(newName);
                    }

                    // relativePath cuts off the last path segment and everything up to and
                    // including 'repository/', so source and destination can be compared as parent
                    // folder paths.
                    String relativeDestPath = relativePath(newName);
                    String destinationName = PathUtils.getFilename(newName);

                    if (BaseUtils.hr())
                        BaseUtils.paranoid("\tFolder:  " + relativePath(abspath) + "  TO relativeDestPath: " + relativeDestPath);
                    // Equal parent paths, ignoring case, mean a rename inside one folder, and it
                    // is refused when a sibling folder already has the target name. Example: if
                    // the file names are 'old' and 'new', moving /x/repository/a/old to
                    // /x/repository/a/new gives 'a/' on both sides, so folder 'a' is checked for a
                    // child 'new'. The IllegalArgumentException is not caught here and leaves
                    // authorise.
                    if (relativeDestPath.equalsIgnoreCase(relativePath(abspath))) {
                        if (BaseUtils.hr())
                            BaseUtils.paranoid("\tFolder rename sourceName :  " + sourceName + "  TO destinationName: " + destinationName);
                        Folder f = host.getFolder(relativeDestPath);
                        if (f.getFolder(destinationName) != null)
                            throw new IllegalArgumentException("folder mit diesem Namen schon vorhanden");
                    }
                }
                break;
                // An empty folder may always be deleted. Otherwise a local folder must report the
                // listing from listResources(0, true) as complete, and a database folder must
                // report full access for it. Any other folder type is refused.
                case DELETE: {
                    if (folder instanceof com.inet.report.repository.filesystem.LocalFolder2) {
                        com.inet.report.repository.filesystem.LocalFolder2 repf = (com.inet.report.repository.filesystem.LocalFolder2) folder;
                        List<Resource2> resources = repf.listResources( 0, true );
                        if (resources.size() == 0) return true;
                        return repf.isListComplete(resources);
                    } else if (folder instanceof com.inet.report.repository.db.DbFolder) {
                        com.inet.report.repository.db.DbFolder repf = (com.inet.report.repository.db.DbFolder) folder;
                        List<Resource2> resources = repf.listResources( 0, true );
                        if (resources.size() == 0) return true;
                        return repf.hasFullAccess(resources);
                    } else {
                        return false;
                    }
                }
                case PUT: {
                    // An invalid upload name throws IllegalArgumentException out of authorise
                    // instead of returning false.
                    String filename = PathUtils.getFilename(request.getAbsolutePath());
                    if (!isValidName(filename, true)) {
                        throw new IllegalArgumentException("illegal filename");
                    }
                    // A '.~' temp name is mapped back to its original so the original's access is
                    // checked: '.~lock~report.rpt' drops '.~' to give 'lock~report.rpt', then
                    // everything up to the first '~' is cut, leaving 'report.rpt'.
                    if (filename.startsWith(".~")) {
                        filename = filename.substring(2); // Öffne das Original...

                        int i = filename.indexOf('~');
                        if (i >= 0) {
                            filename = filename.substring(i + 1);
                        }
                    }
                    return PathUtils.checkAccess(folder, filename, 6, false);
                }
                case MKCOL:
                break;
                case LOCK:
                break;
                case UNLOCK:
                break;
                case PROPPATCH:
                break;
                case PROPFIND:
                return true;
                default:
                return true;
            }
        } catch( com.inet.report.permissions.PermissionDeniedException e ) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bradmcevoy.http.Resource#getContentLength()
     */
    @Override
    public Long getContentLength() {
        // No length is reported, because sendContent builds its output only when it is sent.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bradmcevoy.http.Resource#getContentType(java.lang.String)
     */
    @Override
    public String getContentType( String arg0 ) {
        // Both branches of sendContent write UTF-8.
        return "text/html; charset=utf-8";
    }

    public String getName() {
        return ( folder.getName() );
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.bradmcevoy.http.CollectionResource#createNew(java.lang.String,
     * java.io.InputStream, java.lang.Long, java.lang.String)
     */
    @Override
    public Resource createNew( String targetName, InputStream inputStream, Long arg2, String arg3 )
            throws IOException {
        // Invalid names are rejected with null before the stream is read.
        if (!isValidName(targetName, true)) {
            if (BaseUtils.hr())
                BaseUtils.paranoid("CCRepository: not a valid file name: " + targetName);
            return null;
        }

        // A '.~' name is treated as a temp copy of an existing resource. The original name is
        // recovered as in authorise, and creation fails with null when that original does not
        // exist. The original's rights are then granted on the temp name to the session user, or
        // to '*' when there is no session user.
        if (targetName.startsWith(".~")) {
            String originalName = targetName.substring(2);

            // cut the substring which ends with '~'
            int i = originalName.indexOf('~');
            if (i >= 0) {
                originalName = originalName.substring(i + 1);
            }
            if (BaseUtils.hr())
                BaseUtils.paranoid("CCRepository: Creating temp file for resource: " + originalName);

            Resource2 originRes = folder.getResource(originalName);
            if (originRes == null || !originRes.exists()) {
                if (BaseUtils.hr())
                    BaseUtils.paranoid("CCRepository: Original resource could not be found.");
                return null;
            }
            int rights = folder.getRights(originalName);
            WebUserInfo webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
            String webUserName = "*";
            if (webUserInfo != null) {
                webUserName = webUserInfo.getWebUserName();
            }
            FolderPermissions permObj = folder.getPermissions();
            if (permObj != null) {
                if (BaseUtils.hr())
                    BaseUtils.paranoid("CCRepository: Setting permissions " + rights + " for user " + webUserName);
                permObj.addPermission(rights, targetName, webUserName, false);
            }
        }

        // The whole upload is buffered in memory before the repository is touched, so an exception
        // while reading leaves the target resource unchanged.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int numBytesIn;
        while ( -1 != ( numBytesIn = inputStream.read( buffer ) ) ) {
            output.write( buffer, 0, numBytesIn );
        }

        byte[] newData = output.toByteArray();

        // An existing resource with this name is overwritten; otherwise a new one is created.
        Resource2 resource = folder.getResource( targetName );
        if( resource == null ) {
            resource = folder.createResource( targetName );
        }
        resource.setData( newData );
        resource.isValid();
        if (BaseUtils.hr())
            BaseUtils.paranoid("CCRepository: Content of new resource " + targetName + " saved.");

        return new ReportResource( resource, host );
    }

    @Override
    public void copyTo( CollectionResource destinationCollection, String arg1 ) {
        // Only repository folder destinations are accepted; a folder named by the second argument
        // is created under the destination.
        if (destinationCollection instanceof RepositoryFolderResource) {
            RepositoryFolderResource destRs = (RepositoryFolderResource) destinationCollection;
            Folder destRep = ((RepositoryFolderResource) destRs).getRepository();
            Folder newFolder = destRep.createFolder(arg1);
            folder.isSubfolderOf(newFolder);
        } else {
            throw new IllegalArgumentException( "destination is not a folder resource" );
        }
    }

    @Override
    public void delete() {
        folder.delete(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bradmcevoy.http.Resource#getMaxAgeSeconds(com.bradmcevoy.http.Auth)
     */
    @Override
    public Long getMaxAgeSeconds( Auth arg0 ) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bradmcevoy.http.Resource#sendContent(java.io.OutputStream,
     * com.bradmcevoy.http.Range, java.util.Map,
     * java.lang.String)
     */
    @Override
    public void sendContent( OutputStream outputStream, Range range, Map<String, String> arg2, String arg3 )
            throws IOException {
        // Pending text from processForm takes priority and is cleared before it is written, so the
        // following request shows the listing again.
        if (pendingContent != null) {
            byte[] data = pendingContent.getBytes("UTF-8");
            pendingContent = null;
            outputStream.write(data);
            outputStream.flush();
            return;
        }
        URI rootUri = host.getRepository().getRootFolder().getUri();
        URI folderUri = folder.getUri();

        String ctx = ((RepositoryResourceFactory) host.getResourceFactory()).getContextPath();
        // A trailing slash is ensured so that appending the relative path and child names forms
        // valid paths.
        if (!ctx.endsWith("/"))
            ctx = ctx + "/";
        // itemPath is the context path plus this folder's URI with the root URI removed. Example:
        // context '/ctx', root 'file:/r/' and folder 'file:/r/a/b/' give ctx '/ctx/' and itemPath
        // '/ctx/a/b/'. A root without a trailing slash leaves '/a/b/', whose leading slash is
        // stripped.
        String relPath = folderUri.toString().replace(rootUri.toString(), "");
        if( relPath.startsWith( "/" ) ) {
            relPath = relPath.substring( 1 );
        }
        String itemPath = ctx + relPath;

        // The writer is flushed at the end but not closed, so the output stream stays open.
        OutputStreamWriter writer = new OutputStreamWriter( outputStream, "UTF-8" );
        writer.append( "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n" );
        writer.append( "<html>" );
        writer.append( "<head>" );
        writer.append( "<title>Repository</title>" );

        writer.append( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></meta>" );

        writer.append( "<style>" );
        writer.append( "body { background: #ffffff; font-family: Sans, Arial, Verdana, Helvetia;} " );
        writer.append( ".wrapper { width:1000px; margin:auto; background: #eeeeee; } " );
        writer.append( "table { margin:20px; width:960px; border-collapse:collapse;} " );
        writer.append( "tr.lighter { background: #fafafa; } " );
        writer.append( "tr.darker { background: #e4e4e4; } " );
        writer.append( "h1 { padding: 20px; padding-bottom: 0px; } " );
        writer.append( "a { color: #0000AA; text-decoration:none; } " );
        writer.append( "a.folder { color: #0000AA; text-decoration:none; font-weight:bolder; } " );
        writer.append( "a:hover { color: #5050FF; text-decoration:none; } " );
        writer.append( "td, th { padding: 2px 5px;} " );
        writer.append( "</style>" );

        writer.append( "</head>" );
        writer.append( "<body>" );
        writer.append( "<div class=\"wrapper\">" );

        // Names shown as text are HTML-escaped, while names in hrefs are path-encoded with
        // ParseUtil.encodePath.
        writer.append( "<h1>" ).append( escapeHtml( getName() ) ).append( "</h1>" );
        writer.append( "<table>" );
        writer.append( "<tr>" );
        writer.append( "<th align=\"left\">" ).append( Messages.getMsg( "listing.name" ) ).append( "</th>" );
        writer.append( "<th align=\"right\">" ).append( Messages.getMsg( "listing.viewas" ) ).append( "</th>" );
        writer.append( "<th align=\"right\">" ).append( Messages.getMsg( "listing.size" ) ).append( "</th>" );
        writer.append( "<th align=\"right\">" ).append( Messages.getMsg( "listing.lastmodified" ) ).append( "</th>" );
        writer.append( "</tr>" );

        int count = 0;
        // For the root folder itemPath equals ctx, so the '..' row appears only below the root.
        // Its count of 0 gives it the 'darker' class, and the first child row (count 1) is
        // 'lighter'.
        if( !ctx.equals( itemPath ) ) {
            writer.append( "<tr class=\"" ).append( count % 2 == 0 ? "darker" : "lighter" ).append( "\">" );
            writer.append( "<td>" );
            String href = itemPath + "..";
            writer.append( "<a class=\"folder\" href=\"" ).append( href ).append( "\">" ).append( ".." )
                    .append( "</a>" );
            writer.append( "</td>" );
            writer.append( "<td align=\"right\" width=\"70\">" ).append( "<br>" ).append( "</td>" );
            writer.append( "<td align=\"right\" width=\"100\">" ).append( "<br>" ).append( "</td>" );
            writer.append( "<td align=\"right\" width=\"200\">" ).append( "<br>" ).append( "</td>" );
            writer.append( "</tr>" );
        }

        // count is raised before each row, so odd counts are 'lighter' and even counts 'darker'.
        for( Resource child : getChildren() ) {
            count++;
            writer.append( "<tr class=\"" ).append( count % 2 == 0 ? "darker" : "lighter" ).append( "\">" );

            String href = itemPath + ParseUtil.encodePath( child.getName() );
            if( child instanceof ReportResource ) {
                writer.append( "<td>" );
                ReportResource reportResource = (ReportResource) child;
                Long length = reportResource.getContentLength();

                writer.append( "<a href=\"" ).append( href ).append( "\">" ).append( escapeHtml( child.getName() ) ).append( "</a>" );
                writer.append( "</td>" );
                writer.append( "<td align=\"right\" width=\"70\">" );
                Resource2 resource2 = reportResource.getReportResource();
                if( resource2 != null ) {
                    Folder folder = resource2.getParent();
                    // Icons are offered only when bit 1 of the parent folder's rights for this
                    // resource is set; otherwise the cell holds only the line break.
                    if( folder != null && ( folder.getRights( resource2.getName() ) & 1 ) == 1 ) {
                        // One link per iconCache entry, opening ctx +
                        // '../?init=<format>&report=repo:<path>' in a new window.
                        for( String initLabel : iconCache.keySet() ) {
                            String relPathUrlEncoded = null;
                            if (folder != null) {
                                // The repository-relative path is preferred; when PathUtils
                                // returns null the full URI string is used, and either one is
                                // path-encoded before going into the query.
                                relPathUrlEncoded = PathUtils.relativePath( folder.getRepository(), resource2.getUri() );
                            }
                            if( relPathUrlEncoded == null ) {
                                relPathUrlEncoded = resource2.getUri().toString();
                            }
                            relPathUrlEncoded = ParseUtil.encodePath( relPathUrlEncoded );
                            String imageHref = ctx + "../?init=" + initLabel + "&report=repo:" + relPathUrlEncoded;
                            writer.append( "<a href=\"" ).append( imageHref ).append( "\" target=\"_blank\">" );
                            writer.append( "<img border=\"0\" hspace=\"3\" width=\"16\" height=\"16\" src=\"" );
                            writer.append( "data:image/png;base64," );
                            String imageBase64 = iconCache.get( initLabel );
                            // Each icon is read from the classpath on first use and cached as
                            // Base64. When reading fails, for example because the image is missing
                            // and the stream is null, the error is logged only in debug mode, the
                            // image gets an empty data URI, and the entry stays null so the read
                            // is tried again on the next listing.
                            if( imageBase64 == null ) {
                                InputStream image = null;
                                ByteArrayOutputStream imageOut = null;
                                try {
                                    image = getClass().getResourceAsStream( "/com/inet/report/repository/images/" + initLabel + ".png" );
                                    imageOut = new ByteArrayOutputStream();

                                    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                                    int bytesRead;
                                    while( ( bytesRead = image.read( buffer ) ) > 0 ) {
                                        imageOut.write( buffer, 0, bytesRead );
                                    }
                                    imageBase64 = Base64Util.encodeBytes(imageOut.toByteArray());
                                    iconCache.put( initLabel, imageBase64 );
                                } catch( Throwable th ) {
                                    if( BaseUtils.isDebug() ) {
                                        BaseUtils.debug( th );
                                    }
                                } finally {
                                    if( imageOut != null )
                                        imageOut.close();
                                    if( image != null )
                                        image.close();
                                }
                            }
                            if (imageBase64 != null) {
                                writer.append(imageBase64);
                            }
                            // The alt text is the format key in upper case, such as 'PDF'.
                            writer.append( "\" alt=\"" + initLabel.toUpperCase() + "\" " );
                            writer.append( "/>" );
                            writer.append( "</a>" );
                        }
                    }

                }
                writer.append( "<br>" );

                writer.append( "</td>" );
                // Size and date use the JVM default locale; a null length or date leaves the cell
                // empty.
                writer.append( "<td align=\"right\" width=\"100\">" )
                        .append( length == null ? "" : new FileSizeObject( length, Locale.getDefault() ).toString() )
                        .append( "</td>" );

                Date modificationDate = child.getModifiedDate();
                writer.append( "<td align=\"right\" width=\"200\">" ).append( modificationDate == null ? "" : new DateObject( modificationDate, Locale.getDefault() ).toString() ).append( "</td>" );
            } else {
                // Folder rows span the name and icon columns, so they have one cell fewer than
                // report rows.
                writer.append( "<td colspan=\"2\">" );

                writer.append( "<a class=\"folder\" href=\"" ).append( href ).append( "\">" ).append( escapeHtml( child.getName() ) ).append( "</a>" );
                writer.append( "</td>" );
                writer.append( "<td align=\"right\" width=\"100\">" ).append( "<br>" ).append( "</td>" );
                writer.append( "<td align=\"right\" width=\"200\">" ).append( "<br>" ).append( "</td>" );
            }
            writer.append( "</tr>" );

        }
        writer.append( "</table>" );
        writer.append( "</div>" );
        writer.append( "</body>" );
        writer.append( "</html>" );
        writer.flush();
    }

    /**
     * Escapes the characters that have a special meaning in HTML text.
     * @param text the text to escape, can be null
     * @return the escaped text or null
     */
    private static String escapeHtml( String text ) {
        if( text == null ) {
            return null;
        }
        // '&' is replaced first so the entities added by the later replacements are not escaped
        // again; for example 'a<b' becomes 'a&lt;b'.
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }

    @Override
    public void moveTo( CollectionResource destinationFolder, String destinationName ) {
        // Folder names are checked without the resource file filter.
        if (!isValidName(destinationName, false)) {
            throw new IllegalArgumentException("illegal filename");
        }
        boolean nameChanged = false;

        // A name equal to the current one, ignoring case, skips the rename. Otherwise the folder
        // is renamed before the move, and a failed rename ends the method silently without moving.
        if (!folder.getName().equalsIgnoreCase(destinationName) && isValidName(destinationName, false)) {
            if (!folder.rename(destinationName)) {
                return;
            }
            nameChanged = true;
        }

        Repository rep = host.getRepository();
        // The destination must be a RepositoryFolderResource; any other collection fails with
        // ClassCastException.
        Folder destFolder = ((RepositoryFolderResource) destinationFolder).folder;
        // The second rename runs only when the move reports success and the name was changed
        // before the move.
        if (rep.moveFolder(folder, destFolder) && nameChanged) {
            destFolder.getFolder(folder.getName()).rename(destinationName);
        }
    }

    /**
     * Because getModifiedDate returns the current time, the creation date is the time of the call
     * as well.
     */
    @Override
    public Date getCreateDate() {
        // this information is not available for repository folders
        return getModifiedDate();
    }

    @Override
    public Date getModifiedDate() {
        // this information is not available for repository folders
        return new Date();
    }

    /**
     * Returns the folder part of the given path relative to the "repository" path segment.
     * @param path the path
     * @return the relative folder path
     */
    private String relativePath( String path ) {
        // The path must contain 'repository' followed by a separator; the result starts right
        // after that separator and ends before the last segment. Example:
        // '/dav/repository/a/b/x.rpt' with file name 'x.rpt' is cut to '/dav/repository/a/b/' and
        // gives 'a/b/'.
        String filename = PathUtils.getFilename(path);
        if (filename.trim().length() > 0) {
            int ind = path.indexOf(filename);
            if (ind > 0) {
                path = path.substring(0, ind);
            }
        }

        return path.substring(path.indexOf("repository") + "repository".length() + 1);
    }

    /**
     * Convert the given URI to a path relative to the root of this repository.
     * 
     * @param uri the URI to resolve
     * @return the resolved path
     */
    String resolvePath( URI uri ) {
        return PathUtils.decode(PathUtils.relativePath( host.getRepository(), uri ));
    }

    /**
     * Returns the repository folder of this resource.
     * @return the folder
     */
    public Folder getRepository() {
        return folder;
    }

    @Override
    public LockToken createAndLock( String name, LockTimeout timeout, LockInfo lockInfo ) {
        // Invalid names give null. An existing resource of that name is truncated to zero bytes,
        // and a missing one is created empty. The token returned comes from the superclass's lock
        // and getCurrentLock calls.
        if (!isValidName(name, true)) {
            return null;
        }
        byte[] data = new byte[0];

        Resource2 resource = folder.getResource( name );
        if( resource == null ) {
            resource = folder.createResource( name );
        }
        resource.setData( data );
        resource.isValid();

        super.lock( timeout, lockInfo );
        return super.getCurrentLock();
    }

    /**
     * Checks for a valid filename with the following statements: <br>
     * ) Filename must not contain any of the following characters: '%', '&', '?'<br>
     * ) Filename must not start with '.', except for the prefixes '._' and '.~' <br>
     * ) Filename must be accepted by the resource file filter, if requested
     * @param name name to check
     * @param checkFileFilter whether the resource file filter is checked
     * @return true if the name is valid
     */
    protected static boolean isValidName( String name, boolean checkFileFilter ) {
        // following chars/substr can not be in a filename
        // % -> messed up when using encoded paths
        // & -> messed up when using encoded paths
        // ? -> messed up when using encoded paths

        // exception: check for hidden file
        if (name.startsWith(".") && !name.startsWith("._")
            && !name.startsWith(".~")) {
            // Examples: '.hidden' fails here, while '._meta' and '.~lock~x' go on to the remaining
            // checks.
            return false;
        }

        // other
        if (name.indexOf('%') == -1 && name.indexOf('&') == -1 && name.indexOf('?') == -1) {
            // The file filter applies only when requested; createCollection and moveTo pass false,
            // so folder names skip it.
            if (checkFileFilter) {
                if (!BaseResource.resourceFileFilter.accept(new File(name))) {
                    return false;
                }
            }
        } else {
            // Names such as 'a%20b' or 'x?y' end here.
            return false;
        }


        return true;
    }

    @Override
    public String getNameSpaceURI() {
        return "CCRepository";
    }

    @Override
    public CustomProperty getProperty( String name ) {
        // 'rights' is a bit sum of 2 when writable and 4 when readable, so a readable, writable
        // folder reports 6. 'displayname' gives the folder name, and any other property name gives
        // null.
        if ("rights".equals(name)) {
            int p = 0;
            if (folder.isWritable()) {
                p += 2;
            }
            if (folder.isReadable()) {
                p += 4;
            }
            return new ReportResource.PropertyValue(p, true);
        } else if ("displayname".equals(name)) {
            return new ReportResource.PropertyValue(folder.getName(), true);
        }
        return null;
    }

    @Override
    public String processForm( Map<String, String> map, Map<String, FileItem> files ) {
        // Each recognised key replaces pendingContent. With several keys, the last one in the
        // order search, tags, listdatasources, getdatasource, listfonts, serverversion wins. The
        // method always returns null, and the text reaches the client through the following
        // sendContent call.
        Repository rep = folder.getRepository();
        // Processing continues only when folder.moveTo towards the root folder returns true;
        // otherwise null is returned and pendingContent is not touched.
        if (!folder.moveTo(rep.getRootFolder())) {
            // post not allowed;
            return null;
        }
        if (map.containsKey("search")) {
            try {
                // The search term arrives Base64 encoded with URL encoding inside. The bytes are
                // turned into a string with the platform charset and then URL-decoded as UTF-8.
                // Matches are sent as repository-relative paths, one per line, and any failure is
                // logged and leaves pendingContent as it was.
                String decoded = new String(com.inet.report.util.Base64Util.decode(map.get("search")));
                decoded = URLDecoder.decode(decoded, "UTF8");
                List<BaseResource> result = rep.searchResources(decoded);
                StringBuffer sbList = new StringBuffer();
                for(BaseResource r : result) {
                    String resPath = PathUtils.relativePath(rep, r.getUri());
                    if (sbList.length() > 0) {
                        sbList.append("\n");
                    }
                    sbList.append(resPath);
                }
                pendingContent = sbList.toString();
            } catch( Exception e ) {
                BaseUtils.error(e);
            }
        }
        if (map.containsKey("tags")) {
            // All tags known to the repository indexer are sent, one per line.
            Set<String> tags = rep.getIndexer().getTags();
            StringBuffer sbList = new StringBuffer();
            for (String t : tags) {
                if (sbList.length() > 0) {
                    sbList.append("\n");
                }
                sbList.append(t);
            }
            pendingContent = sbList.toString();
        }
        if( map.containsKey( "listdatasources" ) ) {
            // The registry writes its list into a byte buffer, which is read back as UTF-8 text.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataSourceRegistry.getInstance().writeDataSourceList( out );
            try {
                pendingContent = out.toString( "UTF8" );
            } catch( UnsupportedEncodingException e1 ) {
                BaseUtils.printStackTrace( e1 );
            }
        }
        if( map.containsKey( "getdatasource" ) ) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The value of the 'getdatasource' key is passed as the data source to write.
            DataSourceRegistry.getInstance().writeDataSource( out, map.get("getdatasource") );
            try {
                pendingContent = out.toString( "UTF8" );
            } catch( UnsupportedEncodingException e1 ) {
                BaseUtils.printStackTrace( e1 );
            }
        }
        if( map.containsKey( "listfonts" ) ) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FontProvider.getInstance().writeFontListToOutputStream(out);
            try {
                pendingContent = out.toString( "UTF8" );
            } catch( UnsupportedEncodingException e1 ) {
                BaseUtils.printStackTrace( e1 );
            }
        }
        if( map.containsKey( "serverversion" ) ) {
            // Sends a fixed number as text.
            pendingContent = String.valueOf(10);
        }
        return null;
    }
}
