/*
 * ConstantNode is the formula tree's leaf for fixed values: literals, predefined keyword
 * constants, typed nulls and array literals whose elements may themselves be expressions. The
 * constructors fix `kind` and, where they can, `valueType`. Arrays built from expressions get
 * their type lazily in getValueType, which caches it in `valueType`. `eval` reads that cached type
 * to choose the element type it evaluates with. toSql and the static valueToSql render the held
 * value as SQL text through a SqlSyntax, recursing into array elements and nested constant or
 * range expressions.
 */
package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaBase;
import com.inet.report.formula.FormulaEvaluator2;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.number.NumberArithmetic;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A constant of any type in a formula (incl null)
 *
 */
public class ConstantNode extends FormulaNode implements Serializable {

    /**
     * -1 means the type is not yet known. The Object constructor replaces -1 and 0 by a detected
     * type. The Expression[] constructor leaves -1, so getValueType computes the array type on its
     * first call and stores it here.
     */
    int valueType = -1;

    /**
     * Constant node for null
     */
    final static ConstantNode nullNode = new ConstantNode( null, 0, null );

    /**
     * Either value itself, or if kind==2300 a Expression[]
     */
    Object value;

    /**
     * The node's kind: 2300 for arrays, -2001 for values given to the Object constructor,
     * otherwise the keyword code passed to the keyword constructor. Several methods branch on 2300
     * and assume `value` is then an Object[] or null.
     */
    int kind;

    /**
     * One shared Double for keyword 2010. Because it is non-null and no case sets a type for it,
     * the end of the keyword constructor types it as 6.
     */
    private static final Double piValue = Double.valueOf( Math.PI );

    /**
     * The colour keywords 2117 to 2133 return these shared Integer instances rather than boxing
     * afresh. Being non-null with no explicit type, each of them ends up with valueType 6.
     */
    static private final Integer colorBlack = Integer.valueOf( 0 );

    static private final Integer colorMaroon = Integer.valueOf( 128 );

    static private final Integer colorDarkGreen = Integer.valueOf( 32768 );

    static private final Integer colorOlive = Integer.valueOf( 32896 );

    static private final Integer colorNavy = Integer.valueOf( 8388608 );

    static private final Integer colorPurple = Integer.valueOf( 8388736 );

    static private final Integer colorTeal = Integer.valueOf( 8421376 );

    static private final Integer colorGray = Integer.valueOf( 8421504 );

    static private final Integer colorSilver = Integer.valueOf( 12632256 );

    static private final Integer colorRed = Integer.valueOf( 255 );

    static private final Integer colorGreen = Integer.valueOf( 65280 );

    static private final Integer colorYellow = Integer.valueOf( 65535 );

    static private final Integer colorBlue = Integer.valueOf( 16711680 );

    static private final Integer colorMagenta = Integer.valueOf( 16711935 );

    static private final Integer colorCyan = Integer.valueOf( 16776960 );

    static private final Integer colorWhite = Integer.valueOf( 16777215 );

    static private final Integer colorAuto = Integer.valueOf( -1 );

    /**
     * Wird beim Erzeugen von SQL für String-Werte an die SQL-Syntax weitergegeben
     */
    private boolean flag;

    /**
     * Array
     *
     * @param value the expressions of which the array consists
     * @param pos the position
     */
    public ConstantNode( Expression[] value, SourceLocation pos ) {
        // `valueType` keeps its initial -1 here, which makes getValueType derive the array type
        // from the elements.
        super( pos );
        this.kind = 2300; // Array
        this.value = value;
    }

    /**
     * Determine type for a constant
     *
     * @param value the constant
     * @param valueType the type if already known
     * @param pos
     */
    public ConstantNode( Object value, int valueType, SourceLocation pos ) {
        // Any Object[], including an Expression[], is marked as an array (kind 2300). Everything
        // else gets -2001.
        super( pos );
        if( value instanceof Object[] ) {
            this.kind = 2300;
        } else {
            this.kind = -2001;
        }
        this.valueType = valueType;
        this.value = value;
        // Detection runs only when the caller passes -1 or 0. Any other valueType is kept as
        // given, even if it does not match the class of `value`.
        if( valueType == -1 || valueType == 0 ) {
            // The first matching test wins, so isBigNumber is consulted only for values that are
            // not Boolean, Number, java.sql.Date, Time or Timestamp. For example, Integer 5 gives
            // 6, "abc" gives 11, and null gives 2048.
            if( value instanceof Boolean ) {
                this.valueType = 8; // TYPEMASK_BOOLEAN;
            } else if( value instanceof Number ) {
                this.valueType = 6; // TYPEMASK_NUMBER
            } else if( value instanceof Date ) {
                this.valueType = 9; // TYPEMASK_DATE;
            } else if( value instanceof Time ) {
                this.valueType = 10; // TYPEMASK_TIME;
            } else if( value instanceof Timestamp ) {
                this.valueType = 15; // combined Date/Time
            } else if( NumberArithmetic.isBigNumber( value ) ) {
                this.valueType = 7;
            } else if( value instanceof String ) {
                this.valueType = 11; // TYPEMASK_STRING;
            } else if( value != null ) {
                this.valueType = 1024; // TYPEMASK_OBJECT;
            } else {
                this.valueType = 2048;// TYPEMASK_NULL;
            }
        }
    }

    /**
     * Constant for a predefined keyword
     *
     * @param kind the keyword
     * @param pos the position
     */
    public ConstantNode( int kind, SourceLocation pos ) {
        // The keyword constructor maps a keyword code to its fixed value. Codes may share a value,
        // such as 2011 and 2040 both giving 0, and they stay distinguishable only through `kind`.
        super( pos );
        this.kind = kind;
        switch( kind ) {
            case 2000:
                value = Boolean.FALSE;
                valueType = 8;
                break;
            case 2001:
                value = Boolean.TRUE;
                valueType = 8;
                break;
            case 2010:
                value = piValue;
                break;
            case 2011:
                value = 0;
                break;
            case 2020:
                value = 1;
                break;
            case 2021:
                value = 2;
                break;
            case 2022:
                value = 3;
                break;
            case 2023:
                value = 4;
                break;
            case 2024:
                value = 5;
                break;
            case 2025:
                value = 6;
                break;
            case 2026:
                value = 7;
                break;
            case 2040:
                value = 0;
                break;
            case 2041:
                value = 1;
                break;
            case 2042:
                value = 2;
                break;
            case 2043:
                value = 1;
                break;
            case 2044:
                value = 2;
                break;
            case 2045:
                value = 3;
                break;
            case 2046:
                value = 0;
                break;
            case 2047:
                value = 1;
                break;
            case 2048:
                value = 2;
                break;
            case 2049:
                value = 0;
                break;
            case 2050:
                value = 1;
                break;
            case 2051:
                value = 2;
                break;
            case 2052:
                value = 3;
                break;
            case 2053:
                value = 4;
                break;
            case 2054:
                value = 0;
                break;
            case 2055:
                value = 1;
                break;
            case 2056:
                value = 2;
                break;
            case 2057:
                value = 0;
                break;
            case 2058:
                value = 1;
                break;
            case 2059:
                value = 2;
                break;
            case 2060:
                value = 0;
                break;
            case 2061:
                value = 1;
                break;
            case 2062:
                value = 2;
                break;
            case 2063:
                value = 0;
                break;
            case 2064:
                value = 1;
                break;
            case 2065:
                value = 2;
                break;
            case 2066:
                value = 0;
                break;
            case 2067:
                value = 1;
                break;
            case 2068:
                value = 2;
                break;
            case 2069:
                value = 3;
                break;
            case 2070:
                value = 4;
                break;
            case 2071:
                value = 0;
                break;
            case 2072:
                value = 1;
                break;
            case 2073:
                value = 0;
                break;
            case 2074:
                value = 1;
                break;
            case 2075:
                value = 0;
                break;
            case 2076:
                value = 1;
                break;
            case 2077:
                value = 2;
                break;
            case 2078:
                value = 1;
                break;
            case 2079:
                value = 0;
                break;
            case 2080:
                value = 2;
                break;
            case 2081:
                value = 1;
                break;
            case 2082:
                value = 0;
                break;
            case 2083:
                value = 2;
                break;
            case 2084:
                value = 1;
                break;
            case 2085:
                value = 0;
                break;
            case 2086:
                value = 0;
                break;
            case 2087:
                value = 1;
                break;
            case 2088:
                value = 2;
                break;
            case 2089:
                value = 3;
                break;
            // `value` is null and `valueType` is left at -1, so the check after the switch also
            // keeps -1 for this keyword.
            case 2091:
                value = null;
                break;
            case 2092:
                value = 0;
                break;
            case 2093:
                value = 1;
                break;
            case 2094:
                value = 2;
                break;
            case 2095:
                value = 3;
                break;
            case 2096:
                value = 4;
                break;
            case 2117:
                value = colorBlack;
                break;
            case 2118:
                value = colorMaroon;
                break;
            case 2119:
                value = colorDarkGreen;
                break;
            case 2120:
                value = colorOlive;
                break;
            case 2121:
                value = colorNavy;
                break;
            case 2122:
                value = colorPurple;
                break;
            case 2123:
                value = colorTeal;
                break;
            case 2124:
                value = colorGray;
                break;
            case 2125:
                value = colorSilver;
                break;
            case 2126:
                value = colorRed;
                break;
            case 2127:
                value = colorGreen;
                break;
            case 2128:
                value = colorYellow;
                break;
            case 2129:
                value = colorBlue;
                break;
            case 2130:
                value = colorMagenta;
                break;
            case 2131:
                value = colorCyan;
                break;
            case 2132:
                value = colorWhite;
                break;
            case 2133:
                value = colorAuto;
                break;
            case 2150:
                value = 0;
                break;
            case 2151:
                value = 1;
                break;
            case 2152:
                value = 2;
                break;
            case 2153:
                value = 3;
                break;
            case 2154:
                value = 4;
                break;
            case 2160:
                value = 0;
                break;
            case 2161:
                value = 1;
                break;
            case 2162:
                value = 2;
                break;
            case 2163:
                value = 3;
                break;
            case 2170:
                value = 0;
                break;
            case 2171:
                value = 1;
                break;
            case 2172:
                value = 2;
                break;
            case 2173:
                value = 3;
                break;
            case 2174:
                value = 4;
                break;
            case 2175:
                value = 1;
                break;
            case 2176:
                value = 2;
                break;
            case 2177:
                value = 3;
                break;
            case 2180:
                value = 0;
                break;
            case 2181:
                value = 1;
                break;
            case 2182:
                value = 2;
                break;
            case 2183:
                value = 3;
                break;
            case 2190:
                value = 0;
                break;
            case 2191:
                value = 1;
                break;
            case 2192:
                value = 2;
                break;
            case 2193:
                value = 1;
                break;
            case 2194:
                value = 0;
                break;
            case 2195:
                value = 3;
                break;
            case 2196:
                value = 2;
                break;
            case 2197:
                value = 0;
                break;
            case 2198:
                value = 1;
                break;
            case 2199:
                value = 2;
                break;
            case 2200:
                value = 3;
                break;
            case 2201:
                value = 0;
                break;
            case 2202:
                value = 1;
                break;
            case 2203:
                value = 2;
                break;
            case 2210:
                value = 0;
                break;
            case 2211:
                value = 1;
                break;
            case 2212:
                value = 2;
                break;
            case 2213:
                value = 0;
                break;
            case 2214:
                value = 90;
                break;
            case 2215:
                value = 180;
                break;
            case 2216:
                value = 270;
                break;
            case 2217:
                value = 0;
                break;
            case 2218:
                value = 2;
                break;
            case 2219:
                value = 1;
                break;
            case 2220:
                value = 3;
                break;
            case 2221:
                value = 4;
                break;
            case 2222:
                value = 0;
                break;
            case 2223:
                value = 3;
                break;
            case 2224:
                value = 1;
                break;
            case 2225:
                value = 0;
                break;
            case 2226:
                value = 3;
                break;
            case 2227:
                value = 1;
                break;
            case 2228:
                value = 2;
                break;
            case 2229:
                value = 3;
                break;
            case 2230:
                value = 4;
                break;
            case 2231:
                value = 5;
                break;
            case 2232:
                value = 6;
                break;
            case 2233:
                // The string keywords set type 11 explicitly, because the check after the switch
                // would otherwise type any non-null value as 6.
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
            // These two codes become typed nulls with 2048. For 2400, getValueType additionally
            // checks the context's null default.
            case 2400:
            case 2500:
                value = null;
                valueType = 2048;
                break;
            // An unlisted code leaves `value` null and `valueType` at -1.
            default:
                break;
        }
        // For example, kind 2214 sets `value` to 90 and leaves `valueType` at -1, so this step
        // makes it 6. Boolean and string keywords already have a type and are skipped.
        if( valueType == -1 && value != null ) {
            // all other keyword constants are numbers
            valueType = 6;
        }
    }

    /**
     * Get type of an object
     *
     * @return the value type
     */
    @Override
    public int getValueType( final EvaluationContext context ) throws ReportException {
        if( kind == 2300 && valueType == -1 && value instanceof Expression[] ) {
            int len = ((Expression[])value).length;
            // An empty array returns 256 without caching it, so the check is repeated on each
            // call.
            if( len == 0 ) {
                // empty array
                return 256;
            }
            // Only neighbouring elements are compared. Two types pass if they are equal, if one is
            // the other plus 128, or if either one is 2048. For example, 6 next to 134 passes,
            // while 6 next to 11 throws.
            for( int i = 0; i < len - 1; i++ ) {
                int lastType = ((Expression[])value)[i].getValueType( context );
                int expr2Type = ((Expression[])value)[i + 1].getValueType( context );
                // neighbouring element types are incompatible
                if( lastType != expr2Type && lastType - 128 != expr2Type && lastType != expr2Type - 128
                    && lastType != 2048 && expr2Type != 2048 ) {
                    // i + 2 is the 1-based position of the second element of the failing pair,
                    // because element i is position i + 1.
                    throw FormulaFunctions.createArgumentTypeError( i + 2, new int[]{lastType}, expr2Type,
                                                                    getLocation(), this, FormulaBase.MessageTemplate.array );
                }
            }
            // combine the element types and mark as array
            int elemType = 0;
            Expression[] array = (Expression[])value;
            for( int i = 0; i < array.length; i++ ) {
                final Expression expression = array[i];
                // Each element's type is queried again here, after the pairwise pass, and all the
                // types are ORed together.
                int type = expression.getValueType( context );
                elemType |= type;
            }
            // For example, elements of type 6 and 2048 give 6 | 2048 = 2054, and adding 256 gives
            // the stored type 2310.
            valueType = elemType | 256;
            return valueType;
        }
        // For 2400, when the context has a null default and its null behaviour is 1, this throws
        // NoDefaultAvailable, naming the type. Otherwise it returns the 2048 set by the
        // constructor.
        if( kind == 2400 && context != null ) {
            if( context.hasNullDefault() && context.getNullBehavior() == 1 ) {
                throw FormulaException.create( ReportErrorCode.NoDefaultAvailable, getLocation(),
                                               FormulaEvaluator2.typeName( valueType ) );

            }
        }
        // Non-array nodes and arrays of plain values return the type fixed at construction.
        return valueType;
    }

    /**
     * Evaluates the node and returns the value
     *
     * @throws ReportException
     */
    @Override
    public Object eval( final EvaluationContext context ) throws ReportException {
        // `value` must be an Object[] or null when kind is 2300, or the cast fails.
        if( kind == 2300 ) {
            Object[] array = (Object[])value;
            // Only expression arrays are evaluated. A plain Object[] is returned as the same
            // instance.
            if( value instanceof Expression[] ) {
                Object[] ret = new Object[array.length];
                // This removes the array bit to get the element type. If getValueType was never
                // called, -1 & ~256 is negative, so `type` is at most 0.
                final int type = valueType & ~256;
                Expression[] elements = (Expression[])value;
                // The majority-type search below runs only when the null behaviour is non-zero or
                // debug is on. Otherwise every element is evaluated with `type` as is.
                boolean computeType = context.getNullBehavior() != 0 || context.isDebug();
                // For example, a cached 2310 gives `type` 2054, which is at least 256, so a single
                // element type is picked instead of the combined mask.
                if( computeType && (type >= 256 || type <= 0) ) {
                    // not only null or only array. Compute element type more precise
                    Map<Integer, Integer> counter = new HashMap<>();
                    // Only element types strictly between 0 and 256 are counted, so nulls (2048)
                    // and nested arrays do not vote. Null elements are skipped.
                    for( int i = 0; i < ret.length; i++ ) {
                        if( elements[i] != null ) {
                            int elementType = elements[i].getValueType( context );
                            if( elementType < 256 && elementType > 0 ) {
                                Integer elementTypeObj = Integer.valueOf( elementType );
                                Integer count = counter.get( elementTypeObj );
                                if( count != null ) {
                                    counter.put( elementTypeObj, count + 1 ); // add count
                                } else {
                                    counter.put( elementTypeObj, 1 );
                                }
                            }
                        }
                    }
                    // The type with the highest count wins. When counts tie, the winner depends on
                    // HashMap iteration order, which is unspecified.
                    int bestType = -1;
                    int max = -1;
                    for( Map.Entry<Integer, Integer> entry : counter.entrySet() ) {
                        if( entry.getValue() > max ) {
                            bestType = entry.getKey();
                            max = entry.getValue();
                        }
                    }
                    // With no counted element, bestType stays -1 and the masked array type is used
                    // instead.
                    if( bestType >= 256 || bestType < 0 ) {
                        // for arrays only nulls have no determinable type...
                        bestType = type;
                    }
                    for( int i = 0; i < ret.length; i++ ) {
                        // Every element, null ones included, goes through
                        // FormulaFunctions.evaluateSafely with the chosen type and this node's
                        // location.
                        ret[i] = FormulaFunctions.evaluateSafely( elements[i], getLocation(), bestType, context );
                    }
                } else {
                    for( int i = 0; i < ret.length; i++ ) {
                        ret[i] = FormulaFunctions.evaluateSafely( elements[i], getLocation(), type, context );
                    }
                }
                // A new result array is built on every call, so callers can keep it without it
                // changing on later evaluations.
                return ret;
            } else {
                return array;
            }
        }
        // Scalar constants return the stored object itself. Keyword nulls and the shared nullNode
        // return null.
        return value;
    }

    /**
     * Prüft ob der Kontext der Verwendung korrekt ist
     *
     * @param context der aktuelle Kontext
     */
    @Override
    public void checkContext( final EvaluationContext context, int formulaType ) {
        // empty
    }

    @Override
    public int getEvaluateTime( final EvaluationContext context ) throws ReportException {
        // An array's evaluate time is the largest time among its expression elements, with plain
        // values counting as 0. Non-arrays, empty arrays and a null array return 0.
        if( value != null && kind == 2300 ) {
            int max = 0;
            for( int i = 0, n = ((Object[])value).length; i < n; i++ ) {
                Object obj = ((Object[])value)[i];
                if( obj instanceof Expression ) {
                    int time = ((Expression)obj).getEvaluateTime( context );
                    if( time > max ) {
                        max = time;
                    }
                }
            }
            return max;
        } else {
            return 0;
        }
    }

    /**
     * Interne Darstellung als String
     *
     * @return interne Darstellung als String
     */
    @Override
    public String toString() {
        // Arrays print as "[a,b,c]" using String.valueOf for each element, and a null array prints
        // as "[]". Other nodes print String.valueOf(value), so a null constant prints "null".
        String s = "";
        if( kind == 2300 ) {
            Object[] array = (Object[])value;
            s += "[";
            if( array != null ) {
                for( int i = 0; i < array.length; i++ ) {
                    s += String.valueOf( array[i] ); //$NON-NLS-1$
                    if( (i != array.length - 1) ) {
                        s += ","; //$NON-NLS-1$
                    }
                }
            }
            s += "]";
            return s;
        } else {
            return String.valueOf( value );
        }
    }

    @Override
    public String toSql( final EvaluationContext context,
                         final SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel ) throws ReportException {
        // A null value is rejected when `valueType` has bit 256 or bit 128 set. Other nulls reach
        // valueToSql and render as "null".
        if( value == null && ((valueType & 256) != 0 || (valueType & 128) != 0) ) {
            throw FormulaFunctions.createLocatedConversionError( getLocation() );
        }
        try {
            // This node's flag is passed along, and it takes effect only when `value` is a String.
            return valueToSql( value, context, syntax, getFlag() );
        } catch( FormulaException e ) {
            // A conversion failure from nested rendering is re-positioned to this node's location
            // before being rethrown.
            e.setPosition( getLocation() );
            throw e;
        }
    }

    /**
     * Convert a value to sql
     *
     * @param value the value
     * @param ctx the context
     * @param gen the sql generator
     * @return the sql string
     * @throws ReportException
     */
    static public String valueToSql( Object value, final EvaluationContext ctx, final SqlSyntax gen ) throws ReportException {
        // The public overload always passes flag false, so strings converted through it are never
        // flagged.
        return valueToSql( value, ctx, gen, false );
    }

    /**
     * This dispatches on the runtime class of `value`. Nested expressions are accepted only when
     * they are FormulaRange or ConstantNode and are rendered through their own toSql. Any other
     * Expression raises a conversion error.
     */
    private static String valueToSql( Object value, final EvaluationContext ctx, final SqlSyntax gen, boolean flag ) throws ReportException {
        if( value == null ) {
            return "null"; //$NON-NLS-1$
        }
        if( value instanceof Expression ) {
            if( value instanceof FormulaRange ) {
                return ((Expression)value).toSql( ctx, gen, false, false );
            } else if( value instanceof ConstantNode ) {
                return ((ConstantNode)value).toSql( ctx, gen, false, false );
            }
            // else beside Ranges and Constants there should be no Expression!
            throw FormulaFunctions.createConversionError();
        }
        // String conversion is left entirely to the SqlSyntax, which also receives the flag.
        if( value instanceof String ) {
            return gen.convertStringToSQLSyntax( (String)value, flag );
        } else if( value instanceof Date ) {
            return '{' + "d '" + value + "'}";
        } else if( value instanceof Time ) {
            return gen.convertToTime( "'" + value.toString() + "'" );
        } else if( value instanceof Timestamp ) {
            return '{' + "ts '" + value + "'}";
        } else if( value instanceof java.util.Date ) {
            // Any other java.util.Date is rendered through a Timestamp of the same millisecond
            // value, giving the same {ts '...'} escape as a Timestamp.
            return "{ts '" + new java.sql.Timestamp( ((java.util.Date)value).getTime() ) + "'}";
        } else if( value instanceof Boolean ) {
            // The boolean literal comes from the SqlSyntax rather than a fixed keyword.
            return gen.convertToBoolean( ((Boolean)value).booleanValue() );
        } else if( value instanceof Object[] ) {
            // Arrays become a parenthesised, comma-separated list such as "(1,2,3)". An empty
            // array gives "()".
            String s = "("; //$NON-NLS-1$
            for( int i = 0; i < ((Object[])value).length; i++ ) {
                if( i > 0 ) {
                    s += ',';
                }
                Object obj = ((Object[])value)[i];
                if( obj instanceof Expression ) {
                    s += ((Expression)obj).toSql( ctx, gen, false, false );
                } else {
                    // Non-expression elements go through the public overload, so strings inside an
                    // array are converted with flag false even when this node's flag is set.
                    s += valueToSql( obj, ctx, gen );
                }
            }
            return s + ')';
        } else {
            // Every other type, numbers included, is written with its toString().
            return value.toString();
        }
    }

    @Override
    FormulaNode copyNode() {
        // The constructor re-derives `kind` and may re-detect the type when `valueType` is -1 or
        // 0. The lines below therefore restore the original state.
        ConstantNode n = new ConstantNode( value, valueType, getLocation() );
        // For keyword and Expression[] nodes, the original `valueType` is written back over any
        // type the constructor detected. This keeps -1 for an array that has not yet been typed,
        // so the copy still computes its own type.
        if( kind != -2001 ) {
            n.valueType = this.valueType;
        }
        // The copy keeps this node's flag.
        n.flag = flag;
        // `kind` is copied last because the constructor set it to 2300 or -2001.
        n.kind = this.kind;

        // The copy gets its own array. The element objects are shared, since Arrays.copyOf is
        // shallow, but simplify on one node no longer replaces entries in the other's array.
        if( value instanceof Object[] ) {
            Object[] values = (Object[])value;
            n.value = Arrays.copyOf( values, values.length );
        }
        return n;
    }

    @Override
    Expression simplify( EvaluationContext ctx ) throws ReportException {
        // Each expression element is replaced in place by its optimised form. The node itself is
        // returned unchanged as the result.
        if( value instanceof Object[] ) {
            Object[] array = (Object[])value;
            for( int i = 0; i < array.length; i++ ) {
                if( array[i] instanceof Expression ) {
                    array[i] = ((Expression)array[i]).optimize( ctx );
                }
            }
        }
        return this;
    }

    @Override
    public void setReferencing( EvaluationContext ctx ) throws ReportException {
        // Referencing is forwarded to each expression element of an array. Plain values and
        // non-array nodes do nothing.
        if( kind == 2300 && value != null ) {
            Object[] array = (Object[])value;
            for( int i = 0; i < array.length; i++ ) {
                if( array[i] instanceof Expression ) {
                    ((Expression)array[i]).setReferencing( ctx );
                }
            }
        }
    }

    /**
     * @param flag the flag passed to the SQL syntax for string values
     */
    public void setFlag( final boolean flag ) {
        this.flag = flag;
    }

    /**
     * @return the flag passed to the SQL syntax for string values
     */
    public boolean getFlag() {
        return flag;
    }

    @Override
    public ChildNode[] getChildren() {
        // Returns null rather than an empty array when the value is not an array or collectNodes
        // adds nothing.
        if( value instanceof Object[] ) {
            List<ChildNode> list = new ArrayList<>();
            collectNodes( (Object[])value, list );
            if( list.size() > 0 ) {
                return list.toArray( new ChildNode[list.size()] );
            }
        }
        return null;
    }

    /**
     * Callers can read the keyword code here. It is 2300 for arrays and -2001 for nodes built from
     * an arbitrary value.
     */
    public int getKind() {
        return kind;
    }
}
