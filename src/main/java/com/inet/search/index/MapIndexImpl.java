package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link MapIndex} from the lower case tokens of the display values to the map keys.
 */
class MapIndexImpl implements MapIndex
{

    private final Class<?> keyType;

    private final ConcurrentSkipListMap<String, Set<Comparable<?>>> tokens = new ConcurrentSkipListMap<>();

    /**
     * Create an empty index.
     *
     * @param keyType the type of the map keys, every added key must be an instance of it
     */
    MapIndexImpl( @Nonnull Class<?> keyType )
    {
        this.keyType = keyType;
    }

    /**
     * Add a token of the display value of a map key.
     *
     * @param key the map key
     * @param token the lower case token
     * @throws ClassCastException if the key is not of the key type
     */
    void add( @Nonnull Comparable<?> key, @Nonnull String token )
    {
        keyType.cast( key );
        tokens.computeIfAbsent( token, t -> ConcurrentHashMap.newKeySet() ).add( key );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public <K> void collectMatches( Object token, SearchCondition condition, SearchResultHolder<K, ?> result,
                                    String tag, @Nullable String orgValue )
    {
        String search = token.toString().toLowerCase();
        if( search.length() > IndexSearchEngine.MAX_TOKEN_SIZE )
        {
            search = search.substring( 0, IndexSearchEngine.MAX_TOKEN_SIZE );
        }
        Set<Comparable<?>> keys = new HashSet<>();
        switch( condition.getOperator() )
        {
            case Equals:
                addAll( keys, tokens.get( search ) );
                break;
            case StartsWith:
                for( Map.Entry<String, Set<Comparable<?>>> entry : tokens.tailMap( search, true ).entrySet() )
                {
                    if( !entry.getKey().startsWith( search ) )
                    {
                        break;
                    }
                    keys.addAll( entry.getValue() );
                }
                break;
            case Contains:
                for( Map.Entry<String, Set<Comparable<?>>> entry : tokens.entrySet() )
                {
                    if( entry.getKey().contains( search ) )
                    {
                        keys.addAll( entry.getValue() );
                    }
                }
                break;
            case GT:
                addValues( keys, tokens.tailMap( search, false ) );
                break;
            case GE:
                addValues( keys, tokens.tailMap( search, true ) );
                break;
            case LT:
                addValues( keys, tokens.headMap( search, false ) );
                break;
            case LE:
                addValues( keys, tokens.headMap( search, true ) );
                break;
            case Unequals:
                addValues( keys, tokens );
                Set<Comparable<?>> equal = tokens.get( search );
                if( equal != null )
                {
                    keys.removeAll( equal );
                }
                break;
            default:
                // ranges and lists are resolved by the caller
                break;
        }
        for( Comparable<?> key : keys )
        {
            result.add( (K)key, orgValue != null, orgValue, null, condition );
        }
    }

    /**
     * Add the keys of all tokens of the map.
     *
     * @param keys the target
     * @param map the tokens
     */
    private static void addValues( Set<Comparable<?>> keys, NavigableMap<String, Set<Comparable<?>>> map )
    {
        for( Set<Comparable<?>> value : map.values() )
        {
            keys.addAll( value );
        }
    }

    /**
     * Add the keys if not null.
     *
     * @param keys the target
     * @param values the keys or null
     */
    private static void addAll( Set<Comparable<?>> keys, @Nullable Collection<Comparable<?>> values )
    {
        if( values != null )
        {
            keys.addAll( values );
        }
    }
}
