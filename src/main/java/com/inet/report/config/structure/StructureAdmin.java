package com.inet.report.config.structure;

import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigGroup;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.config.structure.model.properties.CombinedProperty;
import com.inet.report.config.structure.model.properties.ConfigProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the configuration structure, built from the default groups and all registered structure providers.
 */
public class StructureAdmin implements Serializable {

    // list of all structure providers
    private List<ConfigStructureProvider> structureProvider;

    private List<ConfigGroup> groups;

    private static StructureAdmin instance;

    /**
     * category for all unimportant options going in a special category named 'other'
     */
    public static final String CATEGORY_OTHER_OPTION = "category.other";

    /**
     * Available group, which will displayed separately and below other groups.
     */
    public static final String GROUP_SYSTEM = "categorygroup.system";

    /**
     * All configuration groups, which only report specific configuration, like internal communication.
     */
    public static final String GROUP_REPORT = "categorygroup.report";

    /**
     * The group which only security relevant things, like authentication.
     */
    public static final String GROUP_SECURITY = "categorygroup.security";

    /**
     * The group which only the appearance of components, which are loaded by report engine but doesn't belong to
     * report, like web components.
     */
    public static final String GROUP_COMPONENTS = "categorygroup.components";

    protected StructureAdmin() {
        structureProvider = new ArrayList<ConfigStructureProvider>();
        groups = new ArrayList<ConfigGroup>();
    }

    /**
     * Add a configuration provider and creates the configuration structure
     * 
     * @param provider the new provider
     * @see ConfigStructureProvider#createConfigStructure(StructureAdmin)
     */
    public synchronized void registerConfigStructureProvider( ConfigStructureProvider provider ) {
        structureProvider.add( provider );
        // The provider is added before it builds, so a failing build still leaves it registered.
        provider.createConfigStructure( this );
    }

    /**
     * Remove the provider and resets the structure
     * 
     * @param provider the provider to remove
     */
    public synchronized void removeConfigStructureProvider( ConfigStructureProvider provider ) {
        if( structureProvider.remove( provider ) ) {
            provider.cleanUp();
            // Removing a provider rebuilds everything: groups are cleared, the defaults restored,
            // and the remaining providers replayed in registration order.
            synchronized( groups ) {
                groups.clear();
                init();
                // Iterates over a copy so a provider that registers or removes providers during
                // createConfigStructure does not cause a ConcurrentModificationException.
                for( ConfigStructureProvider p : new ArrayList<ConfigStructureProvider>( structureProvider ) ) {
                    p.createConfigStructure( this );
                }
            }
        }
    }

    /**
     * Adds the default groups out of {@link ConfigurationStructure#getConfigGroups()}.
     */
    protected void init() {
        List<ConfigGroup> defaultGroups = ConfigurationStructure.getConfigGroups();
        if( defaultGroups != null ) {
            for( ConfigGroup group : defaultGroups ) {
                addGroup( group );
            }
        }
    }

    /**
     * Add group at the configuration
     * 
     * @param group the ConfigGroup properties
     */
    public void addGroup( ConfigGroup group ) {
        synchronized( groups ) {
            groups.add( group );
        }
    }

    /**
     * Return all groups
     * 
     * @return all configuration groups
     */
    public List<ConfigGroup> getGroups() {
        // Returns the live list; callers iterating it must lock on the list themselves to
        // coordinate with addGroup.
        return groups;
    }

    /**
     * Get a specific Group
     * 
     * @param key of group
     * @return ConfigGroup or null if key not found
     */
    public ConfigGroup getGroup( String key ) {
        synchronized( groups ) {
            for( ConfigGroup group : groups ) {
                if( group.getKey().equals( key ) ) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Get a specific category
     * 
     * @param key the key of category
     * @return the ConfigCategory or null if no category can found with this key
     */
    public ConfigCategory getConfigCategory( String key ) {
        synchronized( groups ) {
            for( ConfigGroup group : groups ) {
                for( ConfigCategory category : group.getCategories() ) {
                    if( category.getKey().equals( key ) ) {
                        return category;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the instance of StructureAdmin. Instantiate a new instance, iff not exists.
     * 
     * @return the instance
     */
    public static synchronized StructureAdmin getInstance() {
        if( instance == null ) {
            instance = new StructureAdmin();
            instance.init();
        }
        return instance;
    }

    /**
     * Creates a new {@link StructureAdmin} object which is not set as the singleton instance.
     * 
     * @return the new {@link StructureAdmin} object
     */
    public static StructureAdmin createNewInstance() {
        // The copy takes the singleton's current providers, but the providers are not registered
        // in it, so removing a provider later does not rebuild the copy.
        return getInstance().createInstance();
    }

    protected StructureAdmin createInstance() {
        StructureAdmin instance = new StructureAdmin();
        instance.init();
        for( ConfigStructureProvider p : new ArrayList<ConfigStructureProvider>( structureProvider ) ) {
            p.createConfigStructure( instance );
        }
        return instance;
    }

    /**
     * Sets a new instance of this class
     * 
     * @param structureAdmin the new instance
     * @see #createNewInstance()
     */
    static void setInstance( StructureAdmin structureAdmin ) {
        instance = structureAdmin;
    }

    /**
     * Returns the real configuration property for the same category or a combined property that match to this abstract
     * property.
     * 
     * @param <T> the type of the property
     * @param property the property to be replaced by a specific property
     * @return the specific property
     */
    public <T extends Serializable> ConfigProperty<T> getSpecificProperty( ConfigProperty<T> property ) {
        // The lookup goes through this admin's category with the same key, so a property from
        // another instance maps to its counterpart here.
        return getSpecificProperty( getConfigCategory( property.getParentCategory().getKey() ), property );
    }

    /**
     * Returns the real configuration property anywhere in given category or a combined property that match to this
     * abstract property.
     * 
     * @param <T> the type of the property
     * @param category the category in which should be search
     * @param property the property to be replaced by a specific property
     * @return the specific property
     */
    public <T extends Serializable> ConfigProperty<T> getSpecificProperty( ConfigCategory category,
                                                                           ConfigProperty<T> property ) {
        if( category != null ) {
            // Looked up again by key; if this admin has no such category, getConfigCategory
            // returns null and this line throws a NullPointerException.
            for( ConfigProperty<?> p : getConfigCategory( category.getKey() ).getProperties() ) {
                ConfigProperty<T> specificProperty = (ConfigProperty<T>)findSpecificProperty( p, property );
                if( specificProperty != null ) {
                    return specificProperty;
                }
            }
        }
        return null;
    }

    private ConfigProperty<?> findSpecificProperty( ConfigProperty<?> p, ConfigProperty<?> property ) {
        if( property instanceof CombinedProperty ) {
            // Combined properties match by the ordered child keys and child count, e.g. children
            // [a,b] match [a,b] but not [a,b,c] or [b,a].
            boolean allFieldsAreEquals = true;
            Iterator<?> a = property.getChildProperties().iterator();
            Iterator<?> b = p.getChildProperties().iterator();
            while( a.hasNext() && b.hasNext() ) {
                if( !((ConfigProperty<?>)a.next()).getKey().equals( ((ConfigProperty<?>)b.next()).getKey() ) ) {
                    allFieldsAreEquals = false;
                }
            }
            if( a.hasNext() != b.hasNext() ) {
                allFieldsAreEquals = false;
            }
            if( allFieldsAreEquals ) {
                return p;
            }
        } else {
            String key = property.getKey();
            if( key == null ) {
                return null;
            }
            if( p.getKey() != null && p.getKey().equals( key ) ) {
                return p;
            }
        }
        // Search order is the node itself, then its children depth-first, then the properties of
        // its link; the first match wins.
        for( ConfigProperty<?> sp : p.getChildProperties() ) {
            ConfigProperty<?> specificProperty = findSpecificProperty( sp, property );
            if( specificProperty != null ) {
                return specificProperty;
            }
        }
        // Links are followed without a visited set, so a cycle of links recurses until the stack
        // overflows.
        ConfigLink link = p.getLinkTo();
        if( link != null ) {
            for( ConfigProperty<?> sp : link.getProperties() ) {
                ConfigProperty<?> specificProperty = findSpecificProperty( sp, property );
                if( specificProperty != null ) {
                    return specificProperty;
                }
            }
        }
        return null;
    }

    /**
     * Get list for all properties with the given key
     * 
     * @param key unique identifier
     * @return a not null list
     */
    public List<ConfigProperty<?>> getProperties( String key ) {
        List<ConfigProperty<?>> properties = new ArrayList<ConfigProperty<?>>();
        // Reads groups without the groups lock, unlike getGroup.
        for( ConfigGroup group : groups ) {
            for( ConfigCategory category : group.getCategories() ) {
                for( ConfigProperty<?> config : category.getProperties() ) {
                    List<ConfigProperty<?>> get = checkExists( key, config );
                    if( get != null ) {
                        properties.addAll( get );
                    }
                }
            }
        }

        return properties;
    }

    /**
     * Returns if property with passed key is already defined or not.
     * 
     * @param key the key in {@link ConfigStructureKeys}
     * @return true if the key is defined, otherwise false
     */
    public boolean containsProperty( String key ) {
        List<ConfigProperty<?>> keys = getProperties( key );
        return keys != null && keys.size() > 0;
    }

    private ArrayList<ConfigProperty<?>> checkExists( String key, ConfigProperty<?> config ) {
        ArrayList<ConfigProperty<?>> props = new ArrayList<ConfigProperty<?>>();
        // A null key matches nothing, so the list stays empty and containsProperty(null) is false.
        if( key == null ) {
            return props;
        }
        if( key.equals( config.getKey() ) ) {
            props.add( config );
        }
        // Nested matches are collected as well, so one key can yield several properties across
        // categories.
        for( ConfigProperty<?> cp : config.getChildProperties() ) {
            ArrayList<ConfigProperty<?>> get = checkExists( key, cp );
            if( get != null ) {
                props.addAll( get );
            }
        }
        return props;
    }
}
