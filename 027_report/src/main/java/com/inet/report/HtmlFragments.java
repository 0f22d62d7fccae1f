package com.inet.report;

/**
 * HTML fragments as bytes
 */

public final class HtmlFragments {

  /**
   * Each fragment is converted to bytes once, when the class loads, by ReportLogger.stringToBytes.
   */
  public static final byte[] htmlOpen =
    ReportLogger.stringToBytes("<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">\n");

  public static final byte[] headOpen = ReportLogger.stringToBytes("<HEAD>");

  public static final byte[] titleOpen = ReportLogger.stringToBytes("<TITLE>");

  /**
   * scriptOpen and scriptClose wrap the script body in an HTML comment and must be used as a pair.
   */
  public static final byte[] scriptOpen =
    ReportLogger.stringToBytes("<SCRIPT type=\"text/javascript\">\n<!--\n");

  public static final byte[] scriptClose = ReportLogger.stringToBytes("-->\n</SCRIPT>\n");

  /**
   * This ends inside the src attribute; the URL goes between it and scriptSrcClose.
   * styleImportOpen and styleImportClose work the same way.
   */
  public static final byte[] scriptSrcOpen =
    ReportLogger.stringToBytes("<SCRIPT type=\"text/javascript\" language=\"JavaScript\" src=\"");

  public static final byte[] scriptSrcClose = ReportLogger.stringToBytes("\"></SCRIPT>\n");

  public static final byte[] styleImportOpen = ReportLogger.stringToBytes("<style type=\"text/css\"> @import url(\"");

  public static final byte[] styleImportClose = ReportLogger.stringToBytes("\");</style>\n");

  public static final byte[] metaCharset =
      ReportLogger.stringToBytes("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />");

  public static final byte[] xmlDeclaration =
      ReportLogger.stringToBytes("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");

}
