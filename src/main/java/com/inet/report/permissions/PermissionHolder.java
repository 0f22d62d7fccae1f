package com.inet.report.permissions;

import java.io.Serializable;

/**
 * The class represents an user or role for the permissions.
 */
public class PermissionHolder implements Comparable<PermissionHolder>, Serializable {

    /**
     * The type to distingush between users and roles
     */
    public enum TYPE {
        /**
         * If the type is user.
         */
        USER,
        /**
         * If the type is role.
         */
        ROLE
    }

    /**
     * name of the user or role
     */
    private String name;

    /**
     * type of the permission holder
     */
    private TYPE type;

    /**
     * key is lowercase 
     */
    private String key;

    @SuppressWarnings("unused")
    private PermissionHolder() {
    }

    /**
     * Create a new permission holder.
     * 
     * @param name the user ot rolename
     * @param type the type of the pohlder
     */
    public PermissionHolder( String name, PermissionHolder.TYPE type ) {
        this.name = name;
        this.type = type;
        key = name.replaceAll( "\\\\", "/" ).toLowerCase();
    }

    /**
     * Get the name of the permission holder.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the type of the permission holder.
     * @return the type
     */
    public TYPE getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof PermissionHolder ) {
            PermissionHolder permissionHolder = (PermissionHolder)obj;
            return permissionHolder.getType() == getType() && key.equals( permissionHolder.key );
        }
        return false;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return key.hashCode() + type.hashCode();
    }

    /**
     * Define sort order of PermissionHolders. Sort order is: Users before Roles and Alphabetical.
     */
    @Override
    public int compareTo( PermissionHolder permissionHolder ) {
        if( type == permissionHolder.type ) {
            return key.compareTo( permissionHolder.key );
        } else {
            if( type == TYPE.USER ) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Represent the permission holder as {@link String}.
     * 
     * @return the {@link String} 
     */
    public String toString() {
        return type + " " + name;
    }

}
