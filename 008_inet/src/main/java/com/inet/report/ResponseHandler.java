/*
 * Writes status, content type and an inline file name to a servlet response. For status 401 it
 * hands the response to a RemoteWebUserInfo to request login data instead, and stores that user
 * info in the session first if needed.
 */
package com.inet.report;

import com.inet.report.permissions.DefaultRequestErrorHandler;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.ServletUserInfo;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

/**
 * Sets status, content type and disposition of a response; requests login data for status 401.
 * 
 */
public class ResponseHandler implements Serializable {

	public ResponseHandler() {
	}

	public static void writeResponse(Object responseOutputStream, Properties args, String statusCode,
			String contentType) throws IOException {

		// The untyped parameter must be an HttpServletResponse, or this cast throws
		// ClassCastException; a non-numeric statusCode makes parseInt throw NumberFormatException.
		HttpServletResponse response = (HttpServletResponse)responseOutputStream;
		int status = Integer.parseInt(statusCode);
		if (status == HttpServletResponse.SC_UNAUTHORIZED) {
			Object webUserInfoObj = args.get("WebUserInfo");
			if (webUserInfoObj instanceof ServletUserInfo) {
				ServletUserInfo servletUserInfo = (ServletUserInfo)webUserInfoObj;

				// create RemoteWebUserInfo
				String applicationContext = args.getProperty("application_context");
				String loginUri = applicationContext + "/LoginServlet"; //$NON-NLS-1$
				// The login URL points at localhost on the port reported by the servlet user info,
				// using the application_context property as the path prefix.
				RemoteWebUserInfo remoteWebUserInfo = new RemoteWebUserInfo(
						new URL("http", "localhost", servletUserInfo.getServerPort(),
								loginUri));
				// Storing the remote info in the session under the same key lets later requests
				// find it directly.
				servletUserInfo.getSession().setAttribute("WebUserInfo", remoteWebUserInfo);
				webUserInfoObj = remoteWebUserInfo;
			}

			if (webUserInfoObj instanceof RemoteWebUserInfo) {
				((RemoteWebUserInfo)webUserInfoObj).requestLoginData(response, args,
						new DefaultRequestErrorHandler());
				// Returning here leaves status and content type to requestLoginData.
				return;
			}
		}

		try {
			response.setStatus(status);
		} catch (IllegalStateException e) {
			// could happen if the headers are already send, e.g. by a parent class
		}
		response.setContentType(contentType);
		String exportFmt = args.getProperty("export_fmt");

		String fileName = null;

		// Only the last dot counts: report "reports/sales.2024.rpt" with export_fmt "pdf" gives
		// "sales.2024.pdf"; a name without a dot gets no header.
		if (exportFmt != null && !exportFmt.equals("java")) {
			String rptName = args.getProperty("report");
			File f = new File(rptName);
			fileName = f.getName();
			if (null != fileName && fileName.trim().length() != 0) {
				int pos = fileName.lastIndexOf('.');
				if (pos != -1) {
					fileName = fileName.substring(0, pos + 1) + exportFmt;

					response.setHeader("Content-Disposition", "inline;filename=" + fileName);
				}
			}
		}
	}
}
