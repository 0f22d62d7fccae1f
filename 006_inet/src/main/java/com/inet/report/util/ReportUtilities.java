package com.inet.report.util;

import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.Datasource;
import com.inet.report.ReportComponent;
import com.inet.report.Section;
import com.inet.report.XmlWriteUtil;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.shared.utils.Version;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * Class that holds common util methods.
 */
public final class ReportUtilities
{
    // CHECKSTYLE:OFF
    // checkstyle ignores this enum
    public enum Attribute2
    // CHECKSTYLE:ON
    {
        x_position,
        y_position,
        width,
        height,
        x2_position,
        y2_position;
    }

    /**
     * Determines the URL of the report file. Does not return a invalid file or an url to a non existing local file.
     *
     * @param base The base of the url. Could be empty, null or a path or url.
     * @param path the part of the url. Could be empty or null, a path or a url.
     * @return the URL of the file reference
     */
    @Nullable
    public static URL resolveReportUrl(String base, String path) {
        // Null or empty path yields null before any URL is built, so callers never get a URL for a
        // missing reference.
        if (path == null || path.length() == 0) {
            return null;
        }
        URL url = null;
        try {
            // Without a base the path must already be an absolute URL, otherwise the catch below
            // returns null.
            if (base == null) {
                url = new URL(path);
            } else {
                URL baseUrl = new URL(base);
                // The path is encoded before resolving so characters such as spaces do not make
                // the relative reference malformed.
                url = new URL(baseUrl, EncodingFunctions.encodeFileUrlPath(path));
            }
        } catch (MalformedURLException mue) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Could not create URL from '" + base + "' and '" + path + "' : " + mue);
            }
            // Only with a base is a second attempt made; plain concatenation needs no separator,
            // so "file:/r/" and "a.rpt" give "file:/r/a.rpt".
            if (base != null) {
                // maybe base/path is not a valid uri, try simple string concatenation
                try {
                    url = new URL(base + path);
                } catch (MalformedURLException e) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("Could not create URL from '" + base + path + "' : " + e);
                    }
                    return null;
                }
            } else {
                return null;
            }
        }

        InputStream in = null;
        try {
            // The resource is opened to prove it exists and is readable; an unreachable URL is
            // reported as null, not returned.
            URLConnection connection = url.openConnection();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection)connection).setConnectTimeout(3000);
                ((HttpURLConnection)connection).setReadTimeout(3000);
            }
            in = connection.getInputStream();
            // The stream is closed right after the signature check; a result of 0 means the
            // content is not a report, so the URL is rejected.
            int retval = BaseUtils.checkSig(in);
            in.close();
            if (retval == 0) {
                BaseUtils.warning("Open okay but this is not a report file: " + url);
                in = null;
            }
        } catch (AccessDeniedException e) {// ignore if user does not have access to resource
            return url;
        } catch (Throwable th) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Could not open: " + url);
            }
            in = null;
        }
        // in is non-null only if the stream opened and the signature check passed.
        return in == null ? null : url;
    }

    /**
     * Check whether the url specifies a report file.
     *
     * @param url the URL
     * @return the report file type
     * @throws IOException thrown if we can't read the URL because of an IO problem
     */
    public static int isReportFile(URL url) throws IOException {
        // Unlike resolveReportUrl this reads the whole resource into memory and lets IO errors
        // propagate.
        return BaseUtils.checkSig(IOFunctions.getFileBuffer(url));
    }

    /**
     * Converts all unknown element to text elements.
     *
     * @param type the element type
     * @return default type if <code>type</code> is a unknown element type
     */
    public static int normalizeElementType(int type) {
        // -1 means "type not defined" and passes through unchanged.
        if (type == -1) {
            return -1;
        } else if (type < 6) {
            return 6;
        }
        if (type == 13 || type == 12) {
            return 11;
        }
        return type;
    }

    /**
     * Read a extended element type from a tag
     *
     * @param attr The source attributes
     * @return The type or -1 if the type is not defined
     */
    public static int readTypeAttribute(final @Nonnull Attributes attr) {
        // Stays -1 when the attribute is absent or cannot be parsed, since parse errors are
        // swallowed.
        int type = -1;
        try {
            String typeStr = attr.getValue("type");
            if (typeStr != null) {
                type = XmlWriteUtil.parseType(typeStr);
            }
        } catch (Exception e) {
        }
        return type;
    }

    /**
     * Apply the values from a {@link Attributes} to a {@link Section}
     *
     * @param sp The source
     * @param tag The current parsed tag
     * @param attr The target object
     */
    public static void applySectionAttributes(final @Nonnull NodeParser sp, final @Nonnull XMLTag tag,
            final @Nonnull Attributes attr) {
        int width = 0;
        int height = 0;
        // Both values share one try, so an unparsable width also leaves height at 0.
        try {
            String o = attr.getValue(Attribute2.width.name());
            if (o != null) {
                width = Integer.parseInt(o);
            }
            o = attr.getValue(Attribute2.height.name());
            if (o != null) {
                height = Integer.parseInt(o);
            }
        } catch (Exception e) {
        }
        // Only the Section tag is applied; the cast relies on sp being a Section whenever tag is
        // Section.
        switch (tag) {
            case Section:
                Section sec = (Section)sp;
                sec.setWidth(width);
                sec.setHeight(height);
                break;
            default:
        }
    }

    /**
     * Reads the element bounds from the attributes.
     *
     * @param attr the source attributes
     * @return a array with the single bounds as integer values.
     *         Put them in the order <code>[x, y, width, height]</code>
     */
    public static int[] readBounds(Attributes attr) {
        // Missing attributes leave 0. One try covers all four, so a bad value stops parsing and
        // leaves the later entries at 0, e.g. bad y_position gives [x, 0, 0, 0].
        int[] retval = new int[4];
        try {
            String o = null;
            o = attr.getValue(Attribute2.x_position.name());
            if (o != null) {
                retval[0] = Integer.parseInt(o);
            }
            o = attr.getValue(Attribute2.y_position.name());
            if (o != null) {
                retval[1] = Integer.parseInt(o);
            }
            o = attr.getValue(Attribute2.width.name());
            if (o != null) {
                retval[2] = Integer.parseInt(o);
            }
            o = attr.getValue(Attribute2.height.name());
            if (o != null) {
                retval[3] = Integer.parseInt(o);
            }
        } catch (Exception e) {
        }
        return retval;
    }

    /**
     * Apply the values from a {@link Attributes} to a {@link ReportComponent}
     *
     * @param comp The target object
     * @param attr The source attributes
     */
    public static void applyBounds(ReportComponent comp, Attributes attr) {
        int[] bounds = readBounds(attr);
        comp.setX(bounds[0]);
        comp.setY(bounds[1]);
        comp.setWidth(bounds[2]);
        comp.setHeight(bounds[3]);
        // Line end points are read only for line elements; a parse error in x2 also skips y2, and
        // absent values keep the element's current end points.
        if (comp instanceof AbstractLineElement) {
            try {
                String o = null;
                o = attr.getValue(Attribute2.x2_position.name());
                if (o != null) {
                    ((AbstractLineElement)comp).setX2(Integer.parseInt(o));
                }
                o = attr.getValue(Attribute2.y2_position.name());
                if (o != null) {
                    ((AbstractLineElement)comp).setY2(Integer.parseInt(o));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Checks every given integer against zero. Every negative integer is changed to zero. Every positive integer will
     * not be changed. So only integer greater or equals zero remains.
     *
     * @param bounds the rectangle to fix
     */
    public static void clampNegatives(int[] bounds) {
        // Works in place on any array length; an empty array is left as is.
        for (int i = 0; i < bounds.length; i++) {
            if (bounds[i] < 0) {
                bounds[i] = 0;
            }
        }
    }

    /**
     * Sets a data source configuration on dsource from a connection string; with no matching case
     * dsource is left unchanged.
     */
    public static void applyDataSourceProperties(final @Nonnull String connStringParams,
            final @Nonnull Datasource dsource, final @Nonnull URL reportUrl) {
        // take care of semicolons in the value text
        String[] split = connStringParams.split("(;){2}(?!;)");

        // Entries without '=' or with an empty key are dropped; a later duplicate key overwrites
        // an earlier one.
        Properties props = new Properties();
        for (String s : split) {
            int p = s.indexOf('=');
            if (p > 0) {
                props.put(s.substring(0, p), s.substring(p + 1));
            }
        }
        String useJDBC = props.getProperty("Use JDBC");
        // Both "-1" and "True" in any case count as enabled.
        if ("-1".equals(useJDBC) || "True".equalsIgnoreCase(useJDBC)) {
            String url = props.getProperty("Connection URL");
            String dataSourceName = props.getProperty("JNDI Datasource Name");
            if (dataSourceName == null || dataSourceName.length() == 0) {
                // With no JNDI name the connection URL minus its first five characters is the
                // name, e.g. "jdbc:odbc:x" gives "odbc:x". A missing Connection URL here throws
                // NullPointerException.
                dataSourceName = (url.length() > 5) ? url.substring(5) : url;
            }
            DataSourceConfiguration config;
            // An existing configuration of that name wins; the connection string values are then
            // ignored.
            if (!DataSourceConfigurationManager.exists(dataSourceName)) {
                config = new DataSourceConfiguration(dataSourceName);
                config.setUrl(url);
                config.setDriverClassname(props.getProperty("Database Class Name"));
                config.setUser(props.getProperty("User ID"));
                String pass = props.getProperty("Password");
                config.setPassword(pass);
                // The password is marked for saving only when one was supplied.
                config.setSavePassword(pass != null && pass.length() > 0);
                String catalog = props.getProperty("Database");
                if (catalog != null && catalog.length() > 0) {
                    config.setCatalog(catalog);
                }
            } else {
                config = DataSourceConfigurationManager.getDataSourceConfiguration(dataSourceName, 3);
            }
            dsource.setDataSourceConfiguration(config);
        } else if ("pdbdao.dll".equalsIgnoreCase(props.getProperty("PreQEServerType"))) {
            // If the connectionstring of a crystal report says, that this is linked to a access (or corresponding)
            // database then we create a data source that reads from a pdb access database
            dsource.setDataSourceConfiguration(
                createAccessConfiguration(props, reportUrl, props.getProperty("PreQEServerName")));
        } else if ("dao.dll".equalsIgnoreCase(dsource.getDataSourceConfigurationName())) {
            // If the connectionstring of a crystal report says, that this is linked to a access (or corresponding)
            // database then we create a data source that reads from a pdb access database
            String databaseName = props.getProperty("Database Name");
            // Without a Database Name the data source is left unchanged.
            if (databaseName != null) {
                dsource.setDataSourceConfiguration(createAccessConfiguration(props, reportUrl, databaseName));
            }
        }
    }

    /**
     * Create a data source configuration for access db files
     *
     * @param props the data source that file data source definition
     * @param reportUrl the url of the report. If db file is relative than the url is required to access the file
     * @param databaseName the path to the db file relative to {@code reportUrl}
     * @return the result
     */
    private static DataSourceConfiguration createAccessConfiguration(Properties props, final @Nonnull URL reportUrl,
            String databaseName) {
        DataSourceConfiguration config;
        // An existing configuration with the same name is reused instead of building a new one.
        if (!DataSourceConfigurationManager.exists(databaseName)) {
            config = new DataSourceConfiguration(databaseName);
            config.setUrl("jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ={file};");
            String file = null;
            try {
                // A name without ':' is resolved against the report URL, e.g. "db.mdb" next to
                // "file:/r/a.rpt" gives the file path "/r/db.mdb".
                if (databaseName.indexOf(':') < 0) {
                    // if Name has no scheme like file:,http: it looks relative and has to be fixed
                    file = new File(new URL(reportUrl, databaseName).toURI().getSchemeSpecificPart()).toString();
                } else {
                    file = databaseName;
                }
            } catch (Throwable th) {
                file = databaseName;
            }
            config.addProperty("file", file);
            config.setDriverClassname("sun.jdbc.odbc.JdbcOdbcDriver");
            config.setUser(props.getProperty("UserId"));
            config.setSavePassword(false);
        } else {
            config = DataSourceConfigurationManager.getDataSourceConfiguration(databaseName, 3);
        }
        return config;
    }

    /**
     * Returns true if a .NET Framework of version 2.x or 3.x is installed
     *
     * @return true if a .NET Framework of version 2.x or 3.x is installed
     */
    public static boolean hasDotNetFramework() {
        // check Framework 2.x or 3.x
        try {
            // A missing WINDIR makes the path start with "null" and the existence check returns
            // false.
            String dir = System.getenv("WINDIR") + "\\Microsoft.NET\\Framework";
            File dirFolder = new File(dir);
            if (!dirFolder.exists() || !dirFolder.isDirectory()) {
                return false;
            }
            File[] folders = dirFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // dir is the parent folder here, so only the "v" prefix and a dot in the name
                    // filter the entries.
                    return name.startsWith("v") && dir.isDirectory() && name.contains(".");
                }
            });
            List<Integer> valid = Arrays.asList(2, 3);
            for (File f : folders) {
                String name = f.getName();
                // The leading "v" is dropped, e.g. "v2.0.50727" gives major version 2.
                Version folderVersion = new Version(name.substring(1));
                if (valid.contains(folderVersion.getMajor())) {
                    return true;
                }
            }
        } catch (Throwable th) {
            // ignore
        }
        return false;
    }

    /**
     * Get unified the type code that match the type and style.
     * @param valueType the internal value type code
     * @param valueStyle the value style, 0 or 1
     * @return the type code or 0 if {@code valueType} and {@code valueStyle} is unknown
     */
    public static int lookupTypeCode(int valueType, int valueStyle) {
        // Styles other than 0 or 1 fall through to 0; type 4 ignores the style.
        switch (valueType) {
            case 1:
                switch (valueStyle) {
                    case 0:
                        return 26;
                    case 1:
                        return 25;
                }
                break;
            case 2:
                switch (valueStyle) {
                    case 0:
                        return 29;
                    case 1:
                        return 28;
                }
                break;
            case 3:
                switch (valueStyle) {
                    case 0:
                        return 32;
                    case 1:
                        return 31;
                }
                break;
            case 4:
                return 34;
        }
        return 0;
    }

}
