/*
 * Represents a literal in a parsed formula: a single value, a fixed keyword constant, or a list of
 * item nodes, and answers the evaluator's questions about it. The constructors set `kind` and
 * `value`, and for most inputs also `valueType`. The array constructor leaves `valueType` at -1 so
 * that `getValueType` can work out the list type later and cache it. `eval` reads that cached type
 * to choose the type every item is converted to, so it depends on `getValueType` having run first.
 * `toSql` and the static `valueToSql` helpers turn the held value into an SQL token, and the
 * `sqlQuoted` flag is passed only into top-level string conversion.
 */
package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.FormulaTypes;
import com.inet.report.formula.TypeMismatch.MismatchType;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A constant value or an array of values in a formula expression.
 */
public class ConstantValue extends FormulaNode implements Serializable {

    /**
     * The held value: a scalar, an `Object[]`/`Evaluable[]` for list nodes, or null for keywords
     * without a value and for unknown kinds.
     */
    Object value;

    /**
     * 2300 marks a list node and -2001 a scalar built from a plain object. Any other number is the
     * keyword kind given to the int constructor. `eval`, `toString` and `setReferencing` test this
     * field rather than the runtime type of `value`.
     */
    int kind;

    /**
     * Starts at -1, meaning not yet known. For list nodes it stays -1 until `getValueType`
     * computes it. It then holds the OR of the item types with bit 0x100 set.
     */
    int valueType = -1;

    /**
     * Constant node without a value.
     */
    static final ConstantValue EMPTY = new ConstantValue( null, 0, null );

    /**
     * Boxed once so that every node built for this keyword shares one `Double`. Its `valueType`
     * becomes 6 through the fallback at the end of the int constructor.
     */
    private static final Double PI = new Double( Math.PI );

    /**
     * Shared boxed integers returned as the values of the color keyword kinds. Like the other
     * integer keywords they get `valueType` 6, and `UNSET_COLOR` is the only negative one.
     */
    private static final Integer BLACK = Integer.valueOf( 0 );

    private static final Integer MAROON = Integer.valueOf( 128 );

    private static final Integer DARK_GREEN = Integer.valueOf( 32768 );

    private static final Integer OLIVE = Integer.valueOf( 32896 );

    private static final Integer DARK_BLUE = Integer.valueOf( 8388608 );

    private static final Integer PURPLE = Integer.valueOf( 8388736 );

    private static final Integer TEAL = Integer.valueOf( 8421376 );

    private static final Integer GRAY = Integer.valueOf( 8421504 );

    private static final Integer SILVER = Integer.valueOf( 12632256 );

    private static final Integer BLUE = Integer.valueOf( 255 );

    private static final Integer GREEN = Integer.valueOf( 65280 );

    private static final Integer YELLOW = Integer.valueOf( 65535 );

    private static final Integer RED = Integer.valueOf( 16711680 );

    private static final Integer MAGENTA = Integer.valueOf( 16711935 );

    private static final Integer CYAN = Integer.valueOf( 16776960 );

    private static final Integer WHITE = Integer.valueOf( 16777215 );

    private static final Integer UNSET_COLOR = Integer.valueOf( -1 );

    private boolean sqlQuoted; // Specifies if the returned sql values are quoted

    /**
     * New array node
     * 
     * @param value the array
     * @param location position in the source code
     */
    public ConstantValue( Evaluable[] value, FormulaPosition location )
    {
        super( location );
        // A list built here keeps `valueType` at -1. `getValueType` then checks the item types and
        // caches the combined type on first call.
        kind = 2300;
        this.value = value;
    }

    /**
     * New constant node
     * 
     * @param value the value of this constant
     * @param valueType the value type, -1 or 0 to detect it from the value
     * @param location position in the source code
     */
    public ConstantValue( Object value, int valueType, FormulaPosition location )
    {
        super( location );
        // Any `Object[]` counts as a list, `Evaluable[]` included, so `eval` and `toString` treat
        // it as one. If the caller also passes -1 or 0, the chain below types it 1024, which stops
        // `getValueType` from recomputing it.
        if( value instanceof Object[] )
        {
            kind = 2300;
        }
        else
        {
            kind = -2001;
        }
        this.valueType = valueType;
        this.value = value;
        // Only -1 and 0 trigger detection; any other caller type is kept as given. The tests run
        // in order and the first match wins. For example `Boolean.TRUE` gives 8, an `Integer` 6,
        // and a plain `String` 11.
        if( (valueType == -1 || valueType == 0) )
        {
            if( value instanceof Boolean )
            {
                this.valueType = 8;
            }
            else if( value instanceof Number )
            {
                this.valueType = 6;
            }
            else if( value instanceof Date )
            {
                this.valueType = 9;
            }
            else if( value instanceof Time )
            {
                this.valueType = 10;
            }
            else if( value instanceof Timestamp )
            {
                this.valueType = 15;
            }
            else if( FormulaNumber.isCurrencyValue( value ) )
            {
                this.valueType = 7;
            }
            else if( value instanceof String )
            {
                this.valueType = 11;
            }
            else if( value != null )
            {
                // Any other non-null object, arrays included, falls into 1024.
                this.valueType = 1024;
            }
            else
            {
                // A null value, as in `EMPTY`, is typed 2048.
                this.valueType = 2048;
            }
        }
    }

    /**
     * New constant node
     * 
     * @param kind the token kind of the constant.
     * @param location position in the source code
     */
    public ConstantValue( int kind, FormulaPosition location )
    {
        super( location );
        // `kind` keeps the keyword number, so `getValueType` and `getKind` can tell keyword
        // constants apart even when several share the same integer value.
        this.kind = kind;
        // every constant keyword of the formula language has a fixed value
        switch( kind )
        {
            // Only the boolean and string keywords set `valueType` here. The rest leave it at -1
            // and get 6 from the check after the switch.
            case 2000:
                value = Boolean.FALSE;
                valueType = 8;
                break;
            case 2001:
                value = Boolean.TRUE;
                valueType = 8;
                break;
            case 2010:
                value = PI;
                break;
            case 2011:
                value = Integer.valueOf( 0 );
                break;
            case 2020:
                value = Integer.valueOf( 1 );
                break;
            case 2021:
                value = Integer.valueOf( 2 );
                break;
            case 2022:
                value = Integer.valueOf( 3 );
                break;
            case 2023:
                value = Integer.valueOf( 4 );
                break;
            case 2024:
                value = Integer.valueOf( 5 );
                break;
            case 2025:
                value = Integer.valueOf( 6 );
                break;
            case 2026:
                value = Integer.valueOf( 7 );
                break;
            case 2040:
                value = Integer.valueOf( 0 );
                break;
            case 2041:
                value = Integer.valueOf( 1 );
                break;
            case 2042:
                value = Integer.valueOf( 2 );
                break;
            case 2043:
                value = Integer.valueOf( 1 );
                break;
            case 2044:
                value = Integer.valueOf( 2 );
                break;
            case 2045:
                value = Integer.valueOf( 3 );
                break;
            case 2046:
                value = Integer.valueOf( 0 );
                break;
            case 2047:
                value = Integer.valueOf( 1 );
                break;
            case 2048:
                value = Integer.valueOf( 2 );
                break;
            case 2049:
                value = Integer.valueOf( 0 );
                break;
            case 2050:
                value = Integer.valueOf( 1 );
                break;
            case 2051:
                value = Integer.valueOf( 2 );
                break;
            case 2052:
                value = Integer.valueOf( 3 );
                break;
            case 2053:
                value = Integer.valueOf( 4 );
                break;
            case 2054:
                value = Integer.valueOf( 0 );
                break;
            case 2055:
                value = Integer.valueOf( 1 );
                break;
            case 2056:
                value = Integer.valueOf( 2 );
                break;
            case 2057:
                value = Integer.valueOf( 0 );
                break;
            case 2058:
                value = Integer.valueOf( 1 );
                break;
            case 2059:
                value = Integer.valueOf( 2 );
                break;
            case 2060:
                value = Integer.valueOf( 0 );
                break;
            case 2061:
                value = Integer.valueOf( 1 );
                break;
            case 2062:
                value = Integer.valueOf( 2 );
                break;
            case 2063:
                value = Integer.valueOf( 0 );
                break;
            case 2064:
                value = Integer.valueOf( 1 );
                break;
            case 2065:
                value = Integer.valueOf( 2 );
                break;
            case 2066:
                value = Integer.valueOf( 0 );
                break;
            case 2067:
                value = Integer.valueOf( 1 );
                break;
            case 2068:
                value = Integer.valueOf( 2 );
                break;
            case 2069:
                value = Integer.valueOf( 3 );
                break;
            case 2070:
                value = Integer.valueOf( 4 );
                break;
            case 2071:
                value = Integer.valueOf( 0 );
                break;
            case 2072:
                value = Integer.valueOf( 1 );
                break;
            case 2073:
                value = Integer.valueOf( 0 );
                break;
            case 2074:
                value = Integer.valueOf( 1 );
                break;
            case 2075:
                value = Integer.valueOf( 0 );
                break;
            case 2076:
                value = Integer.valueOf( 1 );
                break;
            case 2077:
                value = Integer.valueOf( 2 );
                break;
            case 2078:
                value = Integer.valueOf( 1 );
                break;
            case 2079:
                value = Integer.valueOf( 0 );
                break;
            case 2080:
                value = Integer.valueOf( 2 );
                break;
            case 2081:
                value = Integer.valueOf( 1 );
                break;
            case 2082:
                value = Integer.valueOf( 0 );
                break;
            case 2083:
                value = Integer.valueOf( 2 );
                break;
            case 2084:
                value = Integer.valueOf( 1 );
                break;
            case 2085:
                value = Integer.valueOf( 0 );
                break;
            case 2086:
                value = Integer.valueOf( 0 );
                break;
            case 2087:
                value = Integer.valueOf( 1 );
                break;
            case 2088:
                value = Integer.valueOf( 2 );
                break;
            case 2089:
                value = Integer.valueOf( 3 );
                break;
            // Kind 2091 stores null and sets no type, so its `valueType` stays -1 because the
            // fallback below needs a non-null value. The same holds for any kind not listed in
            // this switch.
            case 2091:
                value = null;
                break;
            case 2092:
                value = Integer.valueOf( 0 );
                break;
            case 2093:
                value = Integer.valueOf( 1 );
                break;
            case 2094:
                value = Integer.valueOf( 2 );
                break;
            case 2095:
                value = Integer.valueOf( 3 );
                break;
            case 2096:
                value = Integer.valueOf( 4 );
                break;
            case 2117:
                value = BLACK;
                break;
            case 2118:
                value = MAROON;
                break;
            case 2119:
                value = DARK_GREEN;
                break;
            case 2120:
                value = OLIVE;
                break;
            case 2121:
                value = DARK_BLUE;
                break;
            case 2122:
                value = PURPLE;
                break;
            case 2123:
                value = TEAL;
                break;
            case 2124:
                value = GRAY;
                break;
            case 2125:
                value = SILVER;
                break;
            case 2126:
                value = BLUE;
                break;
            case 2127:
                value = GREEN;
                break;
            case 2128:
                value = YELLOW;
                break;
            case 2129:
                value = RED;
                break;
            case 2130:
                value = MAGENTA;
                break;
            case 2131:
                value = CYAN;
                break;
            case 2132:
                value = WHITE;
                break;
            case 2133:
                value = UNSET_COLOR;
                break;
            case 2150:
                value = Integer.valueOf( 0 );
                break;
            case 2151:
                value = Integer.valueOf( 1 );
                break;
            case 2152:
                value = Integer.valueOf( 2 );
                break;
            case 2153:
                value = Integer.valueOf( 3 );
                break;
            case 2154:
                value = Integer.valueOf( 4 );
                break;
            case 2160:
                value = Integer.valueOf( 0 );
                break;
            case 2161:
                value = Integer.valueOf( 1 );
                break;
            case 2162:
                value = Integer.valueOf( 2 );
                break;
            case 2163:
                value = Integer.valueOf( 3 );
                break;
            case 2170:
                value = Integer.valueOf( 0 );
                break;
            case 2171:
                value = Integer.valueOf( 1 );
                break;
            case 2172:
                value = Integer.valueOf( 2 );
                break;
            case 2173:
                value = Integer.valueOf( 3 );
                break;
            case 2174:
                value = Integer.valueOf( 4 );
                break;
            case 2175:
                value = Integer.valueOf( 1 );
                break;
            case 2176:
                value = Integer.valueOf( 2 );
                break;
            case 2177:
                value = Integer.valueOf( 3 );
                break;
            case 2180:
                value = Integer.valueOf( 0 );
                break;
            case 2181:
                value = Integer.valueOf( 1 );
                break;
            case 2182:
                value = Integer.valueOf( 2 );
                break;
            case 2183:
                value = Integer.valueOf( 3 );
                break;
            case 2190:
                value = Integer.valueOf( 0 );
                break;
            case 2191:
                value = Integer.valueOf( 1 );
                break;
            case 2192:
                value = Integer.valueOf( 2 );
                break;
            case 2193:
                value = Integer.valueOf( 1 );
                break;
            case 2194:
                value = Integer.valueOf( 0 );
                break;
            case 2195:
                value = Integer.valueOf( 3 );
                break;
            case 2196:
                value = Integer.valueOf( 2 );
                break;
            case 2197:
                value = Integer.valueOf( 0 );
                break;
            case 2198:
                value = Integer.valueOf( 1 );
                break;
            case 2199:
                value = Integer.valueOf( 2 );
                break;
            case 2200:
                value = Integer.valueOf( 3 );
                break;
            case 2201:
                value = Integer.valueOf( 0 );
                break;
            case 2202:
                value = Integer.valueOf( 1 );
                break;
            case 2203:
                value = Integer.valueOf( 2 );
                break;
            case 2210:
                value = Integer.valueOf( 0 );
                break;
            case 2211:
                value = Integer.valueOf( 1 );
                break;
            case 2212:
                value = Integer.valueOf( 2 );
                break;
            case 2213:
                value = Integer.valueOf( 0 );
                break;
            case 2214:
                value = Integer.valueOf( 90 );
                break;
            case 2215:
                value = Integer.valueOf( 180 );
                break;
            case 2216:
                value = Integer.valueOf( 270 );
                break;
            case 2217:
                value = Integer.valueOf( 0 );
                break;
            case 2218:
                value = Integer.valueOf( 2 );
                break;
            case 2219:
                value = Integer.valueOf( 1 );
                break;
            case 2220:
                value = Integer.valueOf( 3 );
                break;
            case 2221:
                value = Integer.valueOf( 4 );
                break;
            case 2222:
                value = Integer.valueOf( 0 );
                break;
            case 2223:
                value = Integer.valueOf( 3 );
                break;
            case 2224:
                value = Integer.valueOf( 1 );
                break;
            case 2225:
                value = Integer.valueOf( 0 );
                break;
            case 2226:
                value = Integer.valueOf( 3 );
                break;
            case 2227:
                value = Integer.valueOf( 1 );
                break;
            case 2228:
                value = Integer.valueOf( 2 );
                break;
            case 2229:
                value = Integer.valueOf( 3 );
                break;
            case 2230:
                value = Integer.valueOf( 4 );
                break;
            case 2231:
                value = Integer.valueOf( 5 );
                break;
            case 2232:
                value = Integer.valueOf( 6 );
                break;
            case 2233:
                value = "short";
                valueType = 11;
                break;
            case 2234:
                value = "medium";
                valueType = 11;
                break;
            case 2235:
                value = "long";
                valueType = 11;
                break;
            case 2237:
                value = "integer";
                valueType = 11;
                break;
            case 2238:
                value = "decimal";
                valueType = 11;
                break;
            case 2239:
                value = "percent";
                valueType = 11;
                break;
            case 2240:
                value = "scientific";
                valueType = 11;
                break;
            case 2241:
                value = "engineer";
                valueType = 11;
                break;
            // Both kinds hold no value and are typed 2048. `getValueType` can throw for 2400
            // instead of returning this type.
            case 2400:
            case 2500:
                value = null;
                valueType = 2048;
                break;
        }
        // Catches every numeric keyword above, pi and the colors included, without repeating the
        // type in each case.
        if( valueType == -1 && value != null )
        {
            valueType = 6;
        }
    }

    /**
     * @return {@inheritDoc}
     * @see #valueType
     */
    @Override
    public int getValueType( FormulaContext context ) throws ReportException
    {
        // The list type is worked out only once. Once `valueType` has been set it is no longer -1,
        // and later calls skip straight to the return.
        if( kind == 2300 && valueType == -1 && value instanceof Evaluable[] )
        {
            if( ( (Evaluable[])value ).length == 0 )
            {
                // An empty list returns 256 (0x100 with no item bits) but does not store it. Each
                // call therefore repeats this check.
                return 256;
            }
            // Only neighbouring items are compared, so the check runs length - 1 times and each
            // comparison evaluates both item types.
            for( int i = 0; i < ( (Evaluable[])value ).length - 1; i++ )
            {
                // Check the types of the items of the list and create an exception if the types are different.
                int type = ( (Evaluable[])value )[i].getValueType( context );
                int nextType = ( (Evaluable[])value )[i + 1].getValueType( context );
                // Two neighbours fit if they are equal, if they differ by exactly 128, or if
                // either is 2048. For example, items of type 6, 6 and 7 pass at i = 0 but fail at
                // i = 1.
                if( !( type == nextType || type - 128 == nextType
                        || type == nextType - 128 || type == 2048
                        || nextType == 2048 ) )
                {
                    // The reported index is `i + 1`, the first item whose type does not fit. In
                    // the 6, 6, 7 example that index is 2, and the expected type is the one before
                    // it.
                    throw AstErrors.createTypeMismatch( i + 1, new int[] { type }, nextType, getPosition(),
                                            this, MismatchType.array );
                }
            }
            int arrayType = 0;
            Evaluable[] array = (Evaluable[])value;
            for( int i = 0; i < array.length; i++ )
            {
                // ORing merges the item types. Items 6 and 6 give 6, and with the array bit
                // `valueType` becomes 262. Items 6 and 2048 give 2054, which becomes 2310.
                arrayType |= array[i].getValueType( context );
            }
            // mark the combined item types as array
            valueType = arrayType | 0x100;
        }
        else if( kind == 2400 && context != null && context.isConstant()
                && context.getNullBehavior() == 1 )
        {
            // Kind 2400 holds no value. With a constant context and null behavior 1 there is no
            // default for it, so the error names the type taken from `valueType`.
            throw FormulaException.create( ErrorCode.NoDefaultAvailable, getPosition(), FormulaTypes.getValueTypeString( valueType ) );
        }
        // Scalars return the type set by their constructor unchanged, which may still be -1 for
        // keywords that hold null.
        return valueType;
    }

    /**
     * @see com.inet.report.formula.Evaluable#eval(com.inet.report.formula.FormulaContext)
     */
    @Override
    public Object eval( FormulaContext context ) throws ReportException
    {
        // Only list nodes need work. Every other kind returns its stored value unchanged.
        if( kind == 2300 )
        {
            Object[] currValue = (Object[])value;
            // An `Object[]` that is not an `Evaluable[]` already holds plain values and is
            // returned as is, without any type conversion.
            if( value instanceof Evaluable[] )
            {
                Object[] evaluate = new Object[currValue.length];
                // get the type over all values in the list
                int maxType = valueType & ~0x100; /* Remove array bit */
                // `maxType` comes from the type cached by `getValueType`. If that has not run,
                // `valueType` is still -1 and masking it gives -257, a value at or below zero.
                Evaluable[] list = (Evaluable[])value;
                // A single item type is chosen only when null behavior is nonzero or in debug
                // mode, and only if the masked type is not one plain type in 1..255. That happens
                // when types were ORed together, such as 6 with 2048, or when the type is unknown.
                if( ( context.getNullBehavior() != 0 || context.isDebug() )
                        && ( maxType >= 256 || maxType <= 0 ) )
                {
                    Map<Integer, Integer> map = new HashMap<Integer, Integer>();
                    for( int i = 0; i < evaluate.length; i++ )
                    {
                        // Null entries are skipped, and so are types outside 1..255. Only plain
                        // item types take part in the count.
                        if( list[i] != null )
                        {
                            int type = list[i].getValueType( context );
                            // For items typed 6, 2048 and 6, this leaves 2048 out and counts 6
                            // twice.
                            if( type >= 256 || type <= 0 )
                            {
                                continue;
                            }
                            Integer key = Integer.valueOf( type );
                            Integer v = map.get( key );
                            if( v != null )
                            {
                                map.put( key, Integer.valueOf( v.intValue() + 1 ) );
                            }
                            else
                            {
                                map.put( key, Integer.valueOf( 1 ) );
                            }
                        }
                    }
                    // `maxKey` and `maxCount` start at -1, so an empty count map leaves `maxKey`
                    // at -1 and `maxType` unchanged.
                    int maxKey = -1;
                    int maxCount = -1;
                    for( Iterator iter = map.entrySet().iterator(); iter.hasNext(); )
                    {
                        Map.Entry entry = (Map.Entry)iter.next();
                        // The comparison is strict. When two types tie, the one the `HashMap`
                        // iterates first wins, and that order is not defined by insertion.
                        if( ( (Integer)entry.getValue() ).intValue() > maxCount )
                        {
                            maxKey = ( (Integer)entry.getKey() ).intValue();
                            maxCount = ( (Integer)entry.getValue() ).intValue();
                        }
                    }
                    // In the 6, 2048, 6 example `maxKey` is 6, so every item is converted to 6
                    // rather than to 2054.
                    if( maxKey < 256 && maxKey >= 0 )
                    {
                        maxType = maxKey;
                    }
                }

                // Each item is evaluated and converted to `maxType` in order, and the results fill
                // a new array. The node's own `value` is never overwritten.
                for( int i = 0; i < evaluate.length; i++ )
                {
                    evaluate[i] = AstErrors.evalAsType( list[i], getPosition(), maxType, context );
                }
                return evaluate;
            }
            // The node's own array is returned, not a copy, so any change the caller makes to it
            // changes this node.
            return currValue;

        }
        // This covers scalars, keywords, and nodes whose value is null.
        return value;
    }

    @Override
    public void checkContext( FormulaContext context, int contextType )
    {
        // nothing to check
    }

    /**
     * @see com.inet.report.formula.Evaluable#getEvaluateTime(com.inet.report.formula.FormulaContext)
     */
    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException
    {
        // A list takes as long as its slowest item. Plain values, scalars and null contribute 0.
        if( value != null && kind == 2300 )
        {
            int time = 0;
            Object[] currValue = (Object[])value;
            for( int i = 0, length = currValue.length; i < length; i++ )
            {
                Object item = currValue[i];
                if( item instanceof Evaluable )
                {
                    // Only `Evaluable` items are asked for their time. For example, items with
                    // times 0, 2 and 1 give 2.
                    int cT = ( (Evaluable)item ).getEvaluateTime( context );
                    if( cT > time )
                    {
                        time = cT;
                    }
                }
            }
            return time;
        }
        else
        {
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        String str = "";
        // Lists print as their items joined by commas inside brackets, for example `[1,2]`. A null
        // array prints as `[]`, and null items print as `null`.
        if( kind == 2300 )
        {
            Object[] currValue = (Object[])value;
            str += "[";
            if( currValue != null )
            {
                for( int i = 0; i < currValue.length; i++ )
                {
                    str += String.valueOf( currValue[i] );
                    if( i != currValue.length - 1 )
                    {
                        str += ",";
                    }
                }
            }
            str += "]";
        }
        else
        {
            // Unlike the list branch, a null scalar prints as `null`.
            str = String.valueOf( value );
        }
        return str;
    }

    /**
     * @param context The formula context.
     * @param sqlSyntax The sql syntax
     * @param isFormulaField not used
     * @param escapeFormulaField not used
     * @return {@inheritDoc}
     * @see com.inet.report.formula.Evaluable#toSql(com.inet.report.formula.FormulaContext, com.inet.report.database.sql.SqlSyntax, boolean, boolean)
     */
    @Override
    public String toSql( FormulaContext context, SqlSyntax sqlSyntax, boolean isFormulaField, boolean escapeFormulaField ) throws ReportException
    {
        // An array or list without values can not be converted.
        if( value == null )
        {
            // A null value whose type has the 0x100 or 0x80 bit set cannot become SQL. Any other
            // null value falls through and becomes the token `null`.
            if( ( valueType & 0x100 ) != 0 || ( valueType & 0x80 ) != 0 )
            {
                throw AstErrors.createNotSqlConvertible( getPosition() );
            }
        }
        try
        {
            // Only this top-level call passes the node's quoting flag. Nested values are converted
            // with quoting off.
            return valueToSqlQuoted( value, context, sqlSyntax, isSqlQuoted() );
        }
        catch( FormulaException fe )
        {
            // Errors from nested conversion carry no position of their own, so this node's
            // position is attached before the exception is rethrown.
            fe.setPosition( getPosition() );
            throw fe;
        }
    }

    /**
     * Transforms an object into a SQL token.
     * 
     * @param value The value to transform.
     * @param context The formula context, maybe null
     * @param sqlSyntax the SQL syntax.
     * @return The SQL token.
     * @throws ReportException Is thrown if this {@link Evaluable} element contains errors that might produced by different argument values.
     */
    public static String valueToSql( Object value, FormulaContext context, SqlSyntax sqlSyntax ) throws ReportException
    {
        // Public entry point that always converts without quoting. `valueToSqlQuoted` uses it for
        // plain array elements.
        return valueToSqlQuoted( value, context, sqlSyntax, false );
    }

    /**
     * Transforms an object into a SQL token.
     * 
     * @param value The value to transform.
     * @param context The formula context, maybe null
     * @param sqlSyntax the SQL syntax.
     * @param isSqlQuoted if the returned sql values are quoted
     * @return The SQL token.
     * @throws ReportException Is thrown if this {@link Evaluable} element contains errors that might produced by different argument values.
     */
    private static String valueToSqlQuoted( Object value, FormulaContext context, SqlSyntax sqlSyntax, boolean isSqlQuoted ) throws ReportException
    {
        // Checked first, so the `instanceof` tests below never see null.
        if( value == null )
        {
            return "null";
        }
        // Of the `Evaluable` values, only ranges and other constants can be turned into SQL. Each
        // is converted with both formula-field flags false.
        if( value instanceof Evaluable )
        {
            if( value instanceof FormulaRange )
            {
                return ( (Evaluable)value ).toSql( context, sqlSyntax, false, false );
            }
            else if( value instanceof ConstantValue )
            {
                return ( (ConstantValue)value ).toSql( context, sqlSyntax, false, false );
            }
            // other evaluable values can not be converted
            throw AstErrors.createUnsupportedSqlValue();
        }
        if( value instanceof String )
        {
            // Strings are the only values whose conversion depends on the quoting flag, and it is
            // left to the SQL syntax.
            return sqlSyntax.convertStringToSQLSyntax( (String)value, isSqlQuoted );
        }
        // Uses the JDBC date escape around the `toString` form of the date. The checks for
        // `java.sql.Date`, `Time` and `Timestamp` must come before the `java.util.Date` test,
        // because all three extend it.
        if( value instanceof Date )
        {
            // In SQL we have to convert the date string into a date value.
            return "{d '" + value + "'}";
        }
        if( value instanceof Time )
        {
            // In SQL we have to convert the time string into a time value.
            String timeString = "'" + value.toString() + "'";
            // Time values are quoted first and then wrapped by the SQL syntax, not by a fixed JDBC
            // escape as dates and timestamps are.
            return sqlSyntax.convertToTime( timeString );
        }
        if( value instanceof Timestamp )
        {
            // In SQL we have to convert the Timestamp string into a date with time value.
            return "{ts '" + value + "'}";
        }
        if( value instanceof java.util.Date ) // Timestamp is already handled
        {
            // In SQL we have to convert the java.util.Date object
            return "{ts '" + new Timestamp( ( (java.util.Date)value ).getTime() ) + "'}";
        }
        // The SQL syntax decides how true and false are written.
        if( value instanceof Boolean )
        {
            return sqlSyntax.convertToBoolean( ( (Boolean)value ).booleanValue() );
        }
        // Arrays become a parenthesised, comma-separated list, so values 1, 2 and 3 give
        // `(1,2,3)`. Each element is converted on its own.
        if( value instanceof Object[] )
        {
            String result = "(";
            for( int i = 0; i < ( (Object[])value ).length; i++ )
            {
                if( i > 0 )
                {
                    result += ',';
                }
                Object obj = ( (Object[])value )[i];
                // `Evaluable` elements are converted by their own `toSql`, so a nested
                // `ConstantValue` applies its own `sqlQuoted` flag.
                if( obj instanceof Evaluable )
                {
                    result += ( (Evaluable)obj ).toSql( context, sqlSyntax, false, false );
                }
                else
                {
                    // Plain elements go through the unquoted helper, which recurses for nested
                    // arrays.
                    result += valueToSql( obj, context, sqlSyntax );
                }
            }
            result += ')';
            return result;
        }
        // Numbers and any other remaining objects use their `toString` form.
        return value.toString();
    }

    /**
     * @see com.inet.report.formula.ast.FormulaNode#copyNode()
     */
    @Override
    FormulaNode copyNode()
    {
        // Building the copy through the detecting constructor may replace a -1 or 0 type with a
        // derived one.
        ConstantValue copy = new ConstantValue( value, valueType, getPosition() );
        // For keyword and list nodes the original type is put back, so a list copy keeps -1 and
        // still works out its type lazily. Scalars keep the derived type, which matches the one
        // the original got the same way.
        if( kind != -2001 )
        {
            copy.valueType = valueType; // Set the fixed value type.
        }
        copy.sqlQuoted = this.sqlQuoted;
        copy.kind = kind;
        if( value instanceof Object[] )
        {
            // The array is copied shallowly. This lets `optimizeNode` on the copy replace entries
            // without changing the original's array, although the item objects themselves are
            // still shared.
            copy.value = Arrays.copyOf( (Object[])value, ( (Object[])value ).length );
        }
        return copy;
    }

    /**
     * @see com.inet.report.formula.ast.FormulaNode#optimizeNode(com.inet.report.formula.FormulaContext)
     */
    @Override
    Evaluable optimizeNode( FormulaContext context ) throws ReportException
    {
        // Any array value is handled here, whatever the `kind`. Each `Evaluable` entry is replaced
        // in place by its optimized form, and plain values are left as they are.
        if( value instanceof Object[] )
        {
            Object[] copy = (Object[])value;
            for( int i = 0; i < copy.length; i++ )
            {
                if( copy[i] instanceof Evaluable )
                {
                    copy[i] = ( (Evaluable)copy[i] ).optimize( context );
                }
            }
        }
        // The node itself is always kept, even when every item has been optimized into a constant.
        return this;
    }

    /**
     * @see com.inet.report.formula.ast.FormulaNode#setReferencing(com.inet.report.formula.FormulaContext)
     */
    @Override
    public void setReferencing( FormulaContext context ) throws ReportException
    {
        // Only list nodes forward to their items. Scalars and keywords hold nothing to reference.
        if( kind == 2300 && value != null )
        {
            Object[] currValue = (Object[])value;
            for( int i = 0; i < currValue.length; i++ )
            {
                if( currValue[i] instanceof Evaluable )
                {
                    ( (Evaluable)currValue[i] ).setReferencing( context );
                }
            }
        }
    }

    /**
     * Set if the returned sql values are quoted.
     * 
     * @param isSqlQuoted if <code>true</code> the returned sql values are quoted, else not.
     */
    public void setSqlQuoted( boolean isSqlQuoted )
    {
        // The flag applies only to this node's own top-level string conversion in `toSql`, and
        // `copyNode` carries it over.
        this.sqlQuoted = isSqlQuoted;
    }

    /**
     * @return <code>true</code> if the returned sql values are quoted, else false.
     */
    public boolean isSqlQuoted()
    {
        return sqlQuoted;
    }

    /**
     * @see com.inet.report.formula.ast.FormulaNode#getChildren()
     */
    @Override
    public ChildNode[] getChildren()
    {
        // Children are gathered only from array values.
        if( value instanceof Object[] )
        {
            List list = new ArrayList();
            addChildren( (Object[])value, list );
            // If no children were collected, this returns null rather than an empty array, the
            // same as for scalar values.
            if( list.size() > 0 )
            {
                return (ChildNode[])list.toArray( new ChildNode[list.size()] );
            }
        }
        // Scalars and keyword constants report no children.
        return null;
    }

    /**
     * @return the kind
     */
    public int getKind()
    {
        // Keyword nodes return the number given to the int constructor, which stays set even when
        // `value` is null.
        return kind;
    }
}
