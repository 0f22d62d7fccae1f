package com.inet.report.adhoc.server.migration.xml;

/**
 * Base of the report objects of an old Ad Hoc report XML, like a data set.
 */
public abstract class ReportObject extends XmlElementReader {
}
