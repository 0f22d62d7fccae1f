/*
 * Holds a fixed value of a formula tree: a literal whose type code is taken from its Java class, a
 * named constant chosen by token kind, or an array whose elements may themselves be formula nodes.
 * Array nodes carry kind 2300, and for them type checking, evaluation, timing and referencing walk
 * into the elements; any other node just hands back its stored value. The same value is turned
 * into SQL text by toSql, which delegates to a shared literal writer that also serves ranges,
 * currencies and nested constants found in lists.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.Report;
import com.inet.report.ReportException;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * This class represents a simple immutable value in a formula.
 */
public class ConstantNode implements LocatedFormula, Serializable {

    /** The value */
    Object value;

    /** The kind/operator */
    int kind;

    /** The value type of this value */
    int valueType = 6;

    /** The source location of this node */
    TextRange token = null;

    /**
     * A constant node without a value.
     */
    final static ConstantNode EMPTY2 = new ConstantNode( (FormulaNode[])null, 0, null );

    /**
     * Shared boxed values handed out by the kind-based constructor, so every node for the same
     * named constant holds the same instance.
     */
    private final static Double PI = new Double( Math.PI );

    /**
     * Colour constants kept as plain integers; the kind-based constructor picks one of these for
     * kinds 2117 to 2133.
     */
    private final static Integer BLACK = Integer.valueOf( 0 );

    private final static Integer DARK_RED = Integer.valueOf( 0x80 );

    private final static Integer DARK_GREEN = Integer.valueOf( 0x8000 );

    private final static Integer DARK_YELLOW = Integer.valueOf( 0x8080 );

    private final static Integer DARK_BLUE = Integer.valueOf( 0x800000 );

    private final static Integer PURPLE = Integer.valueOf( 0x800080 );

    private final static Integer TEAL = Integer.valueOf( 0x808000 );

    private final static Integer GRAY = Integer.valueOf( 0x808080 );

    private final static Integer SILVER = Integer.valueOf( 0xC0C0C0 );

    private final static Integer RED = Integer.valueOf( 0xFF );

    private final static Integer GREEN = Integer.valueOf( 0xFF00 );

    private final static Integer YELLOW = Integer.valueOf( 0xFFFF );

    private final static Integer BLUE = Integer.valueOf( 0xFF0000 );

    private final static Integer MAGENTA = Integer.valueOf( 0xFF00FF );

    private final static Integer CYAN = Integer.valueOf( 0xFFFF00 );

    private final static Integer WHITE = Integer.valueOf( 0xFFFFFF );

    private final static Integer NONE = Integer.valueOf( -1 );

    /**
     * Set through setMarked and read by toSql, where it is passed on as the paramMarks flag for
     * string conversion.
     */
    private boolean marked;

    /**
     * Creates a constant node for arrays, that can include variables and constants.
     * 
     * @param value the content array
     * @param token the source location in formula
     */
    public ConstantNode( FormulaNode[] value, TextRange token )
    {
        // Array literal: the elements stay unevaluated nodes until eval, and valueType keeps its
        // default of 6 here, so getValueType derives the array type from the elements instead.
        this.kind = 2300; // array
        this.value = value;
        this.token = token;
    }

    /**
     * @param value the value of this node
     * @param type The value type, -1 or 0 to detect it from the value
     * @param token the source location in formula
     */
    public ConstantNode( Object value, int type, TextRange token )
    {
        // Any Object[] value, not only a FormulaNode[], becomes an array node; eval then returns
        // such plain arrays unchanged.
        if( value instanceof Object[] )
        {
            kind = 2300; // array
        }
        else
        {
            kind = -2001; // constant
        }
        // The given type is stored first and only replaced when it is -1 or 0; any other code is
        // kept even if it does not match the value's class.
        this.valueType = type;
        this.value = value;
        this.token = token;
        if( type == -1 || type == 0 )
        {
            // Detection tests classes in a fixed order, and every Number subclass gets 6. A value
            // matching none, null included, gets 1024: EMPTY2 passes a null value with type 0, so
            // it ends with kind -2001 and type 1024.
            if( value instanceof Boolean )
            {
                valueType = 8;
            }
            else if( value instanceof Number )
            {
                valueType = 6;
            }
            else if( value instanceof Date )
            {
                valueType = 9;
            }
            else if( value instanceof Time )
            {
                valueType = 10;
            }
            else if( value instanceof Timestamp )
            {
                valueType = 15;
            }
            else if( value instanceof FormulaCurrency )
            {
                valueType = 7;
            }
            else if( value instanceof String )
            {
                valueType = 11;
            }
            else
            {
                valueType = 1024;
            }
        }
    }

    /**
     * Creates the constants for TRUE, FALSE, PI, DARK_RED etc.
     * 
     * @param kind the token kind of the constant
     * @param token the source location in formula
     */
    public ConstantNode( int kind, TextRange token )
    {
        // The kind is kept as given, so a kind not listed below still yields a node, with a null
        // value and the default type 6.
        this.kind = kind;
        this.token = token;
        // Only the Boolean, string and 2400 cases set valueType; all other cases, PI and the
        // colours included, keep the default 6. Many kinds map to the same small integer, e.g.
        // 2011, 2040 and 2046 all give 0, so only the kind field tells such nodes apart.
        switch( kind )
        {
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
            // Kind 2091 stores null but keeps the default type 6, unlike 2400 below, which also
            // sets type 1024.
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
                value = DARK_RED;
                break;
            case 2119:
                value = DARK_GREEN;
                break;
            case 2120:
                value = DARK_YELLOW;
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
                value = RED;
                break;
            case 2127:
                value = GREEN;
                break;
            case 2128:
                value = YELLOW;
                break;
            case 2129:
                value = BLUE;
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
                value = NONE;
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
            // These kinds carry fixed lowercase words typed as 11, the same code the value
            // constructor gives a String.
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
            // Kind 2400 is the only kind that getValueType treats specially: in skip-evaluation
            // mode it may throw instead of returning its type.
            case 2400:
                value = null;
                valueType = 1024;
                break;
            default:
                break;
        }
    }

    /**
     * Arrays derive their type from their elements and other nodes return the stored valueType,
     * though kind 2400 can throw first; an array node whose value is not a FormulaNode[] also
     * falls through to the stored valueType.
     */
    @Override
    public int getValueType( EvalContext context ) throws ReportException
    {
        if( kind == 2300 )
        {
            if( value instanceof FormulaNode[] )
            {
                // An empty array has no element to take a type from and reports 256 alone.
                if( ( (FormulaNode[])value ).length == 0 ) // empty brackets "{}" ?
                {
                    return 256;
                }

                // Each element is compared only with its next neighbour, and each inner element's
                // getValueType runs twice, once as typeCurr and once as the next typePrev.
                int typePrev, typeCurr;
                for( int i = 0; i < ( (FormulaNode[])value ).length - 1; i++ )
                {
                    typePrev = ( (FormulaNode[])value )[i].getValueType( context );
                    typeCurr = ( (FormulaNode[])value )[i + 1].getValueType( context );

                    // Two types clash unless they are equal, differ by exactly 128 in either
                    // direction, or one of them is 1024; for example 6 and 134 pass because 134 -
                    // 128 = 6, while 6 and 11 throw.
                    if( typePrev != typeCurr && typePrev - 128 != typeCurr && typePrev != typeCurr - 128
                        && typePrev != 1024 && typeCurr != 1024 )
                    {
                        throw context.getErrorHandler().badTypesClash( typePrev, typeCurr, token, this );
                    }
                }

                // seems ok, return the type of the first element
                if( valueType > 256 )
                {
                    return valueType; // already chached result
                }
                // The result is the first element's type plus 256, e.g. an array of elements of
                // type 6 gives 262.
                return ( (FormulaNode[])value )[0].getValueType( context ) + 256; // plus array type
            }
        }
        else if( kind == 2400 )
        {
            // in 'skip mode' and no default value given?
            if( context != null && context.isSkipEvaluation() && context.getFormulaField2().getNullBehavior() == 1 )
            {
                // Raised only when a context is present, evaluation is being skipped and the
                // field's null behaviour is 1; otherwise kind 2400 reports its stored type like
                // any other node.
                throw FormulaException.create( "NoDefaultAvailable", token, EvalContext.describeType( valueType ) );
            }
        }
        return valueType;
    }

    /**
     * Node arrays are evaluated into a fresh Object[] on each call, so the stored node array is
     * left as it is and each eval sees current variable values; null entries stay null. A plain
     * Object[] is returned by reference, and non-arrays return the stored value.
     */
    @Override
    public Object eval( EvalContext context ) throws ReportException
    {
        if( kind == 2300 )
        {
            // The cast runs before the instanceof test; a null value also casts, so an array node
            // without a value returns null.
            Object[] res, val = (Object[])value;
            if( value instanceof FormulaNode[] )
            {
                res = new Object[val.length];
                for( int i = 0; i < res.length; i++ )
                {
                    if( ( (FormulaNode[])value )[i] != null )
                    {
                        res[i] = ( (FormulaNode[])value )[i].eval( context );
                    }
                    else
                    {
                        res[i] = null;
                    }
                }
                return res;
            }
            return val;
        }
        return value;
    }

    /**
     * Constants fit every context, so there is nothing to validate.
     */
    @Override
    public void checkContext( EvalContext context, int type ) // no check
    {
    }

    /**
     * An array's evaluation time is the latest time among its node elements, with 0 for plain
     * values, non-arrays and a null array; e.g. elements reporting 1 and 3 give 3.
     */
    @Override
    public int getEvaluateTime( EvalContext context ) throws ReportException
    {
        int maxTime = 0;
        if( value == null || kind != 2300 )
        {
            return maxTime;
        }
        Object obj;
        int len = ( (Object[])value ).length;
        for( int i = 0; i < len; i++ )
        {
            obj = ( (Object[])value )[i];
            if( obj instanceof FormulaNode )
            {
                int time = ( (FormulaNode)obj ).getEvaluateTime( context );
                if( time > maxTime )
                {
                    maxTime = time;
                }
            }
        }
        return maxTime;
    }

    /**
     * Arrays print as brackets around comma-separated elements with no spaces, e.g. elements 1 and
     * 2 give [1,2]; a null array gives [] and any other value its String.valueOf form, so a null
     * value prints null.
     */
    @Override
    public String toString()
    {
        String s = "";
        if( kind == 2300 )
        {
            Object[] arr = (Object[])value;

            s += '[';
            if( arr != null )
            {
                for( int i = 0; i < arr.length; i++ )
                {
                    s += String.valueOf( arr[i] );
                    if( i != arr.length - 1 )
                    {
                        s += ',';
                    }
                }
            }
            s += ']';
        }
        else
        {
            s += String.valueOf( value );
        }
        return s;
    }

    /**
     * A null value whose stored type carries the 0x100 or 0x80 bit cannot become SQL and aborts
     * with the not-executable exception, e.g. a stored type of 262 has 0x100 set; everything else
     * goes to the literal writer with this node's mark as the parameter flag.
     */
    @Override
    public String toSql( EvalContext ec, Database db, boolean inData, boolean inList ) throws ReportException
    {
        if( value == null && ( ( valueType & 0x100 ) != 0 || ( valueType & 0x80 ) != 0 ) )
        {
            throw FormulaFunctions.newNotExecutableException();
        }
        return toSqlLiteral( value, ec, db, isMarked() );
    }

    /**
     * convert the value into an sql string value. Strings are quoted, doubles and boolean are directly
     * convertet.
     * 
     * @param value the single value to conert
     * @param ec the EvalContext
     * @param db the Database
     * @return the String with the SQL value
     * @throws ReportException in case of sql generating error
     */
    public static String toSqlValue( Object value, EvalContext ec, Database db ) throws ReportException
    {
        // Public entry for single values; it never requests parameter marks, which is also how
        // array elements are written.
        return toSqlLiteral( value, ec, db, false );
    }

    /**
     * The order of instanceof tests matters: nodes are handled before everything else, and the
     * three java.sql types must be tested before java.util.Date because they are its subclasses
     * and would otherwise all become timestamp escapes.
     */
    @SuppressWarnings("boxing")
    private static String toSqlLiteral( Object val, EvalContext ec, Database db, boolean paramMarks ) throws ReportException
    {
        if( val == null )
        {
            return "null";
        }
        // Nodes reach this point when a list contains ranges, currencies or constants; they render
        // themselves with inData and inList false, and any other node in a list aborts with the
        // not-executable exception.
        if( val instanceof FormulaNode )
        {
            if( val instanceof FormulaRange || val instanceof FormulaCurrency )
            {
                return ( (FormulaNode)val ).toSql( ec, db, false, false ); // a range in a list
            }
            if( val instanceof ConstantNode )
            {
                return ( (ConstantNode)val ).toSql( ec, db, false, false ); // a constant value in a list
            }
            throw FormulaFunctions.newNotExecutableException();
        }
        if( val instanceof String )
        {
            // Strings are the only case that consults the database and the only one that passes
            // the mark flag on.
            return db.convertStringToSQLSyntax( (String)val, paramMarks );
        }
        // Dates use the JDBC date escape with the value's own toString text inside the quotes.
        if( val instanceof Date )
        {
            return "{d '" + val + "'}";
        }

        // Time uses the JDBC time escape like the other date types.
        if( val instanceof Time )
        {
            return "{t '" + val + "'}";
        }
        if( val instanceof Timestamp )
        {
            return "{ts '" + val + "'}";
        }
        // is also java.sql.Date super class
        if( val instanceof java.util.Date )
        {
            // Any other java.util.Date is turned into a Timestamp first, so its text takes the
            // timestamp escape form.
            return "{ts '" + new Timestamp( ( (java.util.Date)val ).getTime() ) + "'}";
        }
        if( val instanceof Boolean )
        {
            // Booleans become always-true or always-false comparisons, so they can stand where SQL
            // expects a condition rather than a literal.
            return (Boolean)val ? "(1=1)" : "(1=0)";
        }
        if( val instanceof Object[] )
        {
            // Arrays become a parenthesised, comma-separated list; node elements render themselves
            // and other elements recurse through toSqlValue, so nested arrays nest parentheses,
            // e.g. elements 1 and 2 give (1,2).
            String s = "(";
            for( int i = 0; i < ( (Object[])val ).length; i++ )
            {
                if( i > 0 )
                {
                    s += ',';
                }
                Object e = ( (Object[])val )[i];
                if( e instanceof FormulaNode )
                {
                    s += ( (FormulaNode)e ).toSql( ec, db, false, false );
                }
                else
                {
                    s += toSqlValue( e, ec, db );
                }
            }
            return s + ')';
        }
        // Numbers and any other value fall back to toString, so a Double 1.5 is written as 1.5.
        return val.toString();
    }

    /**
     * Optimizes node elements in place inside the existing array, so the stored array itself
     * changes, and always returns this node rather than a replacement.
     */
    @Override
    public FormulaNode optimize( EvalContext ec ) throws ReportException
    {
        // replace the internal expressions
        if( value instanceof Object[] )
        {
            Object[] arr = (Object[])value;
            for( int i = 0; i < arr.length; i++ )
            {
                if( arr[i] instanceof FormulaNode )
                {
                    arr[i] = ( (FormulaNode)arr[i] ).optimize( ec );
                }
            }
        }
        return this;
    }

    /**
     * Passes reference registration on to the node elements of an array; null arrays, plain values
     * and non-array constants register nothing.
     */
    @Override
    public void setReferencing( EvalContext ec, FormulaField ff, Report rep ) throws ReportException
    {
        // Null elements and plain values are skipped.
        if( kind == 2300 && value != null )
        {
            Object[] arr = (Object[])value;
            for( int i = 0; i < arr.length; i++ )
            {
                if( arr[i] instanceof FormulaNode )
                {
                    ( (FormulaNode)arr[i] ).setReferencing( ec, ff, rep );
                }
            }
        }
    }

    /**
     * The mark only changes how strings are written when this node is turned into SQL.
     */
    @Override
    public void setMarked( boolean b )
    {
        this.marked = b;
    }

    @Override
    public boolean isMarked()
    {
        return this.marked;
    }

    @Override
    public TextRange getLocation()
    {
        return token;
    }

    @Override
    public void setLocation( TextRange loc )
    {
        token = loc;
    }

    /**
     * True for every node built from an Object[], node arrays included, and for a kind-based node
     * given kind 2300.
     */
    @Override
    public boolean isArray()
    {
        return kind == 2300;
    }
}
