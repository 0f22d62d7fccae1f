package com.inet.cache;

import com.inet.id.GUID;
import com.inet.shared.utils.Version;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * All objects implementing this object are treated as objects with a special size. Other objects are estimated as a fixed size which can
 * something higher or lower than the real size.<br>
 * This method also supports byte[] as used storage and java.String.
 *
 */
public interface MemorySize {

    /**
    * CodePoint occupies two bytes before Java 9.
     * {@link String}(Java 9) already uses a byte[] array for the real data, so we just needs the size of the array.
     */
    static final int CHAR_SIZE = Version.getJavaVersion().getMajor() <= 8 ? 2 : 1;

    /**
     * Get the memory size of the underlying data within this object. The result should contain all dependent fields which are owned by this object.
     * @return the memory size of the object
     */
    public long getSizeInMemory();

    /**
     * Get the memory size of a object depending on the type.
     * @param data the object to get, e.g. byte[]
     * @return the size in byte
     */
    public static long getSizeOfObject( Object data )
    {
        if( data == null )
        {
            return 0;
        }
        if( data instanceof MemorySize )
        {
            return ( (MemorySize)data ).getSizeInMemory();
        }
        if( data instanceof byte[] )
        {
            return ( (byte[])data ).length;
        }
        if( data instanceof String )
        {
            // A string is estimated as its length times CHAR_SIZE plus 40 bytes of overhead, so
            // "abc" gives 43 on Java 9 and later and 46 on Java 8.
            return ( (String)data ).length() * CHAR_SIZE + 40;
        }
        // Classes with no special handling fall back to the table below, which returns 1000 bytes
        // for anything it does not know.
        return getSizeOfClass( data.getClass() );
    }

    /**
     * Get the memory size of a Class type. Collections and Map should be called from the dedicated methods of this interface.
     * @param clazz the class
     * @return the memory size
     */
    public static int getSizeOfClass( Class<?> clazz )
    {
        if( clazz == Integer.class || clazz == Float.class )
        {
            return 16;
        }
        if( clazz == Long.class || clazz == Double.class )
        {
            return 24;
        }
        if( clazz == GUID.class )
        {
            // A GUID is counted as 0 here because the pool is added once in
            // CacheManager.getMemorySize, which avoids counting it twice.
            return 0; // stored in guid pool
        }
        if( clazz == Boolean.class )
        {
            // Boolean is counted as 0 because the value is assumed to be a shared instance.
            return 0; // only one instance
        }
        return 1000;
    }

    /**
     * Calculate the memory size of a {@link Map}. Entries which are not {@link MemorySize} and no special class are treaded as 1k. 
     * Caution: the calculated size can be higher or lower that the real values!
     * @param map the map
     * @return the approximately size of the map
     */
    public static long getSizeOfMap( @Nonnull Map<?, ?> map ) {
        long mapSize = 48;
        try
        {
            // Each entry adds 40 bytes for its node object plus the estimated size of its key and
            // value, on top of a 48 byte base.
            mapSize += 40 * map.size(); // TreeMap.Entry, HashMap.Node
            for( Map.Entry<?, ?> entry : map.entrySet() )
            {
                mapSize += MemorySize.getSizeOfObject(entry.getKey()) + MemorySize.getSizeOfObject(entry.getValue());
            }
        }
        catch( Throwable ex )
        {
            // ignore
        }
        return mapSize;
    }

}
