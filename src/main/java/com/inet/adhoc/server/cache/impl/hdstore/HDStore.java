package com.inet.adhoc.server.cache.impl.hdstore;

import com.inet.adhoc.server.cache.impl.EmptyFolder;
import com.inet.adhoc.server.cache.intf.AdHocFolder;
import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.report.BaseUtils;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.io.File;

/**
 * Implementation of IStore using hard disc access to read the files from.
 */
public class HDStore implements IStore {

    private final File rootDirectory;

    private AdHocFolder rootFolder;

    private AdHocFolder emptyFolder = new EmptyFolder( "---" );

    private boolean errorReported = false;

    /**
     * @param rootDirectory the root of the store / base folder of the store
     */
    public HDStore( File rootDirectory ) {
        this.rootDirectory = rootDirectory;
        this.rootFolder = new HDFolder( rootDirectory, null );

    }

    @Override
    public AdHocFolder getRootFolder() {
        // Readability is checked on every call, so the store recovers when the directory becomes
        // readable again.
        if( !rootDirectory.canRead() ) {
            // The error is logged once per store instance, not on every call.
            if( BaseUtils.isError() && !errorReported ) {
                BaseUtils.error( Msg.getMsg( ErrorCode.errorCreatingStoreHD.name() ) );
                errorReported = true;
            }
            // Callers get a named empty folder instead of null.
            return emptyFolder;
        }
        return rootFolder;
    }
}
