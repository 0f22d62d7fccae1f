package com.inet.gwt.common.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.inet.gwt.common.shared.model.EnvironmentalData;
import com.inet.gwt.common.shared.model.filechooser.BasicDirectoryInfo;
import com.inet.gwt.common.shared.model.filechooser.DirectoryItem;
import com.inet.gwt.common.shared.model.filechooser.FileSystemDirectoryItem;
import com.inet.gwt.common.shared.model.filechooser.RepoDirectoryItem;

import java.util.List;

/**
 * The asynchronous interface for {@link CommonService}
 * which gets all information for every dialog from the server and
 * puts their data on all resources provider.
 */
public interface CommonServiceAsync {

    /**
     * This method get all server information for the file chooser dialog and
     * their data for any resource provider and
     * returns it back to given AsyncCallback.
     *
     * @param startPath
     *            - the path which is the current initial root item
     * @param caseSensitive
     *            - if the file system is sensitive
     * @param callback
     *            - the AsyncCallback for any server information for the file chooser dialog
     *              as BasicDirectoryInfo
     */
    void getServerFileSystemInfo( String startPath, boolean caseSensitive, AsyncCallback<BasicDirectoryInfo> callback );

    /**
     * This method get all SubDir items of the current path in the
     * filesystem server for any resource provider and
     * returns it back to given AsyncCallback.
     *
     * @param parent
     *            - the current path in the file system server
     * @param typeHint
     *            - the type of which directories are searched
     * @param hideHiddenFiles
     *            - true, if the hiddenFiles are do not visible and false if they are visible.
     * @param callback
     *            - the AsyncCallback for files of the current path in the file
     *            system server for any resource provider as List of FileSystemDirectoryItem
     */
    void getFileSystemSubdirs( String parent, String typeHint, boolean hideHiddenFiles,
        AsyncCallback<List<FileSystemDirectoryItem>> callback );

    /**
     * This method get all files of the current path in the file system server
     * for any resource provider and
     * returns it back to given AsyncCallback.
     *
     * @param parent
     *            - the current path in the file system server
     * @param typeHint
     *            - the type of which files are searched
     * @param hideHiddenFiles
     *            - true, if the hiddenFiles are do not visible and false if they are visible.
     * @param callback
     *            - the AsyncCallback for all files of the current path in the file
     *            system server for any resource provider as List of FileSystemDirectoryItem
     */
    void getFileSystemFiles( String parent, String typeHint, boolean hideHiddenFiles,
        AsyncCallback<List<FileSystemDirectoryItem>> callback );

    

    /**
     * This method get all RepoDirectoryItem items of a virtual path from the repository
     * server for any resource provider and
     * returns it back to given AsyncCallback.
     *
     * @param parent
     *            - the parent virtual path of repository server
     * @param typeHint
     *            - the type of which directories are searched
     * @param repo
     *            - the virtual name of the repository
     * @param callback
     *            - the AsyncCallback for all SubDir items of a virtual path from the repository
     *            server for any resource provider as List of RepoDirectoryItem
     */
    void getRepoSubdirs( String parent, String typeHint, String repo,
        AsyncCallback<List<RepoDirectoryItem>> callback );

    /**
     * This method get all files of a virtual path from the repository server
     * for any resource provider and
     * returns it back to given AsyncCallback.
     *
     * @param parent
     *            - the parent virtual path of repository server
     * @param typeHint
     *            - the type of which directories are searched
     * @param repo
     *            - the virtual name of the repository
     * @param callback
     *            - the AsyncCallback for all files of a virtual path from the repository
     *            server for any resource provider as List of RepoDirectoryItem
     */
    void getRepoFiles( String parent, String typeHint, String repo,
        AsyncCallback<List<RepoDirectoryItem>> callback );

    /**
     * This method get all server information from the repository server for any resource
     * provider and returns it back to given AsyncCallback.
     *
     * @param repo
     *            - the virtual directory name of the repository
     * @param startPath
     *            - the path which is the current initial root item          
     * @param callback
     *            - the AsyncCallback for all server information from the repository
     *            server for any resource provider as BasicDirectoryInfo
     */
    void getServerRepositoryInfo( String repo, String startPath, AsyncCallback<BasicDirectoryInfo> callback );
    
    /**
     * This method get all server information from the server for any resource
     * provider and returns it back to given AsyncCallback.
     *
     * @param callback
     *            - the AsyncCallback for the environmental data stored in the server
     *            module for any resource provider as EnvironmentalData
     */
    void getCurrentUserData( AsyncCallback<EnvironmentalData> callback );
    
    /**
     * This method get all roots of the file system server for any resource
     * provider and returns it back to given AsyncCallback.
     *
     * @param hideHiddenFiles
     *            - true, if hidden files should not be shown
     * @param callback
     *            - the AsyncCallback for all roots with default root model of the file system server for any resource
     *            provider as List of DirectoryItem
     */
    void getServerFileSystemRoots( boolean hideHiddenFiles,
        AsyncCallback<List<DirectoryItem>> callback );

    /**
     * This method get all roots of the repository server for any resource
     * provider and returns it back to given AsyncCallback.
     *
     * @param virtualPath
     *            - the virtual directory name of the repository
     * @param callback
     *            - the AsyncCallback for all roots with default root model of the repository server for any resource
     *            provider as List of DirectoryItem
     */
    void getServerRepositoryRoots( String virtualPath, AsyncCallback<List<DirectoryItem>> callback );
}
