package com.inet.lib.i18n;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Caches the maps from key to display name of a set of {@link DisplayableKey} items. The display names depend on the language
 * of the current thread; the display name of the first item tells which language a cached map has.
 */
public class DisplayableMapCache
{
    private static final Map<CacheKey, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    private DisplayableMapCache()
    {
    }

    /**
     * Get the map from key to display name of the given items.
     *
     * @param values the items
     * @param type the type of the items, part of the cache key
     * @param version a number that changes when the items change, for example their count
     * @return unmodifiable map from key to display name, in the order of the items
     */
    @Nonnull
    public static Map<String, String> getMap( @Nonnull Collection<? extends DisplayableKey<String>> values, @Nonnull Class<?> type, int version )
    {
        Iterator<? extends DisplayableKey<String>> iterator = values.iterator();
        String firstName = iterator.hasNext() ? iterator.next().getDisplayName() : null;
        CacheKey cacheKey = new CacheKey( type, version, firstName );
        Map<String, String> map = CACHE.get( cacheKey );
        if( map == null )
        {
            Map<String, String> newMap = new LinkedHashMap<>();
            for( DisplayableKey<String> value : values )
            {
                newMap.put( value.getKey(), value.getDisplayName() );
            }
            map = Collections.unmodifiableMap( newMap );
            // drop maps of an older version of this type
            CACHE.keySet().removeIf( key -> key.type == type && key.version != version );
            CACHE.put( cacheKey, map );
        }
        return map;
    }

    private static final class CacheKey
    {
        private final Class<?> type;

        private final int version;

        private final String firstName;

        private CacheKey( Class<?> type, int version, String firstName )
        {
            this.type = type;
            this.version = version;
            this.firstName = firstName;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash( type, Integer.valueOf( version ), firstName );
        }

        @Override
        public boolean equals( Object obj )
        {
            if( !( obj instanceof CacheKey ) )
            {
                return false;
            }
            CacheKey other = (CacheKey)obj;
            return type == other.type && version == other.version && Objects.equals( firstName, other.firstName );
        }
    }
}
