package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.pdfc.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * PDF specific implementation of the configuration properties
 *
 * @param <T> the type of the value for this property
 */
@PublicApi
public class PDFCProperty<T>
{

    /**
     * Registry of every non-reserved property by name; entries are never removed, so a name stays
     * taken for the life of the class loader.
     */
    private static final HashMap<String, PDFCProperty<?>> properties = new HashMap<>();

    /**
     * Names here bypass the duplicate check in the constructor; the last instance created with a
     * reserved name wins and is returned by valueOf.
     */
    private static final HashMap<String, PDFCProperty<?>> reservedNames = new HashMap<>();
    //preload the reserved names, the null entries are replaced when the property is created
    static
    {
        reservedNames.put("MODULES", null);
        reservedNames.put("NORMALIZERS", null);
        reservedNames.put("CONTINUOUS_FILTERS", null);
        reservedNames.put("CONTINUOUS_COMPARE_TYPES", null);
        reservedNames.put("INVISIBLEELEMENTS_HIDE_ROTATION", null);
    }

    /**
     * Sets the kind of pdf output containing differences of the compared pdf files. Accepted values: false, first,
     * second, true
     *
     * @deprecated
     */
    @Deprecated()
    public static final PDFCProperty<String> CREATE_DIFFIMAGES = new PDFCProperty<String>( "CREATE_DIFFIMAGES", "false", "false",
                                                                                        "first", "second", "true" ).markDeprecated();

    /**
     * Sets if there should be a XOR image of the compared pdfs.
     *
     * @deprecated
     */
    @Deprecated()
    public static final PDFCProperty<Boolean> CREATE_XORIMAGES = new PDFCProperty<Boolean>( "CREATE_XORIMAGES", false ).markDeprecated();

    /**
     * Sets if the there should be unchanged data in the differences' pdf files.
     *
     * @deprecated
     */
    @Deprecated
    public static final PDFCProperty<Boolean> CREATE_ORIGIMAGES = new PDFCProperty<Boolean>( "CREATE_ORIGIMAGES", false ).markDeprecated();

    /**
     * Sets the logging level. Accepted values: OFF, ERROR, WARN, INFO, ALL
     *
     * @deprecated
     */
    @Deprecated()
    public static final PDFCProperty<String> LOG_LEVEL = new PDFCProperty<String>( "LOG_LEVEL", "INFO", "OFF", "ERROR", "WARN",
                                                                                 "INFO", "ALL" ).markDeprecated();

    /**
     * Sets a logging file to log all the compare informations to.
     *
     * @deprecated
     */
    @Deprecated()
    public static final PDFCProperty<String> LOG_FILE = new PDFCProperty<String>( "LOG_FILE", "" ).markDeprecated();

    /**
     * The language code to be used to detect the text
     *
     */
    public static final PDFCProperty<String> DOCUMENT_LANGUAGE = new PDFCProperty<String>( "DOCUMENT_LANGUAGE", null, LanguageValues.DEFAULT_INSTANCE )
    {
        // Resolved on every call, so the result follows the calling thread's client locale rather
        // than being fixed at class load.
        public String resolveDefaultLanguage()
        {
            // An explicit default (for example one set through PDFCPropertyUpdater) takes
            // precedence over locale detection.
            String defaultValue = super.getDefaultValue();
            if( defaultValue != null )
            {
                return defaultValue;
            }
            // The two-letter ISO language of the thread locale is mapped to a tesseract name,
            // which is used only if it is also among the available values.
            Locale locale = ClientLocale.getThreadLocale();

            String tessName = LanguageValues.ISO_TO_TESS.get( locale.getLanguage() );
            List<ValidValueProvider.ValidValue> availableValues = getAvailableValues();
            if( tessName != null
                && availableValues != null
                && availableValues.stream().filter( v -> tessName.equals( v.getProfileValue() ) ).findFirst().isPresent() )
            {
                return tessName;
            }
            // Fallback when there is no mapping, no provider or the mapped language is not
            // offered.
            return "eng";
        }

        // Overridden so that every caller of getDefaultValue, including the duplicate check in the
        // constructor, sees the locale-derived value.
        @Override
        public String getDefaultValue()
        {
            return resolveDefaultLanguage();
        }
    };

    /**
     * The rounding factor for rounded edges of boxes. The rounding helps to filter out trivial differences at the
     * first step of the comparison.
     */
    public static final PDFCProperty<Double> TOLERANCE_BOX_ROUND_EDGES = new PDFCProperty<>( "TOLERANCE_BOX_ROUND_EDGES",
                                                                                            3.0, 0.0, 10.0 );

    /**
     * The prepared difference image is used to detect image changes. The ImageDistance defines when two images belongs
     * to differences. Higher value means thinner differences.
     */
    public static final PDFCProperty<Double> TOLERANCE_IMAGE_DISTANCE = new PDFCProperty<>( "TOLERANCE_IMAGE_DISTANCE",
                                                                                            3.0, 0.0, 10.0 );

    /**
     * The ImagePixelValue defines which pixel values are part of an image difference.
     */
    public static final PDFCProperty<Double> TOLERANCE_IMAGE_PIXEL_VALUE = new PDFCProperty<>(
                                                                                                "TOLERANCE_IMAGE_PIXEL_VALUE", 0.05, 0.0,
                                                                                                1.0 );

    /**
     * If the image size changes more than the limit, the result is reported as "CHANGED", otherwise "MOVED". 1 means
     * the different-report is always "MOVED".
     */
    public static final PDFCProperty<Double> TOLERANCE_IMAGE_SIZE = new PDFCProperty<>( "TOLERANCE_IMAGE_SIZE", 0.1, 0.0, 1.0 );

    /**
     * If true differences in image size are reported as "CHANGED" and not as "MOVED".
     */
    public static final PDFCProperty<Boolean> IMAGE_CHANGE_AREA = new PDFCProperty<>( "IMAGE_CHANGE_AREA", false );

    /**
     * If true images are also compared with their meta data like filter, color depth, colorspace
     */
    public static final PDFCProperty<Boolean> IMAGE_META_COMPARISON = new PDFCProperty<>( "IMAGE_META_COMPARISON", false );

    /**
     * The rounding factor for the position of lines. This first sorts the differences out that do not exceed the
     * tolerance. In the following, the rounding leads to an elimination of tiny deviations of two lines that are to be
     * compared with each other.
     */
    public static final PDFCProperty<Double> TOLERANCE_LINE_POSITION = new PDFCProperty<>( "TOLERANCE_LINE_POSITION", 3.0, 0.0,
                                                                                           100.0 );

    /**
     * The rounding factor for the size/length of lines. This first sorts the differences out that do not exceed the
     * tolerance. In the following, the rounding leads to an elimination of tiny deviations of two lines that are to be
     * compared with each other.
     */
    public static final PDFCProperty<Double> TOLERANCE_LINE_SIZE = new PDFCProperty<>( "TOLERANCE_LINE_SIZE", 2.0, 0.0, 100.0 );

    /**
     * Enables the comparison of line style type
     */
    public static final PDFCProperty<Boolean> TOLERANCE_LINE_STYLE = new PDFCProperty<>( "TOLERANCE_LINE_STYLE", false );

    /**
     * The rounding factor for the thickness of lines. This first sorts the differences out that do not exceed the
     * tolerance. In the following, the rounding leads to an elimination of tiny deviations of two lines that are to be
     * compared with each other.
     */
    public static final PDFCProperty<Double> TOLERANCE_LINE_THICKNESS = new PDFCProperty<>( "TOLERANCE_LINE_THICKNESS", 1.0, 0.0,
                                                                                            100.0 );

    /**
     * Tolerance for the offset deviations of two compared pages.
     */
    public static final PDFCProperty<Double> TOLERANCE_PAGE_LEFTCORNER = new PDFCProperty<>( "TOLERANCE_PAGE_LEFTCORNER", 3.0,
                                                                                              0.0, 100.0 );

    /**
     * Tolerance for the aspect ratio deviations of two compared pages.
     */
    public static final PDFCProperty<Double> TOLERANCE_PAGE_RATIO = new PDFCProperty<>( "TOLERANCE_PAGE_RATIO", 0.01, 0.0, 1.0 );

    /**
     * Tolerance for size deviations of two compared pages.
     */
    public static final PDFCProperty<Double> TOLERANCE_PAGE_SIZE = new PDFCProperty<>( "TOLERANCE_PAGE_SIZE", 2.0, 0.0, 100.0 );

    /**
     * The rounding factor for the length of the underline. Underline is an extension of elements. It makes sense that
     * the extension can differ in the length. If the length difference exceeds the UnderlineLength, then the extension
     * difference is marked as deviation.
     */
    public static final PDFCProperty<Double> TOLERANCE_UNDERLINE_LENGTH = new PDFCProperty<>( "TOLERANCE_UNDERLINE_LENGTH",
                                                                                              0.1, 0.0, 10.0 );

    /**
     * The rounding factor for the position of text. This first sorts the differences out that do not exceed the
     * tolerance. In the following, the rounding leads to an elimination of tiny deviations of two lines that are to be
     * compared with each other. -1 means it is automatically determined.
     */
    public static final PDFCProperty<Double> TOLERANCE_TEXT_LOCATION = new PDFCProperty<>( "TOLERANCE_TEXT_LOCATION", -1.0, -1.0,
                                                                                           100.0 );

    /**
     * Sets the TOLERANCE_TEXT_SIZE of two text elements.
     */
    public static final PDFCProperty<Double> TOLERANCE_TEXT_SIZE = new PDFCProperty<>( "TOLERANCE_TEXT_SIZE", 0.05, 0.0, 1.0 );

    /**
     * Define the color tolerance for all color comparison
     */
    public static final PDFCProperty<Double> TOLERANCE_COLOR = new PDFCProperty<>( "TOLERANCE_COLOR", 0.01, 0.0, 1.0 );

    /**
     * Compare the text style type bold, italic and word spacing.
     */
    @Nonnull
    public static final PDFCProperty<TextStyleType> COMPARE_TEXT_STYLES = new PDFCProperty<>( "COMPARE_TEXT_STYLES",
                                                                                               TextStyleType.class,
                                                                                               TextStyleType.values() );

    /**
     * Align the text to a grid to detect table alignments. This value define the alignment tolerance.
     */
    public static final PDFCProperty<Double> TEXT_ALIGN_RATIO = new PDFCProperty<>( "TEXT_ALIGN_RATIO", 0.15, 0.0, 1.0 );

    /**
     * Sets if text compare is Case sensitive.
     */
    public static final PDFCProperty<Boolean> COMPARE_TEXT_CASE_SENSITIVE = new PDFCProperty<>( "COMPARE_TEXT_CASE_SENSITIVE",
                                                                                                true );

    /**
     * Enables the comparison of line style.
     */
    public static final PDFCProperty<Boolean> COMPARE_LINE_STYLES = new PDFCProperty<>( "COMPARE_LINE_STYLES", true );

    /**
     * Remove the negative differences through checking the bitmaps first.
     *
     */
    public static final PDFCProperty<Boolean> USE_PIXEL_MEDIUM_VALUE = new PDFCProperty<>( "USE_PIXEL_MEDIUM_VALUE", true );

    /**
     * The fixed header height.
     */
    public static final PDFCProperty<Integer> FIXED_HEADER_SIZE = new PDFCProperty<>( "FIXED_HEADER_SIZE", -1, -1, Integer.MAX_VALUE);

    /**
     * The fixed footer height.
     */
    public static final PDFCProperty<Integer> FIXED_FOOTER_SIZE = new PDFCProperty<>( "FIXED_FOOTER_SIZE", -1, -1, Integer.MAX_VALUE);

    /**
     * Filters to exclude elements of the PDF for comparison.
     */
    @Nonnull
    public static final PDFCProperty<String> FILTERS = new PDFCProperty<>( "FILTERS", "INVISIBLEELEMENTS,TEXTTRANSFORM,SOLVEFALSEREPLACE", String.class ).markListProperty();

    /**
     * The types of PDF elements to compare.
     */
    @Nonnull
    public static final PDFCProperty<CompareType> COMPARE_TYPES = new PDFCProperty<>( "COMPARE_TYPES", CompareType.class,
                                                                                      CompareType.values() );

    /**
     * Detect continuous pages that matching structure.
     */
    public static final PDFCProperty<Integer> CONTINUOUS_DETECT_PAGES = new PDFCProperty<>( "CONTINUOUS_DETECT_PAGES", 5, 0,
                                                                                            Integer.MAX_VALUE);

    /**
     * Defines a continuous mode to compare the pages in any order or strict in order.
     */
    public static final PDFCProperty<String> CONTINUOUS_COMPARE = new PDFCProperty<>( "CONTINUOUS_COMPARE",
                                                                                      "CONTINUOUS", "CONTINUOUS", "STRICT" );

    /**
     * Always create the PDF files of an comparison.
     *
     * @deprecated
     */
    @Deprecated()
    public static final PDFCProperty<Boolean> EXPORT_PDF_ALWAYS = new PDFCProperty<Boolean>( "EXPORT_PDF_ALWAYS", false ).markDeprecated();

    /**
     * List all annotations in the difference report.
     */
    public static final PDFCProperty<Boolean> COMPARE_ANNOTATIONS_DETAILED = new PDFCProperty<>(
                                                                                                 "COMPARE_ANNOTATIONS_DETAILED", false );

    /**
     * Compare all tags of objects and text.
     */
    public static final PDFCProperty<Boolean> COMPARE_TAGS = new PDFCProperty<>( "COMPARE_TAGS", false );

    /**
     * A list of files to ignore
     */
    public static final PDFCProperty<String> FILTER_PATTERNS = new PDFCProperty<>( "FILTER_PATTERNS", "" );

    /**
     * Defines the numbers of differences to create portion of differences to reduce the size in the report, 0 is
     * automatic mode of the system, big numbers means less portions.
     */
    public static final PDFCProperty<Integer> DIFF_MERGE_FACTOR = new PDFCProperty<>( "DIFF_MERGE_FACTOR", 0, 0, Integer.MAX_VALUE );

    /**
     * Unique key of the property; it is also the value of name() and toString().
     */
    @Nonnull
    private final String propertyName;

    /**
     * Not final because setDefaultValue may replace it during initialization.
     */
    private T defaultValue;

    /**
     * For enum properties this is Enum.class itself, not the concrete enum class.
     */
    @Nonnull
    private Class<?> valueType;

    /**
     * Limits are set only by the Integer and Double constructors; they stay null otherwise.
     */
    private Number lowerLimit;

    private Number upperLimit;

    private ValidValueProvider validValueProvider;

    private boolean listProperty;

    private boolean deprecated;

    /**
     * Generate a system property with primitive type.
     *
     * @param name the name of the property
     * @param defaultValue the default value
     * @param type the type of the property
     * @throws IllegalStateException if a property with the same name is already defined with a different type
     */
    private PDFCProperty( @Nonnull String name, T defaultValue, @Nonnull Class<T> type ) throws IllegalStateException
    {
        // Fields are assigned before registration so that a reserved or duplicate path still
        // leaves a fully typed instance.
        propertyName = name;
        this.defaultValue = defaultValue;
        this.valueType = type;
        // A reserved name always stores the newest instance and skips the registry, so it never
        // appears in values().
        if( reservedNames.containsKey( name ) )
        {
            reservedNames.put( name, this );
            return;
        }
        synchronized (properties)
        {

            //allow a second initialization with the same type and default value
            if (properties.containsKey(name))
            {
                @SuppressWarnings({ "unchecked" })
                PDFCProperty<T> property = (PDFCProperty<T>)properties.get(name);
                // The default is compared by reference, so a second registration only passes if
                // both values are the same object, such as cached Boolean or small Integer boxes,
                // or identical string literals.
                if (property == null || property.getType() != type || property.getDefaultValue() != defaultValue)
                {
                    throw new IllegalStateException( "A property with the same name '" + name + "' already exists." );
                }
                // The new instance is returned to the caller but is not registered; valueOf keeps
                // giving the first one.
                return;
            }
            // Registration happens under the lock, but subclass and field initialization such as
            // limits or the provider runs afterwards.
            properties.put( name, this );
        }
    }

    /**
     * Generate a system property with primitive type and a valid number range.
     *
     * @param name the name of the property
     * @param defaultValue the default value
     */
    @SuppressWarnings("unchecked")
    public PDFCProperty( @Nonnull String name, int defaultValue, int minValue, int maxValue )
    {
        // Limits are inclusive bounds as given by the caller; for example -1 to Integer.MAX_VALUE
        // lets -1 serve as a marker value.
        this( name, (T)Integer.valueOf( defaultValue ), (Class<T>)Integer.class );
        lowerLimit = minValue;
        upperLimit = maxValue;
    }

    /**
     * Generate a system property with primitive double type and a valid number range.
     *
     * @param name the name of the property
     * @param defaultValue the default value
     */
    @SuppressWarnings("unchecked")
    public PDFCProperty( @Nonnull String name, double defaultValue, double minValue, double maxValue )
    {
        this( name, (T)Double.valueOf( defaultValue ), (Class<T>)Double.class );
        lowerLimit = minValue;
        upperLimit = maxValue;
    }

    /**
     * Generate a system property with primitive type.
     *
     * @param name the name of the property
     * @param defaultValue the default value
     */
    @SuppressWarnings("unchecked")
    public PDFCProperty( @Nonnull String name, boolean defaultValue )
    {
        this( name, (T)Boolean.valueOf( defaultValue ), (Class<T>)Boolean.class );
    }

    /**
     * Generate a string based property type.
     *
     * @param name the name of the property
     * @param defaultValue the default value
     * @param validValues list of valid values
     */
    @SuppressWarnings("unchecked")
    public PDFCProperty( @Nonnull String name, String defaultValue, String... validValues )
    {
        this( name, (T)defaultValue, (Class<T>)String.class );
        // The listed strings are the only valid profile values; the default is not checked against
        // them.
        validValueProvider = new ValidValueProvider( validValues );
    }

    /**
     * Generate a string based property type.
     *
     * @param name the name of the property
     * @param defaultValue the default value
     * @param provider ValidValueProvider
     */
    @SuppressWarnings("unchecked")
    public PDFCProperty( @Nonnull String name, String defaultValue, ValidValueProvider provider )
    {
        this( name, (T)defaultValue, (Class<T>)String.class );
        validValueProvider = provider;
    }

    /**
     * Generate a enum based property with single value or list property.
     *
     * @param <D> the enum type
     * @param name the name of the property
     * @param validValues class of the enum type
     * @param defaultValue the default enum value
     */
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public <D extends Enum<?>> PDFCProperty( @Nonnull String name, Class<T> validValues, D... defaultValue )
    {
        // The selected enum constants become a comma-separated string, for example {A, B} gives
        // "A, B"; an empty array gives "".
        this( name, (T)toPropertyValue( defaultValue ), (Class<T>)Enum.class );
        validValueProvider = new ValidValueProvider( validValues.getEnumConstants() );
        // Every enum property is treated as a list of selected constants, even when it holds a
        // single value.
        listProperty = true;
    }

    /**
     * Returns the name of the constant this enum property. This method may be overridden, though it typically isn't
     * necessary or desirable.
     *
     * @return the name of this enum property
     */
    @Nonnull
    public String name()
    {
        return propertyName;
    }

    @Override
    public String toString()
    {
        return name();
    }

    /**
     * Lookup is not synchronized; it falls back to reserved names and returns null for an unknown
     * name or a reserved one not yet created.
     */
    public static PDFCProperty<?> valueOf( String name )
    {
        PDFCProperty<?> pr = properties.get( name );
        if (pr==null)
        {
            pr = reservedNames.get( name );
        }
        return pr;
    }

    /**
     * Live view of the registry, so callers must not modify it; reserved properties are not
     * included.
     */
    public static Collection<PDFCProperty<?>> values()
    {
        return properties.values();
    }

    /**
     * Get the default value as primitive. If the property is marked as {@link PDFCProperty#markListProperty()} the
     * values are joined by a comma.
     *
     * @return The typed default value
     */
    public T getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * Update the default value. WARNING: only call a this method in the initialization.
     * @param defaultValue new default value
     */
    void setDefaultValue( T defaultValue )
    {
        this.defaultValue = defaultValue;
    }

    /**
     * Mark that the property is deprecated.
     *
     * @return same property for chaining
     */
    private PDFCProperty<T> markDeprecated()
    {
        this.deprecated = true;
        return this;
    }

    /**
     * Mark that value is a list that is joined by a comma.
     *
     * @return same property for chaining
     */
    private PDFCProperty<T> markListProperty()
    {
        this.listProperty = true;
        return this;
    }

    /**
     * True if the property is deprecated.
     *
     * @return deprecated
     */
    public boolean isDeprecated()
    {
        return deprecated;
    }

    /**
     * Get the type of this attribute
     *
     * @return Integer, Double, String, Boolean or Enum
     */
    public Class<?> getType()
    {
        return valueType;
    }

    /**
     * True if the value is list that is joined by a comma
     *
     * @return if the value is list
     */
    public boolean isListProperty()
    {
        return listProperty;
    }

    /**
     * The min and max value for an number attribute
     *
     * @return Pair of min and max value.
     */
    public Pair<Number> getLimits()
    {
        // Only numeric properties report limits; for any other type the result is null, not a pair
        // of nulls.
        if( valueType != Integer.class && valueType != Double.class )
        {
            return null;
        }
        return new Pair<>( lowerLimit, upperLimit );
    }

    /**
     * Get all valid values in an array.
     *
     * @return all valid profile values
     */
    public Object[] getValidValues()
    {
        // Null means the property has no restriction on its values, as opposed to an empty array.
        if( validValueProvider == null )
        {
            return null;
        }
        List<ValidValueProvider.ValidValue> values = validValueProvider.getValidValues();
        Object[] objects = new Object[values.size()];
        for( int i = 0; i < values.size(); i++ )
        {
            objects[i] = values.get( i ).getProfileValue();
        }
        return objects;
    }

    /**
     * @return All available options of the property
     */
    public List<ValidValueProvider.ValidValue> getAvailableValues()
    {
        if( validValueProvider == null ) {
            return null;
        }
        // A read-only view, so callers cannot change the provider's list through it.
        return Collections.unmodifiableList( validValueProvider.getValidValues() );
    }

    /**
     * Convert an array of values to a profile value for this property.
     *
     * @param choice to store for this property
     * @return list of primitive value or empty String
     */
    public static String toPropertyValue( Object[] choice )
    {
        if( choice == null || choice.length == 0 )
        {
            return "";
        }
        // Arrays.toString yields "[A, B]" and the brackets are stripped, giving "A, B" with a
        // space after each comma.
        return Arrays.toString( choice ).replaceAll( "\\[|\\]", "" );
    }

    /**
     * Returns the values for the enum of this config. The value of the config must be selected.
     *
     * @param config the profile
     * @param property to get the values
     * @return array of all selected value or null if the property is not an enum
     */
    public static Object[] getSelectedValues( IProfile config, PDFCProperty<?> property )
    {
        // Only enum-typed properties have selected values; null for all other types, and an empty
        // array when nothing is stored.
        if( property.valueType == Enum.class )
        {
            String str = config.getString( property );
            if( str == null || str.length() == 0 )
            {
                return new Object[0];
            }
            List<Object> values = new ArrayList<>();
            // Splitting is left to PDFCPropertiesHelper, which must accept the "A, B" form that
            // toPropertyValue writes.
            for( String val : PDFCPropertiesHelper.getListValues( property, str ) )
            {
                values.add( val );
            }
            return values.toArray();
        }
        return null;
    }

    /**
     * Accepts a resource based validator. That must be used for language.
     *
     * @param validValueProvider to use
     */
    void setValidValueProvider( ValidValueProvider validValueProvider )
    {
        // Replaces any provider set by a constructor, for example to swap in a resource-based
        // language list.
        this.validValueProvider = validValueProvider;
    }

}
