/*
 * Answers config_initpages with the tree of configuration pages the current user may open.
 * buildPages takes every registered ConfigPage and drops those that deny access. It sorts the rest
 * by priority and then by full path, and turns each one into a description through describePage,
 * which also recurses into the child pages a page reports for the model. A page whose parent
 * description already exists is attached to that parent; any other page becomes a root. buildPages
 * and describePage share one key-to-description map so parents and children can find each other.
 */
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
 * List of {@link ConfigPage}s.
 */
public class InitPagesMethod extends AbstractConfigHandler
{

    @Override
    public String getMethodName()
    {
        return "config_initpages";
    }

    public InitPagesResponseData buildPages( ConfigStructure model, DefaultRequestData drd )
    {
        List<ConfigPageDescription> result = new ArrayList<>();
        // Build list of ConfigPageDescription. This is a tree structure (parent-child) since the UI
        // shows the existing pages as a tree
        List<ConfigPage> pages = ServerPluginManager.getInstance().get( ConfigPage.class );

        // remove pages where access is not allowed
        pages.removeIf( p -> !p.isAccessAllowed() );

        // For sorting, create map for ordering "full path"
        Map<String,String> parentKeys = pages.stream().filter( p -> p.getParentKey() != null ).collect( Collectors.toMap( ConfigPage::getPageKey, ConfigPage::getParentKey));
        pages.sort( new Comparator<ConfigPage>()
        {
            @Override
            public int compare(ConfigPage o1, ConfigPage o2)
            {
                // Priority decides only when both pages have one. For example, with 10 and 5,
                // compareTo returns a positive value, and after negation the page with 10 sorts
                // first. In every other case the full paths decide.
                if(o1.getOptionalPriority() != null && o2.getOptionalPriority() != null)
                {
                    int prio = o1.getOptionalPriority().compareTo( o2.getOptionalPriority() );
                    if(prio != 0)
                        return prio * -1; // the higher the number, the higher the priority
                }
                // A parent's path is a prefix of its child's path, for example "server/" and
                // "server/mail/", so the parent sorts first when priority does not interfere. Its
                // description then already exists when the child is processed.
                return resolvePagePath( parentKeys, o1.getPageKey(), "").compareToIgnoreCase( resolvePagePath( parentKeys, o2.getPageKey(), "") );
            }
        } );
        Map<String, ConfigPageDescription> descriptions = new HashMap<>();
        for( ConfigPage page : pages )
        {
            ConfigPageDescription description = describePage( page, model, descriptions);
            descriptions.put( page.getPageKey(), description );
            if(page.getParentKey() != null)
            {
                // If the parent was removed for lack of access, or sorted after this page, no
                // description is found here and the page is added as a root instead.
                ConfigPageDescription parent = descriptions.get( page.getParentKey() );
                if(parent != null)
                {
                    parent.addChild( description );
                    continue;
                }

            }
            result.add( description );
        }
        InitPagesResponseData response = new InitPagesResponseData();
        response.setConfigPages( result );
        return response;
    }

    /**
     * Builds the full path by walking up the parent chain and putting each key in front. For
     * example, "mail" with parent "server" gives "mail/" first and then "server/mail/". The parent
     * keys must not form a cycle, or the recursion never ends.
     */
    private String resolvePagePath(Map<String, String> parentKeys, String key, String path)
    {
        path = key + "/" + path; // for sorting it does not matter how the segments are separated
        String parentKey = parentKeys.get( key );
        if(parentKey != null)
            return resolvePagePath( parentKeys, parentKey, path );
        return path;
    }

    private ConfigPageDescription describePage( ConfigPage page, ConfigStructure model,
                                                Map<String, ConfigPageDescription> descriptions )
    {
        ConfigPageDescription description = new ConfigPageDescription( page.getPageKey(),
                                                                       page.getShortDisplayName(),
                                                                       page.getFullDisplayName(),
                                                                       page.getDescription(),
                                                                       page.getHelpKey(),
                                                                       page.displaysHeader() );

        description.setRelativeTemplateURL(page.getRelativeTemplateUrl());

        // add configGroups included in this page.
        description.setIncludedConfigGroups( page.getIncludedConfigGroups( model ) );

        // register in map, so we can access it from parents or children.
        descriptions.put( page.getPageKey(), description );

        // Child pages supplied by the page itself are described recursively, and each one is put
        // in the shared map so later pages can refer to it as their parent.
        List<ConfigPage> children = page.getChildren( model );
        if(children != null && !children.isEmpty())
        {
            for( ConfigPage child : children )
            {
                ConfigPageDescription cpd = describePage( child, model, descriptions );
                description.addChild( cpd );
            }
        }

        return description;
    }

    @Override
    public Object handle( ConfigStructure model, AbstractPostRequestData data) throws IOException
    {
        // handle expects the request data to be a DefaultRequestData; any other type causes a
        // ClassCastException here.
        DefaultRequestData drd = (DefaultRequestData)data;
        return buildPages(model, drd);
    }

}
