package com.inet.usersandgroups.user.persistence;

import com.inet.id.GUID;

/**
 * Synchronization object for a specific binary user data (a key and a user id)
 */
public class BinaryDataSyncObject
{

    /**
     * Together, the user ID and the key form the identity used by equals and hashCode; either one
     * may be null.
     */
    private final GUID userId;

    private final String key;

    private BinaryDataSyncObject( GUID userId, String key )
    {
        this.userId = userId;
        this.key = key;
    }

    /**
     * Creates a new synchronization object with the specified parameters
     * 
     * @param userId user id of the user
     * @param key key of the binary data
     * @return a new synchronization object with the specified parameters
     */
    public static BinaryDataSyncObject of( GUID userId, String key )
    {
        return new BinaryDataSyncObject( userId, key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( key == null ) ? 0 : key.hashCode() );
        result = prime * result + ( ( userId == null ) ? 0 : userId.hashCode() );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // The class is compared exactly, so subclass instances are never equal to an instance of
        // this class.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        BinaryDataSyncObject other = (BinaryDataSyncObject)obj;
        // Two null keys count as equal, and this matches hashCode, which maps null to 0.
        if( key == null )
        {
            if( other.key != null )
            {
                return false;
            }
        }
        else if( !key.equals( other.key ) )
        {
            return false;
        }
        if( userId == null )
        {
            if( other.userId != null )
            {
                return false;
            }
        }
        else if( !userId.equals( other.userId ) )
        {
            return false;
        }
        return true;
    }

}
