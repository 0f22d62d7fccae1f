package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.i18n.Msg;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper methods for validating and parsing filter values.
 */
@InternalApi
public class FilterUtils
{

    /**
     * Filter keys
     */
    public static final String FILTER_PAGERANGE = "PAGERANGE";

    /**
     * Filter keys.
     */
    public static final String FILTER_PAGERANGE_END = "PAGERANGE_END";

    /**
     * Filter keys
     */
    public static final String FILTER_AREA = "AREAFILTER";

    /**
     * validates the value of the given property and returns a error message if invalid
     * 
     * @param propertyKey the key which define the property
     * @param value the value to check
     * @return a error message if property is invalid
     */
    public static String getErrorMessage( String propertyKey, String value )
    {
        if( FILTER_PAGERANGE.equals( propertyKey ) )
        {
            if( value == null || value.isEmpty() )
            {
                return null;
            }
            // Only digits, '-' and ',' are allowed, so spaces are rejected here even though
            // getPageRange trims the pieces.
            if( !value.matches( "[\\d-,]*" ) )
            {
                return Msg.getMsg( "Filter.message.error.invalidsign", "'0-9', '-', ','" );
            }
            // split drops trailing empty strings, so "1,2," passes, while an empty piece inside
            // the value such as "1,,2" passes the length check as a single page.
            String[] split = value.split( "," );
            for( String str : split )
            {
                if( str.contains( "-" ) )
                {
                    if( !str.matches( "\\d+-\\d+" ) )
                    {
                        return Msg.getMsg( "Filter.message.error.pagerange.format", str );
                    }
                    String[] values = str.split( "-" );
                    // Numbers are limited to 5 digits, so parseInt cannot overflow below.
                    if( values[0].length() >= 6 )
                    {
                        return Msg.getMsg( "Filter.message.error.value.oversize", values[0] );
                    }
                    if( values[1].length() >= 6 )
                    {
                        return Msg.getMsg( "Filter.message.error.value.oversize", values[1] );
                    }
                    if( Integer.parseInt( values[0] ) > Integer.parseInt( values[1] ) )
                    {
                        return Msg.getMsg( "Filter.message.error.pagerange.order", str );
                    }
                }
                else if( str.length() >= 6 )
                {
                    return Msg.getMsg( "Filter.message.error.value.oversize", str );
                }
            }
        }
        else if( FILTER_AREA.equals( propertyKey ) )
        {
            if( value == null || value.isEmpty() )
            {
                return null;
            }
            return validateAreaFilter( value );
        }
        else if( FILTER_PAGERANGE_END.equals( propertyKey ) )
        {
            if( value == null || value.isEmpty() )
            {
                return null;
            }
            // An end page of 0 passes this check; only digits and a length of at most 5 are
            // checked.
            if( !value.matches( "[\\d]*" ) )
            {
                return Msg.getMsg( "Filter.message.error.pagerangeend.format", value );
            }
            if( value.length() >= 6 )
            {
                return Msg.getMsg( "Filter.message.error.pagerangeend.exceeded", value );
            }
        }
        return null;
    }

    /**
     * Splits the value string at the delimiter ';' to check each area individually
     *
     * @param value the property value to validate
     * @return null if valid, otherwise the error message
     */
    private static @Nullable String validateAreaFilter( @Nonnull String value )
    {
        // A limit of -1 keeps trailing empty strings. Empty areas between ';' are skipped, but an
        // empty trailing parameter after ',' is still checked and rejected.
        String[] splitString = value.split( ";", -1 );
        for( String filterString : splitString )
        {
            if( filterString.trim().isEmpty() )
            {
                continue;
            }
            String[] parameters = filterString.split( ",", -1 );
            String undoError = validateMandatoryAreaParameters( parameters, value );
            if( undoError != null )
            {
                return undoError;
            }

            boolean positionSet = false;
            boolean pageSet = false;
            // The first four parameters are the mandatory area numbers. After them there may be at
            // most one position marker (F or S) and at most one page selector: a page number, ODD,
            // EVEN, or PAGE, FIRST or LAST followed by a number.
            for( int i = 4; i < parameters.length; i++ )
            {

                String currentParameter = parameters[i].trim();
                if( currentParameter.isEmpty() )
                {
                    return Msg.getMsg( "Filter.message.error.value.areaMixedParameter", value );
                }

                if( currentParameter.length() >= 6 )
                {
                    return Msg.getMsg( "Filter.message.error.value.oversize", value );
                }

                if( isFirstOrSecond( currentParameter ) )
                {

                    if( positionSet )
                    {
                        return Msg.getMsg( "Filter.message.error.value.areaMixedParameter", value );
                    }

                    positionSet = true;
                }
                else if( currentParameter.matches( "\\d+" ) )
                {

                    if( pageSet )
                    {
                        return Msg.getMsg( "Filter.message.error.value.areaMixedParameter", value );
                    }


                    String undoValidationError = validateAreaPage( currentParameter, value, false );
                    if( undoValidationError != null )
                    {
                        return undoValidationError;
                    }
                    pageSet = true;
                }
                else
                {
                    String upperCase = currentParameter.toUpperCase( Locale.ROOT );
                    if( "ODD".equals( upperCase ) || "EVEN".equals( upperCase ) )
                    {
                        if( pageSet )
                        {
                            return Msg.getMsg( "Filter.message.error.value.areaMixedParameter", value );
                        }
                        pageSet = true;
                    }
                    else if( "PAGE".equals( upperCase ) || "FIRST".equals( upperCase ) || "LAST".equals( upperCase ) )
                    {
                        // PAGE, FIRST and LAST take the next parameter as their page number, which
                        // must be greater than 0. The i++ below skips that parameter so it is not
                        // checked again as a standalone page.
                        if( pageSet || i + 1 >= parameters.length )
                        {
                            return Msg.getMsg( "Filter.message.error.value.areaMixedParameter", value );
                        }

                        String pageSign = parameters[i + 1];
                        String undoValidationError = validateAreaPage( pageSign, value, false );
                        if( undoValidationError != null )
                        {
                            return undoValidationError;
                        }
                        pageSet = true;
                        i++;
                    }
                    else
                    {
                        return Msg.getMsg( "Filter.message.error.invalidsign",
                                           "'0-9', ',', ';', 'F', 'S', 'ODD', 'EVEN', 'PAGE', 'FIRST', 'LAST'" );
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks that the four mandatory area parameters are present and are numbers.
     */
    private static @Nullable String validateMandatoryAreaParameters( String[] parameters, @Nonnull String originalFilterString )
    {
        if( parameters.length < 4 )
        {
            return Msg.getMsg( "Filter.message.error.value.areaNoOptional", originalFilterString );
        }

        for( int i = 0; i < 4; i++ )
        {
            String currentParam = parameters[i];
            String undoError;
            // The mandatory numbers may be 0, unlike page numbers, which must be at least 1.
            if( ( undoError = validateAreaPage( currentParam, originalFilterString, true ) ) != null )
            {
                return undoError;
            }
        }
        return null;

    }

    /**
     * Checks that the given sign is a number with less than 6 digits. If zero is not accepted, the number must be greater than 0.
     *
     * @param pageSign the string to check
     * @param value the whole value of the property
     * @param canBeNull true if 0 is accepted
     * @return null if valid, otherwise the error message
     */
    private static @Nullable String validateAreaPage( @Nullable String pageSign, @Nonnull String value, boolean canBeNull )
    {
        if( pageSign == null )
        {
            return Msg.getMsg( "Filter.message.error.value.areaMixedParameter", value );
        }
        pageSign = pageSign.trim();
        if( !pageSign.matches( "\\d+" ) )
        {
            return Msg.getMsg( "Filter.message.error.invalidsign",
                               "'0-9', ',', ';', 'F', 'S', 'ODD', 'EVEN', 'PAGE', 'FIRST', 'LAST'" );
        }
        // Five digits at most keeps parseInt within int range.
        if( pageSign.length() >= 6 )
        {
            return Msg.getMsg( "Filter.message.error.value.oversize", value );
        }

        if( !canBeNull && Integer.parseInt( pageSign ) <= 0 )
        {
            return Msg.getMsg( "Filter.message.error.value.areaMixedParameter", value );
        }

        return null;
    }

    /**
     * Check if the sign first/second is set (ignoring cases)
     *
     * @param currentParameter the sign to check
     * @return true if it is f,F,s or S, false otherwise
     */
    private static boolean isFirstOrSecond( @Nonnull String currentParameter )
    {
        return "F".equalsIgnoreCase( currentParameter ) || "S".equalsIgnoreCase( currentParameter );
    }

    /**
     * Returns a list with defined page ranges for current compare parameters. If the pagerange plugin is
     * not available or no page range is set then one range for every page is returned.
     * 
     * @param compareParameterInfo the compare parameters of the system
     * @param firstDocument true for the first document false for the second document
     * @return a list with pairs of all ranges which defines pages to be exported. First arg represents start page and second
     * represents end page. if the second arg is -1 then no end page is set
     */
    public static @Nonnull List<@Nonnull Pair<@Nonnull Integer>> getPageRange( @Nullable IProfile compareParameterInfo,
                                                                               boolean firstDocument )
    {
        if( compareParameterInfo != null )
        {
            ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
            if( serverPluginManager.isPluginLoaded( "filter.pagerange" ) )
            {
                String filters = compareParameterInfo.getString( PDFCProperty.FILTERS );
                // This is a plain substring test on the filter list, so a key that contains
                // "PAGERANGE", such as PAGERANGE_END, also matches.
                if( filters.contains( FILTER_PAGERANGE ) )
                {
                    //only if the PageRange Plugin available
                    String prop = compareParameterInfo.getString( "PAGERANGE_DOCUMENT" + ( firstDocument ? "1" : "2" ) );
                    if( prop != null )
                    {
                        return FilterUtils.getPageRange( prop );
                    }
                }
            }
        }
        // (0, -1) means from the first page with no end page, that is, no limit.
        List<Pair<Integer>> queue = new ArrayList<>();
        queue.add( new Pair<Integer>( 0, -1 ) );
        return queue;
    }

    /**
     * Check if the ranges do not limit the page to display.
     *
     * @param ranges The list of ranges to limit the display
     * @return true, if the ranges not limit the display.
     * @see #getPageRange(IProfile, boolean)
     */
    public static boolean hasNoPageLimit( List<@Nonnull Pair<@Nonnull Integer>> ranges )
    {
        // An empty list makes ranges.get(0) throw. The lists built by getPageRange always hold at
        // least one range.
        if( ranges.size() > 1 )
        {
            return false;
        }
        Pair<Integer> singlePage = ranges.get( 0 );
        return singlePage.get( true ) == 0 && singlePage.get( false ) == -1;
    }

    /**
     * Returns a list with the page ranges of the given value.<br>
     * The user can set a range or one specific page.
     *
     * @param pageRangeValue the page range value
     * @return a list with pairs of all ranges which defines pages to be exported. First arg represents start page and second
     * represents end page. if the second arg is -1 then no end page is set. If the value is empty or yields no range, a single
     * range (0, -1) is returned. The list is sorted.
     */
    public static @Nonnull List<@Nonnull Pair<@Nonnull Integer>> getPageRange( @Nonnull String pageRangeValue )
    {
        List<Pair<Integer>> queue = new ArrayList<>();
        if( pageRangeValue.isEmpty() )
        {
            queue.add( new Pair<Integer>( 0, -1 ) );
            return queue;
        }

        // A value that is not valid as a whole yields no ranges, so it falls back to (0, -1)
        // below. Example: "5-3" gives a single range with no limit.
        String error = getErrorMessage( FILTER_PAGERANGE, pageRangeValue );
        if( error == null )
        {
            String[] pages = pageRangeValue.split( "," );
            for( String page : pages )
            {
                if( page.trim().isEmpty() )
                {
                    continue;
                }
                if( page.contains( "-" ) )
                {
                    if( page.matches( "\\d+-\\d+" ) )
                    {
                        String[] arr = page.split( "-" );
                        int startPage = Integer.parseInt( arr[0] );
                        int endPage = Integer.parseInt( arr[1] );
                        if( startPage > endPage )
                        {
                            LogManager.getLogger( "ComparisonFilter" )
                                      .warn( "Page range filter has invalid value startpage was " + startPage + " and engpage was "
                                             + endPage );
                        }
                        else
                        {
                            queue.add( new Pair<Integer>( startPage, endPage ) );
                        }
                    }
                }
                else
                {
                    // A piece without '-' has already passed the digit check, but an empty piece
                    // from something like "1,,2" was skipped above, so parseInt only sees digits
                    // here.
                    int num = Integer.parseInt( page );
                    queue.add( new Pair<Integer>( num, num ) );
                }
            }
        }
        if( queue.isEmpty() )
        {
            queue.add( new Pair<Integer>( 0, -1 ) );
        }
        // Ranges are sorted by start page and then by end page. Overlapping and duplicate ranges
        // are kept as they are.
        queue.sort( ( p1, p2 ) -> {
            if( p1.get( true ).equals( p2.get( true ) ) )
            {
                return Integer.compare( p1.get( false ), p2.get( false ) );
            }
            return Integer.compare( p1.get( true ), p2.get( true ) );
        } );
        return queue;
    }

}
