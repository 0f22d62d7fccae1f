package com.inet.usersandgroups.groups.search;

import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * The search tag for the member field of a group.
 *
 *
 */
public class SearchTagMemberId extends SearchTag
{

    /**
     * The key of the tag.
     */
    public static final String KEY = "memberid";

    /**
     * Create the tag. The 'memberid' search tag searches for user ids.
     */
    @SuppressWarnings( "unchecked" )
    public SearchTagMemberId()
    {
        super( KEY, createTokenizer(), 100, "memberid", false );
    }

    /**
     * Create the tokenizer for the search tags for the members
     *
     * @return the created tokenizer
     */
    private static SearchTokenizer createTokenizer()
    {
        return ( s, dt ) -> {
            // The tag value has to be a Set; any other value type throws ClassCastException, and
            // every element is indexed by its toString.
            Set<?> guidSet = (Set<?>) s;
            return guidSet.stream()//
                          .map( Object::toString )//
                          .collect( Collectors.toSet() );
        };
    }
}
