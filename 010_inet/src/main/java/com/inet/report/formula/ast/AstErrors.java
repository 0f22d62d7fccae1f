package com.inet.report.formula.ast;

import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaFormatUtil;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.FormulaRuntime;
import com.inet.report.formula.FormulaTypes;
import com.inet.report.formula.debug.FormulaStopException;
import com.inet.report.formula.debug.IFormulaDebugger;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.sql.Time;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;

/**
 * Error creation and value conversion helpers for the formula syntax tree.
 */
@SuppressWarnings("PMD")
public class AstErrors extends FormulaCalendarUtil
{

    private FormulaRuntime environment;

    /**
     * @param environment the environment
     */
    public AstErrors( FormulaRuntime environment )
    {
        super( environment );
        this.environment = environment;
    }

    /**
     * @return the SQL Conversion Error
     */
    static ReportException sqlConversionError()
    {
        return ReportExceptionFactory.createReportException( ErrorCode.SQLConversionFailed );
    }

    /**
     * @param position where it fails
     * @return the SQL Conversion Error
     */
    static ReportException sqlConversionErrorAt( FormulaPosition position )
    {
        return new FormulaException( sqlConversionError(), position );
    }

    /**
     * @param errorCode the {@link ErrorCode} to create
     * @param node in case that this evaluable is a {@link ChildNode}, the {@link FormulaException} contains the
     *            formula text position
     * @param parameters for the error message.
     * @return exception with the helpfull position inside the formula.
     */
    static ReportException createError( ErrorCode errorCode, Evaluable node, Object... parameters )
    {
        ReportException reportException = ReportExceptionFactory.createReportException( errorCode, parameters );
        if( node instanceof ChildNode )
        {
            return new FormulaException( reportException, ( (ChildNode)node ).getPosition() );
        }
        return reportException;
    }

    /**
     * @param errorCode the {@link ErrorCode} to create
     * @param node in case that this evaluable is a {@link ChildNode}, the {@link FormulaException} contains the
     *            formula text position
     * @return exception with the helpfull position inside the formula.
     */
    static ReportException createError( ErrorCode errorCode, Evaluable node )
    {
        ReportException reportException = ReportExceptionFactory.createReportException( errorCode );
        if( node instanceof ChildNode )
        {
            return new FormulaException( reportException, ( (ChildNode)node ).getPosition() );
        }
        return reportException;
    }

    /**
     * create a formula exception position description
     *
     * @param position is the position where the exception happend
     * @param node if position is null we try to get a position from the node
     * @return the position as a string description
     */
    static String positionSuffix( FormulaPosition position, Evaluable node )
    {
        if( position == null && node instanceof ChildNode )
        {
            position = ( (ChildNode)node ).getPosition();
        }
        if( position == null )
        {
            return "";
        }
        // Positions are 0-based, while the message shows 1-based line numbers.
        int line = position.getLine() + 1;
        return Msg.getMsg( "lineSuffix", Integer.toString( line ) );
    }

    /**
     * Positions 1 and 2 can be named left and right, for binary operators; above 6 the plain
     * number is used.
     */
    static String ordinalName( int num, boolean left )
    {
        switch( num )
        {
            case 1:
                return left ? Msg.getMsg( "left" ) : Msg.getMsg( "first" );
            case 2:
                return left ? Msg.getMsg( "right" ) : Msg.getMsg( "second" );
            case 3:
                return Msg.getMsg( "third" );
            case 4:
                return Msg.getMsg( "fourth" );
            case 5:
                return Msg.getMsg( "fifth" );
            case 6:
                return Msg.getMsg( "sixth" );
            default:
                return Integer.toString( num );
        }
    }

    /**
     * Create FormulaException of a type mismatch.
     *
     * @param currentArg the arg number counting from 1
     * @param ambigousTypes the expected types
     * @param actualType is the type compiled
     * @param positionSignatur the position used for the line suffix when the node has none
     * @param node the current node. When a {@link ChildNode} the position were linked to the exception
     * @param error the error to report
     * @return new FormulaException.
     */
    static ReportException typeMismatch( int currentArg, int[] ambigousTypes, int actualType,
            FormulaPosition positionSignatur, Evaluable node, ErrorMessage error )
    {
        StringBuilder sb = new StringBuilder();
        // Builds "A", "A or B", or "A, B or C" from the expected types.
        for( int i = 0; i < ambigousTypes.length; i++ )
        {
            if( i != ambigousTypes.length - 1 && i != 0 )
            {
                sb.append( ", " );
            }
            if( ambigousTypes.length > 1 && i == ambigousTypes.length - 1 )
            {
                sb.append( " " ).append( Msg.getMsg( "or" ) ).append( " " );
            }
            int type = ambigousTypes[i];
            sb.append( FormulaTypes.getValueTypeString( type ) );
        }
        String errorMsg = Msg.getMsg( error.getMsgID(), ordinalName( currentArg, false ), sb.toString(),
                FormulaTypes.getValueTypeString( actualType ), positionSuffix( positionSignatur, node ) );
        return createError( ErrorCode.TypeMissmatch, node, errorMsg );
    }

    /**
     * Create FormulaException of a variable type mismatch.
     *
     * @param type the type compiled
     * @param ID the variable information (used for the message) like type (HashVariable, ..) and name
     * @param node node for this exception to retrieve position in case of ChildNode.
     * @return The FormulaException of this mismatch.
     */
    static ReportException variableTypeMismatch( int type, Object ID, Evaluable node )
    {
        String errorMsg = Msg.getMsg( "TypeMissmatchVariable", ID, FormulaTypes.getValueTypeString( type ) );
        return createError( ErrorCode.TypeMissmatch, node, errorMsg );
    }

    /**
     * Returns the string representation of the value or null if the value is null.
     *
     * @param value to convert
     * @return string representation of value or null
     */
    static String toStringOrNull( Object value )
    {
        if( value == null )
        {
            return null;
        }
        return value.toString();
    }

    final Integer year( Object date )
    {
        return calendarField( date, Calendar.YEAR );
    }

    final Integer month( Object date )
    {
        return calendarField( date, Calendar.MONTH );
    }

    final Integer day( Object date )
    {
        return calendarField( date, Calendar.DAY_OF_MONTH );
    }

    private Integer calendarField( Object date, int field )
    {
        if( date == null )
        {
            return null;
        }
        if( date instanceof Time )
        {
            // A Time has no date part, so year, month and day are reported as 0.
            return 0; // this value must always be zero
        }
        Calendar calendar = FormulaFormatUtil.getCalendar( environment.getLocale() );
        if( date instanceof Date )
        {
            calendar.setTime( (Date)date );
            // Calendar months start at 0, so one is added to give January = 1.
            return calendar.get( field ) + ( field == Calendar.MONTH ? 1 : 0 ); // return 1 based month
        }
        try
        {
            calendar.setTime( AstErrors.this.toDate( date ) );
            return calendar.get( field ) + ( field == Calendar.MONTH ? 1 : 0 ); // return 1 based month
        }
        catch( Throwable t )
        {
            throw new ArithmeticException( "A date is required here to get the day, month or year: " + date );
        }
    }

    final Integer hour( Object time )
    {
        return timeField( time, Calendar.HOUR_OF_DAY );
    }

    final Integer minute( Object time )
    {
        return timeField( time, Calendar.MINUTE );
    }

    final Integer second( Object time )
    {
        return timeField( time, Calendar.SECOND );
    }

    private Integer timeField( Object time, int field )
    {
        if( time == null )
        {
            return null;
        }
        // A java.sql.Date has no time part, so hour, minute and second are reported as 0.
        if( time instanceof java.sql.Date )
        {
            return 0; // this value must always be zero
        }
        Calendar calendar = FormulaFormatUtil.getCalendar( environment.getLocale() );
        if( time instanceof Date )
        {
            calendar.setTime( (Date)time );
            return calendar.get( field );
        }
        try
        {
            calendar.setTime( AstErrors.this.toDate( time ) );
            return calendar.get( field );
        }
        catch( Throwable t )
        {
            throw new ArithmeticException( "A time is required here to get second, minute or hour: " + time );
        }
    }

    /**
     * only for private usage to map a DatePart call back to the right functions
     *
     * @param interval type
     * @param time value
     * @param firstDayOfWeek the first day of the week or null
     * @param firstWeekOfYear the first week of year mode or null
     * @return the date part value
     */
    final Integer datePartByName( String interval, Date time, Number firstDayOfWeek, Number firstWeekOfYear )
    {
        if( time == null )
        {
            return null;
        }
        // Interval names are matched without regard to case, and a null interval throws.
        String intervalLower = interval.toLowerCase();
        if( intervalLower.equals( "yyyy" ) )
        {
            return year( time );
        }
        if( intervalLower.equals( "m" ) )
        {
            return month( time );
        }
        if( intervalLower.equals( "d" ) )
        {
            return day( time );
        }
        if( intervalLower.equals( "h" ) )
        {
            return hour( time );
        }
        if( intervalLower.equals( "n" ) )
        {
            return minute( time );
        }
        if( intervalLower.equals( "s" ) )
        {
            return second( time );
        }
        if( intervalLower.equals( "ms" ) )
        {
            return timeField( time, Calendar.MILLISECOND );
        }
        if( intervalLower.equals( "w" ) )
        {
            return FunctionCall.weekNumber( time, firstDayOfWeek );
        }
        if( intervalLower.equals( "q" ) )
        {
            // month() is already 1-based, as quarter() expects.
            return quarter( month( time ) );
        }
        // Only "ww" and "y" reach this point; any other unknown interval returns null after the
        // calendar is set up.
        Calendar calendar = Calendar.getInstance( environment.getLocale() );
        calendar.setTime( time );
        calendar.clear( Calendar.HOUR );
        calendar.clear( Calendar.HOUR_OF_DAY );
        calendar.clear( Calendar.MINUTE );
        calendar.clear( Calendar.SECOND );
        if( firstDayOfWeek != null )
        {
            calendar.setFirstDayOfWeek( firstDayOfWeek.intValue() );
        }
        if( firstWeekOfYear != null )
        {
            // firstWeekOfYear 1, 2 and 3 map to a minimum of 1, 4 and 7 days in the first week;
            // any other value keeps the locale default.
            switch( firstWeekOfYear.intValue() )
            {
                case 1:
                    calendar.setMinimalDaysInFirstWeek( 1 );
                    break;
                case 2:
                    calendar.setMinimalDaysInFirstWeek( 4 );
                    break;
                case 3:
                    calendar.setMinimalDaysInFirstWeek( 7 );
                    break;
                default:
                    break;
            }
        }
        if( intervalLower.equals( "ww" ) )
        {
            return calendar.get( Calendar.WEEK_OF_YEAR );
        }
        if( intervalLower.equals( "y" ) )
        {
            return calendar.get( Calendar.DAY_OF_YEAR );
        }
        return null;
    }

    /**
     * only for private usage to map a DatePart call back to the right functions
     *
     * @param interval type
     * @param time value
     * @return the date part value
     */
    final Object datePartByName( String interval, Date time, Number firstDayOfWeek )
    {
        return datePartByName( interval, time, firstDayOfWeek, null );
    }

    /**
     * default call of datePartByName without any first day of week or week of year parameter
     *
     * @param interval type
     * @param time value
     * @return the date part value
     */
    final Object datePartByName( String interval, Date time )
    {
        return datePartByName( interval, time, null, null );
    }

    /**
     * @param numberObj number object
     * @param formatObj format object
     * @param separatorObj separator object
     * @return returns a formated value
     */
    String formatValue( Object numberObj, Object formatObj, Object separatorObj )
    {
        // With a String format and a Number third argument, the third argument is treated as the
        // decimal count and no separators are given.
        if( formatObj != null && formatObj instanceof String //
                && separatorObj != null && separatorObj instanceof Number )
        {
            return formatValue( numberObj, formatObj, separatorObj, null, null );
        }
        else
        {
            return formatValue( numberObj, formatObj, separatorObj, null );
        }
    }

    /**
     * @param numberObj number object
     * @param formatObj format object
     * @param separatorObj separator object
     * @param decimalObj decimal object
     * @return returns a formated value
     */
    String formatValue( Object numberObj, Object formatObj, Object separatorObj, Object decimalObj )
    {
        if( numberObj == null )
        {
            return null;
        }
        if( formatObj != null && formatObj instanceof String //
                && separatorObj != null && separatorObj instanceof Number //
                && decimalObj != null && decimalObj instanceof String )
        {
            return formatValue( numberObj, formatObj, separatorObj, decimalObj, null );
        }

        // In any other case the second argument is not a pattern: it is shifted to the decimal
        // count slot, and the rest become the grouping and decimal separators.
        return formatValue( numberObj, null, formatObj, separatorObj, decimalObj );
    }

    /**
     * Normalize the pattern to a common used symbol set.
     *
     * @param pattern to normalize to a number pattern
     * @return logical equal normalized pattern.
     */
    private String normalizePattern( String pattern )
    {
        // A null pattern becomes the plain digit pattern "#".
        if( pattern == null || pattern.equals( "#" ) )
        {
            return "#";
        }
        // Only '#', '0', the first '.' and any ',' before that '.' are kept, and a ',' is never
        // repeated. Example: "##,,#.0.0x" becomes "##,#.00".
        boolean prevIsSeparator = false;
        boolean prevIsDecimal = false;
        StringBuilder normalizedFormat = new StringBuilder( pattern.length() );
        for( int i = 0; i < pattern.length(); i++ )
        {
            char ch = pattern.charAt( i );
            switch( ch )
            {
                case '#':
                case '0':
                    normalizedFormat.append( ch );
                    prevIsSeparator = false;
                    break;
                case '.':
                    if( !prevIsDecimal )
                    {
                        normalizedFormat.append( ch );
                        prevIsDecimal = true;
                    }
                    break;
                case ',':
                    if( !prevIsSeparator && !prevIsDecimal )
                    {
                        normalizedFormat.append( ch );
                        prevIsSeparator = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return normalizedFormat.toString();
    }

    /**
     * @param numberObj number object
     * @param formatObj1 first format object
     * @param formatObj2 second format object
     * @param separatorObj separator object
     * @param decimalObj decimal object
     * @return returns a formated value
     */
    String formatValue( Object numberObj, Object formatObj1, Object formatObj2, Object separatorObj, Object decimalObj )
    {
        if( numberObj == null )
        {
            return null;
        }
        String currencySymbol = null;

        // A currency value with any explicit formatting argument keeps only the currency symbol,
        // which is appended after the number later. With no such argument it is formatted
        // completely by the currency locale.
        if( FormulaNumber.isCurrencyValue( numberObj ) )
        {
            if( formatObj1 instanceof String || //
                    formatObj2 instanceof Number || //
                    separatorObj instanceof String || //
                    decimalObj instanceof String )
            {
                NumberFormat currencyFormat = FormulaFormatUtil.getCurrencyFormat( environment.getCurrencyLocale() );
                currencySymbol = currencyFormat.getCurrency().getSymbol();
            }
            else
            {
                NumberFormat currencyFormat = FormulaFormatUtil.getCurrencyFormat( environment.getCurrencyLocale() );
                return currencyFormat.format( numberObj );
            }
        }
        if( numberObj instanceof Number )
        {
            NumberFormat baseNumberFormat = FormulaFormatUtil.getNumberFormat( environment.getNumberLocale() );
            // Cloned because the shared number format is about to be changed here.
            NumberFormat numberFormat = (NumberFormat)baseNumberFormat.clone();
            int decumalCount = -1;
            if( formatObj2 != null && formatObj2 instanceof Number ) // decimal connt
            {
                decumalCount = ( (Number)formatObj2 ).intValue();
            }
            DecimalFormatSymbols decimalFormatSymbols = null;
            // Only the first character of the grouping and decimal separator strings is used; an
            // empty string keeps the locale's default symbols.
            if( separatorObj instanceof String ) // grouping separator
            {
                char[] arr = ( (String)separatorObj ).toCharArray();
                if( arr.length != 0 )
                {
                    decimalFormatSymbols = new DecimalFormatSymbols( environment.getLocale() );
                    char separator = arr[0];
                    decimalFormatSymbols.setGroupingSeparator( separator );
                    ( (DecimalFormat)numberFormat ).setDecimalFormatSymbols( decimalFormatSymbols );
                }
            }
            if( decimalObj instanceof String ) // decimal separator String
            {
                char[] arr = ( (String)decimalObj ).toCharArray();
                if( arr.length != 0 )
                {
                    if( decimalFormatSymbols == null )
                    {
                        decimalFormatSymbols = new DecimalFormatSymbols( environment.getLocale() );
                    }
                    char decimalSeparator = arr[0];
                    decimalFormatSymbols.setDecimalSeparator( decimalSeparator );
                    ( (DecimalFormat)numberFormat ).setDecimalFormatSymbols( decimalFormatSymbols );
                }
            }
            if( formatObj1 instanceof String )
            {
                String format = normalizePattern( (String)formatObj1 );
                String fullformat = format;
                boolean grouping = false;
                boolean decimal = false;
                int maxDecimal = 0;
                if( format.indexOf( '.' ) >= 0 )
                {
                    decimal = true;
                    // maxDecimal is the number of places after the '.', so "#,##0.000" gives 3.
                    maxDecimal = format.length() - format.indexOf( '.' ) - 1;
                    if( decumalCount >= 0 && decumalCount < maxDecimal )
                    {
                        // cut the format string to the requested decimal places
                        format = format.substring( 0, format.indexOf( '.' ) + decumalCount + 1 );
                    }
                }
                if( format.indexOf( ',' ) >= 0 )
                {
                    grouping = true;
                    numberFormat.setGroupingUsed( grouping );
                }
                if( decumalCount >= 0 ) // decimal count
                {
                    // The decimal count can lower the number of fraction digits but never raise it
                    // above what the pattern allows.
                    if( maxDecimal < decumalCount )
                    {
                        ( (DecimalFormat)numberFormat ).setMaximumFractionDigits( maxDecimal );
                    }
                    else
                    {
                        ( (DecimalFormat)numberFormat ).setMaximumFractionDigits( decumalCount );
                    }
                }
                ( (DecimalFormat)numberFormat ).applyPattern( format );
                String now = null;
                try
                {
                    now = numberFormat.format( numberObj );
                }
                catch( Exception ex )
                {
                    BaseUtils.printStackTrace( ex );
                    return currencySymbol != null ? numberObj.toString() + " " + currencySymbol : numberObj.toString();
                }
                // The pattern still uses '.' and ','. Swapping them for the separators actually
                // used lets the alignment below find the same decimal position in both the pattern
                // and the formatted number.
                String sDecimalSep = "."; //$NON-NLS-1$
                if( decimal )
                {
                    if( decimalObj instanceof String )
                    {
                        sDecimalSep = (String)decimalObj;
                    }
                    else
                    {
                        sDecimalSep = Character.toString( ( (DecimalFormat)baseNumberFormat )
                                .getDecimalFormatSymbols().getDecimalSeparator() );
                    }
                    if( !sDecimalSep.equals( "." ) )
                    {
                        fullformat = fullformat.replaceAll( "\\.", Matcher.quoteReplacement( sDecimalSep ) ); //$NON-NLS-1$
                    }
                }
                if( grouping && separatorObj instanceof String )
                {
                    String sSeparator = (String)separatorObj;
                    if( !sSeparator.equals( "," ) ) //$NON-NLS-1$
                    {
                        fullformat = fullformat.replaceAll( ",", Matcher.quoteReplacement( sSeparator ) ); //$NON-NLS-1$
                    }
                }
                // align the formatted number and the format at the decimal separator
                int formatDecimalPos = decimal ? fullformat.indexOf( sDecimalSep ) : fullformat.length();
                // A number without a decimal separator is treated as if it ended with one, so its
                // integer part still lines up with the pattern.
                int numberDecimalPos = now.lastIndexOf( sDecimalSep ) >= 0 ? now.lastIndexOf( sDecimalSep ) : now.length();
                // The longer integer part decides where the decimal separators meet, and the
                // longer fraction part decides the total width.
                int start = Math.max( numberDecimalPos, formatDecimalPos );
                int last = start + Math.max( now.length() - numberDecimalPos, fullformat.length() - formatDecimalPos );
                StringBuilder buffer = new StringBuilder( last );
                int startStr = start - formatDecimalPos;
                int startNum = start - numberDecimalPos;
                for( int i = 0; i < last; i++ )
                {
                    // Positions before the number starts, or after it ends, count as empty and
                    // show as a space unless the pattern has '0' there.
                    char digit = i >= startNum ? (i - startNum < now.length() ? now.charAt( i - startNum ) : ' ') : ' ';
                    // Pattern positions to the left of the pattern are read as '#', so extra
                    // integer digits of the number are copied through unchanged.
                    char formatChar = i >= startStr ? fullformat.charAt( i - startStr ) : '#';
                    switch( formatChar )
                    {
                        case '0':
                            if( digit == ' ' )
                            {
                                digit = '0';
                            }
                            buffer.append( digit );
                            break;
                        default:
                            buffer.append( digit );
                            break;
                    }
                }
                fullformat = buffer.toString();
                return currencySymbol != null ? ( fullformat + " " + currencySymbol ) : fullformat; //$NON-NLS-1$
            }

            if( decumalCount >= 0 )
            {
                // use the decimal count as the number of decimals
                numberFormat.setMinimumFractionDigits( decumalCount );
                numberFormat.setMaximumFractionDigits( decumalCount );
            }
            // Grouping is on only when custom separator symbols are present; otherwise the result
            // has no grouping at all.
            if( decimalFormatSymbols != null )
            {
                // format the number with the requested separator
                ( (DecimalFormat)numberFormat ).setDecimalFormatSymbols( decimalFormatSymbols );
                ( (DecimalFormat)numberFormat ).setGroupingSize( 3 );
                numberFormat.setGroupingUsed( true );
            }
            else
            {
                numberFormat.setGroupingUsed( false );
            }
            try
            {
                String now = numberFormat.format( numberObj );
                return currencySymbol == null ? now : ( now + " " + currencySymbol ); //$NON-NLS-1$
            }
            catch( Exception ex )
            {
                BaseUtils.printStackTrace( ex );
            }
        }
        if( numberObj instanceof Date )
        {
            if( formatObj1 != null && formatObj1 instanceof String )
            {
                // Dates are formatted with the default-locale SimpleDateFormat, not the
                // environment locale.
                return ( new SimpleDateFormat( (String)formatObj1 ) ).format( (Date)numberObj );
            }
        }
        return numberObj.toString();
    }

    Boolean likeAny( String value, Object[] patterns )
    {
        for( int i = 0; i < patterns.length; ++i )
        {
            if( likeMatch( value, patterns[i] ).booleanValue() )
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    Boolean likeMatch( Object left, Object right )
    {
        if( left == null || right == null )
        {
            return Boolean.FALSE;
        }
        // always do case insensitive match
        String string = toStringValue( left, false ).toUpperCase();

        // An array on the right matches when any element matches.
        if( right instanceof Object[] )
        {
            return likeAny( string, (Object[])right );
        }
        return StringFunctions.likeCaseSensitive( string, toStringValue( right, false ).toUpperCase() );
    }

    /**
     * Check if the ex is a FormulaException or create new
     *
     * @param e the exception to check and may wrape in FormulaException
     * @param node the node used in case that node is a {@link ChildNode}
     * @return the FormulaException
     */
    static ReportException toFormulaException( Exception e, Evaluable node )
    {
        // An existing FormulaException is returned as it is so that its position is kept.
        if( e instanceof FormulaException )
        {
            return (FormulaException)e;
        }
        return FormulaCalendarUtil.createFormulaError( ErrorCode.FormulaError, e, node );
    }

    /**
     * Returns the default value using the given types
     *
     * @param type To identify which default value should be returned
     * @param position The position of the causing node
     * @param applybehavior true the default value is application of a null behavior, false logs a debug message for
     *            a non type safe default value
     * @param context current context of execution
     * @return the default value using the given type
     * @throws FormulaException may thrown by {@link FormulaContext#getCurrentFunction()}
     */
    static Object defaultValue( int type, FormulaPosition position, boolean applybehavior, FormulaContext context )
            throws FormulaException
    {
        // The type codes 6, 7, 8 and 11 get a typed default of 0, false or the empty string; every
        // other code gets the untyped ChildNode.DEFAULT_VALUE.
        switch( type )
        {
            case 6:
            case 7:
                return 0;
            case 8:
                return Boolean.FALSE;
            case 11:
                return ""; // empty string
            default:
                if( !applybehavior )
                {
                    if( BaseUtils.isDebug() )
                    {
                        // cannot create a type safe value use other default
                        BaseUtils.debug( "Using non-typesafe default value in formula "
                                + ( context != null && context.getCurrentFunction() != null
                                        ? context.getCurrentFunction().getName()
                                        : "UNKNOWN" ) );
                    }
                }
                return ChildNode.DEFAULT_VALUE;
        }
    }

    /**
     * Applies the null behavior of the context. It will return a default value if the value is null and a null
     * behavior is set.
     *
     * @param value the object that is checked
     * @param expectedType the expected type of the value
     * @param context context of current execution
     * @return the value or the default value depending on the behavior
     * @throws ReportException can be ignored
     */
    static Object applyNullBehavior( Object value, int expectedType, FormulaContext context ) throws ReportException
    {
        // A null behavior of 0 leaves null values unchanged.
        if( context.getNullBehavior() != 0 && value == null )
        {
            return defaultValue( expectedType, null, true, context );
        }
        return value;
    }

    static FormulaPosition positionOf( Evaluable input, FormulaPosition defaultPosition )
    {
        if( input != null && input instanceof ChildNode )
        {
            return ( (ChildNode)input ).getPosition();
        }
        return defaultPosition;
    }

    /**
     * Evaluates the given input node
     *
     * @param input the input node to evaluate
     * @param defaultPosition the position to use for exception when the input evaluable is no {@link ChildNode}
     * @param expectedType To compute the {@link #defaultValue(int, FormulaPosition, boolean, FormulaContext)}, when
     *            the nullBehavior indicate ({@link FormulaContext#getNullBehavior()}) has an effect
     * @param context current context of execution
     * @return the evaluated input or null
     * @throws ReportException if the Evaluation of the input fails or the computation of a default value
     */
    public static Object evaluate( Evaluable input, FormulaPosition defaultPosition, int expectedType,
            FormulaContext context ) throws ReportException
    {
        try
        {
            FormulaPosition position = defaultPosition;
            // In debug mode the debugger can supply the result itself; RETURN_NULL stands for a
            // real null, and a plain null means evaluation goes on normally.
            if( context.isDebug() )
            {
                if( input instanceof ChildNode )
                {
                    FormulaPosition childPosition = ( (ChildNode)input ).getPosition();
                    if( childPosition != null )
                    {
                        position = childPosition;
                    }
                }
                Object result = context.handleCall( input, position, expectedType, context );
                if( result != null )
                {
                    if( result == IFormulaDebugger.RETURN_NULL )
                    {
                        return null;
                    }
                    return result;
                }
            }
            if( context.getNullBehavior() != 0 )
            {
                if( input == null )
                {
                    return defaultValue( expectedType, defaultPosition, true, context );
                }
                Object result = input.eval( context );
                // A null from an ExitLoop is passed through and never replaced or reported.
                if( result == null && !( input instanceof ExitLoop ) )
                {
                    // Null behavior 1 replaces null with a default value; Integer.MIN_VALUE as the
                    // expected type means the node's own type is used.
                    if( context.getNullBehavior() == 1 )
                    {
                        if( expectedType == Integer.MIN_VALUE )
                        {
                            expectedType = input.getValueType( context );
                        }
                        boolean appliedBehavior = true;
                        // A constant with code 2400 gives its default without the behavior flag,
                        // so debug mode logs a non-typesafe default.
                        if( input instanceof ConstantValue && //
                                ( (ConstantValue)input ).getCode() == 2400 )
                        {
                            appliedBehavior = false;
                        }
                        return defaultValue( expectedType, positionOf( input, defaultPosition ), appliedBehavior,
                                context );
                    }
                    // Null behavior 2 turns any null result into an error at the node's position.
                    if( context.getNullBehavior() == 2 )
                    {
                        throw AstFormulaException.create( ErrorCode.NullValueOccurred,
                                positionOf( input, defaultPosition ) );
                    }
                }
                return result;
            }
            return input != null ? input.eval( context ) : null;
        }
        catch( ReportException | Error | RuntimeException t )
        {
            if( context.isDebug() )
            {
                // A FormulaStopException is not reported to the debugger but is still rethrown.
                if( t.getClass() != FormulaStopException.class )
                {
                    if( input instanceof ChildNode )
                    {
                        FormulaPosition childPosition = ( (ChildNode)input ).getPosition();
                        if( childPosition != null )
                        {
                            defaultPosition = childPosition;
                        }
                    }
                    context.handleException( input, defaultPosition, expectedType, context, t );
                }
            }
            throw t; // NOPMD // rethrow exception
        }
    }

    /**
     * Calculates the difference between two dates, expressed in the specified measurement.
     *
     * @param interval the specified interval As a date is interpreted in GMT this function normalizes it to a GMT based
     *            {@link Date} object (so GMT-1 is changed to GMT)
     * @return the difference between two dates
     */
    final static Number dateDiff( Object interval, Object date1, Object date2, Object firstDayOfWeek )
    {
        if( date1 == null || date2 == null )
        {
            return null;
        }
        // Both dates must be Date instances; null on either side returns null before this check.
        if( !( date1 instanceof Date ) || !( date2 instanceof Date ) )
        {
            throw new ArithmeticException( "dateDiff: A datetime is required here: " + date1 + " " + date2 );
        }

        if( interval instanceof String )
        {
            if( date1 instanceof Time && date2 instanceof Time )
            {
                // Set to same time on 1970
                date1 = new Time( ( (Time)date1 ).getHours(), ( (Time)date1 ).getMinutes(),
                        ( (Time)date1 ).getSeconds() );
                date2 = new Time( ( (Time)date2 ).getHours(), ( (Time)date2 ).getMinutes(),
                        ( (Time)date2 ).getSeconds() );
            }
            // Subtracting each date's own time-zone offset lets whole-unit divisions below count
            // boundaries in local wall-clock time.
            long time1 = ( (Date)date1 ).getTime() - ( (Date)date1 ).getTimezoneOffset() * 60 * 1000; // make the time
                                                                                                      // base also a
                                                                                                      // GMT based
                                                                                                      // value
            long time2 = ( (Date)date2 ).getTime() - ( (Date)date2 ).getTimezoneOffset() * 60 * 1000;
            if( interval.equals( "ms" ) )
            {
                return Long.valueOf( time2 - time1 );
            }
            if( interval.equals( "s" ) )
            {
                // Each value is truncated to whole units before subtracting, so a boundary crossed
                // counts as one. Example: 0.9 s and 1.1 s are 1 s apart.
                long n = time2 / 1000 - time1 / 1000;
                return Long.valueOf( n );
            }
            if( interval.equals( "n" ) )
            {
                long m = time2 / 60000 - time1 / 60000;
                return Long.valueOf( m );
            }
            if( interval.equals( "h" ) )
            {
                long h = time2 / 3600000 - time1 / 3600000;
                return Integer.valueOf( (int)h );
            }
            else if( date1 instanceof Time || date2 instanceof Time )
            {
                throw new IllegalArgumentException( "dateDiff: cannot use interval '" + interval
                        + "' for time values, only 'ms', 's', 'n' and 'h' are allowed in that case" );
            }

            // date part
            long day = time2 / 86400000 - time1 / 86400000;
            if( interval.equals( "d" ) )
            {
                return Integer.valueOf( (int)day );
            }
            // Week counts whole 7-day blocks and truncates toward zero.
            long week = day / 7;
            if( interval.equals( "w" ) )
            {
                return Integer.valueOf( (int)week );
            }
            if( interval.equals( "ww" ) ) // week with specified week day
            {
                int wd = 0;
                if( firstDayOfWeek instanceof Number )
                {
                    // firstDayOfWeek runs from 1 to 7 and is shifted to the 0 to 6 range of
                    // Date.getDay(); out-of-range values fall back to 0, Sunday.
                    wd = ( (Number)firstDayOfWeek ).intValue() - 1;
                    if( wd < 0 || wd > 6 )
                    {
                        wd = 0;
                    }
                }
                int w1;
                int w2;
                int inc;
                // w1 is the weekday after the later date and w2 the weekday of the earlier one,
                // swapped for a negative span so that inc keeps the sign.
                if( time1 <= time2 )
                {
                    w1 = ( (Date)date2 ).getDay();
                    w2 = ( (Date)date1 ).getDay();
                    inc = 1;
                }
                else
                {
                    w1 = ( (Date)date1 ).getDay();
                    w2 = ( (Date)date2 ).getDay();
                    inc = -1;
                }

                w1 = ( w1 + 1 ) % 7; // next week day
                boolean counted = w2 > w1 || day != 0 && w2 == w1;
                // One more week is counted when the chosen first weekday falls in the leftover
                // days that are not a full 7-day block.
                if( counted && wd > w2 || counted && wd < w1 || !counted && w2 < wd && wd < w1 )
                {
                    week += inc;
                }
                return Integer.valueOf( (int)week );
            }
            int year1 = ( (Date)date1 ).getYear() + 1900;
            int year = ( (Date)date2 ).getYear() + 1900 - year1;
            boolean sameYear = year == 0;
            if( interval.equals( "yyyy" ) )
            {
                return year;
            }
            if( interval.equals( "m" ) )
            {
                if( sameYear )
                {
                    return ( (Date)date2 ).getMonth() - ( (Date)date1 ).getMonth();
                }
                // Across years the month difference is made from absolute month indexes and keeps
                // its sign, as within one year.
                int month = ( (Date)date1 ).getMonth() + ( (Date)date1 ).getYear() * 12;
                month -= ( (Date)date2 ).getMonth() + ( (Date)date2 ).getYear() * 12;
                if( month < 0 )
                {
                    return month * -1;
                }
                return -month;
            }
            if( interval.equals( "q" ) )
            {
                if( sameYear )
                {
                    return ( (Date)date2 ).getMonth() / 3 - ( (Date)date1 ).getMonth() / 3;
                }
                if( year > 0 )
                {
                    // Example: from November 2020 (quarter index 3) to February 2021 (quarter
                    // index 0), year is 1, giving 4*0 + (4 + 0 - 3) = 1.
                    return 4 * ( year - 1 ) + ( 4 + ( (Date)date2 ).getMonth() / 3 - ( (Date)date1 ).getMonth() / 3 );
                }
                return 4 * ( year + 1 ) - ( (Date)date1 ).getMonth() / 3 - ( 4 - ( (Date)date2 ).getMonth() / 3 );
            }
        }
        // Reached for a non-String interval and for any unrecognised interval name.
        throw new ArithmeticException(
                "dateDiff: A String of the format 'ms', 's', 'n', 'h', 'd', 'w', "
                        + "'ww', 'm', 'q', or 'yyyy' is required here: " + interval );
    }

    /**
     * Calculates the difference between two dates, expressed in the specified measurement.
     *
     * @param interval the specified interval As a date is interpreted in GMT this function normalizes it to a GMT based
     *            {@link Date} object (so GMT-1 is changed to GMT)
     * @return the difference between two dates
     */
    final static Object dateDiffDefault( Object interval, Object date1, Object date2 )
    {
        return dateDiff( interval, date1, date2, null );
    }

    /**
     * retuen the quarter value for a month value
     *
     * @param monthValue the month value with 1 base
     * @return the quarter value (1,2,3 or 4)
     */
    final static int quarter( int monthValue )
    {
        if( monthValue >= 1 && monthValue <= 3 )
        {
            return 1;
        }
        if( monthValue >= 4 && monthValue <= 6 )
        {
            return 2;
        }
        if( monthValue >= 7 && monthValue <= 9 )
        {
            return 3;
        }
        if( monthValue >= 10 && monthValue <= 12 )
        {
            return 4;
        }
        // Values outside 1 to 12 give 0.
        return 0;
    }

    /**
     * Checks whether the node is a binary operator with a named variable on its left side.
     *
     * @param node the node to test
     * @return true if the left side of the binary operator node is a named variable
     */
    protected static boolean isNamedVariable( Evaluable node )
    {
        if( node instanceof BinaryOperator && ( (BinaryOperator)node ).getLeft() instanceof NamedVariable )
        {
            return true;
        }
        return false;
    }
}
