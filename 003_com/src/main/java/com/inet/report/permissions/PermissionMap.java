package com.inet.report.permissions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class for keeping all {@link PermissionDefinition}s of a permission target.
 */
public class PermissionMap {

    private HashMap<PermissionGroup, HashMap<PermissionDefinition, String>> valuesByCategory =
        new HashMap<PermissionGroup, HashMap<PermissionDefinition, String>>();

    /**
     * Creates an PermissionMap
     */
    public PermissionMap() {
        // Nothing to do here
    }

    /**
     * Copy constructor
     * 
     * @param another the map to copy, may be null
     */
    public PermissionMap( PermissionMap another ) {
        if( another != null ) {
            for( Map.Entry<PermissionGroup, HashMap<PermissionDefinition, String>> entry : another.valuesByCategory.entrySet() ) {
                PermissionGroup category = entry.getKey();
                HashMap<PermissionDefinition, String> values = entry.getValue();
                HashMap<PermissionDefinition, String> newValues = new HashMap<PermissionDefinition, String>();
                for( Map.Entry<PermissionDefinition, String> entry2 : values.entrySet() ) {
                    newValues.put( entry2.getKey(), entry2.getValue() );
                }
                valuesByCategory.put( category, newValues );
            }
        }
    }

    /**
     * Get all categories that have been set to a value already
     *
     * @return a set of categories.
     */
    public Set<PermissionGroup> getCategories() {
        return valuesByCategory.keySet();
    }

    /**
     * Setting a {@link PermissionDefinition} to a specific value.
     * 
     * @param permission the {@link PermissionDefinition}.
     * @param value the new Value.
     */

    public void setPermission( PermissionDefinition permission, String value ) {
        PermissionGroup category = findCategory( permission );
        if( category != null ) {
            HashMap<PermissionDefinition, String> values = valuesByCategory.get( category );
            if( values == null ) {
                values = new HashMap<PermissionDefinition, String>();
                valuesByCategory.put( category, values );
            }
            values.put( permission, value );
        }
    }

    /**
     * Getting the value of a {@link PermissionDefinition}
     * 
     * @param permission The {@link PermissionDefinition}.
     * @return The current value or default if not set.
     */
    public String getPermission( PermissionDefinition permission ) {
        PermissionGroup category = findCategory( permission );
        if( category == null ) {
            return permission.getDefaultValue().toString();
        }
        HashMap<PermissionDefinition, String> values = valuesByCategory.get( category );
        if( values == null ) {
            return permission.getDefaultValue().toString();
        }
        String value = values.get( permission );
        if( value == null ) {
            value = permission.getDefaultValue().toString();
        }
        return value;
    }

    /**
     * Checks if the {@link PermissionMap} only holds default values for all set parameters.
     * 
     * @return true if set values are all default values
     */
    public boolean isDefault() {
        if( !valuesByCategory.isEmpty() ) {
            for( PermissionGroup category : valuesByCategory.keySet() ) {
                HashMap<PermissionDefinition, String> values = valuesByCategory.get( category );
                for( PermissionDefinition key : values.keySet() ) {
                    if( !key.getDefaultValue().toString().equals( values.get( key ) ) ) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        if( o instanceof PermissionMap ) {
            PermissionMap pmap = (PermissionMap)o;
            if( pmap.getCategories().size() != valuesByCategory.size() ) {
                return false;
            }
            for( PermissionGroup category : valuesByCategory.keySet() ) {
                if( !pmap.getCategories().contains( category ) ) {
                    return false;
                } else {
                    PermissionDefinition[] mlPermissions = category.getDefinitions();
                    for( PermissionDefinition permission : mlPermissions ) {
                        String value2 = pmap.getPermission( permission );
                        String value1 = this.getPermission( permission );
                        if( !value1.equals( value2 ) ) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    private PermissionGroup findCategory( PermissionDefinition permission ) {
        for( PermissionGroup category : PermissionGroup.values() ) {
            if( Arrays.asList( category.getDefinitions() ).contains( permission ) ) {
                return category;
            }
        }
        return null;
    }
}
