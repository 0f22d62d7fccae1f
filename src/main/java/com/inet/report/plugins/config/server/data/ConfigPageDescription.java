package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Describes a configuration page for the page tree of the client.
 */
@JsonData
public class ConfigPageDescription
{

    /**
     * The key of the page.
     */
    private String key;

    /**
     * The short display name.
     */
    private String shortName;

    /**
     * The long display name.
     */
    private String fullName;

    /**
     * The description shown below the title.
     */
    private String description;

    /**
     * The key of the help page, null for none.
     */
    private String helpKey;

    /**
     * True if the client shows the header of the page.
     */
    private boolean displaysHeader;

    /**
     * The template of a page with its own content, null for a page of properties.
     */
    private String relativeTemplateURL;

    /**
     * The keys of the config groups that the page shows, null for all.
     */
    private Set<String> includedConfigGroups;

    /**
     * The child pages.
     */
    private List<ConfigPageDescription> children = new ArrayList<>();

    /**
     * Creates the description.
     *
     * @param key the key of the page
     * @param shortName the short display name
     * @param fullName the long display name
     * @param description the description
     * @param helpKey the key of the help page or null
     * @param displaysHeader true if the client shows the header
     */
    public ConfigPageDescription( String key, String shortName, String fullName, String description, String helpKey, boolean displaysHeader )
    {
        this.key = key;
        this.shortName = shortName;
        this.fullName = fullName;
        this.description = description;
        this.helpKey = helpKey;
        this.displaysHeader = displaysHeader;
    }

    /**
     * Sets the template of a page with its own content.
     *
     * @param relativeTemplateURL the template of a page with its own content
     */
    public void setRelativeTemplateURL( String relativeTemplateURL )
    {
        this.relativeTemplateURL = relativeTemplateURL;
    }

    /**
     * Sets the keys of the config groups that the page shows, null for all.
     *
     * @param includedConfigGroups the keys of the config groups that the page shows, null for all
     */
    public void setIncludedConfigGroups( Set<String> includedConfigGroups )
    {
        this.includedConfigGroups = includedConfigGroups;
    }

    /**
     * Adds a child page.
     *
     * @param child the description of the child page
     */
    public void addChild( ConfigPageDescription child )
    {
        children.add( child );
    }
}
