/*
 * Checks, cleans up and migrates comparison profiles whose settings live in a Properties object.
 * verifyConfig only reports problems. It returns an ordered map from key to localized message for
 * unknown keys, deprecated keys, values outside a property's allowed set, and filters that
 * FilterFactory does not offer. cleanUp applies the same rules but edits the profile instead: it
 * removes bad keys and values and drops illegal list entries. migrateConfiguration3to4 rewrites
 * legacy boolean, module and normalizer settings into current list values, using two private
 * helpers, and deletes the legacy keys last. SourceProfile runs the migration before verifyConfig,
 * so converted keys are not reported as unknown.
 */
package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.util.EnumParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Validation of profile keys and values
 */
@InternalApi
public class ProfileValidator
{
    /**
     * Comma-joined names of every TextStyleType constant in declaration order, e.g.
     * "SIZE,COLOR,FONT,...". Migration uses it to turn a legacy COMPARE_TEXT_STYLES of true into a
     * list of all styles.
     */
    private static final String textStyleNames =
    Arrays.asList( TextStyleType.values() ).stream().map( Enum::name ).collect( Collectors.joining( "," ) );

    /**
     * Verify properties that they contain only keys from {@link PDFCProperty} and have valid values.
     * 
     * @param profile that should be verified
     * @param isDefaultProfile if true, the configured filters are not checked against the available filters
     * @return a map with property keys and an error message if a problem is detected with this property
     */
    public Map<String, String> verifyConfig( DefaultProfile profile, boolean isDefaultProfile )
    {
        // Insertion order is kept, so messages come out in sorted key order with the filter
        // message last. A later put under the same key replaces an earlier message, e.g. a
        // deprecated message followed by an invalid-value message for the same name.
        Map<String, String> problems = new LinkedHashMap<>();
        final Properties properties = profile.getProperties();
        List<Object> keys = new ArrayList<>( properties.keySet() );
        // Properties keys are Objects, so they are sorted by their string form to give a stable
        // alphabetical report order.
        Collections.sort( keys, ( o1, o2 ) -> o1.toString().compareTo( o2.toString() ) );
        for( final Object key : keys )
        {
            String keyString = key.toString();
            // The profile name and description are free text, not PDFCProperty keys, so they are
            // exempt from every check.
            if( "PROFIL_NAME".equals( key ) || "PROFIL_DESCRIPTION".equals( key ) )
            {
                continue;
            }
            PDFCProperty<?> property = PDFCProperty.valueOf( keyString );
            // A null lookup result marks a key that no PDFCProperty defines.
            if( property == null )
            {
                problems.put( keyString, Msg.getMsg( "Config.validation.unknownKey", keyString ) );
            }
            else
            {
                // A deprecated key is only reported here; its value is still checked below.
                if( property.isDeprecated() )
                {
                    problems.put( keyString, Msg.getMsg( "Config.validation.deprecatedKey", keyString ) );
                }

                String value = profile.getString( property );
                // Properties without a valid-value list, or keys without a string value, have
                // nothing to compare against.
                if( property.getValidValues() == null || value == null )
                {
                    continue;
                }

                // Values are matched against the profile representation of each allowed value. An
                // empty set means the property accepts anything.
                Set<String> profileValues =
                    property.getAvailableValues().stream().map( e -> e.getProfileValue() ).collect( Collectors.toSet() );
                // Each entry of a list property is checked on its own. Blank entries are skipped,
                // and entries are trimmed before lookup.
                if( property.isListProperty() && !profileValues.isEmpty() )
                {
                    List<String> illegalValues = new ArrayList<>();
                    for( String curValue : EnumParser.splitEnumValues( value ) )
                    {
                        if( !curValue.isBlank() )
                        {
                            String currentValueString = curValue.trim();
                            if( !profileValues.contains( currentValueString ) )
                            {
                                illegalValues.add( currentValueString );
                            }
                        }
                    }
                    if( !illegalValues.isEmpty() )
                    {
                        // The message key switches to the plural form for more than one bad entry.
                        // Example: "A, X, Y" with allowed {A, B} collects [X, Y] and uses
                        // "Config.validation.invalidValues" with "X, Y".
                        problems.put( property.name(),
                                      Msg.getMsg( "Config.validation.invalidValue" + (illegalValues.size() > 1 ? "s" : ""),
                                                  property.name(), illegalValues.stream().collect( Collectors.joining( ", " ) ) ) );
                    }
                    // Skipping ahead keeps list properties out of the single-value check below.
                    continue;
                }

                // Only String-typed single values are checked, using the trimmed value. The
                // message shows the value untrimmed.
                if( property.getType() == String.class && !profileValues.isEmpty() && !profileValues.contains( value.trim() ) )
                {
                    problems.put( property.name(), Msg.getMsg( "Config.validation.invalidValue", property.name(), value ) );
                }
            }
        }
        // A default profile skips the filter check.
        if( !isDefaultProfile )
        {
            Set<String> availableKeys = new HashSet<>();
            availableKeys.addAll( FilterFactory.getAvailableInputFilterKeys() );
            availableKeys.addAll( FilterFactory.getAvailableResultFilterKeys() );
            // "fixedorder" is not in either factory key list but must still count as available.
            availableKeys.add( "fixedorder" ); // add internal filter
            // Every configured filter name missing from the combined set is collected, and all of
            // them are reported in one message under FILTERS.
            List<String> notAvailableFilters = FilterFactory.getConfiguredFilterNames( profile ).stream().filter( l -> !availableKeys.contains( l ) ).collect( Collectors.toList() );
            if( !notAvailableFilters.isEmpty() )
            {
                problems.put( PDFCProperty.FILTERS.name(), Msg.getMsg( "Config.validation.filtersMissing", notAvailableFilters.stream().collect( Collectors.joining( ", " ) ) ) );
            }
        }
        return problems;
    }

    /**
     * Remove illegal entries of profile re normalize them if needed.<br>
     * Only keys from {@link PDFCProperty} are allowed with valid values. Additionally texts inside value list are trimmed. 
     * 
     * @param profile the profile to clean up
     */
    public void cleanUp( DefaultProfile profile )
    {
        final Properties properties = profile.getProperties();
        // The keys are copied because entries are removed from the Properties while looping.
        List<Object> keySet = new ArrayList<Object>( properties.keySet() );
        for( final Object key : keySet )
        {
            String keyString = key.toString();
            if( "PROFIL_NAME".equals( key ) || "PROFIL_DESCRIPTION".equals( key ) )
            {
                continue;
            }
            PDFCProperty property = PDFCProperty.valueOf( keyString );
            // Unlike verifyConfig, unknown and deprecated keys are deleted here, not just
            // reported.
            if( property == null || property.isDeprecated() )
            {
                properties.remove( key );
                continue;
            }

            String value = profile.getString( property );
            List<ValidValueProvider.ValidValue> availableValues = property.getAvailableValues();
            // Only properties that declare allowed values and have a string value are filtered.
            if( availableValues != null && !availableValues.isEmpty() && value != null )
            {
                Set<String> profileValues =
                    availableValues.stream().map( e -> e.getProfileValue() ).collect( Collectors.toSet() );
                if( property.isListProperty() )
                {
                    List<String> allowedValues = new ArrayList<>();
                    // The entry count before filtering is kept so the value is rewritten only if
                    // something was dropped.
                    String[] entries = EnumParser.splitEnumValues( value );
                    for( String curValue : entries )
                    {
                        if( !curValue.isBlank() )
                        {
                            String currentValueString = curValue.trim();
                            if( profileValues.contains( currentValueString ) )
                            {
                                allowedValues.add( currentValueString );
                            }
                        }
                    }
                    // A blank entry counts as a raw entry but is never kept, so it also triggers a
                    // rewrite. Example: "A, X" with allowed {A} has 2 entries and keeps 1, so the
                    // value becomes "A". If every entry is illegal, the value becomes an empty
                    // string rather than being removed.
                    if( allowedValues.size() != entries.length )
                    {
                        properties.setProperty( keyString, allowedValues.stream().collect( Collectors.joining( ", " ) ) );
                    }
                    continue;
                }

                // A String value outside the allowed set is removed from the profile entirely.
                if( property.getType() == String.class && !profileValues.contains( value.trim() ) )
                {
                    properties.remove( key );
                }
            }
        }

        Set<String> availableKeys = new HashSet<>();
        availableKeys.addAll( FilterFactory.getAvailableInputFilterKeys() );
        availableKeys.addAll( FilterFactory.getAvailableResultFilterKeys() );
        availableKeys.add( "fixedorder" ); // add internal filter
        // Same available-filter set as in verifyConfig. Unavailable names are dropped and the rest
        // are rejoined with ", "; the value is written only when the count changed.
        List<String> configuredFilters = FilterFactory.getConfiguredFilterNames( profile );
        List<String> remainingFilters = configuredFilters.stream().filter( l -> availableKeys.contains( l ) ).collect( Collectors.toList() );
        if( configuredFilters.size() != remainingFilters.size() )
        {
            profile.putValue( PDFCProperty.FILTERS, remainingFilters.stream().collect( Collectors.joining( ", " ) ) );
        }
    }

    /**
     * Migrates profile from version 3.x to 4.x changes.
     * 
     * @param profile the profile to migrate
     */
    public void migrateConfiguration3to4( IProfile profile )
    {
        // Convert the boolean value of COMPARE_TEXT_STYLES into a list of text styles
        String haveTextStyles = profile.getString( PDFCProperty.COMPARE_TEXT_STYLES.name() );
        // Only the literals true and false, in any case, are converted. A value that is already a
        // style list is left untouched. false becomes an empty list.
        if( "true".equalsIgnoreCase( haveTextStyles ) )
        {
            // enable everything 
            profile.putValue( PDFCProperty.COMPARE_TEXT_STYLES.name(), textStyleNames );
        }
        else if( "false".equalsIgnoreCase( haveTextStyles ) )
        {
            profile.putValue( PDFCProperty.COMPARE_TEXT_STYLES.name(), "" );
        }

        // Convert the boolean value of CONTINUOUS_COMPARE into a compare mode
        String continuousCompare = profile.getString( PDFCProperty.CONTINUOUS_COMPARE.name() );
        // A legacy true becomes CONTINUOUS, and the separate continuous compare types and filters,
        // if present, replace the main ones.
        if( "true".equalsIgnoreCase( continuousCompare ) )
        {
            // take filter and compare-types from continuous_compare-settings
            profile.putValue( PDFCProperty.CONTINUOUS_COMPARE.name(), "CONTINUOUS" );
            if( profile.getObject( "CONTINUOUS_COMPARE_TYPES" ) != null )
            {
                String compareTypes = profile.getString( "CONTINUOUS_COMPARE_TYPES" );
                profile.putValue( PDFCProperty.COMPARE_TYPES.name(), compareTypes );
            }
            if( profile.getObject( "CONTINUOUS_FILTERS" ) != null )
            {
                String continuousFilters = profile.getString( "CONTINUOUS_FILTERS" );
                profile.putValue( PDFCProperty.FILTERS.name(), continuousFilters );
            }
        }
        else if( "false".equalsIgnoreCase( continuousCompare ) )
        {
            // A legacy false becomes STRICT. Both helpers read COMPARE_TYPES and FILTERS before
            // these lines overwrite them.
            profile.putValue( PDFCProperty.CONTINUOUS_COMPARE.name(), "STRICT" );
            // take compare-types from modules and filters from normalizers
            String compareTypes = compareTypesFromModules( profile );
            profile.putValue( PDFCProperty.COMPARE_TYPES.name(), compareTypes );
            String filters = filtersFromNormalizers( profile );
            profile.putValue( PDFCProperty.FILTERS.name(), filters );
        }

        //Removed setting INVISIBLEELEMENTS_HIDE_ROTATION that set the filter HIDEROTATEDTEXT
        String hideRotation = profile.getString( "INVISIBLEELEMENTS_HIDE_ROTATION" );
        // The removed rotation flag maps onto adding HIDEROTATEDTEXT to the filter list.
        if( hideRotation != null && "true".equalsIgnoreCase( hideRotation ) )
        {
            EnumParser.modifyListProperty( PDFCProperty.FILTERS, "HIDEROTATEDTEXT", true, profile );
        }

        // UnicodeNormalize replaced with filter-option TRANSFORM_OPERATIONS  REPLACE_CONFUSABLES
        if( EnumParser.isInList( "UNICODENORMALIZE", profile.getString( PDFCProperty.FILTERS.name() ) ) )
        {
            // UNICODENORMALIZE is swapped for TEXTTRANSFORM, with the REPLACE_CONFUSABLES
            // transform operation enabled instead.
            EnumParser.modifyListProperty( PDFCProperty.FILTERS, "UNICODENORMALIZE", false, profile );
            EnumParser.modifyListProperty( PDFCProperty.FILTERS, "TEXTTRANSFORM", true, profile );
            EnumParser.modifyListProperty( "TRANSFORM_OPERATIONS", "REPLACE_CONFUSABLES", true, profile );
        }
        else if( EnumParser.isInList( "UNICODENORMALIZE", profile.getString( "CONTINUOUS_FILTERS" ) ) )
        {
            // The filter was found only in the legacy continuous list. The replacement still edits
            // FILTERS, because CONTINUOUS_FILTERS is deleted at the end.
            EnumParser.modifyListProperty( PDFCProperty.FILTERS, "UNICODENORMALIZE", false, profile );
            EnumParser.modifyListProperty( PDFCProperty.FILTERS, "TEXTTRANSFORM", true, profile );
            EnumParser.modifyListProperty( "TRANSFORM_OPERATIONS", "REPLACE_CONFUSABLES", true, profile );
        }

        // Ensures PROFIL_NAME exists, defaulting to an empty string.
        if( profile.getString( "PROFIL_NAME" ) == null )
        {
            profile.putValue( "PROFIL_NAME", "" );
        }

        if( profile.getString( "PROFIL_NAME" ) == null )
        {
            profile.putValue( "PROFIL_NAME", "" );
        }
        // Runs last because the steps above still read these legacy keys.
        removeLegacyKeys( profile );
    }

    /**
     * Only a DefaultProfile exposes its Properties, so other IProfile implementations keep their
     * legacy keys.
     */
    private void removeLegacyKeys( IProfile profile )
    {
        if( profile instanceof DefaultProfile )
        {
            Properties properties = ((DefaultProfile)profile).getProperties();
            properties.remove( "CONTINUOUS_COMPARE_TYPES" );
            properties.remove( "CONTINUOUS_FILTERS" );
            properties.remove( "MODULES" );
            properties.remove( "NORMALIZERS" );
            properties.remove( "INVISIBLEELEMENTS_HIDE_ROTATION" );
        }
    }

    private String compareTypesFromModules( IProfile profile )
    {
        // An identity comparison with the default object: a COMPARE_TYPES value that is not that
        // default object is kept as is.
        if( profile.getObject( PDFCProperty.COMPARE_TYPES ) != PDFCProperty.COMPARE_TYPES.getDefaultValue() )
        {
            return profile.getString( PDFCProperty.COMPARE_TYPES );
        }
        // With no legacy MODULES key, the TEXT, LINE and IMAGE compare types are used, joined by
        // commas.
        if( profile.getObject( "MODULES" ) == null )
        {
            // no legacy modules, use text, line and image
            return CompareType.TEXT + "," + CompareType.LINE + "," + CompareType.IMAGE;
        }
        String myResult = profile.getString( "MODULES" );
        // A MODULES key that is present but blank means no compare types at all.
        if( myResult == null || myResult.trim().length() == 0 )
        {
            return "";
        }
        // Plain text replacement that keeps the separators, so a dropped page-properties module
        // leaves an empty entry. Example: "MODULE_TEXT_WORDORDER,MODULE_PAGEPROPERTIES" becomes
        // "TEXT,".
        myResult = myResult.replace( "MODULE_PAGEPROPERTIES", "" ).replace( "MODULE_IMAGE", CompareType.IMAGE.name() );
        myResult = myResult.replace( "MODULE_LINES", CompareType.LINE.name() ).replace( "MODULE_TEXT_WORDORDER", CompareType.TEXT.name() );
        return myResult;
    }

    private String filtersFromNormalizers( IProfile profile )
    {
        // Same identity check as for compare types: a non-default FILTERS value wins over the
        // legacy normalizers.
        if( profile.getObject( PDFCProperty.FILTERS ) != PDFCProperty.FILTERS.getDefaultValue() )
        {
            return profile.getString( PDFCProperty.FILTERS ); // differs from the default, keep it
        }
        // no legacy normalizers, use the margin filter
        if( profile.getObject( "NORMALIZERS" ) == null )
        {
            // With no NORMALIZERS key, the result is just the margin filter.
            return "MARGIN";
        }
        String myResult = profile.getString( "NORMALIZERS" );
        if( myResult == null || myResult.trim().length() == 0 )
        {
            return "";
        }
        // Legacy normalizer names are renamed in place, e.g. "NORMALIZER_MARGIN,HEADER_FOOTER"
        // becomes "MARGIN,HEADERFOOTER". Names not listed here pass through unchanged.
        myResult = myResult.replace( "NORMALIZER_MARGIN", "MARGIN" );
        myResult = myResult.replace( "HEADER_FOOTER", "HEADERFOOTER" );
        myResult = myResult.replace( "INVISIBLE_ELEMENTS", "INVISIBLEELEMENTS" );
        myResult = myResult.replace( "UNICODE_NORMALIZE", "UNICODENORMALIZE" );
        myResult = myResult.replace( "REGEXP", "REGEXP" );
        myResult = myResult.replace( "MULTI_COLUMN", "MULTICOLUMN" );
        return myResult;
    }
}
