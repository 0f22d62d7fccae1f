package com.inet.adhoc.base.page;

/**
 * Page types
 */
public enum PageType
{
    /**
     * Report page for the report selection
     */
    Report,
    /**
     * DB Datasource page for the database selection
     */
    Datasource,
    /**
     * Linking page for the table selection and table relation definition
     */
    VisualLinking,
    /**
     * DataView page for the field selection
     */
    DataView,
    /**
     * Column page to defined out fields
     */
    Column,
    /**
     * Filter page for the filter definition
     */
    Filter,
    /**
     * Group page for group definition
     */
    Groups,
    /**
     * Summary page for summary field definition
     */
    Summary,
    /**
     * Chart page for chart definition
     */
    Chart,
    /**
     * Crosstab page for crosstab definition
     */
    Crosstab,
    /**
     * Mailing label page with mailing label definition
     */
    MailingLabel,
    /**
     * Document page to set document properties after report generation
     */
    Document,
    /**
     * Next page
     */
    Next,
    /**
     * Previous page
     */
    Previous,
    /**
     * CSV datasource page for csv file selection
     */
    CSVData,
    /**
     * ReportInfo page for report information
     */
    ReportInfo,
    /**
     * External visual linking
     */
    RemoteVL;

    /**
     * Get the key for getting the i18n PageType value
     * 
     * @return the key for getting the i18n PageType value
     */
    public final String getI18nKey()
    {
        // Key is built from the constant name, e.g. "PageType.Filter", so renaming a constant
        // breaks its translations.
        return "PageType." + this.name();
    }

    /**
     * Get the key for getting the i18n PageType description
     *
     * @return the key for getting the i18n PageType description
     */
    public final String getDescriptionKey()
    {
        // Example: "PageType.Filter.Desc".
        return getI18nKey() + ".Desc";
    }
}
