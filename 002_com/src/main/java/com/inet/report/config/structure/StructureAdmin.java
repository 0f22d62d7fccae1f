package com.inet.report.config.structure;

import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigGroup;
import com.inet.report.config.structure.model.properties.CombinedProperty;
import com.inet.report.config.structure.model.properties.ConfigProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Central access to the configuration structure.
 *
 *
 */
public class StructureAdmin implements Serializable
{
    //singleton
    private static StructureAdmin instance;

    /**
     * Every registered provider, kept so the structure can be rebuilt or copied by replaying them.
     */
    private List<ConfigStructureProvider> providers = new ArrayList<ConfigStructureProvider>();

    private List<ConfigGroup> groups = new ArrayList<ConfigGroup>();

    /** identifier for the optional category which is used if no identifier is specified for a category. */
    public static final String CATEGORY_OTHER_OPTION = "category.other";

    /** category group Key for the system settings. */
    public static final String GROUP_SYSTEM = "categorygroup.system";
    /** category group Key for the settings that are related to a report. */
    public static final String GROUP_REPORT = "categorygroup.report";
    /** category group Key for the settings that are related to security. */
    public static final String GROUP_SECURITY = "categorygroup.security";
    /** category group Key for the settings of the components. */
    public static final String GROUP_COMPONENTS = "categorygroup.components";

    /**
     * Constructor.
     */
    protected StructureAdmin( )
    {
    }

    /**
     * Registers a new {@link ConfigStructureProvider} and lets it add its structure to this {@link StructureAdmin}.
     *
     * @param provider the {@link ConfigStructureProvider} that should be added
     */
    public synchronized void registerConfigStructureProvider( ConfigStructureProvider provider )
    {
        // The provider is recorded before it builds its structure. If createConfigStructure
        // throws, the provider stays registered and is replayed by later rebuilds and copies.
        providers.add( provider );
        provider.createConfigStructure( this );
    }

    /**
     * Removes a existing {@link ConfigStructureProvider}.
     *
     * @param provider the {@link ConfigStructureProvider} that should be removed
     */
    public synchronized void removeConfigStructureProvider( ConfigStructureProvider provider )
    {
        // One provider's additions cannot be undone individually. Removal therefore rebuilds
        // everything: clear, re-add the base groups, then let each remaining provider add its
        // structure again.
        if( providers.remove( provider ) )
        {
            provider.cleanUp();
            synchronized( groups )
            {
                groups.clear();
                init();
                // Iterates over a copy, so a provider that registers another provider during
                // createConfigStructure does not modify the list being iterated.
                ArrayList<ConfigStructureProvider> list = new ArrayList<ConfigStructureProvider>( providers );
                for( ConfigStructureProvider configProvider : list )
                {
                    configProvider.createConfigStructure( this );
                }
            }
        }
    }

    /**
     * Initialisation of the StructureAdmin
     */
    protected void init()
    {
        // Base groups from ConfigurationStructure. A null list adds nothing.
        List<ConfigGroup> toAdd = ConfigurationStructure.getConfigGroups();
        if( toAdd != null )
        {
            for( ConfigGroup cg : toAdd )
            {
                addGroup( cg );
            }
        }
    }

    /**
     * Adds a {@link ConfigGroup}
     *
     * @param group The {@link ConfigGroup} to add
     */
    public void addGroup( ConfigGroup group )
    {
        // Locks the list itself rather than this admin. Group lookups and adds exclude each other,
        // independent of provider registration.
        synchronized( groups )
        {
            groups.add( group );
        }
    }

    /**
     * Returns a List of all {@link ConfigGroup}s
     *
     * @return A List of {@link ConfigGroup}s
     */
    public List<ConfigGroup> getGroups()
    {
        // Returns the live list, not a copy. Later adds and rebuilds are visible through it.
        return groups;
    }

    /**
     * Returns an existing {@link ConfigGroup} by the key ID
     * @param key Key identifying the {@link ConfigGroup}
     * @return A {@link ConfigGroup} with the specified key or <code>null</code> when no such {@link ConfigGroup} exists
     */
    public ConfigGroup getGroup( String key )
    {
        synchronized( groups )
        {
            for( ConfigGroup cg : groups )
            {
                // Every group must have a non-null key. The first group with the key is returned.
                if( cg.getKey().equals( key ) )
                {
                    return cg;
                }
            }
        }
        return null;
    }

    /**
     * Returns a {@link ConfigCategory} by the key ID
     *
     * @param key
     *            Key identifying the {@link ConfigCategory}
     * @return A {@link ConfigCategory} with the specified key or null when no such category exists
     */
    public ConfigCategory getConfigCategory( String key )
    {
        synchronized( groups )
        {
            for( ConfigGroup cg : groups )
            {
                // Categories are searched across all groups. The first match in group order wins.
                for( ConfigCategory cc : cg.getCategories() )
                {
                    if( cc.getKey().equals( key ) )
                    {
                        return cc;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the singleton
     *
     * @return a {@link StructureAdmin}
     */
    public synchronized static StructureAdmin getInstance()
    {
        if( instance == null )
        {
            instance = new StructureAdmin();
            // init runs only when the singleton is first created. Providers registered later add
            // on top of these base groups.
            instance.init();
        }
        return instance;
    }

    /**
     * Creates a new {@link StructureAdmin} instance, but <b>does not</b> take over this to be the new singleton!
     *
     * @return a {@link StructureAdmin}
     */
    public static StructureAdmin createNewInstance()
    {
        return getInstance().createCopy();
    }

    /**
     * Creates a new {@link StructureAdmin} instance with the structure of all registered providers.
     *
     * @return a {@link StructureAdmin}
     */
    protected StructureAdmin createCopy()
    {
        // The copy starts from the base groups and replays all providers. It gets its own group
        // list; the singleton's list is not affected.
        StructureAdmin admin = new StructureAdmin();
        admin.init();
        ArrayList<ConfigStructureProvider> list = new ArrayList<ConfigStructureProvider>( providers );
        for( ConfigStructureProvider cs : list )
        {
            cs.createConfigStructure( admin );
        }
        return admin;
    }

    /**
     * Finds the {@link ConfigProperty} of this structure that matches the given property
     *
     * @param prop
     * @return the matching property or null
     */
    @SuppressWarnings( "unchecked" )
    public <T extends Serializable> ConfigProperty<T> getSpecificProperty( ConfigProperty<T> prop )
    {
        // The parent category is resolved by key in this structure. A property taken from another
        // instance, such as a copy, therefore maps to this structure's equivalent. The parent
        // category must be non-null.
        return (ConfigProperty<T>)getSpecificProperty( getConfigCategory( prop.getParentCategory().getKey() ), prop );
    }

    /**
     * Finds the {@link ConfigProperty} of this structure that matches the given property within the specified category
     *
     * @param category
     * @param prop
     * @return the matching property or null
     */
    @SuppressWarnings( "unchecked" )
    public <T extends Serializable> ConfigProperty<T> getSpecificProperty( ConfigCategory category, ConfigProperty<T> prop )
    {
        ConfigProperty<?> ret;
        if( category != null )
        {
            // The key must name a category of this structure, because getConfigCategory returns
            // null otherwise.
            category = getConfigCategory( category.getKey() );
            for( ConfigProperty<?> target : category.getProperties() )
            {
                ret = matchProperty( target, prop );
                if( ret != null )
                {
                    return (ConfigProperty<T>)ret;
                }
            }
        }
        return null;
    }

    /**
     * Helper function to find a specific ConfigProperty. A {@link CombinedProperty} matches by the keys of its
     * children, any other property by its key. Children and linked properties are searched too.
     *
     * @param target
     * @param prop
     * @return a ConfigProperty
     */
    private ConfigProperty<?> matchProperty( ConfigProperty<?> target, ConfigProperty<?> prop )
    {
        ConfigProperty<?> ret;

        // A combined property matches when the child keys are equal in order and count. Children
        // [a, b] match [a, b], but not [b, a] or [a, b, c].
        if( prop instanceof CombinedProperty )
        {
            boolean matches = true;
            Iterator<ConfigProperty<?>> it = prop.getChildProperties().iterator();
            Iterator<ConfigProperty<?>> it2 = target.getChildProperties().iterator();
            while( it.hasNext() && it2.hasNext() )
            {
                if( !it.next().getKey().equals( it2.next().getKey() ) )
                {
                    matches = false;
                }
            }
            // Different child counts leave one iterator unfinished, which also counts as a
            // mismatch.
            if( it.hasNext() != it2.hasNext() )
            {
                matches = false;
            }
            if( matches )
            {
                return target;
            }
        }
        else
        {
            String key = prop.getKey();
            // A property without a key never matches, and its search stops here without
            // descending.
            if( key == null )
            {
                return null;
            }
            if( target.getKey() != null )
            {
                if( target.getKey().equals( key ) )
                {
                    return target;
                }
            }
        }

        // The search is depth-first. Own children are searched before linked properties, and the
        // first hit is returned.
        for( ConfigProperty<?> chProp : target.getChildProperties() )
        {
            ret = matchProperty( chProp, prop );
            if( ret != null )
            {
                return ret;
            }
        }

        // Properties of a linked category are searched too, with the same rules.
        if( target.getLinkTo() != null )
        {
            for( ConfigProperty<?> chProp : target.getLinkTo().getProperties() )
            {
                ret = matchProperty( chProp, prop );
                if( ret != null )
                {
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * Retrieves a List of specific ConfigProperties returns empty list if none found.
     *
     * @param key
     *            the key associated with the property
     * @return Returns a List of all ConfigProperties matching, empty list if none found
     */
    public List<ConfigProperty<?>> getProperties( String key )
    {
        // Collects every match in all groups and categories. Matches nested below an already
        // matching property are included.
        List<ConfigProperty<?>> ret = new ArrayList<ConfigProperty<?>>();
        for( ConfigGroup cg : groups )
        {
            for( ConfigCategory cc : cg.getCategories() )
            {
                for( ConfigProperty<?> prop : cc.getProperties() )
                {
                    ArrayList<ConfigProperty<?>> find = collectProperties( key, prop );
                    if( find != null )
                    {
                        ret.addAll( find );
                    }
                }
            }
        }
        return ret;
    }

    public boolean containsProperty( String key)
    {
        List<ConfigProperty<?>> list = getProperties( key );
        return list != null && list.size() > 0;
    }

    /**
     * Helper function to find a specific ConfigProperty.
     *
     * @param key
     *            the key associated with the property
     * @param prop
     *            property to search in
     * @return the property and its descendants with the given key
     */
    private ArrayList<ConfigProperty<?>> collectProperties( String key, ConfigProperty<?> prop )
    {
        ArrayList<ConfigProperty<?>> matches = new ArrayList<ConfigProperty<?>>();
        // A null key yields an empty list, so getProperties(null) returns an empty list.
        if( key == null )
        {
            return matches;
        }
        // Comparing in this order tolerates properties whose key is null.
        if( key.equals( prop.getKey() ) )
        {
            matches.add( prop );
        }
        for( ConfigProperty<?> chProp : prop.getChildProperties() )
        {
            ArrayList<ConfigProperty<?>> kids = collectProperties( key, chProp );
            if( kids != null )
            {
                matches.addAll( kids );
            }
        }
        return matches;
    }
}
