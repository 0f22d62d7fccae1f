package com.inet.adhoc.server.cache.impl.repostore;

import com.inet.adhoc.server.cache.intf.AdHocFile;
import com.inet.adhoc.server.cache.intf.AdHocFolder;
import com.inet.report.BaseUtils;
import com.inet.repository.CCFolder;
import com.inet.repository.CCResource;
import com.inet.repository.Repository;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * AdHocFile implementation for a resource in the repository.
 */
public class RepoFile implements AdHocFile {

    private final RepoFolder parent;

    private final String name;

    private long lastModified;

    private final Repository repository;

    /**
     * @param parent the parent folder
     * @param res the cc resource
     * @param repo the repository
     */
    public RepoFile(RepoFolder parent, CCResource res, Repository repo) {
        this.parent = parent;
        this.repository = repo;
        this.name = res.getName();
        // Captured once at construction; later changes in the repository are not reflected.
        lastModified = res.getLastModifiedDate();
    }

    /**
     * {@inheritDoc}
     */
    public InputStream getContent() {
        // getPath ends with '/', so appending the name gives the full resource path; the resource
        // is looked up again so deletions since listing give null.
        String path = parent.getPath() + getName();
        CCResource res = repository.getResource(path);
        if (res != null) {
            return res.getDataStream(true);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public long lastModified() {
        return lastModified;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AdHocFolder getParent() {
        return parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHidden() {
        return name.startsWith(".");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL toURL() {
        StringBuilder buffer = new StringBuilder();
        // Build a URL like "repo:/some/path/dir/file.rpt"; only the parent path of the store gets URL encoded
        try {
            buffer.append(getName());
            AdHocFolder parent = getParent();
            CCFolder root = null;
            // Builds the path from the file up to the store root, prefixing each folder name with
            // a slash, e.g. "a/b/file.rpt".
            while (parent != null) {
                buffer.insert(0, '/'); // buffer is now: "/name"
                buffer.insert(0, parent.getName()); // buffer is now: "dir/name"
                if (parent.getParent() == null) {
                    // The topmost folder must be a RepoFolder; its CCFolder gives the store's
                    // position inside the repository.
                    root = ((RepoFolder)parent).resolveCCFolder(); // remember the root here
                }
                parent = parent.getParent();
            }
            if (root != null) {
                // add the parent path of the report store to the url
                CCFolder folder = root.getParent();
                // Stops before the repository root so its name never enters the URL; only these
                // ancestor names are URL encoded.
                while (folder != null && folder.getParent() != null) {
                    buffer.insert(0, '/');
                    buffer.insert(0, URLEncoder.encode(folder.getName(), "UTF-8"));
                    folder = folder.getParent();
                }
                // Leading slash makes it absolute, e.g. "repo:/sub/a/b/file.rpt". With no
                // resolvable root it stays relative.
                buffer.insert(0, '/');
            }

            return new URL("repo:" + buffer);
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
            return null;
        }
    }
}
