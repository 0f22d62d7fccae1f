/*
 * Rewrites configuration-category help pages in place. process first checks the help key against a
 * static set of category help keys. It then lists the lowercased property keys of the matching
 * category in structure order. processSections walks the jsoup document recursively, one header
 * level at a time, and maps each top-level subsection to the index of the property named in its
 * first property class. Sections whose property is not in the list are removed, and the rest are
 * moved into property order. Sections with no property marker stay in place. helpKeys and the
 * provider list in CachedStructureProvider are static and shared by all instances.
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
 * Processes the help pages of configuration categories. Sections that describe a property which is not part of the
 * category are removed, the remaining sections are ordered like the properties of the category.
 */
public class HelpPropertyProcessor implements HelpPageContentProcessor {

    /**
     * Filled lazily on the first process call and not rebuilt afterwards. Pages whose key is
     * absent are left unchanged.
     */
    private static Set<String> helpKeys;

    @Override
    public void process(@Nonnull String helpKey, @Nonnull Document helpPage, @Nonnull List<HelpPage> localePreference,
            @Nonnull Locale locale) {
        if (helpKeys == null) {
            initHelpKeys();
        }
        if (!helpKeys.contains(helpKey)) {
            return;
        }
        // The current config mode decides whether advanced properties are included. Advanced mode
        // includes them, and every other mode excludes them.
        List<String> properties = getPropertyKeys(helpKey, HelpProvider.ConfigMode.getCurrent(), locale);
        if (properties.isEmpty()) {
            LogManager.getConfigLogger().debug("[Help] No config Properties found for " + helpKey);
        }
        // Processing also runs when the list is empty. Then every section that carries a property
        // marker gets -1 and is removed, provided its level has at least two sections.
        processSections(helpPage, properties);
    }

    /**
     * Collects the keys group by group, property group by property group, so the list order is the
     * order the sections are sorted into. Keys are lowercased to match assignPropertyIndices. The
     * break leaves only the current group's category loop, so a matching category in a later group
     * adds its keys too.
     */
    protected List<String> getPropertyKeys(String helpKey, HelpProvider.ConfigMode configMode, @Nonnull Locale locale) {
        boolean advanced = configMode == HelpProvider.ConfigMode.Advanced;

        ConfigStructure configStructure = new ConfigStructure(ConfigurationManager.getInstance().getCurrent(), locale, advanced, null,
                new CachedStructureProvider(), true) {
        };
        List<String> properties = new ArrayList<>();
        for (ConfigGroup configGroup : configStructure.getGroups()) {
            List<ConfigCategory> categories = configStructure.getCategories(configGroup.getKey());
            for (ConfigCategory category : categories) {
                if (helpKey.equals(category.getHelpKey())) {
                    List<ConfigPropertyGroup> propertyGroups = configStructure.getPropertyGroups(category.getKey());
                    for (ConfigPropertyGroup propertyGroup : propertyGroups) {
                        List<ConfigProperty> configProperties = configStructure.getProperties(propertyGroup.getKey());
                        for (ConfigProperty property : configProperties) {
                            properties.add(property.getKey().toLowerCase());
                        }
                    }
                    break;
                }
            }
        }
        return properties;
    }

    /**
     * Recurses into each subsection before handling the current level, so deeper levels are
     * reordered first. advanceToSectionEnd then skips the nested content so that the loop resumes
     * at the next subsection header.
     */
    private void processSections(Element section, List<String> allProperties) {
        List<HelpSection> subSections = new ArrayList<>();
        NodeIterator iterator = new NodeIterator(section);
        while (iterator.hasNext()) {
            Element next = iterator.next();
            if (!HelpPageManipulationMethods.isHeaderNode(next)) {
                continue;
            }
            if (HelpPageManipulationMethods.isSameOrHigherHeaderNumber(section, next)) {
                break;
            }
            // found subSection
            HelpSection subSection = new HelpSection();
            subSection.element = next;
            subSections.add(subSection);
            processSections(next, allProperties);
            advanceToSectionEnd(next, iterator);
        }
        // Only the subsections with the smallest header number are sorted at this level. Deeper
        // ones were already handled by the recursive call.
        keepTopLevelSections(subSections);
        // With zero or one subsection there is nothing to order, so even a section with an unknown
        // property is kept.
        if (subSections.size() > 1) {
            assignPropertyIndices(subSections, allProperties);
            reorderSections(subSections);
        }
    }

    private void assignPropertyIndices(List<HelpSection> subSections, List<String> allProperties) {
        for (HelpSection subSection : subSections) {
            // -2 marks a section with no property marker. Such a section is never removed or
            // moved, but others can move past it.
            subSection.propertyIndex = -2;
            Elements propertyNodes = subSection.element.select("*[class*=property]");
            if (propertyNodes.isEmpty()) {
                continue;
            }
            Element propertyNode = propertyNodes.get(0);
            // Example: the class "x property_Port y" matches, group 1 is "Port", and its
            // lowercased form "port" is looked up in allProperties. A key that is not found gives
            // -1, so the section is later removed.
            Matcher matcher = Pattern.compile(".*property_([^ ]+).*").matcher(propertyNode.className());
            if (!matcher.matches()) {
                continue;
            }
            subSection.propertyIndex = allProperties.indexOf(matcher.group(1).toLowerCase());
        }
    }

    /**
     * Works like an insertion sort. Each section moves backwards past sections marked -2 or
     * holding a larger index, and stops after the first earlier section whose index is less than
     * or equal to its own. Example: with indices [3, -2, 1], the section at i=2 skips -2 and then
     * 3, so referenceIndex becomes 0 and the result is [1, 3, -2].
     */
    private void reorderSections(List<HelpSection> subSections) {
        for (int i = 0; i < subSections.size(); i++) {
            HelpSection subSection = subSections.get(i);
            if (subSection.propertyIndex == -1) {
                removeSection(subSection, subSections);
                // Removing the section shifts the next one into slot i, so i is decremented to
                // visit it.
                i--;
                continue;
            }
            if (subSection.propertyIndex == -2) {
                continue;
            }

            int referenceIndex = i;
            for (int k = i - 1; k >= 0; k--) {
                HelpSection beforeSection = subSections.get(k);
                if (beforeSection.propertyIndex != -2 && beforeSection.propertyIndex <= subSection.propertyIndex) {
                    break;
                }
                referenceIndex = k;
            }

            if (referenceIndex < i) {
                moveSection(referenceIndex, subSection, subSections);
            }
        }
    }

    private class HelpSection {
        private Element element;

        /**
         * Starts at -1, but assignPropertyIndices overwrites it for every section before
         * reorderSections reads it.
         */
        private int propertyIndex = -1;

    }

    private void removeSection(HelpSection subSection, List<HelpSection> subSections) {
        // Removes all outermost nodes of the section, so the header and its content leave the
        // document together.
        List<Element> elements = HelpPageManipulationMethods.getMostOuterSectionNodes(subSection.element);
        for (int i = 0; i < elements.size(); i++) {
            elements.get(i).remove();
        }
        subSections.remove(subSection);
    }

    private void moveSection(int referenceIndex, HelpSection subSection, List<HelpSection> subSections) {
        List<Element> elements = HelpPageManipulationMethods.getMostOuterSectionNodes(subSection.element);
        for (int i = 0; i < elements.size(); i++) {
            elements.get(i).remove();
        }

        Element insertParent;
        int insertIndex;
        // Because referenceIndex < i, the section at index 0 is a different section. The moved
        // nodes go in front of its header.
        if (referenceIndex == 0) {
            HelpSection helpSection = subSections.get(0);
            insertParent = helpSection.element.parent();
            insertIndex = helpSection.element.siblingIndex();
        } else {
            Element lastNodeOfPreviousSection = HelpPageManipulationMethods
                    .findLastMostOuterElementOfSection(subSections.get(referenceIndex - 1).element);

            insertParent = lastNodeOfPreviousSection.parent();
            Element siblingElement = lastNodeOfPreviousSection.nextElementSibling();
            // When the previous section ends its parent, -1 makes jsoup append the nodes at the
            // end.
            insertIndex = siblingElement == null ? -1 : siblingElement.siblingIndex();
        }
        insertParent.insertChildren(insertIndex, elements);
        // Keeps the list in the same order as the document, so later backward scans compare the
        // right neighbours.
        subSections.remove(subSection);
        subSections.add(referenceIndex, subSection);
    }

    /**
     * Consumes nodes until the section of param ends, then steps back one node so that the
     * following next() returns the header that ended the section.
     */
    private static void advanceToSectionEnd(Element param, NodeIterator iterator) {
        Element previous = param;
        while (iterator.hasNext()) {
            Element next = iterator.next();
            if (HelpPageManipulationMethods.isSameOrHigherHeaderNumber(param, next)) {
                break;
            }
            previous = next;
        }
        // reset iterator to previous element
        iterator.moveTo(previous);
    }

    private static void keepTopLevelSections(List<HelpSection> subSections) {
        // With an empty list the minimum is absent, but the loop body never runs, so getAsInt is
        // not called.
        OptionalInt minNumber = subSections.stream().mapToInt(p -> HelpPageManipulationMethods.getHeaderNumber(p.element)).min();
        Iterator<HelpSection> iterator = subSections.iterator();
        while (iterator.hasNext()) {
            HelpSection subSection = iterator.next();
            if (HelpPageManipulationMethods.getHeaderNumber(subSection.element) > minNumber.getAsInt()) {
                iterator.remove();
            }
        }
    }

    /**
     * Uses the default locale and advanced mode, so the help keys of advanced categories are
     * included as well.
     */
    private void initHelpKeys() {
        CachedStructureProvider cachedStructureProvider = new CachedStructureProvider();
        ConfigStructure configStructure = new ConfigStructure(ConfigurationManager.getInstance().getCurrent(), Locale.getDefault(), true, null, cachedStructureProvider);
        helpKeys = collectHelpKeys(configStructure);
    }

    private Set<String> collectHelpKeys(ConfigStructure configStructure) {
        Set<String> helpKeys = new HashSet<>();

        for (ConfigGroup configGroup : configStructure.getGroups()) {
            List<ConfigCategory> categories = configStructure.getCategories(configGroup.getKey());
            for (ConfigCategory category : categories) {
                helpKeys.add(category.getHelpKey());
            }
        }
        return helpKeys;
    }

    /**
     * Computes the structure-provider list once, using double-checked locking on
     * ConfigStructure.class. Every instance then returns that same copied list.
     */
    static class CachedStructureProvider extends DefaultConfigurationProvider {

        private static List<ConfigStructureProvider> structureProviders;

        @Override
        public List<ConfigStructureProvider> getStructureProviders() {
            List<ConfigStructureProvider> iProviders = structureProviders;
            if (iProviders == null) {
                // the providers are determined once and shared by all instances
                synchronized (ConfigStructure.class) {
                    if (structureProviders == null) {
                        iProviders = new ArrayList<>(super.getStructureProviders());
                        structureProviders = iProviders;
                    } else {
                        iProviders = structureProviders;
                    }
                }
            }
            return iProviders;
        }
    }

    /**
     * Registers this processor for help pages.
     */
    public static void register() {
        // Called from ConfigServerPlugin.registerHelp.
        HelpPageContentProcessor.register(new HelpPropertyProcessor());
    }
}
