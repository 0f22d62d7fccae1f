package com.inet.report.config.datasource;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.util.Encryption;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ReportErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class to read/write data source configurations into xml documents.
 */
public class DataSourceConfigurationXml {
	/**
	 * Helper method to write the xml representation of a data source configuration.
	 *
	 * @param dbc    The configuration.
	 * @param writer Where to write the xml.
	 * @param indent Each xml tag line is indented by that many tabs, will be also incremented by one for descendant
	 */
	public static void writeConfiguration(DataSourceConfiguration dbc, Appendable writer, int indent) {
		// Any IOException from the writer is rethrown unchecked through ErrorCode.throwAny, so
		// callers see it although the method declares no checked exception.
		try {
			writer.append(BaseUtils.getIndent(indent));
			writer.append("<DataSourceConfiguration")
				  .append(" name=\"")
				  .append(escapeXml(dbc.getConfigurationName()))
				  .append("\"")
				  .append(">\n");
			//hashtable assures unique names
			Properties props = dbc.getProperties();
			// Read once before the loop; it decides whether the password entry is written
			// encrypted or left out entirely.
			boolean savePw = dbc.isSavePassword();
			String key;
			String value;
			Object[] keys = props.keySet().toArray();
			indent++;
			for (int i = 0; i < keys.length; i++) {
				key = keys[i].toString();
				value = props.getProperty(key);
				// A key without a string value is written as an empty value attribute, so reading
				// it back yields "" rather than null.
				if (value == null) {
					value = "";
				}
				// The match ignores case, so "Password" or "PASSWORD" are handled the same way;
				// parseConfiguration uses the same rule when decrypting.
				if (key.equalsIgnoreCase("password")) {
					if (savePw) {
						value = Encryption.encrypt(value);
					} else {
						// Without savePw the password is not written at all, so a configuration
						// read back from this xml has no password property.
						continue;
					}
				}
				// Escaping runs after encryption, so the encrypted text is what gets escaped and
				// later unescaped before decrypting.
				key = escapeXml(key);
				value = escapeXml(value);
				writer.append(BaseUtils.getIndent(indent));
				writer.append("<property")
					  .append(" name=\"")
					  .append(key)
					  .append("\"")
					  .append(" value=\"")
					  .append(value)
					  .append("\"")
					  .append("/>");
				writer.append("\n");
			}
			// Restores the caller's indent so the closing tag lines up with the opening tag.
			indent--;
			writer.append(BaseUtils.getIndent(indent));
			writer.append("</DataSourceConfiguration>\n");
		} catch (IOException e) {
			ErrorCode.throwAny(e);
		}
	}

	/**
	 * Write the xml representation of the given configurations to a stream.
	 *
	 * @param configurations The configurations.
	 * @param docStream      The stream to write to.
	 * @throws ReportException If writing fails.
	 */
	public void write(DataSourceConfiguration[] configurations, OutputStream docStream) throws ReportException {
		// The writer is closed by try-with-resources, which also closes docStream.
		try (UTF8StreamWriter writer = new UTF8StreamWriter(docStream)) {
			writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			writer.append("<DataSourceConfigurations>\n");
			DataSourceConfiguration current;
			for (int i = 0; i < configurations.length; i++) {
				current = configurations[i];
				// Null entries in the array are skipped, so the document may hold fewer
				// configurations than the array length.
				if (current != null) {
					writeConfiguration(current, writer, 1);
				}
			}
			writer.append("</DataSourceConfigurations>");
		} catch (Exception e) {
			// Any failure, including an unchecked one from writeConfiguration, is wrapped into a
			// ReportException.
			throw ReportExceptionFactory.createReportExceptionWithCause(e);
		}
	}

	/**
	 * Read the configurations from a stream.
	 *
	 * @param docStream The stream to read from.
	 * @param scope     The scope for the readed configurations, can also be multiple scopes (ORed).
	 * @return The configurations readed.
	 * @throws ReportException Throws error message if stream is invalid.
	 */
	public DataSourceConfiguration[] readConfigurations(InputStream docStream, int scope) throws ReportException {
		try {
			XmlNodeParser parser = new XmlNodeParser();
			XmlNode current = parser.parse(docStream);
			// An empty document gives a null root; both that and a wrong root tag are reported as
			// an invalid data source file.
			if (current == null || !"DataSourceConfigurations".equals(current.getName())) {
				throw ReportExceptionFactory.createReportException(ReportErrorCode.invalidDataSourceFile,
						"");
			}
			XmlNodeList dbNodes = current.getChildren();
			// Every child of the root must be a DataSourceConfiguration element, otherwise
			// parseConfiguration fails and the whole read fails.
			DataSourceConfiguration[] result = new DataSourceConfiguration[dbNodes.size()];
			for (int i = 0; i < result.length; i++) {
				// A null id is passed, so each configuration read here gets a random id.
				result[i] = parseConfiguration(dbNodes.get(i), scope, null);
			}
			return result;
		} catch (Exception e) {
			throw ReportExceptionFactory.createReportExceptionWithCause(e,
					ReportErrorCode.invalidDataSourceFile,
					"");
		}
	}

	/**
	 * Readd a single configuration domain tree.
	 *
	 * @param docStream The stream containing only a configuration
	 * @param scope     The scope for the readed configurations, can also be multiple scopes (ORed).
	 * @param configurationId An id for the configuration. If null then a random id will be used.
	 * @return The configuration
	 * @throws ReportException Throws error message if stream is invalid.
	 */
	DataSourceConfiguration readConfiguration(InputStream docStream, int scope, @Nullable GUID configurationId) throws ReportException {
		try {
			XmlNodeParser parser = new XmlNodeParser();
			XmlNode current = parser.parse(docStream);
			return parseConfiguration(current, scope, configurationId);
		} catch (Exception e) {
			throw ReportExceptionFactory.createReportExceptionWithCause(e,
					ReportErrorCode.invalidDataSourceFile,
					"");
		}
	}

	@Nonnull
	private DataSourceConfiguration parseConfiguration(XmlNode current, int scope, @Nullable GUID configId) throws ReportException {
		// The node must be a DataSourceConfiguration element; any other tag or an empty document
		// is rejected.
		if (current == null || !"DataSourceConfiguration".equals(current.getName())) {
			throw ReportExceptionFactory.createReportException(ReportErrorCode.invalidDataSourceFile,
					"");
		} else {
			String dbName = current.getAttribute("name");
			dbName = unescapeXml(dbName);
			DataSourceConfiguration result = new DataSourceConfiguration(dbName, scope, configId);
			XmlNodeList children = current.getChildren();
			XmlNode propertyNode;
			String propName;
			String propValue;
			for (int i = 0; i < children.size(); i++) {
				propertyNode = children.get(i);
				// Every child is taken as a property; a child without a name or value attribute
				// gives null here, and unescapeXml then fails on it.
				propName = propertyNode.getAttribute("name");
				propValue = propertyNode.getAttribute("value");
				propName = unescapeXml(propName);
				propValue = unescapeXml(propValue);
				if (propName.equalsIgnoreCase("password")) {
					propValue = Encryption.decrypt(propValue);
				}
				result.addProperty(propName, propValue);
			}
			return result;
		}
	}

	/**
	 * Escape the string for xml.
	 * @param value string to procedd
	 * @return string manipulated for xml document
	 */
	public static String escapeXml(String value) {
		// Only the four characters " < > & are replaced; apostrophes and control characters pass
		// through unchanged.
		StringBuffer buffer = new StringBuffer(value.length());
		char[] cs = value.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			char c = cs[i];
			switch (c) {
			case '"':
				buffer.append("&quot;");
				break;
			case '<':
				buffer.append("&lt;");
				break;
			case '>':
				buffer.append("&gt;");
				break;
			case '&':
				buffer.append("&amp;");
				break;
			default:
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * Convert a string from xml to java code, it also escape some xml sequences to its correct chars.
	 *
	 * @param value string to procedd
	 * @return convert string into normale string
	 */
	public static String unescapeXml(String value) {
		value = value.replace("&quot;", "\"");
		value = value.replace("&gt;", ">");
		value = value.replace("&lt;", "<");
		value = value.replace("&amp;", "&");
		return value;
	}
}
