package com.inet.report.repository.filesystem;

import com.inet.permissions.AccessDeniedException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.Utils;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.abstracts.CCFolderImpl;
import com.inet.report.repository.abstracts.RepositoryNodeFactory;
import com.inet.report.repository.permission.FolderPermissions;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Folder implementation of the file repository.
 * </p>
 * <p>
 * All resources are stored in the file system inside a top folder which will be
 * set with the location property.
 * </p>
 */
public class FileFolder implements CCFolderImpl {

    /**
     * Filter to find all sub folders without the index folder (.index).
     */
    public static final FileFilter SUBFOLDER_FILTER = new FileFilter() {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean accept(File file) {
            // A directory passes only if it is not the index folder, so .index never shows up as a
            // child folder; other dot-folders still pass.
            return file.isDirectory() && !INDEX_FILTER.accept(file);
        }
    };

    /**
     * Visible filter, do not use files where the name starts with a dot.
     * <p>
     * Note that this filter does not filter the index folder (.index)
     * </p>
     */
    public static final FileFilter VISIBLE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // Only the name is checked, so the index folder and hidden files both count as
            // invisible here.
            return !pathname.getName().startsWith(".");
        }
    };
    /**
     * Filter for the hidden index folder.
     */
    public static final FileFilter INDEX_FILTER = new FileFilter() {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean accept(File file) {
            // Matches by exact name and only for directories; a plain file named .index is not
            // treated as the index folder.
            return file.isDirectory() && file.getName().equals(".index");
        }
    };

    private String folderName;

    private URI location;

    private RepositoryNodeFactory factory;

    private FolderPermissions permissions;

    /**
     * Create a new folder implementation.
     *
     * @param factory node factory to build the correct nodes
     * @param location the location of the folder
     */
    public FileFolder(RepositoryNodeFactory factory, URI location) {
        this.factory = factory;
        this.location = location;
        if (location != null) {
            // The name stays null when the location is null, and getName then returns null.
            folderName = Utils.getNameFromPath(location.getPath());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder createFolderImpl(String name) {
        // makeDirectory throws IllegalArgumentException for a name outside this folder; an
        // existing directory gives false and thus null here.
        if (!makeDirectory(name)) {
            return null;
        }
        return getFolderImpl(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder getFolderImpl(String name) {
        File base = new File(location);
        File folder = new File(base, name);
        // Canonical paths are compared, so names like "../x" or links leading out of this folder
        // are refused before any folder node is built.
        if (!isInside(base, folder)) {
            throw new IllegalArgumentException(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.IAE.subfolder.invalide", name));
        }
        // The index folder must never be handed out as a normal folder, even though it lies
        // inside.
        if (INDEX_FILTER.accept(folder)) {
            throw new IllegalArgumentException(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.IAE.subfolder.invalide", name));
        }
        if (folder.isDirectory()) {
            return factory.createFolder(folder.toURI());
        }
        // A missing path or a plain file yields null, not an exception.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource createResourceImpl(String filename) {
        return factory.createResource(filename);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCFolder> getFoldersImpl() {
        ArrayList<CCFolder> list = new ArrayList<CCFolder>();
        // An unreadable or missing folder gives an empty list rather than null, unlike
        // getResourcesImpl.
        if (!isReadableImpl()) {
            return list;
        }
        File dir = getDirectory();
        if (dir == null) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.folder.notexist", folderName));
            return list;
        }
        File[] dirs = dir.listFiles(SUBFOLDER_FILTER);
        // listFiles returns null on an I/O error or when the path stopped being a directory after
        // the check above.
        if (dirs == null) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.folder.notdir", folderName));
            return list;
        }

        for (int i = 0; i < dirs.length; i++) {
            URI uri = dirs[i].toURI();
            list.add(factory.createFolder(uri));
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean renameImpl(String folderName) {
        File oldDir = new File(location);
        File parent = oldDir.getParentFile();
        if (parent == null) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.folder.rename", this.folderName));
            return false;
        }
        File newDir = new File(parent, folderName);
        // The new name must stay directly under the same parent; "../x" or separators that escape
        // the parent are rejected.
        if (!isInside(parent, newDir)) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.folder.rename", this.folderName));
            return false;
        }
        // renameTo would fail or behave per platform on an existing target, so an existing file or
        // folder is refused first.
        if (newDir.exists()) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.folder.rename.exist", this.folderName));
            return false;
        }
        // The action state is set before the rename and set to 0 only on success; a failed rename
        // leaves it at 2.
        factory.setActionState(2);
        if (oldDir.renameTo(newDir)) {
            location = newDir.toURI();
            this.folderName = Utils.getNameFromURI(location);
            // Cached permissions belong to the old location, so they are dropped and rebuilt
            // lazily by getFolderPermissions.
            permissions = null;
            factory.setActionState(0);
            return true;
        }

        factory.setActionState(2);
        return false;
    }

    /**
     * Create a new directory with the given name.
     * <p>
     * Create a new directory without any control if the name or part of the
     * name are valid as file name or folder.
     * </p>
     *
     * @param path the sub folder
     * @return true if the directory was created, else false
     */
    private boolean makeDirectory(String path) {
        File base = new File(location);
        File sub = new File(base, path);
        if (!isInside(base, sub)) {
            throw new IllegalArgumentException(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.IAE.subfolder.invalide", path));
        }
        // An existing directory counts as a failure, so createFolderImpl never returns an existing
        // folder.
        if (sub.isDirectory()) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.folder.rename.exist", sub.getName()));
            return false;
        }
        // mkdirs also creates missing intermediate folders, so a name like "a/b" creates two
        // levels.
        return sub.mkdirs();
    }

    /**
     * Checks whether the given file lies within the given base directory.
     *
     * @param base the base directory
     * @param file the file to check
     * @return true if the file is the base directory or lies below it
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator is appended so that "/repo/ab" is not taken as inside "/repo/a"; a
            // root path like "/" already ends with it.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            // Unlike FileResource.isInside, the base itself counts as inside, so an empty name
            // resolves to this folder.
            return path.equals(basePath) || path.startsWith(prefix);
        } catch (IOException ex) {
            // When the canonical path cannot be resolved, the file is treated as outside.
            return false;
        }
    }

    /**
     * Returns the directory of this folder.
     *
     * @return the directory, or null if the location is not a directory
     */
    private File getDirectory() {
        File file = new File(location);
        if (!file.isDirectory()) {
            return null;
        }
        return file;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPermissionImpl(String name, int perm) {
        try {
            File resource = new File(new File(location), name);
            if (resource.isFile()) {
                // Rights are only removed, never added; for example perm 6 on a read-only file
                // becomes 4. Bit 4 is read and bit 2 is write here.
                if (!resource.canRead() && (perm & 4) == 4) {
                    perm -= 4;
                }
                if (!resource.canWrite() && (perm & 2) == 2) {
                    perm -= 2;
                }
            }
        } catch (Throwable th) {
            // Any failure, including a SecurityException, leaves the permissions as passed in.
            RepositoryServerPlugin.LOGGER.error(th);
        }
        return perm;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FolderPermissions getFolderPermissions() {
        if (permissions == null) {
            permissions = factory.createFolderPermissions();
        }
        return permissions;
    }


    /**
     * Gets the resources in this folder, without temporary copies and versions.
     *
     * @return the list of resources, or null in case of an error
     */
    @Override
    public List<CCResource> getResourcesImpl() {
        if (!existsImpl()) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.folder.notexsist", folderName));
            return null;
        }
        File[] files = getDirectory().listFiles(AbstractResource.RESOURCE_FILE_FILTER);
        if (files == null) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.folder.ioerror", folderName));
            return null;
        }
        // Files are sorted by their natural order, which is the platform's path comparison, so the
        // listing order is stable.
        Arrays.sort(files, null);

        List<CCResource> list = new ArrayList<CCResource>();
        for (int i = 0; i < files.length; i++) {
            String filename = files[i].getName();
            // Temporary copies start with ".~" and versions with ".version"; both are left out
            // here. listTempResourcesImpl returns exactly the ".~" entries.
            if (filename == null || (!filename.startsWith(".~")
                        && !filename.startsWith(".version"))) {
                try {
                    // Resources the caller may not access are silently left out of the list.
                    list.add(factory.createResource(filename));
                } catch (AccessDeniedException ex) {
                    // Ignore this exception
                }
            }
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean deleteImpl() {
        File dir = getDirectory();
        if (dir == null) {
            return false;
        }
        // Also deletes everything inside, including the .index folder and tag files.
        return FileUtils.deleteRecursively(dir);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existsImpl() {
        return new File(location).isDirectory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadableImpl() {
        File dir = getDirectory();
        if (dir != null && dir.canRead()) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWritableImpl() {
        File dir = getDirectory();
        if (dir != null && dir.canWrite()) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> listTempResourcesImpl() {
        File dir = getDirectory();
        if (dir == null) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.folder.notexsist", folderName));
            return null;
        }

        File[] files = dir.listFiles(AbstractResource.RESOURCE_FILE_FILTER);
        if (files == null) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.folder.ioerror", folderName));
            return null;
        }

        List<CCResource> list = new ArrayList<CCResource>();
        for (int i = 0; i < files.length; i++) {
            String filename = files[i].getName();
            if (filename != null && filename.startsWith(".~")) {
                try {
                    list.add(factory.createResource(filename));
                } catch (AccessDeniedException ex) {
                    // Ignore this exception
                }
            }
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getLocation() {
        return location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return folderName;
    }
}
