/*
 * Turns a DataFilter into a selection formula string and sets it on the engine.
 * setSelectionFormula ORs the filter lists, wrapping each in parentheses when there is more than
 * one. Within a list it joins conditions with AND, except that consecutive entries on the same
 * column are ORed and grouped in parentheses. Each condition is built from the entry's operation,
 * a null check for empty values and a literal that appendValue formats by the field's value type.
 * isNegatedEntry and isNegatedOperation decide when a same-column run is ANDed instead, and bad
 * values surface as ValidationException.
 */
package com.inet.report.adhoc.server.dataview.datasource;

import com.inet.lib.util.StringFunctions;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.ReportException;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.renderer.RendererHelper;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds a selection formula for a DataFilter.
 */
public abstract class FilterFormulaBuilder
{
    /**
     * Apply the DataFilter as selection formula
     *
     * @param engine
     *            The ReportEngine
     * @param dataFilter
     *            The dataFilter that represent the selection
     * @throws ReportException
     *             if an error with the engine occur
     */
    public static void setSelectionFormula( @Nonnull Engine engine, @Nullable DataFilter dataFilter ) throws ReportException
    {
        // A null filter returns before any formula is set, so the engine's selection is not
        // touched.
        if( dataFilter == null )
            return;
        Fields fields = engine.getFields();
        StringBuilder formula = new StringBuilder();
        List< ? extends List<DataFilter.DataFilterEntry>> filterLists = dataFilter.getFilterLists();
        for( int pos = 0; pos < filterLists.size(); pos++ )
        {
            List<DataFilter.DataFilterEntry> entries = (List<DataFilter.DataFilterEntry>)filterLists.get( pos );

            // With two lists the output is "(" + first list + ") OR\n(" + second list + ")", the
            // final ")" being added after the loop; a single list gets no parentheses.
            if( filterLists.size() > 1 )
            {
                if( pos == 0 )
                    formula.append( "(" );
                else
                    formula.append( ") OR\n(" );
            }

            // Holds the previous entry's sameNameField; true means the previous entry continues
            // into this one on the same column, so the join becomes OR.
            boolean lastFieldWasLike = false;
            // True while a parenthesis opened for a run of same-column entries is still open.
            boolean addParenthesis = false;
            for( int i = 0, len = entries.size(); i < len; i++ )
            {
                DataFilter.DataFilterEntry entry = entries.get( i );
                if( i > 0 )
                    formula.append( lastFieldWasLike ? " OR " : " AND " );

                String columnKey = entry.getColumnKey();
                // Predict the next field name
                boolean sameNameField = i + 1 < entries.size() && columnKey.equals( entries.get( i + 1 ).getColumnKey() );
                // Only the first entry of a run, where lastFieldWasLike is false, decides on the
                // parenthesis and the negation handling.
                if( sameNameField && !lastFieldWasLike )
                {
                    // Check if all the ORed fields have a negated operator
                    boolean allNegatedOperators = isNegatedEntry( entry );
                    // Scans the run while its entries stay negated; if the first two are both
                    // negated, sameNameField is cleared so this entry is ANDed with the next,
                    // giving {A} <> 1 AND {A} <> 2 instead of an OR.
                    for( int j = i + 1; allNegatedOperators && j < len; j++ )
                    {
                        DataFilter.DataFilterEntry next = entries.get( j );
                        if( !columnKey.equals( next.getColumnKey() ) )
                            break;
                        allNegatedOperators &= isNegatedEntry( next );
                        if( allNegatedOperators && j == i + 1 )
                            sameNameField = false;
                    }

                    // Don't set a parenthesis around only negated operators
                    if( !allNegatedOperators && !addParenthesis )
                    {
                        // A mixed run such as A = 1 followed by A <> 2 opens "(" so the ORed
                        // entries stay grouped against the surrounding ANDs.
                        formula.append( '(' );
                        addParenthesis = true;
                    }
                }

                boolean close = false;
                // Resolves the column key to an engine field, whose value type selects the literal
                // format and the empty-value handling.
                Field field = RendererHelper.findFieldByName( fields, columnKey, AdHocRendererFactory.FILTER_DEFINITION );
                String value = entry.getValue();
                if( value == null )
                    value = "";
                // Leaving this block early with break condition skips the operator and the value;
                // this is used when only a null check is written.
                condition:
                {
                    if( value.isEmpty() )
                    {
                        switch( entry.getOperation() )
                        {
                            case equals:
                                // Equals with an empty value gives "(IsNull({A}) OR {A} = <empty
                                // literal>)" for value types 8 and 11, with close adding the ")"
                                // later; every other type gives just "IsNull({A})".
                                switch( field.getValueType() )
                                {
                                    // For these value types also compare with the empty value.
                                    case 8:
                                    case 11:
                                        formula.append( "(IsNull({" ).append( columnKey ).append( "}) OR " );
                                        close = true;
                                        break;
                                    default:
                                        // only the null check, no comparison
                                        formula.append( "IsNull({" ).append( columnKey ).append( "})" );
                                        break condition;
                                }
                                break;
                            case notequals:
                                // Not-equals with an empty value gives "NOT IsNull({A}) AND {A} <>
                                // <empty literal>"; for value types 6, 9, 10 and 15 appendValue
                                // writes that literal as null.
                                formula.append( "NOT IsNull({" ).append( columnKey ).append( "}) AND " );
                                break;
                            default:
                                // contains and other operations implicit exclude null values
                        }
                    }

                    // The four negated pattern and range operations put NOT before the field,
                    // while notequals uses <> instead.
                    switch( entry.getOperation() )
                    {
                        case notcontains:
                        case notstartswith:
                        case notendswith:
                        case notinrange:
                            formula.append( "NOT " );
                            break;
                    }

                    formula.append( '{' ).append( columnKey ).append( '}' );
                    switch( entry.getOperation() )
                    {
                        case equals:
                            formula.append( " = " );
                            break;
                        case notequals:
                            formula.append( " <> " );
                            break;
                        // Like patterns wrap the value in * wildcards before appendValue runs; for
                        // example, contains "ab" becomes like "*ab*" for value type 11.
                        case contains:
                        case notcontains:
                            formula.append( " like " );
                            value = '*' + value + '*';
                            break;
                        case startswith:
                        case notstartswith:
                            formula.append( " like " );
                            value = value + '*';
                            break;
                        case endswith:
                        case notendswith:
                            formula.append( " like " );
                            value = '*' + value;
                            break;
                        // Range operations produce "{A} in first to second", with the second value
                        // taken from getSecondValue and null treated as empty.
                        case inrange:
                        case notinrange:
                            formula.append( " in " );
                            break;
                        case lessthan:
                            formula.append( " < " );
                            break;
                        case lessthanequals:
                            formula.append( " <= " );
                            break;
                        case greaterthan:
                            formula.append( " > " );
                            break;
                        case greaterthanequals:
                            formula.append( " >= " );
                            break;
                        default:
                            throw new IllegalArgumentException( "Unknown operation: " + entry.getOperation() );
                    }

                    appendValue( formula, value, field );
                    switch( entry.getOperation() )
                    {
                        case inrange:
                        case notinrange:
                            formula.append( " to " );
                            String secondValue = entry.getSecondValue();
                            if( secondValue == null )
                                secondValue = "";
                            appendValue( formula, secondValue, field );
                            break;
                    }
                }
                // Closes the IsNull group opened for an empty equals; this comes before the run's
                // closing parenthesis so the nesting stays balanced.
                if( close )
                    formula.append( ')' );

                // The run's parenthesis closes at its last entry, which is where the next entry
                // has a different column.
                if( addParenthesis && !sameNameField )
                {
                    formula.append( ')' );
                    addParenthesis = false;
                }
                lastFieldWasLike = sameNameField;
            }
        }
        if( filterLists.size() > 1 )
            formula.append( ")" );
        // The assembled string is passed to setSF; with no filter lists it is empty.
        engine.setSF( formula.toString() );
    }

    /**
     * Append a value depending on the {@link Field} type.
     *
     * @param formula
     *            the StringBuilder to use
     * @param value
     *            the field value as String
     * @param field
     *            the field
     */
    private static void appendValue( @Nonnull StringBuilder formula, @Nonnull String value, @Nonnull Field field )
    {
        // Every RuntimeException raised while formatting, including parse failures and the
        // unsupported-type error, is turned into the ValidationException below.
        try
        {
            if( value.isEmpty() )
            {
                // An empty value for value types 6, 9, 10 or 15 is written as the literal null,
                // since those cases below can only format a parsable value.
                switch( field.getValueType() )
                {
                    // These datatypes all required a value, also empty (0)
                    case 6:
                    case 9:
                    case 10:
                    case 15:
                        // Use this special value for null and it is also not possible with user-input
                        formula.append( "null" );
                        return;
                }
            }
            switch( field.getValueType() )
            {
                // Value type 11 is written in double quotes with embedded quotes doubled, so a"b
                // becomes "a""b".
                case 11:
                    formula.append( '"' );
                    formula.append( value.replace( "\"", "\"\"" ) );// Escape quotation marks
                    formula.append( '"' );
                    break;
                // The number is parsed only as a check; the original string is appended unchanged,
                // so 1e3 stays 1e3.
                case 6:
                    // Parse the number to validate its format
                    Double.parseDouble(value); // Throws a regular exception if not parsable
                    formula.append( value );
                    break;
                case 8:
                    // parseBoolean gives true only for "true" ignoring case; any other text,
                    // including empty, gives false.
                    formula.append( Boolean.parseBoolean( value ) );
                    break;
                case 9:
                    // the value holds the milliseconds:
                    {
                        // The value is epoch milliseconds read in the JVM default time zone;
                        // getYear is offset by 1900 and getMonth counts from 0, hence the
                        // additions, so a day in March gives Date(year,3,day).
                        Date date = new Date( Long.parseLong( value ) );
                        formula.append( "Date(" ).append( date.getYear() + 1900 ).append( ',' ).append( date.getMonth() + 1 ).append( ',' ).append( date.getDate() ).append( ')' );
                    }
                    break;
                case 10:
                    {
                        // Only the hours, minutes and seconds of the milliseconds value are used;
                        // the date part is dropped.
                        Date date = new Date( Long.parseLong( value ) );
                        formula.append( "Time(" ).append( date.getHours() ).append( ',' ).append( date.getMinutes() ).append( ',' ).append( date.getSeconds() ).append( ')' );
                    }
                    break;
                case 15:
                    {
                        // Combines the date and time parts as above into
                        // DateTime(year,month,day,hour,minute,second).
                        Date date = new Date( Long.parseLong( value ) );
                        formula.append( "DateTime(" ).append( date.getYear() + 1900 ).append( ',' ).append( date.getMonth() + 1 ).append( ',' ).append( date.getDate() ).append( ',' );
                        formula.append( date.getHours() ).append( ',' ).append( date.getMinutes() ).append( ',' ).append( date.getSeconds() ).append( ')' );
                    }
                    break;
                default:
                    throw new IllegalArgumentException( "No supported value type: " + field.getValueType() );
            }
        }
        catch( RuntimeException e )
        {
            // The message names the raw value, the field name and a readable form of the cause,
            // and the exception is tied to the filter definition's name.
            String msg = RendererHelper.messages.getMsg( "err.badFilterValue", value, field.getName(), StringFunctions.getUserFriendlyErrorMessage( e ) );
            throw new ValidationException( AdHocRendererFactory.FILTER_DEFINITION.getName(), msg, e );
        }

    }

    /**
     * Check if an entry has a negated operator.
     *
     * @param entry
     *            the entry
     * @return true for negated operators
     */
    private static boolean isNegatedEntry( DataFilter.@Nonnull DataFilterEntry entry )
    {
        return isNegatedOperation( entry.getOperation() );
    }

    /**
     * Check if this is a negated operation.
     *
     * @param operation
     *            an operator
     * @return true for negated operators
     */
    public static boolean isNegatedOperation( DataFilter.@Nonnull Operation operation )
    {
        // True for exactly the five negated operations listed; every other operation counts as not
        // negated.
        switch( operation )
        {
            case notequals:
            case notcontains:
            case notstartswith:
            case notendswith:
            case notinrange:
                return true;
        }
        return false;
    }
}
