package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.i18n.Msg;

/**
 * occurs if DatabaseCache can't find a ReportCacheKey
 */
public class KeyNotFoundException extends ReportException {

    /**
     * create a new exception, given a ReportCacheKey
     *
     * @param key the ReportCacheKey not found
     */
    public KeyNotFoundException( ReportCacheKey key ) {
        super("KeyNotFound", Msg.getMsgNumber("KeyNotFound"));
        Object[] param = new Object[1];
        param[0] = key;
        msg = Engine.getMsgStatic().getMsg("KeyNotFound", param);
    }
}
