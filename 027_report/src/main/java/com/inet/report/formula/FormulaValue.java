/*
 * Represents a leaf of the formula tree that holds either a plain Java value, a built-in constant
 * selected by its token, or an array whose elements are child expressions or plain objects. The
 * constructors set `mode` and `valueType`. `getValueType`, `eval`, `getEvaluateTime`, `toString`
 * and `optimize` then branch on `mode` 2300 to treat arrays element by element, and return the
 * stored value or type otherwise. For SQL, `toSql` feeds the stored value to `toSqlLiteral`, which
 * recurses into arrays and nested values. The `sqlFlag` set through `setSqlFlag` is handed to the
 * Database only when strings are converted. An array of expressions is evaluated again into a new
 * `Object[]` on every `eval`, while `optimize` replaces its elements in place.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 ** A VALUE is a part of a expression (single NODE).
 */
public final class FormulaValue implements Expression, Serializable
{

    /**
     * <CODE>value</CODE> can be type of Java-Type.
     * <CODE>mode</CODE> is a description of the value
     */
    Object value;

    /**
     * 2300 for arrays, -2001 for other values, otherwise the token of a constant (2000..)
     */
    int mode;

    /**
     * Default that the array constructor never overrides, so an array built from `Expression[]`
     * keeps 6. Because 6 is not above 256, `getValueType` then derives 256 plus the first
     * element's type.
     */
    int valueType = 6;

    /**
     * Options handed to the type-mismatch exception in `getValueType`; null for `EMPTY`.
     */
    ExpressionOptions context = null;

    /**
     * Constructor for VALUE for Arrays.
     */
    FormulaValue( Expression[] values, ExpressionOptions context ) {
        // Elements are kept as given and only evaluated in `eval`, so the node stays tied to its
        // child expressions.
        this.mode = 2300;
        this.value = values;
        this.context = context;
    }

    /**
     * Constructor for VALUE
     * 
     * @param value object to store in the node.
     * @param valueType the type of the object.
     * @param context the options of the expression.
     */
    public FormulaValue( Object value, int valueType, ExpressionOptions context ) {
        // Any `Object[]`, including an `Expression[]`, switches on array handling in every method;
        // everything else gets -2001, which no constant token uses.
        if( value instanceof Object[] ) {
            mode = 2300;
        } else {
            mode = -2001;
        }
        // The caller's type is kept unless it is -1 or 0; only then do the checks below infer a
        // type from the value's class.
        this.valueType = valueType;
        this.value = value;
        this.context = context;
        // The first matching check returns, so each value gets exactly one type; for example an
        // Integer 5 passed with type 0 is a Number and ends as 6.
        if( valueType == -1
            || valueType == 0 ) {
            // find a good value type
            if( value instanceof Boolean ) {
                this.valueType = 8;
                return;
            }
            if( value instanceof Number ) {
                this.valueType = 6;
                return;
            }
            if( value instanceof Date ) {
                this.valueType = 9;
                return;
            }
            if( value instanceof Time ) {
                this.valueType = 10;
                return;
            }
            if( value instanceof Timestamp ) {
                this.valueType = 15;
                return;
            }
            if( value instanceof FormulaCurrency ) {
                this.valueType = 7;
                return;
            }
            if( value instanceof String ) {
                this.valueType = 11;
                return;
            }
            // Reached for null, since instanceof is false for null, and for any unlisted class,
            // including arrays and FormulaRange.
            this.valueType = 1024;
        }
    }

    /**
     * Constructor for VALUE
     * 
     * @param mode 2000..; the type of the value.
     * @param information the options of the expression.
     */
    FormulaValue( int mode, ExpressionOptions information ) {
        // The token is kept as the mode, so `getValueType` and `eval` take the non-array path for
        // every token except 2300.
        this.mode = mode;
        this.context = information;
        // Each token maps to a shared cached object, and many tokens share one, e.g. 2011, 2040
        // and 2046 all yield INT_0. Only 2000, 2001 and 2400 change `valueType`, so numbers, PI
        // and colours report the default 6.
        switch( mode ) {
            case 2000: // false
                value = Boolean.FALSE;
                valueType = 8;
                break;
            case 2001: // true
                value = Boolean.TRUE;
                valueType = 8;
                break;
            case 2010: // PI
                value = PI;
                break;
            case 2011:
                value = INT_0;
                break;
            case 2020:
                value = INT_1;
                break;
            case 2021:
                value = INT_2;
                break;
            case 2022:
                value = INT_3;
                break;
            case 2023:
                value = INT_4;
                break;
            case 2024:
                value = INT_5;
                break;
            case 2025:
                value = INT_6;
                break;
            case 2026:
                value = INT_7;
                break;
            case 2040:
                value = INT_0;
                break;
            case 2041:
                value = INT_1;
                break;
            case 2042:
                value = INT_2;
                break;
            case 2043:
                value = INT_1;
                break;
            case 2044:
                value = INT_2;
                break;
            case 2045:
                value = INT_3;
                break;
            case 2046:
                value = INT_0;
                break;
            case 2047:
                value = INT_1;
                break;
            case 2048:
                value = INT_2;
                break;
            case 2049:
                value = INT_0;
                break;
            case 2050:
                value = INT_1;
                break;
            case 2051:
                value = INT_2;
                break;
            case 2052:
                value = INT_3;
                break;
            case 2053:
                value = INT_4;
                break;
            case 2054:
                value = INT_0;
                break;
            case 2055:
                value = INT_1;
                break;
            case 2056:
                value = INT_2;
                break;
            case 2057:
                value = INT_0;
                break;
            case 2058:
                value = INT_1;
                break;
            case 2059:
                value = INT_2;
                break;
            case 2060:
                value = INT_0;
                break;
            case 2061:
                value = INT_1;
                break;
            case 2062:
                value = INT_2;
                break;
            case 2063:
                value = INT_0;
                break;
            case 2064:
                value = INT_1;
                break;
            case 2065:
                value = INT_2;
                break;
            case 2066:
                value = INT_0;
                break;
            case 2067:
                value = INT_1;
                break;
            case 2068:
                value = INT_2;
                break;
            case 2069:
                value = INT_3;
                break;
            case 2070:
                value = INT_4;
                break;
            case 2071:
                value = INT_0;
                break;
            case 2072:
                value = INT_1;
                break;
            case 2073:
                value = INT_0;
                break;
            case 2074:
                value = INT_1;
                break;
            case 2075:
                value = INT_0;
                break;
            case 2076:
                value = INT_1;
                break;
            case 2077:
                value = INT_2;
                break;
            case 2078:
                value = INT_1;
                break;
            case 2079:
                value = INT_0;
                break;
            case 2080:
                value = INT_2;
                break;
            case 2081:
                value = INT_1;
                break;
            case 2082:
                value = INT_0;
                break;
            case 2083:
                value = INT_2;
                break;
            case 2084:
                value = INT_1;
                break;
            case 2085:
                value = INT_0;
                break;
            case 2086:
                value = INT_0;
                break;
            case 2087:
                value = INT_1;
                break;
            case 2088:
                value = INT_2;
                break;
            case 2089:
                value = INT_3;
                break;
            // The value is null but the type stays at the default 6, unlike token 2400 below,
            // which also sets 1024.
            case 2091: // null object
                value = null;
                break;
            case 2092:
                value = INT_0;
                break;
            case 2093:
                value = INT_1;
                break;
            case 2094:
                value = INT_2;
                break;
            case 2095:
                value = INT_3;
                break;
            case 2096:
                value = INT_4;
                break;
            case 2117: // black
                value = BLACK;
                break;
            case 2118: // maroon
                value = MAROON;
                break;
            case 2119: // green
                value = GREEN;
                break;
            case 2120: // olive
                value = OLIVE;
                break;
            case 2121: // navy
                value = NAVY;
                break;
            case 2122: // purple
                value = PURPLE;
                break;
            case 2123: // teal
                value = TEAL;
                break;
            case 2124: // gray
                value = GRAY;
                break;
            case 2125: // silver
                value = SILVER;
                break;
            case 2126: // red
                value = RED;
                break;
            case 2127: // lime
                value = LIME;
                break;
            case 2128: // yellow
                value = YELLOW;
                break;
            case 2129: // blue
                value = BLUE;
                break;
            case 2130: // fuchsia
                value = FUCHSIA;
                break;
            case 2131: // aqua
                value = AQUA;
                break;
            case 2132: // white
                value = WHITE;
                break;
            case 2133:
                value = NO_COLOR;
                break;
            case 2150:
                value = INT_0;
                break;
            case 2151:
                value = INT_1;
                break;
            case 2152:
                value = INT_2;
                break;
            case 2153:
                value = INT_3;
                break;
            case 2154:
                value = INT_4;
                break;
            case 2160:
                value = INT_0;
                break;
            case 2161:
                value = INT_1;
                break;
            case 2162:
                value = INT_2;
                break;
            case 2163:
                value = INT_3;
                break;
            case 2170:
                value = INT_0;
                break;
            case 2171:
                value = INT_1;
                break;
            case 2172:
                value = INT_2;
                break;
            case 2173:
                value = INT_3;
                break;
            case 2174:
                value = INT_4;
                break;
            case 2180:
                value = INT_0;
                break;
            case 2181:
                value = INT_1;
                break;
            case 2182:
                value = INT_2;
                break;
            case 2183:
                value = INT_3;
                break;
            case 2190:
                value = INT_0;
                break;
            case 2191:
                value = INT_1;
                break;
            case 2192:
                value = INT_2;
                break;
            case 2193:
                value = INT_1;
                break;
            case 2194:
                value = INT_0;
                break;
            case 2195:
                value = INT_3;
                break;
            case 2196:
                value = INT_2;
                break;
            case 2197:
                value = INT_0;
                break;
            case 2198:
                value = INT_1;
                break;
            case 2199:
                value = INT_2;
                break;
            case 2200:
                value = INT_3;
                break;
            case 2201:
                value = INT_0;
                break;
            case 2202:
                value = INT_1;
                break;
            case 2203:
                value = INT_2;
                break;
            case 2210:
                value = INT_0;
                break;
            case 2211:
                value = INT_1;
                break;
            case 2212:
                value = INT_2;
                break;
            // Same null value as 2091, but typed 1024, the type the constructor above gives to
            // values it cannot classify.
            case 2400:
                value = null;
                valueType = 1024;
                break;
            // An unlisted token leaves `value` null and `valueType` 6.
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getValueType( FormulaEngine formulaEngine ) throws ReportException {
        // A plain `Object[]` that is not an `Expression[]` skips the element check and returns its
        // stored type below.
        if( mode == 2300 && value instanceof Expression[] ) {
            // An empty array has no element to derive from and reports 256 alone.
            if( ( (Expression[])value ).length == 0 ) return 256;
            // check that all elements are of the same type
            for( int i = 0; i < ( (Expression[])value ).length - 1; i++ ) {
                // Only neighbours are compared, and every middle element is typed twice. Two
                // neighbours pass if their types are equal, differ by exactly 128, or either is
                // 1024. For example, 6 next to 134 passes, while 6 next to 11 throws.
                int type1 = ( ( (Expression[])value )[i] ).getValueType( formulaEngine );
                int type2 = ( ( (Expression[])value )[i + 1] ).getValueType( formulaEngine );
                if( type1 != type2 && type1 - 128 != type2 && type1 != type2 - 128 && type1 != 1024 && type2 != 1024 ) {
                    // type differation. create an exception
                    throw formulaEngine.formulaState.createTypeMismatchException( type1, type2, context, this );
                }
            }
            // return the type
            if( valueType > 256 ) return valueType;
            // Reached only when the stored type is 256 or less; the array type is 256 plus the
            // first element's type, e.g. elements typed 6 give 262.
            return 256 + ( (Expression[])value )[0].getValueType( formulaEngine );
        }
        // the value type is stored
        return valueType;
    }

    /**
     * evaluate the value.
     * 
     * @return the evaluated value.
     */
    public Object eval( FormulaEngine formulaEngine ) throws ReportException {
        // Array evaluation. An `Expression[]` is evaluated into a new array on each call, and a
        // plain array is returned as stored.
        if( mode == 2300 ) {
            if( value instanceof Expression[] ) {
                Expression[] list = (Expression[])value;
                Object[] arrayInstance = new Object[list.length];
                for( int i = 0; i < arrayInstance.length; i++ ) {
                    // Null slots are allowed and stay null in the result instead of raising an
                    // error.
                    if( list[i] != null ) {
                        arrayInstance[i] = list[i].eval( formulaEngine );
                    } else {
                        arrayInstance[i] = null;
                    }
                }
                return arrayInstance;
            }
            // Returns the stored array itself, so a caller that writes into it changes this node.
            return ( (Object[])value );
        }
        // Scalar case: the stored object, which is null for tokens 2091, 2400 and any unmapped
        // token.
        return value;
    }

    /**
     * empty implementation
     */
    public void checkContext( FormulaEngine formulaEngine, int valueType ) {
    }

    /**
     * Get the time when the node can be evaluated
     */
    public int getEvaluateTime( FormulaEngine formulaEngine ) throws ReportException {
        // An array is ready only when its latest element is ready, so the result is the maximum
        // over its expression elements. Plain objects count as 0, and a scalar or a null array is
        // always 0.
        if( value != null && mode == 2300 ) {
            int maxTime = 0;
            // Cast to `Object[]` so both element kinds are handled in one loop.
            Object[] list = (Object[])value;
            for( int i = 0, len = list.length; i < len; i++ ) {
                Object obj = list[i];
                if( obj instanceof Expression ) {
                    int time = ( (Expression)obj ).getEvaluateTime( formulaEngine );
                    if( time > maxTime ) maxTime = time;
                }
            }
            return maxTime;
        }
        return 0;
    }

    /**
     * Convert the Node to String (converting an array to string)
     */
    public String toString() {
        // Arrays print as a bracketed list with commas and no spaces, e.g. elements 1 and 2 give
        // "[1,2]" and an empty array gives "[]"; a null scalar prints "null".
        String result = "";
        if( mode == 2300 ) {
            // The array may hold Expressions or plain objects; each element is printed with
            // String.valueOf.
            Object[] list = (Object[])value;
            result += "[";
            for( int i = 0, len = list.length; i < len; i++ ) {
                result += String.valueOf( list[i] );
                if( i != len - 1 ) {
                    result += ",";
                }
            }
            result += "]";
        } else {
            result = String.valueOf( value );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public String toSql( FormulaEngine formulaEngine, Database database, boolean asAlias, boolean resolveAliases ) throws ReportException {
        // Uses this node's flag from `setSqlFlag`, while the public static overload always passes
        // false.
        return toSqlLiteral( value, formulaEngine, database, sqlFlag );
    }

    /**
     * Converts a value into a SQL-literal
     * 
     * @param obj the value to convert.
     * @return the SQL literal
     */
    public static String toSqlLiteral( Object obj, FormulaEngine formulaEngine, Database database ) throws ReportException {
        // Public entry point; strings are converted with the flag false.
        return toSqlLiteral( obj, formulaEngine, database, false );
    }

    /**
     * Converts a value into a SQL-literal
     * 
     * @param obj The value whichs type literal should create
     * @param sqlFlag passed to the database when converting a String-Value
     * @return the SQL literal
     */
    private static String toSqlLiteral( Object obj, FormulaEngine formulaEngine, Database database, boolean sqlFlag ) throws ReportException {
        // A null value becomes the SQL keyword null.
        if( obj == null ) return "null";
        // Only FormulaRange, FormulaCurrency and FormulaValue expressions can appear as literals;
        // any other expression throws the SQL-not-supported error.
        if( obj instanceof Expression ) {
            if( obj instanceof FormulaRange || obj instanceof FormulaCurrency ) {
                return ( (Expression)obj ).toSql( formulaEngine, database, false, false );
            }
            if( obj instanceof FormulaValue ) {
                // A nested FormulaValue converts itself through its own `toSql`, so its own
                // `sqlFlag` applies, not the caller's.
                return ( (FormulaValue)obj ).toSql( formulaEngine, database, false, false );
            }
            throw FormulaErrors.createSqlNotSupported();
        }
        // Quoting and escaping are left to the Database, so the literal depends on the database in
        // use.
        if( obj instanceof String ) {
            // database dependent syntax
            return database.convertStringToSQLSyntax( (String)obj, sqlFlag );
        }
        // `java.sql.Date`, `Time` and `Timestamp` all extend `java.util.Date`, so these three
        // checks must come before the `java.util.Date` check. Otherwise each would be written with
        // the `{ts ...}` escape.
        if( obj instanceof Date ) {
            return "{d '" + obj + "'}";
        }
        if( obj instanceof Time ) {
            return "{t '" + obj + "'}";
        }
        if( obj instanceof Timestamp ) {
            return "{ts '" + obj + "'}";
        }
        // Any other `java.util.Date` is wrapped in a Timestamp with the same milliseconds and
        // written with the timestamp escape.
        if( obj instanceof java.util.Date ) {
            return "{ts '" + new Timestamp( ( (java.util.Date)obj ).getTime() ) + "'}";
        }
        // A boolean is written as a comparison, "(1=1)" or "(1=0)", so it forms a condition in
        // SQL.
        if( obj instanceof Boolean ) {
            if( ( (Boolean)obj ).booleanValue() ) {
                return "(1=1)";
            }
            return "(1=0)";
        }
        // Arrays become a parenthesised comma list, e.g. Integers 1 and 2 give "(1,2)" and an
        // empty array gives "()". Expression elements use their own `toSql` without the type
        // restriction above, and other elements recurse with the flag false.
        if( obj instanceof Object[] ) {
            String result = "(";
            Object[] x = (Object[])obj;
            for( int i = 0; i < x.length; i++ ) {
                if( i > 0 ) {
                    result += ',';
                }
                Object o = x[i];
                if( o instanceof Expression ) {
                    result += ( (Expression)o ).toSql( formulaEngine, database, false, false );
                } else {
                    result += toSqlLiteral( o, formulaEngine, database );
                }
            }
            result += ')';
            return result;
        }
        // Numbers and any other objects use `toString`, e.g. Double 2.5 gives "2.5".
        return obj.toString();
    }

    /**
     * {@inheritDoc}
     */
    public Expression optimize( FormulaEngine formulaEngine ) throws ReportException {
        // Optimised elements are written back into the stored array, and the node itself is
        // returned, never a replacement.
        if( value instanceof Object[] ) {
            Object[] values = (Object[])value;
            for( int i = 0; i < values.length; i++ ) {
                if( values[i] instanceof Expression ) {
                    values[i] = ( (Expression)values[i] ).optimize( formulaEngine );
                }
            }
        }
        return this;
    }

    /**
     * empty implementation
     */
    public void setReferencing( FormulaEngine formulaEngine, FormulaField formulaField, ReportContext reportContext ) throws ReportException {
    }

    /**
     * Sets the flag that is passed to the database when a string is converted to SQL.
     * 
     * @param sqlFlag the flag for the string conversion
     */
    public void setSqlFlag( boolean sqlFlag ) {
        // Affects only later `toSql` calls on this node.
        this.sqlFlag = sqlFlag;
    }

    /**
     * flag that is passed to the database when a string is converted to SQL.
     */
    private boolean sqlFlag;

    /** dummy value for initializing an empty FormulaValue object */
    final static FormulaValue EMPTY = new FormulaValue( null, 0, null ); // don't use this
                                                                         // value unchanged !

    private final static Integer INT_0 = new Integer( 0 );

    // const objects that are often necessary
    private final static Integer INT_1 = new Integer( 1 );

    private final static Integer INT_2 = new Integer( 2 );

    private final static Integer INT_3 = new Integer( 3 );

    private final static Integer INT_4 = new Integer( 4 );

    private final static Integer INT_5 = new Integer( 5 );

    private final static Integer INT_6 = new Integer( 6 );

    private final static Integer INT_7 = new Integer( 7 );

    /**
     * Value for token 2010.
     */
    private final static Double PI = new Double( Math.PI );

    // the different colors
    private final static Integer BLACK = new Integer( 0x000000 );

    private final static Integer MAROON = new Integer( 0x000080 );

    private final static Integer GREEN = new Integer( 0x008000 );

    private final static Integer OLIVE = new Integer( 0x008080 );

    private final static Integer NAVY = new Integer( 0x800000 );

    private final static Integer PURPLE = new Integer( 0x800080 );

    private final static Integer TEAL = new Integer( 0x808000 );

    private final static Integer GRAY = new Integer( 0x808080 );

    private final static Integer SILVER = new Integer( 0xC0C0C0 );

    private final static Integer RED = new Integer( 0x0000FF );

    private final static Integer LIME = new Integer( 0x00FF00 );

    private final static Integer YELLOW = new Integer( 0x00FFFF );

    private final static Integer BLUE = new Integer( 0xFF0000 );

    private final static Integer FUCHSIA = new Integer( 0xFF00FF );

    private final static Integer AQUA = new Integer( 0xFFFF00 );

    private final static Integer WHITE = new Integer( 0xFFFFFF );

    /**
     * Value for token 2133; it is the only negative colour constant.
     */
    private final static Integer NO_COLOR = new Integer( -1 );
}
