/*
 * Exposes one existing repository report to milton as a WebDAV file: it streams the bytes and
 * copies, moves, renames and deletes the report. It also maps the custom properties tags, rights,
 * repolocation, thumbnail and displayname to repository data. authorise decides access per HTTP
 * method by combining folder permission checks with a pre-check that a COPY or MOVE target name is
 * free, and it decodes request paths with the charset taken from Accept-Charset. copyTo and moveTo
 * take the target as a FolderResource and act through the Repository of the shared
 * RepositoryConnector, which also resolves destination folder paths.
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
import com.inet.lib.util.EncodingFunctions;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryEventLog;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.Utils;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReportFileResource extends ResourceBase implements CustomPropertyResource, FileResource, PropPatchableResource {

    /**
     * The constructor rejects a report that does not exist, but the report can still be deleted
     * later, which is why authorise looks it up again.
     */
    private CCResource resource;

    private RepositoryConnector connector;

    /**
     * The IllegalArgumentException for a missing report is caught by
     * RepositoryResourceFactory.getResource, which then returns null.
     */
    public ReportFileResource(CCResource resource, RepositoryConnector connector) {
        super(resource.getLocation(), connector);
        if (!resource.exists()) {
            throw new IllegalArgumentException("report resource does not exist");
        }
        this.resource = resource;
        this.connector = connector;
    }

    /**
     * With folder permissions switched off, every request is allowed. Otherwise COPY and MOVE
     * first validate the destination and may throw IllegalArgumentException, the listed read and
     * write methods fall through to a permission check on the report's parent folder, and any
     * other method is allowed without a check.
     */
    @Override
    public boolean authorise(Request request, Request.Method method, Auth auth) {

        Repository repository = connector.getRepository();
        if (!FolderPermissions.isPermissionsActivated()) {
            return true;
        }
        // The destination values stay empty for methods other than COPY and MOVE and are read only
        // in those cases below.
        String destName = "";
        String destRelPath = "";
        String destFilePath = "";
        String resourcePath = null;
        String charSet = null;
        // Only the part before the first comma is used as the charset, so 'ISO-8859-1,utf-8;q=0.7'
        // gives ISO-8859-1; if several header keys match while ignoring case, the last one seen
        // wins.
        Iterator<Map.Entry<String, String>> itHeaders = request.getHeaders().entrySet().iterator();
        while (itHeaders.hasNext()) {
            Map.Entry<String, String> entry = itHeaders.next();
            if ("Accept-Charset".equalsIgnoreCase(entry.getKey())) {
                String value = entry.getValue();
                int indexComma = value.indexOf(',');
                if (indexComma != -1) {
                    value = value.substring(0, indexComma);
                }
                charSet = value;
            }
        }
        if (charSet == null) {
            charSet = "UTF-8";
        }
        switch (method) {
            case COPY:
            case MOVE:
                destFilePath = request.getDestinationHeader();
                // An unknown charset name makes URLDecoder throw, so the repository's own decoder
                // is used instead.
                try {
                    destFilePath = URLDecoder.decode(destFilePath, charSet);
                } catch (UnsupportedEncodingException e2) {
                    destFilePath = EncodingFunctions.decodeUrlParameter(destFilePath);
                }
                destRelPath = toRelativePath(destFilePath); // path to the folder only
                destName = Utils.getNameFromPath(destFilePath); // Dest file name
                if (RepositoryServerPlugin.LOGGER.isDebug()) {
                    RepositoryServerPlugin.LOGGER.debug("\tCOPY/MOVE " + " DestinationHeader: " + destFilePath + " <RelativeDestPath: "
                        + destRelPath + " <DestinationName: " + destName);
                }
                // The destination name is validated with the same rule that copyTo and moveTo
                // apply.
                if (!FolderResource.isValidName(destName, true)) {
                    throw new IllegalArgumentException("illegal filename");
                }
                // a target in another folder must not already contain a resource of that name
                String resourcePath2 = request.getAbsolutePath();
                try {
                    resourcePath2 = URLDecoder.decode(resourcePath2, charSet);
                } catch (UnsupportedEncodingException e) {
                    resourcePath2 = EncodingFunctions.decodeUrlParameter(resourcePath2);
                }
                // The destination folder path is compared with the request's folder path, so a
                // rename in the same folder skips this lookup.
                if (!destRelPath.equals(toRelativePath(resourcePath2))) {

                    CCFolder oDstFolder = connector.getFolder(destRelPath);
                    if (oDstFolder.getResource(destName) != null) {
                        throw new IllegalArgumentException("file mit diesem Namen schon vorhanden");
                    }
                }
                break;
            case DELETE:
            case PUT:
            case GET:
            case PROPFIND:
            case HEAD:
            case PROPPATCH:
                break;
            default:
                return true;
        }
        // The request path is reduced to its folder part in the same way, so it can be compared
        // with destRelPath below.
        resourcePath = request.getAbsolutePath();
        try {
            resourcePath = URLDecoder.decode(resourcePath, charSet);
        } catch (UnsupportedEncodingException e) {
            resourcePath = EncodingFunctions.decodeUrlParameter(resourcePath);
        }
        resourcePath = toRelativePath(resourcePath); // path to the folder only

        // The report is looked up again by its relative path, so a report deleted since this
        // object was built is refused with false.
        CCResource reportres = repository.getResource(resource.getRelativePath());

        if (reportres != null && reportres.exists()) {
            CCFolder folder = resource.getParent();
            // The permission values 4, 2 and 6 are passed to Utils.isPermissionsGranted as given:
            // COPY, GET, PROPFIND and HEAD need 4 on the source folder, while MOVE, DELETE, PUT
            // and PROPPATCH need 6.
            switch (method) {
                case COPY:
                    if (!Utils.isPermissionsGranted(folder, getName(), 4, false)) {
                        return false;
                    }
                    // Copying under a different name also needs 2 on the source folder, and
                    // copying into another folder needs 6 on the destination folder.
                    if (!getName().equalsIgnoreCase(destName)) {
                        if (!Utils.isPermissionsGranted(folder, getName(), 2, false)) {
                            return false;
                        }
                    }
                    if (!destRelPath.equals(resourcePath)) {
                        CCFolder oDstFolder = connector.getFolder(destRelPath);
                        return Utils.isPermissionsGranted(oDstFolder, getName(), 6, false);
                    }

                    return true;

                // A MOVE into another folder is decided by the destination check alone; within the
                // same folder it is a rename and is refused when the target name already exists
                // there.
                case MOVE:
                    if (!Utils.isPermissionsGranted(folder, getName(), 6, false)) {
                        return false;
                    }
                    CCFolder oDstFolder = connector.getFolder(destRelPath);
                    if (!destRelPath.equals(resourcePath)) {
                        return Utils.isPermissionsGranted(oDstFolder, getName(), 6, false);

                    }
                    if (oDstFolder.getResource(destName) != null) {
                        //rename avoided if resource already exists.
                        return false;
                    }
                    return true;
                case DELETE:
                case PUT:
                    return Utils.isPermissionsGranted(folder, getName(), 6, false);
                case PROPPATCH:
                    return Utils.isPermissionsGranted(folder, getName(), 6, false);
                case GET:
                case PROPFIND:
                case HEAD:
                    return Utils.isPermissionsGranted(folder, getName(), 4, false);

                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * A destination folder that is null, does not exist or is not writable ends the copy silently.
     * Under the same name, ignoring case, the repository copies the report straight into the
     * destination. Under a new name, a copy is first made beside the original and then moved if
     * the destination differs. Failures are only logged, never thrown.
     */
    @Override
    public void copyTo(CollectionResource todir, String newname) {
        if (RepositoryServerPlugin.LOGGER.isDebug()) {
            RepositoryServerPlugin.LOGGER.debug("copy To: name =" + resource.getName() + " -> newname = " + newname);
        }

        if (!FolderResource.isValidName(newname, true)) {
            throw new IllegalArgumentException("illegal filename");
        }

        Repository repos = connector.getRepository();
        // The cast means any collection other than a FolderResource throws ClassCastException
        // here.
        CCFolder dstFolder = ((FolderResource) todir).getFolder();

        if (dstFolder == null || !dstFolder.exists() || !dstFolder.isWritable()) {
            return;
        }
        boolean success = false;
        if (getName().equalsIgnoreCase(newname)) {
            success = repos.copy(resource, dstFolder);
        } else {
            CCResource copiedRes = createResourceCopy(newname);
            success = (copiedRes != null && copiedRes.exists());
            if (success) {
                // The copy was created in the original's folder, so it is moved only when that
                // folder is not the destination.
                if (copiedRes != null && !dstFolder.equals(copiedRes.getParent())) {
                    success = repos.move(copiedRes, dstFolder);
                }
            }
        }
        if (!success) {
            RepositoryServerPlugin.LOGGER.error(resource.getName() + " copyTo folder " + dstFolder.getName() + " failed");
        }
    }

    /**
     * Creates the copy in the source's own folder, writes the data stream, then copies the tags
     * and the last-modified date. Any exception is swallowed, so the result is null when creation
     * fails and a partly filled resource when a later step fails; the input stream is closed in
     * every case.
     */
    private CCResource createResourceCopy(final String newName) {
        //create copy
        String copyName = getName();
        // A null name falls back to the original name.
        if (newName != null) {
            copyName = newName;
        }
        CCResource target = null;
        InputStream in = resource.getDataStream(true);
        try {
            target = resource.getParent().createResource(copyName);
            target.setData(in);
            List<String> tags = resource.getTags();
            for (int i = 0; i < tags.size(); i++) {
                target.addTag(tags.get(i));
            }
            target.setLastModifiedDate(resource.getLastModifiedDate());
        } catch (Exception ex) {
            //ignore
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                //ignore
            }
        }
        return target;
    }

    /**
     * Renames first, inside the current folder, then moves the renamed report if the destination
     * folder differs. A new name that already exists in the destination throws
     * IllegalArgumentException before anything is renamed. A name that differs only in case is not
     * renamed at all, and a destination without a repository folder is ignored.
     */
    @Override
    public void moveTo(CollectionResource dest, String newname) {
        if (RepositoryServerPlugin.LOGGER.isDebug()) {
            RepositoryServerPlugin.LOGGER.debug("\tFile name: " + resource.getName() + " rename/move To: " + dest.getName());
        }

        if (!FolderResource.isValidName(newname, true)) {
            throw new IllegalArgumentException("illegal filename");
        }

        Repository repos = connector.getRepository();
        CCFolder dstFolder = ((FolderResource) dest).getFolder();

        if (dstFolder == null) {
            return;
        }
        if (!newname.equalsIgnoreCase(resource.getName())) {
            CCResource conflict = dstFolder.getResource(newname);
            if (conflict != null) {
                throw new IllegalArgumentException("file mit diesem Namen schon vorhanden");
            }
            resource.rename(newname);
        }

        if (dstFolder != null && !dstFolder.equals(resource.getParent())) {
            repos.move(resource, dstFolder);
        }
    }

    @Override
    public void delete() {
        resource.delete();
    }

    /**
     * A stored time of 0 means the date is unknown and is reported as null.
     */
    @Override
    public Date getModifiedDate() {
        long t = resource.getLastModifiedDate();
        if (t == 0L) {
            return null;
        }
        return new Date(t);
    }

    @Override
    public String getName() {
        return resource.getName();
    }

    @Override
    public Long getContentLength() {
        return resource.getSize();
    }

    @Override
    public String getContentType(final String arg1) {
        return "application/crystalclear";
    }

    /**
     * 60 * 120 gives 7200 seconds, which is two hours.
     */
    @Override
    public Long getMaxAgeSeconds(final Auth arg0) {
        return Long.valueOf(60 * 120);
    }

    /**
     * The requested range is not applied: the whole report is copied through a 64 KiB buffer, and
     * the download is logged only after the copy and the flush finish without an exception.
     */
    @Override
    public void sendContent(final OutputStream out, final Range range, final Map<String, String> params, final String arg3) throws IOException {
        if (RepositoryServerPlugin.LOGGER.isDebug()) {
            RepositoryServerPlugin.LOGGER.debug("sendContent: " + resource.getName() + "  Range: " + range + "  params: " + params + "  arg3: "
                + arg3);
        }
        // Returning before the stream is opened means there is nothing to close.
        if (out == null) {
            return;
        }
        InputStream in = resource.getDataStream(true);

        try {
            byte[] bytBuf = new byte[65536];
            int bytesRead;
            // read returns -1 at the end of the stream; a read of 0 bytes writes nothing and the
            // loop goes on.
            while ((bytesRead = in.read(bytBuf)) >= 0) {
                out.write(bytBuf, 0, bytesRead);
            }
            out.flush();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
            }
        }
        RepositoryEventLog.DownloadWebRepository.log(resource.getRelativePath());
    }

    @Override
    public String processForm(final Map<String, String> arg0, final Map<String, FileItem> arg1) {
        return null;
    }

    /**
     * Subtracts the local time zone offset that applies at that instant: with an offset of +1 hour
     * (3,600,000 ms), the reported creation time is one hour earlier than the stored value. A
     * stored 0 gives null.
     */
    @Override
    public Date getCreateDate() {
        GregorianCalendar calendar = new GregorianCalendar();
        long t = resource.getCreationDate();
        if (t == 0L) {
            return null;
        }
        int offset = calendar.getTimeZone().getOffset(t);
        return new Date(t - offset);
    }

    /**
     * Cuts the file name off at its last occurrence, unless it starts the text, then returns what
     * follows the first 'repository' plus one more character. For
     * '/repo/repository/folder1/my.rpt', if Utils.getNameFromPath yields 'my.rpt', the cut leaves
     * '/repo/repository/folder1/', and taking the text from index 6 + 10 + 1 = 17 gives
     * 'folder1/'.
     */
    private String toRelativePath(String file) {
        String filename = Utils.getNameFromPath(file);
        if (filename.trim().length() > 0) {
            int idx = file.lastIndexOf(filename);
            if (idx > 0) {
                file = file.substring(0, idx);
            }
        }
        return file.substring(file.indexOf("repository") + "repository".length() + 1);
    }

    /**
     * Only set operations on the property tags are applied; removals and other names are ignored.
     * The value replaces the whole tag list: it is split on commas, and each part is trimmed and
     * URL-decoded as UTF-8, so 'a, b%20c' becomes the tags 'a' and 'b c'. A null value sets an
     * empty list.
     */
    @Override
    public void setProperties(PropPatchHandler.Fields fields) {
        if (fields == null) {
            return;
        }
        Iterator<PropPatchHandler.Field> iterator = fields.iterator();
        if (iterator == null) {
            return;
        }
        while (iterator.hasNext()) {
            PropPatchHandler.Field f = iterator.next();
            if (f instanceof PropPatchHandler.SetField) {
                PropPatchHandler.SetField sf = (PropPatchHandler.SetField) f;
                if ("tags".equals(sf.name)) {
                    String value = sf.value;
                    List<String> tags = new ArrayList<String>();
                    if (value != null) {
                        String[] tagArray = value.split(",");
                        int len = tagArray.length;
                        for (int i = 0; i < len; i++) {
                            String tag = tagArray[i].trim();
                            try {
                                tag = URLDecoder.decode(tag, "UTF-8");
                            } catch (UnsupportedEncodingException ex) {
                                // ignore
                            }
                            tags.add(tag);
                        }
                    }
                    resource.setTags(tags);
                }
            }
        }
    }

    @Override
    public String getNameSpaceURI() {
        return "CCRepository";
    }

    /**
     * Returns null for unknown names and when there is no thumbnail. The tags, rights and
     * repolocation values are built with urlEncode true. The thumbnail is the Base64 text of the
     * thumbnail bytes, and rightsRepolocationTags joins the formatted values of the other three
     * with newlines.
     */
    @Override
    public CustomProperty getProperty(String propName) {
        PropertyValue reportsRight = null;
        if ("tags".equals(propName)) {
            // Tags 'a' and 'b' give 'a,b', with no comma after the last tag and an empty string
            // for no tags.
            StringBuilder list = new StringBuilder();
            List<String> tags = resource.getTags();
            int size = tags.size();
            for (int i = 0; i < size; i++) {
                list.append(tags.get(i));
                if (i !=(size - 1)) { //do not append comma at the end of property
                    list.append(",");
                }
            }
            reportsRight = new PropertyValue(list.toString(), true);
        } else if ("rights".equals(propName)) {
            // The permission is read from the parent folder for this report's name, as an int.
            int perm = resource.getParent().getPermission(resource.getName());
            reportsRight = new PropertyValue(perm, true);

        } else if ("repolocation".equals(propName)) {
            reportsRight = new PropertyValue(resource.getRelativePath(), true);

        } else if ("thumbnail".equals(propName)) {
            try {
                byte[] buf = resource.getThumbnail();
                if (buf == null) {
                    return null;
                }
                // The buffer itself is stored as the value; getFormattedValue turns it into text
                // through ByteArrayOutputStream.toString, which uses the platform charset.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Base64.OutputStream b64os = new Base64.OutputStream(baos);
                b64os.write(buf);
                b64os.close();
                reportsRight = new PropertyValue(baos, false);
            } catch (IOException ex) {
                return null;
            }
        } else if ("rightsRepolocationTags".equals(propName)) {
            // Each part comes from a recursive call and is already URL-encoded; a null part
            // becomes an empty string, so the three newline-separated positions stay fixed.
            CustomProperty prop = getProperty("rights");
            String v0 = prop == null ? "" : prop.getFormattedValue();
            prop = getProperty("repolocation");
            String v1 = prop == null ? "" : prop.getFormattedValue();
            prop = getProperty("tags");
            String v2 = prop == null ? "" : prop.getFormattedValue();
            reportsRight = new PropertyValue(v0 + "\n" + v1 + "\n" + v2, false);
        } else if ("displayname".equals(propName)) {
            reportsRight = new PropertyValue(resource.getName(), false);
        }
        return reportsRight;
    }

    /**
     * @return the wrapped repository resource
     */
    public CCResource getResource2() {
        return resource;
    }

    /**
     * Holds a raw value and formats it with toString, optionally URL-encoded; a null value formats
     * as the empty string.
     */
    protected static class PropertyValue implements CustomProperty {

        private final Object value;

        private final boolean urlEncode;

        /**
         * Creates a property value
         * 
         * @param value the value of the property
         * @param urlEncode if it should be URL encoded.
         */
        public PropertyValue(Object value, boolean urlEncode) {
            this.value = value;
            this.urlEncode = urlEncode;
        }

        @Override
        public String getFormattedValue() {
            if (value == null) {
                return "";
            }
            String planVal = value.toString();
            // URL encoding turns spaces into '+' and commas into '%2C', so a tag list 'a,b' is
            // sent as 'a%2Cb'.
            if (urlEncode) {
                try {
                    return URLEncoder.encode(planVal, "UTF8");
                } catch (UnsupportedEncodingException ex) {
                    // ignore
                }
            }
            return planVal;
        }

        @Override
        public Object getTypedValue() {
            return value;
        }

        @Override
        public void setFormattedValue(String formattedValue) {

        }

    }

}
