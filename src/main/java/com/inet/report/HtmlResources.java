package com.inet.report;

/**
 * HTML and Javascript snippets as byte array
 */
public class HtmlResources {

	// Start of HTML
	public final static byte[] htmlOpen = BaseUtils
			.getBytes("<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">\n");

	// Head section start
	public final static byte[] headOpen = BaseUtils.getBytes("<HEAD>");

	// Title tag start
	public final static byte[] titleOpen = BaseUtils.getBytes("<TITLE>");

	// Script tag start
	public final static byte[] scriptOpen = BaseUtils.getBytes("<SCRIPT type=\"text/javascript\">\n<!--\n");

	// Script tag end
	public final static byte[] scriptClose = BaseUtils.getBytes("-->\n</SCRIPT>\n");

	// Script include start (<script src="url"></script>
	public final static byte[] scriptSrcOpen = BaseUtils
			.getBytes("<SCRIPT type=\"text/javascript\" language=\"JavaScript\" src=\"");

	// Script include end
	public final static byte[] scriptSrcClose = BaseUtils.getBytes("\"></SCRIPT>\n");

	// style sheet part open ("<style> @import url(")
	public final static byte[] styleImportOpen = BaseUtils.getBytes("<style type=\"text/css\"> @import url(\"");

	// style sheet part close
	public final static byte[] styleImportClose = BaseUtils.getBytes("\");</style>\n");

	// meta tag, defines UTF8 as charset
	public final static byte[] metaCharset = BaseUtils
			.getBytes("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />");

	// XML declaration
	public final static byte[] xmlDeclaration = BaseUtils.getBytes("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
}
