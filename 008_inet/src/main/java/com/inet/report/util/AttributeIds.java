package com.inet.report.util;

import com.inet.lib.util.IOFunctions;
import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Datasource;
import com.inet.report.ReportComponent;
import com.inet.report.Section;
import com.inet.report.XmlWriter;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.xml.sax.Attributes;

/**
 * Collection of functions to read report attributes from a SAX stream.
 */
public final class AttributeIds {

    /**
     * The constant names double as XML attribute names through name(), so renaming a constant
     * changes which attribute is read.
     */
    public static enum PositionParameters {
        x_position, y_position, width, height, x2_position, y2_position;
    };

    /**
     * Prevent creation
     */
    private AttributeIds() {
    }

    /**
     * Function to check if a string refers to a report.
     * The reference is resolved relative to the base url. If this fails, the reference is appended to the base url.
     * The resolved url is only returned if it can be opened and refers to a known document type.
     * 
     * @param baseUrl the url, scheme = protocol, where to start the search
     * @param reference the reference xml string, creating the url
     * @return the resolved url of a valid file OR <code>null</code>
     */
    public static URL resolveUrl(String baseUrl, String reference) {
        // A null or empty reference never resolves, even when a base URL is given.
        if (reference == null || reference.length() < 1) {
            return null;
        }
        URL aURL = null;
        try {
            // Without a base the reference must be an absolute URL by itself. With a base it is
            // resolved relative to it, so "../x.xml" can climb out of the base directory.
            aURL = (baseUrl == null) ? new URL(reference) : new URL(new URL(baseUrl), reference);
        } catch (MalformedURLException e) {
            if (BaseUtils.isDebugEnabled()) {
                BaseUtils.logDebug("Could not create URL from '" + baseUrl + "' and '" + reference + "' : " + e);
            }
            // Plain concatenation is only tried as a fallback when relative resolution throws.
            // Without a base there is nothing to concatenate.
            if (baseUrl == null) {
                return null;
            }
            try {
                aURL =
                    new URL(baseUrl + reference);
            } catch (MalformedURLException e2) {
                if (BaseUtils.isDebugEnabled()) {
                    BaseUtils.logDebug("Could not create URL from '" + baseUrl + reference + "' : " + e2);
                }
                return null;
            }
        }
        InputStream is = null;
        try {
            is = aURL.openStream();
            // The stream is opened only to detect the document type. A type of 0 rejects the URL
            // even though it opened, and any failure while opening or reading also yields null.
            int type = BaseUtils.detectDocumentType(is);
            is.close();
            if (type == 0) {
                BaseUtils.logWarn("Open okay but this is not a report file: " + aURL);
                is = null;
            }
        } catch (Throwable e) {
            is = null;
            if (BaseUtils.isDebugEnabled()) {
                BaseUtils.logDebug("Could not open: " + aURL);
            }
        }
        if (is == null) {
            return null;
        }
        return aURL;
    }

    /**
     * Function to get the type of a given url.
     * 
     * @param url the url
     * @return the detected document type
     * @throws IOException if the url could not be opened
     */
    public static int getReportFileType(URL url) throws IOException {
        return BaseUtils.detectDocumentType(IOFunctions.getFileBuffer(url));
    }

    /**
     * Normalizes different document types into a set of common types.
     * 
     * @param type the document type
     * @return the normalized document type
     */
    public static int normalizeType(int type) {
        // Maps the type codes onto fewer values: -1 stays -1, every other value below 6 (including
        // -2 or 0) becomes 6, 12 and 13 both become 11, and the rest pass through.
        if (type == -1) {
            return -1;
        }
        if (type < 6) {
            return 6;
        }
        if (type == 13 || type == 12) {
            return 11;
        }
        return type;
    }

    /**
     * Function to get an element type quickly, from an Attributes <code>type</code> attribute.<BR />
     * If none is set, we return -1.
     * 
     * @param attributeList the attributes
     * @return -1 or the matching element type
     */
    public static int getTypeAttribute(Attributes attributeList) {
        String attr;
        int result = -1;
        // A failed lookup is swallowed, so an unknown "type" value gives the same -1 as a missing
        // attribute.
        try {
            attr = attributeList.getValue("type");
            if (attr != null) {
                result = XmlWriter.lookupCode(attr);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Sets the size of a section from the width and height attributes.
     * 
     * @param toSet is the Section or CrossTabDescriptionSection, to set the size to.
     * @param type the element type
     * @param attributeList is the list of Attributes to get the Position Attributes from.
     */
    public static void setSizeFromAttributes(NodeParser toSet, ReportElement type, Attributes attributeList) {
        int width = 0;
        int height = 0;
        String attr;
        // Parsing stops at the first value that is not a number. If width is bad, height is not
        // read either and both stay 0.
        try {
            attr = attributeList.getValue(PositionParameters.width.name());
            if (attr != null) {
                width = Integer.parseInt(attr);
            }
            attr = attributeList.getValue(PositionParameters.height.name());
            if (attr != null) {
                height = Integer.parseInt(attr);
            }
        } catch (Exception e) {
        }
        // The cast must match the type argument. For any other element type nothing is set.
        switch (type) {
        case Section:
            ((Section)toSet).setWidth(width);
            ((Section)toSet).setHeight(height);
            break;
        case CrosstabSection:
            ((CrossTabDescriptionSection)toSet).setWidth(width);
            ((CrossTabDescriptionSection)toSet).setHeight(height);
            break;
        }
    }

    /**
     * Reads x, y, width and height from the position attributes.
     * 
     * @param attributeList the attributes
     * @return intarray with x, y, width, height
     */
    public static int[] parsePositionAttributes(Attributes attributeList) {
        String attr;
        int[] ar = new int[4];
        // Missing attributes leave 0. A non-numeric value aborts the rest, so the earlier entries
        // keep their values and the later ones stay 0.
        try {
            attr = null;
            attr = attributeList.getValue(PositionParameters.x_position.name());
            if (attr != null) {
                ar[0] = Integer.parseInt(attr);
            }
            attr = attributeList.getValue(PositionParameters.y_position.name());
            if (attr != null) {
                ar[1] = Integer.parseInt(attr);
            }
            attr = attributeList.getValue(PositionParameters.width.name());
            if (attr != null) {
                ar[2] = Integer.parseInt(attr);
            }
            attr = attributeList.getValue(PositionParameters.height.name());
            if (attr != null) {
                ar[3] = Integer.parseInt(attr);
            }
        } catch (Exception e) {
            return ar;
        }
        return ar;
    }

    /**
     * Applies x, y, width and height to any component. Only line elements additionally take x2 and
     * y2, and a bad x2 also skips y2.
     */
    public static void setPositionFromAttributes(ReportComponent pElmt, Attributes attributeList) {
        String attr;
        int[] ar = parsePositionAttributes(attributeList);
        pElmt.setX(ar[0]);
        pElmt.setY(ar[1]);
        pElmt.setWidth(ar[2]);
        pElmt.setHeight(ar[3]);
        if (pElmt instanceof AbstractLineElement) {
            try {
                attr = null;
                attr = attributeList.getValue(PositionParameters.x2_position.name());
                if (attr != null) {
                    ((AbstractLineElement)pElmt).setX2(Integer.parseInt(attr));
                }
                attr = attributeList.getValue(PositionParameters.y2_position.name());
                if (attr != null) {
                    ((AbstractLineElement)pElmt).setY2(Integer.parseInt(attr));
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * An empty array counts as all non-negative.
     */
    public static boolean allNonNegative(int[] ar) {
        for (int i = 0; i < ar.length; i++) {
            if (ar[i] < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses the connection properties string and sets a matching data source configuration at the datasource.
     */
    public static void applyDataSourceProperties(String propertiesString, Datasource datasource, URL reportFile) {
        Properties properties = new Properties();
        // Entries are separated by exactly two semicolons. In "a=1;;;b=2" the first ";;" is
        // followed by a third ";" and does not split, so the result is "a=1;" and "b=2".
        String[] list = propertiesString.split("(;){2}(?!;)");
        for (String element : list) {
            int equalPosition = element.indexOf('=');
            // Entries without '=' or with an empty key are dropped. For a repeated key the later
            // entry wins.
            if (equalPosition > 0) {
                properties.put(element.substring(0, equalPosition), element.substring(equalPosition + 1));
            }
        }
        String useJDBC = properties.getProperty("Use JDBC"); //$NON-NLS-1$
        // "-1" or a case-insensitive "True" selects the JDBC branch.
        if ("-1".equals(useJDBC) || "True".equalsIgnoreCase(useJDBC)) { //$NON-NLS-1$ //$NON-NLS-2$
            String connectionURL = properties.getProperty("Connection URL"); //$NON-NLS-1$

            String source = properties.getProperty("JNDI Datasource Name"); //$NON-NLS-1$
            if (source == null || source.length() == 0) {
                // Drops the first five characters, the length of "jndi:", whenever the URL is
                // longer than that, so "jndi:MyDS" gives "MyDS". Shorter URLs are used whole.
                source = connectionURL.length() > "jndi:".length()
                    ? connectionURL.substring("jndi:".length()) : connectionURL;
            }
            DataSourceConfiguration configuration;
            // A configuration is only built from these properties when none of that name exists
            // yet. Otherwise the stored one is used and these properties are ignored.
            if (!DataSourceConfigurationManager.exists(source)) {
                configuration = new DataSourceConfiguration(source);
                configuration.setUrl(connectionURL);
                configuration.setDriverClassname(properties.getProperty("Database Class Name")); //$NON-NLS-1$
                configuration.setUser(properties.getProperty("User ID")); //$NON-NLS-1$
                String password = properties.getProperty("Password"); //$NON-NLS-1$
                configuration.setPassword(password);
                // The password is marked for saving only when it is non-empty.
                configuration.setSavePassword(password != null && password.length() > 0);
                String database = properties.getProperty("Database"); //$NON-NLS-1$
                if (database != null && database.length() > 0) {
                    configuration.setCatalog(database);
                }
            } else {
                configuration = DataSourceConfigurationManager.getDataSourceConfiguration(source, 3);
            }
            datasource.setDataSourceConfiguration(configuration);
        } else {
            String serverType = properties.getProperty("PreQEServerType");//$NON-NLS-1$
            if (serverType != null && "pdbdao.dll".equalsIgnoreCase(serverType)) { //$NON-NLS-1$
                String source = properties.getProperty("PreQEServerName");//$NON-NLS-1$
                DataSourceConfiguration configuration;
                if (!DataSourceConfigurationManager.exists(source)) {
                    configuration = new DataSourceConfiguration(source);
                    // The URL carries a {file} placeholder, and the database path is stored below
                    // under the "file" property.
                    configuration.setUrl("jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ={file};");
                    String filePath = null;
                    try {
                        // The server name is treated as a path relative to the report file. If
                        // that cannot be resolved, for instance without a report URL, the raw name
                        // is kept.
                        File file = new File(new URL(reportFile, source).toURI().getSchemeSpecificPart());
                        filePath = file.toString();
                    } catch (Throwable e) {
                        filePath = source;
                    }
                    configuration.addProperty("file", filePath);
                    configuration.setDriverClassname("sun.jdbc.odbc.JdbcOdbcDriver"); //$NON-NLS-1$
                    configuration.setUser(properties.getProperty("UserId"));
                    // For this branch the password is never saved.
                    configuration.setSavePassword(false);
                } else {
                    configuration = DataSourceConfigurationManager.getDataSourceConfiguration(source, 3);
                }
                datasource.setDataSourceConfiguration(configuration);
            }
        }
    }

    /**
     * Maps a Windows charset id to a Java charset name.
     * 
     * @param charset the Windows charset id
     * @return the Java charset name, "Cp1252" for unknown ids
     */
    public static String getCharsetName(int charset) {
        // Every id not listed, including 0, falls back to "Cp1252".
        switch (charset) {
        case 77:
            return "MacCentralEurope";
        case 130:
            return "Johab";
        case 161:
            return "Cp1253";
        case 162:
            return "Cp1254";
        case 177:
            return "Cp1255";
        case 178:
            return "Cp1256";
        case 186:
            return "Cp1257";
        case 204:
            return "Cp1251";
        case 222:
            return "MS874";
        case 238:
            return "Cp1250";
        default:
            return "Cp1252";
        }
    }

    public static boolean isDotNetVersionInstalled(int minVersion) {
        try {
            final String frameworkPath = System.getenv("WINDIR") + "\\Microsoft.NET\\Framework";
            File frameworkDir = new File(frameworkPath);
            if (!frameworkDir.exists() || !frameworkDir.isDirectory()) {
                return false;
            }
            // Looks for directory entries named like "v4.0.30319", whose text between "v" and the
            // first dot is read as the major version 4.
            File[] versionDirs = frameworkDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File current, String name) {
                    return name.startsWith("v") && current.isDirectory() && name.contains(".");
                }
            });
            // Any exception ends the whole check with false. This covers a null listing, a missing
            // WINDIR, or a name whose major part is not a number.
            for (File file : versionDirs) {
                String name = file.getName();
                String versionStr = name.substring(1, name.indexOf('.'));
                Integer version = Integer.valueOf(versionStr);
                if (version >= minVersion) {
                    return true;
                }
            }
            return false;
        } catch (Throwable e) {
            // ignore
        }
        return false;
    }

    public static int getFormatCode(int category, int format) {
        // Categories 1 to 3 map format 1 and format 0 to codes, for example (2, 0) gives 29.
        // Category 4 gives 34 regardless of format, and everything else gives 0.
        switch (category) {
        case 1:
            switch (format) {
            case 1:
                return 25;
            case 0:
                return 26;
            default:
                return 0;
            }
        case 2:
            switch (format) {
            case 1:
                return 28;
            case 0:
                return 29;
            default:
                return 0;
            }
        case 3:
            switch (format) {
            case 1:
                return 31;
            case 0:
                return 32;
            default:
                return 0;
            }
        case 4:
            return 34;
        }
        return 0;
    }
}
