/*
 * Resolves a URL path to a resource in the active repository and opens its data as a buffered
 * stream, reporting a zip or XML content type. connect does all the work once, under a lock shared
 * by all instances. It decodes the path, guards user directories and walks the folders with
 * findFolder. It then checks permission bits, granting bit 4 temporarily when it is missing, and
 * opens the stream. getInputStream and getHeaderField both call connect first, so either one may
 * trigger the lookup.
 */
package com.inet.protocol.repo;

import com.inet.lib.util.IOFunctions;
import com.inet.report.RepositoryNotAvailableException;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.RepositoryPathUtils;
import com.inet.report.repository.abstracts.RepositoryUtils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * A {@link URLConnection} for URLs that reference repository resources.
 */
public class RepositoryUrlConnection extends URLConnection {

    /**
     * Buffered stream over the resource data; it stays null until connect succeeds.
     */
    private InputStream inputStream;

    /**
     * Set by connect to either "application/zip" or "text/xml"; it stays null if connect failed.
     */
    private String contentType;

    protected RepositoryUrlConnection(URL url) {
        super(url);
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void connect() throws IOException {

        // Repeated calls return at once, so the resource is looked up and opened only once per
        // connection.
        if (connected) {
            return;
        }

        String file = url.getFile();

        // If an anchor exists, append it to the file
        String ref = url.getRef();
        if (ref != null && ref.length() > 0) {
            // getFile leaves out the fragment, so it is put back here. For example, "/a/b#x" keeps
            // "#x" as part of the resource name.
            file += "#" + ref;
        }

        CCFolder folder = null;
        // These defaults are the user and resource passed to the temporary grant when no session
        // user name is available.
        String name = "*";
        String resName = "*.rpt";
        boolean checkPermission = false;
        // All connections share this lock, so the temporary grant and its removal in the finally
        // block happen with no other connection's lookup in between.
        synchronized (RepositoryUrlConnection.class) {
        try {
            Repository rep = RepositoryManager.getInstance().getActiveRepository();
            if (rep == null) {
                throw new RepositoryNotAvailableException();
            }
            // Decoding happens before splitting, so for example "%20" becomes a space inside a
            // path element.
            file = URLDecoder.decode(file, "ISO-8859-1");
            String[] filePath = RepositoryPathUtils.splitPath(file, false);
            if (filePath == null || filePath.length == 0) {
                throw new IllegalArgumentException("no file specified.");
            }
            // The last element names the resource; findFolder treats the elements before it as
            // folders.
            resName = filePath[filePath.length - 1];
            if (filePath.length > 0 && filePath[0] != null) {
                // check if this name is a user-dir
                String username = filePath[0];
                // When the first element is a blocked user-directory name, only a session user
                // with a name may continue.
                if (RepositoryUtils.isUserDirectoriesEnabled() && RepositoryUtils.isNameBlocked(rep.getRoot().getFolder(username), username)) {
                    WebUserInfo serverUser = WebUserInfoFactory.getSessionWebUserInfo();
                    if (serverUser == null || serverUser.getWebUserName() == null) {
                        throw new PermissionDeniedException("Access denied. Must be authorized for user directory.");
                    }
                }
            }

            folder = findFolder(rep, filePath);
            if (folder == null) {
                throw new FileNotFoundException(file);
            }

            if (rep.isCheckPermissionsActivated()) {
                WebUserInfo usr = WebUserInfoFactory.getSessionWebUserInfo();
                if (usr != null && usr.getWebUserName() != null) {
                    name = usr.getWebUserName();
                }
                // If bit 4 is missing for the resource, it is granted to name for this lookup
                // only. checkPermission tells the finally block to revoke it.
                if ((folder.getPermission(resName) & 4) == 0) {
                    folder.getFolderPermissions().addTemporaryPermission(4, resName, name, false);
                    checkPermission = true;
                }
            }
            CCResource res = folder.getResource(resName);
            if (res == null) {
                throw new FileNotFoundException(file);
            }
            // Bit 1 is checked against the resource's own name, independent of the temporary
            // grant.
            if (rep.isCheckPermissionsActivated() && folder != null
                && (folder.getPermission(res.getName()) & 1) == 0) {
                throw new PermissionDeniedException("Access denied. Execute right not set.");
            }
            InputStream dataStream = res.getDataStream();
            inputStream = new BufferedInputStream(dataStream);
            // detect the content type
            if (IOFunctions.isZipFile((BufferedInputStream)inputStream)) {
                contentType = "application/zip";
            } else {
                contentType = "text/xml";
            }

            connected = true;

        } catch (PermissionDeniedException pde) {
            // The URL is attached to the denial before it is rethrown.
            pde.setUrl(url);
            throw pde;
        } finally {
            // This runs on success and on every exception, so the temporary grant never outlives
            // this call.
            if (checkPermission && folder != null) {
                folder.getFolderPermissions().removeTemporaryPermission(4, resName, name, false);
            }
        }
        }
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public InputStream getInputStream() throws IOException {
        this.connect();
        return inputStream;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public String getHeaderField(String name) {
        // A failed connect is swallowed, so a content-type query then returns null instead of
        // throwing.
        try {
            connect();
        } catch (IOException ex) {
            // do nothing
        }

        if ("content-type".equalsIgnoreCase(name)) {
            return contentType;
        }

        // we have only added the content type
        return super.getHeaderField(name);
    }

    /**
     * Find the subfolder that matches the path elements or null, if the subfolder does not exist. The last path element is
     * ignored because it is the resource name.
     *
     * @param repository The repository to search in.
     * @param filePath the path elements in the order of the path.
     * @return The folder
     */
    private CCFolder findFolder(Repository repository, String[] filePath) {
        if (repository == null) {
            return null;
        }
        // The loop stops before the last element, which is the resource name, and skips blank
        // elements. For example, ["", "reports", "a.rpt"] resolves to the folder "reports" under
        // the root.
        int s = filePath.length;
        CCFolder actual = repository.getRoot();
        for (int i = 0; i < s - 1; i++) {
            if (filePath[i].trim().length() == 0) {
                continue;
            }
            actual = actual.getFolder(filePath[i]);
            // A missing folder at any level ends the walk with null, which connect reports as
            // FileNotFoundException.
            if (actual == null) {
                return null;
            }
        }

        return actual;
    }
}
