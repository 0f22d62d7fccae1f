package com.inet.report;

import com.inet.report.util.ViewerResponder;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handling of a request for a file from the servlet container. Uses a ServletContext to get the file and writes it to
 * the client. Handles redirects and start page.
 * 
 */
public class StaticFileServer {
	
	private static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");

	/**
	 * Private constructor. This is an internal class.
	 */
	private StaticFileServer() {
		// nothing
	}

	/**
	 * Serve a file from the servlet container and write it to the client. Handles redirects and start page.
	 * 
	 * @param servlet the servlet to use the services from
	 * @param request the HTTP request to get a file
	 * @param response the HTTP response to use
	 * @param args arguments of the request
	 * @throws IOException if writing to the client fails
	 */
	static void serve(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response, Properties args)
			throws IOException {
		ServletOutputStream out = response.getOutputStream();
		try {
			ServletContext servletContext = servlet.getServletContext();

			String report = args.getProperty("report");

			String startPageLocation = ReportConfig.configuration.get("startpage.location", "");
			startPageLocation = startPageLocation.replace('\\', '/');
			if (startPageLocation.length() == 0) {
				startPageLocation = "startpage/";
			}

			boolean startPage = false;
			URL url;
			if (report.length() == 0) {
				try {
					// protocol is only correct if the whole url is provided inside the startPageLocation
					URL u = new URL(startPageLocation);
					if (!u.getProtocol().equals("file")) {
						response.sendRedirect(startPageLocation);
						return;
					}
				} catch (MalformedURLException exc) {
					// not an absolute URL, use it as a path
				}
				report = startPageLocation + "index.html";
				url = resolveUrl(servletContext, report);
				if (url == null) {
					throw EngineReportExceptionFactory.createReportException("NoRptFile", null, Engine.getMsgStatic());
				}
				startPage = true;
			} else if (report.toLowerCase().startsWith("startpage/")) {
				int slash = startPageLocation.lastIndexOf('/');
				String baseFolder = "startpage/";
				if (slash >= 0) {
					baseFolder = startPageLocation.substring(0, slash + 1);
					report = startPageLocation.substring(0, slash) + report.substring(9);
				}
				url = resolveUrl(servletContext, report);
				if (url != null && isOutsideFolder(baseFolder, report)) {
					url = null;
				}
			} else {
				url = isInternalPath(report) ? null : servletContext.getResource("/" + report);
			}
			if (url == null) {
				sendNotFound(report, response, out);
				return;
			}
			String path = url.getPath().toLowerCase();
			if (path.endsWith(".rpt") || path.endsWith(".jsp") || path.endsWith(".xml") || "file".equals(url.getProtocol()) && new File(path).isDirectory()) {
				sendNotFound(report, response, out);
				return;
			}

			String mimeType = servletContext.getMimeType(url.getFile());
			if (mimeType != null) {
				response.setContentType(mimeType);
			}
			URLConnection conn = url.openConnection();
			long lastDate = conn.getLastModified();
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			format.setTimeZone(GMT_ZONE);
			Date lastModified = new Date(lastDate);
			response.setHeader("last-modified", format.format(lastModified));

			String ifModified = request.getHeader("If-Modified-Since");
			if (ifModified != null) {
				try {
					Date ifModifiedDate = format.parse(ifModified);
					if (ifModifiedDate.getTime() / 1000 == lastModified.getTime() / 1000) {
						try {
							response.setStatus(304);
						} catch (IllegalStateException e) {
							// could happen if the headers are already send, e.g. by a parent class
						}
						response.setContentLength(0);
						return;
					}
				} catch (ParseException e) {
					// if the date can't be parsed then it is better to use the file
				}
			}

			if (startPage) {
				sendStartPage(response, conn, out, args);
			} else {
				int size = conn.getContentLength();
				if (size > 0) {
					response.setContentLength(size);
				}
				copyStream(conn, out);
			}
			out.flush();
		} catch (ReportException e) {
			BaseUtils.printStackTrace(e);
			ViewerResponder.sendErrorPage(response, e, out, args);
		}
		return;
	}
	
	private static boolean isOutsideFolder(String base, String path) throws IOException {
		File file = new File(path.startsWith("file:") ? path.substring(5) : path);
		if (!file.exists()) {
			// resolved by the servlet context
			return false;
		}
		File baseDir = new File(base.startsWith("file:") ? base.substring(5) : base).getCanonicalFile();
		String basePath = baseDir.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return !file.getCanonicalFile().getPath().startsWith(basePath);
	}

	private static boolean isInternalPath(String report) {
		for (String segment : report.replace('\\', '/').split("/")) {
			String name = segment.trim();
			if (name.equalsIgnoreCase("WEB-INF") || name.equalsIgnoreCase("META-INF")) {
				return true;
			}
		}
		return false;
	}

	private static URL resolveUrl (ServletContext servletContext, String report) throws MalformedURLException {
		File f;
		if (report.startsWith("file:")) {
			f = new File(report.substring(5));
		} else {
			f = new File(report);
		}
		if (!f.exists()) {
			return servletContext.getResource("/" + report);
		} else {
			return f.toURL();
		}
	}

	/**
	 * Send the text "file not found" to the client.
	 * 
	 * @param report the url that was not found
	 * @param response the HTTP response to use
	 * @param out the output stream to write to
	 * @throws IOException if writing to the client fails
	 */
	private static void sendNotFound(String report, HttpServletResponse response, OutputStream out) throws IOException {
		// escape the requested name before it is written into the HTML page
		String safeReport = report.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
		String message = "<html><head><title>File not found:" + safeReport + "</title></head>\n<body><h1>404 File not found:" + safeReport
				+ "</h1></body></html>";
		try {
			response.setStatus(404);
		} catch (IllegalStateException e) {
			// could happen if the headers are already send, e.g. by a parent class
		}
		out.write(BaseUtils.toBytes(message));
		return;
	}

	/**
	 * Send the start page with an added base tag to point to the correct location of relative resources.
	 * 
	 * @param response the HTTP response to use
	 * @param conn the url connection to use
	 * @param out the output stream to write to
	 * @param args arguments of the request
	 */
	private static void sendStartPage(HttpServletResponse response, URLConnection conn, OutputStream out,
			Properties args) {
		try {
			String serverURL = args.getProperty("http_server_port");
			String context = args.getProperty("application_context", "")
					+ args.getProperty("context", "/");

			InputStream in = conn.getInputStream();
			byte[] by = new byte[in.available()];
			new DataInputStream(in).readFully(by);
			in.close();
			String page = new String(by, 0);

			String token = "<head>";
			Matcher matcher = Pattern.compile(token, Pattern.CASE_INSENSITIVE).matcher(page);
			int insert = 0;
			if (matcher.find()) {
				insert = matcher.end();
			}
			page = page.substring(0, insert) + "\n<base href='" + serverURL + context + "startpage/'>\n"
					+ page.substring(insert);

			page = page.replace("{0}", serverURL);
			page = page.replace("{1}", context);

			by = new byte[page.length()];
			page.getBytes(0, by.length, by, 0);
			response.setContentLength(by.length);
			out.write(by);
		} catch (Throwable exc) {
			BaseUtils.logError(exc);
		}
	}

	/**
	 * Copy a stream to another stream
	 * 
	 * @param conn the url connection which contains the input stream
	 * @param out the output stream to write to
	 * @throws ReportException if reading or writing fails
	 */
	private static void copyStream(URLConnection conn, OutputStream out) throws ReportException {
		try {
			InputStream in = conn.getInputStream();

			byte[] buffer = new byte[4096];
			int i;
			while ((i = in.read(buffer)) > 0) {
				out.write(buffer, 0, i);
			}
			in.close();
		} catch (Throwable exc) {
			BaseUtils.logError(exc);
		}
	}
}
