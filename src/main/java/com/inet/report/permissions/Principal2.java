package com.inet.report.permissions;

/**
 * A security principal, either a user or a role.
 */
public class Principal2 implements Comparable<Principal2>
{
    private String name;

    private PrincipalType type;

    /**
     * Type of the principal.
     */
    public enum PrincipalType
    {

        /** entity */
        USER,
        /** entity group */
        ROLE
    }

    /**
     * Create a new principal.
     *
     * @param name of the Entity
     * @param type of the Principal.
     */
    public Principal2( String name, PrincipalType type )
    {
        this.name = name;
        this.type = type;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the type
     */
    public PrincipalType getType()
    {
        return type;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof Principal2 )
        {
            Principal2 ue = (Principal2)obj;
            if( ue.getType() == getType() && getName().equalsIgnoreCase( ue.getName() ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return name.toLowerCase().hashCode() + type.hashCode();
    }

    @Override
    public int compareTo( Principal2 user )
    {
        if( this.getType().equals( user.getType() ) )
        {
            return String.CASE_INSENSITIVE_ORDER.compare( getName(), user.getName() );
        }
        if( type == PrincipalType.USER )
        {
            return -1;
        }
        return 1;
    }

    @Override
    public String toString()
    {
        return type + " " + name;
    }

}
