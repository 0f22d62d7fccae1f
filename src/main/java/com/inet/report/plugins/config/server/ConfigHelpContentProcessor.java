/*
 * Reorders, and in part removes, the sections of configuration help pages so they follow the order
 * in which the configuration GUI lists the matching properties. process first checks the page key
 * against the set of category help keys, which is loaded lazily into a static field. It then
 * collects the lowercased property keys of that category and walks the page headers recursively.
 * At each level the sections are cut down to their top header level, tagged with the position of
 * their property in that list, and then moved or removed in the jsoup document.
 * CachedConfigurationProvider keeps one copy of the structure providers, shared by every
 * ConfigStructure this class builds.
 */
package com.inet.report.plugins.config.server;

import com.inet.config.ConfigurationManager;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.HelpPageManipulationMethods;
import com.inet.help.api.utils.NodeIterator;
import com.inet.logging.LogManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Rearrange sections according to order of categories in config send some property keys when viewing some help page.
 */
public class ConfigHelpContentProcessor implements HelpPageContentProcessor
{

    /**
     * Help keys of all configuration categories, built on the first process call and reused
     * afterwards; pages with any other key are left unchanged.
     */
    private static Set<String> helpKeys;

    @Override
    public void process( @Nonnull String helpKey, @Nonnull Document jsoupDocument, @Nonnull List<HelpPage> subpages, @Nonnull Locale locale )
    {
        if( helpKeys == null )
        {
            loadHelpKeys();
        }
        if( !helpKeys.contains( helpKey ) )
        {
            return;
        }

        // The list follows the GUI order for the current config mode, so the mode decides which
        // properties are present and therefore which sections are kept.
        List<String> propertyKeys = getPropertyKeys( helpKey, HelpProvider.ConfigMode.getCurrent(), locale );
        if( propertyKeys.isEmpty() )
        {
            LogManager.getConfigLogger().debug( "[Help] No config Properties found for " + helpKey );
        }

        // Sections are processed even when the list is empty. In that case every section whose
        // property class matches PROPERTY_PATTERN gets index -1 and is removed.
        processSections( jsoupDocument, propertyKeys );
    }

    /**
     * Get all property keys in order of the config GUI.
     * 
     * @param helpKey the key that is used to open the current page
     * @param configMode current configuration mode
     * @param locale the locale of the config structure
     * @return property keys in order of the config GUI
     */
    protected List<String> getPropertyKeys( String helpKey, HelpProvider.ConfigMode configMode, @Nonnull Locale locale )
    {
        // Only the Advanced mode builds the structure with advanced properties; every other mode
        // turns that flag off.
        boolean advanced = configMode == HelpProvider.ConfigMode.Advanced;
        ConfigStructure configStructure = new ConfigStructure( ConfigurationManager.getInstance().getCurrent(), locale,
                                                               advanced, null, new CachedConfigurationProvider(), true )
        {
        };
        List<String> properties = new ArrayList<>();
        for( ConfigGroup group : configStructure.getGroups() )
        {
            for( ConfigCategory category : configStructure.getCategories( group.getKey() ) )
            {
                // For each group only the first category whose help key matches contributes. The
                // break leaves the category loop only, so matching categories of later groups are
                // appended as well.
                if( helpKey.equals( category.getHelpKey() ) )
                {
                    for( ConfigPropertyGroup propertyGroup : configStructure.getPropertyGroups( category.getKey() ) )
                    {
                        for( ConfigProperty property : configStructure.getProperties( propertyGroup.getKey() ) )
                        {
                            // Keys are lowercased so they compare equal to the lowercased names
                            // read from the page's CSS classes.
                            properties.add( property.getKey().toLowerCase() );
                        }
                    }
                    break;
                }
            }
        }
        return properties;
    }

    /**
     * A section of the help page.
     */
    private class HelpSection
    {

        /**
         * The header element of the section.
         */
        private Element element;

        /**
         * The index of the first property in the section.
         */
        private int propertyIndex = -1;
    }

    /**
     * Collects the header sections directly under contentRoot, recursing into each one first so
     * that deeper levels are ordered before their parent level is moved. The walk stops at a
     * header of the same or higher level than contentRoot, which ends its section.
     */
    private void processSections( Element contentRoot, List<String> propertyKeys )
    {
        List<HelpSection> sections = new ArrayList<>();
        NodeIterator nodeIterator = new NodeIterator( contentRoot );
        while( nodeIterator.hasNext() )
        {
            Element currentNode = nodeIterator.next();
            if( !HelpPageManipulationMethods.isHeaderNode( currentNode ) )
            {
                continue;
            }

            if( HelpPageManipulationMethods.isSameOrHigherHeaderNumber( contentRoot, currentNode ) )
            {
                // we rearranged all sub-sections or this help page doesn't have any
                break;
            }

            HelpSection section = new HelpSection();
            section.element = currentNode;
            sections.add( section );

            // rearrange the sub-sections of the current section
            processSections( currentNode, propertyKeys );
            // skip all the sub-sections of the current section
            skipSectionContent( currentNode, nodeIterator );
        }

        // Only headers of the smallest level present count as siblings. With one section or none
        // there is nothing to order, and no section is removed either.
        filterSectionsByMinHeader( sections );
        if( sections.size() <= 1 )
        {
            return;
        }

        assignPropertyIndexes( sections, propertyKeys );
        reorderSections( sections );
    }

    /**
     * Index values mean the following: -2 means the section has no usable property marker, -1
     * means its property is absent from propertyKeys, and 0 or more is the property's position in
     * GUI order.
     */
    private void assignPropertyIndexes( List<HelpSection> sections, List<String> propertyKeys )
    {
        for( HelpSection section : sections )
        {
            section.propertyIndex = -2;
            // select also tests the header element itself, and only the first match is used. A
            // class that merely contains property, such as properties, is found here but fails the
            // pattern and keeps -2.
            Elements properties = section.element.select( "*[class*=property]" );
            if( properties.isEmpty() )
            {
                continue;
            }

            Element property = properties.get( 0 );
            // Example: the class "help property_ReportPath" captures ReportPath, which is looked
            // up as reportpath. When several property_ parts occur, the greedy leading .* picks
            // the last one.
            Matcher matcher = PROPERTY_PATTERN.matcher( property.className() );
            if( matcher.matches() )
            {
                String key = matcher.group( 1 ).toLowerCase();
                section.propertyIndex = propertyKeys.indexOf( key );
            }
        }
    }

    /**
     * Works like an insertion sort: each indexed section is moved back past preceding sections
     * that have a larger index or none. Example: indexes [5, -2, 2] give moveTo 0 for the last
     * section, producing [2, 5, -2].
     */
    private void reorderSections( List<HelpSection> sections )
    {
        for( int i = 0; i < sections.size(); i++ )
        {
            HelpSection section = sections.get( i );
            if( section.propertyIndex == -1 )
            {
                // remove sections for properties that are not in the current configuration
                removeSection( section, sections );
                // Removal shifts the next section into slot i, so the counter steps back to visit
                // it.
                i--;
            }
            else if( section.propertyIndex != -2 )
            {
                // move sections for property after the subsection for a property that has a smaller index
                int moveTo = i;
                for( int j = i - 1; j >= 0; j-- )
                {
                    HelpSection section2 = sections.get( j );
                    // Sections with -2 never stop the backward scan, so an indexed section can be
                    // moved ahead of them.
                    if( section2.propertyIndex != -2 && section2.propertyIndex <= section.propertyIndex )
                    {
                        break;
                    }
                    moveTo = j;
                }
                if( moveTo < i )
                {
                    moveSection( moveTo, section, sections );
                }
            }
        }

    }

    /**
     * Detaches every outer node of the section from the document, then drops the section from the
     * list so later positions line up with the document.
     */
    private void removeSection( HelpSection section, List<HelpSection> sections )
    {
        List<Element> elements = HelpPageManipulationMethods.getMostOuterSectionNodes( section.element );
        for( int i = 0; i < elements.size(); i++ )
        {
            elements.get( i ).remove();
        }
        sections.remove( section );
    }

    private void moveSection( int moveTo, HelpSection section, List<HelpSection> sections )
    {
        // The nodes are detached before the insertion point is computed, so sibling indexes
        // reflect the document without them.
        List<Element> elements = HelpPageManipulationMethods.getMostOuterSectionNodes( section.element );
        for( int i = 0; i < elements.size(); i++ )
        {
            elements.get( i ).remove();
        }

        Element parent;
        int index;
        // Moving to the front inserts before the header of the current first section. That section
        // is never the moved one, because moveTo is smaller than the moved section's old position.
        if( moveTo == 0 )
        {
            HelpSection firstSection = sections.get( 0 );
            parent = firstSection.element.parent();
            index = firstSection.element.siblingIndex();
        }
        else
        {
            Element lastOfPreviousSection = HelpPageManipulationMethods.findLastMostOuterElementOfSection( sections.get( moveTo - 1 ).element );
            parent = lastOfPreviousSection.parent();
            Element nextElementSibling = lastOfPreviousSection.nextElementSibling();
            // Without a following sibling, index -1 makes insertChildren append at the end of the
            // parent.
            index = nextElementSibling == null ? -1 : nextElementSibling.siblingIndex();
        }
        parent.insertChildren( index, elements );
        // The list is reordered to mirror the document, so later moveTo values stay valid.
        sections.remove( section );
        sections.add( moveTo, section );
    }

    /**
     * Consumes nodes until a header of the same or higher level than the section header. It then
     * resets the iterator to the last node still inside the section, rather than leaving it on the
     * header that ended the scan.
     */
    private static void skipSectionContent( Element previousSubpageHeader, NodeIterator nodeIterator )
    {
        Element lastNode = previousSubpageHeader;
        while( nodeIterator.hasNext() )
        {
            Element node = nodeIterator.next();
            if( HelpPageManipulationMethods.isSameOrHigherHeaderNumber( previousSubpageHeader, node ) )
            {
                break;
            }
            lastNode = node;
        }
        nodeIterator.moveTo( lastNode );
    }

    private static void filterSectionsByMinHeader( List<HelpSection> sections )
    {
        // With h2 and h3 present the minimum is 2 and the h3 sections are dropped. For an empty
        // list the loop body never runs, so getAsInt is not reached without a value.
        OptionalInt minHeader = sections.stream().mapToInt( s -> HelpPageManipulationMethods.getHeaderNumber( s.element ) ).min();
        Iterator<HelpSection> iterator = sections.iterator();
        while( iterator.hasNext() )
        {
            HelpSection next = iterator.next();
            if( HelpPageManipulationMethods.getHeaderNumber( next.element ) > minHeader.getAsInt() )
            {
                // filter lower header sections
                iterator.remove();
            }
        }
    }

    /**
     * Captures the text after property_ up to the next space. matches() needs the whole class
     * string to fit, which the surrounding .* allow.
     */
    private static final Pattern PROPERTY_PATTERN = Pattern.compile( ".*property_([^ ]+).*" );

    private void loadHelpKeys()
    {
        CachedConfigurationProvider provider = new CachedConfigurationProvider();
        // Uses the default locale with the advanced flag set, so help keys of categories shown
        // only in advanced mode are included.
        helpKeys = collectHelpKeys( new ConfigStructure( ConfigurationManager.getInstance().getCurrent(), Locale.getDefault(), true, null, provider ) );
    }

    private Set<String> collectHelpKeys( ConfigStructure configStructure )
    {
        Set<String> result = new HashSet<>();
        for( ConfigGroup group : configStructure.getGroups() )
        {
            for( ConfigCategory category : configStructure.getCategories( group.getKey() ) )
            {
                result.add( category.getHelpKey() );
            }
        }
        return result;
    }

    /**
     * Configuration provider that caches the structure providers of the default configuration provider.
     */
    static class CachedConfigurationProvider extends DefaultConfigurationProvider
    {

        /**
         * Shared by every instance and filled once from the default provider. The second null
         * check under the lock on ConfigStructure.class means concurrent first calls copy the list
         * only once.
         */
        private static List<ConfigStructureProvider> structureProviders;

        @Override
        public List<ConfigStructureProvider> getStructureProviders()
        {
            List<ConfigStructureProvider> list = structureProviders;
            if( list == null )
            {
                synchronized( ConfigStructure.class )
                {
                    list = structureProviders;
                    if( list == null )
                    {
                        // A copy of the default providers is stored and never refreshed here, so
                        // providers that the default provider would return later are not seen.
                        structureProviders = list = new ArrayList<ConfigStructureProvider>( super.getStructureProviders() );
                    }
                }
            }
            return list;
        }
    }

    /**
     * Register the help page content processor at the {@link HelpPageContentProcessor} plugin.
     */
    public static void register()
    {
        HelpPageContentProcessor.register( new ConfigHelpContentProcessor() );
    }

}
