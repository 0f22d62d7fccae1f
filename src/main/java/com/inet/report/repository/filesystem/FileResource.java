/*
 * Keeps one repository resource as a plain file named resourceName inside the directory baseUri,
 * plus an optional sidecar file with a leading dot that holds the resource's tags as
 * comma-separated UTF-8 text. rename and delete act on both files so the sidecar follows the
 * resource, and rename updates resourceName, the only mutable state. Reads of size, time,
 * existence and content go through getResourceFile, so a file rejected by the resource filter
 * behaves as missing. All writes go through writeStream.
 */
package com.inet.report.repository.filesystem;

import com.inet.lib.util.IOFunctions;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.abstracts.CCResourceImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Resource implementation of the file repository. Each resource is an individual
 * local file.
 */
public class FileResource implements CCResourceImpl {

    /**
     * Name without path, combined with baseUri on every access, so after a rename every method
     * addresses the new file.
     */
    private String resourceName;

    private final URI baseUri;

    /**
     * Create a new resource. The path is given by the parent folder and the
     * resource name.
     *
     * @param baseUri the parent URI.
     * @param resourceName the name of the resource, without path.
     */
    FileResource(URI baseUri, String resourceName) {
        this.baseUri = baseUri;
        this.resourceName = resourceName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rename(String name) {
        String oldResourceName = resourceName;
        // The resource file is renamed first; when it does not exist, only the tag file is moved
        // and the new name is still taken.
        File source = new File(new File(baseUri), resourceName);
        if (source.isFile()) {
            File destination = new File(new File(baseUri), name);
            // Rejects names that escape the folder, such as "../x", whose canonical path lies
            // outside baseUri.
            if (!isInside(new File(baseUri), destination)) {
                RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.rpt.rename.failed", source.toString(), destination.toString()));
                return false;
            }
            // An existing target file raises an exception instead of being overwritten.
            if (destination.isFile()) {
                throw new IllegalArgumentException(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.IAE.rpt.rename.exist", destination.toString()));
            }
            if (!source.renameTo(destination)) {
                RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.rpt.rename.failed", source.toString(), destination.toString()));
                return false;
            }
        }
        source = new File(new File(baseUri), "." + oldResourceName);
        if (source.isFile()) {
            File destination = new File(new File(baseUri), "." + name);
            if (!isInside(new File(baseUri), destination)) {
                RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.rpt.rename.tag"));
                return false;
            }
            // A failed tag rename is only logged; the method still returns true because the
            // resource itself was renamed.
            if (!source.renameTo(destination)) {
                RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.rpt.rename.tag"));
            }
        }
        resourceName = name;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete() {
        File source = new File(getFileUri());
        if (source.isFile()) {
            // The tag file is removed only after the resource file is gone, so a failed resource
            // delete leaves both files in place.
            if (source.delete()) {
                File tag = new File(new File(baseUri), "." + resourceName);
                if (tag.isFile()) {
                    try {
                        tag.delete();
                    } catch (SecurityException ex) {
                        RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.rpt.delete.tag", ex.getMessage()));
                        return false;
                    }
                }
                return true;
            } else {
                RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.rpt.delete.resource", resourceName));
                return false;
            }
        } else {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.rpt.delete.notexist"));
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists() {
        return getResourceFile() != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getCreationTime() {
        // No separate creation time is kept; the file's modification time serves for both.
        return getLastModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastModified() {
        File tag = getResourceFile();
        if (tag != null) {
            return tag.lastModified();
        }
        // 0 when the file is missing or not accepted by the resource filter.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLastModified(long time) {
        File f = getResourceFile();
        // Does nothing when the file is missing or filtered out.
        if (f != null) {
            f.setLastModified(time);
        }
    }

    /**
     * Internal method to get the URI for the report.
     *
     * @return the file URI for the report.
     */
    public URI getFileUri() {
        return new File(new File(baseUri), resourceName).toURI();
    }

    /**
     * Returns the file of this resource if it is accepted as resource file.
     *
     * @return the resource file, or null
     */
    protected File getResourceFile() {
        File source = new File(getFileUri());
        // exists, getSize, getLastModified and getInputStream all rely on this filter; a rejected
        // file yields null.
        if (AbstractResource.RESOURCE_FILE_FILTER.accept(source)) {
            return source;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream() {
        File f = getResourceFile();
        if (f != null) {
            FileInputStream fis = null;
            try {
                // The opened stream is handed to the caller, who must close it.
                fis = new FileInputStream(f);
            } catch (Exception ex) {
                RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.rpt.persistent", ex.getMessage()));
                return null;
            }
            return fis;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setTags(List<String> tags) {
        File tagFile = new File(new File(baseUri), "." + resourceName);
        // A null or empty list removes the sidecar; the result is true when there was none to
        // remove.
        if (tags == null || tags.size() == 0) {
            if (tagFile.exists()) {
                return tagFile.delete();
            }
            return true;
        }

        // Example: the tags [a, b] are written as "a,b"; a tag that itself contains a comma is
        // read back by getTags as two tags.
        StringBuilder sb = new StringBuilder();
        int size = tags.size();
        for (int i = 0; i < size; i++) {
            sb.append(tags.get(i));
            if (i != size - 1) {
                sb.append(",");
            }
        }

        byte[] data = null;
        try {
            // UTF-8 matches the decoding in getTags; the platform charset is used only if UTF-8 is
            // unsupported.
            data = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            data = sb.toString().getBytes();
        }
        return writeStream(tagFile, new ByteArrayInputStream(data), true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getTags() {
        // readBytes returns null for a missing tag file, which yields an empty list.
        byte[] data = FileUtils.readBytes(new File(new File(baseUri), "." + resourceName));
        if (data != null) {
            String content = "";
            try {
                content = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                content = new String(data);
            }
            // String.split drops trailing empty strings, so "a,b," gives [a, b], but an empty file
            // gives a single empty tag; split always returns at least one element, so the length
            // check always passes.
            String[] split = content.split(",");
            if (split.length > 0) {
                List<String> list = new ArrayList<String>();
                list.addAll(Arrays.asList(split));
                return list;
            }
        }
        return new ArrayList<String>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean save(InputStream in) throws IOException {
        File resource = new File(getFileUri());
        // FileOutputStream cannot open a directory, so that case is reported here; an existing
        // file at the path is replaced.
        if (resource.isDirectory()) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.rpt.save.notdir", resource.toString()));
            return false;
        }
        if (writeStream(resource, in, true)) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the given file lies below the given base directory.
     *
     * @param base the base directory
     * @param file the file to check
     * @return true if the file lies below the base directory
     */
    private static boolean isInside(File base, File file) {
        try {
            // Canonical paths resolve ".." segments and symbolic links before the comparison.
            String basePath = base.getCanonicalPath();
            // The added separator means that for base /repo, a sibling such as /repo2 fails, and
            // so does the base itself; only paths strictly below the base count.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Copies source into the file, creating or truncating it. The source stream is not closed here
     * and stays with the caller. Returns false for a null source or an IOException.
     */
    private static boolean writeStream(File to, InputStream source, boolean throwException) {
        FileOutputStream fos = null;
        if (source == null) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.file.copy.writenodata"));
            return false;
        }
        try {
            fos = new FileOutputStream(to);
            IOFunctions.copyData(source, fos);
            fos.flush();
        } catch (IOException ex) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.file.copy.write", ex.getMessage()));
            return false;
        } finally {
            try {
                if (fos != null) {
                    // Errors on close are swallowed, so data that was already flushed counts as
                    // written.
                    fos.close();
                }
            } catch (Exception ex) {
                // Ignore this exception
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize() {
        File resource = getResourceFile();
        if (resource != null) {
            return resource.length();
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return resourceName;
    }
}
