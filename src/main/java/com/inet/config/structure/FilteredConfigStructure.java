package com.inet.config.structure;

import com.inet.config.Configuration;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.FilterResult;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.TreeConfigPropertyNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ConfigStructure implementation that prefilters the elements to only show the elements specified by the given filter
 * phrase.
 *
 */
public class FilteredConfigStructure extends ConfigStructure {

    @Nonnull
    private final List<ConfigGroup> groups = new ArrayList<>();

    private final Map<String, List<ConfigCategory>> categoriesByGroup = new HashMap<>();

    private final Map<String, List<ConfigPropertyGroup>> propertyGroupsByCategory = new HashMap<>();

    private final Map<String, List<ConfigProperty>> propertiesByGroup = new HashMap<>();

    private final List<FilterResult> filterResults = new ArrayList<>();

    /**
     * Creates a new structure object that can be used to collect model information of a given config filtered by a
     * given filter phrase.
     *
     * @param config the Configuration to handle
     * @param locale to determine the localization of e.g. select values
     * @param advanced flag for access to ConfigProperties that are marked as advanced configuration values
     * @param values (nullable) map of values that should be used by default for the given config. Can be NULL
     * @param filterPhrase the filter phrase used to filter the config structure
     * @param providerList (nullable) the ConfigurationProvider that should be used for retrieving information. If this
     *            parameter is NULL a DefaultConfigurationProvider will be used.
     */
    public FilteredConfigStructure( @Nonnull Configuration config,
                                    @Nonnull Locale locale,
                                    boolean advanced,
                                    @Nullable Properties values,
                                    String filterPhrase,
                                    @Nullable ConfigurationProvider providerList ) {
        // filtered=true goes to the settings so providers can tell this from the normal view. All
        // filtering below runs once, in the constructor, against the unfiltered super methods.
        super( config, locale, advanced, values, providerList, true );

        // A null phrase gives no words, and with no words matchesFilter is true for everything, so
        // everything is kept.
        final String[] filterWords = splitWords( filterPhrase );

        for( ConfigGroup group : super.getGroups() ) {
            List<ConfigCategory> filteredCategories = new ArrayList<>();
            for( ConfigCategory category : super.getCategories( group.getKey() ) ) {

                // Conditions fixed at TRUE or FALSE are treated as always-disabled entries; their
                // key may name a property group or a single property.
                List<ConfigConditionAction> disabledProperties = super.getConditions( category.getKey() ).stream().filter(
                    a -> a.getCondition() == ConfigCondition.TRUE || a.getCondition() == ConfigCondition.FALSE ).collect(
                        Collectors.toList() );

                ArrayList<ConfigPropertyGroup> filteredPropertyGroups = new ArrayList<>();
                // A matching category keeps all its property groups and properties, even if
                // nothing else matches.
                boolean categoryMatches = matchesFilter( filterWords, category.getDisplayName() );
                if( categoryMatches ) {
                    filterResults.add( new FilterResult( category.getKey(), category.getDisplayName() ) );
                }
                for( ConfigPropertyGroup propertyGroup : super.getPropertyGroups( category.getKey() ) ) {
                    // A statically disabled group is left out entirely, even when the category or
                    // group name matches.
                    if( disabledProperties.stream().anyMatch( a -> a.getKey().equals( propertyGroup.getKey() ) ) ) {
                        // The whole group is disabled
                        continue;
                    }
                    List<ConfigProperty> filteredProperties = null;
                    boolean groupMatches = matchesFilter( filterWords, propertyGroup.getDisplayName() );
                    if( categoryMatches || groupMatches ) {
                        if( groupMatches ) {
                            FilterResult filterResult = new FilterResult( category.getKey(), category.getDisplayName() );
                            filterResult.setPropertyGroup( propertyGroup.getKey(), propertyGroup.getDisplayName() );
                            filterResults.add( filterResult );
                        }
                        // if the category or the group matches the filter phrase don't apply it to all properties.
                        // add all properties.
                        filteredProperties = super.getProperties( propertyGroup.getKey() );
                    }
                    if( filteredProperties == null ) {
                        filteredProperties = new ArrayList<>();
                    }
                    for( ConfigProperty property : super.getProperties( propertyGroup.getKey() ) ) {
                        String displayName = property.getDisplayName();
                        boolean displayNameMatches = false;
                        if( displayName != null ) {
                            displayNameMatches = matchesFilter( filterWords, displayName );
                        }
                        // For boolean properties the post text is tried when the display name does
                        // not match or is missing.
                        if( !displayNameMatches && property instanceof BooleanConfigProperty ) {
                            displayName = ((BooleanConfigProperty)property).getPostText();
                            displayNameMatches = matchesFilter( filterWords, displayName );
                        }
                        // Replaced with an empty string so the concatenation below does not
                        // produce "null: ...".
                        if( displayName == null ) {
                            displayName = "";
                        }
                        if( !displayNameMatches ) {
                            String valueMatches = findPropertyMatch( filterWords, property );
                            if( valueMatches != null ) {
                                displayNameMatches = true;
                                // The filter result label becomes for example "Port: 8080" when
                                // only the value matched.
                                displayName = displayName + ": " + valueMatches;
                            }
                        }
                        // Non-short-circuit & is used, so the disabled check always runs; the
                        // result is the same as &&.
                        if( displayNameMatches & !disabledProperties.stream().anyMatch( a -> a.getKey().equals(
                            property.getKey() ) ) ) {
                            FilterResult filterResult = new FilterResult( category.getKey(), category.getDisplayName() );
                            filterResult.setProperty( property.getKey(), displayName );
                            filterResults.add( filterResult );
                            if( categoryMatches || groupMatches ) {
                                // a filter item that matches the category or the property group would apply to all
                                // properties
                                // so ignore it here but create a filter result
                                continue;
                            }
                            filteredProperties.add( property );
                        }
                    }
                    // A property group stays when its category matched, or when at least one
                    // property stays. A group that matched only by its own name passes because its
                    // full property list is non-empty.
                    if( categoryMatches || filteredProperties.size() > 0 ) {
                        propertiesByGroup.put( propertyGroup.getKey(), filteredProperties );
                        filteredPropertyGroups.add( propertyGroup );
                    }
                }
                if( categoryMatches || filteredPropertyGroups.size() > 0 ) {
                    propertyGroupsByCategory.put( category.getKey(), filteredPropertyGroups );
                    filteredCategories.add( category );
                }
            }
            // Unlike categories and groups, a group is kept only if it still has categories.
            if( filteredCategories.size() > 0 ) {
                categoriesByGroup.put( group.getKey(), filteredCategories );
                groups.add( group );
            }
        }
    }

    @Override
    @Nonnull
    public List<ConfigGroup> getGroups() {
        return groups;
    }

    @Override
    @Nonnull
    public List<ConfigCategory> getCategories( String groupKey ) {
        List<ConfigCategory> result = categoriesByGroup.get( groupKey );
        if( result == null ) {
            result = new ArrayList<>();
        }
        // The stored list is sorted in place and returned directly, so callers receive and can
        // change the internal list.
        Collections.sort( result );
        return result;
    }

    @Override
    @Nonnull
    public List<ConfigPropertyGroup> getPropertyGroups( String category ) {
        List<ConfigPropertyGroup> result = propertyGroupsByCategory.get( category );
        if( result == null ) {
            result = new ArrayList<>();
        }
        Collections.sort( result );
        return result;
    }

    @Override
    @Nonnull
    public List<ConfigProperty> getProperties( String propertyGroupKey ) {
        List<ConfigProperty> result = propertiesByGroup.get( propertyGroupKey );
        if( result == null ) {
            result = new ArrayList<>();
        }
        Collections.sort( result );
        return result;
    }

    /**
     * Get the filter results of this filtered structure.
     *
     * @return a list of (multiple) filter results.
     */
    public List<FilterResult> getFilterResult() {
        return filterResults;
    }

    private static String[] splitWords( String text ) {
        if( text == null ) {
            return new String[0];
        }
        // Lowercased so matching ignores case. Splitting on single whitespace characters can
        // produce empty words, for example from double spaces, and an empty filter word matches
        // any non-empty text.
        return text.toLowerCase().split( "\\s" );
    }

    /**
     * True only if every filter word is a substring of some word of the text, for example "serv
     * port" matches "Server Port". A null text has no words, so it fails unless there are no
     * filter words.
     */
    private static boolean matchesFilter( String[] filterWords, String text ) {
        String[] textWords = splitWords( text );
        for( String filterWord : filterWords ) {
            boolean containsTextWord = false;
            for( String textWord : textWords ) {
                if( textWord.contains( filterWord ) ) {
                    containsTextWord = true;
                    break;
                }
            }
            if( !containsTextWord ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Search for a matching text in the properties value and return the matching area if a matching is found.
     *
     * @param filterWords the search words
     * @param property the property
     * @return the matching value
     */
    private static String findPropertyMatch( String[] filterWords, ConfigProperty property ) {
        Object value = property.getValue();
        switch( property.getType() ) {
            case "SimpleText":
                // The cast assumes SimpleText values are Strings or null; a null value yields null
                // here.
                return matchesFilter( filterWords, (String)value ) ? (String)value : null;
            default:
                if( value instanceof TreeConfigPropertyNode ) {
                    TreeConfigPropertyNode root = (TreeConfigPropertyNode)value;
                    // first try to find a match in display texts
                    String display = findNodeMatch( filterWords, root, false );
                    // Display texts of the whole tree are searched before any details text, so a
                    // display match deep in the tree wins over a details match near the root.
                    if( display == null ) {
                        // now try to find a match in details texts
                        display = findNodeMatch( filterWords, root, true );
                    }
                    return display;
                }
                if( property instanceof SelectConfigProperty ) {
                    for( LocalizedKey p : ((SelectConfigProperty)property).getOptions() ) {
                        String display = p.getDisplayName();
                        if( display == null ) {
                            display = p.getKey();
                        }
                        if( matchesFilter( filterWords, display ) ) {
                            return display;
                        }
                    }
                } else if( property instanceof TableConfigProperty ) {
                    for( ConfigProperty column : ((TableConfigProperty)property).getColumns() ) {
                        String display = column.getDisplayName();
                        if( display == null ) {
                            display = column.getKey();
                        }
                        if( matchesFilter( filterWords, display ) ) {
                            return display;
                        }
                    }
                }
                break;
        }
        return null;
    }

    /**
     * Try to find a node match.
     *
     * @param filterWords the filter words
     * @param root the current node
     * @param searchInDetails false to check the display text, true to check the details text
     * @return the matching display text (if searchInDetails is false) or details field of the node that starts with the
     *         matching area, or null if no matching is found.
     */
    private static String findNodeMatch( String[] filterWords, TreeConfigPropertyNode root, boolean searchInDetails ) {
        // Depth-first and pre-order: each node is checked before its children, and the first match
        // is returned.
        for( TreeConfigPropertyNode child : root ) {
            if( searchInDetails ) {
                Object details = child.getDetails();
                if( details instanceof Map ) {
                    String display = (String)((Map<?, ?>)details).get( "description" );
                    if( matchesFilter( filterWords, display ) ) {
                        // try to get only the interesting part of the description text
                        String filterWord = filterWords[0];
                        String lowerCaseDisplay = display.toLowerCase();
                        int index = lowerCaseDisplay.indexOf( filterWord );
                        // When the word starts after index 10, the text is cut back two words
                        // before it, for example "... the server port ..." instead of the full
                        // opening. A cut is made only when those spaces lie past index 3.
                        if( index > 10 ) {
                            int spaceIndex = lowerCaseDisplay.lastIndexOf( ' ', index );
                            if( spaceIndex > 3 ) {
                                spaceIndex = lowerCaseDisplay.lastIndexOf( ' ', spaceIndex - 1 );
                                if( spaceIndex > 3 ) {
                                    display = "... " + display.substring( spaceIndex + 1 );
                                }
                            }
                        }
                        // Capped at 100 characters: 97 characters plus "...".
                        if( display.length() > 100 ) {
                            display = display.substring( 0, 97 ) + "...";
                        }
                        return display;
                    }
                }
            } else {
                String display = child.getDisplayName();
                if( matchesFilter( filterWords, display ) ) {
                    return display;
                }
            }
            String display = findNodeMatch( filterWords, child, searchInDetails );
            if( display != null ) {
                return display;
            }
        }
        return null;
    }
}
