/*
 * Models one report prompt: its name, type code, flags, default values, allowed bounds and the
 * value currently chosen for it. The constructor sets type and flags first, because parseValue
 * reads them to decide which PromptValue class to build and how to read the text, and then parses
 * min, max and default strings into PromptValue objects. populateDefaults fills the defaults
 * vector and picks an initial setValues from it, or falls back to initSetValues. Callers later
 * replace setValues through setChosenValues, setSetValues or parseSetValueString, read it back
 * through getChosenValue, and can check any PromptValue against minValue and maxValue with
 * isValueInBounds.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.Messages;

import java.io.Serializable;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

public class PromptData implements Serializable {

    /**
     * Stripped from the front of a set-value string by parseSetValueString before the rest is
     * parsed.
     */
    private static final String PREFIX_FORMULA = "formula:";

    /**
     * Matches subreport prompt names of the form #digits#rest; only group 2, the text after the
     * second hash, is used. For example "#3#Region" with subreport "Orders" gets the display name
     * "Region (Orders)".
     */
    private static final String SUBREPORT_PROMPT_PATTERN = "^#(\\d+)#(.*)";

    private static final String STRING_EMPTY = "";

    /**
     * Type codes kept in the type field; getIconName, parseValue and isValueInBounds switch on
     * them, and a code none of them lists falls to their default branch.
     */
    public static final int UNKNOWN = -1;

    public static final int NUMBER = 6;

    public static final int CURRENCY = 7;

    public static final int BOOLEAN = 8;

    public static final int DATE = 9;

    public static final int TIME = 10;

    public static final int STRING = 11;

    public static final int DATETIME = 15;

    public static final int BINARY = 14;

    public static final int RANGE = 128;

    public static final int ARRAY = 256;

    private String description;

    String name;

    private String displayName;

    /**
     * Together with isDiscrete and multipleAllowed this selects what parseValue and initSetValues
     * build: multipleAllowed is tested first, then isDiscrete, then isRange, and the last branch
     * builds a ListPromptValue.
     */
    boolean isRange;

    boolean isDiscrete;

    boolean multipleAllowed;

    /**
     * Forced to true by the main constructor when no default value survives parsing; it takes part
     * in equals and hashCode.
     */
    private boolean changeable;

    /**
     * Passed to setOnlyDescription on each non-null value that parseValue returns.
     */
    boolean descOnly;

    /**
     * Not serialized, so after deserialization it is null; only the main constructor assigns it,
     * from getIconName.
     */
    transient Icon icon;

    int type;

    /**
     * Parsed default values with duplicates dropped; an entry may be null when multipleAllowed is
     * set and a default string was empty.
     */
    private Vector defaultValues = new Vector();

    /**
     * Current value of the prompt; null for multi-value prompts until a value is set, and for date
     * or datetime range prompts that have no defaults.
     */
    PromptValue setValues;

    private String editMask;

    /**
     * Bounds read by isValueInBounds and getMinMaxText; either may be null, meaning no bound on
     * that side. For STRING prompts they hold length limits as text.
     */
    PromptValue minValue;

    PromptValue maxValue;

    /**
     * Kept as passed in; it is compared in equals and hashed, with null treated like an empty
     * array in equals.
     */
    String[] defaultDescs;

    /**
     * Set for binary prompts and for fixed single-default prompts; setCascadingParent clears it
     * again when a parent is given.
     */
    boolean skipThisPrompt;

    /**
     * Stored by the main constructor; equals and hashCode do not read it.
     */
    boolean informix;

    /**
     * Name of the parent prompt; setting a non-null parent also clears skipThisPrompt.
     */
    private String cascadingParent;

    /**
     * Leaves every other field at its default: type 0, no name, an empty defaults vector, a null
     * setValues and no icon.
     */
    public PromptData( boolean skipThisPrompt ) {
        this.skipThisPrompt = skipThisPrompt;
    }

    /**
     * Constructor for the PromptData object
     */
    public PromptData( String name, String subreportName, String desc, String[] defaultValue, String[] defaultDescs,
            int type, boolean discrete, boolean range, boolean multipleAllowed, boolean changeable,
            boolean descOnly, boolean informix, String editMask, String minString, String maxString ) {

        // Uses the prompt name as its display name unless the subreport pattern in the main
        // constructor rewrites it.
        this( name, name, subreportName, desc, defaultValue, defaultDescs, type, discrete, range,
                multipleAllowed, changeable, descOnly, informix, editMask, minString, maxString );
    }

    public PromptData( String name, String displayName, String subreportName, String desc, String[] defaultValue, String[] defaultDescs,
            int type, boolean discrete, boolean range, boolean multipleAllowed, boolean changeable,
            boolean descOnly, boolean informix, String editMask, String minString, String maxString ) {
        this.name = name;

        // Only with a non-empty subreport name is the name checked against the pattern; without a
        // match the display name passed in is kept.
        if( subreportName != null && subreportName.length() > 0 ) {

            Pattern p = Pattern.compile( SUBREPORT_PROMPT_PATTERN );
            Matcher m = p.matcher( name );

            if( m.find() ) {
                // This assigns the displayName parameter, which shadows the field; setDisplayName
                // below then stores it.
                displayName = m.group(2) + " (" + subreportName + ")";
            }
        }

        // Copies the finished display name into the field.
        setDisplayName( displayName );
        setDescription( desc );
        this.defaultDescs = defaultDescs;
        this.type = type;
        isDiscrete = discrete;
        isRange = range;
        this.multipleAllowed = multipleAllowed;
        setChangeable(changeable);
        this.descOnly = descOnly;
        this.informix = informix;

        setEditMask(editMask);

        // The min and max strings are parsed after type and flags are set, since parseValue
        // depends on them; min and max are parsed with an empty description.
        if( minString != null ) {
            minValue = parseValue( minString, STRING_EMPTY );
        }
        if( maxString != null ) {
            maxValue = parseValue(maxString, STRING_EMPTY);
        }

        // The icon file is chosen by type code through getIconName.
        icon = ViewerUtils.getImageIcon( getIconName() );

        // The skip decision uses the raw changeable flag and the raw array length, before any
        // default is parsed, so a single default that fails to parse still marks the prompt as
        // skipped.
        if( type == BINARY || ( !changeable && !this.multipleAllowed && defaultValue != null && defaultValue.length == 1) ) {
            skipThisPrompt = true;
        }

        // Any exception from populating defaults, including the NullPointerException from a null
        // default array, is only logged, leaving defaults and setValues as they were.
        try{
            populateDefaults( defaultValue, defaultDescs );
        } catch ( Exception e ) {
            ViewerUtils.printStackTrace( e );
        }

        // With no usable default the user must be able to enter a value, so the prompt is made
        // changeable.
        if( getDefaultValuesVector().size() == 0 ) {
            setChangeable(true);
        }
    }

    /**
     * Copy constructor
     */
    public PromptData( PromptData source ) {
        // Copies flags, type, names and bounds; the icon is not assigned here, so getIcon on a
        // copy returns null.
        skipThisPrompt = source.skipThisPrompt;
        name = source.name;

        setDisplayName( source.getDisplayName() );
        setDescription( source.getDescription() );

        type = source.type;
        isRange = source.isRange;
        isDiscrete = source.isDiscrete;
        multipleAllowed = source.multipleAllowed;
        setChangeable(source.isChangeable());
        descOnly = source.descOnly;

        setEditMask( source.getEditMask() );

        // Bounds, setValues and defaultDescs are shared by reference with the source, not
        // duplicated.
        minValue = source.minValue;
        maxValue = source.maxValue;

        // Note that the informix flag is not updated in this case.

        setValues = source.setValues;

        // Vector.clone is shallow: the copy gets its own vector holding the same PromptValue
        // objects, so adding or removing defaults does not affect the source.
        if( source.getDefaultValuesVector() != null ) {
            setDefaultValues( (Vector)source.getDefaultValuesVector().clone() );
        }

        defaultDescs = source.defaultDescs;
        cascadingParent = source.cascadingParent;
    }

    /**
     * Produces PromptValue objects for all default values associated with this
     * PromptData. This also sets the current chosen value for this PromptData.
     * For a discrete or range prompt the chosen value is set to the first
     * matching default; for a multi-value prompt it is cleared.
     */
    private void populateDefaults( String[] defVals, String[] defDescs ) {
        // Reads the flags and type through parseValue, so it must run after they are set.
        int size = defVals.length;
        int index = 0;

        // An empty array skips parsing and gives a blank value suited to the prompt kind.
        if( size == 0 ) {
            initSetValues();
            return;
        }
        // empty the current defaults
        getDefaultValuesVector().clear();

        for( index = 0; index < size; index++ ) {
            final String curValStr = defVals[index];
            String curDescStr = STRING_EMPTY;

            // Descriptions are used only if the description array is at least as long as the value
            // array; otherwise every default gets an empty description.
            if( defDescs != null && defDescs.length >= size && defDescs[index] != null) {
                curDescStr = defDescs[index];
            }

            try {
                // Unparsable numbers and integer parts raise NumberFormatException, an
                // IllegalArgumentException, so only that default is dropped and the loop
                // continues.
                PromptValue curVal = parseValue(curValStr, curDescStr);

                // Duplicate detection relies on PromptValue.equals; the first of two equal
                // defaults is kept.
                if( !getDefaultValuesVector().contains(curVal) ) {
                    getDefaultValuesVector().add(curVal);
                }
            } catch ( IllegalArgumentException e ) {
                ViewerUtils.error( e.toString() );
                ViewerUtils.error( "ignoring this default value: " + curValStr );
            }
        }


        // Populate setValues from default values
        Vector vs = (Vector)getDefaultValuesVector().clone();

        // For a multi-value prompt nothing is preselected.
        if( isMultipleAllowed() ) {
            setValues = null;
        }
        else if( vs.size() > 0 ) {

            // The first DateValue among the defaults becomes the set value; later ones are
            // ignored.
            if( isDiscrete() ) {
                for ( Iterator vIter = vs.iterator(); vIter.hasNext(); ) {
                    PromptValue pv = (PromptValue)vIter.next();
                    if( pv instanceof DateValue ) {
                        setValues = pv;
                        break;
                    }
                }
            }
            else if( isRange() ) {
                // For a range prompt the first DateRangeValue is chosen, so single-value defaults
                // in the list are skipped.
                for ( Iterator vIter = vs.iterator(); vIter.hasNext(); ) {
                    PromptValue pv = (PromptValue)vIter.next();
                    if( pv instanceof DateRangeValue ) {
                        setValues = pv;
                        break;
                    }
                }
            }
        }
        else { // Set with blank prompt values
            // Reached when defaults existed but none parsed, so a blank set value is built
            // instead.
            initSetValues();
        }
    }

    /**
     * Builds the blank set value for the prompt kind, in the same flag order as parseValue uses
     * for empty input.
     */
    private void initSetValues() {
        if( multipleAllowed ) {
            setValues = null;
        }
        else if( isDiscrete) {
                setValues = new DateValue(type);
        }
        else if( isRange ) {
            // Date range prompt values are null since they can't be
            // non-descrete.
            if( type == DATE || type == DATETIME ) {
                setValues = null;
            }
            else {
                setValues = new DateRangeValue(type);
            }
        }
        else {
            setValues = new ListPromptValue(type);
        }
    }

    /**
     * Constructs a PromptValue object for the given String value
     */
    PromptValue parseValue( String value, String description ) {
        // Turns one text value into a PromptValue matching the flags and type: empty input yields
        // a blank value, range text is split on "to", and single values are read by type code. It
        // may throw NumberFormatException for bad numbers.
        PromptValue theValue = null;

        // Empty text, null or the word null, in any case, count as no value.
        if (value == null || value.length() == 0 || value.equalsIgnoreCase("null")) {
            if (multipleAllowed) {
                return null;
            } else {
                if (isDiscrete) {
                    theValue = new DateValue(null, description, type);
                    theValue.setOnlyDescription(descOnly);
                    return theValue;
                } else if (isRange) {
                    // Date range prompt values are null since they can't be
                    // non-descrete.
                    if( type == DATE || type == DATETIME ) {
                       // Date and datetime ranges get no blank value, matching initSetValues.
                       return null;
                    }

                    theValue = new DateRangeValue(type);
                    theValue.setOnlyDescription(descOnly);
                    return theValue;
                } else {
                    theValue = new ListPromptValue(type);
                    theValue.setOnlyDescription(descOnly);
                    return theValue;
                }
            }
        }

        // check for range
        if (isRange) {

            // String ranges need a quote-aware scan, because the bounds themselves may contain
            // spaces, underscores or the text "to".
            if( type == STRING ) {
                if( value.indexOf("to") != -1 ) {
                    DateRangeValue prangeTemp = null;
                    // Delimiters are returned as tokens, so quotes, spaces and underscores can be
                    // seen one by one.
                    StringTokenizer st = new StringTokenizer(value, "\"' _", true);
                    boolean inDoubleQuote = false;
                    boolean inSingleQuote = false;
                    boolean minClosed = true;
                    String temp = STRING_EMPTY;
                    String tok = STRING_EMPTY;
                    try {
                        while (st.hasMoreTokens()) {
                            // tok holds one token of look-ahead; an empty tok means the next token
                            // must be fetched first.
                            if( tok.length() == 0 ) {
                                tok = st.nextToken();
                                continue;
                            }
                            if( !inDoubleQuote && !inSingleQuote ) {
                                if (tok.equals("\"")) {
                                    inDoubleQuote = true;
                                    tok = STRING_EMPTY;
                                }
                                else if (tok.equals("'")) {
                                    inSingleQuote = true;
                                    tok = STRING_EMPTY;
                                }
                                else if( tok.equals("_")) {
                                    // An underscore outside quotes before "to" makes the lower
                                    // bound exclusive; "'a'_to_'b'" gives exclusive bounds on both
                                    // ends.
                                    minClosed = false;
                                    tok = STRING_EMPTY;
                                }
                                else if( tok.equals("to") ) {

                                    // get new token and set the min.
                                    tok = st.nextToken();
                                    // Only a standalone "to" token outside quotes splits the
                                    // range; the text gathered so far in temp becomes the lower
                                    // bound.
                                    prangeTemp = new DateRangeValue(type);
                                    prangeTemp.setFromInclusive(minClosed);
                                    // The token after "to" is peeked: an underscore there makes
                                    // the upper bound exclusive.
                                    prangeTemp.setToInclusive(!tok.equals("_"));
                                    prangeTemp.setFromValue(new DateValue(temp, STRING_EMPTY, type));

                                    // temp is cleared so that it then collects the upper bound.
                                    temp = "";
                                } else {
                                    tok = STRING_EMPTY;
                                }
                                continue;
                            }

                            // a doubled quote inside quotes stands for the quote itself
                            if( inDoubleQuote && tok.equals("\"") ) {
                                // When the closing quote is the last token this look-ahead throws
                                // NoSuchElementException, which the catch below logs; temp then
                                // already holds the complete upper bound, so "'a' to 'b'" still
                                // yields a and b.
                                tok = st.nextToken();
                                if( !tok.equals("\"") ) {
                                    inDoubleQuote = false;
                                    continue;
                                }
                            }
                            else if( inSingleQuote && tok.equals("'") ) {
                                tok = st.nextToken();
                                if( !tok.equals("'") ) {
                                    inSingleQuote = false;
                                    continue;
                                }
                            }
                            temp += tok;
                            tok = STRING_EMPTY;
                        }
                    }
                    catch( NoSuchElementException e ) {
                        // Ends the scan early; whatever range was built so far is still completed
                        // below.
                        ViewerUtils.error( e.toString() );
                    }
                    catch( StringIndexOutOfBoundsException e ) {
                        ViewerUtils.error( e.toString() );
                    }

                    // now get the other part
                    if( prangeTemp != null ) {
                        // Without a "to" token prangeTemp stays null and the text falls through to
                        // the single-value parsing below.
                        prangeTemp.setToValue(new DateValue(temp, STRING_EMPTY, type));
                        if( description != null ) {
                            prangeTemp.setDescription(description);
                        }

                        return prangeTemp;
                    }
                }
            }
            else if (type != BINARY && type != BOOLEAN) {
                // For other range types the characters next to "to" mark exclusivity: in "1_to_5",
                // to is 2, charAt(1) and charAt(4) are underscores, so both ends are exclusive and
                // the bounds are "1" and "5".
                int to = value.indexOf("to");
                if (to != -1) { // range
                    DateRangeValue prange = new DateRangeValue(type);
                    if( description != null ) {
                        prange.setDescription(description);
                    }
                    prange.setOnlyDescription(descOnly);
                    // In "1to5" the neighbours are digits, so both ends are inclusive and the
                    // substrings are "1" and "5".
                    prange.setFromInclusive(value.charAt(to - 1) != '_');
                    prange.setToInclusive(value.charAt(to + 2) != '_');
                    // Each bound is parsed recursively; it contains no "to", so it ends up in the
                    // single-value switch and returns a DateValue.
                    prange.setFromValue((DateValue) parseValue(value.substring(0, to - (prange.isFromInclusive() ? 0 : 1)), STRING_EMPTY));
                    prange.setToValue((DateValue) parseValue(value.substring(to + (prange.isToInclusive() ? 2 : 3)), STRING_EMPTY));

                    return prange;
                }
            }
        }

        // For a type code the switch does not list, this empty value is what is returned.
        theValue = new DateValue(type);

        switch (type) {
            case DATE :
                // Text such as Date(y,m,d) is reduced to three integers; the month part is
                // decreased by one because Calendar months start at zero, so month 3 becomes
                // Calendar value 2, which is March.
                int[] parts = parseIntParts(value, "DATE", 3);
                Calendar calTemp = Calendar.getInstance();
                calTemp.clear();
                calTemp.set(parts[0], parts[1] - 1, parts[2]);
                theValue = new DateValue(calTemp, description, type);
                break;
            case TIME :
                // Time(13,5,0) gives parts 13, 5 and 0 for hours, minutes and seconds.
                parts = parseIntParts(value, "TIME", 3);
                theValue = new DateValue(new Time(parts[0], parts[1], parts[2]), description, type);
                break;
            case DATETIME :
                parts = parseIntParts(value, "DATETIME", 6);
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(parts[0], parts[1] - 1, parts[2], parts[3], parts[4], parts[5]);
                theValue = new DateValue(c, description, type);
                break;
            case BOOLEAN:
                // Boolean.valueOf yields true only for "true" in any case; every other text
                // becomes false.
                theValue =  new DateValue(Boolean.valueOf(value), description, type);
                break;
            case BINARY:
                theValue = new DateValue(value, description, type);
                break;
            case CURRENCY :
            case NUMBER :

                if( isRange ) {
                    // Within ranges the quoted sentinels map to infinities: '<' to positive and
                    // '>' to negative infinity.
                    if (value.trim().equals("'<'")) {
                        theValue = new DateValue(new Double(Double.POSITIVE_INFINITY), description, type);
                    }
                    else if (value.trim().equals("'>'")) {
                        theValue = new DateValue(new Double(Double.NEGATIVE_INFINITY), description, type);
                    }
                    else {
                        // Non-numeric text throws NumberFormatException here, which callers such
                        // as populateDefaults catch.
                        theValue = new DateValue(new Double(value.trim()), description, type);
                    }
                }
                else {
                    theValue = new DateValue(new Double(value.trim()), description, type);
                }
                break;
            case STRING:
                String strTemp = value;

                // A value wrapped in single quotes loses them; unquoted text is kept as it is.
                if( strTemp.charAt( 0 ) == '\'' && strTemp.charAt( strTemp.length() - 1 ) == '\'' ) {

                    strTemp = strTemp.substring( 1, strTemp.length() - 1 );

                    // Unescape doubled single quotes.
                    int idx = strTemp.indexOf( "''", 0 );

                    // Each doubled quote is cut to one and the search resumes past it, so the
                    // inner text '''' becomes ''.
                    while( idx != -1 ) {
                        strTemp = strTemp.substring( 0, idx ) + strTemp.substring( idx + 1 );
                        idx = strTemp.indexOf( "''", idx + 1 );
                    }
                }

                theValue = new DateValue(strTemp, description, type);
                break;
        }

        // Reached only for non-empty, non-range text, so theValue is never null here.
        theValue.setOnlyDescription(descOnly);

        return theValue;
    }

    /**
     * Splits on parentheses, commas and spaces, skips the type keyword p in any case and reads up
     * to n integers; missing parts stay 0, extra tokens are ignored, and any other word throws
     * NumberFormatException.
     */
    private int[] parseIntParts(String s, String p, int n) {
        StringTokenizer st = new StringTokenizer(s, "(,) ", false);
        int count = 0;
        int[] parts = new int[n];

        while (st.hasMoreTokens() && count < n) {
            String tok = st.nextToken();
            if (!tok.equalsIgnoreCase(p)) {
                parts[count++] = Integer.parseInt(tok);
            }
        }

        return parts;
    }

    /**
     * Gets the default or selected PromptValue.
     *
     * @return The setValues value
     */
    PromptValue getSetValues() {
        return setValues;
    }

    /**
     * Gets the description attribute of the PromptData object
     *
     * @return The description value
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns true if this prompt represents a range prompt.
     *
     * @return The range value
     */
    public boolean isRange() {
        return isRange;
    }

    /**
     * Returns true if this PromptData represents a discrete prompt.
     *
     * @return The discrete value
     */
    public boolean isDiscrete() {
        return isDiscrete;
    }

    /**
     * Returns true if this PromptData represents a multi-valued prompt.
     *
     * @return The multipleAllowed value
     */
    public boolean isMultipleAllowed() {
        return multipleAllowed;
    }

    /**
     * Gets the name attribute of the PromptData object
     *
     * @return The name value
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the type of this prompt (using the static int type constants
     * defined in this class).
     *
     * @return The type value
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the chosenValue attribute of the PromptData object
     *
     * @param setValues
     *            The new chosenValue value
     */
    void setSetValues( PromptValue setValues ) {
        this.setValues = setValues;
    }

    /**
     * This sets the value for this parameter. This accepts either a Single
     * object or a Vector of Objects. More then one object in a list only makes
     * sence if this parameter is a <b>multi-value </b> parameter.
     */
    public void setChosenValues( Object val ) {
        // Each element of a Vector is converted separately and the list carries the prompt
        // description.
        if (val instanceof Vector) {
            Iterator i = ((Vector) val).iterator();
            Vector v = new Vector();
            while (i.hasNext()) {
                Object curr = i.next();
                v.add(toPromptValue(curr));
            }
            setValues = new ListPromptValue(v, getDescription(), type);
        }
        else {
            setValues = toPromptValue( val );
        }
    }

    /**
     * Constructs a PromptValue with the proper dates and the given discrete
     * value.
     */
    private PromptValue toPromptValue( Object val ) {
        // java.sql.Time is a java.util.Date, so Time values are also converted to a Calendar here.
        if (val instanceof java.util.Date) {
            Calendar theDate = Calendar.getInstance();
            theDate.setTime((java.util.Date) val);
            val = theDate;
        }
        // Range objects are passed through or wrapped; anything else becomes a single value with
        // the prompt description.
        if (val instanceof DateRangeValue) {
            return (DateRangeValue) val;
        }
        else if (val instanceof Range) {
            return new DateRangeValue((Range) val, type);
        }
        return new DateValue(val, getDescription(), type);
    }

    /**
     * Returns the display name of this prompt.
     *
     * @return The str value
     */
    public String toString() {
        return getDisplayName();
    }

    /**
     * Gets the icon attribute of the PromptData object
     *
     * @return The icon value
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * This returns the name of the icon associated with this type of
     * PromptData.
     *
     * @return The iconName value
     */
    private String getIconName() {
        // Codes without a case here, including UNKNOWN, get the unknown icon.
        switch (type) {
            case NUMBER:
                return "col_n.gif";
            case CURRENCY:
                return "col_cur.gif";
            case BOOLEAN:
                return "col_b.gif";
            case DATE:
                return "col_d.gif";
            case TIME:
                return "col_t.gif";
            case DATETIME:
                return "col_dt.gif";
            case STRING:
                return "col_s.gif";
            case BINARY:
                return "col_bin.gif";
            default:
                return "col_unknown.gif";
        }
    }

    /**
     * Gets the chosenValue attribute of the PromptData object
     *
     * @return The chosenValue value
     */
    public Object getChosenValue() {
        // Returns null when nothing is set, such as a multi-value prompt with no selection.
        PromptValue pv = getSetValues();
        if( pv == null ) {
            return null;
        }
        return pv.getSQLTypedValue();
    }

    /**
     * Gets the defaultValues attribute of the PromptData object
     *
     * @return The defaultValues value
     */
    public Vector getDefaultValues() {
        // Builds a new vector of SQL-typed values; null entries stay null, so positions match the
        // defaults vector.
        Vector vector = new Vector();
        for ( Iterator i = getDefaultValuesVector().iterator(); i.hasNext(); ) {
            PromptValue temp = (PromptValue) i.next();
            if( temp != null ) {
                vector.add(temp.getSQLTypedValue());
            }
            else {
                vector.add( temp );
            }
        }
        return vector;
    }

    /**
     * A null array equals an empty one, and a null entry equals only a null entry.
     */
    private static boolean equalArrays( String[] a, String[] b ) {
        if( a == null ) {
            a = new String[0];
        }
        if( b == null ) {
            b = new String[0];
        }

        if( a.length != b.length ) {
            return false;
        }

        for( int i = 0; i < a.length; i++ ) {
            // Null entries are equal only to null entries.
            if( a[i] == null ? b[i] != null : !a[i].equals(b[i]) ) {
                return false;
            }
        }

        return true;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PromptData)) {
            return false;
        }
        PromptData pd = (PromptData) obj;

        // Display name, icon, informix, setValues and cascadingParent are not compared, so two
        // prompts differing only in those are equal.
        return (pd.isChangeable() == this.isChangeable() &&
                pd.descOnly == this.descOnly &&
                pd.isDiscrete == this.isDiscrete &&
                pd.isRange == this.isRange &&
                pd.multipleAllowed == this.multipleAllowed &&
                pd.skipThisPrompt == this.skipThisPrompt &&
                equalArrays( defaultDescs, pd.defaultDescs ) &&
                getDefaultValuesVector().equals( pd.getDefaultValuesVector() ) &&
                (pd.getDescription() == this.getDescription() || (pd.getDescription() != null && pd.getDescription().equals( this.getDescription() ) ) ) &&
                (pd.getEditMask() == this.getEditMask() || (pd.getEditMask() != null && pd.getEditMask().equals( this.getEditMask() ) ) ) &&
                (pd.maxValue == this.maxValue || (pd.maxValue != null && pd.maxValue.equals( this.maxValue ) ) ) &&
                (pd.minValue == this.minValue || (pd.minValue != null && pd.minValue.equals( this.minValue ) ) ) &&
                (pd.name == this.name || (pd.name != null && pd.name.equals( this.name ))) &&
                pd.type == this.type );
    }


    public int hashCode() {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        if (getDefaultValuesVector() != null) {
            for ( Iterator ii = getDefaultValuesVector().iterator(); ii.hasNext(); ) {
                sb.append(ii.next());
            }
        }
        StringBuffer sb2 = new StringBuffer();
        if (defaultDescs != null) {
            for ( i = 0; i < defaultDescs.length; i++) {
                sb2.append(defaultDescs[i]);
            }
        }
        // Hashes the concatenated text of the same fields equals compares, with defaults and
        // descriptions appended in order.
        return new String(name + type + minValue + maxValue +
                getEditMask() + getDescription() + sb.toString() +
                sb2.toString() + multipleAllowed + skipThisPrompt +
                isRange + isDiscrete + descOnly + isChangeable()).hashCode();
    }

    /**
     * Returns true if the given PromptValue falls with in the acceptable range
     * of values for this prompt.
     */
    boolean isValueInBounds( PromptValue val ) {
        // A range is in bounds only when both its ends are.
        if (val instanceof DateRangeValue) {
            return isValueInBounds(((DateRangeValue) val).getFromValue()) && isValueInBounds(((DateRangeValue) val).getToValue());
        }
        else if( val instanceof ListPromptValue && val.getValue() != null ) {
            ListPromptValue lpv = (ListPromptValue)val;

            boolean inbounds = true;
            // The loop stops at the first list element out of bounds.
            for( Iterator dvi = ((Vector)lpv.getValue()).iterator(); inbounds && dvi.hasNext(); ) {
                PromptValue dv = (PromptValue)dvi.next();
                inbounds = inbounds && isValueInBounds(dv);
            }
            return inbounds;
        }
        else if (val == null || val.getValue() == null) {
            // A missing value is accepted for multi-value prompts, and otherwise only when no
            // bound is defined.
            if (multipleAllowed) {
                return true;
            } else {
                if (minValue != null || maxValue != null) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        switch (type) {
            case CURRENCY :
            case NUMBER :
                double value, min, max;
                // A missing bound becomes an infinity, so it never rejects a value.
                value = ((Number) val.getValue()).doubleValue();

                if (minValue != null) {
                    min = ((Number) minValue.getValue()).doubleValue();
                } else {
                    min = Double.NEGATIVE_INFINITY;
                }
                if (maxValue != null) {
                    max = ((Number) maxValue.getValue()).doubleValue();
                } else {
                    max = Double.POSITIVE_INFINITY;
                }
                return min <= value && value <= max;
            case DATETIME :
            case DATE :
                Calendar calValue = (Calendar) val.getValue(), calMin = null, calMax = null;

                if (minValue != null) {
                    calMin = (Calendar) minValue.getValue();
                }
                if (maxValue != null) {
                    calMax = (Calendar) maxValue.getValue();
                }

                // Bounds are inclusive: before or equal to the minimum, after or equal to the
                // maximum.
                return (calMin == null || calMin.before(calValue) || calMin.equals(calValue)) && (calMax == null || calMax.after(calValue) || calMax.equals(calValue));
            case TIME :
                Time timeValue = (Time) val.getValue(), timeMin = null, timeMax = null;

                if (minValue != null) {
                    timeMin = (Time) minValue.getValue();
                }
                if (maxValue != null) {
                    timeMax = (Time) maxValue.getValue();
                }

                return (timeMin == null || timeMin.before(timeValue) || timeMin.equals(timeValue)) && (timeMax == null || timeMax.after(timeValue) || timeMax.equals(timeValue));
            case STRING :
                String strValue = (String) val.getValue();
                double minLen, maxLen;

                if (minValue != null) {
                    // For strings the bounds limit the length: with min "2" and max "5", "abc" of
                    // length 3 passes and "a" fails.
                    minLen = Double.parseDouble((String) minValue.getValue());
                } else {
                    minLen = Double.NEGATIVE_INFINITY;
                }
                if (maxValue != null) {
                    maxLen = Double.parseDouble((String) maxValue.getValue());
                } else {
                    maxLen = Double.POSITIVE_INFINITY;
                }

                // Other type codes, such as BOOLEAN and BINARY, accept any value.
                return minLen <= strValue.length() && strValue.length() <= maxLen;
            default :
                return true;
        }
    }

    /**
     * Generates a string for use in the tooltip for a prompted range value which
     * represents the allowable range for this promptData.
     *
     * @return The minMaxText value
     */
    String getMinMaxText() {
        // Starts with a line break so it can be appended to other text; string prompts use their
        // own labels because the bounds are lengths.
        if ( type == STRING ) {
            return "\n" + Messages.getMsg("prompt.minString") + ": " + PromptValue.toDisplayString(minValue) + "\n" + Messages.getMsg("prompt.maxString") + ": " + PromptValue.toDisplayString(maxValue);
        } else {
            return "\n" + Messages.getMsg("min") + ": "
                    + PromptValue.toDisplayString(minValue)
                    + "  " + Messages.getMsg("max") + ": "
                    + PromptValue.toDisplayString(maxValue);
        }
    }

    /**
     * Gets the cascadingParent attribute of the PromptData object
     *
     * @return The cascadingParent value
     */
    public String getCascadingParent() {
        return cascadingParent;
    }

    /**
     * Sets the cascadingParent attribute of the PromptData object
     *
     * @param val
     *            The new cascadingParent value
     */
    public void setCascadingParent( String val ) {
        // A null parent does not set the skip flag again.
        if( val != null ) {
            skipThisPrompt = false;
        }
        cascadingParent = val;
    }

    public void setDisplayName( String displayName ) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    void setEditMask( String editMask ) {
        this.editMask = editMask;
    }

    String getEditMask() {
        return editMask;
    }

    /**
     * Stores the given vector itself, so later changes to it by the caller show up here.
     */
    void setDefaultValues( Vector vector ) {
        defaultValues = vector;
    }

    /**
     * Returns the live vector; populateDefaults and equals work on it directly.
     */
    Vector getDefaultValuesVector() {
        return defaultValues;
    }

    void setDescription( String value ) {
        description = value;
    }

    void setChangeable( boolean value ) {
        changeable = value;
    }

    boolean isChangeable() {
        return changeable;
    }

    /**
     * Parses the setValues string, which is either the string of the default
     * value or a formula.
     */
    PromptValue parseSetValueString(String v) {
        // A formula prefix is removed, and the rest is parsed like plain text.
        if (v.trim().startsWith(PREFIX_FORMULA)) {
            v = v.trim().substring(PREFIX_FORMULA.length());
        }

        // "[]" yields an empty list value, while other bracket text is split into elements.
        if (v.trim().equals("[]")) {
            return new ListPromptValue(new Vector(), null, type);
        } else if (v.trim().startsWith("[")) {
            return parseListValue(v);
        } else {
            try {
                // Any failure is logged and turns into no set value instead of propagating.
                return parseValue(v, null);
            } catch (Exception e) {
                ViewerUtils.debug( "setting prompt value " + v + " caused a problem:" );
                e.printStackTrace(ViewerUtils.getLogStream());
                ViewerUtils.debug( "...defaulting to no set value." );
                return null;
            }
        }
    }

    /**
     * Parses a Vector representing the selected values for this PromptData.
     */
    private ListPromptValue parseListValue(String v) {
        // Only the opening bracket is removed; the closing one acts as the final separator.
        if (v.trim().startsWith("[")) {
            v = v.trim().substring(1);
        }

        Vector temp = new Vector();
        // Brackets, commas, quotes and parentheses come back as tokens, so separators can be told
        // apart from text.
        StringTokenizer st = new StringTokenizer(v, "[],'\"()", true);
        boolean inDoubleQuote = false, inSingleQuote = false, inParentheses = false;
        String tok;
        StringBuffer cur = new StringBuffer();

        while (st.hasMoreTokens()) {
            tok = st.nextToken();

            // Every token, including the separator, is added, which is why the last character is
            // cut off before parsing.
            cur.append(tok);

            if (inDoubleQuote || inSingleQuote) {
                if( inDoubleQuote && tok.equals("\"") ) {
                    inDoubleQuote = false;
                }
                else if( inSingleQuote && tok.equals("'") ) {
                    inSingleQuote = false;
                }
            } else if (tok.equals("\"")) {
                inDoubleQuote = true;
            } else if (tok.equals("'")) {
                inSingleQuote = true;
            }
            else if( tok.equals("(")) {
                inParentheses = true;
            }
            else if( inParentheses ) {
                if( tok.equals(")") ) {
                    inParentheses = false;
                }
            } else if (tok.equals("]") || tok.equals(",")) {
                // Commas inside quotes or parentheses do not split, so "['a','b']" yields a and b
                // and "[Time(1,2,3),Time(4,5,6)]" yields two times; element text is passed on
                // untrimmed.
                temp.add(parseValue(cur.substring(0, cur.length() - 1), null));
                cur = new StringBuffer();
            }
        }

        // Text after the last separator is dropped, so a list missing its closing bracket loses
        // its final element.
        return new ListPromptValue( temp, null, type );
    }

}
