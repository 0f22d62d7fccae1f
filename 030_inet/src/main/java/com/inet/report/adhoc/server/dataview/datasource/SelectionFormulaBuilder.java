/*
 * Turns a DataFilter into the text of a selection formula and sets it on an engine. Each inner
 * list of filter entries is joined with AND. When there is more than one list, each list is
 * wrapped in parentheses and the lists are joined with OR. Neighbouring entries on the same column
 * key form an OR series in parentheses. setSelectionFormula writes the column reference and the
 * operator for each entry, and appendValue writes the literal in a form that depends on the
 * field's value type. isNegatedOperation decides which operations count as negated when a series
 * is grouped.
 */
package com.inet.report.adhoc.server.dataview.datasource;

import com.inet.lib.util.StringFunctions;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.ReportException;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataFilter.DataFilterEntry;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.renderer.RendererMessages;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility for creating a selection formula for a filter
 */
public abstract class SelectionFormulaBuilder
{

    /**
     * Set the given selection formula
     *
     * @param engine the engine to set the selection formula
     * @param filter the filter to use for the selection formula
     * @throws ReportException if the formula is not valid
     */
    public static void setSelectionFormula( @Nonnull Engine engine, @Nullable DataFilter filter ) throws ReportException
    {
        // With no filter the engine is left as it is, so any selection formula it already has
        // stays in place.
        if( filter == null )
        {
            return;
        }
        Fields fields = engine.getFields();
        StringBuilder sf = new StringBuilder();
        List<List<DataFilterEntry>> filterLists = filter.getFilterLists();
        for( int h = 0; h < filterLists.size(); h++ )
        {
            List<DataFilterEntry> filterList = filterLists.get( h );
            // Parentheses are added only when several lists are ORed together. For example, two
            // lists give "(A) OR\n(B)", and the last bracket is closed after the loop.
            if( filterLists.size() > 1 )
            {
                if( h == 0 )
                {
                    sf.append( "(" );
                }
                else
                {
                    sf.append( ") OR\n(" );
                }
            }

            // orSeries means the current entry continues a run that started on an earlier entry
            // with the same column key. openAdded records whether this list has an unclosed '('
            // for such a run.
            boolean orSeries = false;
            boolean openAdded = false;
            int filterSize = filterList.size();
            for( int i = 0; i < filterSize; i++ )
            {
                DataFilterEntry entry = filterList.get( i );
                if( i > 0 )
                {
                    // The joiner depends on the state left by the previous entry, so it is written
                    // before the series state is updated for this one.
                    sf.append( orSeries ? " OR " : " AND " );
                }

                String columnKey = entry.getColumnKey();
                // A run is detected by looking only at the next entry. For example, [x equals "a",
                // x equals "b", y greaterthan "5"] with x a string and y a number builds ({x} =
                // "a" OR {x} = "b") AND {y} > 5.
                boolean nextIsOrSeries = i + 1 < filterList.size() && columnKey.equals( filterList.get( i + 1 ).getColumnKey() );
                // This only runs at the start of a run, so the scan and the '(' happen once for
                // each run.
                if( nextIsOrSeries && !orSeries )
                {
                    //check for open and negate all
                    boolean isNegated = isEntryNegated( entry );
                    // The scan goes on only while every entry so far in the run is negated. If
                    // this entry and the next one are both negated, nextIsOrSeries is cleared, so
                    // they are joined with AND instead, as in {x} <> 1 AND {x} <> 2.
                    for( int j = i + 1; isNegated && j < filterSize; j++ )
                    {
                        DataFilterEntry nextEntry = filterList.get( j );
                        if( !columnKey.equals( nextEntry.getColumnKey() ) )
                        {
                            break;
                        }
                        isNegated = isNegated & isEntryNegated( nextEntry );
                        if( isNegated && j == i + 1 )
                        {
                            nextIsOrSeries = false;
                        }
                    }
                    //no open with negations
                    if( !isNegated && !openAdded )
                    {
                        sf.append( '(' );
                        openAdded = true;
                    }
                }

                // The field is needed for its value type, which decides both the empty-value
                // handling and the literal format.
                Field field = RendererMessages.findField( fields, columnKey, AdHocRendererFactory.FILTER_DEFINITION );
                boolean closeAdded = false;
                String value = entry.getValue();
                // A null value is treated like an empty one.
                if( value == null )
                {
                    value = "";
                }
                // A break from this labeled block skips the operator and the value. This is used
                // when IsNull alone is the whole condition.
                condition:
                {
                    if( value.isEmpty() )
                    {
                        switch( entry.getOperation() )
                        {
                            case equals:
                            {
                                // For an empty equals on a boolean or string field, the condition
                                // becomes "(IsNull({c}) OR {c} = ...)". closeAdded makes sure the
                                // closing bracket is written after the value. An empty string
                                // therefore matches null or "", and an empty boolean matches null
                                // or false.
                                switch( field.getValueType() )
                                {
                                    case 8:
                                    case 11:
                                    {
                                        sf.append( "(IsNull({" ).append( columnKey ).append( "}) OR " );
                                        closeAdded = true;
                                        break;
                                    }
                                    // For the other value types, an empty equals can only mean
                                    // null, so the rest of the condition is skipped.
                                    default:
                                    {
                                        //it can only be null
                                        sf.append( "IsNull({" ).append( columnKey ).append( "})" );
                                        break condition;
                                    }
                                }
                                break;
                            }
                            case notequals:
                            {
                                // An empty notequals gives "NOT IsNull({c}) AND {c} <> null" for
                                // number, date, time and datetime fields. For string fields it
                                // gives "NOT IsNull({c}) AND {c} <> """.
                                sf.append( "NOT IsNull({" ).append( columnKey ).append( "}) AND " );
                                break;
                            }
                            default:
                            {
                                //do nothing and continue
                                break;
                            }
                        }
                    }
                    switch( entry.getOperation() )
                    {
                        // Negated like and range operations get a NOT prefix. notequals gets no
                        // prefix because it is written as <> instead.
                        case notcontains:
                        case notstartswith:
                        case notendswith:
                        case notinrange:
                        {
                            sf.append( "NOT " );
                            break;
                        }
                        default:
                        {
                            //do nothing and continue
                            break;
                        }
                    }

                    sf.append( '{' ).append( columnKey ).append( '}' );

                    switch( entry.getOperation() )
                    {
                        case equals:
                        {
                            sf.append( " = " );
                            break;
                        }
                        case notcontains:
                        case contains:
                        {
                            sf.append( " like " );
                            // The value is wrapped in '*' wildcards before appendValue formats it.
                            // For example, contains "ab" on a string field becomes {c} like
                            // "*ab*".
                            value = "*" + value + "*";
                            break;
                        }
                        case notstartswith:
                        case startswith:
                        {
                            sf.append( " like " );
                            value = value + "*";
                            break;
                        }
                        case notendswith:
                        case endswith:
                        {
                            sf.append( " like " );
                            value = "*" + value;
                            break;
                        }
                        case lessthan:
                        {
                            sf.append( " < " );
                            break;
                        }
                        case lessthanequals:
                        {
                            sf.append( " <= " );
                            break;
                        }
                        case greaterthan:
                        {
                            sf.append( " > " );
                            break;
                        }
                        case greaterthanequals:
                        {
                            sf.append( " >= " );
                            break;
                        }
                        case notinrange:
                        case inrange:
                        {
                            sf.append( " in " );
                            break;
                        }
                        case notequals:
                        {
                            sf.append( " <> " );
                            break;
                        }
                        default:
                        {
                            // This is reached only for an operation that none of the cases above
                            // handle, so a new operation must be added to this switch.
                            throw new IllegalArgumentException( "Unknown operation: " + entry.getOperation() );
                        }
                    }

                    appendValue( sf, value, field );

                    switch( entry.getOperation() )
                    {
                        case notinrange:
                        case inrange:
                        {
                            sf.append( " to " );
                            // A missing upper bound becomes empty. appendValue then writes null
                            // for number and date-like fields, or "" for strings, so "{c} in 1 to
                            // null" can result.
                            String secondValue = entry.getSecondValue();
                            if( secondValue == null )
                            {
                                secondValue = "";
                            }
                            appendValue( sf, secondValue, field );
                            break;
                        }
                        default:
                        {
                            //do nothing and continue
                            break;
                        }
                    }
                }

                // This closes the "(IsNull(...) OR" group that was opened for an empty equals
                // value.
                if( closeAdded )
                {
                    sf.append( ')' );
                }

                // The last entry of a run closes the bracket opened at its start. Resetting
                // openAdded lets a later run on another column open its own bracket.
                if( orSeries && !nextIsOrSeries )
                {
                    sf.append( ')' );
                    openAdded = false;
                }
                orSeries = nextIsOrSeries;
            }
        }

        // This closes the bracket of the last list. It matches the "(" written for the first list.
        if( filterLists.size() > 1 )
        {
            sf.append( ")" );
        }

        engine.setSF( sf.toString() );
    }

    /**
     * Writes one literal for the field's value type. Any RuntimeException thrown while parsing or
     * formatting, including the unsupported-type case, is turned into a ValidationException that
     * names the value and the field.
     */
    private static void appendValue( @Nonnull StringBuilder sf, @Nonnull String value, @Nonnull Field field )
    {
        try
        {
            if( value.isEmpty() )
            { // append default for empty values
                // An empty value for number, date, time or datetime fields becomes the literal
                // null, because it cannot be parsed.
                switch( field.getValueType() )
                {
                    case 6:
                    case 9:
                    case 10:
                    case 15:
                    {
                        sf.append( "null" );
                        return;
                    }
                    default:
                    {
                        //do nothing and continue
                        break;
                    }
                }
            }
            switch( field.getValueType() )
            {
                case 6:
                {
                    //check for String to double/number
                    Double.parseDouble( value );
                    sf.append( value );
                    break;
                }
                case 8:
                {
                    // Any text other than "true" (in any case) gives false.
                    sf.append( Boolean.parseBoolean( value ) );
                    break;
                }
                case 9:
                {
                    // Date, time and datetime values are epoch milliseconds, and they are split
                    // into fields in the JVM's default time zone. getYear counts from 1900 and
                    // getMonth counts from zero, hence the offsets: a January 5 value gives
                    // Date(year,1,5).
                    Date utilDate = new Date( Long.parseLong( value ) );
                    sf.append( "Date(" ).append( utilDate.getYear() + 1900 ).append( ',' ).append( utilDate.getMonth() + 1 ).append( ',' )
                        .append( utilDate.getDate() ).append( ')' );
                    break;
                }
                case 10:
                {
                    Date utilDate = new Date( Long.parseLong( value ) );
                    sf.append( "Time(" ).append( utilDate.getHours() ).append( ',' ).append( utilDate.getMinutes() ).append( ',' )
                        .append( utilDate.getSeconds() ).append( ')' );
                    break;
                }
                case 15:
                {
                    Date utilDate = new Date( Long.parseLong( value ) );
                    sf.append( "DateTime(" ).append( utilDate.getYear() + 1900 ).append( ',' ).append( utilDate.getMonth() + 1 )
                        .append( ',' ).append( utilDate.getDate() ).append( ',' ).append( utilDate.getHours() ).append( ',' )
                        .append( utilDate.getMinutes() ).append( ',' ).append( utilDate.getSeconds() ).append( ')' );
                    break;
                }
                case 11:
                {
                    //we should mask "
                    sf.append( '"' );
                    // Embedded quotes are doubled so that the value stays inside one string
                    // literal. For example, ab"c becomes "ab""c".
                    sf.append( value.replace( "\"", "\"\"" ) );
                    sf.append( '"' );
                    break;
                }
                default:
                {
                    throw new IllegalArgumentException( "No supported value type: " + field.getValueType() );
                }
            }
        }
        catch( RuntimeException e )
        {
            String errorMessage =
                RendererMessages.mr.getMsg( "err.badFilterValue", value, field.getName(), StringFunctions.getUserFriendlyErrorMessage( e ) );
            throw new ValidationException( AdHocRendererFactory.FILTER_DEFINITION.getName(), errorMessage, e );
        }
    }

    /**
     * Check if the operation in the entry is negated in its logic.
     *
     * @param entry the entry to check
     * @return true if the operation is negated.
     */
    private static boolean isEntryNegated( @Nonnull DataFilterEntry entry )
    {
        // Delegates to the operation check so that the grouping logic and outside callers classify
        // operations in the same way.
        return isNegatedOperation( entry.getOperation() );
    }

    /**
     * Check if the operation in the entry is negated in its logic.
     *
     * @param operation the operation to check
     * @return true if the operation is negated.
     */
    public static boolean isNegatedOperation( @Nonnull DataFilter.Operation operation )
    {
        // notequals counts as negated here even though no NOT prefix is written for it. The
        // grouping logic relies on this to join runs of <> with AND.
        switch( operation )
        {
            case notequals:
            case notcontains:
            case notstartswith:
            case notendswith:
            case notinrange:
            {
                return true;
            }
            default:
            {
                return false;
            }
        }
    }
}
