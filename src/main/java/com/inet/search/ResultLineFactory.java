package com.inet.search;

import com.inet.annotations.InternalApi;
import com.inet.search.index.SearchTagProvider;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Implementations turn the field values of an entry into the two text lines shown for a search
 * result.
 */
@InternalApi
/**
 * It is intended to parse fields and field values to create two strings representing the results and pass
 * them to the client.
 */
public interface ResultLineFactory
{

    /**
     *
     * @param fields the field values
     * @param displayname the name to display
     * @param includedFields all the fields which are included in diplayname
     * @return {@link String}
     */
    String createFirstResultLine( Map<String, List<String>> fields, String displayname, List<String> includedFields );

    /**
     * Create second line for {@link SearchResultEntry}
     * 
     * @param values the values
     * @param cache cache cache
     * @param fieldKey the field key
     * @param provider {@link SearchTagProvider} provider
     * @return {@link String}
     */
    String createSecondResultLine( Map<String, List<String>> values, Map<String, Object> cache, String fieldKey,
                                   @Nullable SearchTagProvider provider );
}
