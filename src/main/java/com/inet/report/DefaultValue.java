package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.Serializable;
import java.util.Base64;
import java.util.Objects;

/**
 * Default value is used by a prompt to show it's default value, or to generate multiple {@link ParameterValue}, in the
 * way {@link DynamicValueProvider} is used to do so.
 *
 */
@PublicApi
public class DefaultValue implements Serializable, Cloneable {

    private Object value;

    private String description;

    private final int type;

    /**
     * Leaves the value null and skips the value-type check; only subclasses can use this.
     */
    protected DefaultValue( String description, int type ) {
        this.type = validateType( type );
        this.description = description;
    }

    /**
     * Create a new default value.
     *
     * @param value the value itself
     * @param description the user visible (localized) description of that value
     * @param type the datatype of the value
     */
    public DefaultValue( Object value, String description, int type ) {
        this.value = value;
        this.description = description;
        // The type is validated before the value check, so an unknown type is reported even if the
        // value would fit.
        this.type = validateType( type );
        if( !checkValueType( value, type ) ) {
            throw new IllegalArgumentException( "illegal value for given value type, value=" + value + ", type =" + type );
        }
    }

    /**
     * Creates a new default value without a given datatype.
     *
     * @param value the value itself
     * @param description the user visible (localized) description of that value
     */
    public DefaultValue( Object value, String description ) {
        this( value, description, -1 );
    }

    /**
     * checks for valid default value type.
     *
     * @param type of value
     * @return type given by parameter
     */
    /**
     * Checks whether the value fits the value type: dates for the date and time types, numbers for number and currency,
     * booleans and strings. Null values, other types and both ends of a range that fit are accepted.
     *
     * @param value the value to check
     * @param valueType the value type
     * @return true if the value fits the type
     */
    static boolean checkValueType( Object value, int valueType ) {
        if( value == null ) {
            return true;
        }
        if( value instanceof FormulaRange ) {
            return checkValueType( ((FormulaRange)value).getFrom(), valueType ) && checkValueType( ((FormulaRange)value).getTo(), valueType );
        }
        switch( valueType ) {
            case 9:
            case 10:
            case 15:
                return value instanceof java.util.Date;
            case 7:
            case 6:
                return value instanceof Number;
            case 8:
                return value instanceof Boolean;
            case 11:
                return value instanceof String;
            default:
                return true;
        }
    }

    private int validateType( int type ) {
        // Any type other than -1 is reduced modulo 128 first, so for example 139 is accepted and
        // stored as 11; -1 means no type is given.
        if( type != -1 ) {
            type %= 128;
        }
        if( type == 11
            || type == 6
            || type == 7
            || type == 15
            || type == 9
            || type == 10
            || type == 8
            || type == 14
            || type == -1 ) {
            return type;
        }
        throw new IllegalArgumentException( "field type must be one of the valid Field types, but it is:" + type );
    }

    /**
     * Creates a DefaultValue by parsing the given formula.
     *
     * @param formula which should be parsed
     * @param description the description of value
     * @param e the engine used for parsing
     * @return the DefaultValue with resultType from parsing formula
     * @throws ReportException a parsing error.
     */
    public static DefaultValue createDefaultValueFromFormula( String formula, String description, Engine e ) throws ReportException {
        Object convertedValue = e.renderer.getFormula().parseCmpEvalNoTypeCheck( formula, false, null, null );
        return new DefaultValue( convertedValue, description );
    }

    /**
     * Creates a DefaultValue by parsing the given formula.
     *
     * @param formula which should be parsed
     * @param description the description of value
     * @param subValueType a type constant for every field in result
     * @param e the engine used for parsing
     * @return the DefaultValue with resultType from parsing formula
     * @throws ReportException a parsing error.
     */
    public static DefaultValue createDefaultValueFromFormula( String formula, String description, int subValueType, Engine e ) throws ReportException {
        Object convertedValue = e.renderer.getFormula().parseCmpEvalNoTypeCheck( formula, false, null, null );
        return new DefaultValue( convertedValue, description, subValueType );
    }

    /**
     * Creates a {@link FormulaDefaultValue} that will change it's value on runtime according to its given {@code formulaField} which is parsed by the formula engine. 
     * 
     * 
     * @param formulaField where its formula determines the value of this default value
     * @param description the description of value
     * @param subValueType a type constant for every field in result
     * @param e the report engine
     * @return A new {@link FormulaDefaultValue} for the given {@code formulaField}
     */
    public static FormulaDefaultValue createFormulaFieldDefaultValueFromFormula( FormulaField formulaField, String description, int subValueType, Engine e ) {
        return new FormulaDefaultValue( formulaField, description, subValueType );
    }
    
    /**
     * Creates a DefaultValue from the given BASE64 encoded {@link String}.
     * 
     * @param Base64Value the raw value of the {@link DefaultValue} as a {@link String} with the Base64 representation. 
     * @param description the description of the {@link DefaultValue}
     * @return a new instance of {@link DefaultValue}
     */
    public static DefaultValue createBinaryDefaultValue( String Base64Value, String description ) {
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] rawImage = decoder.decode( Base64Value );
        // The value is the decoded bytes, stored with type 14; an invalid Base64 string makes the
        // decoder throw IllegalArgumentException.
        return new DefaultValue( rawImage, description, 14 ); 
    }

    /**
     * Returns the {@link DefaultValue} as such.
     *
     * @return the value itself
     */
    public Object getValue() {
        return value;
    }

    /**
     * Set the {@link DefaultValue}'s raw value as such.
     *
     * @param value the value
     */
    public void setValue( Object value ) {
        this.value = value;
    }

    /**
     * Return the {@link DefaultValue}'s description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the description.
     *
     * @param description the new description of the value
     */
    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * Returns the type constant associated with this class
     * 
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object other ) {
        if( other instanceof DefaultValue ) {

            DefaultValue value = (DefaultValue)other;
            if( Objects.equals( value.description, description ) &&
                value.type == type &&
                Objects.equals( value.value, this.value ) ) {

                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Combining with OR keeps the hash consistent with equals, since equal objects give equal
        // bits, but many different values share the same hash.
        int h = type;
        if( value != null ) {
            h |= value.hashCode();
        } else {
            h |= 1;
        }
        if( description != null ) {
            h |= description.hashCode();
        } else {
            h |= 2;
        }
        return h;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Goes through the validating constructor, so a subclass is cloned as a plain DefaultValue
        // and the value type is checked again.
        return new DefaultValue( value, description, type );
    }

}
