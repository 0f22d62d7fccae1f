package com.inet.search.command;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.Scope;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SuggestedTag;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builder for a search command. The search string can consist of:
 * <li>tag:&lt;operator&gt;&lt;value&gt;
 * <li>filterName:&lt;filter constraints&gt;
 * <li>text to search
 */
@InternalApi
public class TextSearchCommandBuilder {

    private final String searchPhrase;

    private final IndexSearchEngine<?> searchEngine;

    private List<TokenMatcher> tokenMatchers;

    private boolean genericLocale;

    private OrSearchExpression orExpression;

    /**
     * Constructor.
     *
     * @param searchEngine to build search for.
     * @param searchPhrase to parse
     */
    public TextSearchCommandBuilder( IndexSearchEngine<?> searchEngine, String searchPhrase )
    {
        // A null phrase becomes empty, so build() always has a string to lowercase and parse.
        this.searchPhrase = searchPhrase == null ? "" : searchPhrase;
        this.searchEngine = searchEngine;
    }

    /**
     * Add a token matcher for filter commands.
     *
     * @param tokenMatcher the token matcher
     */
    public void addTokenMatcher( @Nonnull TokenMatcher tokenMatcher )
    {
        if( tokenMatchers == null )
        {
            tokenMatchers = new ArrayList<>();
        }
        tokenMatchers.add( tokenMatcher );
    }

    /**
     * Build the search command. The {@link IndexSearchEngine} is giving only a context for the correct parsing. It is
     * not needed for processing in other components with the expectation to find only tags from the giving
     * {@link IndexSearchEngine}.
     *
     * @return SearchCommand prepared search.
     */
    @Nonnull
    public SearchCommand build()
    {
        AndSearchExpression searchExpressions = new AndSearchExpression();
        Map<String, Integer> tagPriorities = new HashMap<>();
        SearchCommand searchCommand = new SearchCommand( searchExpressions, tagPriorities );
        // The whole phrase is lowercased before parsing, which is why suggestion keys and the "or"
        // keywords below are all lowercase.
        parseQuery( searchPhrase.toLowerCase(), searchCommand );
        if( orExpression != null )
        {
            // An OR group that only ever got one member is unwrapped, so the command holds the
            // plain expression instead of a one-element OR.
            if( orExpression.size() == 1 )
            {
                searchExpressions.remove( searchExpressions.size() - 1 );
                searchExpressions.add( orExpression.get( 0 ) );
            }
            // Cleared so a dangling OR does not redirect expressions added later through
            // addExpression.
            orExpression = null;
        }

        // add the priority of each tag to the command
        for( SearchTag searchTag : searchEngine.getTags() )
        {
            tagPriorities.put( searchTag.getTag(), searchTag.getPriority() );
        }

        return searchCommand;
    }

    /**
     *
     * Build a search command with the given locale.
     *
     * @param locale the locale to build for
     * @return the {@link SearchCommand} for the locale.
     */
    public SearchCommand build( Locale locale )
    {
        // The locale scope is closed when build returns or throws, so the thread locale used by
        // number parsing is restored.
        try (Scope scope = ClientLocale.scope( locale ))
        {
            return build();
        }
    }

    /**
     * Build the search command in generic locale. The {@link IndexSearchEngine} is giving only a context for the
     * correct parsing. It is not needed for processing in other components with the expectation to find only tags
     * from the giving {@link IndexSearchEngine}.
     *
     * @return {@link SearchCommand} prepared search.
     */
    public SearchCommand buildWithGenericLocale()
    {
        // The flag stays set on this builder, so later build() calls on the same instance also use
        // tag names instead of display names.
        genericLocale = true;
        return build();
    }

    /**
     * Parse a query phrase and build the search command in the given search engine. The search engine is giving only a
     * context for the correct parsing.
     *
     * @param query query to build
     * @param searchCommand {@link SearchCommand} to apply the tokens
     */
    private void parseQuery( String query, SearchCommand searchCommand )
    {
        // check for a tag in the query
        SearchPhraseTokenizer tokenizer = new SearchPhraseTokenizer( query );

        // Built lazily on the first tag token and then reused for every later tag token of this
        // phrase.
        Map<String, SuggestedTag> suggestions = null;
        SuggestedTag tagInfo = null;
phrase:
        while( true )
        {
            // token types: 0 = end, 1 = tag, 2 = text, 3 = quoted phrase
            int t = tokenizer.nextToken();
            switch( t )
            {
                case 0:
                {
                    // A tag at the very end of the phrase with no value still adds a condition for
                    // that tag with an empty StartsWith term.
                    if( tagInfo != null )
                    {
                        applyToken( tagInfo, "", searchCommand, false );
                    }
                }
                    return;
                case 2:
                case 3:
                    // Only type 3 tokens are treated as a quoted phrase; a pending tag is consumed
                    // by this value and cleared.
                    applyToken( tagInfo, tokenizer.getValue(), searchCommand, t == 3 );
                    tagInfo = null;
                    break;
                case 1:
                    suggestions = getSuggestions( suggestions );
                    String tokenName = tokenizer.getValue();
                    for( Entry<String, SuggestedTag> entry : suggestions.entrySet() )
                    {
                        String suggestion = entry.getKey();
                        // A tag token may carry free text in front of the tag name, so the name is
                        // matched as a suffix of the token.
                        if( !tokenName.endsWith( suggestion ) )
                        {
                            continue;
                        }

                        // apply the rest
                        int pos = tokenName.length() - suggestion.length();
                        if( pos > 0 )
                        {
                            // The text before the matched name must end with a space; for example
                            // "xfoo" does not match the tag "foo", but "x foo" does.
                            if( tokenName.charAt( pos - 1 ) != ' ' )
                            {
                                // only on boundaries
                                continue;
                            }
                            String rest = tokenName.substring( 0, pos );
                            // The leading text is applied to the previously pending tag, or as
                            // plain text when no tag is pending.
                            applyToken( tagInfo, rest, searchCommand, false );
                            tagInfo = null;
                        }

                        // select new tag
                        if( tagInfo != null )
                        {
                            // no value for previous tag
                            applyToken( tagInfo, "", searchCommand, false );
                            tagInfo = null;
                        }
                        tagInfo = entry.getValue();
                        // The new tag stays pending until a following value, another tag or the
                        // end of the phrase consumes it.
                        continue phrase;
                    }

                    // no tag found, apply the whole token
                    applyToken( tagInfo, tokenName, searchCommand, false );
                    tagInfo = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Apply a token to the search command.
     *
     * @param tagInfo optional tag info
     * @param value the value for search
     * @param command the command too add the value to
     * @param phrase true to expect the value as phrase
     */
    private void applyToken( @Nullable SuggestedTag tagInfo, @Nonnull String value, SearchCommand command,
                             boolean phrase )
    {
        if( tagInfo == null )
        {
            addTagCondition( null, value, command, phrase );
            return;
        }
        // Plain search tags get conditions; every other suggestion is treated as a TokenMatcher
        // and cast without a check.
        if( tagInfo instanceof SearchTag )
        {
            // An empty value is added as a StartsWith condition with an empty key on the tag.
            if( value.isEmpty() )
            {
                // tag without value
                addCondition( command, ((SearchTag)tagInfo).getTag(), value, SearchTermOperator.StartsWith );
            }
            else
            {
                addTagCondition( (SearchTag)tagInfo, value, command, phrase );
            }
        }
        else
        {
            String[] optionalSearchText;
            if( phrase )
            {
                optionalSearchText = null;
            }
            else
            {
                // For unquoted values only the first word belongs to the matcher; for example
                // "open more text" gives "open" to the matcher and "more text" as free text.
                optionalSearchText = value.split( "\\s", 2 );
                value = optionalSearchText[0];
            }

            switch(  ((TokenMatcher)tagInfo).getType() )
            {
                case Condition:
                    ConditionTokenMatcher tokenMatcher = (ConditionTokenMatcher)tagInfo;
                    addExpression( command, tokenMatcher.createSearchExpression( value, phrase ) );
                    break;
                case Filter:
                    FilterTokenMatcher filterMatcher = (FilterTokenMatcher)tagInfo;
                    Predicate<Long> filter = filterMatcher.createSearchFilter( value );
                    if( filter != null )
                    {
                        command.addFilter( filter );
                    }
                    else
                    {
                        // cancel this filter tags and handle the rest as if filter tag was not there
                        addTagCondition( null, tagInfo.getDisplayName().toLowerCase(), command, false );
                        addTagCondition( null, value, command, false );
                    }
                    break;
                default:
                    break;
            }

            // now handle the second part of value
            if( optionalSearchText != null && optionalSearchText.length >= 2 )
            {
                // the remaining text is handled without tag
                addTagCondition( null, optionalSearchText[1], command, phrase );
            }
        }
    }

    /**
     * Get a map of all suggested tags with the display name as search key. It is using a cache to avoid re-calculation
     * for each search token.
     *
     * @param suggestions given cache
     * @return a map of all suggested tags
     */
    @Nonnull
    private Map<String, SuggestedTag> getSuggestions( Map<String, SuggestedTag> suggestions )
    {
        if( suggestions == null )
        {
            // LinkedHashMap keeps insertion order, so suggestions are tried in order: engine tags,
            // then engine token matchers, then matchers added here. A later entry with the same
            // key replaces the earlier value but keeps its position.
            suggestions = new LinkedHashMap<>();
            addSuggestions( searchEngine.getTags(), suggestions );
            addSuggestions( searchEngine.getTokenMatcher(), suggestions );
            addSuggestions( tokenMatchers, suggestions );
        }
        return suggestions;
    }

    /**
     * Add a collection of suggested tags to the given map.
     *
     * @param tags to add
     * @param suggestions to add the tag information on keys
     */
    private void addSuggestions( @Nullable Collection<? extends SuggestedTag> tags,
                                 @Nonnull Map<String, SuggestedTag> suggestions )
    {
        if( tags != null )
        {
            for( SuggestedTag tag : tags )
            {
                // In generic locale the technical tag name is the key instead of the localized
                // display name.
                String displayName = (genericLocale ? tag.getTag() : tag.getDisplayName()).trim().toLowerCase();
                suggestions.put( displayName, tag );
                // add also the normalized display name
                String displayName2 = normalizedTagDisplayName( displayName );
                // Both the spaced and the dashed form are keys, so "due date" and "due-date" find
                // the same tag.
                suggestions.put( displayName2, tag );
            }
        }
    }

    /**
     * Add a tag condition to the command.
     *
     * @param tag the optional tag
     * @param term text of the term to search in tag.
     * @param searchCommand given command
     * @param phrase if true then the term is interpreted as phrase
     */
    private void addTagCondition( @Nullable SearchTag tag, String term, SearchCommand searchCommand,
                                  boolean phrase )
    {
        String tagName;
        SearchTokenizer tokenizer;
        SearchDataType dataType;
        if( tag != null )
        {
            tagName = tag.getTag();
            tokenizer = tag.getTokenizer();
            if( tokenizer == null )
            {
                tokenizer = TextSearchTokenizerWithoutNormalize.DEFAULT;
            }
            dataType = tag.getDataType();
        }
        else
        {
            tagName = null;
            tokenizer = TextSearchTokenizerWithoutNormalize.DEFAULT;
            dataType = SearchDataType.String;
        }

        // Operator prefixes are checked after trimming, and two-character prefixes before
        // one-character ones, so ">=" is not read as ">" with a value of "=5".
        term = term.trim();

        SearchTermOperator operator;
        if( term.startsWith( "*" ) )
        {
            operator = SearchTermOperator.Contains;
            term = term.substring( 1 );
        }
        else if( term.startsWith( ">=" ) )
        {
            operator = SearchTermOperator.GE;
            term = term.substring( 2 );
        }
        else if( term.startsWith( "<=" ) )
        {
            operator = SearchTermOperator.LE;
            term = term.substring( 2 );
        }
        else if( term.startsWith( "<>" ) )
        {
            operator = SearchTermOperator.Unequals;
            term = term.substring( 2 );
        }
        else if( term.startsWith( "!=" ) )
        {
            operator = SearchTermOperator.Unequals;
            term = term.substring( 2 );
        }
        else if( term.startsWith( ">" ) )
        {
            operator = SearchTermOperator.GT;
            term = term.substring( 1 );
        }
        else if( term.startsWith( "<" ) )
        {
            operator = SearchTermOperator.LT;
            term = term.substring( 1 );
        }
        else if( phrase )
        {
            operator = SearchTermOperator.Equals;
        }
        else
        {
            operator = SearchTermOperator.StartsWith;
        }

        String[] values = term.split( "\\s" );
        // Only string tags can become phrase searches; other types fall through to per-word
        // handling.
        if( phrase && values.length > 0 && dataType == SearchDataType.String )
        {
            // First check if this is a phrase query or just match with spaces
            Set<String> tokens = new HashSet<>();
            for( String value : values )
            {
                tokens.addAll( tokenizer.tokens( value, 1 ) );
            }
            if( tokens.size() > 0 )
            {
                // A quoted term made only of spaces after normalizing does not become a phrase
                // expression.
                if( !PhraseSearchExpression.normalize( term ).trim().isEmpty() )
                {
                    addExpression( searchCommand, new PhraseSearchExpression( tagName, term, tokens ) );
                    return;
                }
                // else only spaces
            }
        }

        for( String value : values )
        {
            if( value.isEmpty() )
            {
                continue;
            }

            // check for "OR"
            switch( value )
            {
                case "or":
                case "||":
                case "|":
                    // "or" selection for same tag
                    if( !phrase && tagName == null )
                    {
                        AndSearchExpression andSearchExpression = searchCommand.getSearchExpression();
                        if( andSearchExpression.size() > 0 )
                        {
                            // The last AND member is taken out and wrapped in an OR, or an
                            // existing OR is reused, then put back so the next expression joins
                            // the group.
                            SearchExpression last = andSearchExpression.remove( andSearchExpression.size() - 1 );
                            if( last.getType() != SearchExpression.Type.Or )
                            {
                                orExpression = new OrSearchExpression();
                                orExpression.add( last );
                            }
                            else
                            {
                                orExpression = (OrSearchExpression)last;
                            }
                            andSearchExpression.add( orExpression );
                        }
                        continue;
                    }
                    // "or" as text handling
                    break;
            }

            condition:
            {
                switch( dataType )
                {
                    case Date:
                        // if phrase is set then the whole term is the date value
                        if( phrase )
                        {
                            // A quoted date is parsed as one value and ends handling of the whole
                            // term.
                            addExpression( searchCommand, DateSearchExpressionFactory.create( tagName, operator, term, genericLocale ) );
                            return;
                        }
                        addExpression( searchCommand, DateSearchExpressionFactory.create( tagName, operator, value, genericLocale ) );
                        break condition;
                    case Integer:
                        try
                        {
                            addCondition( searchCommand, tagName, Integer.valueOf( value ), operator );
                            break condition;
                        }
                        catch( NumberFormatException e )
                        {
                            // bad number, do not convert
                        }
                        // A value that is not an Integer falls out of the switch and is searched
                        // as text tokens below; the same holds for Long and Double.
                        break;
                    case Long:
                        try
                        {
                            addCondition( searchCommand, tagName, Long.valueOf( value ), operator );
                            break condition;
                        }
                        catch( NumberFormatException e )
                        {
                            // bad number, do not convert
                        }
                        break;
                    case Double:
                        try
                        {
                            // Doubles are parsed with the thread locale, so the decimal separator
                            // follows the scope set in build(Locale). The whole term is parsed,
                            // not the single word.
                            NumberFormat instance = NumberFormat.getInstance( ClientLocale.getThreadLocale() );
                            Number dbl = instance.parse( term );
                            // convert other number types to Double
                            Number number = dbl.getClass() == Double.class ? dbl : dbl.doubleValue();
                            addCondition( searchCommand, tagName, number, operator );
                            break condition;
                        }
                        catch( ParseException e )
                        {
                            // bad number, do not convert
                        }
                        break;
                    case StringMap:
                    case IntegerMap:
                        if( genericLocale )
                        {
                            // Only reached for a tag with map data, since untagged terms are
                            // always String. The term is looked up as a key and replaced by the
                            // mapped value.
                            Map<?, ?> map = tag.getMapData();
                            // look up the term as key of the map data
                            Object key = term;
                            if( dataType == SearchDataType.IntegerMap )
                            {
                                try
                                {
                                    key = Integer.valueOf( term );
                                }
                                catch( NumberFormatException e )
                                {
                                    // ignore
                                }
                            }
                            Object genericKey = map.get( key );
                            if( genericKey != null )
                            {
                                term = genericKey.toString().toLowerCase();
                                // A mapped value is then treated as a phrase and added as one
                                // condition.
                                phrase = true;
                            }
                        }
                        if( phrase )
                        {
                            addCondition( searchCommand, tagName, term, operator );
                            return;
                        }
                        break;
                    default:
                        break;
                }

                // fallback: split the value into tokens without check for phrase search
                Set<String> tokenSet = tokenizer.tokens( value, 1 );
                for( String token : tokenSet )
                {
                    addCondition( searchCommand, tagName, token, operator );
                }

                // add the first token of the second token set as boosting condition if it is not already searched
                Set<String> hashTokens = tokenizer.tokens( value, 2 );
                if( hashTokens.size() > 0 )
                {
                    String hashTag = hashTokens.iterator().next();
                    if( !tokenSet.contains( hashTag ) )
                    {
                        searchCommand.addVisibleBoostingExpression(
                                new SearchCondition( tagName, SearchTermOperator.StartsWith, hashTag, true ) );
                    }
                }
            }
            // For an unquoted term only the first word belongs to the tag; the remaining words are
            // searched untagged.
            if( !phrase )
            {
                // for the next value everything is changed
                tagName = null;
                tokenizer = TextSearchTokenizerWithoutNormalize.DEFAULT;
                dataType = SearchDataType.String;
            }
        }
    }

    private void addCondition( SearchCommand searchCommand, String tagName, @Nonnull Object key,
                               @Nonnull SearchTermOperator operator )
    {
        addExpression( searchCommand, new SearchCondition( tagName, operator, key, true ) );
    }

    private void addExpression( SearchCommand command, SearchExpression expression )
    {
        List<SearchExpression> expressions;
        // An open OR takes exactly one following expression and is then closed, so "a or b c"
        // groups only a and b.
        if( orExpression != null )
        {
            // use last or search
            expressions = orExpression;
            // reset next
            orExpression = null;
        }
        else
        {
            expressions = command.getSearchExpression();
        }
        // Duplicate expressions are added only once, as decided by the equals of the expression.
        if( !expressions.contains( expression ) )
        {
            expressions.add( expression );
        }
    }

    /**
     * Replace the spaces in a tag display name with dashes.
     *
     * @param tagNameTerm not modified tag name
     * @return the tag name with dashes instead of spaces
     */
    @Nonnull
    public static String normalizedTagDisplayName( @Nonnull String tagNameTerm )
    {
        return tagNameTerm.replace( ' ', '-' );
    }

}
