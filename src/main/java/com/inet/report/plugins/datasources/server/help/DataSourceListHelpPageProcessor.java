/*
 * Fills the driver list into the list-of-drivers help page and registers that page with the plugin
 * manager. process acts only on that page's key. It finds abbr placeholders with the text
 * DATASOURCE-LIST-OF-DRIVERS and replaces each one with a div holding an unordered list of links
 * to the per-driver pages. buildDriverList builds the list HTML from RefreshDatasourcesHandler's
 * default holder, and the result is cached per locale in a static map shared by all instances.
 */
package com.inet.report.plugins.datasources.server.help;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceValueHolder;
import com.inet.report.plugins.datasources.server.handler.RefreshDatasourcesHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * This class dynamic handles the client-requests for virtual {@link HelpPage}s and substitute HTML-template-placeholders by
 * generated HTML-Fragments.
 */
public class DataSourceListHelpPageProcessor implements HelpPageContentProcessor
{

    /**
     * Driver list HTML per locale; filled on first use for each locale and never cleared here, so
     * later driver changes do not show up.
     */
    private static Map<Locale, String> contentCache = new HashMap<>();

    /**
     * register the help pages
     *
     * @param manager the plugin manager to register to
     */
    public static void registerHelpPages(ServerPluginManager manager)
    {
        // Registers the content processor and a root list page in the JVM default locale.
        HelpPageContentProcessor.register(new DataSourceListHelpPageProcessor());
        manager.register(VirtualHelpPage.class, new DataSourceHelpPage(Locale.getDefault()));
    }

    @Override
    public void process(@Nonnull String helpPageKey, @Nonnull Document doc, @Nonnull List<HelpPage> childs,
                        @Nonnull Locale locale)
    {
        if (!DataSourceHelpPage.DATASOURCE_LIST_OF_DRIVER_HELPPAGE.equals(helpPageKey))
        {
            return;
        }

        // Every matching placeholder is replaced, not just the first one as in the driver page.
        Elements elements = doc.getElementsByTag("abbr");
        for (Iterator<Element> iterator = elements.iterator(); iterator.hasNext();)
        {
            Element element = iterator.next();
            Node childNode = element.childNode(0);
            if (childNode.getClass().equals(TextNode.class))
            {
                String text = ((TextNode)childNode).text();
                if (text.trim().equals("DATASOURCE-LIST-OF-DRIVERS"))
                {
                    // Builds the list only once per locale.
                    if (contentCache.isEmpty() || !contentCache.containsKey(locale))
                    {
                        contentCache.put(locale, buildDriverList(locale));
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("<div class='datasource-drivers'>");
                    sb.append(contentCache.get(locale));
                    sb.append("</div>");

                    // Parsing the wrapper as a full document puts the div under body; the body's
                    // first child node is that div, and it replaces the abbr.
                    Element element1 = Jsoup.parse(sb.toString())
                            .getElementsByTag("body")
                            .first();
                    if (element1 != null)
                    {
                        element.replaceWith(element1.childNode(0));
                    }
                }
            }
        }
    }

    /**
     * Builds a html-unordered-list which contains the drivers.
     *
     * @param locale the locale for the driver names
     * @return html fragment of unordered list
     */
    private String buildDriverList(Locale locale)
    {
        RefreshDatasourcesHandler handler = new RefreshDatasourcesHandler();
        DatasourceValueHolder datasourceValueHolder = handler.createDefaultHolder(locale);

        StringBuilder sb = new StringBuilder();
        sb.append("<ul>");
        for (LocalizedKey key : datasourceValueHolder.getValueChoice())
        {
            sb.append("<li>");
            sb.append("<a href=\"");
            // Each href is a driver help page key, e.g. driver id abc gives
            // datasources-driver-helppage-abc, which that page's getPageKeyForUrl matches.
            sb.append(DataSourceDriverHelpPage.getKey(key.getKey()));
            sb.append("\">");
            // Display names are inserted unescaped, so any markup in them becomes part of the
            // list.
            sb.append(key.getDisplayName());
            sb.append("</a></li>");
        }
        sb.append("</ul>");
        return sb.toString();
    }
}
