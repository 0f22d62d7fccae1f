package com.inet.pdfc.plugin.configurations;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.TextStyleType;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.resultfilter.IResultFilterFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Represents a predefined server profile. This profile simply presents a predefined set of properties (see constructor).
 * 
 */
@InternalApi
public class PreInstalledProfile extends ProfilePersistence {

    /*
     * The names of all text styles, comma separated.
     */
    private static final String textStyleNames = Arrays.asList(TextStyleType.values()).stream().map(t -> t.name())
                                                       .collect(Collectors.joining(","));

    private String name;

    private String descriptionKey;

    /**
     * Transient, so after deserialisation these caches are null and getLocaleText would fail until
     * they are rebuilt.
     */
    private transient Map<Locale, String> nameCache = new HashMap<>();

    private transient Map<Locale, String> descCache = new HashMap<>();

    /**
     * 
     * @param uid profile id
     * @param i18nTypeKey i18n translation key for name and description.
     */
    public PreInstalledProfile( GUID uid, String i18nTypeKey )
    {
        // The stored DefaultProfile starts empty; the static factory methods fill it after
        // construction through setPDFCProperty, setTypes and setFilters.
        super( uid, null, new DefaultProfile() );
        name = "configuration." + i18nTypeKey + ".name";
        descriptionKey = "configuration." + i18nTypeKey + ".description";
        // Lastmodified is the construction time, so every call to a factory method yields a
        // profile with a new timestamp.
        this.setMetaProperty( "lastmodified", String.valueOf( System.currentTimeMillis() ) );
        this.setMetaProperty( "default", Boolean.TRUE.toString() );

        // English name and description are written into the stored profile here; getProfile
        // replaces them on its copy with the caller's locale.
        String englishName = this.getName( Locale.ENGLISH );
        getDefaultProfile().putValue( "PROFIL_NAME", englishName );
        getDefaultProfile().putValue( "PROFIL_DESCRIPTION", this.getDescription( Locale.ENGLISH, false ) );
    }

    /**
     * Set the property.
     * 
     * @param key PDFCProperty
     * @param value new value
     */
    protected void setPDFCProperty( PDFCProperty<?> key, String value )
    {
        getDefaultProfile().putValue( key, value );
    }

    /**
     * Returns the stored instance, not the per-request copy from the overridden getProfile, so the
     * setters write into the persisted values.
     */
    private DefaultProfile getDefaultProfile()
    {
        return super.getProfile();
    }

    /**
     * Set the property.
     * 
     * @param key String key of a custom property.
     * @param value new value
     */
    protected void setPDFCProperty( String key, String value )
    {
        getDefaultProfile().putValue( key, value );
    }

    /**
     * Configurations which compare only the text without styles.
     * 
     * @return Configurations which compare only the text without styles.
     */
    public static ProfilePersistence getTextOnlyProfile()
    {
        PreInstalledProfile configurations = new PreInstalledProfile( GUID.valueOf( "textonly" ), "textonly" );
        configurations.setPDFCProperty( PDFCProperty.CONTINUOUS_COMPARE, "CONTINUOUS" );
        setTypes( configurations, CompareType.TEXT );
        setFilters( configurations, DefaultFilterNames.INVISIBLEELEMENTS, DefaultFilterNames.HEADERFOOTER,
                    DefaultFilterNames.TEXTTRANSFORM, "SOLVEFALSEREPLACE" );
        // An empty style list compares text without any styles, while the styled profiles pass
        // every TextStyleType name.
        configurations.setPDFCProperty( PDFCProperty.COMPARE_TEXT_STYLES, "" );
        // A header and footer size of -1 is set the same way in every preinstalled profile.
        configurations.setPDFCProperty( PDFCProperty.FIXED_HEADER_SIZE, "-1" );
        configurations.setPDFCProperty( PDFCProperty.FIXED_FOOTER_SIZE, "-1" );
        configurations.setPDFCProperty( "TRANSFORM_OPERATIONS", "REPLACE_IDENTICAL" );

        return configurations;
    }

    /**
     * Configurations which compare the text with all styles.
     * 
     * @return Configurations which compare the text with all styles.
     */
    public static ProfilePersistence getTextAndStylesProfile()
    {
        PreInstalledProfile configurations = new PreInstalledProfile( GUID.valueOf( "textandstyles" ), "textandstyles" );
        configurations.setPDFCProperty( PDFCProperty.CONTINUOUS_COMPARE, "CONTINUOUS" );
        setTypes( configurations, CompareType.TEXT );
        setFilters( configurations, DefaultFilterNames.INVISIBLEELEMENTS, DefaultFilterNames.HEADERFOOTER,
                    DefaultFilterNames.TEXTTRANSFORM, "SOLVEFALSEREPLACE" );
        configurations.setPDFCProperty( PDFCProperty.COMPARE_TEXT_STYLES, textStyleNames );
        configurations.setPDFCProperty( PDFCProperty.FIXED_HEADER_SIZE, "-1" );
        configurations.setPDFCProperty( PDFCProperty.FIXED_FOOTER_SIZE, "-1" );
        configurations.setPDFCProperty( "TRANSFORM_OPERATIONS", "REPLACE_IDENTICAL" );

        return configurations;
    }

    /**
     * Configurations which compare the text with all styles in multicolumn layouts.
     * 
     * @return Configurations which compare the text with all styles in multicolumn layouts.
     */
    public static ProfilePersistence getTextAndStylesMultiColumnProfile()
    {
        PreInstalledProfile configurations = new PreInstalledProfile( GUID.valueOf( "textandstylesmulti" ),
                                                                      "textandstylesmulti" );
        configurations.setPDFCProperty( PDFCProperty.CONTINUOUS_COMPARE, "CONTINUOUS" );
        setTypes( configurations, CompareType.TEXT );
        setFilters( configurations, DefaultFilterNames.INVISIBLEELEMENTS, DefaultFilterNames.HEADERFOOTER,
                    DefaultFilterNames.MULTICOLUMN, DefaultFilterNames.TEXTTRANSFORM, "SOLVEFALSEREPLACE" );
        configurations.setPDFCProperty( PDFCProperty.COMPARE_TEXT_STYLES, textStyleNames );
        configurations.setPDFCProperty( PDFCProperty.FIXED_HEADER_SIZE, "-1" );
        configurations.setPDFCProperty( PDFCProperty.FIXED_FOOTER_SIZE, "-1" );
        configurations.setPDFCProperty( "TRANSFORM_OPERATIONS", "REPLACE_IDENTICAL" );

        return configurations;
    }

    /**
     * Configurations for OCR mode, which removes all text confusion related differences on compare.
     * 
     * @return Configurations for OCR mode, which removes all text confusion related differences on compare.
     */
    public static ProfilePersistence getTextOCR()
    {
        // The GUID "textocr" and the i18n key "textOCR" differ in case, so translations are looked
        // up under configuration.textOCR.name.
        PreInstalledProfile configurations = new PreInstalledProfile( GUID.valueOf( "textocr" ), "textOCR" );
        configurations.setPDFCProperty( PDFCProperty.CONTINUOUS_COMPARE, "CONTINUOUS" );
        setTypes( configurations, CompareType.TEXT );
        setFilters( configurations, DefaultFilterNames.INVISIBLEELEMENTS, DefaultFilterNames.HEADERFOOTER,
                    DefaultFilterNames.TEXTTRANSFORM, "SOLVEFALSEREPLACE" );
        configurations.setPDFCProperty( PDFCProperty.COMPARE_TEXT_STYLES, "" );
        configurations.setPDFCProperty( PDFCProperty.FIXED_HEADER_SIZE, "-1" );
        configurations.setPDFCProperty( PDFCProperty.FIXED_FOOTER_SIZE, "-1" );
        // This profile additionally replaces confusable characters, which is what sets it apart
        // from the text-only profile.
        configurations.setPDFCProperty( "TRANSFORM_OPERATIONS", "REPLACE_IDENTICAL, REPLACE_CONFUSABLES" );

        return configurations;
    }

    /**
     * Configurations which compares text, lines, images and annotations continuously.
     * 
     * @return Configurations which compares text, lines, images and annotations continuously.
     */
    public static ProfilePersistence getContinuousProfile()
    {
        PreInstalledProfile configurations = new PreInstalledProfile( GUID.valueOf( "continuous" ), "continuous" );
        configurations.setPDFCProperty( PDFCProperty.CONTINUOUS_COMPARE, "CONTINUOUS" );
        setTypes(
                 configurations,
                 CompareType.TEXT,
                 CompareType.LINE,
                 CompareType.IMAGE,
                 CompareType.ANNOTATION );
        setFilters( configurations, DefaultFilterNames.INVISIBLEELEMENTS, DefaultFilterNames.HEADERFOOTER,
                    DefaultFilterNames.TEXTTRANSFORM, "SOLVEFALSEREPLACE" );
        configurations.setPDFCProperty( PDFCProperty.FIXED_HEADER_SIZE, "-1" );
        configurations.setPDFCProperty( PDFCProperty.FIXED_FOOTER_SIZE, "-1" );
        configurations.setPDFCProperty( "TRANSFORM_OPERATIONS", "REPLACE_IDENTICAL" );

        return configurations;
    }

    /**
     * Configurations which compares text, lines, images and annotations per page.
     * 
     * @return Configurations which compares text, lines, images and annotations per page.
     */
    public static ProfilePersistence getPagedProfile()
    {
        PreInstalledProfile configurations = new PreInstalledProfile( GUID.valueOf( "paged" ), "paged" );
        // STRICT makes the comparison per page, unlike the CONTINUOUS profiles.
        configurations.setPDFCProperty( PDFCProperty.CONTINUOUS_COMPARE, "STRICT" );
        setTypes(
                 configurations,
                 CompareType.TEXT,
                 CompareType.LINE,
                 CompareType.IMAGE,
                 CompareType.ANNOTATION );
        setFilters( configurations, DefaultFilterNames.INVISIBLEELEMENTS, DefaultFilterNames.HEADERFOOTER,
                    DefaultFilterNames.TEXTTRANSFORM, "SOLVEFALSEREPLACE" );
        configurations.setPDFCProperty( PDFCProperty.FIXED_HEADER_SIZE, "-1" );
        configurations.setPDFCProperty( PDFCProperty.FIXED_FOOTER_SIZE, "-1" );
        // The paged profile sets the text location tolerance to -1, while the location profile
        // uses 0.01 for it and for each other tolerance.
        configurations.setPDFCProperty( PDFCProperty.TOLERANCE_TEXT_LOCATION, "-1" );
        configurations.setPDFCProperty( "TRANSFORM_OPERATIONS", "REPLACE_IDENTICAL" );

        return configurations;
    }

    /**
     * Configurations which compares all tags per page with the 1% tolerance to location.
     * 
     * @return Configurations which compares all tags per page with the 1% tolerance to location.
     */
    public static ProfilePersistence getPagedWithTextLocationProfile()
    {
        PreInstalledProfile configurations = new PreInstalledProfile( GUID.valueOf( "pagedlocation" ), "pagedlocation" );
        configurations.setPDFCProperty( PDFCProperty.CONTINUOUS_COMPARE, "STRICT" );
        setTypes(
                 configurations,
                 CompareType.TEXT,
                 CompareType.LINE,
                 CompareType.IMAGE,
                 CompareType.ANNOTATION );
        setFilters( configurations, DefaultFilterNames.INVISIBLEELEMENTS, DefaultFilterNames.HEADERFOOTER,
                    DefaultFilterNames.TEXTTRANSFORM, "SOLVEFALSEREPLACE" );
        configurations.setPDFCProperty( PDFCProperty.FIXED_HEADER_SIZE, "-1" );
        configurations.setPDFCProperty( PDFCProperty.FIXED_FOOTER_SIZE, "-1" );
        configurations.setPDFCProperty( PDFCProperty.TOLERANCE_TEXT_LOCATION, "0.01" );
        configurations.setPDFCProperty( PDFCProperty.TOLERANCE_BOX_ROUND_EDGES, "0.01" );
        configurations.setPDFCProperty( PDFCProperty.TOLERANCE_IMAGE_DISTANCE, "0.01" );
        configurations.setPDFCProperty( PDFCProperty.TOLERANCE_IMAGE_SIZE, "0.01" );
        configurations.setPDFCProperty( PDFCProperty.TOLERANCE_LINE_POSITION, "0.01" );
        configurations.setPDFCProperty( PDFCProperty.TOLERANCE_LINE_SIZE, "0.01" );
        configurations.setPDFCProperty( PDFCProperty.TOLERANCE_LINE_THICKNESS, "0.01" );
        configurations.setPDFCProperty( PDFCProperty.TOLERANCE_UNDERLINE_LENGTH, "0.01" );
        configurations.setPDFCProperty( PDFCProperty.TOLERANCE_PAGE_SIZE, "0.01" );
        configurations.setPDFCProperty( "TRANSFORM_OPERATIONS", "REPLACE_IDENTICAL" );

        return configurations;
    }

    /**
     * Create a list of all default configurations.
     * 
     * @return a list of all default configurations
     */
    public static List<ProfilePersistence> getAllPreInstalledProfiles()
    {
        // The multicolumn and OCR profiles are not in this list; they are only reachable through
        // their own factory methods.
        List<ProfilePersistence> configurations = new ArrayList<>();
        configurations.add( getTextOnlyProfile() );
        configurations.add( getTextAndStylesProfile() );
        configurations.add( getContinuousProfile() );
        configurations.add( getPagedProfile() );
        configurations.add( getPagedWithTextLocationProfile() );
        return configurations;
    }

    @Override
    public String getName( Locale locale )
    {
        return getLocaleText( locale, nameCache, name );
    }

    @Override
    public String getDescription( Locale locale, boolean useAutoDescription )
    {
        return getLocaleText( locale, descCache, descriptionKey );
    }

    /**
     * Creates a locale localised string and cache it for the given locale.
     * 
     * @param locale the locale of the string, may be null for English
     * @param cache the cache to all already generated strings
     * @param textId the identifier of the string
     * @return the localised string
     */
    protected String getLocaleText( Locale locale, Map<Locale, String> cache, String textId )
    {
        String localeString = cache.get( locale );
        if( localeString != null )
        {
            return localeString;
        }

        // A null locale is cached under the null key and resolved in English, so callers may pass
        // a thread locale that is not set.
        if( locale == null )
        {
            localeString = new I18nMessages( getClass().getPackage().getName() + ".ConfigMessages", this ).getMsg( Locale.ENGLISH, textId );
        }
        else
        {
            localeString = new I18nMessages( getClass().getPackage().getName() + ".ConfigMessages", this ).getMsg( locale, textId );
            // A result starting or ending with "$" is taken as a missing translation, and the
            // English text is used instead.
            if( localeString.startsWith( "$" ) || localeString.endsWith( "$" ) )
            {
                localeString = new I18nMessages( getClass().getPackage().getName() + ".ConfigMessages", this ).getMsg( Locale.ENGLISH,
                                                                                                                       textId );
            }
        }

        // The cache is a plain HashMap with no locking; concurrent first lookups may both build
        // the text, and the last put wins.
        cache.put( locale, localeString );
        return localeString;
    }

    /**
     * Get the profile.
     * 
     * @return the profile.
     */
    @Nonnull
    @Override
    public DefaultProfile getProfile()
    {
        // A copy is returned so the localised name, description and filter cleanup below never
        // change the stored profile; each call rebuilds them for the calling thread's locale.
        DefaultProfile defaultProfile = new DefaultProfile( super.getProfile() );
        defaultProfile.putValue( "PROFIL_NAME", getName( ClientLocale.getThreadLocale() ) );
        defaultProfile.putValue( "PROFIL_DESCRIPTION", getDescription( ClientLocale.getThreadLocale(), false ) );
        // Do some filter cleanup on request (needed for filters unknown on this server)
        String filters = defaultProfile.getString( PDFCProperty.FILTERS );
        Set<String> filterNames = getFilterExtensionNames();
        String filteredFilters = Arrays.asList( filters.split( "," ) ).stream()
                                       .filter( filter -> filterNames.contains( filter.trim() ) ).collect( Collectors.joining( "," ) );
        defaultProfile.putValue( PDFCProperty.FILTERS, filteredFilters );
        return defaultProfile;
    }

    /**
     * Set the compare types as comma separated String.
     * 
     * @param configuration to set the {@link PDFCProperty#COMPARE_TYPES}
     * @param types the compare types, see {@link CompareType}
     */
    protected static void setTypes( PreInstalledProfile configuration, CompareType... types )
    {
        // Builds a comma list without a trailing comma, e.g. TEXT,LINE,IMAGE,ANNOTATION; no types
        // gives an empty string.
        StringBuilder sb = new StringBuilder();
        for( CompareType compareType : types )
        {
            if( sb.length() > 0 )
            {
                sb.append( ',' );
            }
            sb.append( compareType.name() );
        }
        configuration.getDefaultProfile().putValue( PDFCProperty.COMPARE_TYPES, sb.toString() );
    }

    /**
     * Get a set of all filters that are installed on this server
     * 
     * @return set of extension names of the installed filters
     */
    private static Set<String> getFilterExtensionNames()
    {
        // Queried on every getProfile call, so filters added or removed on the server take effect
        // without recreating the profile.
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        HashSet<String> filterNames = new HashSet<>();
        serverPluginManager.get( ISortFilterFactory.class ).forEach( sf -> filterNames.add( sf.getExtensionName() ) );
        serverPluginManager.get( IResultFilterFactory.class ).forEach( sf -> filterNames.add( sf.getExtensionName() ) );
        return filterNames;
    }

    /**
     * Set the filters as comma separated String.
     * 
     * @param configuration to set the {@link PDFCProperty#FILTERS}
     * @param names the filter names
     */
    protected static void setFilters( PreInstalledProfile configuration, String... names )
    {
        // Names are joined as given, with no check that a filter exists; unknown ones are only
        // removed later in getProfile.
        StringBuilder sb = new StringBuilder();
        for( String name : names )
        {
            if( sb.length() > 0 )
            {
                sb.append( ',' );
            }
            sb.append( name );
        }
        configuration.getDefaultProfile().putValue( PDFCProperty.FILTERS, sb.toString() );
    }
}
