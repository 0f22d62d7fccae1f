package com.inet.id;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

import com.inet.annotations.PublicApi;

/**
 * A global unique identifier. The text form consists of lower case ASCII letters and digits only. New identifiers
 * have 25 chars made from 128 random bits. The id strings of all living instances are kept in a weak pool, so equal
 * ids share one string.
 */
@PublicApi
public class GUID implements Serializable, Comparable<GUID>
{
    private static final long                                    serialVersionUID = 1L;

    private static final int                                     LENGTH           = 25;

    private static final SecureRandom                            RANDOM           = new SecureRandom();

    private static final WeakHashMap<String, WeakReference<String>> POOL             = new WeakHashMap<>();

    private final String                                         id;

    /**
     * Create a GUID from its text form.
     *
     * @param id the text form, only lower case ASCII letters and digits
     * @throws IllegalArgumentException if the id is null, empty or has other chars
     */
    public GUID( String id )
    {
        checkID( id );
        this.id = pool( id );
    }

    /**
     * Create a GUID from its text form.
     *
     * @param id the text form, only lower case ASCII letters and digits
     * @return the GUID
     * @throws IllegalArgumentException if the id is null, empty or has other chars
     */
    @Nonnull
    public static GUID valueOf( String id )
    {
        return new GUID( id );
    }

    /**
     * Create a new random GUID.
     *
     * @return the new GUID
     */
    @Nonnull
    public static GUID generateNew()
    {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes( bytes );
        return new GUID( pad( new BigInteger( 1, bytes ).toString( 36 ) ) );
    }

    /**
     * Create a GUID that depends only on the given value. The same value gives always an equal GUID.
     *
     * @param value the value, e.g. a hash code
     * @return the GUID
     */
    @Nonnull
    public static GUID generateFor( int value )
    {
        return new GUID( pad( Integer.toUnsignedString( value, 36 ) ) );
    }

    /**
     * Check if the string is a valid text form of a GUID.
     *
     * @param id the string to check
     * @throws IllegalArgumentException if the id is null, empty or has chars other than lower case ASCII letters and
     *             digits
     */
    public static void checkID( String id )
    {
        if( id == null || id.isEmpty() )
        {
            throw new IllegalArgumentException( "GUID is empty" );
        }
        for( int i = 0; i < id.length(); i++ )
        {
            char c = id.charAt( i );
            if( (c < '0' || c > '9') && (c < 'a' || c > 'z') )
            {
                throw new IllegalArgumentException( "Invalid GUID: " + id );
            }
        }
    }

    /**
     * @return the count of id strings in the pool of living GUIDs
     */
    public static int getPoolCount()
    {
        synchronized( POOL )
        {
            return POOL.size();
        }
    }

    /**
     * Fill the id with leading zeros to the standard length.
     *
     * @param id the id
     * @return the id with at least 25 chars
     */
    private static String pad( String id )
    {
        if( id.length() >= LENGTH )
        {
            return id;
        }
        StringBuilder builder = new StringBuilder( LENGTH );
        for( int i = id.length(); i < LENGTH; i++ )
        {
            builder.append( '0' );
        }
        return builder.append( id ).toString();
    }

    /**
     * Get the shared instance of the id string.
     *
     * @param id the id
     * @return the pooled string
     */
    private static String pool( String id )
    {
        synchronized( POOL )
        {
            WeakReference<String> ref = POOL.get( id );
            String pooled = ref != null ? ref.get() : null;
            if( pooled == null )
            {
                pooled = id;
                POOL.put( pooled, new WeakReference<>( pooled ) );
            }
            return pooled;
        }
    }

    /**
     * Use the pooled string after deserialization.
     *
     * @return a GUID with the pooled id
     */
    private Object readResolve()
    {
        return new GUID( id );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return id.hashCode();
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
        return obj instanceof GUID && id.equals( ((GUID)obj).id );
    }

    /**
     * Compare the text forms.
     *
     * @param other the other GUID
     * @return the order of the text forms
     */
    @Override
    public int compareTo( GUID other )
    {
        return id.compareTo( other.id );
    }

    /**
     * @return the text form
     */
    @Override
    public String toString()
    {
        return id;
    }
}
