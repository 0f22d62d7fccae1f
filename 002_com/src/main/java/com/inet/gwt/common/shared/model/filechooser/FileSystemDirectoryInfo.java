package com.inet.gwt.common.shared.model.filechooser;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.inet.gwt.common.client.ClientSettings;
import com.inet.gwt.common.client.Services;

import java.util.List;

/**
 * Client-side info for the server file system. The roots are fetched per request instead of being
 * stored.
 */
@SuppressWarnings( "serial")
public class FileSystemDirectoryInfo extends BasicDirectoryInfo {

    /**
     * Needed by GWT-RPC; all the fields are filled by deserialization.
     */
    private FileSystemDirectoryInfo() {
        // for GWT-RPC
        super( null, null, null );
    }

    public FileSystemDirectoryInfo( String filename, String fileSeparator, DirectoryItem initialRootItem ) {
        super( filename, fileSeparator, initialRootItem );
    }

    /**
     * get the root items
     * 
     * @param callback callback, the calling thread will continue until the callback is called and the items are
     *            available.
     */
    @Override
    public void getRootItems( AsyncCallback<List<DirectoryItem>> callback ) {
        // The server parameter means hide hidden files, so the show-hidden setting is negated
        // here.
        Services.getCommonService().getServerFileSystemRoots( !ClientSettings.isShowHiddenFiles(), callback );
    }
}
