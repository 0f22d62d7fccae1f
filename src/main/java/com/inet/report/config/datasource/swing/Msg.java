package com.inet.report.config.datasource.swing;

/**
 * Class containing final static strings for the keys in the language file
 */
public class Msg {

    ///////////////////////
    /* DataBaseDialog    */
    ///////////////////////

    /**
     * If you enter a name which is already existing for a connection / DataSource
     */
    public static final String DSC_CONFIG_NAME_ALREADY_EXISTS = "dsc.configNameAlreadyExists";
    /**
     * Title for enter a name for a connection
     */
    public static final String DSC_ENTER_CONFIG_NAME = "dsc.enterConfigName";
    /**
     * Text displayed if a connection is selected instead of a DataSource
     */
    public static final String DSC_CLASS_NO_DATABASE = "dsc.classIsNoDatabase";
    /**
     * TExt shown if the driver cannot be loaded
     */
    public static final String DSC_DATABASE_CLASS_NOT_FOUND = "dsc.databaseClassNotFound";

    ///////////////////////
    /* DataBaseSourceMgnt*/
    ///////////////////////

    /**
     * The System Tab
     */
    public static final String DSM_SYSTEM_TAB = "dsm.systemtab";
    /**
     * The User Tab
     */
    public static final String DSM_USER_TAB = "dsm.usertab";
    /**
     * The Temp Tab
     */
    public static final String DSM_TEMP_TAB = "dsm.temptab";

    ////////////////////////////
    /* Export Import Messages */
    ////////////////////////////

    /**
     * The text on duplicate keys in property tables
     */
    public static final String EMI_DUPL_PROPERTY = "emi.duplproperty";
    /**
     * Ask for overwrite file
     */
    public static final String EMI_FILE_EXISTS_OVERWRITE = "emi.file_exists_overwrite";

}
