/*
 * Serves a GWT file chooser on the server. It lists roots, ancestor chains, subfolders and files,
 * either from the local file system or from a named report repository. It also reports the session
 * user's name and the server version. File-system listings turn each java.io.File into a
 * FileSystemDirectoryItem that carries a display name, an icon URL and whether the folder holds
 * reportPermissions.xml. Repository listings turn CCFolder and CCResource objects into
 * RepoDirectoryItem. Named PathFilter instances registered in the static block decide which
 * entries each listing keeps, and each repository method stores its Repository in a thread-local
 * before filtering, because the DirectoryFilterRepo filter reads it back.
 */
package com.inet.gwt.common.server;

import com.inet.gwt.common.server.i18n.Msg;
import com.inet.gwt.common.server.util.ServerUtils;
import com.inet.gwt.common.shared.CommonService;
import com.inet.gwt.common.shared.ModuleException;
import com.inet.gwt.common.shared.model.EnvironmentalData;
import com.inet.gwt.common.shared.model.filechooser.BasicDirectoryInfo;
import com.inet.gwt.common.shared.model.filechooser.DirectoryItem;
import com.inet.gwt.common.shared.model.filechooser.FileSystemDirectoryInfo;
import com.inet.gwt.common.shared.model.filechooser.FileSystemDirectoryItem;
import com.inet.gwt.common.shared.model.filechooser.RepoDirectoryInfo;
import com.inet.gwt.common.shared.model.filechooser.RepoDirectoryItem;
import com.inet.lib.core.OS;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.abstracts.AbstractRepository;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.virtual.VirtualFolder;
import com.inet.report.util.Base64;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

public class CommonServiceImpl extends GWTServiceServlet implements CommonService {

    /**
     * Platform view that supplies icons and display names everywhere except on macOS, where the
     * file chooser is tried first.
     */
    private FileSystemView fileSystemView;

    static {
        // Accepts only existing, non-hidden files whose path ends in .rpt. It is never registered
        // under its own key and only serves as the parent of the SchedulerReportFile filter.
        PathFilter filePathFilter = new PathFilter(null) {
            protected boolean matches(String path) {
                if (path == null) {
                    return false;
                }
                File file = new File(path);

                // files
                if (file.isFile() && !file.isHidden()) {
                    return path.endsWith(".rpt");
                }
                return false;
            }
        };
        // Matches visible directories itself, and accepts falls back to the parent, so this key
        // lets through visible directories plus visible .rpt files. For example, /r/sales passes
        // as a folder and /r/a.rpt passes through the parent.
        PathFilter.registerFilter("SchedulerReportFile", new PathFilter(filePathFilter) {

            protected boolean matches(String path) {
                if (path == null) {
                    return false;
                }
                File file = new File(path);
                return file.isDirectory() && !file.isHidden();
            }
        });
        PathFilter.registerFilter("DirectoryFilter", new PathFilter(null) {

            protected boolean matches(String path) {
                if (path == null) {
                    return false;
                }
                File file = new File(path);
                return file.isDirectory() && !file.isHidden();
            }
        });

        // Reads the repository when a path is matched, not when the filter is registered. It
        // therefore works only after a repository method on the same thread has set
        // currentRepository, and with none set it rejects every path.
        PathFilter.registerFilter("DirectoryFilterRepo", new PathFilter(null) {
            protected boolean matches(String path) {
                Repository repository = (Repository)currentRepository.get();
                if (repository == null) {
                    return false;
                }
                return repository.getFolder(path) != null;
            }
        });

    }

    /**
     * Repository of the current request for this thread. Each repository method overwrites it, and
     * nothing here clears it.
     */
    private static final ThreadLocal<Repository> currentRepository = new ThreadLocal<Repository>();

    /**
     * Built lazily by getFileChooser; it stays null if Swing fails to construct a chooser.
     */
    private JFileChooser fileChooser;

    /**
     * default c'tor
     */
    public CommonServiceImpl() {
        // Takes the module loader from DevModeModuleLoader; the other constructor lets callers
        // pass their own.
        this(DevModeModuleLoader.getModuleLoader());
    }

    /**
     * Creates the service with the given module loader
     * 
     * @param moduleLoader the module loader
     */
    public CommonServiceImpl(ModuleLoader moduleLoader) {
        super(moduleLoader);
        fileSystemView = FileSystemView.getFileSystemView();
    }

    @Override
    public List<DirectoryItem> getServerFileSystemRoots(boolean prepareForInline) {
        List<DirectoryItem> resultItems = new ArrayList<DirectoryItem>();
        FileSystemView fsv = FileSystemView.getFileSystemView();

        List<File> roots = new ArrayList<File>();
        // The TreeSet drops duplicates, such as a home folder that is also a listed root, and
        // orders candidates by File.compareTo before they are filtered.
        TreeSet<File> addedFile = new TreeSet<File>(); // ordered as File#compareTo

        try {
            // The Desktop shortcut is offered only off Windows, while the home folder is offered
            // on every OS. A SecurityException while reading the property or probing the files
            // just skips these shortcuts.
            File desktop = new File(System.getProperty("user.home") + File.separator + "Desktop");
            if (!OS.isWindows() && desktop.exists()) {
                addedFile.add(desktop);
            }
            File userFolder = new File(System.getProperty("user.home"));
            if (userFolder.exists()) {
                addedFile.add(userFolder);
            }
        } catch (SecurityException e) {
            // ignored
        }

        // On macOS the candidates are every directory under /Volumes plus /Applications, and the
        // generic roots below are not consulted.
        if (OS.isMac()) {
            try {
                String sep = String.valueOf(File.separatorChar);
                File[] fs = new File(sep + "Volumes" + sep).listFiles(new FileFilter() {

                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory();
                    }

                });
                addedFile.add(new File(sep + "Applications" + sep));
                for (File file : fs) {
                    addedFile.add(file);
                }
            } catch (SecurityException e) {
                // ignored
            }
        } else {
            // On other systems, Unix first adds directories under /media. Then FileSystemView
            // roots and File.listRoots are merged, and either source is skipped if it throws.
            if (OS.isUnix()) {
                try {
                    // Add media mount points
                    String sep = String.valueOf(File.separatorChar);
                    File[] mmp = new File(sep + "media" + sep).listFiles(new FileFilter() {

                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory();
                        }

                    });
                    if (mmp != null) {
                        for (File file : mmp) {
                            addedFile.add(file);
                        }
                    }
                } catch (SecurityException e) {
                    // ignored
                }
            }
            File[] rs = null;
            try {
                rs = fsv.getRoots();
            } catch (Throwable t) {
                // ignored
            }
            File[] froots = null;
            try {
                froots = File.listRoots();
            } catch (Throwable t) {
                // ignored
            }
            if (rs != null) {
                for (File file : rs) {
                    // On Windows only entries that FileSystemView reports as drives are kept; if
                    // the drive check itself throws, the entry is kept anyway.
                    if (OS.isWindows()) {
                        try {
                            if (fsv.isDrive(file)) {
                                addedFile.add(file);
                            }
                        } catch (Throwable t) {
                            addedFile.add(file);
                        }
                    } else {
                        addedFile.add(file);
                    }
                }
            }
            if (froots != null) {
                for (File file : froots) {
                    if (OS.isWindows()) {
                        try {
                            if (fsv.isDrive(file)) {
                                addedFile.add(file);
                            }
                        } catch (Throwable t) {
                            addedFile.add(file);
                        }
                    } else {
                        addedFile.add(file);
                    }
                }
            }
        }

        // Keeps candidates that are traversable, exist and are readable; traversable is assumed
        // true when the check throws. Off Windows, floppy drives are dropped too, unless that
        // check throws.
        for (File fa : addedFile) {
            boolean isTraversable = true;
            try {
                isTraversable = fsv.isTraversable(fa);
            } catch (Throwable t) {
                // ignored
            }
            if (isTraversable && fa.exists() && fa.canRead()) {
                if (OS.isWindows()) {
                    roots.add(fa);
                } else {
                    try {
                        if (!fsv.isFloppyDrive(fa)) {
                            roots.add(fa);
                        }
                    } catch (Throwable t) {
                        roots.add(fa);
                    }
                }
            }
        }
        Collections.sort(roots);
        for (File fileItem : roots) {
            if (fileItem.canRead()) {
                // Every root is shown as a directory, with its icon rendered according to
                // prepareForInline and a flag for a reportPermissions.xml directly inside it.
                FileSystemDirectoryItem dirItem = new FileSystemDirectoryItem(fileItem.getPath(), getDisplayName(fileItem), true, getIconUrl(fileItem, prepareForInline));
                dirItem.setHasPermissionsFile(new File(fileItem, "reportPermissions.xml").exists());
                resultItems.add(dirItem);
            }
        }
        return resultItems;
    }

    @Override
    public BasicDirectoryInfo getServerFileSystemInfo(String dirPath, boolean prepareForInline) {
        // A null path becomes an empty File, which is not a directory and has no parent, so the
        // result then carries no directory chain.
        File dir = new File(dirPath == null ? "" : dirPath);
        FileSystemDirectoryItem dirItem = null;
        String displayValue = null;
        // When the path names a file, its name becomes the display value; the walk below then
        // skips the file itself because it is not a directory.
        if (dir.isFile()) {
            displayValue = dir.getName();
        }

        // Walks up through getParentFile and wraps each directory around the item built so far, so
        // dirItem ends as the topmost ancestor with the requested folder at the bottom of a
        // single-child chain. For example, /r/sales/a.rpt gives / holding r holding sales, with
        // display value a.rpt.
        while (dir != null) {
            if (dir.isDirectory()) {
                String dirPathPos;
                try {
                    // The canonical path resolves . and .. segments and links; if that throws, the
                    // absolute path is used instead.
                    dirPathPos = dir.getCanonicalPath();
                } catch (IOException e1) {
                    dirPathPos = dir.getAbsolutePath();
                }
                FileSystemDirectoryItem pos = new FileSystemDirectoryItem(dirPathPos, getDisplayName(dir), true, getIconUrl(dir, prepareForInline));
                pos.setHasPermissionsFile(new File(dir, "reportPermissions.xml").exists());
                if (dirItem != null) {
                    dirItem.setParent(pos);
                    pos.getSubDirs().add(dirItem);
                }
                dirItem = pos;
            }
            dir = dir.getParentFile();
        }
        FileSystemDirectoryInfo info = new FileSystemDirectoryInfo(displayValue, File.separator, dirItem);

        return info;
    }

    @Override
    public List<FileSystemDirectoryItem> getFileSystemSubdirs(String path, String filterName, boolean prepareForInline) {
        File dir = new File(path);
        List<FileSystemDirectoryItem> resultList = new ArrayList<FileSystemDirectoryItem>();
        // A missing or unreadable folder yields an empty list rather than an error, and so does a
        // null result from listFiles.
        if (!dir.exists() || !dir.canRead()) {
            return resultList;
        }
        // An unknown or null filter name yields a filter that accepts every path.
        PathFilter filter = PathFilter.getFilter(filterName);
        File[] content = dir.listFiles();
        if (content == null) {
            return resultList;
        }
        // Entries are ordered by File.compareTo, which is case-sensitive on Unix-like systems.
        // Only directories that the filter accepts are kept.
        Arrays.sort(content);
        if (content != null) {
            for (File fileItem : content) {
                if (fileItem.isDirectory() && filter.accepts(fileItem.getAbsolutePath())) {
                    FileSystemDirectoryItem item = new FileSystemDirectoryItem(fileItem.getPath(), getDisplayName(fileItem), true, getIconUrl(fileItem, prepareForInline));
                    item.setHasPermissionsFile(new File(fileItem, "reportPermissions.xml").exists());
                    resultList.add(item);
                }
            }
        }
        return resultList;
    }

    @Override
    public List<FileSystemDirectoryItem> getFileSystemFiles(String path, String filterName, boolean prepareForInline) {
        File dir = new File(path);
        List<FileSystemDirectoryItem> resultList = new ArrayList<FileSystemDirectoryItem>();
        if (!dir.exists() || !dir.canRead()) {
            return resultList;
        }
        PathFilter filter = PathFilter.getFilter(filterName);
        File[] content = dir.listFiles();
        if (content == null) {
            return resultList;
        }
        Arrays.sort(content);
        if (content != null) {
            for (File fileItem : content) {
                // Files and folders alike are kept when the filter accepts their absolute path,
                // but only folders are checked for reportPermissions.xml.
                if (filter.accepts(fileItem.getAbsolutePath())) {
                    FileSystemDirectoryItem item = new FileSystemDirectoryItem(fileItem.getAbsolutePath(), getDisplayName(fileItem), fileItem.isDirectory(),
                                                                               getIconUrl(fileItem, prepareForInline));
                    if (fileItem.isDirectory()) {
                        item.setHasPermissionsFile(new File(fileItem, "reportPermissions.xml").exists());
                    }
                    resultList.add(item);
                }
            }
        }
        // Re-sorts so that every folder comes before every file, with each group ordered by path
        // ignoring case. For example, folders /r/b and /r/C come before files /r/a.rpt and
        // /r/B.rpt.
        Collections.sort(resultList, new Comparator<FileSystemDirectoryItem>() {

            /**
             * formating Sort items like Windows / like this folder-A, folder-B, file-A, file-B
             * 
             * @param object1 current item
             * @param object2 item who compare for sorting
             * @return the sort value
             */
            public int compare(FileSystemDirectoryItem object1, FileSystemDirectoryItem object2) {

                if (object1.isDirectory() == object2.isDirectory()) {
                    return (object1.getPath().compareToIgnoreCase(object2.getPath()));
                } else {
                    if (object1.isDirectory() && !object2.isDirectory()) {
                        return (-1);
                    } else if (!object1.isDirectory() && object2.isDirectory()) {
                        return (1);
                    } else {
                        return (0);
                    }
                }
            }
        });
        return resultList;
    }

    @Override
    public BasicDirectoryInfo getServerRepositoryInfo(String dirPath, String repoName) throws ModuleException {
        Repository repository = ServerUtils.getRepository(repoName);
        // The repository goes into the thread-local before the null check, so a missing repository
        // also clears any earlier value for this thread.
        currentRepository.set(repository);
        if (repository == null) {
            throw new ModuleException(Msg.getMsg("noRepo"));
        }

        if (dirPath == null) {
            dirPath = ""; //$NON-NLS-1$
        }

        RepoDirectoryItem folderItem = null;
        try {
            // If dirPath names no folder but contains a separator, it is treated as a resource
            // path and its last segment is dropped. For example, reports/sales/q1.rpt is retried
            // as reports, sales and a trailing separator joined with File.separator.
            CCFolder folder = repository.getFolder(dirPath);
            Matcher separatorMatcher = AbstractRepository.SEPARATOR_PATTERN.matcher(dirPath);
            if (folder == null && separatorMatcher.find()) {
                String[] path = AbstractRepository.SEPARATOR_PATTERN.split(dirPath);

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < path.length - 1; i++) {
                    sb.append(path[i]).append(File.separator);
                }
                folder = repository.getFolder(sb.toString());
            }

            // Builds the ancestor chain the same way as getServerFileSystemInfo, so folderItem
            // ends at the repository root.
            while (folder != null) {
                RepoDirectoryItem pos = new RepoDirectoryItem(folder.getRelativePath(), folder.getName(), true, repoName);
                applyPermissionsFlag(folder, pos);

                if (folderItem != null) {
                    folderItem.setParent(pos);
                    pos.getSubDirs().add(folderItem);
                }
                folderItem = pos;

                folder = folder.getParent();
            }

            // The display value is a resource name only when dirPath itself names a resource.
            CCResource resource = repository.getResource(dirPath);

            String displayValue = resource != null ? resource.getName() : null;

            RepoDirectoryInfo info = new RepoDirectoryInfo(displayValue, File.separator, folderItem, repoName);
            return info;

        } catch (PermissionDeniedException e) {
            // can not access this repo -> handle as root folder. Is no error -> no exception is thrown
            return new RepoDirectoryInfo(null, File.separator, folderItem, repoName);
        }
    }

    @Override
    public List<DirectoryItem> getServerRepositoryRoots(String repoName) throws ModuleException {
        List<DirectoryItem> list = new ArrayList<DirectoryItem>(2);

        Repository repository = ServerUtils.getRepository(repoName);
        currentRepository.set(repository);
        // The single returned entry is the repository root, listed as a directory and flagged from
        // its folder permissions.
        CCFolder folder = repository.getRoot();
        RepoDirectoryItem dirItem;
        dirItem = new RepoDirectoryItem(folder.getRelativePath(), folder.getName(), true, repoName);
        applyPermissionsFlag(folder, dirItem);
        list.add(dirItem);

        return list;
    }

    @Override
    public List<RepoDirectoryItem> getRepoSubdirs(String path, String filterName, String repoName) throws ModuleException {
        List<RepoDirectoryItem> list = new ArrayList<RepoDirectoryItem>();
        Repository repository = ServerUtils.getRepository(repoName);
        currentRepository.set(repository);
        // Subfolders are ordered by CCFolder.COMPARATOR and then filtered on their relative path.
        // createRepoItem may return null for the users folder, which is then left out.
        CCFolder folder = repository.getFolder(path);
        List<CCFolder> dirs = folder.getFolders();
        Collections.sort(dirs, CCFolder.COMPARATOR);
        PathFilter filter = PathFilter.getFilter(filterName);
        for (CCFolder f : dirs) {
            if (filter.accepts(f.getRelativePath())) {
                RepoDirectoryItem item = createRepoItem(f, repoName);
                if (item != null) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    @Override
    public List<RepoDirectoryItem> getRepoFiles(String path, String filterName, String repoName) throws ModuleException {
        List<RepoDirectoryItem> list = new ArrayList<RepoDirectoryItem>();
        Repository repository = ServerUtils.getRepository(repoName);
        currentRepository.set(repository);
        // Folders are listed before resources, and each group is sorted by name ignoring case.
        CCFolder folder = repository.getFolder(path);
        List<CCFolder> dirs = folder.getFolders();
        PathFilter filter = PathFilter.getFilter(filterName);

        Collections.sort(dirs, new Comparator<CCFolder>() {

            /**
             * formatting Sort items in folder
             * 
             * @param folderA folder1
             * @param folderB folder2
             * @return return the sort value for folder
             */
            public int compare(CCFolder folderA, CCFolder folderB) {
                return folderA.getName().compareToIgnoreCase(folderB.getName());
            }
        });

        List<CCResource> r = folder.getResources();

        Collections.sort(r, new Comparator<CCResource>() {

            /**
             * formatting Sort items in folder
             * 
             * @param folderA folder1
             * @param folderB folder2
             * @return return the sort value for folder
             */
            public int compare(CCResource folderA, CCResource folderB) {
                return folderA.getName().compareToIgnoreCase(folderB.getName());
            }
        });

        for (CCFolder f : dirs) {
            if (filter.accepts(f.getRelativePath())) {
                RepoDirectoryItem item = createRepoItem(f, repoName);
                if (item != null) {
                    // Also sets the flag for virtual folders, which createRepoItem leaves unset.
                    // For other folders it repeats a flag that can only ever become true.
                    applyPermissionsFlag(f, item);
                    list.add(item);
                }
            }
        }
        for (CCResource repoResource : r) {
            if (filter.accepts(repoResource.getRelativePath())) {
                // Resources pass the same filter on their relative path and always become
                // non-directory items.
                list.add(toRepoItem(repoResource, repoName));
            }
        }
        return list;
    }

    private RepoDirectoryItem toRepoItem(CCResource resource, String repoName) {
        String path;
        // A resource inside a virtual folder gets the wrapped folder's real path plus its own
        // name. For example, wrapped path /reports/ and name a.rpt give /reports/a.rpt.
        if (resource.getParent() instanceof VirtualFolder) {
            path = ((VirtualFolder)resource.getParent()).getWrappedFolder().getRelativePath() + resource.getName();
        } else {
            path = resource.getRelativePath();
        }
        return new RepoDirectoryItem(path, resource.getName(), false, repoName);
    }
    
    @Override
    public EnvironmentalData getCurrentUserData() {
        EnvironmentalData data = new EnvironmentalData();
        // Starts from the localized anonymous label and replaces it only for a named user who is
        // not a system administrator. Administrators and sessions without user info both show the
        // anonymous label.
        String loginUserName = Msg.getMsg("User.anonymous");
        WebUserInfo userInfo = WebUserInfoFactory.getSessionWebUserInfo();
        if (userInfo != null) {
            if (userInfo.getWebUserName() != null && !userInfo.isSystemAdministrator()) {
                loginUserName = userInfo.getWebUserName();
            }
        }
        data.setLoginUserName(loginUserName);
        data.setServerVersion(getVersion());
        return data;
    }

    /**
     * Return the repoItem for the CCFolder.
     * 
     * @param folder a folder
     * @param repoName the name of the repository
     * @return the repoItem for folder
     */
    private RepoDirectoryItem createRepoItem(CCFolder folder, String repoName) {
        // A virtual folder carries both the wrapped folder's real path and its own virtual path.
        // One whose parent is the root gets kind marker 2 instead of a name.
        if (folder instanceof VirtualFolder) {
            if (folder.getParent() != null && folder.getParent().getParent() == null) {
                return new RepoDirectoryItem(((VirtualFolder)folder).getWrappedFolder().getRelativePath(), folder.getRelativePath(), (byte) 2, repoName);
            } else {
                return new RepoDirectoryItem(((VirtualFolder)folder).getWrappedFolder().getRelativePath(), folder.getRelativePath(), folder.getName(), true, repoName);
            }
        } else if (folder.getRelativePath().equals("/users/")) { //$NON-NLS-1$
            // handle virtual "Home Folder"
            if (folder.getParent() != null && folder.getParent().getParent() == null) {
                // The users folder is shown only directly under the root and only when its
                // permissions report the virtual home as active. It then becomes an unnamed item
                // with kind marker 3.
                FolderPermissions permissions = folder.getFolderPermissions();
                if (permissions != null) {
                    VirtualHomeInfo infoService = new VirtualHomeInfo(permissions.getPermissionsInfo());
                    if (infoService.isActive()) {
                        RepoDirectoryItem dirItem = new RepoDirectoryItem(folder.getRelativePath(), null, (byte) 3, repoName);
                        applyPermissionsFlag(folder, dirItem);
                        return dirItem;
                    }
                }
            }
            // In every other case the users folder is hidden; the null return tells callers to
            // skip it.
            return null;
        } else {
            // A plain folder becomes a directory item named after the folder and flagged from its
            // permissions.
            RepoDirectoryItem item = new RepoDirectoryItem(folder.getRelativePath(), folder.getName(), true, repoName);
            applyPermissionsFlag(folder, item);
            return item;
        }
    }

    /**
     * Set the hasPermissionsFile flag
     * 
     * @param folder a folder
     * @param item the item of the folder
     */
    private void applyPermissionsFlag(CCFolder folder, RepoDirectoryItem item) {
        // The flag becomes true only when the folder's permission URL object defines at least one
        // pattern. It is never reset to false, so folders without permissions leave the item
        // unchanged.
        FolderPermissions folderPerms = folder.getFolderPermissions();
        if (folderPerms != null) {
            PermissionUrlObject urlObj = folderPerms.getPermissionUrlObject();
            if (urlObj != null) {
                String[] patterns = urlObj.getPatterns();
                if (patterns != null && patterns.length > 0) {
                    item.setHasPermissionsFile(true);
                }
            }
        }
    }

    /**
     * @return the current version of the server
     */
    private static String getVersion() {
        // Joins fixed parts with dots and appends an empty suffix.
        StringBuffer version = new StringBuffer();

        String suffix = ""; //$NON-NLS-1$

        version.append(13);
        version.append(".").append(1);
        version.append(".").append("225");
        version.append(suffix);
        return version.toString();
    }

    private String getIconUrl(File fileItem, boolean prepareForInline) {
        if (fileItem == null) {
            return null;
        }
        // On macOS the JFileChooser icon is used when a chooser exists, and elsewhere
        // FileSystemView's system icon. Any throw falls back to the look-and-feel's generic folder
        // or file icon.
        Icon icon = null;
        try {
            if (OS.isMac() && getFileChooser() != null) {
                icon = getFileChooser().getIcon(fileItem);
            } else {
                icon = fileSystemView.getSystemIcon(fileItem);
            }
        } catch (Throwable t) {
            icon = UIManager.getIcon(fileItem.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
        }

        // With no icon at all, no URL is produced.
        if (icon == null) {
            icon = UIManager.getIcon(fileItem.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
            if (icon == null) {
                return null;
            }
        }

        // The icon is painted onto a transparent ARGB image of its own size and encoded as PNG; a
        // PNG write error only prints a stack trace.
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        icon.paintIcon(getFileChooser(), graphics, 0, 0);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "PNG", outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Inline mode embeds the PNG as a base64 data URI. Otherwise the image goes into
        // ImageCacheServlet's cache and a relative genImage URL carrying the returned id is given
        // back for that servlet to serve.
        if (prepareForInline) {
            String encodedImage = Base64.encodeBytes(outputStream.toByteArray());
            return "data:image/png;base64," + encodedImage;
        } else {
            String id = ImageCacheServlet.storeImage(image);
            return "genImage?id=" + id;
        }
    }

    private String getDisplayName(File file) {
        String dispName = "";
        try {
            if (OS.isMac() && getFileChooser() != null) {
                dispName = getFileChooser().getName(file);
            } else {
                dispName = fileSystemView.getSystemDisplayName(file);
            }
        } catch (Throwable t) {
            // ignored
        }
        // Falls back to the plain file name, then to the full path string; a root such as / has an
        // empty name and so shows its path.
        if (dispName.length() == 0) {
            dispName = file.getName();
        }
        if (dispName.length() == 0) {
            dispName = file.toString();
        }

        return dispName;
    }

    private JFileChooser getFileChooser() {
        // Created on first use and kept for this instance. If construction throws, the field stays
        // null and creation is retried on the next call.
        if (fileChooser == null) {
            try {
                fileChooser = new JFileChooser();
            } catch (Throwable t) {
                // ignored
            }
        }
        return fileChooser;
    }

    @Override
    public String getRpcContext() {
        return "/commonService";
    }

}
