/*
 * Holds fixed HTML and XML markup snippets as byte arrays, produced once by BaseUtils.getBytes
 * when the class loads.
 */
package com.inet.report;

/**
 * HTML fragments as bytes
 */

public final class HtmlFragments {

  public static final byte[] htmlOpen =
    BaseUtils.getBytes("<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">\n");

  public static final byte[] headOpen = BaseUtils.getBytes("<HEAD>");

  public static final byte[] titleOpen = BaseUtils.getBytes("<TITLE>");

  /**
   * scriptOpen and scriptClose wrap inline script inside an HTML comment. They must be written as
   * a pair around the script body.
   */
  public static final byte[] scriptOpen =
    BaseUtils.getBytes("<SCRIPT type=\"text/javascript\">\n<!--\n");

  public static final byte[] scriptClose = BaseUtils.getBytes("-->\n</SCRIPT>\n");

  /**
   * scriptSrcOpen ends inside an open src attribute, so the script URL goes between it and
   * scriptSrcClose. styleImportOpen and styleImportClose pair up the same way around a URL.
   */
  public static final byte[] scriptSrcOpen =
    BaseUtils.getBytes("<SCRIPT type=\"text/javascript\" language=\"JavaScript\" src=\"");

  public static final byte[] scriptSrcClose = BaseUtils.getBytes("\"></SCRIPT>\n");

  public static final byte[] styleImportOpen = BaseUtils.getBytes("<style type=\"text/css\"> @import url(\"");

  public static final byte[] styleImportClose = BaseUtils.getBytes("\");</style>\n");

  public static final byte[] metaCharset =
      BaseUtils.getBytes("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />");

  public static final byte[] xmlDeclaration =
      BaseUtils.getBytes("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");

}
