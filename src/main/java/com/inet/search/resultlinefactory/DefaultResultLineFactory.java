/*
 * Builds the HTML snippets shown for a search result: a first line from the display name and an
 * optional second line from one field's value, with the matched search terms wrapped in
 * highlighting markup. Each line is first shortened to maxNumberOfCharactersInResultLine through
 * ShortenLineUtils. findHighlightRanges then finds where the matched terms start words in a
 * lower-cased, umlaut-replaced, ASCII-flattened copy of the text and merges overlapping hits.
 * highlightRanges inserts the tags and escapes angle brackets. For a matched second line, ranges
 * found in the full value are moved into the window that the shortener cut out. The only mutable
 * state is the character limit, which every line builder reads.
 */
package com.inet.search.resultlinefactory;

import com.inet.lib.util.StringFunctions;
import com.inet.search.ResultLineFactory;
import com.inet.search.index.SearchTagProvider;
import com.inet.search.utils.ShortenLineUtils;
import com.inet.search.utils.ShortenedLineHolder;
import com.inet.search.utils.UmlautsUtils;
import com.inet.shared.search.HtmlBackgroundHighlightingTags;
import com.inet.shared.search.HtmlHighlightingTags;
import com.inet.shared.search.IntRangeRightValueComparator;
import com.inet.shared.search.PositiveIntRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default implementation of the {@link ResultLineFactory}.
 */
public class DefaultResultLineFactory implements ResultLineFactory
{

    private static final String INVALID_NUMBER_OF_MAX_CHARACTERS_IN_RESULT_LINE_MSG =
            "Max number of characters in result line has to be greater than 0.";

    /**
     * Applies until setMaxNumberOfCharactersInResultLine is called; the shortening calls read the
     * field, not this constant.
     */
    private static final int DEFAULT_MAX_NUMBER_OF_CHARACTERS_IN_RESULT_LINE = 200;

    /**
     * Supplies the opening and closing markup that highlightRanges puts around each range; one
     * instance serves all calls.
     */
    private final HtmlHighlightingTags highlightingTags = new HtmlBackgroundHighlightingTags();

    private int maxNumberOfCharactersInResultLine = DEFAULT_MAX_NUMBER_OF_CHARACTERS_IN_RESULT_LINE;

    /**
     * {@inheritDoc}
     */
    @Override
    public String createFirstResultLine( Map<String, List<String>> matchedElements, String displayName,
                                         List<String> fieldsIncludeInDisplayName )
    {
        // Shortening comes before the range search, so the range positions index into exactly the
        // string that highlightRanges receives.
        displayName = ShortenLineUtils.shortenIfNecessary( displayName, true,
                                                           maxNumberOfCharactersInResultLine );
        return highlightRanges( displayName, findHighlightRanges( displayName,
                                                                  collectMatchedElements( fieldsIncludeInDisplayName,
                                                                                          matchedElements ) ) );
    }

    /**
     * Gathers the matched values of the tags listed in searchTags, in tag order, keeping each
     * value once even when several tags matched it. Tags absent from matchedElements are skipped.
     * A null tag list gives an empty list, so the display name comes back without highlights.
     */
    private List<String> collectMatchedElements( List<String> searchTags, Map<String, List<String>> matchedElements )
    {
        List<String> result = new ArrayList<>();
        if( searchTags == null )
            return result;
        List<String> matched = new ArrayList<>( matchedElements.keySet() );
        for( Object key : searchTags )
        {
            if( matched.contains( key ) )
            {
                for( String value : matchedElements.get( key ) )
                {
                    if( !result.contains( value ) )
                    {
                        result.add( value );
                    }
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createSecondResultLine( Map<String, List<String>> matchedElements, Map<String, Object> cacheEntry,
                                          String fieldKeyForSecondResultLine, @Nullable SearchTagProvider searchTagProvider )
    {
        // With no configured field there is no second line, and callers get null rather than an
        // empty string.
        if( fieldKeyForSecondResultLine == null )
        {
            return null;
        }

        // A field that produced matches is highlighted; any other field is shown as its escaped
        // plain value.
        if( matchedElements.containsKey( fieldKeyForSecondResultLine ) )
        {
            return buildMatchedSecondLine( matchedElements, cacheEntry, fieldKeyForSecondResultLine, searchTagProvider );
        }

        return formatSecondLineValue( cacheEntry, fieldKeyForSecondResultLine, searchTagProvider );
    }

    private String buildMatchedSecondLine( Map<String, List<String>> matchedElements, Map<String, Object> cache,
                                           String searchTag, @Nullable SearchTagProvider searchTagProvider )
    {
        String displayValue2 = getDisplayValue2( cache, searchTag, searchTagProvider );
        List<String> list = matchedElements.get( searchTag );
        ShortenedLineHolder shortenedLineHolder =
                ShortenLineUtils.shortenResultLine( displayValue2, list, maxNumberOfCharactersInResultLine );
        // Non-null when the shortener cut a window out of the value; the window is given in
        // positions of the unshortened value.
        PositiveIntRange indexes = shortenedLineHolder.getOccurrenceIndexes();

        // Ranges are searched in the full value, not in the shortened line, so they must be mapped
        // into the window before use.
        List<PositiveIntRange> ranges = findHighlightRanges( displayValue2, list );
        final String result;
        if( indexes != null )
        {
            result = highlightRanges( shortenedLineHolder.getLine(), adjustRangesToWindow( ranges, indexes ) );
        }
        else
        {
            // Without a window, the ranges are applied directly to the full value.
            result = highlightRanges( displayValue2, ranges );
        }
        return prefixWithFieldName( searchTag, result, searchTagProvider );
    }

    @Nonnull
    private static String getDisplayValue2( Map<String, Object> cache, String searchTag,
                                            @Nullable SearchTagProvider searchTagProvider )
    {
        // With a provider, the tag formats the raw value itself, including null; without one, null
        // becomes an empty string and anything else becomes its toString.
        Object value = cache.get( searchTag );
        if( searchTagProvider != null )
        {
            return searchTagProvider.getTag( searchTag ).getDisplayValue( value );
        }
        else
        {
            if( value == null )
            {
                return "";
            }
            else
            {
                return value.toString();
            }
        }
    }

    /**
     * Clips each range to the window and moves it to positions in the shortened line. A range that
     * starts at or before the window start but reaches into it is cut to start there, a range
     * starting inside the window is kept, and any other range is dropped. Right ends past the
     * window are cut to its end. When the window starts after 0, one more position is added. With
     * window [10,60): [12,17) becomes [3,8), [5,14) becomes [1,5), [58,70) becomes [49,51), and
     * [60,65) is dropped.
     */
    private List<PositiveIntRange> adjustRangesToWindow( List<PositiveIntRange> ranges, PositiveIntRange window )
    {
        List<PositiveIntRange> result = new ArrayList<>();
        int windowStart = window.getLeft();
        int windowEnd = window.getRight();

        for( PositiveIntRange range : ranges )
        {
            int left = range.getLeft();
            int right = range.getRight();
            boolean ellipsisUsed = windowStart > 0;
            int adjustedLeft = 0;
            int adjustedRight = 0;
            if( left <= windowStart && right > windowStart )
            {
                adjustedLeft = windowStart;
            }
            else if( left > windowStart && left < windowEnd )
            {
                adjustedLeft = left;
            }
            else
            {
                continue;
            }

            if( right <= windowEnd )
            {
                adjustedRight = right;
            }
            else if( right > windowEnd )
            {
                adjustedRight = windowEnd;
            }

            if( ellipsisUsed )
            {
                adjustedLeft = adjustedLeft - windowStart + 1;
                adjustedRight = adjustedRight - windowStart + 1;
            }
            else
            {
                adjustedLeft = adjustedLeft - windowStart;
                adjustedRight = adjustedRight - windowStart;
            }
            result.add( new PositiveIntRange( adjustedLeft, adjustedRight ) );
        }
        return result;
    }

    private String formatSecondLineValue( Map<String, Object> cache, String searchTag,
                                          @Nullable SearchTagProvider searchTagProvider )
    {
        String shorten =
                ShortenLineUtils.shortenIfNecessary( getDisplayValue2( cache, searchTag, searchTagProvider ), false,
                                                     maxNumberOfCharactersInResultLine );
        // Angle brackets become entities so the field value cannot add markup to the line.
        shorten = shorten.replaceAll( "<", "&lt;" ).replaceAll( ">", "&gt;" );
        return prefixWithFieldName( searchTag, shorten, searchTagProvider );
    }

    /**
     * With a provider, the tag's display name is HTML-encoded and set in bold before the value, as
     * in "<b>Name</b>: value"; without one, the value is returned unchanged.
     */
    private String prefixWithFieldName( String searchTag, String value, @Nullable SearchTagProvider searchTagProvider )
    {
        StringBuilder builder = new StringBuilder();
        if( searchTagProvider != null )
        {
            builder.append( "<b>" ).append( StringFunctions.encodeHTML( searchTagProvider.getTag( searchTag ).getDisplayName(),
                                                                        false ) ).append( "</b>" ).append( ": " );
        }
        builder.append( value );
        return builder.toString();
    }

    private String highlightRanges( String highlightedLine, List<PositiveIntRange> ranges )
    {
        String line = ShortenLineUtils.replaceWithPlaceMakers( highlightedLine.replace( '<', '\u2329' )
                                                                              .replace( '>', '\u232A' ) );

        StringBuilder line2 = new StringBuilder( line );
        for( PositiveIntRange range : ranges )
        {
            // ranges whose begin or end points to a place maker are not highlighted
            if( line2.length() <= range.getLeft() || line2.charAt( range.getLeft() ) != '\u2017' )
            {
                if( line2.length() <= range.getRight() || line2.charAt( range.getRight() ) != '\u2017' )
                {
                    // The closing tag goes in first, so inserting the opening tag at the left end
                    // does not move the right end. Each insertion lengthens the builder, so a
                    // range processed later keeps correct positions only if it lies before the
                    // ranges already tagged.
                    line2.replace( range.getRight(), range.getRight(), highlightingTags.getClosingTag() );
                    line2.replace( range.getLeft(), range.getLeft(), highlightingTags.getOpeningTag() );
                }
            }
        }
        return line2.toString().replaceAll( "\u2026", "&hellip;" ).replaceAll( "\u2329", "&lt;" ).replaceAll( "\u232A",
                                                                                                              "&gt;" ).replaceAll( "\u2017",
                                                                                                                                   "" );
    }

    private List<PositiveIntRange> findHighlightRanges( String text, List<String> dataList )
    {
        // The keywords are searched in the text without umlauts and flattened to ASCII. The text with place makers
        // marks the positions where no highlight may start.
        String shorten = text.toLowerCase();
        // Both derived strings come from the same lower-cased text, because findMatchRanges reads
        // markUp at the indexes it finds in splitText.
        String markUp = ShortenLineUtils.replaceWithPlaceMakers( shorten );

        String textWithoutUmlauts = UmlautsUtils.replaceUmlauts( shorten );
        String splitText = UmlautsUtils.flattenToAscii( textWithoutUmlauts );

        List<PositiveIntRange> rangesOfFoundKeywords = findMatchRanges( splitText, markUp, dataList );
        // The merge below compares each range's right end with the left end of the range being
        // built, so it depends on the order set by IntRangeRightValueComparator.
        Collections.sort( rangesOfFoundKeywords, new IntRangeRightValueComparator() );

        List<PositiveIntRange> returnList = new ArrayList<>();
        PositiveIntRange current = null;
        for( PositiveIntRange range : rangesOfFoundKeywords )
        {

            if( current == null )
            {
                current = range;
                continue;
            }

            // Overlapping or touching ranges merge: with [12,20) as current and [10,15) next, 15
            // >= 12 gives [10,20). The merged range keeps the current right end.
            if( range.getRight() >= current.getLeft() )
            {
                current = new PositiveIntRange( Math.min( current.getLeft(), range.getLeft() ), current.getRight() );
            }
            else
            {
                returnList.add( current );
                current = range;
            }
        }

        // The range being built is still pending after the loop; an empty input skips this step
        // and yields an empty list.
        if( current != null )
        {
            returnList.add( current );
        }
        return returnList;
    }

    /**
     * Finds the occurrences of each term in the flattened text. A hit is rejected when markUp has
     * a place maker there or a letter or digit just before it, so only word starts count. In
     * "concat cat", "cat" is rejected at 3 and accepted at 7, giving [7,10). After an accepted hit
     * the search resumes at its end, so overlapping occurrences of one term are not reported.
     * Ranges from different terms may overlap; the caller merges them.
     */
    private List<PositiveIntRange> findMatchRanges( String splitText, String markUp, List<String> dataList )
    {
        List<PositiveIntRange> rangesOfFoundKeywords = new ArrayList<>();
        for( Object key : dataList )
        {
            int fromIndex = 0;
            String match = key.toString();
            String lowerCase = match.toLowerCase();

            int length = match.length();
            int indexFound = splitText.indexOf( lowerCase, fromIndex );

            while( indexFound != -1 )
            {
                // don't highlight occurrences in middle of a word or at a place holder
                if( markUp.charAt( indexFound ) == '\u2017' ||
                    ( indexFound > 0 && Character.isLetterOrDigit( markUp.charAt( indexFound - 1 ) ) ) )
                {
                    fromIndex += 1;
                }
                else
                {
                    fromIndex = indexFound + length;
                    rangesOfFoundKeywords.add( new PositiveIntRange( indexFound, fromIndex ) );
                }
                indexFound = splitText.indexOf( lowerCase, fromIndex );
            }
        }
        return rangesOfFoundKeywords;
    }

    /**
     * Sets the number of maximum characters in one result line.
     *
     * @param maxNumberOfCharactersInResultLine the maximum number of characters in a result line
     * @throws IllegalArgumentException if max number is less or equal to zero
     */
    public void setMaxNumberOfCharactersInResultLine( int maxNumberOfCharactersInResultLine )
            throws IllegalArgumentException
    {
        // Together with the default of 200, this check keeps the limit passed to the shortening
        // helpers positive.
        if( maxNumberOfCharactersInResultLine <= 0 )
        {
            throw new IllegalArgumentException( INVALID_NUMBER_OF_MAX_CHARACTERS_IN_RESULT_LINE_MSG );
        }
        this.maxNumberOfCharactersInResultLine = maxNumberOfCharactersInResultLine;
    }

    /**
     * Returns the maximum number of characters in a result line.
     *
     * @return the maximum number of characters in a result line
     */
    public int getMaxNumberOfCharactersInResultLine()
    {
        return maxNumberOfCharactersInResultLine;
    }

}
