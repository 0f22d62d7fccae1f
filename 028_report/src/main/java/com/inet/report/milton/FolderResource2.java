/*
 * Exposes one repository folder over WebDAV through the com.bradmcevoy.http interfaces. It looks
 * up and lists children as new folder or file wrappers, creates, copies, moves, deletes and locks
 * entries, and checks permissions per HTTP method before a request runs. A content request on the
 * folder renders an HTML listing of its children, with viewer links for report files and icons
 * inlined as base64 data URIs. On the root folder, a form post can ask for search results, tags,
 * datasources, fonts or the server version. The answer is kept as text in an instance field, and
 * the next sendContent call on the same instance writes that text instead of the listing and
 * clears it.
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
import com.inet.classloader.LoaderUtils;
import com.inet.font.FontFamily;
import com.inet.font.FontProvider;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.objects.DateObject;
import com.inet.lib.objects.FileSizeObject;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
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
import com.inet.report.repository.virtual.VirtualFolder;
import com.inet.search.command.TextSearchCommandBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WebDAV collection wrapper around a single CCFolder. Every lookup of a child builds a fresh
 * wrapper, so state held on one instance (the pending form answer) is not visible through another
 * instance for the same folder.
 */
public class FolderResource2 extends BaseFolderResource
        implements CustomPropertyResource, FolderResource, LockingCollectionResource, PostableResource {

    /**
     * Repository context handed unchanged to every child wrapper; it also supplies folder lookups
     * by path, the repository root and the server base path.
     */
    private RepositoryContext context;

    /**
     * The wrapped repository folder; every operation on this resource delegates to it.
     */
    private final CCFolder folder;

    /**
     * Text answer produced by processForm and written once by sendContent, which then resets it to
     * null; while it is null, sendContent renders the HTML listing instead.
     */
    private String pendingContent;
    
    /**
     * Viewer ids for the extra links shown next to report files; each key becomes both the init
     * query value and the CSS class of the link icon. Only the keys are read here, and the
     * LinkedHashMap keeps them in insertion order, so links are written as html, then pdf.
     */
    private static final LinkedHashMap<String, String> EXTENDED_VIEWERS = new LinkedHashMap<>();

    static {
        EXTENDED_VIEWERS.put("html", null);
        EXTENDED_VIEWERS.put("pdf", null);
    }
    
    
    /**
     * Hands the folder location and the context to the base class and keeps both for the
     * operations below.
     */
    public FolderResource2( CCFolder folder, RepositoryContext context ) {
        super(folder.getLocation(), context);
        this.folder = folder;
        this.context = context;
    }
    
    /**
     * Returns null instead of throwing when the name fails the folder-name rules (for example
     * ".hidden", or "a&b") or a subfolder with that name already exists; otherwise the folder is
     * created and returned wrapped.
     */
    public CollectionResource createCollection( String newname ) {
        if (!isValidName(newname, false)) {
            return null;
        }
        if (folder.getFolder(newname) != null) {
            return null;
        }
        CCFolder newFolder = folder.createFolder(newname);
        return new FolderResource2(newFolder, context);
    }

    /**
     * Files take precedence over folders: when a file with the name exists it is returned even if
     * a folder with the same name also exists. An access denial on the file lookup falls through
     * to the folder lookup, while a denial on the folder lookup returns null, which hides the
     * entry.
     */
    public Resource child( String resName ) {
        try {
            CCResource resource = folder.getResource(resName);
            if (resource != null) {
                return new FileResource(resource, context);
            }
        } catch (AccessDeniedException ex) {
            // nothing to do and ignore the resource
        }
        try {
            CCFolder childFolder = folder.getFolder(resName);
            if (childFolder == null) {
                return null;
            }
            return new FolderResource2(childFolder, context);
        } catch (AccessDeniedException ex) {
            return null;
        }
    }

    /**
     * Builds the listing order used by sendContent: all subfolders first, then all files, each
     * group sorted with its own comparator.
     */
    @Override
    public List<? extends Resource> getChildren() {
        ArrayList<Resource> list = new ArrayList<>();
        List<CCResource> resources = folder.getResources();
        List<CCFolder> folders = folder.getFolders();
        Collections.sort(resources, CCResource.COMPARATOR);
        Collections.sort(folders, CCFolder.COMPARATOR);
        if (folders != null) {
            for (CCFolder subFolder : folders) {
                list.add(new FolderResource2(subFolder, context));
            }
        }
        if (resources != null) {
            for (CCResource resource : resources) {
                list.add(new FileResource(resource, context));
            }
        }
        return list;
    }

    /**
     * Starts from allowed; only DELETE, MOVE and PUT run checks, and every other method passes. An
     * AccessDeniedException from any check is logged and turns the result into false. An
     * IllegalArgumentException thrown for MOVE or PUT is not caught here and reaches the caller.
     */
    public boolean authorise( Request req, Request.Method method, Auth arg2 ) {
        boolean authorized = true;
        if (RepositoryServerPlugin.LOGGER.isDebug()) {
            RepositoryServerPlugin.LOGGER.debug("FOLDER: " + req.getAbsolutePath() + " > authorise: \t\tMethod > " + method);
        }
        try {
            // check encoding of request
            String encoding = null;
            // Takes the charset from the Accept-Charset header, matched case-insensitively; if
            // several such headers exist the last one wins. Only the text before the first comma
            // is used, for example "ISO-8859-1,utf-8;q=0.7" yields "ISO-8859-1".
            for (Map.Entry<String, String> entry : req.getHeaders().entrySet()) {
                if ("Accept-Charset".equalsIgnoreCase(entry.getKey())) {
                    encoding = entry.getValue();
                    int pos = encoding.indexOf(',');
                    if (pos != -1) {
                        encoding = encoding.substring(0, pos);
                    }
                }
            }
            // Without an Accept-Charset header the path is decoded as UTF-8.
            if (encoding == null) encoding = "UTF-8";

            String abspath = req.getAbsolutePath();
            try {
                // A charset that URLDecoder rejects does not fail the request; the path is decoded
                // by the library helper instead.
                abspath = URLDecoder.decode(abspath, encoding);
            } catch (UnsupportedEncodingException e) {
                abspath = EncodingFunctions.decodeUrlParameter(abspath);
            }
            switch( method ) {
            case HEAD:
                break;
            case COPY:
                break;
            case DELETE:
                // Deleting is allowed for an AbstractFolder when its resource list is empty or
                // when every listed resource passes isAllFolderResourcesAllowed; folder types
                // other than AbstractFolder are refused.
                if (folder instanceof AbstractFolder) {
                    AbstractFolder nfolder = (AbstractFolder)folder;
                    List list = nfolder.getAllResources(0, true);
                    if (list.size() == 0) {
                        authorized = true;
                    } else {
                        authorized = nfolder.isAllFolderResourcesAllowed(list);
                    }
                } else {
                    authorized = false;
                }
                break;
            case GET:
                break;
            case LOCK:
                break;
            case MKCOL:
                break;
            case MOVE:
                // The source name is taken from the absolute path as received, while the
                // destination header is decoded with the same charset rules used above.
                abspath = req.getAbsolutePath();
                String sourceName = Utils.getNameFromPath(abspath);
                String destPath = req.getDestinationHeader();
                try {
                    destPath = URLDecoder.decode(destPath, encoding);
                } catch (UnsupportedEncodingException e) {
                    destPath = EncodingFunctions.decodeUrlParameter(destPath);
                }
                String relativeDestPath = toRepositoryPath(destPath);
                String destinationName = Utils.getNameFromPath(destPath);
                if (RepositoryServerPlugin.LOGGER.isDebug()) {
                    RepositoryServerPlugin.LOGGER.debug("\tFolder:  " + toRepositoryPath(abspath) + "  TO relativeDestPath: " + relativeDestPath);
                }
                // Compares the parent paths of source and destination ignoring case; when they are
                // equal the move stays in the same parent and only renames. For example
                // "/repository/a/old" to "/repository/a/new" both give "a/", so a rename is
                // assumed and is refused with an IllegalArgumentException if the parent already
                // holds a folder named "new".
                boolean renameonly = relativeDestPath.equalsIgnoreCase(toRepositoryPath(abspath));
                // sourceName and destinationName(abspath, destPath) may differ only in case, that would be a rename by user
                if (renameonly) {
                    if (RepositoryServerPlugin.LOGGER.isDebug()) {
                        RepositoryServerPlugin.LOGGER.debug("\tFolder rename sourceName :  " + sourceName + "  TO destinationName: " + destinationName);
                    }
                    CCFolder parentFolder = context.getFolder(relativeDestPath);
                    CCFolder destFolder = parentFolder.getFolder(destinationName);
                    if (destFolder != null) {
                        throw new IllegalArgumentException("folder mit diesem Namen schon vorhanden");
                    }
                }
                break;
            case OPTIONS:
                break;
            case POST:
                break;
            case PROPFIND:
                // do nothing
                break;
            case PROPPATCH:
                break;
            case PUT:
                // An upload needs a name that passes the file rules, otherwise an
                // IllegalArgumentException is thrown. The permission check result is returned
                // directly, and an AccessDeniedException from it is still caught below and turns
                // into false.
                String fileName = com.inet.report.repository.Utils.getNameFromPath(abspath);
                if (!isValidName(fileName, true)) {
                    throw new IllegalArgumentException("illegal filename");
                }
                return Utils.isPermissionsGranted(folder, fileName, 6, false);
            case UNLOCK:
                break;
            default:
                break;
            }
        } catch (AccessDeniedException ex) {
            // if any permission check failed then access denied
            RepositoryServerPlugin.LOGGER.error(ex);
            authorized = false;
        }
        return authorized;
    }

    /**
     * Returning null leaves the length unknown, because the listing is generated only when content
     * is sent.
     */
    public Long getContentLength() {
        return null; // for us unknown
    }

    /**
     * The type matches the UTF-8 HTML listing that sendContent writes; a pending form answer is
     * plain text but is served with this same type.
     */
    public String getContentType( String arg1 ) {
        String type = "text/html; charset=utf-8";
        return type;
    }

    @Override
    public String getName() {
        return folder.getName();
    }

    /**
     * create a new file resource with given inputStream and name in this folder.
     * <p>
     * The <code>length</code> and <code>contentType</code> are for information only and may be <code>null</code>. The length is the number of content bytes in the
     * stream and may also be smaller than the size of the InputStream. The stream will never contain more content bytes than the value of length if not null
     * 
     * @param newName
     * @param inputStream
     * @param length
     *            - the number of bytes in the content and may be smaller than the size of the InputStream. if not null, the stream will never contain more content
     *            bytes
     * @param contentType
     * @return the new file resource or null if the name is not valid
     * @throws IOException
     */
    public Resource createNew( String newName, InputStream inputStream, Long length, String contentType ) throws IOException {
        // An invalid name makes the method return null instead of throwing, which is how the
        // caller learns the upload was refused.
        if (!isValidName(newName, true)) {
            if (RepositoryServerPlugin.LOGGER.isDebug()) {
                RepositoryServerPlugin.LOGGER.debug("CCRepository: not a valid file name: " + newName);
            }
            return null;
        }
        // Temporary names are accepted only for an existing original. The ".~" prefix is removed
        // and then everything up to and including the first remaining '~', so ".~lock~report.rpt"
        // points to "report.rpt", while ".~report.rpt" points to "report.rpt" directly.
        if (newName.startsWith(".~")) { // this is a temp file
            String actualname = newName.substring(2);
            int index = actualname.indexOf('~');
            if (index >= 0) {
                actualname = actualname.substring(index + 1);
            }
            if (RepositoryServerPlugin.LOGGER.isDebug()) {
                RepositoryServerPlugin.LOGGER.debug("CCRepository: Creating temp file for resource: " + actualname);
            }
            CCResource originalResource = folder.getResource(actualname);
            if (originalResource == null || !originalResource.exists()) {
                if (RepositoryServerPlugin.LOGGER.isDebug()) {
                    RepositoryServerPlugin.LOGGER.debug("CCRepository: Original resource could not be found.");
                }
                return null;
            }
        }
        // An existing resource is reused and its data overwritten; otherwise a new resource is
        // created first, so an upload under an existing name replaces its content.
        CCResource resource = folder.getResource(newName);
        if (resource == null) {
            resource = folder.createResource(newName);
        }
        resource.setData(inputStream);
        if (RepositoryServerPlugin.LOGGER.isDebug()) {
            RepositoryServerPlugin.LOGGER.debug("CCRepository: Content of new resource " + newName + " saved.");
        }
        // remove the cache entries for this file so that all users see the changes
        try {
            // Drops every cached report whose key equals "repo:" plus the resource's relative
            // path, compared case-insensitively, so later renders read the new data. Cache
            // failures are logged at debug level only and do not fail the upload.
            Cache cache = Cache.getCache();
            if (cache != null) {
                ReportCacheKey[] reports = cache.getReports();
                if (reports != null) {
                    for (ReportCacheKey report : reports) {
                        String ccname = report.getReport();
                        String resname = resource.getRelativePath();
                        if ( resname != null ) {
                        	resname = "repo:" + resname;
	                        if (resname.equalsIgnoreCase(ccname)) {
	                            cache.delete(report);
	                        }
                        }
                    }
                }
            }
        } catch (ReportException ex) {
            if (RepositoryServerPlugin.LOGGER.isDebug()) {
                RepositoryServerPlugin.LOGGER.debug(ex);
            }
        }
        return new FileResource(resource, context);
    }

    /**
     * The copy is made as a new subfolder named newName inside the destination, and the content of
     * this folder is then copied into it. A destination that is not a FolderResource2 is rejected
     * with an IllegalArgumentException.
     */
    public void copyTo( CollectionResource destFolder, String newName ) {
        CCFolder destinationFolder = null;
        if (destFolder instanceof FolderResource2) {
            FolderResource2 folderResource = (FolderResource2)destFolder;
            destinationFolder = folderResource.getFolder2();
            destinationFolder = destinationFolder.createFolder(newName);
            folder.copyFolderContent(destinationFolder);
        } else {
            throw new IllegalArgumentException("destination is not a folder resource");
        }
    }

    public void delete() {
        folder.delete(true);
    }

    public Long getMaxAgeSeconds( Auth arg0 ) {
        return null; // for us unknown
    }

    public void sendContent( OutputStream out, Range arg1, Map<String, String> arg2, String arg3 ) throws IOException {
        // A pending form answer is written once as UTF-8 and cleared before writing, so the next
        // request on this instance gets the HTML listing again.
        if (pendingContent != null) {
            byte[] bytes = pendingContent.getBytes("UTF-8");
            pendingContent = null;
            out.write(bytes);
            out.flush();
            return;
        }

        // The link base is the server base path plus this folder's path relative to the repository
        // root. For example, with root path "/repo/", folder path "/repo/a/b/" and base path
        // "/dav", the relative part is "a/b/" and serverPath becomes "/dav/a/b/"; for the root
        // folder serverPath equals ppath.
        URI parentFolder = context.getRepository().getRoot().getLocation();
        URI thisFolder = folder.getLocation();

        String ppath = ((ServerInfo)context.getServerInfo()).getBasePath();
        if (!ppath.endsWith("/")) {
            ppath = ppath + "/";
        }
        String resName = thisFolder.getPath().replace(parentFolder.getPath(), "");
        if (resName.startsWith("/")) {
            resName = resName.substring(1);
        }
        String serverPath = ppath + resName;

        // The writer encodes the page as UTF-8, matching the charset declared in the meta tag and
        // in getContentType.
        OutputStreamWriter os = new OutputStreamWriter(out, "UTF-8");
        //start HTML
        os.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
        os.append("<html>");
        os.append("<head>");
        os.append("<title>Repository</title>");
        os.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></meta>");
        os.append("<style>");
        os.append("body { background: #ffffff; font-family: Sans, Arial, Verdana, Helvetia;} ");
        os.append(".wrapper { width:1000px; margin:auto; background: #eeeeee; } ");
        os.append("table { margin:20px; width:960px; border-collapse:collapse;} ");
        os.append("tr.lighter { background: #fafafa; } ");
        os.append("tr.darker { background: #e4e4e4; } ");
        os.append("h1 { padding: 20px; padding-bottom: 0px; } ");
        os.append("a { color: #0000AA; text-decoration:none; } ");
        os.append("a.folder { color: #0000AA; text-decoration:none; font-weight:bolder; } ");
        os.append("a:hover { color: #5050FF; text-decoration:none; } ");
        os.append("td, th { padding: 2px 5px;} ");

        // make icons to base 64 format
        os.append("div.folder { display:inline; position:relative; float:left; width:16px; height:16px; padding:0px; margin-right:10px; background-image:url(data:image/png;base64," + loadImageBase64("folder_close_16.png") + ");} ");
        os.append("div.folderopen { display:inline; position:relative; float:left; width:16px; height:16px; padding:0px; margin-right:10px; background-image:url(data:image/png;base64," + loadImageBase64("folder_open_16.png") + ");} ");
        os.append("div.folderhome { display:inline; position:relative; float:left; width:16px; height:16px; padding:0px; margin-right:10px; background-image:url(data:image/gif;base64," + loadImageBase64("home_16.gif") + ");} ");
        os.append("div.folderallusers { display:inline; position:relative; float:left; width:16px; height:16px; padding:0px; margin-right:10px; background-image:url(data:image/png;base64," + loadImageBase64("allusers_16.png") + ");} ");
        os.append("div.file { display:inline; position:relative; float:left; width:16px; height:16px; padding:0px; margin-right:10px; background-image:url(data:image/png;base64," + loadImageBase64("cc_doc_16.png") + ");} ");
        os.append("a.pdf { float:right; width:16px; height:16px; margin:3px; background-image:url(data:image/png;base64," + loadImageBase64("pdf.png") + ");} ");
        os.append("a.html { float:right; width:16px; height:16px; margin:3px; background-image:url(data:image/png;base64," + loadImageBase64("html.png") + ");} ");
        os.append("</style>");
        os.append("</head>");
        os.append("<body>");
        os.append("<div class=\"wrapper\">");
        // The heading uses the displayname property, so the home and all-users folders show their
        // localized labels instead of the raw folder name.
        os.append("<h1>").append(escapeHtml(String.valueOf(getProperty("displayname").getFormattedValue()))).append("</h1>");
        // navigation
        os.append("<table>");
        os.append("<tr>");
        os.append("<th align=\"left\">").append(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("listing.name", new Object[0])).append("</th>");
        os.append("<th align=\"right\">").append(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("listing.viewas", new Object[0])).append("</th>");
        os.append("<th align=\"right\">").append(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("listing.size", new Object[0])).append("</th>");
        os.append("<th align=\"right\">").append(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("listing.lastmodified", new Object[0])).append("</th>");
        os.append("</tr>");

        int counter = 0;
        // The ".." row appears only below the root. It is written while the counter is still 0, so
        // it gets the darker style; children increment first, so the first child is lighter and
        // the rows then alternate.
        if (!ppath.equals(serverPath)) {
            // add folder .. only if its not the repository root folder
            os.append("<tr class=\"");
            os.append(counter % 2 == 0 ? "darker" : "lighter").append("\">");
            os.append("<td>");
            os.append("<div class=\"folderopen\"></div>");
            os.append("<a class=\"folder\" href=\"").append(escapeHtml(serverPath)).append("..").append("\">").append("..").append("</a>");
            os.append("</td>");
            os.append("<td align=\"right\" width=\"70\">").append("<br>").append("</td>");
            os.append("<td align=\"right\" width=\"100\">").append("<br>").append("</td>");
            os.append("<td align=\"right\" width=\"200\">").append("<br>").append("</td>");
            os.append("</tr>");
        }

        List<? extends Resource> children = this.getChildren();
        for (Resource res : children) {
            counter++;
            os.append("<tr class=\"");
            os.append(counter % 2 == 0 ? "darker" : "lighter").append("\">");
            String displayname = res.getName();
            // Link targets always use the URL-encoded real name, while the visible text for
            // folders is replaced below by their display name.
            String encodedResPath = EncodingFunctions.encodeUrlPath(res.getName());
            if (res instanceof FileResource) {
                // navigation
                os.append("<td>");
                os.append("<div class=\"file\"></div>");
                FileResource fres = (FileResource)res;
                Long size = fres.getContentLength();
                // Only readable files get a link; unreadable ones are listed as plain escaped
                // text.
                if (((FileResource)res).getResource().isReadable()) {
                    os.append("<a href=\"").append(escapeHtml(serverPath + encodedResPath)).append("\">");
                }
                os.append(escapeHtml(res.getName()));
                if (((FileResource)res).getResource().isReadable()) {
                    os.append("</a>");
                }
                os.append("</td>");

                os.append("<td align=\"right\" width=\"70\">");
                CCResource resource = fres.getResource();
                if (resource != null ) {
                	CCFolder parent = resource.getParent();
                	// Viewer links are added only when the parent's permission value for this name
                	// has bit value 1 set and the extended-resource filter accepts the file name.
                	// For key "html" and relative path "/a/r.rpt" the target is ppath +
                	// "../?init=html&report=" followed by the parameter-encoded "repo:" plus the
                	// path-encoded "/a/r.rpt".
                	if ( parent != null && (parent.getPermission(resource.getName()) & 1) == 1 ) {
	                    if (AbstractResource.EXTENDED_RESOURCE_FILE_FILTER.accept(new File(resource.getName()))) {
	                        Set<String> keys = EXTENDED_VIEWERS.keySet();
	                        Iterator<String> keyIterator = keys.iterator();
	                        while (keyIterator.hasNext()) {
	                            String key = keyIterator.next();
	                            String path = resource.getRelativePath();
	                            path = EncodingFunctions.encodeUrlPath(path);
	                            String fullpath = ppath + "../?init=" + key + "&report=" + EncodingFunctions.encodeUrlParameter("repo:" + path);
	                            os.append("<a href=\"").append(escapeHtml(fullpath)).append("\"").append(" class=\"" + key + "\"").append(" target=\"_blank\">").append("</a>");
	                        }
	                    }
	                }
                }
                os.append("<br>").append("</td>");
                os.append("<td align=\"right\" width=\"100\">");
                // Unknown sizes leave the cell empty; known sizes are formatted with the default
                // locale.
                os.append(size == null ? "" : new FileSizeObject(size, Locale.getDefault()).toString());
                os.append("</td>");
                Date date = res.getModifiedDate();
                os.append("<td align=\"right\" width=\"200\">").append(date == null ? "" : new DateObject(date, Locale.getDefault()).toString()).append("</td>");
            } else {
                os.append("<td colspan=\"2\">");
                // Picks the home icon for the virtual home, the all-users icon for the users
                // folder, and the plain folder icon otherwise.
                if (res instanceof FolderResource2) {
                    if (isVirtualHome(((FolderResource2)res).getFolder2())) {
                        os.append("<div class=\"folderhome\"></div>");
                    } else if (isAllUsersFolder(((FolderResource2)res).getFolder2())) {
                        os.append("<div class=\"folderallusers\"></div>");
                    } else {
                        os.append("<div class=\"folder\"></div>");
                    }
                    // Folders show their displayname property, so localized labels replace the raw
                    // names in the listing.
                    displayname = ((FolderResource2)res).getProperty("displayname").getFormattedValue();
                } else {
                    os.append("<div class=\"folder\"></div>");
                }
                os.append("<a class=\"folder\" href=\"").append(escapeHtml(serverPath + encodedResPath)).append("\">").append(escapeHtml(displayname)).append("</a>");
                os.append("</td>");
                os.append("<td align=\"right\" width=\"100\">").append("<br>").append("</td>");
                os.append("<td align=\"right\" width=\"200\">").append("<br>").append("</td>");
            }
            os.append("</tr>");
        }
        os.append("</table>");
        os.append("</div>");
        os.append("</body>");
        os.append("</html>");
        os.flush();
    }

    /**
     * Load the picture from jar and convert it to Base64 String
     * 
     * @param imageName
     * @return base64 string
     */
    private String loadImageBase64( String imageName ) {
        // Returns null when the image is not on the classpath or when reading or encoding throws
        // anything; such failures are logged at debug level only, and the stream is closed in
        // every case.
        String data = null;
        InputStream imageStream = null;
        try {
            imageStream = FolderResource2.this.getClass().getResourceAsStream("/com/inet/report/repository/images/" + imageName);
            if (imageStream != null) {
                FastByteArrayOutputStream dataOutputStream = new FastByteArrayOutputStream();
                IOFunctions.copyData(imageStream, dataOutputStream);
                data = Base64.getEncoder().encodeToString(dataOutputStream.toByteArray());
            }
        } catch (final Throwable th) {
            // do not break if the image resource is missing
            if (RepositoryServerPlugin.LOGGER.isDebug()) {
                RepositoryServerPlugin.LOGGER.debug(th);
            }
        } finally {
            if (imageStream != null) {
                try {
                    imageStream.close();
                    imageStream = null;
                } catch (IOException ignore) {
                }
            }
        }
        return data;
    }

    /**
     * Escape text for use in HTML content and attribute values
     * 
     * @param text the text
     * @return the escaped text
     */
    private static String escapeHtml( String text ) {
        // Null becomes an empty string. Each of the five characters that could end a text node or
        // a quoted attribute is replaced, for example "a<b&'c" becomes "a&lt;b&amp;&#39;c", which
        // makes the result usable both as element text and as attribute value.
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void moveTo( CollectionResource destFolder, String newName ) {
        // An invalid name throws an IllegalArgumentException instead of returning, unlike
        // createCollection.
        if (!isValidName(newName, false)) {
            throw new IllegalArgumentException("illegal filename");
        }
        // A name that differs only in case counts as unchanged, so "Old" moved as "old" skips the
        // rename and is only moved.
        boolean exists = this.folder.getName().equalsIgnoreCase(newName);
        boolean merge = isValidName(newName, false);
        boolean renamed = false;
        if (!exists && merge) {
            // Otherwise the folder is renamed in place before the move; if that rename fails,
            // nothing is moved.
            boolean ok = this.folder.rename(newName);
            if (!ok) {
                return;
            }
            renamed = true;
        }
        Repository repository = context.getRepository();
        // The destination must be a FolderResource2; any other collection type fails on this cast
        // with a ClassCastException.
        CCFolder folderDestination = ((FolderResource2)destFolder).folder;
        boolean moved = repository.move(folder, folderDestination);
        // After a successful move of a renamed folder, the folder is looked up in the destination
        // under its current name and renamed to newName once more.
        if (moved && renamed) {
            CCFolder createdFolder = folderDestination.getFolder(this.folder.getName());
            createdFolder.rename(newName);
        }
    }

    /**
     * The creation date is reported as the same value as the modified date.
     */
    public Date getCreateDate() {
        return getModifiedDate();
    }

    @Override
    public Date getModifiedDate() {
        // Folders carry no stored timestamp here, so the current time is returned on every call.
        return new Date();
    }

    /**
     * Cuts the last name off the path and keeps what follows "repository" plus one separator
     * character. For example "/repository/a/b" has name "b", is cut to "/repository/a/" and yields
     * "a/". The result is the parent path relative to the repository, which authorise compares for
     * source and destination.
     */
    private String toRepositoryPath( String destPath ) {
        String destinationName = Utils.getNameFromPath(destPath);
        String relativeDestPath = destPath;
        if (destinationName.trim().length() > 0) {
            int pos = destPath.indexOf(destinationName);
            if (pos > 0) {
                relativeDestPath = destPath.substring(0, pos);
            }
        }
        int pos1 = relativeDestPath.indexOf("repository");
        relativeDestPath = relativeDestPath.substring(pos1 + "repository".length() + 1);
        return relativeDestPath;
    }

    /**
     * Gives copyTo and sendContent access to the wrapped folder of another wrapper instance.
     */
    public CCFolder getFolder2() {
        return folder;
    }

    public LockToken createAndLock( String name, LockTimeout timeout, LockInfo lockInfo ) {
        // An invalid file name returns null rather than a lock token.
        if (!isValidName(name, true)) {
            return null;
        }
        CCResource resource = folder.getResource(name);
        if (resource == null) {
            resource = folder.createResource(name);
        }
        // An existing resource is emptied to zero bytes and a new one starts empty; a write error
        // is ignored and the lock is still taken.
        try {
            resource.setData(new FastByteArrayInputStream(new byte[0]));
        } catch (IOException e) {
            // nothing happens
        }
        // Calls the inherited lock with the given timeout and lock info, and returns whatever
        // getCurrentLock reports afterwards.
        lock(timeout, lockInfo);
        return getCurrentLock();
    }

    /**
     * Shared name rules for files and folders. A leading dot is allowed only as "._" or ".~", so
     * ".git" fails while "._x" passes, and any '%', '&' or '?' fails. Files must also pass the
     * repository file-name filter. A null name throws a NullPointerException on the first check.
     */
    protected static boolean isValidName( String name, boolean isFile ) {
        // no . at start (except for ._ and .~) and no % & ?
        if (name.startsWith(".") && !name.startsWith("._") && !name.startsWith(".~")) {
            return false;
        }
        if (name.indexOf('%') != -1 || name.indexOf('&') != -1 || name.indexOf('?') != -1) {
            return false;
        }
        if (isFile) { // we need a filter for filetypes
            if (!AbstractResource.RESOURCE_FILENAME_FILTER.accept(new File(name))) {
                return false;
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bradmcevoy.http.CustomPropertyResource#getNameSpaceURI()
     */
    @Override
    public String getNameSpaceURI() {
        // Namespace under which the custom properties below are published.
        return "CCRepository";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bradmcevoy.http.CustomPropertyResource#getProperty(java.lang.String)
     */
    @Override
    public CustomProperty getProperty( String fieldName ) {
        // Rights are summed as flags: 2 when writable, 4 when readable, so a folder that is both
        // readable and writable reports 6 and an inaccessible one reports 0.
        if ("rights".equals(fieldName)) {
            int rights = 0;
            if (folder.isWritable()) rights+= 2;
            if (folder.isReadable()) rights+= 4;
            return new FileResource.PropertyValue(rights, true);
        } 
        // The display name is the raw folder name except for the virtual home and the all-users
        // folder, which get localized labels.
        if ("displayname".equals(fieldName)) {
            String value = folder.getName();
            if ( isVirtualHome(folder) ) {
                value = RepositoryServerPlugin.REPOSITORY_MSG.getMsg("listing.myreports", new Object[0]);
            } else if ( isAllUsersFolder(folder) ) {
                value = RepositoryServerPlugin.REPOSITORY_MSG.getMsg("listing.allusers", new Object[0]);
            }
            return new FileResource.PropertyValue(value, false);
        } 
        // Reports "virtual" or "allusers" for the two special folders and a null value for all
        // others.
        if ("foldertype".equals(fieldName)) {
            String value = null;
            if ( isVirtualHome(folder) ) {
                value = "virtual";
            } else if ( isAllUsersFolder(folder) ) {
                value = "allusers";
            }
            return new FileResource.PropertyValue(value, true); 
        } 
        // Property names other than rights, displayname and foldertype return null.
        return null;
    }

    private boolean isVirtualHome(CCFolder folder) {
        // A virtual home is a VirtualFolder that sits directly under a folder without a parent,
        // meaning one level below the repository root.
        return folder instanceof VirtualFolder && folder.getParent() != null && folder.getParent().getParent() == null;
    }

    private boolean isAllUsersFolder(CCFolder folder) {
        // The all-users folder must have folder permissions, the virtual-home feature must be
        // active, and its relative path must equal "/users/" ignoring case.
        return folder.getFolderPermissions() != null && new VirtualHomeInfo().isActive() && folder.getRelativePath().toLowerCase().equals("/users/");
    }

    /*
     * Search, tags, datasources, fonts and server version requests on the root folder
     */
    @Override
    public String processForm( Map<String, String> parameters, Map<String, FileItem> arg1 ) {
        // Form requests are answered only on the repository root; on any other folder nothing is
        // stored and null is returned.
        if (folder.getParent() != null) {
            return null;
        }
        Repository repository = context.getRepository();

        // Each parameter is checked in turn and each match overwrites pendingContent, so when
        // several are sent the last one in the order search, tags, listdatasources, getdatasource,
        // listfonts, serverversion wins.
        if (parameters.containsKey("search")) {
            try {
                // The search text arrives Base64-encoded and then URL-encoded. The matches are
                // sent as their relative paths, one per line. Any failure is only logged and
                // leaves pendingContent as it was.
                String clientArg = new String(Base64.getDecoder().decode(parameters.get("search")));
                String arg = URLDecoder.decode(clientArg, "UTF8");
                TextSearchCommandBuilder builder = new TextSearchCommandBuilder(repository.getSearchEngine().getIndex(), arg);
                List list = repository.search(builder.build());
                StringBuffer buf = new StringBuffer();
                for (CCResource res : (List<CCResource>) list) {
                    String path = res.getRelativePath();
                    if (buf.length() > 0) {
                        buf.append("\n");
                    }
                    buf.append(path);
                }
                pendingContent = buf.toString();
            } catch (Exception e) {
                RepositoryServerPlugin.LOGGER.error(e);
            }
        }

        if (parameters.containsKey("tags")) {
            // Registered tags are sent one per line, with no trailing newline.
            Set<String> tags = repository.getRegisteredTags();
            StringBuffer buf = new StringBuffer();
            for (String tag : tags) {
                if (buf.length() > 0) {
                    buf.append("\n");
                }
                buf.append(tag);
            }
            pendingContent = buf.toString();
        }

        // Request the list of datasources
        if (parameters.containsKey("listdatasources")) {
            // The datasource list is serialized into memory and kept as UTF-8 text for the next
            // sendContent call.
            FastByteArrayOutputStream output = new FastByteArrayOutputStream();
            DatasourceSerializer.getInstance().writeListToOutputStream(output);
            pendingContent = output.toString(StandardCharsets.UTF_8);
        }

        // Request one datasource
        if (parameters.containsKey("getdatasource")) {
            FastByteArrayOutputStream output = new FastByteArrayOutputStream();
            // The value of getdatasource names the datasource to serialize.
            DatasourceSerializer.getInstance().writeDatasourceToOutputStream(output, parameters.get("getdatasource"));
            pendingContent = output.toString(StandardCharsets.UTF_8);
        }

        // Request the list of fonts
        if (parameters.containsKey("listfonts")) {
            FastByteArrayOutputStream output = new FastByteArrayOutputStream();
            writeFontList(output);
            pendingContent = output.toString(StandardCharsets.UTF_8);
        }
        if (parameters.containsKey("serverversion")) {
            // Only the major version number is sent, as decimal text.
            pendingContent = String.valueOf(Engine.getMajorVersion());
        }
        return null;
    }

    /**
     * Writes the available fonts as an XML document with a "Fonts" root holding one "Font" element
     * per family, whose attributes carry its names and its embedded, installed and symbolic flags
     * as "true" or "false".
     */
    private static void writeFontList(FastByteArrayOutputStream output) {
        List<FontFamily> fonts = FontProvider.getInstance().getAvailableFonts();

        Document doc = null;
        try {
            // Failing to create a document builder is turned into an unchecked
            // IllegalStateException, so processForm does not catch it.
            doc = LoaderUtils.newDocumentBuilderFactory().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            throw new IllegalStateException(ex);
        }
        Element fontsElement = doc.createElement("Fonts");
        doc.appendChild(fontsElement);
        for (FontFamily fontFamily : fonts) {
            Element fontElement = doc.createElement("Font");
            fontElement.setAttribute("localized-name", fontFamily.getLocalizedName());
            fontElement.setAttribute("name", fontFamily.getName());
            fontElement.setAttribute("embedded", fontFamily.isEmbedded() + "");
            fontElement.setAttribute("installed", fontFamily.isInstalledInSystem() + "");
            fontElement.setAttribute("symbolic", fontFamily.isSymbolicFont() + "");
            fontsElement.appendChild(fontElement);
        }

        // Transformer errors are only logged, so the stream may hold partial or no XML, and that
        // text still becomes the pending answer.
        TransformerFactory tFactory = LoaderUtils.newTransformerFactory();
        Transformer transformer;
        try {
            transformer = tFactory.newTransformer();
            UTF8StreamWriter output2 = new UTF8StreamWriter(output);
            transformer.transform(new DOMSource(doc), new StreamResult(output2));
        } catch (TransformerConfigurationException ex) {
            LogManager.getApplicationLogger().error(ex);
        } catch (TransformerException ex) {
            LogManager.getApplicationLogger().error(ex);
        }

    }

}
