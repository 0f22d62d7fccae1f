package com.inet.gwt.common.shared.model.filechooser;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.io.Serializable;
import java.util.List;

/**
 * Gives the file chooser its start point. Each subclass decides where the root items come from.
 */
public abstract class BasicDirectoryInfo implements Serializable {

    private DirectoryItem initialRootItem;
    private String filename;
    private String fileSeparator;

    /**
     * Any of the arguments may be null, because the subclasses pass all nulls in their RPC
     * constructors.
     */
    public BasicDirectoryInfo( String filename, String fileSeparator, DirectoryItem initialRootItem ) {
        this.filename = filename;
        this.fileSeparator = fileSeparator;
        this.initialRootItem = initialRootItem;
    }

    /**
     * get the root items
     * 
     * @param callback callback, the calling thread will continue until the callback is called and the items are
     *            available.
     */
    public abstract void getRootItems( AsyncCallback<List<DirectoryItem>> callback );

    public DirectoryItem getInitialRootItem() {
        return initialRootItem;
    }

    public String getFileSeparator() {
        return fileSeparator;
    }

    public void setFileSeparator( String fileSeparator ) {
        this.fileSeparator = fileSeparator;
    }

    public String getFilename() {
        return filename;
    }
}
