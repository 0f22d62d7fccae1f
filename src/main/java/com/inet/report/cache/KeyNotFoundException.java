package com.inet.report.cache;

import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

/**
 * Exception that is thrown if a key was not found in the cache.
 */
public class KeyNotFoundException extends ReportException {

    /**
     * @param key the key that was not found
     */
    public KeyNotFoundException( ReportCacheKey key ) {
        // The key is handed to the message text as its argument.
        super( Msg.getMsg( ErrorCode.KeyNotFound.name(), key ), ErrorCode.KeyNotFound.getErrorCodeNumber() ); 
    }

}
