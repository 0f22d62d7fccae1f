package com.inet.pdfc.plugin.persistence;

import com.inet.pdfc.PDFCCorePlugin;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Specialisation of {@link SearchTag} whose display name is resolved from a message key.
 * Additionally this class provides {@link SearchTokenizer}s for ID and String data.
 */
class LocalizedSearchTag extends SearchTag {

    private static final SearchTokenizer idTokenizer = new IdSearchTokenizer();
    private static final SearchTokenizer stringTokenizer = new NullSafeTextTokenizer();

    /**
     * Only ID and String columns get a tokenizer; every other data type passes null to SearchTag.
     */
    private static SearchTokenizer tokenizerFor(SearchDataType type) {
        return switch (type) {
            case ID -> idTokenizer;
            case String -> stringTokenizer;
            default -> null;
        };
    }

    /**
     * Creates a search tag with a tokenizer chosen by its data type.
     * 
     * @param name of the field
     * @param dataType the type of search data
     * @param indexed passed on to {@link SearchTag}
     * @param position to sort the tags
     * @param messageKey to resolve a human readable string to display
     * @param searchable passed on to {@link SearchTag}
     */
    public LocalizedSearchTag(@Nonnull String name, @Nonnull SearchDataType dataType, boolean indexed, int position, @Nonnull String messageKey, boolean searchable) {
        // The message key is resolved lazily through a supplier, so the display name follows the
        // current locale each time it is read.
        super(name, dataType, indexed, tokenizerFor(dataType), position, messageKey, searchable);
    }

    @Override
    public String getDisplayName() {
        return PDFCCorePlugin.MSG.getMsg(super.getDisplayName());
    }

    /**
     * Turns an ID value into tokens without splitting it into words.
     */
    private static class IdSearchTokenizer implements SearchTokenizer {

        @Override
        public Set<String> tokens(Object value, int searchType) {
            // A collection yields one token per element regardless of the search type; a null
            // element fails in toString.
            if (value instanceof Collection) {
                // each element of a collection becomes a token of its own
                Set<String> set = new HashSet<>();
                for (Object val : (Collection<?>)value) {
                    set.add(val.toString());
                }
                return set;
            }
            switch (searchType) {
                case 3:
                    // Search type 3 keeps a null value as a single null token.
                    return Collections.singleton(value == null ? null : value.toString());
                case 1:
                    // Search type 1 expects a String value; any other non-collection type fails
                    // the cast.
                    return Collections.singleton((String)value);
                default:
                    return Collections.emptySet();
            }
        }
    }

    /**
     * This provides a tokenizer that can handle "null" values.
     * It will return a set holding the single token {@code null} for a {@code null} value.
     * Otherwise {@link TextSearchTokenizer} is used to tokenize the values.
     */
    private static class NullSafeTextTokenizer extends TextSearchTokenizer {

        @Override
        public Set<String> tokens(Object value, int searchType) {
            // A HashSet is used because it accepts a null element.
            if(value == null) {
                Set<String> set = new HashSet<>();
                set.add(null);
                return set;
            }
            return super.tokens(value, searchType);
        }

    }
}
