/*
 * Pairs each error constant with an i18n key and a small index, and builds two numeric error codes
 * from that index by adding one of two fixed offsets. Finding a constant from its key goes through
 * a static map. The map is filled the first time getCodeByKey runs, and that method is
 * synchronized, so filling and reading happen under the same class lock.
 */
package com.inet.adhoc.base.i18n;

import java.util.HashMap;
import java.util.Map;

/**
 * Error codes with their i18n keys.
 */
public enum ErrorCodes {

    /**
     * Indices run from 1 to 23 without repeats, and both codes are built from them, so a new
     * constant needs an index that no other constant uses.
     */
    adhocInactive("error.adhocInactive", 1),
    checkDBStatement("error.checkDBStatement", 2),
    dbViewRemoved("error.dbViewRemoved", 3),
    forbidden("error.forbidden", 4),
    heading("error.heading", 5),
    pageNotReportPage("error.illegal.pageNotReportPage", 6),
    info("error.info", 7),
    internalError("error.internalError", 8),
    layoutRemoved("error.layoutRemoved", 9),
    noDatasource("error.noDatasource", 10),
    noLayouts("error.noLayouts", 11),
    linkingError("error.response.linkingError", 12),
    nullPageRequested("error.response.nullPageRequested", 13),
    pageInactive("error.response.pageInactive", 14),
    requiresDatasource("error.response.requiresDatasource", 15),
    requiresDBView("error.response.requiresDBView", 16),
    requiresTable("error.response.requiresTable", 17),
    requiresTemplate("error.response.requiresTemplate", 18),
    serverRestart("error.serverRestart", 19),
    plusVersionRequired("error.plusVersionRequired", 20),
    missingEngine("error.missingEngine", 21),
    requiresParameters("error.requiresParameters", 22),
    uploadEmpty("error.uploadEmpty", 23);

    /**
     * Offset of the AdHoc error codes.
     */
    public static final int ADHOC_ERROR_OFFSET = 1000000;

    /**
     * Offset of the CC compatible error codes.
     */
    public static final int CC_ERROR_OFFSET = 7200;

    /**
     * Only getCodeByKey reads or writes this map, always while holding the class lock.
     */
    private static final Map<String, ErrorCodes> codesByKey = new HashMap<String, ErrorCodes>();

    private final String i18nKey;

    private final int errorIndex;

    private ErrorCodes(String i18nKey, int errorIndex) {
        this.i18nKey = i18nKey;
        this.errorIndex = errorIndex;
    }

    /**
     * For example, forbidden has index 4, so its code is 1000000 + 4 = 1000004.
     */
    public final int getErrorCode() {
        return ADHOC_ERROR_OFFSET + errorIndex;
    }

    /**
     * With the same index 4, forbidden gives 7200 + 4 = 7204.
     */
    public final int getErrorCodeCC() {
        return CC_ERROR_OFFSET + errorIndex;
    }

    public final String getI18nKey() {
        return i18nKey;
    }

    public static synchronized ErrorCodes getCodeByKey(String key) {
        // An empty map means this is the first lookup. All keys differ, so after the fill the map
        // holds 23 entries.
        if (codesByKey.size() == 0) {
            for (ErrorCodes code : values()) {
                codesByKey.put(code.i18nKey, code);
            }
        }
        // A key that is unknown, or null, returns null.
        return codesByKey.get(key);
    }

}
