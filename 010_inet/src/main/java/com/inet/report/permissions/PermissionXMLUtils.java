package com.inet.report.permissions;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.lib.list.StringIntMap;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.util.ServerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.Nullable;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Reads and writes report permissions as XML. Connect the Serializer methods to the permission object here
 */
@InternalApi
public class PermissionXMLUtils implements ContentHandler {

    /**
     * name of permission file on disk
     */
    public static final String REPORT_PERMISSIONS_NAME = "reportPermissions.xml";

    /**
     * openvoc <
     */
    public static final String XML_OPEN = "<";

    /**
     * closevoc >
     */
    public static final String XML_CLOSE = ">\n";

    /**
     * question mark ?
     */
    public static final String XML_QUESTIONMARK = "?";

    /**
     * parameter xml version
     */
    public static final String XML_PARAMETER_XML_VERSION = "version";

    /**
     * whitespace
     */
    public static final String XML_WS = " ";

    /**
     * xml encoding parameter
     */
    public static final String XML_PARAMETER_XML_ENCODING = "encoding";

    /**
     * xml encoding default value
     */
    public static final String XML_ENCODING = "UTF-8";

    /**
     * xml version default value
     */
    public static final String XML_VERSION = "1.0";

    /**
     * closing sign if necessary
     */
    public static final String XML_END = "/";

    /**
     * quote sign for values of parameter and data
     */
    public static final String XML_QUOTE = "\"";

    /**
     * equals sign between parameter and data
     */
    public static final String XML_EQ = "=";

    private PermissionUrlObject permissionObject = null;

    private String currentPattern = "*";

    // 1 for role entry, 2 for user entry
    private int entryType = 1;

    private String currentName = "administrator";

    private int currentPermission = 1;

    /**
     * The resolver of string constants to permission bit masks.
     * 
     * @see #parsePermission(String)
     */
    private static final StringIntMap permissionValues = new StringIntMap();

    static {
        permissionValues.put("execute", 1);
        permissionValues.put("read", 4);
        permissionValues.put("write", 2);
    }

    /**
     * Return a permission object or null, if the stream is null.
     * 
     * @param in the stream to read
     * @return the object.
     */
    @Nullable
    public static PermissionUrlObject readPermission(InputStream in) {
        if (in == null) {
            return null;
        }
        PermissionXMLUtils permissionXMLUtils = new PermissionXMLUtils();
        permissionXMLUtils.permissionObject = new PermissionUrlObject();
        try {
            parseStream(permissionXMLUtils, in);
        } catch (Exception e) {
            BaseUtils.error(e);
        }
        return permissionXMLUtils.permissionObject;
    }

    /**
     * Parses the stream and closes it.
     * 
     * @param stringArrayXMLUtils the handler receiving the parsed content
     * @param in the stream to parse
     * @throws Exception if a SAX error occurs
     */
    private static void parseStream(PermissionXMLUtils stringArrayXMLUtils, InputStream in) throws Exception {
        InputSource ins = new InputSource(in);
        SAXParserFactory factory = LoaderUtils.newSaxParserFactory();
        SAXParser saxParser = factory.newSAXParser();
        ParserAdapter parserAdapter = new ParserAdapter(saxParser.getParser());
        parserAdapter.setContentHandler(stringArrayXMLUtils);
        parserAdapter.parse(ins);
        in.close();
    }

    /**
     * Write the permission container to URL. The file is created if necessary.
     * If the container has no patterns, an existing file is deleted instead.
     * 
     * @param permission the permissions to write to URL.
     * @param dirName the folder the file resides in.
     * @throws IOException If file could not be found.
     */
    public static void writePermission(PermissionUrlObject permission, URL dirName) throws IOException {

        if (permission == null || dirName == null) {
            return;
        }

        dirName = new URL(dirName.toString() + REPORT_PERMISSIONS_NAME);
        if (permission.getPatterns().length == 0) {
            if (dirName.getProtocol().equals("file")) {
                try {
                    File f = new File(dirName.toURI());
                    if (f.exists() && f.canWrite()) {
                        f.delete();
                    }
                } catch (URISyntaxException e) {
                    File f = IOFunctions.getFile(dirName);
                    if (f.exists() && f.canWrite()) {
                        f.delete();
                    }
                }
            }
            return;
        }

        File file = null;
        OutputStream os = null;
        if (dirName.getProtocol().equals("file")) {
            file = IOFunctions.getFile(dirName);
            os = new FileOutputStream(file);
        } else {
            URLConnection conn = dirName.openConnection();
            conn.setDoOutput(true);
            os = conn.getOutputStream();
        }
        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF8");
        PrintWriter writer = new PrintWriter(osw);

        new PermissionXMLUtils().writeXml(writer, permission);
        os.close();
    }

    /**
     * Serializes a permission object into a string.
     * 
     * @param permission the permissions to serialize.
     * @return a textual description in XML of the permission
     */
    public static String writePermission(PermissionUrlObject permission) {
        StringWriter output = new StringWriter();
        PrintWriter writer = new PrintWriter(output);
        new PermissionXMLUtils().writeXml(writer, permission);
        writer.flush();
        return output.toString();
    }

    /**
     * Deserialize a string by XML reader to a permissions object.
     * 
     * @param data the textual representation of the XML
     * @return a new instance of a permissions object, empty if data is empty.
     * @throws Exception if XML is invalid.
     */
    public static PermissionUrlObject read(String data) throws Exception {

        PermissionXMLUtils permissionXMLUtils = new PermissionXMLUtils();
        permissionXMLUtils.permissionObject = new PermissionUrlObject();
        if (data == null || data.trim().length() <= 0) {
            return permissionXMLUtils.permissionObject;
        }
        StringReader in = new StringReader(data);

        InputSource ins = new InputSource(in);
        SAXParserFactory factory = LoaderUtils.newSaxParserFactory();
        SAXParser saxParser = factory.newSAXParser();
        ParserAdapter parserAdapter = new ParserAdapter(saxParser.getParser());
        parserAdapter.setContentHandler(permissionXMLUtils);
        parserAdapter.parse(ins);
        in.close();

        return permissionXMLUtils.permissionObject;
    }

    private void writeXml(PrintWriter writer, PermissionUrlObject permissions) {
        writer.print(XML_OPEN + XML_QUESTIONMARK + "xml" + attribute(XML_PARAMETER_XML_VERSION, XML_VERSION) + attribute(XML_PARAMETER_XML_ENCODING, XML_ENCODING) + XML_QUESTIONMARK + XML_CLOSE);

        this.writeBody(writer, permissions);
        writer.flush();
    }

    private void writeBody(PrintWriter writer, PermissionUrlObject permissions) {
        writer.print("<reportpermissions>\n");

        String[] patterns = permissions.getPatterns();
        String[] rolenames;
        String[] usernames;
        int rights;
        for (int p = 0; p < patterns.length; p++) {
            this.currentPattern = patterns[p];
            writer.print("  <" + "reports" + attribute("pattern", this.currentPattern) + XML_CLOSE);
            rolenames = permissions.getRoleNames(this.currentPattern);
            if (rolenames != null) {
                for (int r = 0; r < rolenames.length; r++) {
                    rights = permissions.getRolePermission(this.currentPattern, rolenames[r]);
                    if (rights == 0) {
                        continue;
                    }
                    writer.print("    <" + "entry");
                    this.entryType = 1;
                    writer.print(attribute("type", "role"));
                    writer.print(attribute("name", rolenames[r]));
                    writer.print(attribute("permission", rights + ""));
                    writer.print(XML_END + XML_CLOSE);
                }
            }
            usernames = permissions.getUserNames(this.currentPattern);
            if (usernames != null) {
                for (int u = 0; u < usernames.length; u++) {
                    rights = permissions.getUserPermission(this.currentPattern, usernames[u]);
                    if (rights == 0) {
                        continue;
                    }
                    writer.print("    <" + "entry");
                    this.entryType = 2;
                    writer.print(attribute("type", "user"));
                    writer.print(attribute("name", usernames[u]));
                    writer.print(attribute("permission", rights + ""));
                    writer.print(XML_END + XML_CLOSE);
                }
            }
            writer.print("  " + XML_OPEN + XML_END + "reports" + XML_CLOSE);
        }

        writer.print("</reportpermissions>\n");
    }

    private static String attribute(String key, String value) {
        return " " + key + "=" + "\"" + escape(value) + "\"";
    }

    private static String escape(String s) {
        return ServerUtils.encodeHTML(s);
    }

    /**
     * Receive notification of the beginning of an element.
     * 
     * @param namespaceURI The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace
     *            processing is not being performed.
     * @param localName The local name (without prefix), or the empty string if Namespace processing is not being
     *            performed.
     * @param qName The qualified name (with prefix), or the empty string if qualified names are not available.
     * @param atts The attributes attached to the element. If there are no attributes, it shall be an empty Attributes
     *            object.
     * @throws SAXException Any SAX exception, possibly wrapping another exception.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equals("reports")) {
            this.currentPattern = atts.getValue("pattern");
        }
        if (localName.equals("entry")) {
            if (atts.getValue("type").equals("role")) {
                this.entryType = 1;
            } else {
                this.entryType = 2;
            }
            this.currentName = atts.getValue("name");
            this.currentPermission = parsePermission(atts.getValue("permission"));
        }
    }

    /**
     * Parse a single permission token from permission string. Tries to serve both formats: by-bits and by-name.
     * 
     * @param token the user or role permission, e.g. "execute" or "7" as given in the XML <i>permission="7"</i>.
     * @return the resolved integer with permission bits.
     */
    private int parsePermission(String token) {
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException nfe) {
            int permission = permissionValues.get(token);
            return permission;
        }
    }

    /**
     * Receive notification of the end of an element.
     * 
     * @param namespaceURI The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace
     *            processing is not being performed.
     * @param localName The local name (without prefix), or the empty string if Namespace processing is not being
     *            performed.
     * @param qName The qualified name (with prefix), or the empty string if qualified names are not available.
     * @throws SAXException Any SAX exception, possibly wrapping another exception.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // store current report pattern and all associated permissions
        if (localName.equals("reports")) {
            this.permissionObject.addReportPattern(this.currentPattern);
        }
        // add a single user/role permission to current reports pattern
        if (localName.equals("entry")) {
            this.permissionObject.addPermission(this.currentPattern, this.entryType, this.currentName, this.currentPermission);
        }
    }

    /**
     * Nothing to do.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
    }

    /**
     * Nothing to do.
     */
    @Override
    public void startDocument() throws SAXException {
    }

    /**
     * Nothing to do.
     */
    @Override
    public void endDocument() throws SAXException {
    }

    /**
     * Nothing to do.
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    /**
     * Nothing to do.
     */
    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    /**
     * Nothing to do.
     */
    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    /**
     * Nothing to do.
     */
    @Override
    public void setDocumentLocator(Locator locator) {
    }

    /**
     * Nothing to do.
     */
    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    /**
     * Nothing to do.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

}
