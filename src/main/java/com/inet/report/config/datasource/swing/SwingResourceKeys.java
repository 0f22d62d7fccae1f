package com.inet.report.config.datasource.swing;

/**
 * Helper class for resources
 */
public class SwingResourceKeys
{

    /**
     * <code>cc.description</code>
     */
    public static final String CC_DESCRIPTION = "cc.description";

    /**
     * <code>cc.subtitle</code>
     */
    public static final String CC_SUBTITLE = "cc.subtitle";

    /**
     * <code>cc.title</code>
     */
    public static final String CC_TITLE = "cc.title";

    /**
     * <code>dsc.configNameAlreadyExists</code>
     */
    public static final String DSC_CONFIG_NAME_ALREADY_EXISTS = "dsc.configNameAlreadyExists";

    /**
     * <code>dsc.enterConfigName</code>
     */
    public static final String DSC_ENTER_CONFIG_NAME = "dsc.enterConfigName";

    /**
     * <code>dsc.classIsNoDatabase</code>
     */
    public static final String DSC_CLASS_NO_DATABASE = "dsc.classIsNoDatabase";

    /**
     * <code>dsm.systemtab</code>
     */
    public static final String DSM_SYSTEM_TAB = "dsm.systemtab";

    /**
     * <code>dsm.usertab</code>
     */
    public static final String DSM_USER_TAB = "dsm.usertab";

    /**
     * <code>dsm.temptab</code>
     */
    public static final String DSM_TEMP_TAB = "dsm.temptab";

    /**
     * <code>emi.nocon</code>
     */
    public static final String EMI_NOCON = "emi.nocon";

    /**
     * <code>emi.nodriver</code>
     */
    public static final String EMI_NODRIVER = "emi.nodriver";

    /**
     * <code>emi.nodbclass</code>
     */
    public static final String EMI_NODBCLASS = "emi.nodbclass";

    /**
     * <code>emi.duplproperty</code>
     */
    public static final String EMI_DUPL_PROPERTY = "emi.duplproperty";

    /**
     * <code>emi.file_exists_overwrite</code>
     */
    public static final String EMI_FILE_EXISTS_OVERWRITE = "emi.file_exists_overwrite";

}
