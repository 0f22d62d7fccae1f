package com.inet.report.cache;

import com.inet.annotations.PublicApi;
import com.inet.report.ReportException;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

/**
 * This exception occurs, if a key not exists in the cache.
 */
@PublicApi
public class KeyNotFoundException extends ReportException {

    /**
     * @param key the key which was not found
     */
    public KeyNotFoundException(ReportCacheKey key) {
        // The message is looked up by the KeyNotFound error code name with the missing key as
        // argument.
        super(Msg.getMsg(ReportErrorCode.KeyNotFound.name(), key), ReportErrorCode.KeyNotFound.getErrorCodeNumber());
    }

}
