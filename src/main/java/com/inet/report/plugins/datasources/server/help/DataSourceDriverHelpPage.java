/*
 * Serves one generated help page per data source driver, addressed by a key made of a fixed prefix
 * plus the driver id. The help system reads the page content through the URL from
 * getResourceForName, which carries a custom stream handler. Opening that URL calls
 * getDriverDocumentForId. That method renders the driver's style sheet properties as HTML, inserts
 * them into a template at a placeholder and caches the result in driverDocument.
 * getSpecificHelpPage turns a prefixed key back into a driver id to create the matching page, and
 * showInToc hides the pages from users who fail the data sources permission check.
 */
package com.inet.report.plugins.datasources.server.help;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.utils.DatasourceStyleSheetUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Java representation of each virtual HelpPage for data-source-drivers (one page per driver)
 */
@JsonData
public class DataSourceDriverHelpPage extends VirtualHelpPage
{

    /**
     * Prefix of every driver page key; getKey(String) prepends it to the driver id, and
     * isKeyFromPage and getSpecificHelpPage test for it and strip it.
     */
    private static final String DATASOURCE_DRIVER_HELPPAGE = "datasources-driver-helppage-";

    /**
     * Driver id of this page; it is parsed as a GUID when the document is built and is also the
     * URL path in getResourceForName.
     */
    private String specificKey;

    /**
     * Page title; stays the bare prefix unless the LocalizedKey constructor sets the driver's
     * display name.
     */
    private String displayName = DATASOURCE_DRIVER_HELPPAGE;

    private Locale locale;

    /**
     * Created lazily by getURLStreamHandler and reused for every URL this page hands out.
     */
    private URLStreamHandler urlStreamHandler;

    /**
     * Generated HTML, built on first read and then returned from this field for the life of the
     * instance.
     */
    private String driverDocument;

    public DataSourceDriverHelpPage()
    {
        // Uses the prefix itself as the driver id and the JVM default locale.
        this(DATASOURCE_DRIVER_HELPPAGE, Locale.getDefault());
    }

    public DataSourceDriverHelpPage(String specificKey, Locale locale)
    {
        this.specificKey = specificKey;
        this.locale = locale;
    }

    /**
     * @param ls the LocalizedKey of the ds-driver!
     * @param loc the locale
     */
    public DataSourceDriverHelpPage(LocalizedKey ls, Locale loc)
    {
        // The LocalizedKey's key is the driver id, e.g. id abc gives page key
        // datasources-driver-helppage-abc.
        this(ls.getKey(), loc);
        this.displayName = ls.getDisplayName();
    }

    @Override
    @Nonnull
    public String getExtensionName()
    {
        return getKey();
    }

    @Override
    @Nonnull
    public String getKey()
    {
        return getKey(specificKey);
    }

    /**
     * Returns the internal helppage-key for the given id
     *
     * @param id the driver id
     * @return the help page key
     */
    public static String getKey(String id)
    {
        return DATASOURCE_DRIVER_HELPPAGE + id;
    }

    @Override
    @Nonnull
    public String getTitle()
    {
        return displayName;
    }

    @Override
    public String getUrl()
    {
        return getKey();
    }

    @Override
    public String getPageKeyForUrl(String key, Locale loc)
    {
        // Matches any key that contains this page's full key as a substring, so a key with text
        // around it still maps to this page.
        return key.contains(getKey()) ? getKey() : null;
    }

    @Override
    public boolean isKeyFromPage(@Nonnull String key, Locale loc)
    {
        // Accepts every key with the driver prefix, not only this page's own key;
        // getSpecificHelpPage then builds the page for the driver named in the key.
        return key.startsWith(DATASOURCE_DRIVER_HELPPAGE);
    }

    @Override
    public URL getResourceForName(String key)
    {
        try
        {
            return getKey().equals(key) ? new URL(new URL("file://"), specificKey, getURLStreamHandler()) : null;
        }
        catch (MalformedURLException e)
        {
            // A malformed URL yields null, the same result as an unknown key.
            return null;
        }
    }

    /**
     * Returns a handler whose connections need no connect step and whose input stream is the
     * generated driver document, so reading the URL from getResourceForName builds the document on
     * demand.
     */
    private URLStreamHandler getURLStreamHandler()
    {
        if (urlStreamHandler == null)
        {
            urlStreamHandler = new URLStreamHandler()
            {
                @Override
                protected URLConnection openConnection(URL u) throws IOException
                {
                    return new URLConnection(u)
                    {

                        @Override
                        public void connect() throws IOException
                        {
                        }

                        @Override
                        public InputStream getInputStream() throws IOException
                        {
                            // Each stream wraps the byte array from getDriverDocumentForId, which
                            // builds the HTML only on the first call.
                            return new ByteArrayInputStream(getDriverDocumentForId());
                        }

                    };
                }
            };
        }
        return urlStreamHandler;
    }

    /**
     * Fills the HTML-Document with the datasource-driver-informations (property-list),<br/>
     * get the template (driver-template.html) and replacing the first virtual placeholder (DATASOURCE-LIST-OF-DRIVERS)<br/>
     * in the HTML-Document by HTML-Fragments
     */
    private byte[] getDriverDocumentForId()
    {
        // Built only once per instance; later calls reuse the cached HTML even if the driver data
        // changes.
        if (driverDocument == null)
        {
            StringBuilder stringbuilder = new StringBuilder();
            DriverStyleSheetFactory factory = DriverStyleSheetFactory.getInstance(locale);

            DriverStyleSheet sheet = DatasourceStyleSheetUtils.findStyleSheet(GUID.valueOf(specificKey), factory);
            // If no style sheet exists for this driver id, the client gets a
            // ClientMessageException instead of an empty page.
            if (sheet == null)
            {
                throw new ClientMessageException(DatasourcesServerPlugin.MSG.getMsg("datasources.missing"));
            }

            stringbuilder.append("<h1>");
            stringbuilder.append(sheet.getDisplayName());
            stringbuilder.append("</h1>");
            stringbuilder.append("<div class=\"level1\">");
            stringbuilder.append("<p>");
            stringbuilder.append(sheet.getDescription());
            stringbuilder.append("</p>");
            stringbuilder.append("</div>");

            String gr = null;
            for (int i = 0; i < sheet.getPropertyCount(); i++)
            {
                DriverProperty pr = sheet.getDriverProperty(i);

                if (pr.getType() == 9)
                {
                    // properties of this type are not listed
                    continue;
                }

                String name = pr.getName();

                String displayName = pr.getDisplayName();
                // An empty or missing display name falls back to the translated property name, or
                // to the raw name if there is no translation.
                if (displayName == null || displayName.length() == 0)
                {
                    displayName = getDriverPropertyName(name);
                }

                // A new heading and table start whenever the group reference differs from the
                // previous property's, so properties must come in group order to share one table.
                if (gr != pr.getGroup())
                {
                    if (gr != null)
                    { // close the last chapter
                        stringbuilder.append("</tbody></table></div></div>");
                    }
                    gr = pr.getGroup();
                    String grName = pr.getGroupDisplayName();
                    // Same fallback as for properties: the translated group key, else the raw key.
                    if (grName == null || grName.length() == 0)
                    {
                        grName = getDriverPropertyName(gr);
                    }

                    stringbuilder.append("<h3>");
                    stringbuilder.append(grName);
                    stringbuilder.append("</h3>");

                    stringbuilder.append("<div class=\"level3\">")
                        .append("<div class=\"table\"><table class=\"inline\">")
                        .append("<thead>");
                    stringbuilder.append("<tr><th>")
                        .append(DatasourcesServerPlugin.CONFIG_MSG.getMsg("property.name"))
                        .append("</th>")
                        .append("<th>")
                        .append(DatasourcesServerPlugin.CONFIG_MSG.getMsg("property.description"))
                        .append("</th>")
                        .append("</tr>")
                        .append("</thead>")
                        .append("</tbody>");

                }
                // text
                stringbuilder.append("<tr>");
                // Each property becomes one row, with its display name in the header cell and its
                // help text in the data cell; both strings are parsed as HTML later, so any markup
                // in them is kept.
                stringbuilder.append("<th valign=\"top\">");
                stringbuilder.append(displayName)
                    .append("</th>");
                stringbuilder.append("<td valign=\"top\">");
                stringbuilder.append(pr.getHelp())
                    .append("</td>");
                stringbuilder.append("</tr>");

            }
            // close the last chapter
            stringbuilder.append("</tbody></table></div></div>");

            try
            {
                // The template is loaded from the classpath relative to this class; a null charset
                // lets jsoup detect it from the document or fall back to UTF-8.
                Document doc = Jsoup.parse(DataSourceDriverHelpPage.class.getResourceAsStream("template/driver-template.html"),
                                           null, "");

                // Extended escape mode with an ASCII charset writes non-ASCII characters as HTML
                // entities, so the text is plain ASCII before getBytes encodes it.
                doc.outputSettings().escapeMode(Entities.EscapeMode.extended);
                doc.outputSettings().charset("ASCII");

                // The placeholder is an abbr whose first child is the text
                // DATASOURCE-LIST-OF-DRIVERS, ignoring surrounding whitespace; only the first
                // match is replaced.
                Elements elements = doc.getElementsByTag("abbr");
                for (Element element : elements)
                {
                    Node childNode = element.childNode(0);
                    if (childNode.getClass().equals(TextNode.class))
                    {
                        String text = ((TextNode)childNode).text();
                        if (text.trim().equals("DATASOURCE-LIST-OF-DRIVERS"))
                        {
                            Document fragment = Jsoup.parseBodyFragment(stringbuilder.toString());

                            element.replaceWith(fragment.childNode(0));

                            // The document is serialized and cached only once a placeholder has
                            // been replaced.
                            driverDocument = doc.html();
                            break;
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // A failure reading the template gets the same client message as a missing driver.
                throw new ClientMessageException(DatasourcesServerPlugin.MSG.getMsg("datasources.missing"));
            }
        }

        return driverDocument.getBytes();
    }

    /**
     * @param propertyName the property name to translate
     * @return name of the propertyname (translated) given from configuration file properties
     */
    private static @Nonnull String getDriverPropertyName(String propertyName)
    {
        // When no translation is found (null), the key itself is returned, so an untranslated
        // property shows its own name.
        String name = DatasourcesServerPlugin.CONFIG_MSG.getMsgAllowMissing(propertyName);
        return name == null ? propertyName : name;
    }

    @Override
    public VirtualHelpPage getSpecificHelpPage(@Nonnull String key, Locale locale)
    {
        // Strips the prefix to recover the driver id, e.g. datasources-driver-helppage-abc gives
        // abc; a key without the prefix is used whole. The new page has no display name set, so
        // its title is the bare prefix.
        String id = key.startsWith(DATASOURCE_DRIVER_HELPPAGE) ? key.substring(DATASOURCE_DRIVER_HELPPAGE.length()) : key;
        return new DataSourceDriverHelpPage(id, locale);
    }

    @Override
    public boolean addRootPageToRoots()
    {
        return true;
    }

    @Override
    public boolean showInToc()
    {
        // The page appears in the table of contents only for users who pass the data sources
        // permission check.
        return SystemPermissionChecker.checkAccess(DatasourcesServerPlugin.PERMISSION_DATASOURCES);
    }
}
