package com.inet.config.structure.model;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.ConfigStructure;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A ConfigPage is a structural unit of the configuration. It contains one or several ConfigCategories.
 *
 */
@InternalApi
public interface ConfigPage
{
    /**
     * A unique id in the configuration structure
     *
     * @return the unique id
     */
    String getPageKey();

    /**
     * The parent pages id.
     * The page id of the page that should be the parent of this element.
     * A top level element may return "topLevel" can have no parent.
     * Uniqueness of the returned String is not checked.
     *
     * @return the parent's id. E.g. "security" if this is a child page of security.
     * @see ConfigStructureNavigation - "topLevel" is a predefined parent with no validity check
     */
    String getParentKey();

    /**
     * If this page should have a predefined position in its children list then an non-null value has to be returned.
     * The same value used on other children of the same parent is accepted. However the unique internal position is out of our control then.
     * If an invalid value is returned it is thrown away. Therefore its valid to return 20.000 and its valid to return the already used page id.
     * Invalid values mighty result in a random order, to which we try to be consistent.
     *
     *
     * @return general null or any preferred value
     */
    default Integer getOptionalPriority()
    {
        // Returning null means the page has no preferred position among its siblings. Equal or
        // invalid values give an order the page cannot control.
        return null;
    }

    /**
     * A medium length name. Preferably localized if a user is known. e.g. "General", "SSO", "Build", ...
     *
     * @return the display name
     *
     */
    String getShortDisplayName();

    /**
     * The long name. Preferably localized if a user is known. should contain detailed information.
     * Currently this value will appear after the short name with a random separator. example: "Users and Permissions"
     *
     * @return the long display name
     *
     */
    String getFullDisplayName();

    /**
     * A quick introduction of this ConfigPage shown as subtitle on top of the page.
     *
     * @return a localized description
     */
    String getDescription();

    /**
     * The icon of this page.
     *
     * @return the url or null
     * @see #getRelativeTemplateUrl()
     */
    URL getIconURL();

    /**
     * Whether the page header is displayed or not.
     *
     * @return {@code true} to display the header, {@code false} if the page controls the content itself.
     */
    default boolean displaysHeader()
    {
        // Returning false leaves all rendering of the page, header included, to the page itself.
        return true;
    }

    /**
     * Whether the access to the page is allowed for the current user or not.
     *
     * @return {@code true} the page loading can continue, {@code false} request was denied for the current user.
     */
    boolean isAccessAllowed();

    /**
     * This can be used to offer universal configs as Section. Is used to offer
     * de/activate Feature as new menu entry
     *
     * @param confStructure a confighandler to load Configs to check it its customly
     * de/activated
     * @return the subEntries, or null
     */
    default List<ConfigPage> getChildren( ConfigStructure confStructure )
    {
        // null means the page has no child pages.
        return null;
    }

    /**
     * The relative path to the templates folder or null
     *
     * @see #getIconURL()
     * @return a url or null
     */
    default String getRelativeTemplateUrl()
    {
        return null;
    }

    /**
     * @return a list of included ConfigGroups. can be null to use all matched ConfigGroups.
     * @see #getChildren(ConfigStructure)
     * @param configStructure the current config structure
     */
    default Set<String> getIncludedConfigGroups(ConfigStructure configStructure)
    {
        // null means all matching config groups are used, not none.
        return null;
    }

    /**
     * A help key can be attached to a page.
     * @return the help key of null if no such exist
     */
    default String getHelpKey()
    {
        return null;
    }

    /**
     * This can be overwritten to offer a custom search implementation
     *
     * @param searchTerm the term to search
     * @param properties map with searchable properties
     * @return the search suggestions or null
     */
    default List<ConfigSearchSuggestion> getSearchSuggestions(String searchTerm, Map<String, String> properties)
    {
        // null means the default search is used.
        return null;
    }
}
