package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigPage;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.plugins.config.server.data.AbstractPostRequestData;
import com.inet.report.plugins.config.server.data.ConfigPageDescription;
import com.inet.report.plugins.config.server.data.DefaultRequestData;
import com.inet.report.plugins.config.server.data.InitPagesResponseData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Service method to initialize configuration pages.
 *
 */
public class InitPagesHandler extends ConfigServiceMethod<DefaultRequestData, InitPagesResponseData>
{

    @Override
    public String getMethodName()
    {
        return "config_initpages";
    }

    /**
     * Generates list of configuration pages descriptions based on the configuration
     * structure. The page is only returned if allowed by the ConfigPage.isAccessAllowed()
     * method.
     *
     * @return responsedata containing pages descriptions
     */
    public InitPagesResponseData initPages(ConfigStructure configStructure, DefaultRequestData postData)
    {
        List<ConfigPageDescription> configPageDescriptions = new ArrayList<>();
        List<ConfigPage> configPages = ServerPluginManager.getInstance().get(ConfigPage.class);

        //check if pages are allowed for the user
        configPages.removeIf(page -> !page.isAccessAllowed());

        // Collectors.toMap throws IllegalStateException if two allowed pages with a parent share a
        // page key.
        Map<String, String> parentMap = configPages.stream()
                .filter(page -> page.getParentKey() != null)
                .collect(Collectors.toMap(
                        page -> page.getPageKey(),
                        page -> page.getParentKey()
                ));

        configPages.sort(new Comparator<ConfigPage>()
        {
            // Pages with a priority come first, highest priority first. Pages with equal priority,
            // or with none, fall back to a case-insensitive order by full path, e.g. child "b"
            // under "a" becomes "a/b/" and sorts right after "a/".
            private int compareByPriority(ConfigPage obj1, ConfigPage obj2)
            {
                if (obj1.getOptionalPriority() != null && obj2.getOptionalPriority() != null)
                {
                    int result = obj1.getOptionalPriority().compareTo(obj2.getOptionalPriority());
                    if (result != 0)
                    {
                        return result * -1; //sort descending
                    }
                }
                if (obj1.getOptionalPriority() != null && obj2.getOptionalPriority() == null)
                {
                    return -1;
                }
                if (obj2.getOptionalPriority() != null && obj1.getOptionalPriority() == null)
                {
                    return 1;
                }
                // Sorting by path puts a parent before its children, so the parent's description
                // is already in the map when a child looks for it below.
                return buildPagePath(parentMap, obj1.getPageKey(), "")
                        .compareToIgnoreCase(buildPagePath(parentMap, obj2.getPageKey(), ""));
            }

            @Override
            public int compare(ConfigPage obj1, ConfigPage obj2)
            {

                return compareByPriority(obj1, obj2);
            }
        });

        // Holds descriptions created both here and by the recursive calls for children returned by
        // getChildren.
        Map<String, ConfigPageDescription> configPadesMap = new HashMap<String, ConfigPageDescription>();

        for (ConfigPage configPage : configPages)
        {
            ConfigPageDescription pageDescription = createPageDescription(configPage, configStructure, configPadesMap);
            configPadesMap.put(configPage.getPageKey(), pageDescription);
            if (configPage.getParentKey() != null)
            {
                // A child whose parent is not yet in the map, or has been dropped, is listed at
                // top level and not lost.
                ConfigPageDescription parentDescription = configPadesMap.get(configPage.getParentKey());
                if (parentDescription != null)
                {
                    parentDescription.addChild(pageDescription);
                    continue;
                }
            }
            configPageDescriptions.add(pageDescription);
        }

        InitPagesResponseData result = new InitPagesResponseData();
        result.setConfigPages(configPageDescriptions);
        return result;
    }

    /**
     * Regenerates the path of a configuration page. The path is needed just for sorting
     * pages by their name.
     *
     * @param parentMap parent page keys indexed by page key
     * @param pageKey   the key of a page
     * @param current   current built path
     * @return the full path of a page/subpage
     */
    private String buildPagePath(Map<String, String> parentMap, String pageKey, String current)
    {
        // Builds the path leaf last: for key "b" with parent "a" the calls give "b/" and then
        // "a/b/".
        String result = pageKey + "/" + current;
        String nextPageKey = parentMap.get(pageKey);
        if (nextPageKey != null)
        {
            return buildPagePath(parentMap, nextPageKey, result);
        }
        return result;
    }

    /**
     * Constructs the object from java to js side containing given config page's
     * info.
     *
     * @param configPage    config page
     * @param configStructure current structure
     * @param configPagesMap  map of created page descriptions indexed by page key
     * @return object with page description ready to send it to the client
     */
    private ConfigPageDescription createPageDescription(ConfigPage configPage, ConfigStructure configStructure,
                                                        Map<String, ConfigPageDescription> configPagesMap)
    {
        ConfigPageDescription pageDescription = new ConfigPageDescription(configPage.getPageKey(),
                                                                          configPage.getShortDisplayName(),
                                                                          configPage.getFullDisplayName(),
                                                                          configPage.getDescription(),
                                                                          configPage.getHelpKey(),
                                                                          configPage.displaysHeader());

        pageDescription.setRelativeTemplateURL(configPage.getRelativeTemplateUrl());
        pageDescription.setIncludedConfigGroups(configPage.getIncludedConfigGroups(configStructure));
        // Registered before its children are built, so the later loop can attach pages that name
        // this page as their parent.
        configPagesMap.put(configPage.getPageKey(), pageDescription);
        List<ConfigPage> children = configPage.getChildren(configStructure);
        // A null child list is treated the same as an empty one.
        if (children == null || children.isEmpty())
        {
            return pageDescription;
        }
        for (ConfigPage childPage : children)
        {
            ConfigPageDescription createPageDescription = createPageDescription(childPage,
                                                                                configStructure,
                                                                                configPagesMap);
            pageDescription.addChild(createPageDescription);
        }
        return pageDescription;
    }

    @Override
    public InitPagesResponseData handle(ConfigStructure configStructure, DefaultRequestData postData)
                                                                                                            throws IOException
    {
        return initPages(configStructure, postData);
    }

}
