package com.inet.field;

import com.inet.lib.util.StringFunctions;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Utility to help while reading field values.
 */
public class FieldUtils
{

    /**
     * Read the Type of an ValueType to an given ValueField via reflections.
     * @param <V> return class
     * @param clazz class of instance that support {@link ValueField}
     * @return the ValueType with cast.
     */
    public static <V> Class<V> getValueTypeViaReflection( Class clazz )
    {
        // Only the first type argument of the nearest parameterized superclass is considered.
        Type type = getGenericTypeViaReflection( clazz );
        if( type instanceof ParameterizedType )
        {
            // A generic argument such as List<String> is reduced to its raw class List, since a
            // Class cannot carry type arguments.
            type = ((ParameterizedType)type).getRawType();
        }
        if( type instanceof Class )
        {
            return (Class<V>)type;
        }
        // Reached for a type variable or wildcard argument, which has no single class.
        throw new IllegalArgumentException( "Wrong generic type declaration" );
    }

    /**
     * Read the Type of an ValueType to an ValueField via reflections.
     * @param clazz class of instance that support {@link ValueField}
     * @return the ValueType
     */
    public static Type getGenericTypeViaReflection( Class clazz )
    {
        Type type;
        // Walks up past non-generic subclasses until a superclass is declared with type arguments,
        // so a subclass of a concrete ValueField subclass still resolves its value type.
        while( clazz.getGenericSuperclass() != null && !(clazz.getGenericSuperclass() instanceof ParameterizedType) )
        {
            clazz = clazz.getSuperclass();
        }

        type = clazz.getGenericSuperclass();
        if( type instanceof ParameterizedType )
        {
            Type[] params = ((ParameterizedType)type).getActualTypeArguments();
            if( params != null && params.length > 0 )
            {
                return params[0];
            }
        }
        // Thrown when the chain reaches Object without any parameterized superclass.
        throw new IllegalArgumentException( "Wrong generic type declaration" );
    }

    /**
     * Get a list off {@link SelectOption} for a value field that display them as {@code SelectOption}.
     * @param query a search query from the {@code SelectValueField}
     * @param offset the offset to return a smaller list
     * @param maxResults the maximum length for the returned lists
     * @param source a map off all value and Labels
     * @return the result
     */
    public static SelectOptionResult getOptions( String query, int offset, int maxResults, Map<? extends Object, String> source )
    {
        // The default order is by label, ignoring case; a null label would fail inside the
        // comparator.
        return getOptions( query, offset, maxResults, source, ( o1, o2 ) -> {
            return String.CASE_INSENSITIVE_ORDER.compare( o1.getLabel(), o2.getLabel() );
        } );
    }

    /**
     * Get a list off {@link SelectOption} for a value field that display them as {@code SelectOption}.
     * @param query a search query from the {@code SelectValueField}
     * @param offset the offset to return a smaller list
     * @param maxResults the maximum length for the returned lists
     * @param source a map off all value and Labels
     * @param comperator the Comperator to sort the data
     * @return the result
     */
    public static SelectOptionResult getOptions( String query, int offset, int maxResults, Map<? extends Object, String> source,
                                                 Comparator<SelectOption> comperator )
    {
        List<SelectOption> res = new ArrayList<>();
        // An empty query means no filtering, so every entry is returned.
        String q = StringFunctions.isEmpty( query ) ? null : query.toLowerCase();
        for( Map.Entry<? extends Object, String> e : source.entrySet() )
        {
            // Matching is a case-insensitive substring test on the label; entries with a null
            // label only appear when there is no query.
            if( StringFunctions.isEmpty( q ) || (e.getValue() != null && e.getValue().toLowerCase().contains( q )) )
            {
                res.add( new SelectOption( e.getKey().toString(), e.getValue() ) );
            }
        }
        // Sorting happens before paging so that offsets stay stable across requests for the same
        // query.
        res.sort( comperator );

        // The total counts all matches, not just the returned page, so the client can page
        // further.
        int total = res.size();
        if( offset >= total )
        {
            res.clear();
        }
        else
        {
            // The page is a view on the sorted list, e.g. 25 matches, offset 20, maxResults 10
            // gives indices 20 to 24.
            res = res.subList( offset, Math.min( res.size(), offset + maxResults ) );
        }

        return new SelectOptionResult( total, res );
    }
}
