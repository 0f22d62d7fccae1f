/*
 * Exposes one repository folder as a WebDAV collection: it authorises requests per method, lists,
 * creates, copies, moves, deletes and locks entries, renders an HTML listing on GET, and answers
 * form posts on the root folder. Child lookups wrap each CCResource in a ReportResource and each
 * CCFolder in a RepositoryFolderResource, and every wrapper shares this object's connector.
 * processForm stores a text answer in pendingOutput, and the next sendContent on the same instance
 * writes that text once and clears it instead of rendering the listing. The custom properties
 * "rights", "displayname" and "foldertype" serve WebDAV clients and also label the HTML page.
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
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.font.FontProvider;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryUtils;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.abstracts.HomeFolderUtils;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.virtual.VirtualFolder;
import com.inet.report.util.Base64;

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
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.queryParser.QueryParser;

import sun.net.www.ParseUtil;

/**
 * A representation of a repository folder on the webdav server.
 */
public class RepositoryFolderResource extends AbstractLockableResource implements CustomPropertyResource, FolderResource, 
    LockingCollectionResource, PostableResource {

    /**
     * Connector that handed out this folder; it is passed on to every child wrapper built here and
     * is used to reach the repository and the resource factory.
     */
    private RepositoryConnector host;

    /**
     * The wrapped repository folder; almost every operation delegates to it.
     */
    private final CCFolder folder;

    /**
     * Text answer built by processForm and consumed by the next sendContent, which then resets it
     * to null; while it is null, sendContent renders the folder listing instead.
     */
    private String pendingOutput;

    /**
     * Export formats offered as icon links next to each report in the HTML listing, in insertion
     * order html, pdf, java; only the keys are read, and each key doubles as the CSS class of its
     * link (a.html, a.pdf, a.java).
     */
    private static final LinkedHashMap<String, String> exportFormats = new LinkedHashMap<>();
    static {
        exportFormats.put("html", null);
        exportFormats.put("pdf", null);
        exportFormats.put("java", null);
    }

    /**
     * Create a new instance.
     * 
     * @param folder the actual folder that is represented
     * @param host the host that gave us this folder
     */
    public RepositoryFolderResource( CCFolder folder, RepositoryConnector host ){
        // The base class receives the folder's location and the connector.
        super(folder.getLocation(), host);
        this.folder = folder;
        this.host = host;
    }

    @Override
    public CollectionResource createCollection( String name ){
        // An invalid name or an existing folder with the same name returns null instead of
        // throwing, and no folder is created.
        if( !isValidName(name, false) ) {
            return null;
        }
        if( folder.getFolder(name) != null ) {
            return null;
        }
        // The new folder is wrapped with the same connector so that it can create further children
        // itself.
        CCFolder createFolder = folder.createFolder(name);
        return new RepositoryFolderResource(createFolder, host);
    }

    @Override
    public Resource child( String name ){
        // Resources are looked up before folders, so a name that matches both resolves to the
        // report; a permission error on the resource lookup is swallowed so that a folder of that
        // name can still be returned.
        try {
            CCResource res = folder.getResource(name);
            if( res != null ) {
                return new ReportResource(res, host);
            }
        }
        catch( PermissionDeniedException ex ) {
            // fall through and look for a folder
        }

        try {
            CCFolder child = folder.getFolder(name);
            if( child != null ) {
                return new RepositoryFolderResource(child, host);
            }
            return null;
        }
        catch( PermissionDeniedException ex ) {
            return null;
        }
    }

    @Override
    public List<? extends Resource> getChildren(){
        ArrayList<Resource> result = new ArrayList<>();

        // Both lists are sorted with their comparators before wrapping, so the listing order is
        // stable between requests.
        List<CCResource> reports = folder.getResources();
        List<CCFolder> folders = folder.getFolders();
        Collections.sort(reports, CCResource.COMPARATOR);
        Collections.sort(folders, CCFolder.COMPARATOR);

        // Subfolders are added before reports, so callers such as sendContent show folders first.
        if( folders != null ) {
            Iterator<CCFolder> i = folders.iterator();
            while( i.hasNext() )
                result.add(new RepositoryFolderResource(i.next(), host));
        }
        if( reports != null ) {
            Iterator<CCResource> i = reports.iterator();
            while( i.hasNext() )
                result.add(new ReportResource(i.next(), host));
        }

        return result;
    }

    @Override
    public boolean authorise( Request request, Request.Method method, Auth auth ){
        // The diagnostic trace is built only when paranoid logging is on, which avoids the string
        // concatenation otherwise.
        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid("FOLDER: " + request.getAbsolutePath() + " > authorise: \t\tMethod > " + method);
        }
        try {

            // Try to extract the accepted character set from the request.
            // Or use UTF-8 as default.
            String charset = null;
            // Only the first entry of Accept-Charset is used; for example "ISO-8859-1,utf-8;q=0.7"
            // gives "ISO-8859-1". If the header occurs more than once, the last occurrence wins.
            for( Map.Entry<String, String> ent : request.getHeaders().entrySet() ) {
                if( "Accept-Charset".equalsIgnoreCase(ent.getKey()) ) {
                    charset = ent.getValue();
                    int pos = charset.indexOf(',');
                    if( pos != -1 ) {
                        charset = charset.substring(0, pos);
                    }
                }
            }
            if( charset == null ) {
                charset = "UTF-8"; // default charset
            }

            // Decode URL and replace % with the actual unicode string
            String reqPath = request.getAbsolutePath();
            try {
                // Percent escapes are decoded with the client's charset; when the JVM does not
                // support that charset, ParseUtil.decode is used instead.
                reqPath = URLDecoder.decode(reqPath, charset);
            }
            catch( UnsupportedEncodingException e ) {
                reqPath = ParseUtil.decode(reqPath);
            }

            switch( method ) {
                // PUT validates the target file name, including its extension, and then asks
                // RepositoryUtils for the permission mask 6 on that name in this folder. An
                // invalid name throws IllegalArgumentException, which is not caught below.
                case PUT:

                    String fileName = RepositoryUtils.getFileName(reqPath);
                    if( !isValidName(fileName, true) ) {
                        throw new IllegalArgumentException("illegal filename");
                    }
                    return RepositoryUtils.hasPermission(folder, fileName, 6, false);
                // MOVE takes the source from the undecoded request path and decodes only the
                // Destination header; both are reduced by toRelativePath to their parent-folder
                // paths before they are compared.
                case MOVE:
                    String relSourcePath = request.getAbsolutePath();
                    String sourceName = RepositoryUtils.getFileName(relSourcePath);
                    String relativeDestPath = request.getDestinationHeader();
                    try {
                        relativeDestPath = URLDecoder.decode(relativeDestPath, charset);
                    }
                    catch( UnsupportedEncodingException e ) {
                        relativeDestPath = ParseUtil.decode(relativeDestPath);
                    }

                    String destinationName = RepositoryUtils.getFileName(relativeDestPath);

                    relativeDestPath = toRelativePath(relativeDestPath);

                    if( BaseUtils.isParanoid() ) {
                        BaseUtils.paranoid("\tFolder:  " + toRelativePath(relSourcePath) + "  TO relativeDestPath: " + relativeDestPath);
                    }
                    // Equal parent paths (ignoring case) mean a rename inside the same folder,
                    // which is refused by an exception when the target folder already holds a
                    // folder of the destination name; any other move is allowed and falls through
                    // to the final return true.
                    if( relativeDestPath.equalsIgnoreCase(toRelativePath(relSourcePath)) ) {
                        if( BaseUtils.isParanoid() ) {
                            BaseUtils.paranoid("\tFolder rename sourceName :  " + sourceName + "  TO destinationName: " + destinationName);
                        }
                        if( host.getFolder(relativeDestPath).getFolder(destinationName) != null ) {
                            throw new IllegalArgumentException("folder mit diesem Namen schon vorhanden");
                        }
                    }
                    break;
                case DELETE:
                    // DELETE is allowed for an AbstractFolder with no resources, or when the
                    // folder grants every resource it collected; any other folder type is refused.
                    if( folder instanceof AbstractFolder ) {
                        AbstractFolder af = (AbstractFolder)folder;
                        List<CCResource> resources = af.getAllResources(0, true);
                        if( resources.size() == 0 ) {
                            // empty folder can always be deleted
                            return true;
                        }
                        return af.isAllFolderResourcesAllowed(resources);
                    }
                    return false;
                // PROPFIND and every other method are allowed without a check.
                case PROPFIND:
                    return true;
                default:
                    return true;
            }

            return true;

        }
        catch( PermissionDeniedException pde ) {
            pde.printStackTrace();
        }

        return false;
    }

    @Override
    public Long getContentLength(){
        // rendered into html when GET is called
        return null;
    }

    @Override
    public String getContentType( String accepts ){
        // Always HTML in UTF-8, whatever the client accepts; sendContent writes with the same
        // charset.
        return "text/html; charset=utf-8";
    }

    @Override
    public String getName(){
        return folder.getName();
    }

    @Override
    public Resource createNew( String newName, final InputStream inStream, Long length, String contentType ) throws IOException{
        // The name must pass validation, including the extension filter; otherwise null is
        // returned and nothing is stored.
        if( isValidName(newName, true) ) {
            // Names starting with ".~" are temporary files. The original name is the rest after
            // ".~" and after the first further '~': ".~lock~q1.rpt" becomes "lock~q1.rpt" and then
            // "q1.rpt", while ".~q1.rpt" becomes "q1.rpt". The temporary file is stored only while
            // that original exists.
            if( newName.startsWith(".~") ) {
                // take care of special move/rename temp files, starting with ".~".
                // the temp file is only written if the original resource still exists
                String originalResourcName = newName.substring(2);
                int idx = originalResourcName.indexOf('~');
                if( idx >= 0 ) {
                    originalResourcName = originalResourcName.substring(idx + 1);
                }
                if( BaseUtils.isParanoid() ) {
                    BaseUtils.paranoid("CCRepository: Creating temp file for resource: " + originalResourcName);
                }

                CCResource res = folder.getResource(originalResourcName);
                if( res == null || !res.exists() ) {
                    // no there is no maching original... then lets do nothing.
                    if( BaseUtils.isParanoid() ) {
                        BaseUtils.paranoid("CCRepository: Original resource could not be found.");
                    }
                    return null;
                }
            }
        }
        else {
            if( BaseUtils.isParanoid() ) {
                BaseUtils.paranoid("CCRepository: not a valid file name: " + newName);
            }
            return null;
        }

        // An existing resource of the same name is overwritten instead of being duplicated.
        CCResource resource = folder.getResource(newName);
        if( resource == null ) {
            resource = folder.createResource(newName);
        }

        // setData consumes the request stream; an IOException from it propagates to the caller,
        // and in that case the cache is not purged.
        resource.setData(inStream);
        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid("CCRepository: Content of new resource " + newName + " saved.");
        }
        // remove cached reports of the changed resource
        try {
            Cache c = Cache.getCache();
            if( c != null ) {
                ReportCacheKey[] repKeys = c.getReports();
                if( repKeys != null ) {
                    for( ReportCacheKey rep : repKeys ) {
                        final String report = rep.getReport();
                        final String relativePath = resource.getRelativePath();
                        // A resource without a relative path cannot match any cache key, so the
                        // comparison is skipped.
                        if( relativePath != null ) { 
                            if( ("repo:" + relativePath).equalsIgnoreCase(report) ) {
                                c.delete(rep);
                            }
                        }
                    }
                }
            }
        }
        catch( ReportException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug(e);
            }
        }
        // The stored resource is returned wrapped with the same connector.
        return new ReportResource(resource, host);
    }

    @Override
    public void copyTo( CollectionResource toCollection, String name ){
        CCFolder f = null;
        // Only repository folders are valid targets. A folder named name is created under the
        // target first, and then this folder's content is copied into it; any other target throws
        // before anything is created.
        if( toCollection instanceof RepositoryFolderResource ) {
            RepositoryFolderResource newFolder = (RepositoryFolderResource)toCollection;
            f = newFolder.getCCFolder().createFolder(name);
        }
        else {
            throw new java.lang.IllegalArgumentException("destination is not a folder resource");
        }
        folder.copyFolderContent(f);
    }

    @Override
    public void delete(){
        // The whole folder is removed through the repository; authorise has already checked DELETE
        // permission for its resources.
        folder.delete(true);
    }

    @Override
    public Long getMaxAgeSeconds( Auth auth ){
        // Null sets no max-age for this resource.
        return null;
    }

    @Override
    public void sendContent( OutputStream out, Range range, Map<String, String> params, String contentType ) throws IOException{

        // A pending form answer takes precedence over the listing; it is cleared before it is
        // written, so it is sent at most once even if the write fails.
        if( pendingOutput != null ) {
            byte[] data = pendingOutput.getBytes("UTF-8"); //$NON-NLS-1$
            pendingOutput = null;
            out.write(data);
            out.flush();
            return;
        }

        // Here we render the contents of the folder into a html page.
        // (call getChildren)

        final URI root = host.getRepository().getRoot().getLocation();
        final URI loc = folder.getLocation();
        // hostPath is the URL of this folder: its location with the repository root prefix removed
        // and any leading slash dropped, appended to the context path. For example, root
        // "file:/repo/", location "file:/repo/sales/" and context "/dav" give "/dav/sales/"; for
        // the root folder itself, hostPath equals ctxPath.
        String ctxPath = ((RepositoryResourceFactory)host.getResourceFactory()).getContextPath();
        if( !ctxPath.endsWith("/") ) {
            ctxPath += "/";
        }
        String p = loc.toString().replace(root.toString(), "");
        if( p.startsWith("/") ) {
            p = p.substring(1);
        }
        String hostPath = ctxPath + p;

        // UTF-8 matches the charset announced in getContentType and in the meta tag.
        OutputStreamWriter wr = new OutputStreamWriter(out, "UTF-8");
        wr.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
        wr.append("<html>");

        // html head part

        wr.append("<head>");
        wr.append("<title>Repository</title>");
        wr.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></meta>");

        wr.append("<style>");

        wr.append("body { background: #ffffff; font-family: Sans, Arial, Verdana, Helvetia;} ");
        wr.append(".wrapper { width:1000px; margin:auto; background: #eeeeee; } ");
        wr.append("table { margin:20px; width:960px; border-collapse:collapse;} ");
        wr.append("tr.lighter { background: #fafafa; } ");
        wr.append("tr.darker { background: #e4e4e4; } ");
        wr.append("h1 { padding: 20px; padding-bottom: 0px; } ");
        wr.append("a { color: #0000AA; text-decoration:none; } ");
        wr.append("a.folder { color: #0000AA; text-decoration:none; font-weight:bolder; } ");
        wr.append("a:hover { color: #5050FF; text-decoration:none; } ");
        wr.append("td, th { padding: 2px 5px;} ");
        // Icons are inlined as base64 data URIs, so the page needs no further requests to the
        // server for images.
        wr.append("div.folder { display:inline; position:relative; float:left; width:16px; height:16px; padding:0px; margin-right:10px; "
            + "background-image:url(data:image/png;base64," + loadImageAsBase64("folder_close_16.png") + ");} ");
        wr.append("div.folderopen { display:inline; position:relative; float:left; width:16px; height:16px; padding:0px; margin-right:10px; "
            + "background-image:url(data:image/png;base64," + loadImageAsBase64("folder_open_16.png") + ");} ");
        wr.append("div.folderhome { display:inline; position:relative; float:left; width:16px; height:16px; padding:0px; margin-right:10px; "
            + "background-image:url(data:image/gif;base64," + loadImageAsBase64("home_16.gif") + ");} ");
        wr.append("div.folderallusers { display:inline; position:relative; float:left; width:16px; height:16px; padding:0px; margin-right:10px; "
            + "background-image:url(data:image/png;base64," + loadImageAsBase64("allusers_16.png") + ");} ");
        wr.append("div.file { display:inline; position:relative; float:left; width:16px; height:16px; padding:0px; margin-right:10px; "
            + "background-image:url(data:image/png;base64," + loadImageAsBase64("cc_doc_16.png") + ");} ");
        // These three classes correspond to the keys of exportFormats, which become the class
        // attribute of each export link.
        wr.append("a.java { float:right; width:16px; height:16px; margin:3px; "
            + "background-image:url(data:image/png;base64," + loadImageAsBase64("java.png") + ");} ");
        wr.append("a.pdf { float:right; width:16px; height:16px; margin:3px; "
            + "background-image:url(data:image/png;base64," + loadImageAsBase64("pdf.png") + ");} ");
        wr.append("a.html { float:right; width:16px; height:16px; margin:3px; "
            + "background-image:url(data:image/png;base64," + loadImageAsBase64("html.png") + ");} ");

        wr.append("</style>");

        wr.append("</head>");

        // html body part

        wr.append("<body>");
        wr.append("<div class=\"wrapper\">");
        // The heading uses the displayname property, so special folders show their localized
        // label; it is HTML-escaped because folder names are arbitrary text.
        wr.append("<h1>").append(escapeHtml(getProperty("displayname").getFormattedValue())).append("</h1>");
        wr.append("<table>");

        wr.append("<tr>");
        wr.append("<th align=\"left\">").append(Messages.getMsg("listing.name")).append("</th>");
        wr.append("<th align=\"right\">").append(Messages.getMsg("listing.viewas")).append("</th>");
        wr.append("<th align=\"right\">").append(Messages.getMsg("listing.size")).append("</th>");
        wr.append("<th align=\"right\">").append(Messages.getMsg("listing.lastmodified")).append("</th>");
        wr.append("</tr>");

        // count drives the row striping: the ".." row uses 0 and gets "darker", and the first
        // child (count 1) gets "lighter", so the colours alternate from there.
        int count = 0;
        // The parent link is omitted at the top level, where hostPath equals ctxPath.
        if( !ctxPath.equals(hostPath) ) {
            wr.append("<tr class=\"");
            wr.append(count % 2 == 0 ? "darker" : "lighter").append("\">");

            wr.append("<td>");
            wr.append("<div class=\"folderopen\"></div>");
            // The link appends ".." to hostPath, so it points to the parent of this folder's URL.
            wr.append("<a class=\"folder\" href=\"").append(hostPath).append("..").append("\">").append("..").append("</a>");
            wr.append("</td>");

            wr.append("<td align=\"right\" width=\"70\">").append("<br>").append("</td>");
            wr.append("<td align=\"right\" width=\"100\">").append("<br>").append("</td>");
            wr.append("<td align=\"right\" width=\"200\">").append("<br>").append("</td>");
            wr.append("</tr>");
        }

        // getChildren supplies folders first, then reports, each group sorted.
        List<? extends Resource> resources = getChildren();
        for( Resource r : resources ) {
            count++;
            wr.append("<tr class=\"");
            wr.append(count % 2 == 0 ? "darker" : "lighter").append("\">");

            String name2 = r.getName();
            // The href uses the path-encoded name, while the visible link text uses the
            // HTML-escaped raw name.
            name2 = ParseUtil.encodePath(name2);

            if( r instanceof ReportResource ) {

                wr.append("<td>");
                wr.append("<div class=\"file\"></div>");

                ReportResource resource = (ReportResource)r;

                // A null length leaves the size cell empty further down.
                Long contentLength = resource.getContentLength();

                wr.append("<a href=\"").append(hostPath + name2).append("\">").append(escapeHtml(r.getName())).append("</a>");
                wr.append("</td>");

                wr.append("<td align=\"right\" width=\"70\">");
                CCResource ccres = resource.getCCResource();
                if( ccres != null ) {
                    CCFolder parent = ccres.getParent();
                    // Export links appear only when bit 1 of the parent's permission for this
                    // report is set. Each format produces ctxPath +
                    // "../?init=<format>&report=repo:<encoded path>"; for example, with ctxPath
                    // "/dav/", format pdf and path "/sales/q1.rpt", the link is
                    // "/dav/../?init=pdf&report=repo:/sales/q1.rpt", opened in a new window.
                    if( parent != null && (parent.getPermission(ccres.getName()) & 1) == 1 ) {
                        for( String format : exportFormats.keySet() ) {
                            String relativePath = ccres.getRelativePath();
                            relativePath = ParseUtil.encodePath(relativePath);
                            String ref = ctxPath + "../?init=" + format + "&report=repo:" + relativePath;
                            wr.append("<a href=\"").append(ref).append("\"").append(" class=\"" + format + "\"").append(" target=\"_blank\">")
                                    .append("</a>");
                        }
                    }
                }
                wr.append("<br>");
                wr.append("</td>");

                // Size and date are formatted with the server's default locale, not the client's.
                wr.append("<td align=\"right\" width=\"100\">")
                        .append(contentLength == null ? "" : new FileSizeObject(contentLength, Locale.getDefault()).toString())
                        .append("</td>");

                Date dt = r.getModifiedDate();
                wr.append("<td align=\"right\" width=\"200\">").append(dt == null ? "" : new DateObject(dt, Locale.getDefault()).toString())
                        .append("</td>");
            }
            else {

                // Folder rows merge the name and "view as" cells, so only two more cells follow,
                // keeping four columns per row.
                wr.append("<td colspan=\"2\">");

                String rname = r.getName();
                if( r instanceof RepositoryFolderResource ) {
                    RepositoryFolderResource repres;
                    repres = (RepositoryFolderResource)r;

                    // The icon is chosen in priority order: virtual home folder, then the
                    // all-users folder, then a plain folder.
                    if( isVirtualHomeFolder(repres.getCCFolder()) ) {
                        wr.append("<div class=\"folderhome\"></div>");
                    }
                    else if( isAllUsersFolder(repres.getCCFolder()) ) {
                        wr.append("<div class=\"folderallusers\"></div>");
                    }
                    else {
                        wr.append("<div class=\"folder\"></div>");
                    }
                    // The link text for folders is the displayname property (localized for special
                    // folders), while the href still uses the real name.
                    rname = ((RepositoryFolderResource)r).getProperty("displayname").getFormattedValue();
                }
                else {
                    wr.append("<div class=\"folder\"></div>");
                }

                wr.append("<a class=\"folder\" href=\"").append(hostPath + name2).append("\">").append(escapeHtml(rname)).append("</a>");
                wr.append("</td>");

                wr.append("<td align=\"right\" width=\"100\">").append("<br>").append("</td>");
                wr.append("<td align=\"right\" width=\"200\">").append("<br>").append("</td>");

            }

            wr.append("</tr>");
        }

        wr.append("</table>");
        wr.append("</div>");
        wr.append("</body>");
        wr.append("</html>");

        // The writer is flushed but not closed, so the output stream stays open for its owner.
        wr.flush();
    }

    /**
     * Escapes the characters with a special meaning in HTML.
     * 
     * @param text the text, may be null
     * @return the escaped text or null
     */
    private static String escapeHtml( String text ){
        // Null passes through unchanged, which lets callers escape values that may be missing.
        if( text == null ) {
            return null;
        }
        // '&' is replaced first, so the ampersands inside the entities produced by the later
        // replacements are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Reads an image from the jar and return as base64 encoded string.
     * 
     * @param name for the image.
     * @return the base64 encoded string.
     */
    private String loadImageAsBase64( String name ){
        // The image is loaded from the classpath under the repository images directory and encoded
        // with Base64.encodeBytes option 8. The result is null when the image is missing or when
        // any Throwable occurs, which is logged only in debug mode.
        InputStream is = null;
        ByteArrayOutputStream bo = null;
        String res = null;
        try {
            is = getClass().getResourceAsStream("/com/inet/report/repository/images/" + name);
            if( is != null ) {
                bo = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int cnt;
                // Reads in 4096-byte chunks until read returns 0 or -1.
                while( (cnt = is.read(buffer)) > 0 ) {
                    bo.write(buffer, 0, cnt);
                }
                bo.flush();
                res = Base64.encodeBytes(bo.toByteArray(), 8);
            }
        }
        catch( Throwable e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug(e);
            }
        }
        finally {
            // Both streams are closed in finally whatever the outcome, and close errors are
            // ignored.
            if( bo != null ) {
                try {
                    bo.close();
                }
                catch( IOException e ) { /* ignore error */}
            }
            if( is != null ) {
                try {
                    is.close();
                }
                catch( IOException e ) { /* ignore error */}
            }
        }
        return res;
    }

    @Override
    public void moveTo( CollectionResource rDest, String name ){
        // The name is validated without the extension filter, because folders have no file
        // extension.
        if( !isValidName(name, false) ) {
            throw new java.lang.IllegalArgumentException("illegal filename");
        }
        boolean needRename = false;
        // A name that differs from the current one (ignoring case) is applied by renaming in place
        // before the move, and a failed rename ends the call silently. A pure case change such as
        // "Sales" to "sales" does not rename.
        if( !folder.getName().equalsIgnoreCase(name) ) {
            if( isValidName(name, false) ) {
                if( !folder.rename(name) ) {
                    return;
                }
                needRename = true;
            }
        }
        Repository rep = host.getRepository();
        // The destination must be a repository folder; any other collection fails this cast with
        // ClassCastException.
        CCFolder rrdest = ((RepositoryFolderResource)rDest).folder;
        // After a successful move, the moved folder is found in the destination by its current
        // name and renamed once more to the requested name; a failed move leaves the earlier
        // rename in place.
        if( rep.move(folder, rrdest) ) {
            if( needRename ) {
                CCFolder ff = rrdest.getFolder(folder.getName());
                ff.rename(name);
            }
        }
    }

    /**
     * As getModifiedDate returns the time of the call, the creation date is also the time of the
     * call.
     */
    @Override
    public Date getCreateDate(){
        // the creation time is taken from the modification time
        return getModifiedDate();
    }

    /**
     * A new Date is created on each call, so clients see the folder as modified at the moment of
     * every request.
     */
    @Override
    public Date getModifiedDate(){
        return new Date();
    }

    /**
     * Cuts the path at the first occurrence of the name that RepositoryUtils.getFileName returns
     * (only when it is found after index 0) and then returns everything after the first
     * "repository/"; for example, a cut path "/dav/repository/sales/" gives "sales/".
     */
    private String toRelativePath( String path ){
        String fn = RepositoryUtils.getFileName(path);
        if( fn.trim().length() > 0 ) {
            int pos = path.indexOf(fn);
            if( pos > 0 ) {
                path = path.substring(0, pos);
            }
        }
        return path.substring(path.indexOf("repository") + "repository".length() + 1);
    }

    /**
     * Return the internal folder object of this folder.
     * 
     * @return the internal folder
     */
    public CCFolder getCCFolder(){
        return folder;
    }

    @Override
    public LockToken createAndLock( String name, LockTimeout timeout, LockInfo lockInfo ){
        if( !isValidName(name, true) ) {
            return null;
        }

        CCResource ccres = folder.getResource(name);
        if( ccres == null ) {
            ccres = folder.createResource(name);
        }
        try {
            ccres.setData(new ByteArrayInputStream(new byte[0]));
        }
        catch( IOException ex ) {}

        super.lock(timeout, lockInfo);
        return super.getCurrentLock();
    }

    /**
     * Checks whether the given name may be used in the repository.
     * 
     * @param name the name to check
     * @param checkExtension true, if the name must also pass the extended resource file filter
     * @return true, if the name is valid
     */
    protected static boolean isValidName( String name, boolean checkExtension ){
        // Names starting with a dot are rejected except those starting with "._" or ".~", so
        // ".hidden" fails while "._meta" and ".~lock~a.rpt" pass this test. A null name throws
        // NullPointerException.
        if( name.startsWith(".") && !name.startsWith("._") && !name.startsWith(".~") ) {
            return false;
        }
        // '%', '&' and '?' are refused, because they would break the URLs and the query strings
        // built in sendContent.
        if( name.indexOf('%') != -1 || name.indexOf('&') != -1 || name.indexOf('?') != -1 ) {
            return false;
        }
        // With checkExtension, the name must also be accepted by the resource file filter, which
        // is applied to a File built from the bare name.
        if( checkExtension && !AbstractResource.EXTENDED_RESOURCE_FILE_FILTER.accept(new File(name)) ) {
            return false;
        }
        return true;
    }

    @Override
    public String getNameSpaceURI(){
        // Namespace under which the custom properties below are published.
        return "CCRepository";
    }

    @Override
    public CustomProperty getProperty( String name ){
        // "rights" adds 2 when the folder is writable and 4 when it is readable, so a readable and
        // writable folder reports 6 and one with neither reports 0.
        if( "rights".equals(name) ) {
            int rightsSingleInput = 0;
            if( folder.isWritable() ) {
                rightsSingleInput += 2;
            }
            if( folder.isReadable() ) {
                rightsSingleInput += 4;
            }
            return new ReportResource.PropertyValue(rightsSingleInput, true);
        }
        // "displayname" replaces the real name with a localized label for the virtual home folder
        // and for the all-users folder.
        if( "displayname".equals(name) ) {
            String displayname = folder.getName();
            if( isVirtualHomeFolder(folder) ) {
                displayname = Messages.getMsg("listing.myreports");
            }
            else if( isAllUsersFolder(folder) ) {
                displayname = Messages.getMsg("listing.allusers");
            }
            return new ReportResource.PropertyValue(displayname, false);
        }
        else if( "foldertype".equals(name) ) {
            String foldertype = null;
            if( isVirtualHomeFolder(folder) ) {
                foldertype = "virtual";
            }
            else if( isAllUsersFolder(folder) ) {
                foldertype = "allusers";
            }
            return new ReportResource.PropertyValue(foldertype, true);
        }

        // Any other property name is reported as absent.
        return null;
    }

    private boolean isVirtualHomeFolder( CCFolder computedFolder ){
        // A virtual home folder is a VirtualFolder whose parent is the root, that is, a parent
        // that has no parent of its own.
        return computedFolder instanceof VirtualFolder && computedFolder.getParent() != null && computedFolder.getParent().getParent() == null;
    }

    private boolean isAllUsersFolder( CCFolder computedFolder ){
        // The all-users folder exists only while the permission info reports virtual home folders
        // as active, and it is matched by the relative path "/users/" ignoring case.
        FolderPermissions fp = computedFolder.getFolderPermissions();
        if( fp != null && new VirtualHomeInfo(fp.getPermissionsInfo()).isActive() ) {
            return computedFolder.getRelativePath().toLowerCase().equals("/users/");
        }
        return false;
    }

    private String unescapeQuery( String singleLocation ){
        // Removes the backslash before any Lucene special character, for example "/Home/a\*"
        // becomes "/Home/a*"; an escaped space is not in the list and stays escaped.
        String pattern = "\\\\([\\+\\-!\\(\\):^*\\[\\]\"{}~?|&])";
        return singleLocation.replaceAll(pattern, "$1");
    }

    @Override
    public String processForm( Map<String, String> parameters, Map<String, FileItem> files ){
        // Only the repository root answers form posts; other folders return null without touching
        // pendingOutput.
        if( folder.getParent() != null ) {
            return null;
        }
        Repository repository = host.getRepository();
        if( parameters.containsKey("search") ) {
            try {
                // The search parameter is Base64-decoded, turned into a String with the platform
                // charset, and then URL-decoded as UTF-8.
                String search = URLDecoder.decode(new String(Base64.decode(parameters.get("search"))), "UTF8");
                // check if we have a homefolder to filter
                FolderPermissions fp = folder.getFolderPermissions();
                // With virtual homes active, the location filter is taken from after "AND
                // (location:(" up to one character before the last ')'. For example, "x AND
                // (location:(/Home/a*))" yields "/Home/a*".
                if( fp != null && new VirtualHomeInfo(fp.getPermissionsInfo()).isActive() ) {
                    String location = "AND (location:(";
                    int start = search.indexOf(location);
                    if( start != -1 ) {
                        int last = search.lastIndexOf(")");
                        String singleLocation = search.substring(start + location.length(), last - 1);
                        String unescapedQueryString = unescapeQuery(singleLocation);
                        // processForm continues only for a folder without a parent, so this loop
                        // does not run and repoRoot stays this folder.
                        CCFolder repoRoot = folder;
                        while( folder.getParent() != null ) {
                            repoRoot = folder.getParent();
                        }
                        String homeFolder = HomeFolderUtils.getHomeFolderName(repoRoot);
                        // A location that starts with "/<home folder name>/" is rewritten to the
                        // wrapped folder's relative path plus the remainder; for example,
                        // "/Home/a*" with a wrapped path "/users/u1/" becomes "/users/u1/a*". The
                        // result is escaped for Lucene, spaces are escaped by hand, and "\*" is
                        // turned back into "*" so wildcards still work.
                        if( homeFolder != null && unescapedQueryString.toLowerCase().startsWith("/" + homeFolder.toLowerCase() + "/") ) {
                            CCFolder homeFolderElement = repoRoot.getFolder(homeFolder);
                            if( homeFolderElement instanceof VirtualFolder ) {
                                VirtualFolder virtualFolder = (VirtualFolder)homeFolderElement;
                                CCFolder parentRepoFolder = virtualFolder.getWrappedFolder();
                                String repoHome = parentRepoFolder.getRelativePath();
                                int sep = unescapedQueryString.indexOf('/', 1);
                                String virtualHome = unescapedQueryString.substring(sep + 1);
                                search = search.replace(singleLocation,
                                    QueryParser.escape(repoHome + virtualHome).replace(" ", "\\ ").replace("\\*", "*")); // spaces not escaped by lucene
                            }
                        }
                    }
                }
                // Matches are returned as their relative paths, one per line.
                List<CCResource> res = repository.search(search);

                StringBuffer buf = new StringBuffer();
                Iterator<CCResource> it = res.iterator();
                while( it.hasNext() ) {
                    CCResource found = it.next();
                    String rel = found.getRelativePath();
                    if( buf.length() > 0 ) {
                        buf.append("\n");
                    }
                    buf.append(rel);
                }
                pendingOutput = buf.toString();
            }
            catch( Exception ex ) {
                // Any failure is logged and leaves pendingOutput as it was.
                BaseUtils.error(ex);
            }
        }

        // Each recognized parameter overwrites pendingOutput, so when several are sent the last
        // one in the order search, tags, listdatasources, getdatasource, listfonts, serverversion
        // wins.
        if( parameters.containsKey("tags") ) {
            // Registered tags are returned one per line.
            Set<String> tags = repository.getRegisteredTags();
            StringBuffer buf = new StringBuffer();
            Iterator<String> it = tags.iterator();
            while( it.hasNext() ) {
                String tag = it.next();
                if( buf.length() > 0 ) {
                    buf.append("\n");
                }
                buf.append(tag);
            }
            pendingOutput = buf.toString();
        }
        if( parameters.containsKey("listdatasources") ) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The data source list is written into a memory buffer and stored as UTF-8 text.
            DataSourceConfigurationManager.getInstance().writeDataSourceList(os);
            try {
                pendingOutput = os.toString("UTF8");
            }
            catch( UnsupportedEncodingException e ) {
                BaseUtils.printStackTrace(e);
            }
        }
        if( parameters.containsKey("getdatasource") ) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The parameter value is passed on as the name of the data source to write.
            DataSourceConfigurationManager.getInstance().writeDataSource(os, parameters.get("getdatasource"));
            try {
                pendingOutput = os.toString("UTF8");
            }
            catch( UnsupportedEncodingException e ) {
                BaseUtils.printStackTrace(e);
            }
        }
        if( parameters.containsKey("listfonts") ) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The font list is written into a memory buffer and stored as UTF-8 text.
            FontProvider.getInstance().writeFontListToOutputStream(os);
            try {
                pendingOutput = os.toString("UTF8");
            }
            catch( UnsupportedEncodingException e ) {
                BaseUtils.printStackTrace(e);
            }
        }
        if( parameters.containsKey("serverversion") ) {
            // A fixed numeric version is returned as plain text.
            pendingOutput = String.valueOf(13);
        }

        // Null is always returned; the answer reaches the client only through the pendingOutput
        // branch of sendContent.
        return null;
    }
}
