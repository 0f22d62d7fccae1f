package com.inet.report.repository.filesystemservice;

import com.inet.classloader.I18nMessages;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.filechooser.FSFile;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.virtual.VirtualFolder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Implementation of a {@link FileSystemService} for the Repository
 */
public class RepositoryFileSystemService implements FileSystemService {

    /**
     * Resource bundle for the display names that replace the real names of the root, the user home
     * and the all-users folder.
     */
    private static final I18nMessages messages = new I18nMessages("com.inet.report.repository.i18n.LanguageResources", RepositoryFileSystemService.class);

    /**
     * @return the name of the file system / repository alias.
     */
    @Override
    public String getExtensionName() {
        return "repo";
    }

    /**
     * @return the root folders if the user has the permission "repository_browser", null if the
     *         user has no access or there is no active repository.
     */
    @Override
    public List<FSFile> getRoots() {
        // Every public lookup returns null without the "repository_browser" permission; the
        // permission object is created if it does not exist yet.
        if (!SystemPermissionChecker.checkAccess(Permission.valueOfExistingOrCreate("repository_browser"))) {
            return null;
        }
        Repository activeRepository = RepositoryManager.getInstance().getActiveRepository();
        if (activeRepository == null) {
            return null;
        }
        List<FSFile> files = new ArrayList<>();
        files.add(mapFile(activeRepository.getRoot()));
        return files;
    }

    /**
     * Get the byte code of the icon for the given icon name
     *
     * @param iconName The name to get the icon for.
     * @return the byte code of the icon for the given icon name
     */
    @Override
    public byte[] getFileImage(String iconName) {
        InputStream in = null;
        switch (iconName) {
            case "root":
                in = this.getClass().getResourceAsStream("/com/inet/report/repository/structure/repository_48.png");
                break;
            case "folder":
                in = this.getClass().getResourceAsStream("/com/inet/report/repository/images/folder_close_16.png");
                break;
            case "file":
                in = this.getClass().getResourceAsStream("/com/inet/report/repository/images/cc_doc_16.png");
                break;
            case "users":
                in = this.getClass().getResourceAsStream("/com/inet/report/repository/images/allusers_16.png");
                break;
            case "home":
                in = this.getClass().getResourceAsStream("/com/inet/report/repository/images/home_16.gif");
                break;
            default:
                break;
        }
        if (in != null) {
            try {
                return IOFunctions.readBytes(in);
            } catch (IOException e) {
                RepositoryServerPlugin.LOGGER.error(e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        // An unknown icon name, a missing image or a read error all yield an empty array, never
        // null.
        return new byte[0];
    }

    /**
     * @param folderpath The folder to get the file properties for.
     * @param onlyFolders true to return only the folders and no other files
     * @return the folders and files of the folder for the given folder path
     */
    @Override
    public List<FSFile> getFileSystemFiles(String folderpath, boolean onlyFolders) {
        if (!SystemPermissionChecker.checkAccess(Permission.valueOfExistingOrCreate("repository_browser"))) {
            return null;
        }
        // Paths may arrive as "repo:" plus a URL-encoded path; only that exact lowercase prefix is
        // stripped and decoded, while a mixed-case prefix passes unchanged.
        folderpath = removeExtensionPrefix(folderpath);

        Repository activeRepository = RepositoryManager.getInstance().getActiveRepository();
        if (activeRepository == null) {
            return null;
        }
        List<FSFile> files = null;
        // The lookup falls back in three stages: the path as a folder, then the parent of a
        // resource at that path, then the text before the last slash.
        CCFolder folder = activeRepository.getFolder(folderpath);
        if (folder == null) {
            CCResource resource = activeRepository.getResource(folderpath);
            if (resource != null) {
                folderpath = resource.getParent().getRelativePath();
                folder = activeRepository.getFolder(folderpath);
            }
        }
        if (folder == null) {
            // Backslashes count as separators here, so "/a\b" falls back to "/a". An index of 0 is
            // skipped, so "/x" never falls back to the root.
            int idx = folderpath.replace('\\', '/').lastIndexOf('/');
            if (idx > 0) {
                folder = activeRepository.getFolder(folderpath.substring(0, idx));
            }
        }
        if (folder != null) {
            files = new ArrayList<>();
            List<CCFolder> folders = folder.getFolders();
            if (folders != null) {
                for (int i = 0; i < folders.size(); i++) {
                    files.add(mapFile(folders.get(i)));
                }
            }

            if (!onlyFolders) {
                List<CCResource> resources = folder.getResources();
                // files is always non-null at this point, so resources are added whenever
                // onlyFolders is false.
                if (files != null) {
                    for (int i = 0; i < resources.size(); i++) {
                        files.add(mapFile(resources.get(i)));
                    }
                }
            }
        }
        // Null when no folder could be resolved, as opposed to an empty list for an empty folder.
        return files;
    }

    /**
     * @param path the path of the element (folder or file) to get the properties.
     * @return the properties of the folder or file for the given folder path
     */
    @Override
    public FSFile getFile(String path) {
        if (!SystemPermissionChecker.checkAccess(Permission.valueOfExistingOrCreate("repository_browser"))) {
            return null;
        }
        path = removeExtensionPrefix(path);

        Repository activeRepository = RepositoryManager.getInstance().getActiveRepository();
        if (activeRepository == null) {
            return null;
        }
        CCFolder folder = activeRepository.getFolder(path);
        if (folder != null) {
            return mapFile(folder);
        }
        CCResource resource = activeRepository.getResource(path);
        if (resource != null) {
            return mapFile(resource);
        }
        return null;
    }

    /**
     * @param path The path of the element (folder or file) which parent should be found
     * @return the properties of the parent folder of the element for the given folder path
     */
    @Override
    public FSFile getParent(String path) {
        // Here the prefix is removed before the permission check, unlike in getFile and
        // getFileSystemFiles; the result is the same because nothing is returned without access.
        path = removeExtensionPrefix(path);

        if (!SystemPermissionChecker.checkAccess(Permission.valueOfExistingOrCreate("repository_browser"))) {
            return null;
        }
        Repository activeRepository = RepositoryManager.getInstance().getActiveRepository();
        if (activeRepository == null) {
            return null;
        }
        CCFolder folder = activeRepository.getFolder(path);
        if (folder == null) {
            CCResource resource = activeRepository.getResource(path);
            if (resource != null) {
                return mapFile(resource.getParent());
            }
        }
        if (folder == null) {
            int idx = path.replace('\\', '/').lastIndexOf('/');
            if (idx > 0) {
                folder = activeRepository.getFolder(path.substring(0, idx));
                if (folder != null) {
                    return mapFile(folder);
                }
            }
        }
        // Only a folder found at the path itself is stepped up here; this returns null for the root.
        if (folder != null) {
            folder = folder.getParent();
            if (folder != null) {
                return mapFile(folder);
            }
        }
        return null;
    }

    /**
     * @param path The path to find the folder for
     * @return the actual folder or parent folder, which actually exists, of the given path
     */
    @Override
    public FSFile getFolder(String path) {
        path = removeExtensionPrefix(path);

        if (!SystemPermissionChecker.checkAccess(Permission.valueOfExistingOrCreate("repository_browser"))) {
            return null;
        }
        Repository activeRepository = RepositoryManager.getInstance().getActiveRepository();
        if (activeRepository == null) {
            return null;
        }
        CCFolder folder = activeRepository.getFolder(path);
        if (folder == null) {
            CCResource resource = activeRepository.getResource(path);
            if (resource != null) {
                // A resource path resolves directly to the folder that contains it.
                return mapFile(resource.getParent());
            }
        }
        if (folder == null) {
            int idx = path.replace('\\', '/').lastIndexOf('/');
            if (idx > 0) {
                folder = activeRepository.getFolder(path.substring(0, idx));
            }
        }
        if (folder != null) {
            return mapFile(folder);
        }
        return null;
    }

    /**
     * Returns the given folder path unchanged.
     *
     * @param rootFolder the base path, not used
     * @param folderPath the path to resolve.
     * @return the final path
     */
    @Override
    public String normalizePath(String rootFolder, String folderPath) {
        // Paths are passed through as given; no joining with rootFolder and no normalisation takes
        // place.
        return folderPath;
    }

    /**
     * @return true if a path starts with {@link #getExtensionName()} followed by ':', ignoring case.
     */
    @Override
    public boolean isResponsible(String path) {
        // Matches "repo:" ignoring case, for example "REPO:/x"; removeExtensionPrefix only strips
        // the lowercase form.
        return path != null && path.toLowerCase().startsWith(getExtensionName().toLowerCase() + ":");
    }

    private String getIconName(CCElement element) {
        // Checks run in order: resource, user home, all-users folder, then any folder with a
        // parent; an element without a parent keeps "root".
        String iconName = "root";
        if (element instanceof CCResource) {
            iconName = "file";
        } else if (isUserHome(element)) {
            iconName = "home";
        } else if (isAllUsersFolder(element)) {
            iconName = "users";
        } else if (element.getParent() != null) {
            iconName = "folder";
        }
        return iconName;
    }

    private String removeExtensionPrefix(String path) {
        if (path != null && path.startsWith(getExtensionName() + ":")) {
            path = EncodingFunctions.decodeUrlPath(path.substring(getExtensionName().length() + 1));
        }
        return path;
    }

    private FSFile mapFile(CCElement element) {
        // The path is URL-encoded so that removeExtensionPrefix can decode it; the id is the
        // Base64 of the UTF-8 relative path, so "/a/" becomes "L2Ev".
        String path = "repo:" + EncodingFunctions.encodeUrlPath(element.getRelativePath());
        String id = new String(Base64.getEncoder().encode(element.getRelativePath().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        String displayName = element.getName();
        // Later checks override earlier ones, so a user home or all-users label wins over the
        // repository root label.
        if (element.exists() && element.getParent() == null) {
            displayName = messages.getMsg("listing.repository");
        }
        if (isUserHome(element)) {
            displayName = messages.getMsg("listing.myreports");
        }
        if (isAllUsersFolder(element)) {
            displayName =  messages.getMsg("listing.allusers");
        }
        return new FSFile(getExtensionName(), path, displayName, id, getIconName(element), element instanceof CCFolder, false);
    }

    /**
     * We should mark the user home folder
     * @param element folder
     * @return true if folder is user home in the repository
     */
    private boolean isUserHome(CCElement element) {
        // A user home is a VirtualFolder directly below the root, and only while virtual homes are
        // enabled.
        return element instanceof VirtualFolder && element.getParent() != null && element.getParent().getParent() == null
            && VirtualHomeInfo.isVirtualHomeEnabled();
    }

    private boolean isAllUsersFolder(CCElement element) {
        if (!(element instanceof CCFolder)) {
            return false;
        }
        CCFolder folder = (CCFolder)element;
        // Only a folder with permissions qualifies, and only while VirtualHomeInfo is active; the
        // path comparison ignores case.
        if (folder.getFolderPermissions() != null && new VirtualHomeInfo().isActive()) {
            String path = folder.getRelativePath().toLowerCase();
            if (path.equals("/users/")) {
                return true;
            }
        }
        return false;
    }
}
