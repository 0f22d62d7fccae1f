package com.inet.search.tokenizers;

import com.inet.annotations.InternalApi;
import com.inet.search.utils.UmlautsUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default tokenizer for non indexed text data.
 */
@InternalApi
public class TextSearchTokenizer implements SearchTokenizer
{
    /**
     * Tokens are split on whitespace and on the non-breaking space.
     */
    private static final Pattern whitespacePattern = Pattern.compile( "[\\s\u00A0]" );

    /**
     * The default tokenizer
     */
    @Nonnull
    public static final TextSearchTokenizer DEFAULT = new TextSearchTokenizer();

    /**
     * Create tokenizer from text
     */
    protected TextSearchTokenizer()
    {
    }

    /**
     * Create a set of token from the given text.
     *
     * @param value the text for the token creation
     * @param type the tokenizer type
     * @return the token, never null
     */
    @Override
    public Set<String> tokens( @Nullable Object value, int type )
    {
        if( value == null )
        {
            return Collections.emptySet();
        }
        HashSet<String> result = new HashSet<>();
        addTo( result, value.toString(), type );
        return normalize( result );
    }

    /**
     * Add all tokens from the given text to the result set.
     *
     * @param result the target where the tokens should be added
     * @param value the value to split into token
     * @param type the tokenizer type
     */
    protected void addTo( @Nonnull HashSet<String> result, @Nonnull String value, int type )
    {
        // A hyphen anywhere in the value triggers a second pass for indexing with all hyphens
        // removed, so "e-mail" also gives "email".
        boolean useSpecialDelimitersForSearch = false;
        for( String text : whitespacePattern.split( value ) )
        {
            int length = text.length();
            if( ( type & SearchTokenizer.SEARCH ) > 0 )
            {
                int begin = 0;
                for( int i = 0; i < length; i++ )
                {
                    char chr = text.charAt( i );
                    if( isDelimiter( chr ) )
                    {
                        if( i > begin )
                        {
                            result.add( text.substring( begin, i ) );
                        }
                        begin = i + 1;
                        if( chr == '-' )
                        {
                            useSpecialDelimitersForSearch = true;
                        }
                    }
                }
                if( begin < length )
                {
                    result.add( text.substring( begin, length ) );
                }
            }
            if( ( type & SearchTokenizer.BOOSTING ) > 0 )
            {
                // The boosting token is the whole word with its leading and trailing delimiters
                // trimmed; it can be empty, and normalize removes empty tokens.
                while( length > 0 && isDelimiter( text.charAt( length - 1 ) ) )
                {
                    length--;
                }
                int begin = 0;
                while( begin < length && isDelimiter( text.charAt( begin ) ) )
                {
                    begin++;
                }
                result.add( text.substring( begin, length ) );
            }
        }
        if( useSpecialDelimitersForSearch )
        {
            // The extra hyphen-free pass is done only for the full INDEXING type. Because the
            // hyphens are removed, that pass cannot trigger it again.
            if( type == SearchTokenizer.INDEXING )
            {
                addTo( result, value.replace( "-", "" ), type );
            }
        }
    }

    protected boolean isDelimiter( char chr )
    {
        return " \u00A0 .!?_<>\u00A7$%&,:#'\u00B4`^|+*~\"/\\()[]={};@-".indexOf( chr ) >= 0;
    }

    @Nonnull
    protected Set<String> normalize( @Nonnull Set<String> result )
    {
        // An empty set is returned as it is. Otherwise a new set holds each trimmed token plus its
        // ASCII-flattened and umlaut-replaced forms.
        if( result.isEmpty() )
        {
            return result;
        }
        Iterator<String> iterator = result.iterator();
        result = new HashSet<String>();
        while( iterator.hasNext() )
        {
            String value = iterator.next().trim();
            if( value.isEmpty() )
            {
                continue;
            }
            result.add( value );
            result.add( UmlautsUtils.flattenToAscii( value ) );
            result.add( UmlautsUtils.replaceUmlauts( value ) );
        }
        return result;
    }
}
