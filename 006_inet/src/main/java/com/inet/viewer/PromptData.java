package com.inet.viewer;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.viewer.i18n.MessageBundle;

import java.io.Serializable;
import java.sql.Time;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

/**
 * This class presents the info used to create GUIs for the Prompt Dialog.
 */
@JsonData
@PublicApi
public class PromptData implements Serializable
{
    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = 1414195392625930L;

    private static final String PREFIX_FORMULA =
            "formula:";

    /**
     * A name such as #3#Region matches with group 2 Region, so the display name becomes Region
     * (subreport name).
     */
    private static final String SUBREPORT_PROMPT_PATTERN = "^#(\\d+)#(.*)";

    private static final String STRING_EMPTY = "";

    /** This prompt represents an error. */
    public static final int    UNKNOWN           =   -1;
    public static final int    NUMBER            =    6;
    public static final int    CURRENCY          =    7;
    public static final int    BOOLEAN           =    8;
    public static final int    DATE              =    9;
    public static final int    TIME              =   10;
    public static final int    STRING            =   11;
    public static final int    DATETIME          =   15;
    public static final int    BINARY            =   14;

    /**
     * An array of default values can be an array or a range of values.  If so,
     * this field should contain this value.
     */
    public static final int RANGE = 128;

    /**
     * An array of default values specific to multiple selected values.
     */
    public static final int ARRAY = 256;

    private String description;
    String name;
    private String displayName;
    boolean isRange;
    boolean isDiscrete;
    boolean multipleAllowed;
    private boolean changeable;
    boolean descOnly;
    // do not create a new Icon when deserializing
    transient Icon icon;
    int type;
    private Vector defaultValues = new Vector();
    //each default value in the vector is a PromptValue object.
    PromptValue setValues;
    private String editMask;
    PromptValue minValue;
    PromptValue maxValue;
    String[] defaultDescs;
    boolean skipThisPrompt;
    boolean informix;
    //the set values are null if isMultipleAllowed=true, or else a
    //PromptValue object holding a single value, a range or several values.

    private String cascadingParent;

    /**
     * If aSkipThisPrompt = true then the prompt data is not
     * obtained and any default value is used.
     */
    public PromptData( boolean aSkipThisPrompt )
    {
        skipThisPrompt = aSkipThisPrompt;
    }


    /**
     * Constructs a new PromptData object which uses the name as display name.
     * See similar constructor.
     *
     * @param aName The name of the parameter field.
     * @param aSubreportName A non-null, non-empty String describing the
     * subreport name, if any.
     * @param aDescription A sentence describing what value is required.
     * @param aDefaultValues The default values for this field. These will be
     * set in the order defined in the report.
     * @param aDefaultDescs The default descriptions for this field. These will
     * be set in the order defined in the report.
     * @param aReturnType The data type: CURRENCY, DATE, NUMBER, etc.
     * @param isDiscrete Is this, for example, a value '2' or a range '1 to 3'?
     * @param isRange Is this, for example, a value '2' or a range '1 to 3'?
     * @param aMultipleAllowed Are multiple values accepted?
     * @param aChangeable Does the user have the option of changing the prompt
     * value(s) ?
     * @param aDescOnly Only the value's description is needed.
     * @param aInformix Only using params with Informix.
     * @param aEditMask An edit mask if the return type is a DATE or TIME
     * @param aMinValue DATE, TIME, and NUMBER have a min. Strings don't have
     * min (the minimum number of characters).
     * @param aMaxValue DATE TIME and NUMBER have a max. Strings don't have max
     * (the maximum number of characters).
     */
    public PromptData( String aName, String aSubreportName,
            String aDescription, String[] aDefaultValues, String[] aDefaultDescs,
            int aReturnType, boolean isDiscrete, boolean isRange,
            boolean aMultipleAllowed, boolean aChangeable, boolean aDescOnly,
            boolean aInformix, String aEditMask, String aMinValue, String aMaxValue  )
    {
        // The name doubles as the display name. It is still rewritten when a subreport name is
        // given and the name matches the subreport pattern.
        this(aName, aName, aSubreportName, aDescription, aDefaultValues,
                aDefaultDescs, aReturnType, isDiscrete, isRange,
                aMultipleAllowed, aChangeable, aDescOnly, aInformix,
                aEditMask, aMinValue, aMaxValue);
    }

    /**
     * Constructs a new PromptData object. Running reports will
     * construct this <em>after</em> the report returns its prompt info and
     * their constructor will determine this object's name,
     * return type, edit mask, min value, etc.
     *
     * @param aName The name of the parameter field. Typically, the name may
     * sometimes be like 'p1', etc.
     * @param aDisplayName The display name of the parameter field, typically
     * the description.
     * @param aSubreportName A non-null, non-empty String describing the
     * subreport name, if any.
     * @param aDescription A sentence describing what value is required.
     * @param aDefaultValues The default values for this field. These will be
     * set in the order defined in the report.
     * @param aDefaultDescs The default descriptions for this field. These will
     * be set in the order defined in the report.
     * @param aReturnType The data type: CURRENCY, DATE, NUMBER, etc.
     * @param isDiscrete Is this, for example, a value '2' or a range '1 to 3'?
     * @param isRange Is this, for example, a value '2' or a range '1 to 3'?
     * @param aMultipleAllowed Are multiple values accepted?
     * @param aChangeable Does the user have the option of changing the prompt
     * value(s) ?
     * @param aDescOnly Only the value's description is needed.
     * @param aInformix Only using params with Informix.
     * @param aEditMask An edit mask if the return type is a DATE or TIME
     * @param aMinValue DATE, TIME, and NUMBER have a min. Strings don't have
     * min (the minimum number of characters).
     * @param aMaxValue DATE TIME and NUMBER have a max. Strings don't have max
     * (the maximum number of characters).
     */
    public PromptData( String aName, String aDisplayName,
            String aSubreportName, String aDescription,
            String[] aDefaultValues, String[] aDefaultDescs,
            int aReturnType, boolean isDiscrete, boolean isRange,
            boolean aMultipleAllowed, boolean aChangeable, boolean aDescOnly,
            boolean aInformix, String aEditMask, String aMinValue, String aMaxValue  )
    {
        name = aName;

        // The display name is only rewritten when a subreport name is given and the name matches
        // the pattern. Otherwise aDisplayName is kept.
        if (aSubreportName != null && aSubreportName.length() > 0) {
            Pattern pattern = Pattern.compile(SUBREPORT_PROMPT_PATTERN);
            Matcher matcher = pattern.matcher(aName);
            if (matcher.find()) {
                aDisplayName = matcher.group(2);
                aDisplayName = aDisplayName + " (" + aSubreportName + ")";
            }
        }

        setDisplayName(aDisplayName);

        setDescription(aDescription);
        defaultDescs = aDefaultDescs;
        type = aReturnType;

        this.isDiscrete = isDiscrete;
        this.isRange = isRange;

        multipleAllowed = aMultipleAllowed;
        setChangeable(aChangeable);

        descOnly = aDescOnly;
        informix = aInformix;
        setEditMask(aEditMask);

        // Every flag above must already be set, because the parser branches on type,
        // multipleAllowed, isDiscrete, isRange and descOnly. For STRING prompts the limit text is
        // a number that withinLimits reads as a length.
        if ( aMinValue != null )
        {
            minValue = extractValueFromString(aMinValue, STRING_EMPTY);
        }

        if ( aMaxValue != null )
        {
            maxValue = extractValueFromString(aMaxValue, STRING_EMPTY);
            if ( type == DATE )
            {
                // Max value is always inclusive so add a day extra
                // to make max value behave better.
                Calendar cal = (Calendar)maxValue.getValue();
                // This changes the Calendar held by maxValue in place, and the copy constructor
                // shares that object. withinLimits and getRangeExplanationMsg therefore see the
                // shifted day. A maximum of day D accepts values up to midnight at the start of
                // D+1.
                cal.add(Calendar.DATE, 1);
            }
        }

        // The icon is only set in this constructor, so prompts built by the other constructors
        // have a null icon.
        icon = ViewerUtils.getImageIcon(getIconName());

        //force an invisible prompt if it's a BLOB or only one changeable
        //value can be defined!
        if ( aReturnType == BINARY ||
            (!aChangeable && !aMultipleAllowed && aDefaultValues!= null && aDefaultValues.length ==1) )
        {
            // A single default that cannot be changed and is not multi-valued is the only possible
            // answer, so it is used without asking. setCascadingParent clears this flag again when
            // a parent is set.
            skipThisPrompt = true;
        }

                //Extract default and set values from the Strings passed in.
        try
        {
            // A null default array fails at its length check inside, and the exception is printed
            // here. The default list then stays empty, so the check below makes the prompt
            // changeable.
            extractValuesFromDefault(aDefaultValues, aDefaultDescs);
        }
        catch (Exception e)
        {
            ViewerUtils.printStackTrace(e);
        }

        //make a non-changeable prompt automatically changeable if there
        //are no default values defined
        if (this.getDefaultValuesField().size() == 0)
        {
            this.setChangeable(true);
        }
    }


    /**
     * Creates a copy of the given prompt data.
     */
    public PromptData(PromptData data)
    {
        // The minValue, maxValue, setValues and defaultDescs references are shared with the
        // source. The default vector is cloned shallowly, so its PromptValue elements are shared
        // too. icon and informix are not carried over, so the copy's icon is null.
        this.skipThisPrompt = data.skipThisPrompt;
        this.name = data.name;
        this.setDisplayName(data.getDisplayName());
        this.setDescription(data.getDescription());
        this.type = data.type;
        this.isRange = data.isRange;
        this.isDiscrete = data.isDiscrete;
        this.multipleAllowed = data.multipleAllowed;
        this.setChangeable(data.isChangeable());
        this.descOnly = data.descOnly;
        this.setEditMask(data.getEditMask());
        this.minValue = data.minValue;
        this.maxValue = data.maxValue;
        this.setValues = data.setValues;
        if (data.getDefaultValuesField() != null)
        {
            this.setDefaultValuesField((Vector)data.getDefaultValuesField().clone());
        }
        this.defaultDescs = data.defaultDescs;
        this.cascadingParent = data.cascadingParent;
    }


    //pass in an array of Strings in the form of either [dataString]
    //or [int1, int2]
    private void extractValuesFromDefault(String[] aDefaultValues,
            String[] aDefaultDescs)
    {
        //make sure that the prompt isn't automatically set.
        if ( aDefaultValues.length == 0 )
        {
            initializeSetValueAccordingToType();
            return;
        }

        getDefaultValuesField().clear();
        for ( int i = 0; i < aDefaultValues.length; ++i )
        {
            String default_ = aDefaultValues[i];
            String descr = STRING_EMPTY;
            // Descriptions are only used when the array covers every value. A shorter array drops
            // all descriptions, not just the missing ones: three values with two descriptions all
            // get the empty description.
            if ( aDefaultDescs != null &&
                    aDefaultDescs.length >= aDefaultValues.length &&
                    aDefaultDescs[i] != null )
            {
                descr = aDefaultDescs[i];
            }
            try
            {
                PromptValue value = extractValueFromString(default_, descr);
                // Duplicates are found with PromptValue equality, so the first occurrence and its
                // description win.
                if ( !getDefaultValuesField().contains(value) )
                {
                    getDefaultValuesField().add(value);
                }
            }
            catch (IllegalArgumentException e)
            {
                // NumberFormatException is an IllegalArgumentException, so a bad number skips only
                // this entry. Other exceptions, such as StringIndexOutOfBoundsException, leave
                // this method and stop the remaining defaults.
                ViewerUtils.error(e.toString());
                ViewerUtils.error("ignoring this default value: " + default_);
            }
        }

        //make a history of the defaults
        Vector tempVector = (Vector)getDefaultValuesField().clone();

        //If the default values are suited for a one value selection
        //then use them to initialize the prompt's value.
        //If there are no set values, we set up our initial prompt value
        //based on the prompt's type and nature (multiple allowed, range, discrete).
        if ( isMultipleAllowed() )
        {
            //gives the user a fresh list of choices for a multiple array
            setValues = null;
        }
        else if ( tempVector.size() > 0 )
        {
            // If no default has the matching shape, setValues keeps its current value, which is
            // null for a new prompt. A prompt that is neither discrete nor range gets no initial
            // value from its defaults.
            if ( isDiscrete() )
            {
                Iterator it = tempVector.iterator();
                while ( it.hasNext() )
                {
                    PromptValue obj = (PromptValue)it.next();
                    if ( obj instanceof SinglePromptValue )
                    {
                        setValues = obj;
                        break;
                    }
                }
            }
            else if ( isRange() )
            {
                //take the first default range
                Iterator it = tempVector.iterator();
                while ( it.hasNext() )
                {
                    PromptValue obj = (PromptValue)it.next();
                    if ( obj instanceof RangePromptValue )
                    {
                        setValues = obj;
                        break;
                    }
                }
            }
        }
        else
        {
            initializeSetValueAccordingToType();
        }
    } //end extractValuesFromDefault(String[])


    /**
     * The order of checks is the precedence: multipleAllowed wins over isDiscrete, which wins over
     * isRange. A prompt with none of these gets an empty MultiPromptValue.
     */
    private void initializeSetValueAccordingToType()
    {
        //gives the user a fresh list of choices for a multiple array
        if ( multipleAllowed )
        {
            setValues = null;
        }
        else if ( isDiscrete )
        {
            setValues = new SinglePromptValue(type);
        }
        else if ( isRange )
        {
            //do not let a range field set to a Date
            if ( type == DATE || type == DATETIME )
            {
                setValues = null;
            }
            else
            {
                setValues = new RangePromptValue(type);
            }
        }
        else
        {
            setValues = new MultiPromptValue(type);
        }
    }


    /**
     * helper function to decipher a value actually typed from the SQL type
     * of this field
     */
    PromptValue extractValueFromString( String values, String descr )
    {
        // Blank text, empty text or the word null in any case yields an empty value of the
        // prompt's shape. A multiple-allowed prompt and a DATE or DATETIME range get null instead.
        if ( values == null || values.length() == 0 || values.equalsIgnoreCase("null") )
        {
            if ( multipleAllowed )
            {
                return null;
            }

            if ( isDiscrete )
            {
                SinglePromptValue prompt = new SinglePromptValue(null, descr, type);
                prompt.setOnlyDescription( descOnly );
                return prompt;
            }
            else if ( isRange )
            {
                if ( type == DATE || type == DATETIME )
                {
                    return null;
                }
                PromptValue prompt = new RangePromptValue(type);
                prompt.setOnlyDescription( descOnly );
                return prompt;
            }
            else
            {
                PromptValue prompt = new MultiPromptValue(type);
                prompt.setOnlyDescription( descOnly );
                return prompt;
            }
        }

        //extract a range value if we are a range
        if ( isRange && !(type == BINARY || type == BOOLEAN) )
        {
            //if this is a range of Strings using SQL quotes, decipher the
            //quotes.
            if ( type == STRING && values.indexOf("to") != -1 )
            {
                // The quote, apostrophe, space and underscore delimiters are returned as tokens.
                // For 'a'_to_'b' the start is a, the end is b, and both ends are exclusive. For
                // 'a' to 'b' both ends are inclusive.
                StringTokenizer tokens = new StringTokenizer(values, "\"\' _", true);
                int singleQuote = 0;
                int doubleQuote = 0;
                int upUnder = 0;
                String actualWord = STRING_EMPTY;
                String nextToken = STRING_EMPTY;
                RangePromptValue prompt = null;
                try
                {
                    while ( tokens.hasMoreTokens() )
                    {
                        // nextToken is a one-token look-ahead buffer. When it is empty the next
                        // token is fetched; otherwise the held token is handled first.
                        if ( nextToken.length() == 0 )
                        {
                            nextToken = tokens.nextToken();
                        }
                        else if ( singleQuote == 0 && doubleQuote == 0 )
                        {
                            if ( nextToken.equals("\"") )
                            {
                                doubleQuote = 1;
                                nextToken = STRING_EMPTY;
                            }
                            else if ( nextToken.equals("\'") )
                            {
                                singleQuote = 1;
                                nextToken = STRING_EMPTY;
                            }
                            else if ( nextToken.equals("_") )
                            {
                                upUnder = 1;
                                nextToken = STRING_EMPTY;
                            }
                            else if ( nextToken.equals("to") )
                            {
                                // The token after to decides includeHigh: an underscore makes the
                                // upper end exclusive. An underscore seen before to has already
                                // set upUnder, which makes the lower end exclusive. to only counts
                                // as its own token, bounded by a space, quote or underscore.
                                nextToken = tokens.nextToken();
                                prompt = new RangePromptValue(type);
                                prompt.setIncludeLow(upUnder==0);
                                prompt.setIncludeHigh(!nextToken.equals("_"));
                                prompt.setStartValue(
                                    new SinglePromptValue(actualWord, STRING_EMPTY, type));
                                actualWord = STRING_EMPTY;
                            }
                            else
                            {
                                // Outside quotes, any other token is dropped, including unquoted
                                // words and spaces. Only quoted text forms the bounds.
                                nextToken = STRING_EMPTY;
                            }
                        }
                        else if ( doubleQuote != 0 && nextToken.equals("\"") )
                        {
                            //a doubled quote is an escaped quote, else the quote ends
                            nextToken = tokens.nextToken();
                            if ( nextToken.equals("\"") )
                            {
                                actualWord = actualWord + nextToken;
                                nextToken = STRING_EMPTY;
                            }
                            else
                            {
                                doubleQuote = 0;
                                continue;
                            }
                        }
                        else if ( singleQuote != 0 && nextToken.equals("\'") )
                        {
                            nextToken = tokens.nextToken();
                            if ( nextToken.equals("\'") )
                            {
                                actualWord = actualWord + nextToken;
                                nextToken = STRING_EMPTY;
                            }
                            else
                            {
                                // continue keeps the look-ahead token in nextToken, so it is
                                // handled as the first token outside the quote.
                                singleQuote = 0;
                                continue;
                            }
                        }
                        else
                        {
                            actualWord = actualWord + nextToken;
                            nextToken = STRING_EMPTY;
                        }
                    }
                }
                catch (NoSuchElementException e)
                {
                    // A closing quote that is the last token makes the look-ahead throw here. The
                    // word gathered so far is still used as the end value below.
                    ViewerUtils.error( e.toString() );
                }
                catch (StringIndexOutOfBoundsException e)
                {
                    ViewerUtils.error( e.toString() );
                }
                // With no standalone to token, prompt stays null and the text falls through to
                // single-value parsing. So a STRING containing to inside a word is not a range.
                if ( prompt != null )
                {
                    prompt.setEndValue(new SinglePromptValue(actualWord, STRING_EMPTY, type));

                    if ( descr != null )
                    {
                        prompt.setDescription(descr);
                    }
                    return prompt;
                }
            }
            else
            {
                //convert to a range value if we are a range
                int toIndex = -1;
                if ( type != BINARY && type != BOOLEAN )
                {
                    toIndex = values.indexOf("to");
                }
                if ( toIndex != -1 )
                {
                    RangePromptValue prompt = new RangePromptValue(type);
                    if ( descr != null )
                    {
                        prompt.setDescription(descr);
                    }
                    prompt.setOnlyDescription( descOnly );
                    // Underscores next to to mark exclusive ends. "1_to_5" gives toIndex 2,
                    // excludes both ends, and parses start "1" and end "5". "1 to 5" passes "1 "
                    // and " 5", which the number parser trims. A to at the very start, or fewer
                    // than three characters from the end, makes charAt throw
                    // StringIndexOutOfBoundsException.
                    prompt.setIncludeLow(values.charAt(toIndex - 1) != '_');
                    prompt.setIncludeHigh(values.charAt(toIndex + 2) != '_');
                    prompt.setStartValue((SinglePromptValue)extractValueFromString(
                        values.substring(0, toIndex  - (prompt.isIncludeLow()?0:1)), STRING_EMPTY));
                    prompt.setEndValue((SinglePromptValue)extractValueFromString(
                        values.substring(toIndex + (prompt.isIncludeHigh()?2:3)), STRING_EMPTY));
                    return prompt;
                }
            }
        }

        //we may be a BOOLEAN whose value is true or false, so we will set
        //it to that
        //for non-String types, set a single prompt value as described above
        // default value with a single default value and some desc.
        SinglePromptValue prompt = new SinglePromptValue(type);
        switch (type)
        {
            case PromptData.CURRENCY:
            case PromptData.NUMBER:
                // In a range, the quoted marker '<' becomes positive infinity and '>' becomes
                // negative infinity. Any other text must parse as a double after trimming, or
                // NumberFormatException is thrown.
                if ( isRange && values.trim().equals("'<'") )
                {
                    prompt = new SinglePromptValue(new Double(Double.POSITIVE_INFINITY), descr, type);
                }
                else if ( isRange && values.trim().equals("'>'") )
                {
                    prompt = new SinglePromptValue(new Double(Double.NEGATIVE_INFINITY), descr, type);
                }
                else
                {
                    prompt = new SinglePromptValue(new Double(values.trim()), descr, type);
                }
                break;
            case PromptData.DATE:
            {
                //Will have form DATE (%1$Y, %2$Y, %3$Y)
                String[] dates = { "DATE" };
                int[] val = extractDateAndOrTime(values, dates, 3);
                Calendar date = Calendar.getInstance();
                // clear() zeroes the time and other fields, so two dates built from the same text
                // compare equal. The month is 1-based in the text and 0-based in Calendar: text
                // month 3 becomes Calendar month 2.
                date.clear();
                date.set(val[0], val[1]-1, val[2]);
                prompt = new SinglePromptValue(date, descr, type);
                break;
            }
            case PromptData.TIME:
            {
                //Will have form TIME (%1$h, %1$m, %1$s)
                String[] dates = { "TIME" };
                int[] val = extractDateAndOrTime(values, dates, 3);
                prompt = new SinglePromptValue(
                    new Time(val[0], val[1], val[2]), descr, type);
                break;
            }
            case PromptData.DATETIME:
            {
                //Will have form DATETIME (%1$Y, %2$Y, %3$Y, %1$h, %1$m, %1$s)
                String[] dates = { "DATETIME" };
                int[] val = extractDateAndOrTime(values, dates, 6);
                Calendar date = Calendar.getInstance();
                date.clear();
                date.set(val[0], val[1]-1, val[2], val[3], val[4], val[5]);
                prompt = new SinglePromptValue(date, descr, type);
                break;
            }
            case PromptData.STRING:
                String valueString = values;

                // Only a value that both starts and ends with an apostrophe is unquoted. Each
                // doubled apostrophe inside then collapses to one: 'it''s' becomes it's, and
                // 'a''''b' becomes a''b.
                if ( values.charAt(0) == '\'' && values.charAt(values.length()-1) == '\'' )
                {
                    valueString = valueString.substring(1, valueString.length()-1);
                    int ap = valueString.indexOf("''", 0);
                    while ( ap != -1 )
                    {
                        valueString = valueString.substring(0, ap) + valueString.substring(ap+1);
                        ap = valueString.indexOf("''", ap+1); //move to next index of Ap
                    }
                }
                prompt = new SinglePromptValue(valueString, descr, type);
                break;
            case PromptData.BINARY:
                prompt = new SinglePromptValue(values, descr, type);
                break;
            case PromptData.BOOLEAN:
                // Only the text true, in any case, gives true; anything else gives false.
                prompt = new SinglePromptValue(Boolean.valueOf(values), descr, type);
                break;
            // An unknown type returns the empty SinglePromptValue created above.
            default:
                break;
        }
        prompt.setOnlyDescription( descOnly );
        return prompt;
    }


    /**
     * The text is split on parentheses, commas and spaces, and the type keyword is skipped in any
     * case. "TIME (13, 5, 0)" gives [13, 5, 0]. Missing fields stay 0 and tokens past totalParams
     * are ignored. Any other word throws NumberFormatException.
     */
    private int[] extractDateAndOrTime(String value, String[] paramsToexclude,
        int totalParams)
    {
        int[] params = new int[totalParams];
        StringTokenizer tok = new StringTokenizer(value, "(,) ", false);

        int ptr = 0;
        while (tok.hasMoreTokens() && ptr < totalParams)
        {
            String nextTok = tok.nextToken();
            //check if the token is a designator DATE, DATETIME or TIME or not
            boolean toBeSkipped = false;

            for (int x = 0; x < paramsToexclude.length; x++)
            {
                if (nextTok.equalsIgnoreCase(paramsToexclude[x]))
                {
                    toBeSkipped = true;
                    break;
                }
            }

            if (!toBeSkipped)
            {
                //then we won't skip it and it is a parameter
                params[ptr] = Integer.parseInt(nextTok);
                ++ptr;
            }
        }

        return params;
    }


    PromptValue getPromptValueObject()
    {
        return setValues;
    }


    public String getDescription()
    {
        return description;
    }


    public boolean isRange()
    {
        return isRange;
    }


    public boolean isDiscrete()
    {
        return isDiscrete;
    }


    public boolean isMultipleAllowed()
    {
        return multipleAllowed;
    }


    public String getName()
    {
        return name;
    }


    public int getType()
    {
        return type;
    }


    void setValues(PromptValue setValue)
    {
        setValues = setValue;
    }


    /**
     * A Vector becomes a MultiPromptValue whose elements are decoded one by one. Anything else
     * replaces setValues with a single or range value. Single values get this prompt's
     * description.
     */
    public void setChosenValues(Object newValuesObject)
    {
        if ( newValuesObject instanceof Vector )
        {
            Iterator it = ((Vector)newValuesObject).iterator();
            Vector values = new Vector();
            while ( it.hasNext() )
            {
                values.add(decodeValue(it.next()));
            }
            setValues = new MultiPromptValue(values, getDescription(), type);
        }
        else
        {
            setValues = decodeValue(newValuesObject);
        }
    }

    private PromptValue decodeValue(Object valuesObject)
    {
        // java.sql.Time and Timestamp extend Date, so they are turned into a Calendar here as
        // well.
        if ( valuesObject instanceof Date )
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date)valuesObject);
            valuesObject = cal;
        }
        if ( valuesObject instanceof RangePromptValue )
        {
            return (RangePromptValue)valuesObject;
        }
        else if ( valuesObject instanceof Range )
        {
            return new RangePromptValue( (Range)valuesObject, type );
        }
        else
        {
            return new SinglePromptValue(valuesObject, getDescription(), type);
        }
    }


    /**
     * Returns the display name.
     */
    @Override
    public String toString()
    {
        return getDisplayName() ;
    }


    /**
     * The GUI prompter will want to show an icon.
     */
    public Icon getIcon()
    {
        return icon;
    }


    /**
     * Get a icon name for prompts - used with the prompter.
     */
    private String getIconName()
    {
        switch (type)
        {
            case PromptData.CURRENCY:
                return "col_cur.gif";
            case PromptData.NUMBER:
                return "col_n.gif";
            case PromptData.BOOLEAN:
                return "col_b.gif";
            case PromptData.DATE:
                return "col_d.gif";
            case PromptData.TIME:
                return "col_t.gif";
            case PromptData.STRING:
                return "col_s.gif";
            case PromptData.DATETIME:
                return "col_dt.gif";
            case PromptData.BINARY:
                return "col_bin.gif";
            default:
                return "col_unknown.gif";
        }
    }


    public Object getChosenValue()
    {
        PromptValue value =  getPromptValueObject();
        if (value==null)
        {
            return null;
        }
        return value.getSQLTypedValue();
    }


    /**
     * @return an Vector of objects that represent default values. This is
     *      SQL typed.
     */
    public Vector getDefaultValues()
    {
        Vector typedValues = new Vector();
        for (Iterator iter = getDefaultValuesField().iterator(); iter.hasNext();)
        {
            PromptValue val = (PromptValue)iter.next();
            if (val != null)
            {
                typedValues.add(val.getSQLTypedValue());
            }
            else
            {
                // Null defaults are kept as null entries, so the result lines up index by index
                // with the default list.
                typedValues.add(val);
            }
        }
        return typedValues;
    }


    /**
     * A null array counts as an empty one.
     */
    private static boolean stringArraysEqual(String[] strs1, String[] strs2)
    {
        if (strs1 == null)
        {
            strs1 = new String[0];
        }
        if (strs2 == null)
        {
            strs2 = new String[0];
        }
        if (strs1.length != strs2.length)
        {
            return false;
        }

        for (int i = 0; i < strs1.length; i++)
        {
            if (strs1[i] == null ? strs2[i] != null : !strs1[i].equals(strs2[i]))
            {
                return false;
            }
        }

        return true;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PromptData))
        {
            return false;
        }
        PromptData data = (PromptData)obj;

        // icon, informix, displayName, cascadingParent and setValues are not compared. Strings and
        // limits match when they are the same reference or are equal.
        return data.isChangeable() == this.isChangeable()
            && data.descOnly == descOnly
            && data.isDiscrete == isDiscrete && data.isRange == isRange
            && data.multipleAllowed == multipleAllowed
            && data.skipThisPrompt == skipThisPrompt
            && stringArraysEqual(defaultDescs, data.defaultDescs)
            && this.getDefaultValuesField().equals(data.getDefaultValuesField())
            && (data.getDescription() == getDescription()
            		|| (data.getDescription() != null && data.getDescription().equals(getDescription())))
            && (data.getEditMask() == getEditMask()
            		|| (data.getEditMask() != null && data.getEditMask().equals(getEditMask())))
            && (data.maxValue == maxValue || (data.maxValue != null && data.maxValue.equals(maxValue)))
            && (data.minValue == minValue || (data.minValue != null && data.minValue.equals(minValue)))
            && (data.name == name || (data.name != null && data.name.equals(name)))
            && data.type == type;
    }


    @Override
    public int hashCode()
    {
        // The hash is built by joining the fields that equals compares into one string and hashing
        // that string.
        StringBuffer defValues = new StringBuffer();
        if (getDefaultValuesField() != null)
        {
            for (Iterator iter = getDefaultValuesField().iterator(); iter.hasNext();)
            {
                defValues.append(iter.next());
            }
        }
        StringBuffer defDescs = new StringBuffer();
        if (defaultDescs != null)
        {
            for (int i = 0; i < defaultDescs.length; i++)
            {
                defDescs.append(defaultDescs[i]);
            }
        }
        return (name
                + type
                + minValue
                + maxValue
                + getEditMask()
                + getDescription()
                + defValues.toString()
                + defDescs.toString()
                + multipleAllowed + skipThisPrompt + isRange + isDiscrete + descOnly + this
                    .isChangeable()).hashCode();
    }


    /**
     * A helper function to check whether a value lies within the min and max
     * limits of this prompt.
     */
    boolean withinLimits( PromptValue aValue )
    {
        // A range passes only if both ends pass. A multiple value passes only if every element
        // does, and checking stops at the first failure.
        if ( aValue instanceof RangePromptValue )
        {
            return withinLimits(((RangePromptValue)aValue).getStartValue())
                && withinLimits(((RangePromptValue)aValue).getEndValue());
        }
        else if ( aValue instanceof MultiPromptValue &&
            aValue.getValue() != null )
        {
            boolean returnVal = true;
            Iterator itr = ((Vector)aValue.getValue()).iterator();
            while ( returnVal && itr.hasNext() )
            {
                PromptValue tmpVal = (PromptValue)itr.next();
                returnVal = returnVal && withinLimits(tmpVal);
            }
            return returnVal;
        }
        else if ( aValue != null && aValue.getValue() != null  )
        {
            switch (type)
            {
                case PromptData.STRING:
                    {
                        // String limits are lengths written as numbers. With min "2" and max "5",
                        // abc passes and abcdef fails.
                        String strVal = (String)aValue.getValue();
                        double min = minValue != null?Double.parseDouble((String)minValue.getValue())
                            :Double.NEGATIVE_INFINITY;
                        double max = maxValue != null?Double.parseDouble((String)maxValue.getValue())
                            :Double.POSITIVE_INFINITY;
                        //for the String limits, we use the length
                        return min <= strVal.length() && strVal.length() <= max;
                    }
                case PromptData.CURRENCY:
                case PromptData.NUMBER:
                    {
                        double actualVal = ((Number)aValue.getValue()).doubleValue();
                        double min = minValue != null?((Number)minValue.getValue()).doubleValue()
                            :Double.NEGATIVE_INFINITY;
                        double max = maxValue != null?((Number)maxValue.getValue()).doubleValue()
                            :Double.POSITIVE_INFINITY;
                        return min <= actualVal && actualVal <= max;
                    }
                case PromptData.DATE:
                case PromptData.DATETIME:
                    {
                        Calendar actualVal = (Calendar)aValue.getValue();
                        Calendar min = minValue != null?(Calendar)minValue.getValue():null;
                        Calendar max = maxValue != null?(Calendar)maxValue.getValue():null;
                        // Both bounds are inclusive; a DATE maximum was already moved one day
                        // later in the constructor.
                        return (min == null || min.before(actualVal) ||
                            min.equals(actualVal)) &&
                            (max == null || max.after(actualVal) ||
                            max.equals(actualVal));
                    }
                case PromptData.TIME:
                    {
                        Time actualVal = (Time)aValue.getValue();
                        Time min = minValue != null?(Time)minValue.getValue():null;
                        Time max = maxValue != null?(Time)maxValue.getValue():null;
                        return (min == null || min.before(actualVal) ||
                            min.equals(actualVal)) &&
                            (max == null || max.after(actualVal) ||
                            max.equals(actualVal));
                    }
                case PromptData.BINARY:
                case PromptData.BOOLEAN:
                default:
                    return true;
            }
        }
        else
        {
            //going through a null values -- assume it has 0 vals
            if ( multipleAllowed ) //array
            {
                return true;
            }
           //actual val = null, so just check if there are limits...
            return minValue == null && maxValue == null;
        }
    }


    /**
     * Should the user need to limit the value of a field, they will see a
     * message like the one reported by calling this function.
     */
    String getRangeExplanationMsg()
    {
        if ( type == STRING )
        {
            String min = PromptValue.getValueString(minValue);
            String max = PromptValue.getValueString(maxValue);
            try
            {
                // Limits are shown as whole numbers. If min cannot be parsed, both stay as their
                // raw text, because max is not converted after the exception.
                min = String.valueOf(PromptValue.NUMBERFORMAT.parse(min).intValue());
                max = String.valueOf(PromptValue.NUMBERFORMAT.parse(max).intValue());
            }
            catch (ParseException ex)
            {
                ViewerUtils.printStackTrace(ex);
            }
            String result = "\n" + MessageBundle.getMsg("prompt.minString") + ": " + min + "\n";
            result += MessageBundle.getMsg("prompt.maxString") + ": " + max;
            return result;
        }

        return "\n" + MessageBundle.getMsg("min") + ": " +
            PromptValue.getValueString(minValue) +
            "  " + MessageBundle.getMsg("max") +
            ": " + PromptValue.getValueString(maxValue);
    }


    public String getCascadingParent()
    {
        return cascadingParent;
    }


    public void setCascadingParent(String p)
    {
        // Setting a parent makes the prompt shown even when the constructor marked it skipped.
        // Setting null later does not restore the skip.
        if (p != null)
        {
            skipThisPrompt = false;
        }
        cascadingParent = p;
    }

    public void setDisplayName(String name)
    {
        this.displayName = name;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }


    void setEditMask(String editMask)
    {
        this.editMask = editMask;
    }


    String getEditMask()
    {
        return editMask;
    }


    void setDefaultValuesField(Vector defaultValues)
    {
        this.defaultValues = defaultValues;
    }


    Vector getDefaultValuesField()
    {
        return defaultValues;
    }


    void setDescription(String description)
    {
        this.description = description;
    }


    void setChangeable(boolean changeable)
    {
        this.changeable = changeable;
    }


    boolean isChangeable()
    {
        return changeable;
    }


    PromptValue createFromURLPropertyValue(String value)
    {
        //extract private values which are stored
        //as formula:value rather than just value.
        if (value.trim().startsWith(PREFIX_FORMULA))
        {
            // The prefix is checked and removed after trimming, so leading spaces do not hide it.
            value = value.trim().substring(PREFIX_FORMULA.length());
        }

        //detect multiples
        if (value.trim().equals("[]"))
        {
            // "[]" gives an empty multiple value rather than null, so no element is chosen but a
            // value exists.
            return new MultiPromptValue(new Vector(), null, type);
        }
        else if (value.trim().startsWith("["))
        {
            return extractMultiPromptValueFromString( value );
        }

        //try to decode it as a single or range value
        try
        {
            // On a parse failure the result is null, meaning no set value.
            return extractValueFromString( value, null );
        }
        catch (Exception e)
        {
            ViewerUtils.debug("setting prompt value " +
                                value + " caused a problem:");
            e.printStackTrace(ViewerUtils.getLogStream());

            ViewerUtils.debug("...defaulting to no set value.");
            return null;
        }
    }


    //parses a list of values like [1, 'a', DATE(2000,1,1)] into a multiple value
    private MultiPromptValue extractMultiPromptValueFromString( String aValue )
    {
        // Elements are split on a comma or ] that appears outside quotes and parentheses, so
        // "[1,2]" gives "1" and "2". Each element drops its separator and is parsed with a null
        // description. Text after the last separator is ignored.
        if ( aValue.trim().startsWith("[") ) aValue = aValue.trim().substring(1);
        //drop the opening '['
        //the closing ']' is handled in the while loop below.
        Vector constructedVals = new Vector();
        StringTokenizer tok = new StringTokenizer(aValue, "[],\'\"()", true);
        //each token returned is '[', ']', ',', digit(s), NULL...or
        //the delimiters converted to tokens

        //flags and value holder
        int doubleQuoteFound = 0;
        int singleQuoteFound = 0;
        int parentheses = 0;
        StringBuffer strBuf = new StringBuffer();
        //this is the string being built (e.g. value)

        while(tok.hasMoreTokens())
        {
            String nextToken = tok.nextToken();
            strBuf.append(nextToken);

            if (doubleQuoteFound == 0 && singleQuoteFound == 0)
            {
                //search indiscriminately for opening and closing quotes
                //of both types.
                if (nextToken.equals("\""))
                {
                    doubleQuoteFound = 1;
                }
                else if (nextToken.equals("'"))
                {
                    singleQuoteFound = 1;
                }
                else if (nextToken.equals("("))
                {
                    parentheses = 1;
                }
                else if (parentheses != 0)
                {
                    if (nextToken.equals(")"))
                    {
                        parentheses = 0;
                    }
                }
                else if (nextToken.equals("]") || nextToken.equals(","))
                {
                    //get the next element
                    constructedVals.add(extractValueFromString(
                        strBuf.substring(0, strBuf.length() - 1), null));
                    strBuf = new StringBuffer();
                }
            }
            else if ((doubleQuoteFound != 0) && (nextToken.equals("\"")))
            {
                doubleQuoteFound = 0;
            }
            else if ((singleQuoteFound != 0) && (nextToken.equals("'")))
            {
                singleQuoteFound = 0;
            }
        }
        return new MultiPromptValue(constructedVals, null, type);
    }

} //end PromptData class
