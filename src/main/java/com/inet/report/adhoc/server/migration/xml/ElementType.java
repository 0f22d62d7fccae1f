package com.inet.report.adhoc.server.migration.xml;

/**
 * The page types of an old Ad Hoc report XML, as written in its PageType elements.
 */
public enum ElementType {
    Report,
    Datasource,
    VisualLinking,
    DataView,
    Column,
    Filter,
    Groups,
    Summary,
    Chart,
    Crosstab,
    MailingLabel,
    Document,
    Next,
    Previous,
    CSVData,
    ReportInfo,
    RemoteVL
}
