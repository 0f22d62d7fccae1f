/*
 * Handles an email request by sending the current report as one attachment to several addresses.
 * handleRequest decodes and prepares the request properties, writes a short HTML confirmation to
 * the client, and only then calls sendMail. sendMail builds a cache key from the remaining
 * properties and joins all cached pages of the export. For formats starting with "htm" it splits
 * those bytes into named entries with readZipEntries and repacks them into a zip; for other
 * formats it attaches the bytes directly, with an extension from exportFormatExtension. Recipients
 * come from a semicolon-separated string parsed by parseAddresses.
 */
package com.inet.report.schedule.server;

import com.inet.report.BaseUtils;
import com.inet.report.EngineUtils;
import com.inet.report.ReportKeyFactory;
import com.inet.report.RequestHandler;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.schedule.EmailAction;
import com.inet.report.util.ViewerResponder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataSource;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * the email action handler to send the current report to more than one email.
 */
public class EMailRequestHandler implements RequestHandler {

	/**
	 * handle emailing request.
	 *
	 * @param s
	 *            the socket stream.
	 * @param request HttpServletRequest request
     * @param response HttpServletResponse response
	 * @param out
	 *            the socket output stream.
	 * @param props
	 *            request parameters.
	 * @throws Exception
	 *             on error.
	 */
	public void handleRequest(Socket s, HttpServletRequest request, HttpServletResponse response,
	        OutputStream out, Properties props) throws Exception {
	    ReportKeyFactory.decodeProps(props);
		// Replaces the "email" init value with the export format, defaulting to pdf, before the
		// properties are prepared.
		props.setProperty("init", props.getProperty("export_fmt", "pdf"));
		EngineUtils.prepareProperties(props);
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("Handle email Request:" + props);
        }
		// Removing these keys keeps the mail fields out of the properties that sendMail later
		// passes to cache.getKey.
		String to = (String) props.remove("to");
		String subject = (String) props.remove("subject");
		if (subject == null || subject.length() == 0) {
			subject = "Email from Example Reporting";
		}
		String message = (String) props.remove("message");
		if (message == null || message.length() == 0) {
			message = "This is an automatic generated email.";
		}
        // The address is escaped because it is written into an HTML response; a null address comes
        // back from escapeHtml as null and prints as "null".
        byte[] msg2 = ("The email will be sent to " + escapeHtml(to)).getBytes("UTF8");
        ViewerResponder.writeResponseHeader(request, response, props, out, "200", msg2.length, "text/html; charset=UTF-8");
		out.write(msg2);
		out.flush();
		// The response is already written and flushed at this point, so a failure while sending
		// can only be logged, not reported to the client.
		try {
			sendMail(to, subject, message, props);
		} catch (Throwable e) {
            BaseUtils.error(e);
		}
	}

	/**
	 * @see com.inet.report.RequestHandler#acceptsRequest(Properties)
	 */
	public boolean acceptsRequest(Properties props) {
		return "email".equals(props.getProperty("init"));
	}

	/**
	 * Sending the report to a list of email address.
	 *
	 * @param to the email addresses
	 * @param subject the subject
	 * @param message the message
	 * @param props the properties
	 * @throws Exception on error.
	 */
	public static void sendMail(String to, String subject, String message, Properties props) throws Exception {
		Cache cache = Cache.getCache();
		String format = props.getProperty("export_fmt");
		if (format == null || format.length() == 0) {
			props.setProperty("export_fmt", "pdf");
		}
		ReportCacheKey key = cache.getKey(props);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String reportName = props.getProperty("report");
		// Strips the extension first, then everything before the last separator, which is kept;
		// for example "reports/sales.rpt" becomes "reports/sales" and then "/sales".
		int p = reportName.lastIndexOf('.');
		if (p > 0) {
			reportName = reportName.substring(0, p);
		}
        p = reportName.lastIndexOf('/');
        if (p > 0) {
            reportName = reportName.substring(p);
        }
        p = reportName.lastIndexOf('\\');
		if (p > 0) {
			reportName = reportName.substring(p);
		}
		String fileName;
		// An HTML export is a set of files, so the entries are repacked into one zip attachment
		// named after the report.
		if (key.getFormat().startsWith("htm")) {
			fileName = reportName + ".zip";
			ArrayList fileList = readZipEntries(key);
			ZipOutputStream zos = new ZipOutputStream(out);
			for (int i = 0; i < fileList.size(); i++) {
				HashMap fileData = (HashMap) fileList.get(i);
				String name = (String) fileData.get("name");
				// Replaces '?' in entry names, for example "page.html?x" becomes "page.html_x".
				name = name.replace('?', '_');
				byte[] data = (byte[]) fileData.get("data");
				zos.putNextEntry(new ZipEntry(name));
				zos.write(data);
				zos.closeEntry();
			}
			zos.flush();
			zos.close();
		} else {
			fileName = reportName + '.' + exportFormatExtension(key.getFormat());
			
			// Pages are numbered from 1, and the page count is read from the cache again on each
			// pass.
			for (int i = 1; i <= cache.getPageCountAndWait(key); i++) {
			    out.write(cache.getPageAndWait(key, i));
			}
		}

		// The "content" property is used as the MIME type of the attachment.
		ByteArrayDataSource dataSource = new ByteArrayDataSource(out.toByteArray(), props.getProperty("content"));
		dataSource.setName(fileName);
		EmailAction.sendMail(parseAddresses(to), null, null, subject, message, "html", new DataSource[]{
			dataSource
		}, null);
	}

	/**
	 * Compares case-insensitively; "csv;" and "data" both map to "csv", and any other format
	 * returns null.
	 */
	private static String exportFormatExtension(String expFmt) {
		if (expFmt.equalsIgnoreCase("pdf")) {
			return "pdf";
		}
		if (expFmt.equalsIgnoreCase("ps")) {
			return "ps";
		}
		if (expFmt.equalsIgnoreCase("ps2")) {
			return "ps2";
		}
		if (expFmt.equalsIgnoreCase("ps3")) {
			return "ps3";
		}
		if (expFmt.equalsIgnoreCase("rtf")) {
			return "rtf";
		}
		if (expFmt.equalsIgnoreCase("xls")) {
			return "xls";
		}
		if (expFmt.equalsIgnoreCase("xml")) {
			return "xml";
		}
		if (expFmt.equalsIgnoreCase("csv")) {
			return "csv";
		}
		if (expFmt.equalsIgnoreCase("csv;")) {
			return "csv";
		}
		if (expFmt.equalsIgnoreCase("data")) {
			return "csv";
		}
		return null;

	}

	/**
	 * Returns null for a null or blank string, and also when only separators remain, for example
	 * ";;".
	 */
	private static InternetAddress[] parseAddresses(String addressStr) throws AddressException {
		if ((addressStr == null) || (addressStr.trim().length() == 0)) {
			return null;
		}
		ArrayList list = new ArrayList();
		StringTokenizer st = new StringTokenizer(addressStr, ";");
		while (st.hasMoreTokens()) {
			list.add(st.nextToken());
		}
		int count = list.size();
		if (count == 0) {
			return null;
		}
		InternetAddress[] address = new InternetAddress[count];
		for (int i = 0; i < count; i++) {
			address[i] = new InternetAddress((String) list.get(i));
		}
		return address;
	}

	/**
	 * Escapes the HTML special characters of the given text.
	 *
	 * @param text
	 *            the text, may be null
	 * @return the escaped text or null
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// Only &, <, >, double quote and single quote are replaced; all other characters are
		// copied unchanged.
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
				case '&':
					builder.append("&amp;");
					break;
				case '<':
					builder.append("&lt;");
					break;
				case '>':
					builder.append("&gt;");
					break;
				case '"':
					builder.append("&quot;");
					break;
				case '\'':
					builder.append("&#39;");
					break;
				default:
					builder.append(ch);
			}
		}
		return builder.toString();
	}

	/**
	 * Reads the file entries (name and data) of the cached report archive.
	 *
	 * @param key
	 *            the cache key
	 * @throws Exception
	 *             on error.
	 */
	static ArrayList readZipEntries(ReportCacheKey key) throws Exception {
		// Each record is a 4-byte little-endian name length, the name bytes, a 4-byte data length,
		// and the data bytes.
		ArrayList zipEntryList = new ArrayList();
        Cache cache = Cache.getCache();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i <= cache.getPageCountAndWait(key); i++) {
	        out.write(cache.getPageAndWait(key, i));
		}
		byte[] zipData = out.toByteArray();
		int nameLength;
		int pos = 0;
		// The loop ends only when a length field reads as -1, that is, four 0xFF bytes.
		while ((nameLength = readInt(zipData, pos)) != - 1) {
			pos += 4;
			byte[] fna = new byte[nameLength];
			System.arraycopy(zipData, pos, fna, 0, nameLength);
			pos += nameLength;
			int length = readInt(zipData, pos);
			pos += 4;
			byte[] na = new byte[length];
			System.arraycopy(zipData, pos, na, 0, length);
			pos += length;
			HashMap h = new HashMap();
			// The name bytes are decoded with the platform default charset.
			h.put("name", new String(fna));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(na);
			h.put("data", baos.toByteArray());
			zipEntryList.add(h);
		}
		return zipEntryList;
	}

	/**
	 * Reads a little-endian int.
	 *
	 * @param readData
	 *            the content
	 * @param pos
	 *            where to start.
	 * @return a int value
	 */
	private static int readInt(byte[] readData, int pos) {
		// The high byte is not masked, so its sign carries into the result; bytes FF FF FF FF give
		// -1, while 05 00 00 00 gives 5.
		int res = (readData[pos + 3] << 24) + ((readData[pos + 2] & 0xff) << 16)
		        + ((readData[pos + 1] & 0xff) << 8) + (readData[pos] & 0xff);
		return res;
	}

}
