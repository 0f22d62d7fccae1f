/*
 * Holds a constant in a formula's syntax tree: a plain value, an array of values or
 * sub-expressions, or one of many named constants chosen by an integer kind code. The constructors
 * fix kind, value and valueType; getValueType and eval then read them, deriving an array's type
 * and values from its elements on each call. For arrays, simplify, setReferencing, getEvaluateTime
 * and getReferences walk the elements. toSql turns the value into SQL text through
 * toSqlValueWithFlag, which also serves the public static toSqlValue. The flag field only changes
 * how string values are handed to the SQL syntax.
 */
package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaEnvironment;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.TypeContext;
import com.inet.report.formula.ValueTypes;
import com.inet.report.formula.number.NumberOps;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LiteralNode extends Expression implements Serializable {
    /**
     * The literal's value: an Object[] (often an Evaluable[]) when kind is 2300, otherwise a plain
     * value such as a Boolean, Number, String, date or time, or null.
     */
    Object value;
    /** The kind of this literal, 2300 for an array of values */
    int kind;
    /** The value type of this literal */
    int valueType = -1;
    /**
     * Shared node for a null literal: type 0 makes the value constructor derive type 2048 from the
     * null value, and kind becomes -2001.
     */
    static final LiteralNode NULL_NODE = new LiteralNode(null, 0, null);
    /**
     * Value of kind 2010; its type becomes 6 through the fallback at the end of the kind
     * constructor.
     */
    private final static Double PI = new Double(3.14159265358979323846);

    /**
     * Integer values used for the colour kinds 2117 to 2133; like the other integer kinds they get
     * value type 6.
     */
    private final static Integer COLOR_BLACK = 0;
    private final static Integer COLOR_MAROON = 128;
    private final static Integer COLOR_DARK_GREEN = 32768;
    private final static Integer COLOR_OLIVE = 32896;
    private final static Integer COLOR_NAVY = 8388608;
    private final static Integer COLOR_PURPLE = 8388736;
    private final static Integer COLOR_TEAL = 8421376;
    private final static Integer COLOR_GRAY = 8421504;
    private final static Integer COLOR_SILVER = 12632256;
    private final static Integer COLOR_RED = 255;
    private final static Integer COLOR_GREEN = 0xff00;
    private final static Integer COLOR_YELLOW = 0xffff;
    private final static Integer COLOR_BLUE = 0xff0000;
    private final static Integer COLOR_MAGENTA = 0xff00ff;
    private final static Integer COLOR_CYAN = 0xffff00;
    private final static Integer COLOR_WHITE = 0xffffff;
    private final static Integer COLOR_AUTOMATIC = -1;

    /**
     * Passed to SqlSyntax.convertStringToSQLSyntax when toSql converts a String value; it is
     * copied by cloneNode and defaults to false.
     */
    private boolean flag;


    /**
     * Use this Constructor if you want to define an Array in a Formula.  <br>
     * You should pass an array of Evaluable objects
     */
    public LiteralNode(Evaluable[] values, FormulaEnvironment environment) {
        // valueType keeps its initial -1 here, so getValueType derives the array's type from its
        // first element instead.
        super(environment);
        this.kind = 2300;
        this.value = values;
    }

    /*  Creates a literal node. If no type is given, the type is derived from the value.
	 */
    public LiteralNode(final Object value, int type, FormulaEnvironment environment) {

        super(environment);
        // Any Object[] value is treated as an array literal with kind 2300; everything else gets
        // the plain-value kind -2001.
        if ((value instanceof Object[])) {
            this.kind = 2300;
        } else {
            this.kind = -2001;
        }
        this.valueType = type;
        this.value = value;

        // A type of -1 or 0 asks for the type to be derived from the value, and the first matching
        // check wins: for example a Double gives 6, a String gives 11 and null gives 2048. Because
        // Number is tested before NumberOps.isCurrency, a value that is a Number gets 6 even if
        // isCurrency would accept it.
        if (type == -1 || type == 0) {
            if ((value instanceof Boolean)) {
                this.valueType = 8;
            } else if (value instanceof Number) {
                this.valueType = 6;
            } else if (value instanceof Date) {
                this.valueType = 9;
            } else if (value instanceof Time) {
                this.valueType = 10;
            } else if (value instanceof Timestamp) {
                this.valueType = 15;
            } else if (NumberOps.isCurrency(value)) {
                this.valueType = 7;
            } else if (value instanceof String) {
                this.valueType = 11;
            } else if (value != null) {
                // Any other non-null value, including an Object[] array, gets 1024; getValueType
                // returns that for arrays that are not Evaluable[].
                this.valueType = 1024;
            } else {
                this.valueType = 2048;
            }
        }
    }

    /**
     * Creates the constant node for the given kind (booleans, pi, colors, format names...).
     *
     * @param kind integer code of the constant to create
     */
    public LiteralNode(int kind, FormulaEnvironment environment) {
        super(environment);
        // Each known kind code sets a fixed value, and sometimes a type; the kind itself is kept
        // so getKind and the kind 2400 check in getValueType can see which constant was written.
        // An unknown kind leaves value null and valueType -1.
        this.kind = kind;

        // Only the two boolean kinds, the format-name kinds and kind 2400 set valueType
        // explicitly; the integer and PI kinds rely on the fallback after the switch.
        switch (kind) {
            case 2000:
                this.value = Boolean.FALSE;
                this.valueType = 8;
                break;
            case 2001:
                this.value = Boolean.TRUE;
                this.valueType = 8;
                break;
            case 2010:
                this.value = PI;
                break;
            case 2011:
                this.value = 0;
                break;
            case 2020:
                this.value = 1;
                break;
            case 2021:
                this.value = 2;
                break;
            case 2022:
                this.value = 3;
                break;
            case 2023:
                this.value = 4;
                break;
            case 2024:
                this.value = 5;
                break;
            case 2025:
                this.value = 6;
                break;
            case 2026:
                this.value = 7;
                break;
            case 2040:
                this.value = 0;
                break;
            case 2041:
                this.value = 1;
                break;
            case 2042:
                this.value = 2;
                break;
            case 2043:
                this.value = 1;
                break;
            case 2044:
                this.value = 2;
                break;
            case 2045:
                this.value = 3;
                break;
            case 2046:
                this.value = 0;
                break;
            case 2047:
                this.value = 1;
                break;
            case 2048:
                this.value = 2;
                break;
            case 2049:
                this.value = 0;
                break;
            case 2050:
                this.value = 1;
                break;
            case 2051:
                this.value = 2;
                break;
            case 2052:
                this.value = 3;
                break;
            case 2053:
                this.value = 4;
                break;
            case 2054:
                this.value = 0;
                break;
            case 2055:
                this.value = 1;
                break;
            case 2056:
                this.value = 2;
                break;
            case 2057:
                this.value = 0;
                break;
            case 2058:
                this.value = 1;
                break;
            case 2059:
                this.value = 2;
                break;
            case 2060:
                this.value = 0;
                break;
            case 2061:
                this.value = 1;
                break;
            case 2062:
                this.value = 2;
                break;
            case 2063:
                this.value = 0;
                break;
            case 2064:
                this.value = 1;
                break;
            case 2065:
                this.value = 2;
                break;
            case 2066:
                this.value = 0;
                break;
            case 2067:
                this.value = 1;
                break;
            case 2068:
                this.value = 2;
                break;
            case 2069:
                this.value = 3;
                break;
            case 2070:
                this.value = 4;
                break;
            case 2071:
                this.value = 0;
                break;
            case 2072:
                this.value = 1;
                break;
            case 2073:
                this.value = 0;
                break;
            case 2074:
                this.value = 1;
                break;
            case 2075:
                this.value = 0;
                break;
            case 2076:
                this.value = 1;
                break;
            case 2077:
                this.value = 2;
                break;
            case 2078:
                this.value = 1;
                break;
            case 2079:
                this.value = 0;
                break;
            case 2080:
                this.value = 2;
                break;
            case 2081:
                this.value = 1;
                break;
            case 2082:
                this.value = 0;
                break;
            case 2083:
                this.value = 2;
                break;
            case 2084:
                this.value = 1;
                break;
            case 2085:
                this.value = 0;
                break;
            case 2086:
                this.value = 0;
                break;
            case 2087:
                this.value = 1;
                break;
            case 2088:
                this.value = 2;
                break;
            case 2089:
                this.value = 3;
                break;
            // Kind 2091 has a null value and no explicit type, so the fallback after the switch
            // does not apply and valueType stays -1.
            case 2091:
                this.value = null;
                break;
            case 2092:
                this.value = 0;
                break;
            case 2093:
                this.value = 1;
                break;
            case 2094:
                this.value = 2;
                break;
            case 2095:
                this.value = 3;
                break;
            case 2096:
                this.value = 4;
                break;

            // colors
            case 2117:
                this.value = COLOR_BLACK;
                break;
            case 2118:
                this.value = COLOR_MAROON;
                break;
            case 2119:
                this.value = COLOR_DARK_GREEN;
                break;
            case 2120:
                this.value = COLOR_OLIVE;
                break;
            case 2121:
                this.value = COLOR_NAVY;
                break;
            case 2122:
                this.value = COLOR_PURPLE;
                break;
            case 2123:
                this.value = COLOR_TEAL;
                break;
            case 2124:
                this.value = COLOR_GRAY;
                break;
            case 2125:
                this.value = COLOR_SILVER;
                break;
            case 2126:
                this.value = COLOR_RED;
                break;
            case 2127:
                this.value = COLOR_GREEN;
                break;
            case 2128:
                this.value = COLOR_YELLOW;
                break;
            case 2129:
                this.value = COLOR_BLUE;
                break;
            case 2130:
                this.value = COLOR_MAGENTA;
                break;
            case 2131:
                this.value = COLOR_CYAN;
                break;
            case 2132:
                this.value = COLOR_WHITE;
                break;
            case 2133:
                this.value = COLOR_AUTOMATIC;
                break;

            case 2150:
                this.value = 0;
                break;
            case 2151:
                this.value = 1;
                break;
            case 2152:
                this.value = 2;
                break;
            case 2153:
                this.value = 3;
                break;
            case 2154:
                this.value = 4;
                break;
            case 2160:
                this.value = 0;
                break;
            case 2161:
                this.value = 1;
                break;
            case 2162:
                this.value = 2;
                break;
            case 2163:
                this.value = 3;
                break;
            case 2170:
                this.value = 0;
                break;
            case 2171:
                this.value = 1;
                break;
            case 2172:
                this.value = 2;
                break;
            case 2173:
                this.value = 3;
                break;
            case 2174:
                this.value = 4;
                break;
            case 2175:
                this.value = 1;
                break;
            case 2176:
                this.value = 2;
                break;
            case 2177:
                this.value = 3;
                break;
            case 2180:
                this.value = 0;
                break;
            case 2181:
                this.value = 1;
                break;
            case 2182:
                this.value = 2;
                break;
            case 2183:
                this.value = 3;
                break;
            case 2190:
                this.value = 0;
                break;
            case 2191:
                this.value = 1;
                break;
            case 2192:
                this.value = 2;
                break;
            case 2193:
                this.value = 1;
                break;
            case 2194:
                this.value = 0;
                break;
            case 2195:
                this.value = 3;
                break;
            case 2196:
                this.value = 2;
                break;
            case 2197:
                this.value = 0;
                break;
            case 2198:
                this.value = 1;
                break;
            case 2199:
                this.value = 2;
                break;
            case 2200:
                this.value = 3;
                break;
            case 2201:
                this.value = 0;
                break;
            case 2202:
                this.value = 1;
                break;
            case 2203:
                this.value = 2;
                break;
            case 2210:
                this.value = 0;
                break;
            case 2211:
                this.value = 1;
                break;
            case 2212:
                this.value = 2;
                break;
            case 2213:
                this.value = 0;
                break;
            case 2214:
                this.value = 90;
                break;
            case 2215:
                this.value = 180;
                break;
            case 2216:
                this.value = 270;
                break;
            case 2217:
                this.value = 0;
                break;
            case 2218:
                this.value = 2;
                break;
            case 2219:
                this.value = 1;
                break;
            case 2220:
                this.value = 3;
                break;
            case 2221:
                this.value = 4;
                break;
            case 2222:
                this.value = 0;
                break;
            case 2223:
                this.value = 3;
                break;
            case 2224:
                this.value = 1;
                break;
            case 2225:
                this.value = 0;
                break;
            case 2226:
                this.value = 3;
                break;
            case 2227:
                this.value = 1;
                break;
            case 2228:
                this.value = 2;
                break;
            case 2229:
                this.value = 3;
                break;
            case 2230:
                this.value = 4;
                break;
            case 2231:
                this.value = 5;
                break;
            case 2232:
                this.value = 6;
                break;

            // date format names
            case 2233:
                this.value = "short";
                this.valueType = 11;
                break;

            case 2234:
                this.value = "medium";
                this.valueType = 11;
                break;

            case 2235:
                this.value = "long";
                this.valueType = 11;
                break;

            // number format names
            case 2237:
                this.value = "integer";
                this.valueType = 11;
                break;

            case 2238:
                this.value = "decimal";
                this.valueType = 11;
                break;

            case 2239:
                this.value = "percent";
                this.valueType = 11;
                break;

            case 2240:
                this.value = "scientific";
                this.valueType = 11;
                break;

            case 2241:
                this.value = "engineer";
                this.valueType = 11;
                break;

            // Kind 2400 is a typed null constant with type 2048; getValueType may refuse it during
            // data evaluation depending on the context's null behaviour.
            case 2400:
                this.value = null;
                this.valueType = 2048;
                break;

            default:
                break;
        }

        // value here is the field set by the switch; any non-null value still lacking a type
        // becomes 6, so kind 2214 ends as the Integer 90 with type 6.
        if (this.valueType == -1 && value != null) {
            this.valueType = 6;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType(EvalContext context) throws ReportException {
        // The array type is computed on every call from the element types, so it follows element
        // replacements made by simplify.
        if (this.kind == 2300 && this.value instanceof Evaluable[]) {
            // An empty array has no element to take a type from and reports 256.
            if (((Evaluable[]) value).length == 0) {
                return 256;
            }
            // Only neighbouring elements are compared, one pair at a time, and the first mismatch
            // throws with the position of the second element of the pair.
            for (int i = 0; i < ((Evaluable[]) value).length - 1; i++) {
                int type = ((Evaluable[]) value)[i].getValueType(context);
                int nextType = ((Evaluable[]) value)[i + 1].getValueType(context);
                // A pair is accepted when the types are equal, differ by exactly 128 in either
                // direction, or either one is 2048. For example 6 followed by 134 passes because
                // 134 - 128 == 6, while 6 followed by 11 fails and reports position 1 with 6 as
                // the expected type. Since each check sees only two neighbours, [6, 2048, 11]
                // passes both of its checks.
                if (type != nextType && type - 128 != nextType &&
                        // null elements are allowed next to elements of any type
                        type != nextType - 128 && type != 2048 &&
                        nextType != 2048) {
                    throw AstErrors.typeMismatch(i + 1, new int[]{type}, nextType, getEnvironment(), this,
                            TypeContext.Kind.array);
                }
            }

            // A type above 256 given to the constructor wins; otherwise 256 is added to the first
            // element's type, so an Evaluable[] whose first element has type 6 reports 262.
            return ((this.valueType > 256) ? this.valueType :
                    ((Evaluable[]) value)[0].getValueType(context) + 256);
        }

        // Only the typed null of kind 2400 is checked, and only when a context is given and it
        // reports data evaluation; null behaviour 1 throws NoDefaultAvailable naming the type, any
        // other behaviour falls through to return the type.
        if (this.kind == 2400 && context != null && context.isDataEvaluation()) {
            switch (context.getNullBehavior()) {
                case 1:
                    throw FormulaException.create(ErrorCode.NoDefaultAvailable, getEnvironment(),
                            ValueTypes.getValueTypeString(this.valueType));
            }
        }

        return this.valueType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval(EvalContext context) throws ReportException {
        Object[] vals;

        // For arrays, an Evaluable[] is evaluated element by element, while any other Object[] is
        // returned as the stored array itself.
        if (this.kind == 2300) {
            vals = (Object[]) value;
            // evaluate the elements into a new array
            if (value instanceof Evaluable[]) {
                // A fresh result array is built on each call, so the stored expressions are never
                // replaced by their results; null entries stay null.
                Object result[] = new Object[vals.length];
                for (int i = 0; i < result.length; i++) {
                    if (((Evaluable[]) value)[i] != null) {
                        result[i] = ((Evaluable[]) value)[i].eval(context);
                    } else
                        result[i] = null;
                }
                return result;
            }
            return vals;
        }
        // Non-array literals return the stored value unchanged, which may be null.
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext(EvalContext context, int index) throws ReportException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime(EvalContext context) throws ReportException {
        // an array takes the latest evaluate time of its elements
        if (value != null && kind == 2300) {
            // Non-Evaluable entries and nulls are skipped, so an empty array or one holding only
            // plain values reports 0, the same as a non-array literal.
            int time = 0;
            int length = ((Object[]) value).length;
            for (int i = 0; i < length; i++) {
                Object entry = ((Object[]) value)[i];
                if (entry instanceof Evaluable) {
                    int entryValue = ((Evaluable) entry).getEvaluateTime(context);
                    if (entryValue > time) {
                        time = entryValue;
                    }
                }
            }
            return time;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        Object[] vals;
        String str = "";

        // Arrays print as [a,b,c] using each element's toString, and a null array prints as [];
        // other literals print their value, so null prints as null.
        if (this.kind == 2300) {
            vals = (Object[]) value;
            str += "[";
            if (vals != null) {
                for (int i = 0; i < vals.length; i++) {
                    str += vals[i];
                    if (i != vals.length - 1) {
                        str += ",";
                    }
                }
            }
            str += "]";
        } else {
            str += value;
        }
        return str;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql(EvalContext context, SqlSyntax dbConn, boolean needValue, boolean needGroupCount) throws ReportException {
        // A null value whose type has the 0x100 or 0x80 bit set cannot be written as SQL and
        // raises sqlNotSupported; a null of type 2048 has neither bit, so it falls through and
        // becomes the text null.
        if (value == null && ((valueType & 0x100) != 0 || (valueType & 0x80) != 0)) {
            throw AstErrors.sqlNotSupported(getEnvironment());
        }

        // Conversion errors are tagged with this node's environment, so the reported position
        // points to this literal.
        try {
            return toSqlValueWithFlag(value, context, dbConn, getFlag());
        } catch (FormulaException e) {
            e.setPosition(this.getEnvironment());
            throw e;
        }
    }

    /**
     * Converts a value to its SQL representation.
     *
     * @param value   the value
     * @param context  the context
     * @param dbConn   the SQL syntax of the database
     * @return the SQL string
     * @throws com.inet.report.ReportException
     */
    public static String toSqlValue(Object value, EvalContext context, SqlSyntax dbConn) throws ReportException {
        // Used for values without a node, such as array elements that are not Evaluable; the
        // string flag is always false here.
        return toSqlValueWithFlag(value, context, dbConn, false);
    }

    /**
     * Dispatches on the runtime class of the value. The java.sql Date, Time and Timestamp checks
     * must stay before the java.util.Date check, since all three are subclasses of java.util.Date
     * and would otherwise be written as timestamps.
     */
    private static String toSqlValueWithFlag(Object value, EvalContext context, SqlSyntax dbConn, boolean flag) throws ReportException {
        if (value == null) {
            return "null";
        } else if (value instanceof Evaluable) {
            // Of the Evaluable values only a FormulaRange or a LiteralNode can be written; any
            // other Evaluable throws invalidSqlValue.
            if (value instanceof FormulaRange) {
                return ((Evaluable) value).toSql(context, dbConn, false, false);
            } else if (value instanceof LiteralNode) {
                return ((LiteralNode) value).toSql(context, dbConn, false, false);
            }
            throw AstErrors.invalidSqlValue();
        } else if (value instanceof String) {
            // The database syntax converts strings and receives the flag, so the result depends on
            // the SqlSyntax in use.
            return dbConn.convertStringToSQLSyntax((String) value, flag);
        } else if (value instanceof Date) {
            // Date, time and timestamp values use the JDBC escape forms {d '...'}, {t '...'} and
            // {ts '...'} around the value's toString text.
            return "{d " + "'" + value + "'" + "}";
        } else if (value instanceof Time) {
            return "{t " + "'" + value + "'" + "}";
        } else if (value instanceof Timestamp) {
            return "{ts " + "'" + value + "'" + "}";
        } else if (value instanceof java.util.Date) {
            // Other java.util.Date values are converted through their millisecond time into a
            // Timestamp so they get the same {ts '...'} form.
            Timestamp ts = new Timestamp(((java.util.Date) value).getTime());
            return "{ts " + "'" + ts + "'" + "}";
        } else if (value instanceof Boolean) {
            return dbConn.convertToBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Object[]) { //Arrays
            // Arrays become a parenthesised, comma-separated list such as (1,2,3); an empty array
            // gives ().
            String result = "(";
            for (int i = 0; i < ((Object[]) value).length; i++) {
                if (i > 0) {
                    result += ',';
                }
                Object anArray = ((Object[]) value)[i];
                // Evaluable elements write their own SQL; other elements, including null, go
                // through toSqlValue, so a null element becomes null.
                if (anArray instanceof Evaluable) {
                    result += ((Evaluable) anArray).toSql(context, dbConn, false, false);
                } else {
                    result += toSqlValue(anArray, context, dbConn);
                }
            }
            return result + ')';
        }
        // Anything else, for example a Number, uses toString, so the Integer 90 gives 90.
        return value.toString();
    }

    /**
     * Return a copy of this node with the same elements
     * (shallow clone).
     *
     * @return the copy of this node
     */
    @Override
    Expression cloneNode() {
        // The constructor recomputes kind from the value (2300 only for an Object[]), so kind is
        // set again below to keep constant kinds such as 2400 intact.
        LiteralNode node = new LiteralNode(this.value, valueType, getEnvironment());
        node.flag = flag;
        node.kind = kind;
        // Arrays are copied one level deep: the clone gets its own array holding the same
        // elements, so simplify on the clone can replace its entries without touching the
        // original. Arrays.copyOf keeps the runtime component type, so an Evaluable[] stays an
        // Evaluable[] and eval and getValueType still treat it as one.
        if (value instanceof Object[]) {
            Object[] orgValues = (Object[]) value;
            node.value = Arrays.copyOf(orgValues, orgValues.length);
        }
        return node;
    }

    /**
     * Optimizes the elements of an array value.
     *
     * @param context the evaluation context
     * @return this node
     * @throws ReportException if determining of the needed values for optimizing caused an error
     */
    @Override
    Evaluable simplify(EvalContext context) throws ReportException {
        // Each Evaluable element is replaced in place by the result of its optimize call, so the
        // stored array is changed; plain values are left alone.
        if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            for (int i = 0; i < array.length; i++) {
                if (array[i] instanceof Evaluable) {
                    array[i] = ((Evaluable) array[i]).optimize(context);
                }
            }
        }
        return this;
    }

    /**
     * Prepare the expression for cache. It is the chance to set self
     * referencing of access expressions.
     *
     * @param context the evaluation context
     * @throws ReportException if an error will occur. This can be a internal error of Report Engine
     *                         or an error in the formula text
     */
    @Override
    public void setReferencing(EvalContext context) throws ReportException {
        // Only array literals have anything to prepare; each Evaluable element gets setReferencing
        // with the same context, and a null array is skipped.
        if (this.kind == 2300) {
            // Null elements and plain values are skipped.
            Object values[] = (Object[]) this.value;
            if (value != null) {
                for (int i = 0; i < values.length; i++) {
                    if (values[i] instanceof Evaluable) {
                        ((Evaluable) values[i]).setReferencing(context);
                    }
                }
            }
        }
    }

    /**
     * Sets the flag that is passed on when converting a string value to SQL.
     *
     * @param flag the new flag
     */
    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Gets the flag.
     *
     * @return the flag
     */
    public boolean getFlag() {
        return this.flag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaElement[] getReferences() {
        // Only array values are searched, through collectReferences; null is returned both for
        // non-array literals and when no reference is found, never an empty array.
        if (value instanceof Object[]) {
            List references = new ArrayList<>();
            collectReferences((Object[]) value, references);
            if (references.size() > 0) {
                return (FormulaElement[]) references.toArray(new FormulaElement[references.size()]);
            }
        }
        return null;
    }

    /**
     * Gets the kind of the AstNode.
     *
     * @return the kind
     */
    public int getKind() {
        // Returns -2001 for plain values built from a value, 2300 for arrays, otherwise the
        // constant code given to the kind constructor.
        return this.kind;
    }

}
