package com.inet.report.database.sql;

import com.inet.annotations.InternalApi;
import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaEvaluator;
import com.inet.report.FormulaField;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.i18n.ErrorCode;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Replaces prompt and formula placeholders in SQL requests.
 */
@InternalApi
public class PromptPlaceholderReplacer {

    private SqlSyntax syntax;

    /**
     * Defaults to true, so string prompts are inserted as quoted SQL literals unless this is
     * turned off.
     */
    private boolean quoteStringPrompts = true;

    /**
     * When true, prompts without a value get a dummy value of their type, so a table check can
     * still run the SQL.
     */
    private boolean calledToCheckTableSource;

    /**
     * Create an instance of PromptPlaceholderReplacer
     *
     * @param sqlSyntax the sql syntax
     */
    public PromptPlaceholderReplacer( SqlSyntax sqlSyntax ){
        this.syntax = sqlSyntax;
    }

    /**
     * Set if the values of string prompts are converted to quoted sql values.
     *
     * @param quoteStringPrompts true if string prompts are quoted.
     * @return this instance.
     */
    public PromptPlaceholderReplacer setQuoteStringPrompts( boolean quoteStringPrompts ){
        this.quoteStringPrompts = quoteStringPrompts;
        return this;
    }

    /**
     * Set if this replacer is used to get the table data of selected table or to check if a table can be added in
     * datasource.
     *
     * @param calledToCheckTableSource true if only to check.
     * @return this instance.
     */
    public PromptPlaceholderReplacer setCalledToCheckTableSource( final boolean calledToCheckTableSource ){
        this.calledToCheckTableSource = calledToCheckTableSource;
        return this;
    }

    /**
     * Replace placeholders (prompt, formula) with its values.
     *
     * @param sql the sql command
     * @param fields the Fields of the report
     * @return the sql command with the replaced placeholders
     * @throws ReportException if a placeholder is unknown or its value is not available
     */
    public String replace( String sql, Fields fields ) throws ReportException {
        Map<String, PlaceholderValue> placeholderFieldsMap = null;

        String requestText = sql;

        // Delimiters come back as tokens so that offsets can be tracked. For example, "{?Name}"
        // yields "{", "?", "Name", "}". A space is also a delimiter, so a name with spaces is
        // collected from several tokens.
        StringTokenizer requestTokenizer = new StringTokenizer( sql, "{}'?@ ", true );
        // The offset of the current token in requestText, which is the rewritten text. It always
        // moves forward by the length of what is now in the text.
        int currentPosition = 0;
        // Toggled on every single quote. A doubled quote toggles twice and leaves the state
        // unchanged.
        boolean insideTextQuotation = false;
        boolean placeHolderBoundary = false;
        while( requestTokenizer.hasMoreTokens() ){

            String tokenValue = requestTokenizer.nextToken();
            // Only a '?' or '@' that directly follows '{' starts a placeholder. Any other token
            // resets the flag.
            if( tokenValue.equals( "{" ) ){
                placeHolderBoundary = true;
            }else if( (tokenValue.equals( "?" ) || tokenValue.equals( "@" )) && placeHolderBoundary ){
                String token = tokenValue;
                String name = "";
                // currentPosition is the index of '?' or '@', so the '{' sits at currentPosition -
                // 1. After the name loop, endPosition is the index of '}'. For "a {?x} b": '{' is
                // at 2, '?' at 3 and '}' at 5, and characters 2..5 are replaced.
                int endPosition = currentPosition + 1;
                while( requestTokenizer.hasMoreTokens() ){
                    tokenValue = requestTokenizer.nextToken();
                    if( tokenValue.equals( "}" ) ){
                        break;
                    }
                    name += tokenValue;
                    endPosition += tokenValue.length();
                }
                // The map is built only on the first placeholder, so SQL without placeholders
                // never reads prompts or evaluates formulas. Prompts go in first; a formula with
                // the same placeholder key replaces the prompt.
                if( placeholderFieldsMap == null ){
                    placeholderFieldsMap = new HashMap<>();

                    addPromptFields( calledToCheckTableSource, fields, placeholderFieldsMap );

                    addFormulaFields( calledToCheckTableSource, fields, placeholderFieldsMap );
                }
                PlaceholderValue placeholderField =
                        (PlaceholderValue)placeholderFieldsMap.get( "{" + token + name.toLowerCase() + "}" );
                if( placeholderField == null ){
                    throw ReportExceptionFactory.createReportException( token.equals( "?" ) ? ErrorCode.PromptIsUsed
                            : ErrorCode.FormulaIsUsed, name );
                }
                // Only formulas that are not evaluated at time 0 are marked unavailable.
                if( !placeholderField.available ){
                    // the formula has no value at this time
                    throw ReportExceptionFactory.createReportException( ErrorCode.FormulaNotBRR, name );
                }
                String sqlValue;
                // Inside a quoted literal, or for value type 11 when quoting is off, the toString
                // value is inserted without any SQL conversion. Inside a quoted literal, single
                // quotes of the value are doubled.
                if( insideTextQuotation || (!quoteStringPrompts && placeholderField.field.getValueType() == 11) ){
                    sqlValue = placeholderField.value.toString();
                    if( insideTextQuotation ){
                        sqlValue = sqlValue.replace( "'", "''" );
                    }
                }else{
                    sqlValue = ConstantValue.valueToSql( placeholderField.value, null, syntax );
                }
                // replace the whole placeholder including the curly braces
                requestText = requestText.substring( 0, currentPosition - 1 ) + sqlValue
                        + requestText.substring( endPosition + 1 );

                // The '{' had already advanced the offset by 1, hence the -1. This leaves
                // currentPosition just past the inserted value. For example, "{?x} and" replaced
                // by 'abc' gives 1 + 5 - 1 = 5.
                currentPosition += sqlValue.length() - 1;

                placeHolderBoundary = false;
                // Skips the increment below, because the '}' token is already covered by the
                // replacement.
                continue;
            }else{
                if( tokenValue.equals( "\'" ) ){
                    insideTextQuotation = !insideTextQuotation;
                }
                placeHolderBoundary = false;
            }
            currentPosition += tokenValue.length();
        }
        return requestText;
    }

    /**
     * Adds the formula field values to the field values Map.
     *
     * @param calledToCheckTableSource
     * @param fields the Fields that contain the values.
     * @param placeholderFieldsMap the map to add the values.
     * @throws ReportException
     */
    private static void addFormulaFields( boolean calledToCheckTableSource, final Fields fields,
            Map<String, PlaceholderValue> placeholderFieldsMap ) throws ReportException {
        for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ){// add formulas
            FormulaField formulaField = fields.getFormulaField( i );

            // A formula whose evaluation throws is left out of the map, so a placeholder that uses
            // it fails with FormulaIsUsed.
            try{
                // only formulas with the evaluate time 0 can be evaluated here
                if( formulaField.getEvaluateTime() == 0 ){
                    Object formulaValue = FormulaEvaluator.evaluateRaw( formulaField, null,  null );
                    PlaceholderValue placeholder = new PlaceholderValue( formulaField );
                    placeholder.value = formulaValue;
                    placeholderFieldsMap.put( formulaField.getPlaceholderName().toLowerCase(), placeholder );
                }else{
                    // Registered as unavailable so that replace reports FormulaNotBRR instead of
                    // an unknown formula.
                    placeholderFieldsMap
                            .put( formulaField.getPlaceholderName().toLowerCase(), new PlaceholderValue( formulaField, false ) );
                }
            }catch( ReportException ex ){
                // formulas that cannot be evaluated are skipped
            }
        }
    }

    /**
     * Adds the prompt field values to the field values Map.
     *
     * @param calledToCheckTableSource
     * @param fields the Fields that contain the values.
     * @param placeholderFieldsMap the map to add the values.
     * @throws ReportException
     */
    private static void addPromptFields( boolean calledToCheckTableSource, final Fields fields,
            Map<String, PlaceholderValue> placeholderFieldsMap ) throws ReportException {
        for( int i = 0; i < fields.getPromptFieldsCount(); i++ ){// add prompts
            PromptField promptField = fields.getPromptField( i );
            PlaceholderValue placeholderField = new PlaceholderValue( promptField );
            // The map holds this object, so the value settled below is the one that replace sees.
            placeholderFieldsMap.put( promptField.getPlaceholderName().toLowerCase(), placeholderField );
            placeholderField.value = promptField.getPromptValue();
            // The first default value is used only when no value was set and no default value
            // provider exists.
            if( placeholderField.value == null && !promptField.isValueSet()
                    && promptField.getDefaultValueProvider() == null
                    && promptField.getDefaultValues() != null && promptField.getDefaultValues().length > 0 ){
                // use the first default value if no value was set
                placeholderField.value = promptField.getDefaultValues()[0].getValue();
            }
            // The dummy value is applied only for table checks and only when the value is still
            // missing.
            if( calledToCheckTableSource && placeholderField.value == null ){
                placeholderField.value = defaultValueForType( promptField );
            }
            if( placeholderField.value == null ){
                if( BaseUtils.isDebug() ){
                    BaseUtils.debug(
                            "[Database] PromptField:" + promptField.getName() + "  No value was set. Flag calledToCheckTableSource is "
                                    + calledToCheckTableSource );
                }
                // An empty string is the last fallback, so the map never holds a null value.
                placeholderField.value = "";
            }
            // Multi-value prompts always carry an Object[]. A single value is wrapped into a
            // one-element array.
            if( promptField.getAllowMultipleValues() && !(placeholderField.value instanceof Object[]) ){
                placeholderField.value = new Object[] { placeholderField.value};
            }
        }
    }

    /**
     * @param field
     * @return a default value for a prompt that is needed by calls that check the columns of a table.
     */
    private static Object defaultValueForType( Field field ) {
        // The value type is reduced modulo 128, so, for example, 139 is treated as 11. Date and
        // time defaults use the current clock, so repeated calls differ. Unknown types return
        // null, which addPromptFields then turns into "".
        Object value;
        // the value type without the flag for multiple values
        switch( field.getValueType() % 128 ){
            case 6:
            case 7:
                value = new Double( 0 );
                break;
            case 8:
                value = Boolean.FALSE;
                break;
            case 9:
                value = new Date( System.currentTimeMillis() );
                break;
            case 10:
                value = new Time( System.currentTimeMillis() );
                break;
            case 15:
                value = new Timestamp( System.currentTimeMillis() );
                break;
            case 11:
            case 14:
                value = "test string";
                break;
            default:
                value = null;
                if( BaseUtils.isDebug() ){
                    String type = field.getClass().getSimpleName();
                    BaseUtils.debug(
                            "[Database] " + type + ":" + field.getName() + "  unknown " + type + " type " + field.getValueType() + " in set command parameter" );
                }
        }
        return value;
    }

    /**
     * Container for Fields.
     */
    private static class PlaceholderValue {

        private Field field;

        private Object value;

        /**
         * Stays true except for formulas that are not evaluated at time 0.
         */
        private boolean available = true;

        /**
         * Create a place holder for value for the specified field.
         *
         * @param field the field.
         */
        public PlaceholderValue( Field field ){
            this.field = field;
        }

        /**
         * Create a place holder for value for the specified field.
         *
         * @param field the field.
         * @param available false if the field is not available in this context.
         */
        public PlaceholderValue( Field field, boolean available ){
            this.field = field;
            this.available = available;
        }
    }

}
