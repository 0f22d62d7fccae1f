/*
 * Holds the definition of one report prompt parameter together with the value currently chosen for
 * it. The main constructor first records the type code and the discrete, range, multiple and
 * changeable flags, because createPromptValue reads them when it turns the min, max and default
 * strings into TypedPromptValue, RangePromptValue or PromptValueList objects. initDefaultValues
 * then picks the starting selection held in setValues. Later callers replace that selection
 * through setChosenValues, setSetValues or the string parser parsePromptValue, check it against
 * the bounds with isValueValid, and read it back through getChosenValue. equals and hashCode are
 * built from the same set of definition fields.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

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

/**
 * <code>PromptData</code> bir "Parameter Field Object" (PFO) verilerini tutmak icin
 * kullanilan bir veri yapisidir. Bir <code>PromptData</code> nesnesi tam olarak bir tane PFO temsil eder.
 *<p>
 * <code>PromptData</code> secilen degerleri PFO turune uygun olarak tutmak icin tasarlanmistir.
 */
public class PromptData implements Serializable {

    /**
     * SUBREPORT_PROMPT_PATTERN matches names of the form #digits#rest and captures the rest as
     * group 2. STRING_EMPTY is the blank description given to parsed bounds and range endpoints.
     */
    private static final String PREFIX_FORMULA = "formula:", SUBREPORT_PROMPT_PATTERN = "^#(\\d+)#(.*)", STRING_EMPTY = "";

    /**
     * Veri tipi bilinmiyor.
     */
    public final static int UNKNOWN = -1;

    /**
     * Bu promptlanabilir deger bir sayidir.
     */
    public final static int NUMBER = 6;

    /**
     * Bu promptlanabilir deger bir meblagdir.
     */
    public final static int CURRENCY = 7;

    /**
     * Bu promptlanabilir deger mantiksal bir deger (Boolean) dir
     */
    public final static int BOOLEAN = 8;

    /**
     * Bu promptlanabilir deger bir tarihtir.
     */
    public final static int DATE = 9;

    /**
     * Bu promptlanabilir deger bir saattir.
     */
    public final static int TIME = 10;

    /**
     * Bu promptlanabilir deger karakterler dizisidir.
     */
    public final static int STRING = 11;

    /**
     * Bu promptlanabilir deger bir tarih ve saattir.
     */
    public final static int DATETIME = 15;

    /**
     * Bu promptlanabilir deger binary data (BLOB).
     */
    public final static int BINARY = 14;

    /**
     * Promptlanabilir bu deger bir aralik degeridir.
     *
     * @see #ARRAY
     */
    public final static int RANGE = 128;

    /**
     * Promptlanabilir bu deger bir dizi degeridir.
     *
     * @see #RANGE
     */
    public final static int ARRAY = 256;

    private String description;
    String name;
    private String displayName;
    boolean isRange;
    boolean isDiscrete;
    boolean multipleAllowed;
    private boolean changeable;
    boolean descOnly;

    /**
     * Marked transient, so serialization does not write it and a deserialized object has null
     * here. The main constructor fills it from the type code.
     */
    transient Icon icon;

    /**
     * Holds one of the type constants above. createPromptValue, isValueValid and getIconName all
     * branch on it.
     */
    int type; // Data tip bilgisi
    /**
     * Parsed default values in the order given, with duplicates removed. It may hold one null
     * entry when multiple values are allowed and a default string is blank or "null".
     */
    private Vector defaultValues = new Vector();
    /**
     * Either null, a TypedPromptValue, a RangePromptValue or a PromptValueList, depending on the
     * flags and on what was last chosen.
     */
    PromptValue setValues; // kullanicinin secilen degerleri
    private String editMask;
    /**
     * Optional bounds parsed with this prompt's own type. For STRING prompts, isValueValid reads
     * them as minimum and maximum text lengths.
     */
    PromptValue minValue;
    PromptValue maxValue;
    String[] defaultDescs;
    /**
     * True for binary prompts and for prompts that have exactly one default and can neither be
     * changed nor take several values. setCascadingParent clears it again.
     */
    boolean skipThisPrompt;
    boolean informix;
    private String cascadingParent;

    /**
     * <code>PromptData</code> nesnesi olusturur.
     *
     * @param skipThisPrompt true ise bu prompt atlanir.
     */
    public PromptData(boolean skipThisPrompt) {
        // All other fields keep their Java defaults: an empty default list, no selected value, and
        // type 0, which is none of the constants above.
        this.skipThisPrompt = skipThisPrompt;
    }

    /**
     * <code>PromptData</code> objesi olusturur. Gorunen ad olarak name kullanilir.
     */
    public PromptData(String name, String paramNumber, String desc, String[] defaultVals,
            String[] defaultDescs, int type, boolean discrete, boolean range, boolean multiple, boolean changeable,
            boolean descOnly, boolean informix, String mask, String min, String max) {
        this(name, name, paramNumber, desc, defaultVals, defaultDescs, type, discrete, range, multiple, changeable,
                descOnly, informix, mask, min, max);
    }

    /**
     * <code>PromptData</code> objesi olusturur.
     */
    public PromptData(String name, String displayName, String paramNumber, String desc, String[] defaultVals,
            String[] defaultDescs, int type, boolean discrete, boolean range, boolean multiple, boolean changeable,
            boolean descOnly, boolean informix, String mask, String min, String max) {
        this.name = name;
        // With a non-empty parameter number, a name such as #2#Region combined with parameter
        // number 3 is shown as Region (3), replacing the passed display name. Names without the
        // #digits# prefix keep the passed display name.
        if (paramNumber != null && paramNumber.length() > 0) {
            Pattern pattern = Pattern.compile(SUBREPORT_PROMPT_PATTERN);
            Matcher matcher = pattern.matcher(name);
            if (matcher.find()) {
                displayName = matcher.group(2) + " (" + paramNumber + ")";
            }
        }
        setDisplayName(displayName);
        setDescription(desc);
        this.defaultDescs = defaultDescs;
        this.type = type;
        this.isDiscrete = discrete;
        this.isRange = range;
        this.multipleAllowed = multiple;
        setChangeable(changeable);
        this.descOnly = descOnly;
        this.informix = informix;
        setEditMask(mask);
        // Bounds are parsed only after the type and the flags are assigned, because
        // createPromptValue reads them.
        if (min != null) {
            minValue = createPromptValue(min, STRING_EMPTY);
        }
        if (max != null) {
            maxValue = createPromptValue(max, STRING_EMPTY);
        }
        // getIconName reads type, so this line must stay after type is assigned.
        icon = ViewerUtils.getImageIcon(getIconName());

        // Binary veya tek sabit degerli promptlar kullaniciya gosterilmez
        if (type == BINARY) {
            skipThisPrompt = true;
        } else if (!changeable && !this.multipleAllowed && defaultVals != null && defaultVals.length == 1) {
            skipThisPrompt = true;
        }

        //Varsayilan degerleri ayarlayin
        try {
            // A null defaultVals array fails on the length check inside initDefaultValues. The
            // exception is logged here, and the prompt keeps an empty default list and no selected
            // value.
            initDefaultValues(defaultVals, defaultDescs);
        } catch (Exception exc) {
            ViewerUtils.printStackTrace(exc);
        }
        // A prompt left without any parsed default is marked changeable, whatever flag was passed.
        // This includes a prompt whose default strings all failed to parse.
        if (getDefaultValueList().size() == 0) {
            setChangeable(true);
        }
    }

    /**
     * Verilen {@link PromptData} nesnesinin kopyasini olusturur.
     *
     * @param promptData kopyalanacak nesne
     */
    public PromptData(PromptData promptData) {
        // Copies the definition into a new object. The bound objects, the selection and the
        // description array are shared with the source. The default vector is cloned, so adding or
        // removing defaults on one object does not affect the other. icon and informix are not
        // copied and keep their field defaults.
        skipThisPrompt = promptData.skipThisPrompt;
        name = promptData.name;
        setDisplayName(promptData.getDisplayName());
        setDescription(promptData.getDescription());
        type = promptData.type;
        isRange = promptData.isRange;
        isDiscrete = promptData.isDiscrete;
        multipleAllowed = promptData.multipleAllowed;
        setChangeable(promptData.isChangeable());
        descOnly = promptData.descOnly;
        setEditMask(promptData.getEditMask());
        minValue = promptData.minValue;
        maxValue = promptData.maxValue;
        setValues = promptData.setValues;
        if (promptData.getDefaultValueList() != null) {
            setDefaultValues((Vector) promptData.getDefaultValueList().clone());
        }
        defaultDescs = promptData.defaultDescs;
        cascadingParent = promptData.cascadingParent;
    }

    /**
     * Parses each default string into the default list and chooses the initial selection from that
     * list. An empty array leaves the list untouched and only resets the selection to an empty
     * holder.
     */
    private void initDefaultValues(String[] defaultVals, String[] defaultDescs) {
        if (defaultVals.length == 0) {
            resetSetValues();
            return;
        }
        // clean up the defVals
        getDefaultValueList().clear();
        for (int i = 0; i < defaultVals.length; i++) {
            String value = defaultVals[i];
            String dDesc = STRING_EMPTY;
            // Descriptions are used only when the description array is at least as long as the
            // value array. Otherwise every default gets a blank description.
            if (defaultDescs != null && defaultDescs.length >= defaultVals.length && defaultDescs[i] != null) {
                dDesc = defaultDescs[i];
            }
            try {
                final PromptValue pv = createPromptValue(value, dDesc);
                // Duplicates, as judged by the equals method of the value classes, are dropped, so
                // the first occurrence keeps its description.
                if (!getDefaultValueList().contains(pv)) {
                    getDefaultValueList().add(pv);
                }
            } catch (IllegalArgumentException exc) {
                ViewerUtils.error(exc.toString());
                ViewerUtils.error("ignoring this default value: " + value);
            }
        }
        Vector temp = (Vector) getDefaultValueList().clone();
        // A multiple-selection prompt starts with nothing selected. A discrete prompt starts with
        // its first single default, and a range prompt with its first range default. If no default
        // of that kind exists, or the prompt is neither discrete nor range, setValues keeps its
        // previous value.
        if (isMultipleAllowed()) {
            setValues = null;
        } else if (temp.size() > 0) {
            if (isDiscrete()) {
                for (Iterator it = temp.iterator(); it.hasNext();) {
                    PromptValue pv = (PromptValue) it.next();
                    if (pv instanceof TypedPromptValue) {
                        setValues = pv;
                        break;
                    }
                }
            } else if (isRange()) {
                for (Iterator it = temp.iterator(); it.hasNext();) {
                    PromptValue pv = (PromptValue) it.next();
                    if (pv instanceof RangePromptValue) {
                        setValues = pv;
                        break;
                    }
                }
            }
        } else { // default to null selected value
            resetSetValues();
        }
    }

    /**
     * Sets an empty selection whose shape follows the flags, checked in the order multiple,
     * discrete, range. The result is no value, an empty single value, an empty range, or an empty
     * list when neither discrete nor range is set. Date and datetime ranges get no value instead
     * of an empty range.
     */
    private void resetSetValues() {
        if (multipleAllowed) {
            setValues = null;
        } else if (isDiscrete) {
            setValues = new TypedPromptValue(type);
        } else if (isRange) {
            if (type == DATE || type == DATETIME) {
                setValues = null;
            } else {
                setValues = new RangePromptValue(type);
            }
        } else {
            setValues = new PromptValueList(type);
        }
    }

    /**
     * <code>PromptValue</code> degerini olusturur.
     */
    PromptValue createPromptValue(String value, String dDesc) {

        // Null, empty and "null" strings (in any case) skip parsing and fall through to the
        // empty-value handling at the end of this method.
        if (!(value == null || value.length() == 0 || value.equalsIgnoreCase("null"))) {
            // parsing ranges
            if (isRange) {
                // String ranges are tokenised rather than split at the first "to", so a "to"
                // inside quoted text stays part of a bound. Only quoted text builds the bounds;
                // unquoted words are discarded.
                if (type == STRING && value.indexOf("to") != -1) {
                    boolean inString = false, inSQString = false, fromExclusive = false;

                    // Quotes, spaces and underscores are returned as tokens. token holds the one
                    // token still to be handled, and oldWildString collects the text of the
                    // current bound. Example: 'a'_to_'b' yields the bounds a and b, both
                    // exclusive, while 'a' to 'b' yields an inclusive range.
                    final StringTokenizer st = new StringTokenizer(value, "\"' _", true); //$NON-NLS-1$
                    String oldWildString = STRING_EMPTY;
                    String token = STRING_EMPTY;
                    RangePromptValue rpv = null;
                    try {
                        while (st.hasMoreTokens()) {
                            // A new token is fetched only once the previous one is used up.
                            // Because hasMoreTokens is tested first, the very last token, usually
                            // a closing quote, is never processed.
                            if (token.length() == 0) {
                                token = st.nextToken();
                                continue;
                            }

                            if (!inString && !inSQString) {
                                if (token.equals("\"")) { //$NON-NLS-1$
                                    inString = true;
                                    token = STRING_EMPTY;
                                    continue;
                                }
                                if (token.equals("'")) { //$NON-NLS-1$
                                    inSQString = true;
                                    token = STRING_EMPTY;
                                    continue;
                                }
                                // An underscore outside quotes before the "to" makes the lower
                                // bound exclusive.
                                if (token.equals("_")) { //$NON-NLS-1$
                                    fromExclusive = true;
                                    token = STRING_EMPTY;
                                    continue;
                                }
                                // The token right after "to" decides the upper bound: an
                                // underscore makes it exclusive. The text collected so far becomes
                                // the lower bound, and collecting restarts for the upper one.
                                if (token.equals("to")) { //$NON-NLS-1$
                                    token = st.nextToken();
                                    rpv = new RangePromptValue(STRING);
                                    rpv.setFromInclusive(!fromExclusive);
                                    rpv.setToInclusive(!token.equals("_"));
                                    rpv.setFrom(new TypedPromptValue(oldWildString, STRING_EMPTY, STRING));
                                    oldWildString = STRING_EMPTY;
                                    continue;
                                }
                                token = STRING_EMPTY;
                                continue;
                            }

                            // tirnak icinde cift tirnak, tek bir tirnak karakteri olarak eklenir
                            if (inString && token.equals("\"")) { //$NON-NLS-1$
                                // The next token is read ahead to tell a doubled quote from a
                                // closing quote. On a closing quote, the token read ahead stays in
                                // token for the next pass.
                                token = st.nextToken();
                                if (!token.equals("\"")) { //$NON-NLS-1$
                                    inString = false;
                                    continue;
                                }
                            } else if (inSQString && token.equals("'")) { //$NON-NLS-1$
                                token = st.nextToken();
                                if (!token.equals("'")) { //$NON-NLS-1$
                                    inSQString = false;
                                    continue;
                                }
                            }
                            oldWildString = oldWildString + token;
                            token = STRING_EMPTY;
                        }
                    } catch (NoSuchElementException exc) {
                        ViewerUtils.error(exc.toString());
                    } catch (StringIndexOutOfBoundsException exc) {
                        ViewerUtils.error(exc.toString());
                    }
                    // The text collected since "to" becomes the upper bound.
                    if (rpv != null) {
                        rpv.setTo(new TypedPromptValue(oldWildString, STRING_EMPTY, STRING));
                        if (dDesc != null && rpv != null) rpv.setDescription(dDesc);
                        return rpv;
                    }
                    // else fall thru into value parsing here
                } else if (!(type == BINARY || type == BOOLEAN)) {
                    int toIndex;
                    // Other range types are split at the first "to"; an underscore directly before
                    // or after it marks that end exclusive. Example: 1_to_5 has toIndex 2 with
                    // underscores on both sides, so both ends are exclusive and the bounds are 1
                    // and 5. In 1to5 the bounds are also 1 and 5, but inclusive.
                    if ((toIndex = value.indexOf("to")) != -1) { //$NON-NLS-1$
                        // range (e.g. x _to_ y)
                        RangePromptValue pv = new RangePromptValue(type);
                        if (dDesc != null) pv.setDescription(dDesc);
                        pv.setOnlyDescription(descOnly);
                        pv.setFromInclusive(value.charAt(toIndex - 1) != '_');
                        pv.setToInclusive(value.charAt(toIndex + 2) != '_');
                        // Each bound is parsed by a recursive call. A bound without its own "to"
                        // falls through to the single-value parsing for this type.
                        pv.setFrom((TypedPromptValue) createPromptValue(
                                value.substring(0, toIndex - (pv.isFromInclusive() ? 0 : 1)), STRING_EMPTY));
                        pv.setTo((TypedPromptValue) createPromptValue(
                                value.substring(toIndex + (pv.isToInclusive() ? 2 : 3)), STRING_EMPTY));

                        return pv;
                    }
                }
            }

            // Starts as an empty value of this type. The default case returns this value for type
            // codes that have no branch below.
            TypedPromptValue pv = new TypedPromptValue(type);
            switch (type) {
                case BINARY:
                    pv = new TypedPromptValue(value, dDesc, type);
                    break;
                case CURRENCY:
                case NUMBER:
                    // For range number prompts, the quoted markers '<' and '>' become positive and
                    // negative infinity respectively. Any other text must parse as a double after
                    // trimming.
                    if (isRange && "'<'".equals(value.trim())) { //$NON-NLS-1$
                        pv = new TypedPromptValue(new Double(Double.POSITIVE_INFINITY), dDesc, type);
                    } else if (isRange && "'>'".equals(value.trim())) { //$NON-NLS-1$
                        pv = new TypedPromptValue(new Double(Double.NEGATIVE_INFINITY), dDesc, type);
                    } else {
                        pv = new TypedPromptValue(new Double(value.trim()), dDesc, type);
                    }
                    break;
                case BOOLEAN:
                    // Boolean.valueOf yields true only for "true" in any case; every other string
                    // becomes false.
                    pv = new TypedPromptValue(Boolean.valueOf(value), dDesc, type);
                    break;
                case DATE: {
                    // parseDateParts drops the DATE keyword and splits on parentheses, commas and
                    // spaces, so DATE(y,m,d) gives three numbers. clear() zeroes the fields that
                    // are not set below, including milliseconds. The month is lowered by one
                    // because Calendar months start at zero.
                    int[] parts = parseDateParts(value, "DATE", 3);
                    Calendar ca = Calendar.getInstance();
                    ca.clear();
                    ca.set(parts[0], parts[1] - 1, parts[2]);
                    pv = new TypedPromptValue(ca, dDesc, type);
                }
                    break;
                case TIME: {
                    // Example: TIME(13,5,0) gives 13, 5 and 0 for hours, minutes and seconds.
                    int[] parts = parseDateParts(value, "TIME", 3);
                    pv = new TypedPromptValue(new Time(parts[0], parts[1], parts[2]), dDesc, type);
                }
                    break;
                case DATETIME: {
                    // Works like DATE but with six parts: year, month, day, hour, minute and
                    // second. The month is again lowered by one for Calendar.
                    int[] parts = parseDateParts(value, "DATETIME", 6);
                    Calendar ca = Calendar.getInstance();
                    ca.clear();
                    ca.set(parts[0], parts[1] - 1, parts[2], parts[3], parts[4], parts[5]);
                    pv = new TypedPromptValue(ca, dDesc, type);
                }
                    break;
                case STRING:
                    char closeQuote = '\'';
                    // strip out the leading and trailing quote
                    if (value.charAt(0) == closeQuote && value.charAt(value.length() - 1) == closeQuote) {
                        value = value.substring(1, value.length() - 1);

                        String quote = "''";
                        // The search resumes one position past the kept quote, so a run of four
                        // quotes becomes two.
                        for (int index = value.indexOf(quote, 0); index != -1; index = value.indexOf(quote, index + 1)) {
                            value = value.substring(0, index) + value.substring(index + 1);
                        }
                    }

                    // Create PromptValue instance
                    pv = new TypedPromptValue(value, dDesc, type);
                    break;
                default:
                    break;
            }
            pv.setOnlyDescription(descOnly);
            return pv;
        }

        // null veya bos deger
        if (multipleAllowed) {
            return null;
        }
        if (isDiscrete) {
            final TypedPromptValue pv = new TypedPromptValue(null, dDesc, type);
            pv.setOnlyDescription(descOnly);
            return pv;
        }
        if (isRange) {
            if (type == DATE || type == DATETIME) {
                return null;
            }
            final RangePromptValue pv = new RangePromptValue(type);
            pv.setOnlyDescription(descOnly);
            return pv;
        }
        final PromptValueList v = new PromptValueList(type);
        v.setOnlyDescription(descOnly);
        return v;
    }

    /**
     * Collects up to length integers from the tokens between parentheses, commas and spaces,
     * skipping the keyword in any case. Missing parts stay zero, tokens after the array is full
     * are ignored, and a non-numeric token throws NumberFormatException.
     */
    private int[] parseDateParts(String value, String keyword, int length) {
        String tokens = "(,) ";
        StringTokenizer st = new StringTokenizer(value, tokens, false);
        int[] result = new int[length];
        int i = 0;
        while (st.hasMoreTokens() && i < length) {
            String token = st.nextToken();
            if (!token.equalsIgnoreCase(keyword)) {
                result[i++] = Integer.parseInt(token);
            }
        }
        return result;
    }

    PromptValue getSetValues() {
        return setValues;
    }

    /**
     * <code>PromptData</code>'nin temsil ettigi PFO'nun (parametre alani nesnesi) aciklamasini getirir.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return PFO bir aralik ise true, aksi takdirde false.
     */
    public boolean isRange() {
        return isRange;
    }

    /**
     * @return PFO ayrik degerler iceriyorsa true, aksi takdirde false.
     */
    public boolean isDiscrete() {
        return isDiscrete;
    }

    /**
     * @return PFO icin birden fazla deger secilebiliyorsa true, aksi takdirde false.
     */
    public boolean isMultipleAllowed() {
        return multipleAllowed;
    }

    /**
     * @return PFO'nun adi.
     */
    public String getName() {
        return name;
    }

    /**
     * PFO turunu dondurur.
     *
     * @return PFO Tur. Yukaridaki sabitlerden biri.
     */
    public int getType() {
        return type;
    }

    /**
     * Kullanicinin sectigi <code>PromptValue</code> degerini ayarlar.
     *
     * @see #getSetValues
     */
    void setSetValues(PromptValue pValue) {
        setValues = pValue;
    }

    /**
     * Secilen degerleri ayarlar. Bir <code>Vector</code> verilirse her eleman bir <code>PromptValue</code>'ya
     * cevrilir ve bir liste olarak saklanir.
     */
    public void setChosenValues(Object o) {
        // Each element of a Vector is converted on its own, and the resulting list gets the
        // prompt's description. Any other object becomes a single value.
        if (o instanceof Vector) {
            Iterator it = ((Vector) o).iterator();
            Vector v = new Vector();
            while (it.hasNext()) {
                v.add(toPromptValue(it.next()));
            }
            setValues = new PromptValueList(v, getDescription(), type);
            return;
        }

        setValues = toPromptValue(o);
    }

    private PromptValue toPromptValue(Object o) {
        // java.sql.Time and java.sql.Timestamp are subclasses of Date, so they are converted to a
        // Calendar here as well.
        if (o instanceof Date) {
            Calendar ca = Calendar.getInstance();
            ca.setTime((Date) o);
            o = ca;
        }
        // A RangePromptValue is returned as the same object, and a Range is wrapped with this
        // prompt's type. Anything else becomes a TypedPromptValue with the prompt's description.
        if (o instanceof RangePromptValue) {
            return (RangePromptValue) o;
        }
        if (o instanceof Range) {
            return new RangePromptValue((Range) o, type);
        }
        return new TypedPromptValue(o, getDescription(), type);

    }

    /**
     * Gorunen adi dondurur.
     */
    @Override
    public String toString() {
        return getDisplayName();
    }

    /**
     * Veri tipini temsil eden ikonu dondurur.
     */
    public Icon getIcon() {
        return icon;
    }

    private String getIconName() {
        // Each of the eight value types maps to its own icon file. UNKNOWN and any other code fall
        // back to col_unknown.gif.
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
            case STRING:
                return "col_s.gif";
            case BINARY:
                return "col_bin.gif";
            case DATETIME:
                return "col_dt.gif";
        }
        return "col_unknown.gif";
    }

    /**
     * PFO icin secilen degeri dondurur.
     *
     * @return secilen deger veya null (hicbir secim) <br>
     * <code>Object</code> datatype  {@link #getType ()}
     */
    public Object getChosenValue() {
        // Returns the SQL-typed form of the current selection, or null when nothing is set.
        PromptValue pv = getSetValues();
        if (pv == null) {
            return null;
        }
        return pv.getSQLTypedValue();
    }

    /**
     * PFO icin varsayilan degerleri dondurur.
     *
     * @return PFO varsayilan degeri <br>
     * <code>Object</code> datatype  {@link #getType ()}
     */
    public Vector getDefaultValues() {
        Vector v = new Vector();
        // Entries are converted to their SQL-typed form; a null entry stays null.
        for (PromptValue pv : (Vector<PromptValue>) getDefaultValueList()) {
            if (pv != null) {
                v.add(pv.getSQLTypedValue());
            } else {
                v.add(pv);
            }
        }
        return v;
    }

    /**
     * A null array counts as empty, so null and a zero-length array compare equal. Elements are
     * compared pairwise, and null elements are allowed.
     */
    private static boolean haveSameStrings(String[] a, String[] b) {
        if (a == null) {
            a = new String[0];
        }
        if (b == null) {
            b = new String[0];
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] == null ? b[i] != null : !a[i].equals(b[i])) return false;
        }
        return true;
    }

    /**
     * Iki <code>PromptData</code> nesnesinin ayni olup olmadigini soyler.
     *
     * @return ayni ise true yoksa false
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PromptData)) {
            return false;
        }
        PromptData pd = (PromptData) o;
        // Compares definition fields only. displayName, setValues, cascadingParent, icon and
        // informix take no part, so two prompts with different selections can still be equal.
        return pd.isChangeable() == isChangeable() && pd.descOnly == descOnly && pd.isDiscrete == isDiscrete && pd.isRange == isRange && pd.multipleAllowed == multipleAllowed && pd.skipThisPrompt == skipThisPrompt && haveSameStrings(defaultDescs, pd.defaultDescs) && getDefaultValueList().equals(pd.getDefaultValueList()) && (pd.getDescription() == getDescription() || pd.getDescription() != null && pd.getDescription().equals(getDescription())) && (pd.getEditMask() == getEditMask() || pd.getEditMask() != null && pd.getEditMask().equals(getEditMask())) && (pd.maxValue == maxValue || pd.maxValue != null && pd.maxValue.equals(maxValue)) && (pd.minValue == minValue || pd.minValue != null && pd.minValue.equals(minValue)) && (pd.name == name || pd.name != null && pd.name.equals(name)) && pd.type == type;
    }

    /**
     * @return hash degeri
     */
    @Override
    public int hashCode() {
        StringBuffer defaults = new StringBuffer();
        if (getDefaultValueList() != null) {
            for (Object value : getDefaultValueList()) {
                defaults.append(value);
            }
        }
        StringBuffer defaultDesc = new StringBuffer();
        if (defaultDescs != null) {
            for (int i = 0; i < defaultDescs.length; i++) {
                defaultDesc.append(defaultDescs[i]);
            }
        }
        // Hashes a string built from the same fields that equals compares. Null fields print as
        // null. A null description array adds nothing, which matches haveSameStrings treating null
        // as empty.
        return (name + type + minValue + maxValue + getEditMask() + getDescription() + defaults.toString() + defaultDesc.toString() + multipleAllowed + skipThisPrompt + isRange + isDiscrete + descOnly + isChangeable()).hashCode();
    }

    /**
     * Checks a value against minValue and maxValue, inclusive at both ends. A range is valid when
     * both its ends are valid. A list is valid when every element is, and checking stops at the
     * first invalid element.
     */
    boolean isValueValid(PromptValue v) {
        double from, to, f;
        if (v instanceof RangePromptValue) {
            return isValueValid(((RangePromptValue) v).getFrom()) && isValueValid(((RangePromptValue) v).getTo());
        }
        if (v instanceof PromptValueList && v.getValue() != null) {
            boolean retVal = true;
            for (Iterator it = ((Vector) v.getValue()).iterator(); retVal && it.hasNext();) {
                PromptValue next = (PromptValue) it.next();
                retVal = retVal && isValueValid(next);
            }
            return retVal;
        }
        if (v == null || v.getValue() == null) {
            // null degerler sadece coklu secimde veya sinir yoksa gecerlidir
            if (multipleAllowed) {
                return true;
            }
            // Example: a single-value prompt with a lower bound rejects an unset value, while one
            // without any bounds accepts it.
            return minValue == null && maxValue == null;
        }
        switch (type) {
            case BOOLEAN:
            case BINARY:
                return true;
            case CURRENCY:
            case NUMBER:
                // A missing bound becomes an infinity, so a single bound still limits its own
                // side.
                f = ((Number) v.getValue()).doubleValue();

                if (minValue != null) {
                    from = ((Number) minValue.getValue()).doubleValue();
                } else {
                    from = Double.NEGATIVE_INFINITY;
                }
                if (maxValue != null) {
                    to = ((Number) maxValue.getValue()).doubleValue();
                } else {
                    to = Double.POSITIVE_INFINITY;
                }
                return from <= f && f <= to;
            case STRING:
                String string = (String) v.getValue();

                // min ve max metnin uzunluk sinirlaridir
                if (minValue != null) {
                    // The stored bound string is parsed as a number here. Example: bounds 2 and 5
                    // accept abc, whose length is 3, and reject a.
                    from = Double.parseDouble((String) minValue.getValue());
                } else {
                    from = Double.NEGATIVE_INFINITY;
                }
                if (maxValue != null) {
                    to = Double.parseDouble((String) maxValue.getValue());
                } else {
                    to = Double.POSITIVE_INFINITY;
                }
                return from <= string.length() && string.length() <= to;
            case DATETIME:
            case DATE:
                Calendar c = (Calendar) v.getValue();
                Calendar fromdate = null;
                Calendar todate = null;
                if (minValue != null) {
                    fromdate = (Calendar) minValue.getValue();
                }
                if (maxValue != null) {
                    todate = (Calendar) maxValue.getValue();
                }
                // Combining before or after with equals makes both date bounds inclusive; an
                // absent bound passes every date.
                return (fromdate == null || fromdate.before(c) || fromdate.equals(c)) && (todate == null || todate.after(c) || todate.equals(c));

            case TIME:
                Time t = (Time) v.getValue();
                Time fromtime = null;
                Time totime = null;
                if (minValue != null) {
                    fromtime = (Time) minValue.getValue();
                }
                if (maxValue != null) {
                    totime = (Time) maxValue.getValue();
                }
                // Same inclusive check as for dates, using the java.sql.Time bounds.
                return (fromtime == null || fromtime.before(t) || fromtime.equals(t)) && (totime == null || totime.after(t) || totime.equals(t));

            default:
                return true;
        }
    }

    /*
     *   Min/max sinirlarini okunabilir metin olarak dondurur.
     */
    String describeRange() {
        // String prompts put each bound on its own line under the prompt.minString and
        // prompt.maxString labels. Other types put both bounds on one line after the min and max
        // labels, separated by two spaces. Either form starts with a line break.
        if (type == STRING) {
            return "\n" + MessageLookup.getMessage("prompt.minString") + ": " + PromptValue.describeValue(minValue) + "\n" + MessageLookup.getMessage("prompt.maxString") + ": " + PromptValue.describeValue(maxValue);
        } else {
            return "\n" + MessageLookup.getMessage("min") + ": " + PromptValue.describeValue(minValue) + "  " + MessageLookup.getMessage("max") + ": " + PromptValue.describeValue(maxValue);
        }
    }

    public String getCascadingParent() {
        return cascadingParent;
    }

    public void setCascadingParent(String cascadingParent) {
        // Setting a parent makes the prompt shown, even when the constructor chose to skip it.
        // Passing null leaves the skip flag unchanged.
        if (cascadingParent != null) {
            skipThisPrompt = false;
        }
        this.cascadingParent = cascadingParent;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    void setEditMask(String editMask) {
        this.editMask = editMask;
    }

    String getEditMask() {
        return editMask;
    }

    void setDefaultValues(Vector defVals) {
        // Stores the given vector itself, so later changes made by the caller through that vector
        // show through here.
        defaultValues = defVals;
    }

    Vector getDefaultValueList() {
        return defaultValues;
    }

    void setDescription(String desc) {
        description = desc;
    }

    void setChangeable(boolean chg) {
        this.changeable = chg;
    }

    boolean isChangeable() {
        return changeable;
    }

    PromptValue parsePromptValue(String value) {
        PromptValue ret;
        // A leading formula: prefix is removed before parsing, so formula:5 is parsed as 5.
        if (value.trim().startsWith(PREFIX_FORMULA)) value = value.trim().substring(PREFIX_FORMULA.length());
        // [] yields an empty list. Any other text starting with [ is parsed element by element.
        if (value.trim().equals("[]")) {
            return new PromptValueList(new Vector(), null, type);
        }
        if (value.trim().startsWith("[")) {
            // this is a special list
            return parseValueList(value);
        }
        try {
            // A parse failure of a single value is logged and turns into null, meaning no value is
            // set.
            ret = createPromptValue(value, null);
        } catch (Exception exc) {
            // catch Java parsing errors.
            ViewerUtils.debug("setting prompt value " + value + " caused a problem:");
            exc.printStackTrace(ViewerUtils.getLogStream());
            ViewerUtils.debug("...defaulting to no set value.");
            ret = null;
        }
        return ret;
    }

    /**
     * Splits the text after the opening bracket at commas and at the closing bracket, except
     * inside single or double quotes or parentheses, and parses each piece with createPromptValue.
     * Example: ['a,b',3] gives the pieces 'a,b' and 3. Text after the last separator is dropped.
     */
    private PromptValueList parseValueList(String value) {
        // this is a special list
        if (value.trim().startsWith("[")) value = value.trim().substring(1);
        Vector v = new Vector();
        final String quoteChars = "[],'\"()";

        boolean inString = false, inSQString = false, inParens = false;
        final StringTokenizer st = new StringTokenizer(value, quoteChars, true);
        StringBuffer token = new StringBuffer();
        while (st.hasMoreTokens()) {
            final String t = st.nextToken();
            // Every token, delimiters included, goes into the buffer, so quotes stay in the piece
            // for createPromptValue to strip.
            token.append(t);

            if (inString || inSQString) {
                if (inString) {
                    if (t.equals("\"")) inString = false; //$NON-NLS-1$
                } else if (t.equals("'")) inSQString = false; //$NON-NLS-1$
            } else if (t.equals("\"")) { //$NON-NLS-1$
                inString = true;
            } else if (t.equals("'")) { //$NON-NLS-1$
                inSQString = true;
            } else if (t.equals("(")) { //$NON-NLS-1$
                inParens = true;
            } else if (inParens) {
                if (t.equals(")")) { //$NON-NLS-1$
                    inParens = false;
                }
            } else if (t.equals("]") || t.equals(",")) { //$NON-NLS-1$ //$NON-NLS-2$
                // Drops the separator just appended before the piece is parsed.
                final String l = token.substring(0, token.length() - 1);
                final PromptValue pv = createPromptValue(l, null);
                v.add(pv);
                token = new StringBuffer();
            }
        }
        return new PromptValueList(v, null, type);
    }
}
