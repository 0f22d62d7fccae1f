package com.inet.report;

/**
 * HTML and Javascript snippets as byte array
 */
public class HtmlResources {

	// Start of HTML
	public final static byte[] htmlOpen = BaseUtils
			.toBytes("<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">\n");

	// Head section start
	public final static byte[] headOpen = BaseUtils.toBytes("<HEAD>");

	// Title tag start
	public final static byte[] titleOpen = BaseUtils.toBytes("<TITLE>");

	// Script tag start
	public final static byte[] scriptOpen = BaseUtils.toBytes("<SCRIPT type=\"text/javascript\">\n<!--\n");

	// Script tag end
	public final static byte[] scriptClose = BaseUtils.toBytes("-->\n</SCRIPT>\n");

	// Script include start (<script src="url"></script>
	public final static byte[] scriptSrcOpen = BaseUtils
			.toBytes("<SCRIPT type=\"text/javascript\" language=\"JavaScript\" src=\"");

	// Script include end
	public final static byte[] scriptSrcClose = BaseUtils.toBytes("\"></SCRIPT>\n");

	// style sheet part open ("<style> @import url(")
	public final static byte[] styleImportOpen = BaseUtils.toBytes("<style type=\"text/css\"> @import url(\"");

	// style sheet part close
	public final static byte[] styleImportClose = BaseUtils.toBytes("\");</style>\n");

	// meta tag, defines UTF8 as charset
	public final static byte[] metaCharset = BaseUtils
			.toBytes("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />");

	// XML declaration
	public final static byte[] xmlDeclaration = BaseUtils.toBytes("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
}
