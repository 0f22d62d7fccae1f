/*
 * Provides the root help page for the list of data source drivers, using one fixed key as its
 * extension name, key and title. Its child pages are one DataSourceDriverHelpPage per driver
 * choice from RefreshDatasourcesHandler's default holder. They are created in the instance's
 * locale on first request and then kept. The page supplies no resource of its own;
 * DataSourceListHelpPageProcessor fills in the driver list when it processes content for this key.
 */
package com.inet.report.plugins.datasources.server.help;

import com.inet.annotations.JsonData;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.help.HelpPage;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.handler.RefreshDatasourcesHandler;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Java representation of list-of-drivers.html
 */
@JsonData
public class DataSourceHelpPage extends VirtualHelpPage
{

    /**
     * Key of the list page; DataSourceListHelpPageProcessor rewrites content only for this key.
     */
    public static final String DATASOURCE_LIST_OF_DRIVER_HELPPAGE = "datasources-list-of-drivers";

    private Locale locale;

    /**
     * Built lazily by getChildPages; null means not yet built.
     */
    private List<? extends HelpPage> childPages = null;

    public DataSourceHelpPage(Locale locale)
    {
        this.locale = locale;
    }

    @Override
    @Nonnull
    public String getExtensionName()
    {
        return DATASOURCE_LIST_OF_DRIVER_HELPPAGE;
    }

    @Override
    @Nonnull
    public String getKey()
    {
        return DATASOURCE_LIST_OF_DRIVER_HELPPAGE;
    }

    @Override
    @Nonnull
    public String getTitle()
    {
        return DATASOURCE_LIST_OF_DRIVER_HELPPAGE;
    }

    @Override
    public String getPageKeyForUrl(String key, Locale loc)
    {
        // Any key containing the list key maps to this page.
        return key.contains(DATASOURCE_LIST_OF_DRIVER_HELPPAGE) ? DATASOURCE_LIST_OF_DRIVER_HELPPAGE
                : null;
    }

    @Override
    public boolean isKeyFromPage(@Nonnull String key, Locale loc)
    {
        return DATASOURCE_LIST_OF_DRIVER_HELPPAGE.equals(key);
    }

    @Override
    public URL getResourceForName(String key)
    {
        return null;
    }

    @Override
    public VirtualHelpPage getSpecificHelpPage(@Nonnull String key, Locale locale)
    {
        // The key is ignored; every call returns a fresh page for the requested locale.
        return new DataSourceHelpPage(locale);
    }

    @Override
    public boolean addRootPageToRoots()
    {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends HelpPage> List<T> getChildPages()
    {
        if (childPages == null)
        {
            // Each LocalizedKey carries a driver id and display name, so each child page's title
            // is the driver's name.
            childPages = new RefreshDatasourcesHandler().createDefaultHolder(locale)
                    .getValueChoice().stream()
                    .map(k -> new DataSourceDriverHelpPage(k, locale))
                    .collect(Collectors.toList());
        }

        // Unchecked cast: the list holds only DataSourceDriverHelpPage objects, so callers must
        // request a compatible type.
        return (List<T>)childPages;
    }

    @Override
    public boolean showInToc()
    {
        return SystemPermissionChecker.checkAccess(DatasourcesServerPlugin.PERMISSION_DATASOURCES);
    }
}
