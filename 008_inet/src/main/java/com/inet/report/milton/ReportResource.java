/*
 * WebDAV file resource for one public report of the repository. authorise decides per HTTP method
 * whether a request may run, using decoded request and destination paths and folder permission
 * checks. copyTo, moveTo and delete then change the repository, and sendContent streams the report
 * bytes. setProperties and getProperty expose tags, rights, location, thumbnail and display name
 * as custom properties in the CCRepository namespace. Path helpers turn repository URIs and
 * request paths into paths relative to the repository.
 */
package com.inet.report.milton;

import com.bradmcevoy.http.Auth;
import com.bradmcevoy.http.CollectionResource;
import com.bradmcevoy.http.CustomProperty;
import com.bradmcevoy.http.CustomPropertyResource;
import com.bradmcevoy.http.FileItem;
import com.bradmcevoy.http.FileResource;
import com.bradmcevoy.http.PropPatchHandler;
import com.bradmcevoy.http.PropPatchableResource;
import com.bradmcevoy.http.Range;
import com.bradmcevoy.http.Request;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.ReportItem;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.file.ReportFile;
import com.inet.report.util.BinaryCodec;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import sun.net.www.ParseUtil;

/**
 * WebDAV file resource for a report of the repository.
 */
public class ReportResource extends BaseResource implements FileResource,
                                                PropPatchableResource,
                                                CustomPropertyResource {

    /**
     * The wrapped report; the constructor accepts only public reports.
     */
    private ReportItem report;

    /**
     * The context as passed in; the base class keeps the resource factory taken from it instead.
     */
    private RepositoryContext connector;

    /**
     * Constructs a ReportResource object
     */
    public ReportResource(ReportItem report, RepositoryContext connector) {
        super(report.getUri(), connector);
        // Non-public reports are rejected with IllegalArgumentException, so callers creating
        // resources for arbitrary items must be ready for it.
        if (!report.isPublic()) {
            throw new IllegalArgumentException("report resource does not exist");
        }
        this.report = report;
        this.connector = connector;
    }

    @Override
    public boolean authorise(Request request, Request.Method method, Auth auth) {
        Repository repository = connector.getRepository();
        // While the repository is open every method on this resource is allowed; the checks below
        // apply only to a closed repository.
        if (!repository.isClosed()) {
            return true;
        }

        String defaultPath = "";
        String absolutePath = defaultPath;
        String relDestPath = defaultPath;
        String currentPath = defaultPath;
        String destName = defaultPath;

        ReportItem resource = null;
        RepositoryFolder currentFolder = null;
        RepositoryFolder destFolder;
        // The Accept-Encoding header value is used as the charset for URL decoding, defaulting to
        // UTF-8 when absent. If the JVM does not know that charset, ParseUtil.decode is used
        // instead.
        String acceptEncoding = request.getAcceptEncodingHeader();
        if (acceptEncoding == null) {
            acceptEncoding = "UTF-8";
        }
        switch (method) {
            case COPY:
            case MOVE:
                // things to do in case of METHODE COPY and MOVE

                absolutePath = request.getDestinationHeader();
                try {
                    absolutePath = URLDecoder.decode(absolutePath, acceptEncoding);
                } catch (UnsupportedEncodingException e) {
                    absolutePath = ParseUtil.decode(absolutePath);
                }
                // toRepositoryPath keeps only the folder part behind the repository segment, so
                // relDestPath names the destination folder and destName the new file name.
                relDestPath = toRepositoryPath(absolutePath);
                destName = PathUtils.getLastPathSegment(absolutePath);

                if (BaseUtils.isDebug()) {
                    BaseUtils
                        .debug("\tCOPY/MOVE  DestinationHeader: " + absolutePath + " <RelativeDestPath: " + relDestPath
                            + " <DestinationName: " + destName);
                }

                if (!RepositoryFolderResource.isValidName(destName, true)) {
                    // hidden filenames are allowed here
                    throw new IllegalArgumentException("illegal filename");
                }

                // check if the destination name is free in the destination folder
                currentPath = request.getAbsolutePath();
                try {
                    currentPath = URLDecoder.decode(currentPath, acceptEncoding);
                } catch (UnsupportedEncodingException e) {
                    currentPath = ParseUtil.decode(currentPath);
                }
                currentPath = toRepositoryPath(currentPath); // the relative path
                // The check is skipped when source and destination folders are the same. A
                // non-null createItem result counts as an existing file and aborts with
                // IllegalArgumentException rather than a false result.
                if (!relDestPath.equals(currentPath)) {
                    destFolder = connector.getFolder(relDestPath);
                    resource = (ReportItem)destFolder.createItem(destName);
                    if (resource != null) {
                        throw new IllegalArgumentException("file mit diesem Namen schon vorhanden");
                    }
                }
                break;
            case DELETE:
            case PUT:
            case PROPPATCH:
            case GET:
            case PROPFIND:
            case HEAD:
                break;
            // Methods not listed here are allowed without further checks.
            default:
                return true;
        }
        currentPath = request.getAbsolutePath();
        try {
            currentPath = URLDecoder.decode(currentPath, acceptEncoding);
        } catch (UnsupportedEncodingException e) {
            currentPath = ParseUtil.decode(currentPath);
        }
        currentPath = toRepositoryPath(currentPath); // the relative path
        // The report is reopened through the repository by its relative path. If that fails or the
        // report is no longer public, the request is refused.
        resource = repository.openItem(getRepositoryPath());
        if (resource != null && resource.isPublic()) {
            currentFolder = report.getParent();
        } else {
            return false;
        }

        switch (method) {
            case DELETE:
            case PUT:
            case PROPPATCH:
                // DELETE, PUT and PROPPATCH check access value 6 on the report's parent folder,
                // while GET, PROPFIND and HEAD check value 4.
                return PathUtils.checkAccess(currentFolder, getName(), 6, false);
            case GET:
            case PROPFIND:
            case HEAD:
                return PathUtils.checkAccess(currentFolder, getName(), 4, false);
            // COPY needs value 4 on the source folder. A different target name, compared ignoring
            // case, also needs value 2 there, and a different target folder needs value 6 on that
            // folder, checked against the current name.
            case COPY:
                if (!PathUtils.checkAccess(currentFolder, getName(), 4, false)) {
                    return false;
                }
                if (!getName().equalsIgnoreCase(destName)) {
                    // Destination filename is not the same as current filename, we want to write a new file.
                    if (!PathUtils.checkAccess(currentFolder, getName(), 2, false)) {
                        return false;
                    }
                }
                if (!relDestPath.equals(currentPath)) {
                    destFolder = connector.getFolder(relDestPath);
                    return PathUtils.checkAccess(destFolder, getName(), 6, false);
                }

                return true;
            // MOVE needs value 6 on the source folder and, for another folder, on the target. In
            // the same folder it is refused when createItem finds an item with the new name.
            case MOVE:
                if (!PathUtils.checkAccess(currentFolder, getName(), 6, false)) {
                    return false;
                }
                destFolder = connector.getFolder(relDestPath);
                if (!relDestPath.equals(currentPath)) {
                    return PathUtils.checkAccess(destFolder, getName(), 6, false);
                }
                // rename within the same folder
                Object res = destFolder.createItem(destName);
                if (res != null) {
                    return false; // this can not be handled like a rename
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public void copyTo(CollectionResource toCollection, String name) {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("copy To: name =" + report.getName() + " -> newname = " + name);
        }
        if (!RepositoryFolderResource.isValidName(name, true)) {
            // hidden filenames are allowed here
            throw new IllegalArgumentException("illegal filename");
        }

        Repository repository = connector.getRepository();
        // The target collection must be a RepositoryFolderResource, otherwise the cast throws. A
        // null folder, or a URI that is not an existing directory, makes the copy a silent no-op.
        RepositoryFolder destRepFolder = ((RepositoryFolderResource)toCollection).getFolder();
        if (destRepFolder == null) {
            return; // nothing to do
        }

        File destFolder = new File(destRepFolder.getUri());
        if (!destFolder.exists() || !destFolder.isDirectory()) {
            // nothing to do.
            return;
        }

        boolean success;
        // Because the comparison ignores case, a change of letter case alone counts as the same
        // name and leads to a plain copy.
        if (getName().equalsIgnoreCase(name)) {
            // we do not rename the resource but copy it to the target folder.
            success = repository.copyItem(report, destRepFolder);
        } else {
            // create a copy with the new name and move it to the target folder if needed
            ReportItem resource = findResource(name);
            success = resource != null && resource.isPublic();
            if (success && resource != null) {
                RepositoryFolder repFolder = resource.getParent();
                if (!destRepFolder.moveTo(repFolder)) {
                    success = repository.moveItem(resource, destRepFolder);
                }
            }
        }

        // Failures are only logged; the caller gets no exception.
        if (!success) {
            BaseUtils.error(report.getName() + " copyTo folder " + destRepFolder.getName() + " failed");
        }
    }

    /**
     * Creates a copy of this report with the given name in the same folder
     */
    private ReportItem findResource(String name) {
        // A null name reuses the current name, and only ReportFile reports are copied. The item
        // for the new name is fetched from the parent, given this report's content and tags,
        // written to disk by canOpen, and dated with this report's last-modified time. Any
        // exception stops the copy silently, and the item fetched so far is returned, which may be
        // null or partly filled.
        ReportItem retVal = null;
        String resourcename = getName();
        if (name != null) {
            resourcename = name;
        }
        if (report instanceof ReportFile) {
            try {
                retVal = report.getParent().getItem(resourcename);
                retVal.setContent(report.getContent());

                List oldTags = report.getTags();
                for (int i = 0; i < oldTags.size(); i++) {
                    retVal.addTag((String)oldTags.get(i));
                }

                retVal.canOpen(); // create the File on disk
                retVal.setCreated(report.getLastModified());
            } catch (Exception ex) {
                // nothing to do.
            }
            return retVal;
        }

        return null;
    }

    @Override
    public void moveTo(CollectionResource rDest, String newName) {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("\tFile name: " + report.getName() + " rename/move To: " + rDest.getName());
        }
        if (!RepositoryFolderResource.isValidName(newName, true)) {
            // hidden filenames are allowed here
            throw new IllegalArgumentException("illegal filename");
        }

        Repository repository = connector.getRepository();
        RepositoryFolder rFolder = ((RepositoryFolderResource)rDest).getFolder();

        // A different name, ignoring case, is handled as a rename in place: setName is called only
        // when createItem in the target folder returns null, and the report is not moved. An equal
        // name moves the report to the target folder, or does nothing when that folder is null.
        if (!newName.equalsIgnoreCase(report.getName())) {

            ReportItem newReport = (ReportItem)rFolder.createItem(newName);
            if (newReport == null) {
                report.setName(newName);
            }
        } else {
            if (rFolder != null) {
                repository.moveItem(report, rFolder);
            }
        }
    }

    @Override
    public void delete() {
        // Name and parent are read before the report is deleted.
        String repName = report.getName();
        RepositoryFolder parent = report.getParent();
        report.delete();
        // For names starting with ".~" in a hidden parent folder, removePermission is called with
        // 7 and that name. The entry is removed for the session's web user, or for "*" when there
        // is no session user.
        if (repName.startsWith(".~") && parent != null && parent.isHidden()) {
            WebUserInfo user = RemoteWebUserInfo.getSessionWebUserInfo();
            String username = "*";
            if (user != null) {
                username = user.getWebUserName();
            }
            parent.getPermissions().removePermission(7, repName, username, false);
        }
    }

    @Override
    public Date getModifiedDate() {
        // Returns a clone, so callers cannot change the report's stored date.
        return (Date)report.getLastModified().clone();
    }

    @Override
    public String getName() {
        return report.getName();
    }

    @Override
    public Long getContentLength() {
        return report.getSize();
    }

    @Override
    public String getContentType(String accepts) {
        // The same content type is returned whatever the accepts value.
        return "application/crystalclear";
    }

    @Override
    public Long getMaxAgeSeconds(Auth auth) {
        // 2 * 3600 = 7200 seconds, two hours.
        return 2 * 3600l;
    }

    @Override
    public void sendContent(OutputStream out,
                            Range range,
                            Map<String, String> params,
                            String contentType) throws IOException {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("sendContent: " + report.getName() + "  Range: " + range + "  params: " + params + "  arg3: "
                + contentType);
        }
        // The whole content is written in one call and flushed; range, params and contentType only
        // show up in the debug output. A null stream writes nothing.
        if (out != null) {
            byte[] content = report.getContent();
            out.write(content);
            out.flush();
        }
    }

    @Override
    public String processForm(Map<String, String> parameters, Map<String, FileItem> files) {
        return null;
    }

    @Override
    public Date getCreateDate() {
        // The time zone's offset at the creation instant is subtracted. With an offset of
        // 3,600,000 ms, the result lies one hour before the stored date.
        GregorianCalendar cal = new GregorianCalendar();
        Date crDate = report.getCreated();

        int diffTime = cal.getTimeZone().getOffset(crDate.getTime());
        return new Date(crDate.getTime() - diffTime);
    }

    /**
     * Returns the relative path of this resource to repository
     */
    private String getRepositoryPath() {
        URI resourceUri;
        resourceUri = connector.getRepository().getUri();
        // The report URI is made relative to the repository URI and URL-decoded, giving the path
        // that authorise hands to openItem.
        String path = PathUtils.decodeUrl(PathUtils.relativePath(resourceUri, report.getUri()));

        return path;
    }

    /**
     * Returns the folder part of the given path behind the repository folder name
     */
    private String toRepositoryPath(String resourcePath) {
        // If the last segment is non-blank, the path is cut before its first occurrence when that
        // lies after index 0. The text after the first "repository" plus one separator is
        // returned, so "/dav/repository/sub/r.rpt" becomes "sub/" when the last segment is
        // "r.rpt".
        String resourceName = PathUtils.getLastPathSegment(resourcePath);
        if (resourceName.trim().length() > 0) {
            int idx = resourcePath.indexOf(resourceName);
            if (idx > 0) {
                resourcePath = resourcePath.substring(0, idx);
            }
        }
        int reppos = resourcePath.indexOf("repository");
        return resourcePath.substring(reppos + "repository".length() + 1);
    }

    /**
     * Method to change and save the properties of resource
     *
     * @param fieldsToSet
     *            - the properties that will be set for this resource
     */
    @Override
    public void setProperties(PropPatchHandler.Fields fieldsToSet) {
        // tags
        if (fieldsToSet == null) {
            return;
        }
        // Only SetField entries named "tags" are applied, and each one replaces the whole tag
        // list.
        Iterator iterator = fieldsToSet.iterator();
        if (iterator == null) {
            return;
        }
        while (iterator.hasNext()) {
            Object field = iterator.next();
            if (field instanceof PropPatchHandler.SetField) {
                PropPatchHandler.SetField sfield = (PropPatchHandler.SetField)field;
                if ("tags".equals(sfield.name)) {
                    String tags = sfield.value;
                    List newTagList = new ArrayList();
                    if (tags != null) {
                        // The value is split on commas and trimmed, so "a, b ,c" gives [a, b, c];
                        // a null value stores an empty list.
                        String[] split = tags.split(",");
                        for (String s : split) {
                            newTagList.add(s.trim());
                        }
                    }
                    report.setTags(newTagList);
                }
            }
        }
    }

    @Override
    public String getNameSpaceURI() {
        // Namespace under which the custom properties below are published.
        return "CCRepository";
    }

    /**
     * Method for creating custom properties
     *
     * @param name
     *            - the property name
     * @return - the CustomProperty object
     */
    @Override
    public CustomProperty getProperty(String name) {
        // Unknown names give null, as do a thumbnail that is not a BufferedImage and any thumbnail
        // errors.
        if ("tags".equals(name)) {
            // tags
            StringBuilder tagsB = new StringBuilder();
            // Tags are joined with commas and no spaces, so [a, b] becomes "a,b", and are
            // URL-encoded on output.
            List tags = report.getTags();
            int s = tags.size();
            for (int i = 0; i < s; i++) {
                tagsB.append((String)tags.get(i));
                if (i != s - 1) {
                    tagsB.append(",");
                }
            }
            return new PropertyWrapper(tagsB.toString(), true);
        } else if ("rights".equals(name)) {
            // The rights value is the parent folder's getItemIndex for this report's name,
            // returned as an encoded int.
            int bitString = report.getParent().getItemIndex(report.getName());
            return new PropertyWrapper(bitString, true);
        } else if ("repolocation".equals(name)) {
            // Folder of the report relative to the repository URI.
            String location = PathUtils.relativePath(connector.getRepository().getUri(),
                                                     report.getParent().getUri());
            return new PropertyWrapper(location, true);
        } else if ("thumbnail".equals(name)) {
            try {
                Image thumbnail = report.getThumbnail();
                if (!(thumbnail instanceof BufferedImage)) {
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The thumbnail is written as PNG through a BinaryCodec stream. The wrapper holds
                // the ByteArrayOutputStream itself, marked as not encoded.
                ImageIO.write((BufferedImage)thumbnail, "PNG", new BinaryCodec.OutputStream(out));
                return new PropertyWrapper(out, false);
            } catch (MalformedURLException e) {
                return null;
            } catch (IOException e) {
                return null;
            }
        } else if ("rightsRepolocationTags".equals(name)) {
            // Rights, location and tags are joined by newlines, with an empty line for any that is
            // null. The parts come already URL-encoded from their own wrappers, so the combined
            // value is not encoded again.
            CustomProperty rights = getProperty("rights");
            CustomProperty repolocation = getProperty("repolocation");
            CustomProperty tags = getProperty("tags");
            StringBuilder valueB = new StringBuilder();
            valueB.append(rights == null ? "" : rights.getFormattedValue()).append("\n");
            valueB.append(repolocation == null ? "" : repolocation.getFormattedValue()).append("\n");
            valueB.append(tags == null ? "" : tags.getFormattedValue());
            return new PropertyWrapper(valueB.toString(), false);
        } else if ("displayname".equals(name)) {
            return new PropertyWrapper(report.getName(), true);
        }
        return null;
    }

    /**
     * This is the wrapper class for the custompropertie value
     */
    protected static class PropertyWrapper implements CustomProperty {

        /**
         * Any object; its toString gives the formatted value.
         */
        private final Object value;

        private final boolean encoded;

        public PropertyWrapper(Object value, boolean encoded) {
            this.value = value;
            this.encoded = encoded;
        }

        @Override
        public String getFormattedValue() {
            // Encoded values go through URLEncoder with the charset name "UTF8", so "a b" becomes
            // "a+b". If that charset were unsupported, the plain string is kept.
            String valueStr = value.toString();
            if (encoded) {
                try {
                    valueStr = URLEncoder.encode(valueStr, "UTF8");
                } catch (UnsupportedEncodingException consumed) {
                }
            }
            return valueStr;
        }

        @Override
        public void setFormattedValue(String value) {
            // read-only property, set attempts are ignored
        }

        @Override
        public Object getTypedValue() {
            return value;
        }

    }

}
