package com.inet.permissions.legacy;

import java.io.Serializable;

/**
 * A holder of permissions, either a user or a role.
 */
@Deprecated
public class PermissionHolder implements Serializable, Comparable<PermissionHolder>
{

    /**
     * Enum for the different kind of holders.
     * 
     */
    public static enum TYPE
    {
        /** normal user account */
        USER,
        /** user group */
        ROLE;
    }

    private String name;

    private TYPE type;

    private String normalizedName;

    @SuppressWarnings("unused")
    private PermissionHolder()
    {
    }

    /**
     * Creates a new holder with given name and type.
     * 
     * @param name the name of the holder
     * @param userOrRole the type of this holder
     */
    public PermissionHolder( String name, TYPE userOrRole )
    {
        this.name = name;
        this.type = userOrRole;
        // Equality, hashing and ordering use this normalized form. For example, "DOMAIN\User" and
        // "domain/user" are the same holder. A null name throws here.
        this.normalizedName = name.replaceAll( "\\\\", "/" ).toLowerCase();
    }

    /**
     * Returns the name of this holder.
     * 
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the type of this holder.
     * 
     * @return the type
     */
    public TYPE getType()
    {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof PermissionHolder )
        {
            PermissionHolder ph = (PermissionHolder)obj;
            // Holders are equal only if the type and the normalized name both match.
            return ph.getType() == getType() && normalizedName.equals( ph.normalizedName );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Built from the same fields as equals, so equal holders hash alike.
        return normalizedName.hashCode() + type.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( PermissionHolder o )
    {
        // Users sort before roles. Within a type, holders are ordered by normalized name.
        if( type == o.type )
        {
            return normalizedName.compareTo( o.normalizedName );
        }
        if( type == TYPE.USER )
        {
            return -1;
        }
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Shows the name as given, not the normalized form.
        return type + " " + name;
    }
}
