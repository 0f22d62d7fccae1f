package com.inet.adhoc.server.cache.impl.repostore;

import com.inet.adhoc.server.cache.impl.PlaceholderFolder;
import com.inet.adhoc.server.cache.intf.AdHocFolder;
import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.error.ErrorCode;
import com.inet.lib.util.EncodingFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.repository.CCElement;
import com.inet.repository.CCFolder;
import com.inet.repository.Repository;
import com.inet.repository.RepositoryManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * IStore implementation for a report repository.
 * <p>
 * The base Directory of the repostore is defined by a String. This string will be normalized. Then a subdir is searched as defined in the rootStr
 */
public class RepoStore implements IStore {

    private AdHocFolder rootFolder;

    /**
     * Remember the location of the repository that provided the rootDir. This is used to invalidate the intern rootDir if the repository changes.
     */
    private URI location;

    private final String repoSubdir;

    private boolean errorReported = false;

    private URL rootURL;

    /**
     * @param rootStr the subdir to serve
     */
    public RepoStore(final String rootStr) {
        String repoSubdir = rootStr;
        if (repoSubdir == null) {
            repoSubdir = "";
        }
        // Normalises e.g. " a\b " to "/a/b/": backslashes become slashes, and leading and trailing
        // slashes are ensured. Null or empty becomes "/".
        repoSubdir = repoSubdir.replace('\\', '/').trim(); // normalize the path
        if (!repoSubdir.endsWith("/")) {
            repoSubdir = repoSubdir + '/';
        }
        if (!repoSubdir.startsWith("/")) {
            repoSubdir = '/' + repoSubdir;
        }
        this.repoSubdir = repoSubdir;

        // initialise rootURL
        AdHocFolder folder = getRootFolder();
        if (folder instanceof RepoFolder) {
            try {
                // Read the path of the root folder from the repository and encode it for the URL
                String path = EncodingFunctions.encodeUrlPath(((RepoFolder)folder).resolveCCFolder().getRelativePath());
                rootURL = new URI("repo:" + path).toURL();
            } catch (MalformedURLException | IllegalArgumentException | URISyntaxException e) {
                if (BaseUtils.isError()) {
                    BaseUtils.error(e);
                }
            }
        }
    }

    @Override
    public URL getRootURL() {
        return rootURL;
    }

    @Override
    public AdHocFolder getRootFolder() {
        AdHocFolder folder;
        Repository repository = RepositoryManager.getInstance().getActiveRepository();
        if (repository != null) {
            URI location = repository.getLocation();
            // The cached root is reused while the active repository's location is unchanged; a new
            // location rebuilds it.
            if (location.equals(this.location)) {
                folder = rootFolder;
            } else {
                this.location = location;
                CCFolder repoRoot = repository.getRoot();
                if (repoRoot != null) {
                    CCElement directory = getFolder(repoSubdir, repoRoot);
                    if (directory != null) {
                        // The repository root gets an empty name so it does not appear as a named
                        // folder.
                        String name = directory != repoRoot ? directory.getName() : "";
                        folder = new RepoFolder(repoSubdir, name, repository);
                    } else {
                        logError(ReportErrorCode.errorCreatingStoreMissingSubFolder, repoSubdir);
                        // Location is already stored, so the placeholder stays cached until the
                        // repository location changes.
                        folder = new PlaceholderFolder("---");

                    }
                } else {
                    // having no root repo is an error
                    logError(ReportErrorCode.errorCreatingStoreMissingRepoRoot);
                    folder = new PlaceholderFolder("---");
                }
            }
        } else {
            // having no active repo is an error
            logError(ReportErrorCode.errorCreatingStoreNoActiveRepo);
            folder = new PlaceholderFolder("---");
            // Clearing the location forces a rebuild once a repository becomes active again.
            location = null;
        }
        this.rootFolder = folder;
        return folder;
    }

    private void logError(ErrorCode ec, Object... params) {
        // Only the first error per store is logged, whichever kind it is.
        if (BaseUtils.isError() && !errorReported) {
            BaseUtils.error(Msg.getMsg(ec.name(), params));
            errorReported = true;
        }
    }

    /**
     * Finds a CCFolder for the given path.<br>
     * If the path is <code>null</code>, then the root of the repository is returned.<br>
     * If the path represents the root of the repository, then the root of the repository is returned.<br>
     * If the path did not point to an existing folder, then <code>null</code> is returned.<br>
     * The path gets separated at '/'.
     *
     * @param path the relative path
     * @param root the root of the repository
     * @return the requested folder, or <code>null</code>
     */
    public static CCFolder getFolder(String path, CCFolder root) {
        // handle the root of the repository
        if (root == null || path == null || path.length() == 0 || "/".equals(path) || "\\".equals(path)) {
            return root;
        }
        // Splits at both '/' and '\'; empty segments from leading, trailing or doubled separators
        // are skipped.
        String[] names = path.split("[\\/]");
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (name.length() != 0) {
                root = root.getFolder(name);
                // Any missing segment ends the lookup with null.
                if (root == null) {
                    return null;
                }
            }
        }
        return root;
    }

}
