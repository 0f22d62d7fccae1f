/*
 * Answers requests from the report viewer. writeViewerPage builds an HTML page that embeds the
 * viewer applet, with its settings taken from request properties. handleRequest deals with stop,
 * ping and search itself and passes every other command to dispatchCommand, which looks up a
 * ToClientCmd in the static commandHandlers table. The handlers wait on the shared Cache for
 * rendered pages, page counts or group trees. They call sendFailedReport so that a failed render
 * gets an error page instead, then write a header followed by the body. writeHttpHeader picks the
 * framing from sock: null writes a raw HTTP/1.1 header into the stream, a non-Boolean is cast to a
 * servlet response, and Boolean.FALSE writes only the content type.
 */
package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.ErrorResponse;
import com.inet.report.HttpResponseHeaders;
import com.inet.report.PromptRequestWarning;
import com.inet.report.PropertiesChecker;
import com.inet.report.RemoteInterface;
import com.inet.report.ReportConfig;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportPreparer;
import com.inet.report.ViewerResponses;
import com.inet.report.ajax.CacheSearchHandler;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.permissions.PathPermissionException;
import com.inet.report.svg.SvgExporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

/**
 *  This class contains utility methods for processing viewer requests.
 *
 */
public class ViewerResponder {

	/**
	 * Fragments of the viewer page and of the raw HTTP header, converted to bytes once, so that
	 * writeViewerPage and writeHttpHeader can copy them straight into a buffer or stream.
	 */
	private static final byte[] htmlEndTag = BaseUtils.toBytes( "</HTML>\n" ); //$NON-NLS-1$
	private static final byte[] bodyEndTag = BaseUtils.toBytes( "</BODY>\n" ); //$NON-NLS-1$
	private static final byte[] javaInactiveNotice = BaseUtils
			.toBytes( "<param name=\"codebase_lookup\" value=\"false\">\n<div>\n<h1>Java is not active in your Browser</h1>\n<p>\nYou have to activate Java for your browser to display the content of this page.\nYou can download Java at <a href=\"http://www.java.com/download/\" title=\"SUN Java download\">http://www.java.com/de/download/</a>.\n</p>\n</div>\n</applet>\n" ); //$NON-NLS-1$
	/**
	 * Default archive name: it is written alone, or after the configured viewer directory and a
	 * '/' when that directory also supplied the codebase.
	 */
	private static final byte[] viewerJarName = BaseUtils.toBytes( "CC-Viewer.jar" ); //$NON-NLS-1$
	private static final byte[] archiveParamStart = BaseUtils.toBytes( "<param name=\"Archive\" value=\"" ); //$NON-NLS-1$
	private static final byte[] loggingParamStart = BaseUtils.toBytes( "<param name=\"HasLoggingEnabled\" value=" ); //$NON-NLS-1$
	private static final byte[] toolBarParamStart = BaseUtils.toBytes( "<param name=\"HasToolBar\" value=" ); //$NON-NLS-1$
	private static final byte[] textSearchParamStart = BaseUtils.toBytes( "<param name=\"HasTextSearchControls\" value=" ); //$NON-NLS-1$
	private static final byte[] zoomControlParamStart = BaseUtils.toBytes( "<param name=\"HasZoomControl\" value=" ); //$NON-NLS-1$
	private static final byte[] printButtonParamStart = BaseUtils.toBytes( "<param name=\"HasPrintButton\" value=" ); //$NON-NLS-1$
	private static final byte[] statusBarParamStart = BaseUtils.toBytes( "<param name=\"HasStatusBar\" value=" ); //$NON-NLS-1$
	private static final byte[] refreshButtonParamStart = BaseUtils.toBytes( "<param name=\"HasRefreshButton\" value=" ); //$NON-NLS-1$
	private static final byte[] exportButtonParamStart = BaseUtils.toBytes( "<param name=\"HasExportButton\" value=" ); //$NON-NLS-1$
	private static final byte[] groupTreeParamStart = BaseUtils.toBytes( "<param name=\"HasGroupTree\" value=" ); //$NON-NLS-1$
	private static final byte[] promptOnRefreshParamStart = BaseUtils.toBytes( "<param name=\"PromptOnRefresh\" value=" ); //$NON-NLS-1$
	private static final byte[] reportNameParamStart = BaseUtils.toBytes( "<param name=\"ReportName\" value=\"" ); //$NON-NLS-1$
	private static final byte[] autoRefreshParamStart = BaseUtils.toBytes( "<param name=\"AutoRefresh\" value=\"" ); //$NON-NLS-1$
	private static final byte[] cookieParamStart = BaseUtils.toBytes( "<param name=\"cookie\" value=\"" ); //$NON-NLS-1$
	private static final byte[] javaArgumentsParam = BaseUtils.toBytes( "<param name=\"java_arguments\" value=\"-Xmx128m\">" ); //$NON-NLS-1$
	private static final byte[] appletIdClose = BaseUtils
			.toBytes( "\" id=\"ReportViewer\" width=\"100%\" height=\"100%\">\n" ); //$NON-NLS-1$
	/**
	 * Codebase suffix used only when neither a codebase property nor a configured viewer directory
	 * exists; it is appended to application_context, or written alone without one.
	 */
	private static final byte[] crystalClearContextPath = BaseUtils.toBytes( "/crystalclear" ); //$NON-NLS-1$
	private static final byte[] codebaseAttrClose = BaseUtils.toBytes( "\" codebase=\"" ); //$NON-NLS-1$
	private static final byte[] appletOpenTag = BaseUtils.toBytes( "<applet code=\"" ); //$NON-NLS-1$
	private static final byte[] viewerStyleSheet = BaseUtils
			.toBytes( "<style>div[adblocktab=true], a.visible {display:none !important; visibility:hidden !important;}body applet {position:absolute; top:0px;left:0px;}body {overflow:hidden;} h1, p {margin: 20px 20px 0px 20px; font: 10pt/1.5 Verdana,Arial} h1 {font-size: 14pt; border-bottom:1px solid #B7B7B7;} a {text-decoration:none;color:#0041B7} a:hover {text-decoration:underline} p{width: 30%; min-width: 300px;}</style>" ); //$NON-NLS-1$
	private static final byte[] bodyOpenTag = BaseUtils
			.toBytes( "<BODY style=\"margin:0px; padding: 0px;\" bgcolor=\"" ); //$NON-NLS-1$
	public static final byte[] titleEndTag = BaseUtils.toBytes( "</TITLE>\n" ); //$NON-NLS-1$
	public static final byte[] headEndTag = BaseUtils.toBytes( "</HEAD>\n" ); //$NON-NLS-1$
	private static final byte[] htmlHeadStartTag = BaseUtils.toBytes( "<HTML>\n<HEAD><TITLE>" ); //$NON-NLS-1$
	private static final byte[] attrCloseLine = BaseUtils.toBytes( "\">\n" ); //$NON-NLS-1$
	private static final byte[] tagCloseLine = BaseUtils.toBytes( ">\n" ); //$NON-NLS-1$
	private static final byte[] contentLengthHeader = BaseUtils.toBytes( "Content-Length: " ); //$NON-NLS-1$
	private static final byte[] httpVersionPrefix = BaseUtils.toBytes( "HTTP/1.1 " ); //$NON-NLS-1$
	/**
	 * The reason phrase is fixed, so a raw header for code "404" starts "HTTP/1.1 404 OK". The
	 * Content-Type value is written directly after this fragment.
	 */
	private static final byte[] httpStatusSuffix = BaseUtils.toBytes( " OK\r\nConnection: close\r\nContent-Type: " ); //$NON-NLS-1$
	private static final byte[] serverHeaderLine = BaseUtils.toBytes( "\r\nServer: Acme Reports\r\n" ); //$NON-NLS-1$
	private static final byte[] crlf = BaseUtils.toBytes( "\r\n" ); //$NON-NLS-1$
	/**
	 * Maps command names to their handlers; the static block fills it and dispatchCommand only
	 * reads it, casting each value to ToClientCmd.
	 */
	private static final HashMap commandHandlers;

	/**
	 * Writes the bytes describing the report viewer into the specified
	 * OutputStream.
	 * 
	 * @param out
	 *            the stream to write the bytes into.
	 * @param properties
	 *            the Properties used to generate the html page
	 * @throws IOException
	 *             if writing the page fails.
	 */
	public static void writeViewerPage( Object sock, OutputStream out, Properties properties )
			throws IOException {
		// Stays null unless the configured viewer directory becomes the codebase; the archive
		// branch below reads it again, so the archive path depends on which codebase branch ran.
		String viewerCodebase = null;
		// The whole page is built in memory first, so that bb.getSize() can supply the
		// Content-Length before any header is sent.
		PdfBuffer bb = new PdfBuffer( 1024 );

		bb.write( htmlHeadStartTag, 0, htmlHeadStartTag.length );
		// Every property value goes through writeHtmlEncoded, so quotes and angle brackets in
		// request values cannot break out of the attribute or element they are written into.
		writeHtmlEncoded( bb, properties.getProperty( "title", " Acme Reports Java Client" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		bb.write( titleEndTag, 0, titleEndTag.length );
		bb.write( viewerStyleSheet, 0, viewerStyleSheet.length );
		bb.write( headEndTag, 0, headEndTag.length );
		bb.write( bodyOpenTag, 0, bodyOpenTag.length );
		writeHtmlEncoded( bb, properties.getProperty( "bgcolor", "C6C6C6" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		bb.write( attrCloseLine, 0, attrCloseLine.length );
		bb.write( appletOpenTag, 0, appletOpenTag.length );
		// A missing code property falls back to the fixed viewer applet class name.
		String viewerClassName = properties.getProperty( "code" ); //$NON-NLS-1$
		if( viewerClassName == null ) {
			viewerClassName = "com.inet.viewer.ViewerApplet"; //$NON-NLS-1$ 
		}
		writeHtmlEncoded( bb, viewerClassName );
		bb.write( codebaseAttrClose, 0, codebaseAttrClose.length );
		// Codebase precedence: an explicit codebase property, then the "viewer" entry of
		// ReportConfig.directories, then application_context followed by the fixed suffix.
		if( properties.getProperty( "codebase" ) != null ) { //$NON-NLS-1$
			writeHtmlEncoded( bb, properties.getProperty( "codebase" ) ); //$NON-NLS-1$
		} else if( ( viewerCodebase = ReportConfig.directories.get( "viewer" ) ) != null ) { //$NON-NLS-1$
			// There is a directory set at configuration
			writeHtmlEncoded( bb, viewerCodebase );
		} else {
			// the default
			String appContext = properties.getProperty( "application_context" ); //$NON-NLS-1$
			if( appContext != null ) {
				writeHtmlEncoded( bb, appContext );
			}
			bb.write( crystalClearContextPath, 0, crystalClearContextPath.length );
		}
		bb.write( appletIdClose, 0, appletIdClose.length );
		// Each flag parameter takes the request value or a default and is then removed from the
		// caller's Properties, so this method changes its input and those keys are gone when
		// properties reaches writeHttpHeader. The flag values are written unquoted: the start
		// fragment ends in value= and tagCloseLine is just ">".
		bb.write( groupTreeParamStart, 0, groupTreeParamStart.length );
		// Unlike the other flags, which default to "true", the group tree default comes from the
		// ReportConfig setting.
		writeHtmlEncoded( bb, properties.getProperty( "hasgrouptree", ReportConfig.isGroupTreeVisible() ? "true" : "false" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		properties.remove( "hasgrouptree" ); //$NON-NLS-1$
		bb.write( tagCloseLine, 0, tagCloseLine.length );
		bb.write( promptOnRefreshParamStart, 0, promptOnRefreshParamStart.length );
		writeHtmlEncoded( bb, properties.getProperty( "promptonrefresh", "false" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		properties.remove( "promptonrefresh" ); //$NON-NLS-1$
		bb.write( tagCloseLine, 0, tagCloseLine.length );
		bb.write( exportButtonParamStart, 0, exportButtonParamStart.length );
		writeHtmlEncoded( bb, properties.getProperty( "hasexportbutton", "true" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		properties.remove( "hasexportbutton" ); //$NON-NLS-1$
		bb.write( tagCloseLine, 0, tagCloseLine.length );
		bb.write( refreshButtonParamStart, 0, refreshButtonParamStart.length );
		writeHtmlEncoded( bb, properties.getProperty( "hasrefreshbutton", "true" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		properties.remove( "hasrefreshbutton" ); //$NON-NLS-1$
		bb.write( tagCloseLine, 0, tagCloseLine.length );
		bb.write( printButtonParamStart, 0, printButtonParamStart.length );
		writeHtmlEncoded( bb, properties.getProperty( "hasprintbutton", "true" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		properties.remove( "hasprintbutton" ); //$NON-NLS-1$
		bb.write( tagCloseLine, 0, tagCloseLine.length );
		bb.write( statusBarParamStart, 0, statusBarParamStart.length );
		writeHtmlEncoded( bb, properties.getProperty( "hasstatusbar", "true" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		properties.remove( "hasstatusbar" ); //$NON-NLS-1$
		bb.write( tagCloseLine, 0, tagCloseLine.length );
		bb.write( toolBarParamStart, 0, toolBarParamStart.length );
		writeHtmlEncoded( bb, properties.getProperty( "hastoolbar", "true" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		properties.remove( "hastoolbar" ); //$NON-NLS-1$
		bb.write( tagCloseLine, 0, tagCloseLine.length );
		bb.write( loggingParamStart, 0, loggingParamStart.length );
		writeHtmlEncoded( bb, properties.getProperty( "hasloggingenabled", "true" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		properties.remove( "hasloggingenabled" ); //$NON-NLS-1$
		bb.write( tagCloseLine, 0, tagCloseLine.length );
		bb.write( textSearchParamStart, 0, textSearchParamStart.length );
		writeHtmlEncoded( bb, properties.getProperty( "hastextsearchcontrols", "true" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		properties.remove( "hastextsearchcontrols" ); //$NON-NLS-1$
		bb.write( tagCloseLine, 0, tagCloseLine.length );
		bb.write( zoomControlParamStart, 0, zoomControlParamStart.length );
		writeHtmlEncoded( bb, properties.getProperty( "haszoomcontrol", "true" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		properties.remove( "haszoomcontrol" ); //$NON-NLS-1$
		bb.write( tagCloseLine, 0, tagCloseLine.length );
		// The report property has no default, so it must be present; writeHtmlEncoded would throw
		// NullPointerException on a null value.
		bb.write( reportNameParamStart, 0, reportNameParamStart.length );
		writeHtmlEncoded( bb, properties.getProperty( "report" ) ); //$NON-NLS-1$
		bb.write( attrCloseLine, 0, attrCloseLine.length );
		bb.write( autoRefreshParamStart, 0, autoRefreshParamStart.length );
		// Unlike the flags, autorefresh is quoted, defaults to "0" and is left in properties.
		writeHtmlEncoded( bb, properties.getProperty( "autorefresh", "0" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		bb.write( attrCloseLine, 0, attrCloseLine.length );
		// The cookie parameter is written only for a non-empty value; the "" default makes a
		// missing cookie skip it.
		String cookie = properties.getProperty( "cookie", "" ); //$NON-NLS-1$ //$NON-NLS-2$
		if( cookie.length() > 0 ) {
			bb.write( cookieParamStart, 0, cookieParamStart.length );
			writeHtmlEncoded( bb, cookie );
			bb.write( attrCloseLine, 0, attrCloseLine.length );
		}
		bb.write( javaArgumentsParam, 0, javaArgumentsParam.length );
		bb.write( archiveParamStart, 0, archiveParamStart.length );
		// Archive precedence mirrors the codebase: an explicit archive property, then the viewer
		// directory plus '/' plus the default jar name, then the bare jar name.
		if( properties.getProperty( "archive" ) != null ) { //$NON-NLS-1$
			writeHtmlEncoded( bb, properties.getProperty( "archive" ) ); //$NON-NLS-1$
		} else if( viewerCodebase != null ) {
			writeHtmlEncoded( bb, viewerCodebase );
			bb.write( '/' );
			bb.write( viewerJarName );
		} else {
			bb.write( viewerJarName );
		}
		bb.write( attrCloseLine, 0, attrCloseLine.length );
		// This fragment also holds the closing applet tag, so it must come after the last param
		// and before the body end tag.
		bb.write( javaInactiveNotice, 0, javaInactiveNotice.length );
		bb.write( bodyEndTag, 0, bodyEndTag.length );
		bb.write( htmlEndTag, 0, htmlEndTag.length );
		// The page is never empty, so the raw header always carries a Content-Length line.
		writeHttpHeader( sock, properties, out, "200", bb.getSize(), "text/html; charset=UTF-8" ); //$NON-NLS-1$ //$NON-NLS-2$
		bb.copyTo( out );
		out.flush();
	}

	/**
	 * One handler per command. It must write the complete response, header and body. page is the
	 * raw "page" property and may be null.
	 */
	private static interface ToClientCmd {

		public void toClient( Object sock, OutputStream out, ReportCacheKey key, Properties properties, String page,
				PropertiesChecker checker, Object userContext ) throws Exception;

	}

	private static class GetPageCmd implements ToClientCmd {
		public void toClient( Object sock, OutputStream out, ReportCacheKey key, Properties properties, String page,
				PropertiesChecker checker, Object userContext ) throws Exception {

			Cache cache = Cache.getCache();

			// A missing page means page 1; a non-numeric value throws NumberFormatException up to
			// dispatchCommand.
			int pageNumber = page == null ? 1 : Integer.parseInt( page );
			byte[] pageData;

			try {
				// Blocks for up to 600000 ms (ten minutes) while the report renders.
				pageData = cache.getPageAndWait( key, pageNumber, 600000 );
			} catch( PageOutOfRangeException pgErr ) {
				if( BaseUtils.isDebug() )
					BaseUtils.debug( pgErr );
				// A page past the end falls back to the last page: asking for page 12 of a 9-page
				// report returns page 9.
				pageNumber = pgErr.getPageCount();
				pageData = cache.getPageAndWait( key, pageNumber, 600000 );
			} catch( KeyNotFoundException krErr ) { //engine needs to be restarted
				// A missing key makes getKey rebuild the cache entry from the request properties,
				// checker and user context. The page is then requested again with the same
				// last-page fallback.
				ReportCacheKey newKey = cache.getKey( properties, checker, userContext );
				if( BaseUtils.isDebug() )
					BaseUtils.debug( "KeyNotFound\n" + key + "\n" + newKey );
				try {
					pageData = cache.getPageAndWait( key, pageNumber, 600000 );
				} catch( PageOutOfRangeException pgErr ) {
					pageNumber = pgErr.getPageCount();
					pageData = cache.getPageAndWait( key, pageNumber, 600000 );
				}
			}
			// The failure check comes after the wait, so it sees the final state of the render; if
			// the render failed, the error page replaces the page data.
			if( ViewerResponder.sendFailedReport( sock, out, key, properties ) ) {
				return;
			}
			// A null page is turned into an exception that dispatchCommand logs with the request
			// properties and rethrows.
			if( pageData == null ) {
				if( BaseUtils.isDebug() )
					BaseUtils.debug( "pageData is NULL: " + properties );
				throw new NullPointerException( "pageData is NULL" );
			}

			ViewerResponder.writeHttpHeader( sock, properties, out, "200", pageData.length, properties.getProperty( //$NON-NLS-1$
					"content", "application/crystalclear" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			// With a sock object the page goes out in one write; without one it is split into
			// chunks by writeBytes.
			if( sock != null ) {
				out.write( pageData );
			} else {
				ViewerResponder.writeBytes( out, pageData );
			}
		}
	}

	private static class PageCountCmd implements ToClientCmd {

		public void toClient( Object sock, OutputStream out, ReportCacheKey key, Properties properties, String page,
				PropertiesChecker checker, Object userContext ) throws Exception {
			Cache cache = Cache.getCache();
			// -1 is what the client receives when the count wait ends in a ReportException.
			int count = -1;
			try {
				// while loop because of possible KeyNotFoundException 
				while( true ) {
					try {
						count = cache.getPageCountAndWait( key, 600000 );
						break;
					} catch( KeyNotFoundException krErr ) {
						// recreate the cache key and try again
						cache.getKey( properties, checker, userContext );
					}
				}
			} catch( ReportException e ) {
				// ignored, the page count stays -1
			}
			try {
				// Big-endian, the reverse of intToBytes: 300 becomes 00 00 01 2C, and -1 becomes
				// FF FF FF FF.
				byte[] tmp = new byte[4];
				tmp[0] = (byte)( count >> 24 );
				tmp[1] = (byte)( count >> 16 );
				tmp[2] = (byte)( count >> 8 );
				tmp[3] = (byte)count;
				ViewerResponder.writeHttpHeader( sock, properties, out, "200", tmp.length, "application/crystalclear" ); //$NON-NLS-1$ //$NON-NLS-2$ 
				if( sock != null ) {
					out.write( tmp );
				} else {
					ViewerResponder.writeBytes( out, tmp );
				}
			} catch( Exception e ) {
				// can be ignored
			}
		}
	}

	private static class LastPageCmd implements ToClientCmd {
		public void toClient( Object sock, OutputStream out, ReportCacheKey key, Properties properties, String page,
				PropertiesChecker checker, Object userContext ) throws Exception {
			Cache cache = Cache.getCache();
			byte[] pageData = null;

			while( true ) {

				try {
					// The page count is also the number of the last page, so the second call
					// fetches that page; both calls sit inside the retry loop.
					int pageCount = cache.getPageCountAndWait( key, 600000 );
					pageData = cache.getPageAndWait( key, pageCount, 600000 );
					break;
				} catch( KeyNotFoundException krErr ) {// engine needs to be restarted
					cache.getKey( properties, checker, userContext );
				}

			}
			if( ViewerResponder.sendFailedReport( sock, out, key, properties ) ) {
				return;
			}
			ViewerResponder.writeHttpHeader( sock, properties, out, "200", pageData.length, properties.getProperty( //$NON-NLS-1$
					"content", "application/crystalclear" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			// Unlike GetPageCmd, this handler always uses chunked writes whatever sock is.
			ViewerResponder.writeBytes( out, pageData );
		}
	}

	private static class GroupTreeCmd implements ToClientCmd {
		public void toClient( Object sock, OutputStream out, ReportCacheKey key, Properties properties, String page,
				PropertiesChecker checker, Object userContext ) throws Exception {
			Cache cache = Cache.getCache();
			// The grouptree property holds nested properties; type defaults to 3 and instance to
			// -1, and non-numeric values make Integer.valueOf throw NumberFormatException.
			String tmp = properties.getProperty( "grouptree", "" ); //$NON-NLS-1$ //$NON-NLS-2$
			Properties subProps = new Properties();
			ReportConfig.parseProperties( tmp, subProps, false );
			int level = Integer.valueOf( subProps.getProperty( "type", "3" ) ).intValue(); //$NON-NLS-1$ //$NON-NLS-2$
			int position = Integer.valueOf( subProps.getProperty( "instance", "-1" ) ).intValue(); //$NON-NLS-1$ //$NON-NLS-2$
			// For type 2 the position becomes relative to the subreport instance: grouptree
			// instance 7 with subreport instance 3 asks the cache for position 4.
			if( level == 2 ) { // Subreport 
				tmp = properties.getProperty( "subreport", "" ); //$NON-NLS-1$ //$NON-NLS-2$
				subProps.clear();
				ReportConfig.parseProperties( tmp, subProps, false );
				position = position - Integer.valueOf( subProps.getProperty( "instance", "0" ) ).intValue(); //$NON-NLS-1$ //$NON-NLS-2$
			}
			byte[] pageData = cache.getGroupTreeAndWait( key, position, level, 600000 );
			if( pageData == null ) {
				if( BaseUtils.isDebug() )
					BaseUtils.debug( "groupTree is NULL: " + properties );
				throw new NullPointerException( "groupTree is NULL" );
			}
			ViewerResponder.writeHttpHeader( sock, properties, out, "200", pageData.length, properties.getProperty( //$NON-NLS-1$
					"content", "application/crystalclear" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			ViewerResponder.writeBytes( out, pageData );
		}

	}

	/**
	 * Sends every page of the report. A "content" property overrides the content type set for the
	 * command in the static table.
	 */
	private static class ExportAllCmd implements ToClientCmd {
		private final String defaultContentType;

		ExportAllCmd( String defaultContentType ) {
			this.defaultContentType = defaultContentType;
		}

		public void toClient( Object sock, OutputStream out, ReportCacheKey key, Properties properties, String page,
				PropertiesChecker checker, Object userContext ) throws Exception {
			ViewerResponder.writeReportPages( sock, out, key, properties.getProperty( "content", //$NON-NLS-1$
					defaultContentType ), null, properties );
		}
	}

	/**
	 * Sends one page, page 1 when none is requested, with the same "content" override.
	 */
	private static class ExportPageCmd implements ToClientCmd {
		private final String defaultContentType;

		ExportPageCmd( String defaultContentType ) {
			this.defaultContentType = defaultContentType;
		}

		public void toClient( Object sock, OutputStream out, ReportCacheKey key, Properties properties, String page,
				PropertiesChecker checker, Object userContext ) throws Exception {
			ViewerResponder
					.writeReportPages( sock, out, key, properties.getProperty( "content", //$NON-NLS-1$
							defaultContentType ), page == null ? "1" : page, //$NON-NLS-1$
							properties );
		}
	}

	/**
	 * Serves one HTML page or an image referenced from it. The requested name carries a zero-based
	 * number, and the cache holds two length-prefixed sections per page, of which only the second
	 * is sent.
	 */
	private static class ExportHtmlCmd implements ToClientCmd {
		public void toClient( Object sock, OutputStream out, ReportCacheKey key, Properties properties, String page,
				PropertiesChecker checker, Object userContext ) throws Exception {
			Cache cache = Cache.getCache();
			int pageNumber;
			int idx;
			byte[] pageData;

			if( page == null ) {
				pageNumber = 1;
			} else if( ( idx = page.indexOf( ".htm" ) ) != -1 || ( idx = page.indexOf( ".png" ) ) != -1 ) { //$NON-NLS-1$ //$NON-NLS-2$
				if( idx == 0 ) {
					pageNumber = 1;
				} else {
					pageNumber = Integer.parseInt( page.substring( 0, idx ) ) + 1;
				}
			} else {
				BaseUtils.error( "HTML Export page not found: " + page ); //$NON-NLS-1$
				return;
			}

			while( true ) {
				try {
					pageData = cache.getPageAndWait( key, pageNumber, 600000 );
					break;
				} catch( KeyNotFoundException krErr ) {// engine needs to be restarted
					cache.getKey( properties, checker, userContext );
				}
			}

			if( ViewerResponder.sendFailedReport( sock, out, key, properties ) ) {
				return;
			}

			// read length of the first section
			int len = ( pageData[0] & 0xff ) + ( ( pageData[1] & 0xff ) << 8 ) + ( ( pageData[2] & 0xff ) << 16 )
					+ ( ( pageData[3] & 0xff ) << 24 );
			// Section lengths are little-endian: bytes 10 00 00 00 read as 16, and FF FF FF FF
			// reads as -1, which marks missing data.
			if( len == -1 ) {
				throw new ReportException( "Data not found : page=" + page, 0 );
			}

			// read length of the second section
			int nextSecPos = 4 + len;
			// Makes sure the second section's 4-byte length lies inside the array before reading
			// it.
			if( nextSecPos + 4 > pageData.length ) {
				throw new ReportException( "Wrong HTML data: length=" + len + " page=" + page,
						0 );
			}
			len = ( pageData[nextSecPos + 0] & 0xff ) + ( ( pageData[nextSecPos + 1] & 0xff ) << 8 )
					+ ( ( pageData[nextSecPos + 2] & 0xff ) << 16 ) + ( ( pageData[nextSecPos + 3] & 0xff ) << 24 );
			if( len == -1 ) {
				throw new ReportException( "Data not found : page=" + page, 0 );
			}
			// The second section's body starts right after its length header; only these len bytes
			// are sent.
			int startPos = nextSecPos + 4;

			// write Data
			ViewerResponder.writeHttpHeader( sock, properties, out, "200", len, properties.getProperty( //$NON-NLS-1$
					"content", "text/html; charset=UTF-8" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			ViewerResponder.writeChunked( out, pageData, startPos, len );
		}
	}

	private static class ExportSvgCmd implements ToClientCmd {
		public void toClient( Object sock, OutputStream out, ReportCacheKey key, Properties properties, String page,
				PropertiesChecker checker, Object userContext ) throws Exception {
			Cache cache = Cache.getCache();
			byte[] pageData = null;

			// wait for the report generation
			cache.getPageAndWait( key, 1, 600000 );
			// If the render failed, page is forced to "1" so the serialized error is fetched and
			// sendFailedReport answers below.
			if( cache.isFailedReport( key ) ) {
				// in case of an error we return the error message
				page = "1";
			}
			// A numeric page returns that page as SVG; a non-numeric value throws
			// NumberFormatException.
			if( page != null ) {
				int pageNumber = Integer.parseInt( page );
				while( true ) {
					try {
						pageData = cache.getPageAndWait( key, pageNumber, 600000 );
						break;
					} catch( KeyNotFoundException kre ) {
						// recreate the cache key and try again
						cache.getKey( properties, checker, userContext );
					}
				}
			} else {
				// Without a page, an HTML viewer page is returned. Every property whose name
				// starts with "prompt" is carried into it as "&name=value" with the value
				// URL-encoded, so prompt0 = "a b" adds "&prompt0=a+b". The order follows the
				// Properties enumeration.
				String page2 = ""; //$NON-NLS-1$
				Enumeration names = properties.keys();
				while( names.hasMoreElements() ) {
					String name = (String)names.nextElement();
					if( name.startsWith( "prompt" ) ) { //$NON-NLS-1$
						page2 += "&" + name; //$NON-NLS-1$
						page2 += "=" + URLEncoder.encode( properties.getProperty( name ), "UTF8" ); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				String tmpAppPath = properties.getProperty( "application_context" ); //$NON-NLS-1$
				if( tmpAppPath == null ) {
					tmpAppPath = ""; //$NON-NLS-1$
				}
				int flags = SvgExporter.getFlags( properties );
				// The collected prompt string is passed wrapped in double quotes, with an empty
				// application context when none is set.
				pageData = SvgExporter.createViewerPage( "\"" + page2 + "\"", tmpAppPath, flags ); //$NON-NLS-1$ //$NON-NLS-2$

			}

			if( ViewerResponder.sendFailedReport( sock, out, key, properties ) ) {
				return;
			}

			// The content type follows the branch taken: HTML for the viewer page, SVG for a
			// numbered page.
			ViewerResponder.writeHttpHeader( sock, properties, out, "200", pageData.length, //$NON-NLS-1$
					page == null ? "text/html; charset=UTF-8" : "image/svg+xml" ); //$NON-NLS-1$ //$NON-NLS-2$
			ViewerResponder.writeBytes( out, pageData );
		}
	}

	// builds the command-dispatch table
	static {
		// One GetPageCmd serves both get_pg and rfsh; for rfsh, handleRequest may first delete
		// finished cache entries so that the page is rendered again.
		GetPageCmd getPageCmd = new GetPageCmd();
		commandHandlers = new HashMap();
		commandHandlers.put( "get_pg", getPageCmd ); //$NON-NLS-1$
		commandHandlers.put( "rfsh", getPageCmd ); // also get page //$NON-NLS-1$

		commandHandlers.put( "get_pg_count", new PageCountCmd() ); //$NON-NLS-1$
		commandHandlers.put( "get_lpg", new LastPageCmd() ); //$NON-NLS-1$
		commandHandlers.put( "get_grouptree", new GroupTreeCmd() ); //$NON-NLS-1$
		// The all-page export formats differ only in their default content type; ps, ps2 and ps3
		// share one handler, as do the csv variants and data.
		commandHandlers.put( "export", new ExportAllCmd( "application/crystalclear" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		commandHandlers.put( "pdf", new ExportAllCmd( "application/pdf" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		ExportAllCmd psCmd = new ExportAllCmd( "application/ps" ); //$NON-NLS-1$
		commandHandlers.put( "ps", psCmd ); //$NON-NLS-1$
		commandHandlers.put( "ps2", psCmd ); //$NON-NLS-1$
		commandHandlers.put( "ps3", psCmd ); //$NON-NLS-1$
		commandHandlers.put( "rtf", new ExportAllCmd( "application/msword" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		commandHandlers.put( "xls", new ExportAllCmd( "application/vnd.ms-excel" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		ExportAllCmd csvCmd = new ExportAllCmd( "text/x-comma-separated-values" ); //$NON-NLS-1$
		commandHandlers.put( "csv", csvCmd ); //$NON-NLS-1$
		commandHandlers.put( "csv,", csvCmd ); //$NON-NLS-1$
		commandHandlers.put( "csv;", csvCmd ); //$NON-NLS-1$
		commandHandlers.put( "data", csvCmd ); //$NON-NLS-1$
		commandHandlers.put( "xml", new ExportAllCmd( "text/xml; charset=UTF-8" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		commandHandlers.put( "txt", new ExportAllCmd( "text/plain" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		commandHandlers.put( "jra", new ExportAllCmd( "application/jra" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		commandHandlers.put( "jar", new ExportAllCmd( "application/java-archive" ) ); //$NON-NLS-1$ //$NON-NLS-2$

		// The image formats send one page per request.
		commandHandlers.put( "png", new ExportPageCmd( "image/png" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		commandHandlers.put( "gif", new ExportPageCmd( "image/gif" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		ExportPageCmd jpgCmd = new ExportPageCmd( "image/jpeg" ); //$NON-NLS-1$
		commandHandlers.put( "jpg", jpgCmd ); //$NON-NLS-1$
		commandHandlers.put( "jpeg", jpgCmd ); //$NON-NLS-1$
		commandHandlers.put( "bmp", new ExportPageCmd( "image/bmp" ) ); //$NON-NLS-1$ //$NON-NLS-2$

		ExportHtmlCmd htmlCmd = new ExportHtmlCmd();
		commandHandlers.put( "htm", htmlCmd ); //$NON-NLS-1$
		commandHandlers.put( "html", htmlCmd ); //$NON-NLS-1$

		commandHandlers.put( "svg", new ExportSvgCmd() ); //$NON-NLS-1$
	}

	/**
	 * Processes a request from the viewer (AJAX). Looks what needs to be done
	 * and calls the appropriate method to handle the case.
	 * 
	 * @param userContext
	 *            some object that the {@link PropertiesChecker} can use to
	 *            define the properties
	 */
	public static void handleRequest( Object sock, OutputStream out, Properties prop, PropertiesChecker propertiesChecker,
			Object userContext ) throws Exception {
		Cache rc = Cache.getCache();

		// strip the locale to language and country
		if( ReportConfig.isShortLocaleRequired() ) {
			String lang;
			if( ( lang = prop.getProperty( "locale" ) ) != null ) { //$NON-NLS-1$
				if( lang.length() > 2 && lang.charAt( 2 ) != '_' )
					lang = lang.substring( 0, 2 );
				if( lang.length() > 5 )
					lang = lang.substring( 0, 5 );
				prop.put( "locale", lang ); //$NON-NLS-1$
			}
		}

		String cmd = prop.getProperty( "cmd" ); //$NON-NLS-1$
		// stop writes no response at all.
		if( "stop".equals( cmd ) ) { //$NON-NLS-1$
			// nothing to do
		} else if( "ping".equals( cmd ) ) { //$NON-NLS-1$ 
			// The ping key comes from the properties alone, without the checker or user context
			// that other commands use.
			ReportCacheKey key = rc.createKey( prop );
			PdfBuffer bb = new PdfBuffer();
			ErrorResponse.writeStart( bb );
			// The reply is a tagged block holding one boolean: true after the report's cache
			// timeout was reset, false if the report is no longer cached.
			bb.writeTag( 120 );// ping info block
			int start = bb.getSize();
			if( rc.exists( key ) ) {
				rc.resetCacheTimeout( key );
				bb.writeBoolean( true );
			} else {
				bb.writeBoolean( false );
				BaseUtils.info( "Viewer tried pinging report which no longer exists in the cache: " + prop );
			}
			// Fills in the block length only after the boolean is written, measured from the
			// position recorded before it.
			bb.insertLength( start, bb.getSize() - start );
			ErrorResponse.writeEnd( bb );
			byte[] data = bb.getBytes();
			ViewerResponder.writeHttpHeader( sock, prop, out, "200", data.length, "application/crystalclear" );
			out.write( data );
			out.flush();
			// cmd needed for searching
		} else if( "search".equals( cmd ) ) { //$NON-NLS-1$ 
			// phrase and flags are removed before prop is handed to CacheSearchHandler, while page
			// is only read.
			String phrase = (String)prop.remove( "phrase" );
			int flags = 0;
			try {
				// A missing flags value reaches parseInt as null and throws, so both missing and
				// non-numeric values fall back to 0; page behaves the same.
				flags = Integer.parseInt( (String)prop.remove( "flags" ) );
			} catch( Throwable t ) {
				flags = 0;
			}
			int page = 0;
			try {
				page = Integer.parseInt( prop.getProperty( "page" ) );
			} catch( Throwable t ) {
				page = 0;
			}
			CacheSearchHandler sh = new CacheSearchHandler( prop, propertiesChecker, userContext );
			byte[] data = sh.search( phrase, page, flags );
			ViewerResponder.writeHttpHeader( sock, prop, out, "200", data.length, "application/crystalclear" );
			if( sock != null ) {
				out.write( data );
			} else {
				ViewerResponder.writeBytes( out, data );
			}
		} else {
			// For rfsh on a finished report, the report is deleted along with every cached key
			// that has the same report and parameters. getKey below then has no finished render to
			// reuse.
			if( "rfsh".equals( cmd ) ) { //$NON-NLS-1$
				ReportCacheKey newKey = rc.createKey( prop, propertiesChecker, userContext );
				BaseUtils.info( "creating a new engine: " + newKey.getReport() );
				if( rc.isFinished( newKey ) ) {
					// remove the finished report and all cached reports
					// with the same report and parameters
					rc.delete( newKey );
					ReportCacheKey[] keys = rc.getReports();
					for( int i = 0; i < keys.length; i++ ) {
						ReportCacheKey rck = keys[i];
						if( rck.getReport().equals( newKey.getReport() )
								&& rck.getParameter().equals( newKey.getParameter() ) )
							rc.delete( rck );
					}
				} else {
					// If the report is still running, the refresh is not carried out; prompts are
					// prepared only when promptonrefresh is "1" or "true".
					String pOnRefresh = prop.getProperty( "promptonrefresh", "false" );
					if((pOnRefresh.equals("1") || pOnRefresh.equals("true"))) {
						ReportPreparer.preparePrompts( ReportConfig.getLocale( Cache.getEngineFactory().createEngine( prop ) ), prop );
					}
					BaseUtils.warning("ignore rfsh");
				}
			}
			// A font export is sent as the java format with a negated page number: page "3"
			// becomes "-3", and a missing page becomes "-1".
			if( "font".equals( prop.get( "export_fmt" ) ) ) {
				prop.put( "export_fmt", "java" ); //$NON-NLS-1$
				prop.put( "page", "-" + prop.getProperty( "page", "1" ) ); //$NON-NLS-1$
			}
			dispatchCommand( sock, out, rc.getKey( prop, propertiesChecker, userContext ), prop, propertiesChecker,
					userContext );
		}
	}

	/*
	 * Looks up the handler for the requested command and lets it write the
	 * response. Throws a ReportException for an unknown command.
	 */
	public static void dispatchCommand( Object sock, OutputStream out, ReportCacheKey key, Properties properties,
			PropertiesChecker propertiesChecker, Object userContext ) throws Exception {

		// A null stream ends the call with no response and no exception.
		if( out == null ) {
			if( BaseUtils.isDebug() ) {
				BaseUtils.debug( "scheduling, toClient canceled (out is null)" ); //$NON-NLS-1$
			}
			return;
		}

		if( BaseUtils.isDebug() )
			BaseUtils.debug( "Request Properties:" + properties );

		ToClientCmd op;
		String cmd = properties.getProperty( "cmd" ); //$NON-NLS-1$
		// A non-empty init value overrides cmd, and export_fmt is used only when cmd is absent.
		// With no cmd and export_fmt "pdf", the pdf handler runs.
		if( properties.getProperty( "init", "" ).length() > 0 ) { //$NON-NLS-1$ //$NON-NLS-2$
			cmd = properties.getProperty( "init" ); //$NON-NLS-1$
		} else if( cmd == null && properties.getProperty( "export_fmt", "" ).length() > 0 ) {
			cmd = properties.getProperty( "export_fmt" );
		}
		String page = properties.getProperty( "page" ); //$NON-NLS-1$
		try {
			op = (ToClientCmd)commandHandlers.get( cmd );
			// A command missing from commandHandlers, including a null one, becomes an exception.
			if( op == null ) {
				throw ReportExceptions.createExceptionForMessage( "Unknown command:" + cmd );
			}
			op.toClient( sock, out, key, properties, page, propertiesChecker, userContext );
			BaseUtils.info( "End of toClient" );
		} catch( Exception e ) {
			BaseUtils.error( String.valueOf( properties ) );
			throw e;
		}
	}

	/**
	 * 
	 * @param sock
	 *            the socket
	 * 
	 * @param out
	 *            the outputstream for the data
	 * 
	 * @param key
	 *            the key for the cache
	 * 
	 * @param contentType
	 *            the content type of the response
	 * 
	 * @param page
	 *            the page to send, if null all pages will be sent
	 * 
	 * @param properties
	 *            the properties used in the cache to render the query
	 */
	private static void writeReportPages( Object sock, OutputStream out, ReportCacheKey key, String contentType,
			String page, Properties properties ) throws Exception {
		Cache cache = Cache.getCache();
		try {
			// The key stays locked for the whole transfer; the finally block unlocks it on every
			// path, including the early returns.
			cache.lock( key );
			byte[] pageData;
			if( page == null ) {
				// try reading all pages
				final int length = cache.getTotalPageSizeAndWait( key, 600000 );
				// The total-size wait runs before the failure check, so the check sees the
				// finished render.
				if( sendFailedReport( sock, out, key, properties ) )
					return;
				int pageCount = cache.getPageCountAndWait( key, 600000 );

				if( "svg".equals( properties.getProperty( "export_fmt" ) ) ) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The svg format needs a file name; a missing or empty one raises the
					// NoExportFile error.
					String exportFileName = properties.getProperty( "file" );
					if( exportFileName == null || exportFileName.length() == 0 ) { 
						throw ReportExceptions.createExceptionForMessage( "NoExportFile" );
					}
					// Keeps the text between the last '/' and the last '.': "/out/report.svg"
					// gives "report". A name with no '.' after its last '/' makes substring throw.
					exportFileName = exportFileName.substring( exportFileName.lastIndexOf("/")+1, exportFileName.lastIndexOf(".") );
					// Buffered in memory because the header needs the exact length. The index
					// comes first, then one entry per page named like "3.svg", each written by
					// writeLengthPrefixed.
					baos.write( SvgExporter.createIndex( pageCount, true, exportFileName, SvgExporter.getFlags( properties) ) );
					for( int i = 1; i <= pageCount; i++ ) {
						pageData = cache.getPageAndWait( key, i, 600000 );
						ViewerResponder.writeLengthPrefixed( baos, i + ".svg", pageData );
					}
					// A length of -1 (FF FF FF FF) ends the entry list.
					baos.write( ViewerResponder.intToBytes( -1 ) );
					byte[] data = baos.toByteArray();
					ViewerResponder.writeHttpHeader( sock, properties, out, "200", data.length, contentType );
					out.write( data );
					return;
				}

				// Here the Content-Length is the total page size from the cache, so the pages can
				// be streamed one by one without buffering.
				ViewerResponder.writeHttpHeader( sock, properties, out, "200", length, contentType );
				for( int i = 1; i <= pageCount; i++ ) {
					pageData = cache.getPageAndWait( key, i, 600000 );
					ViewerResponder.writeBytes( out, pageData );
				}

			} else {
				// A non-numeric page value throws NumberFormatException; the finally block still
				// unlocks the key.
				int pageNum = Integer.parseInt( page );
				pageData = cache.getPageAndWait( key, pageNum, 600000 );

				if( sendFailedReport( sock, out, key, properties ) )
					return;
				ViewerResponder.writeHttpHeader( sock, properties, out, "200", pageData.length, contentType );
				ViewerResponder.writeBytes( out, pageData );
			}
		} finally {// release cache
			cache.unlock( key );
		}
	}

	/**
	 * Writes to out the data, as follows: the data is separated into chunks of
	 * size 50000, then writes each chunk separately.
	 * 
	 * @param out
	 *            the outputstream
	 * 
	 * @param data
	 *            the data that will be sent
	 * 
	 * @throws IOException
	 *             if there is problem writing to out
	 */
	public static void writeBytes( OutputStream out, byte[] data ) throws IOException {
		writeChunked( out, data, 0, data.length );
	}

	/**
	 * Writes to out the data, as follows: the data is separated into chunks of
	 * size 50000, then writes each chunk separately.
	 * 
	 * @param out
	 *            the outputstream
	 * 
	 * @param data
	 *            the data that will be sent
	 * 
	 * @throws IOException
	 *             if there is problem writing to out
	 */
	public static void writeChunked( OutputStream out, byte[] data, int start, int len ) throws IOException {
		// With len 120000 this writes two full 50000-byte chunks and then 20000 bytes; with len
		// 100000 the final write has length 0.
		final int CHUNK = 50000;

		int loops = len / CHUNK;
		int rest = len % CHUNK;
		for( int i = 0; i < loops; i++ )
			out.write( data, start + i * CHUNK, CHUNK );
		out.write( data, start + loops * CHUNK, rest );
	}

	/**
	 * Sends the error of a failed report to the client.
	 * 
	 * @return true if the report generation failed
	 * @throws Exception
	 */
	private static boolean sendFailedReport( Object sock, OutputStream out, ReportCacheKey key, Properties properties )
			throws Exception {
		// A failed report stores a serialized Throwable as page 1. It is read back through
		// BaseUtils.classLoader and sent as an error page, and true tells the caller to write
		// nothing more.
		Cache cache = Cache.getCache();
		if( cache.isFailedReport( key ) ) {
			byte[] data = cache.getPageAndWait( key, 1, 600000 );
			ByteArrayInputStream bis = new ByteArrayInputStream( data );
			ClassLoaderObjectInputStream ois = new ClassLoaderObjectInputStream( bis, BaseUtils.classLoader );
			Object obj = ois.readObject();

			Throwable exp = (Throwable)obj;
			sendErrorPage( sock, exp, out, properties );
			return true;
		}
		return false;
	}

	public static void writeHttpHeader( Object sock, Properties properties, OutputStream out, String code,
			int contentLength, String contentType ) throws IOException {
		// Raw framing: status line, content type, server line, then a Content-Length line only
		// when contentLength is above 0, then the blank line.
		if( sock == null ) {
			out.write( httpVersionPrefix );
			writeString( out, code );
			out.write( httpStatusSuffix );
			writeString( out, contentType );
			out.write( serverHeaderLine );
			if( contentLength > 0 ) {
				out.write( contentLengthHeader );
				writeString( out, String.valueOf( contentLength ) );
				out.write( crlf );
			}
			out.write( crlf );
		} else if( sock instanceof Boolean == false ) {
			((HttpServletResponse)sock).setContentLength( contentLength );
			HttpResponseHeaders.setHeaders( sock, properties, code, contentType );
		} else {
			// Boolean.TRUE writes nothing; Boolean.FALSE sends only the content type through
			// RemoteInterface.writeString.
			if( isBooleanFalse( sock ) ) {
				RemoteInterface.writeString( out, contentType );
			}
		}
	}

	private static final boolean isBooleanFalse( Object obj ) {
		return obj instanceof Boolean && (Boolean)obj == Boolean.FALSE;
	}

	/**
	 * Entry layout: name length, name bytes, data length, data, with both lengths in intToBytes
	 * order. The names used here are digits plus ".svg", so the char count equals the byte count.
	 */
	private static void writeLengthPrefixed( OutputStream baos, String key, byte[] pageData ) throws IOException {
		baos.write( intToBytes( key.length() ) );
		baos.write( key.getBytes() );
		baos.write( intToBytes( pageData.length ) );
		baos.write( pageData );
	}

	/**
	 * Little-endian, the reverse of the page-count reply: 300 becomes 2C 01 00 00, and -1 becomes
	 * FF FF FF FF.
	 */
	private static byte[] intToBytes( int value ) {
		byte[] bytes = new byte[4];
		bytes[3] = (byte)( value >> 24 );
		bytes[2] = (byte)( value >> 16 );
		bytes[1] = (byte)( value >> 8 );
		bytes[0] = (byte)value;
		return bytes;
	}

	/**
	 * OutputStream.write(int) keeps only the low 8 bits, so a char above 0xFF loses its high bits.
	 */
	public static void writeString( OutputStream out, String text ) throws IOException {
		for( int n = 0; n < text.length(); n++ ) {
			out.write( text.charAt( n ) );
		}
	}

	/**
	 * Escapes the five characters that matter inside HTML text and attributes; every other char is
	 * written as its low byte, like writeString. A null text throws NullPointerException.
	 */
	private static void writeHtmlEncoded( OutputStream out, String text ) throws IOException {
		for( int n = 0; n < text.length(); n++ ) {
			char c = text.charAt( n );
			switch( c ) {
				case '&':
					writeString( out, "&amp;" ); //$NON-NLS-1$
					break;
				case '<':
					writeString( out, "&lt;" ); //$NON-NLS-1$
					break;
				case '>':
					writeString( out, "&gt;" ); //$NON-NLS-1$
					break;
				case '"':
					writeString( out, "&quot;" ); //$NON-NLS-1$
					break;
				case '\'':
					writeString( out, "&#39;" ); //$NON-NLS-1$
					break;
				default:
					out.write( c );
			}
		}
	}

	/**
	 * Sends the error page for the given throwable to the client.
	 * 
	 * @param sock
	 * @param t
	 *            the error to send
	 * @param out
	 *            the stream to write the page into
	 * @param properties
	 *            the properties of the cached report
	 */
	public static void sendErrorPage( Object sock, Throwable t, OutputStream out, Properties properties ) {
		//send error page
		BaseUtils.warning( "sending engine message: " + t );
		BaseUtils.printStackTrace( t );
		String status;
		try {
			// Both the error body and its content type come from ViewerResponses, and the type is
			// also stored as "content" in the caller's properties.
			byte[] errorPage = ViewerResponses.buildErrorBytes( t, properties );
			String contentType = ViewerResponses.getContentType( properties );
			properties.setProperty( "content", contentType );
			// A recoverable path permission error gets 401 and message id 218 gets 404. Prompt
			// requests and every other error get 200, so the client reads the error from the body.
			if( t instanceof PathPermissionException && ( (PathPermissionException)t ).isRecoverable() ) {
				status = "401"; // HTTP401: Unauthorized
			} else if( t instanceof PromptRequestWarning ) {//prompt request
				status = "200"; // HTTP200: OK
			} else if( t instanceof ReportException && ((ReportException)t).messageId == 218 ) {
				status = "404"; // Page not found
			} else {
				status = "200"; // HTTP 200: OK
			}
			writeHttpResponse( sock, properties, out, status, errorPage, contentType );
			out.flush();
		} catch( Exception e ) {
			BaseUtils.warning( "Could not send engine error page" );
			BaseUtils.printStackTrace( e );
		}
	}

	/**
	 * Catches every Throwable from the header and body writes, so the catch in sendErrorPage only
	 * sees failures from flush or from building the page.
	 */
	private static void writeHttpResponse( Object sock, Properties properties, OutputStream out, String code, byte[] page,
			String mime ) {
		try {
			ViewerResponder.writeHttpHeader( sock, properties, out, code, page.length, mime );
			out.write( page );
		} catch( Throwable e ) {
			BaseUtils.printStackTrace( e );
		}
	}
}
