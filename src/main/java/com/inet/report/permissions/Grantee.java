package com.inet.report.permissions;

/**
 * Represents a grantee, either a user or a role name.
 */
public class Grantee implements Comparable {

    /**
     * Type of grantee.
     */
    public static enum TYPE {
                             /**
                              * The grantee name represent a user name.
                              */
                             USER,

                             /**
                              * The grantee name represent a role name.
                              */
                             ROLE
    };

    /**
     * name of user or role.
     */
    private String name;

    /**
     * Type of grantee: user or role.
     */
    private TYPE type;

    /**
     * Create a new grantee.
     * 
     * @param name user or role name.
     * @param type grantee type the name represents.
     */
    public Grantee( String name, TYPE type ) {
        this.name = name;
        this.type = type;
    }

    /**
     * Get grantee name.
     * 
     * @return user or role name.
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * Get the grantee type.
     * 
     * @return USER is represented by user name, ROLE is represented by role name;
     */
    public TYPE getType() {
        return type;
    }

    /**
     * A {@link Grantee} is equal to another {@link Grantee} instance with the same type and the same name, ignoring
     * case.
     * 
     * @param obj Other object to be compared to this one.
     * @return true if other object is a instance of {@link Grantee} with equal name and type
     */
    public boolean equals( Object obj ) {
        if( obj instanceof Grantee ) {
            Grantee g = (Grantee)obj;
            if( g.getType() == this.getType() ) {
                if( this.getName().equalsIgnoreCase( g.getName() ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Lower-casing the name keeps hashCode consistent with the case-insensitive equals.
        return name.toLowerCase().hashCode() + type.hashCode();
    }

    /**
     * Compare two Grantees by type first, users before roles, and if equal by name ignoring case.
     * 
     * @param compObj Other object to be compared to this one.
     * @return zero if objects are equal, a negative value if current object is less than the other object or a
     *         positive value if bigger
     */
    public int compareToKey( Grantee compObj ) {
        // Grantees of the same type are ordered by name ignoring case, in line with equals.
        if( getType().equals( compObj.getType() ) ) {
            return String.CASE_INSENSITIVE_ORDER.compare( getName(), compObj.getName() );
        }
        // Users always sort before roles.
        if( type == TYPE.USER ) {
            return -1;
        }
        return 1;
    }

    /**
     * @return string representation
     */
    public String toString() {
        return type + " " + name;
    }

    /**
     * {@inheritDoc}
     * 
     * For {@link Grantee}s, the sort order is by type, users before roles, then by name ignoring case.
     * 
     * @see #compareToKey(Grantee)
     */
    public int compareTo( Object obj ) {
        // A non-Grantee argument throws ClassCastException.
        return compareToKey( (Grantee)obj );
    }

}
