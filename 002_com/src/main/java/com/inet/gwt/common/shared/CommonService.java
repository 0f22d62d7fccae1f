package com.inet.gwt.common.shared;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.inet.gwt.common.shared.model.EnvironmentalData;
import com.inet.gwt.common.shared.model.filechooser.BasicDirectoryInfo;
import com.inet.gwt.common.shared.model.filechooser.DirectoryItem;
import com.inet.gwt.common.shared.model.filechooser.FileSystemDirectoryItem;
import com.inet.gwt.common.shared.model.filechooser.RepoDirectoryItem;
import com.inet.report.SkipDotNetCapitalizing;

import java.util.List;

/**
 * This service get all information for every dialog from the server and send
 * their data for any resource provider.
 *
 */
@SkipDotNetCapitalizing
@RemoteServiceRelativePath("commonService")
public interface CommonService extends RemoteService {

    /**
     * This method get all server information for the file chooser dialog and
     * their data for any resource provider.
     *
     * @param startPath
     *            - the path which is the current initial root item
     * @param caseSensitive
     *            - if the file system is sensitive
     * @return BasicDirectoryInfo - the server information
     */
    BasicDirectoryInfo getServerFileSystemInfo( String startPath, boolean caseSensitive );

    /**
     * This method get all roots of the file system server for any resource
     * provider.
     *
     * @param hideHiddenFiles
     *            - true, if hidden files should not be shown
     * @return List - a list of DirectoryItem as all roots of the file system
     */
    List<DirectoryItem> getServerFileSystemRoots( boolean hideHiddenFiles );

    /**
     * This method get all sub-directory of the current path in the file system
     * server for any resource provider.
     *
     * @param parent
     *            - the current path in the file system server
     * @param typeHint
     *            - the type of which directories are searched
     * @param hideHidden
     *            - true, if hidden files should not be shown
     * @return List - a list of FileSystemDirectoryItem as all sub-directory of
     *         the current path in the file system server for any resource
     *         provider.
     */
    List<FileSystemDirectoryItem> getFileSystemSubdirs( String parent, String typeHint, boolean hideHidden );

    /**
     * This method get all files of the current path in the file system server
     * for any resource provider.
     *
     * @param parent
     *            - the current path in the file system server
     * @param typeHint
     *            - the type of which directories are searched
     * @param hideHiddenFiles
     *            - true, if hidden files should not be shown
     * @return List - a list of FileSystemDirectoryItem as all files of the
     *         current path in file the file system server
     */
    List<FileSystemDirectoryItem> getFileSystemFiles( String parent, String typeHint, boolean hideHiddenFiles );

    /**
     * This method get all server information for the file chooser dialog and
     * their data from repository server for any resource provider.
     *
     * @param repo
     *            - the virtual directory name of the repository
     * @param startPath
     *            - the path which is the current initial root item
     * @return BasicDirectoryInfo - the repository server information
     * @throws ModuleException
     *             -
     */
    BasicDirectoryInfo getServerRepositoryInfo( String repo, String startPath ) throws ModuleException;

    /**
     * This method get all roots of the repository server for any resource
     * provider.
     *
     * @param virtualPath
     *            - the virtual directory name of the repository
     * @return List - a list of DirectoryItem as all roots of the repository
     *         server
     * @throws ModuleException
     *             -
     */
    List<DirectoryItem> getServerRepositoryRoots( String virtualPath ) throws ModuleException;

    /**
     * This method get all sub-directory of a virtual path from the repository
     * server for any resource provider.
     *
     * @param parent
     *            - the parent virtual path of repository server
     * @param typeHint
     *            - the type of which directories are searched
     * @param repo
     *            - the virtual name of the repository
     * @return List - a list of DirectoryItem as all sub-directory of a virtual
     *         path from the repository server for any resource provider.
     * @throws ModuleException
     *             -
     */
    List<RepoDirectoryItem> getRepoSubdirs( String parent, String typeHint, String repo ) throws ModuleException;

    /**
     * This method get all files of a virtual path from the repository server
     * for any resource provider.
     *
     * @param parent
     *            - the parent virtual path of repository server
     * @param typeHint
     *            - the type of which directories are searched
     * @param repo
     *            - the virtual name of the repository
     * @return List - a list of DirectoryItem as all files of a virtual path
     *         from the repository server for any resource provider.
     * @throws ModuleException
     *             -
     */
    List<RepoDirectoryItem> getRepoFiles( String parent, String typeHint, String repo ) throws ModuleException;

    /**
     * This method get all server information from the server for any resource
     * provider.
     *
     * @return EnvironmentalData - the environmental data stored in the server
     *         module for any resource provider
     */
    EnvironmentalData getCurrentUserData();
}
