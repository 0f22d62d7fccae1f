/*
 * Describes the settings for laying out plain text as pages: page size, margins, font size, tab
 * size and line distance. The provider is called step by step. addCategoriesTo adds one category
 * under "group.parser", addPropertyGroupsTo splits that category into page, margin and font
 * groups, and addPropertiesTo fills each group with properties whose values come from the
 * TextParserPlugin keys. validate checks each value against a fixed range, and save writes edited
 * values back through the settings object. The provider keeps no state between calls.
 */
package com.inet.pdfc.plugin.textparser.structure;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty.Unit;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.pdfc.plugin.textparser.TextParserPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure provider for the text parser settings.
 */
public class TextParserConfigStructure extends AbstractStructureProvider
{

    /**
     * Leaves the set unchanged, because this provider has no group of its own and only adds a
     * category under "group.parser".
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> configGroups, boolean unattended,
                             @Nonnull ConfigStructureSettings settings )
    {
        // no groups
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String group, boolean unattended,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // Any group other than "group.parser" gets no category, so the text settings appear in one
        // place only.
        switch( group )
        {
            case "group.parser":
                // The key "categorie.txt" must match the keys checked in getCategoryIcon,
                // addPropertyGroupsTo and validate, or the icon, groups and validation for this
                // category are lost.
                categories.add( new ConfigCategory( 401, "categorie.txt",
                                                    translate( settings, "categorie.txt" ),
                                                    "parser.text" ) );
                break;
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String category )
    {
        // The image is looked up next to this class in its package; any other category gets null.
        switch( category )
        {
            case "categorie.txt":
                return getClass().getResource( "parser_txt_48.png" );
            default:
                return null;
        }
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String category,
                                     boolean unattended, @Nonnull ConfigStructureSettings settings )
    {
        // The three group keys added here are the keys that addPropertiesTo switches on, so
        // renaming one means renaming its case there too.
        switch( category )
        {
            case "categorie.txt":
                configPropertyGroups.add( new ConfigPropertyGroup( 101, "group.page",
                                                                   translate( settings, "group.page" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 102, "group.margin",
                                                                   translate( settings, "group.margin" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 103, "group.font",
                                                                   translate( settings, "group.font" ) ) );
                break;
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String category,
                                 boolean unattended, @Nonnull ConfigStructureSettings settings )
    {
        // The category argument here is one of the property group keys from addPropertiesTo; any
        // other key adds nothing. Order values rise from 10 to 90 across the three groups, giving
        // one sequence over all nine properties.
        switch( category )
        {
            case "group.page":
                // Page sizes pass "600" and "800" as the critical string, and margins pass "10",
                // instead of the keys' own defaults.
                configProperties.add( createUnitProperty( TextParserPlugin.PAGE_SIZE_WIDTH, TextParserPlugin.PAGE_SIZE_WIDTH.getConfigValue(), settings, "600", 10 ) );
                configProperties.add( createUnitProperty( TextParserPlugin.PAGE_SIZE_HEIGHT, TextParserPlugin.PAGE_SIZE_HEIGHT.getConfigValue(), settings, "800", 20 ) );
                break;
            case "group.margin":
                configProperties.add( createUnitProperty( TextParserPlugin.MARGIN_NORTH, TextParserPlugin.MARGIN_NORTH.getConfigValue(), settings, "10", 30 ) );
                configProperties.add( createUnitProperty( TextParserPlugin.MARGIN_EAST, TextParserPlugin.MARGIN_EAST.getConfigValue(), settings, "10", 40 ) );
                configProperties.add( createUnitProperty( TextParserPlugin.MARGIN_SOUTH, TextParserPlugin.MARGIN_SOUTH.getConfigValue(), settings, "10", 50 ) );
                configProperties.add( createUnitProperty( TextParserPlugin.MARGIN_WEST, TextParserPlugin.MARGIN_WEST.getConfigValue(), settings, "10", 60 ) );
                break;
            case "group.font":
                // Font, tab and line settings are plain numbers without units, and the critical
                // string is each key's own default.
                configProperties.add( createProperty( TextParserPlugin.FONT_SIZE, TextParserPlugin.FONT_SIZE.getConfigValue(), settings, TextParserPlugin.FONT_SIZE.getDefault(), 70 ) );
                configProperties.add( createProperty( TextParserPlugin.TAB_SIZE, TextParserPlugin.TAB_SIZE.getConfigValue(), settings, TextParserPlugin.TAB_SIZE.getDefault(), 80 ) );
                configProperties.add( createProperty( TextParserPlugin.LINE_DISTANCE, TextParserPlugin.LINE_DISTANCE.getConfigValue(), settings, TextParserPlugin.LINE_DISTANCE.getDefault(), 90 ) );
                break;
        }
    }

    /**
     * Creates a property whose value can be entered in px, inch, mm or cm.
     */
    private ConfigProperty createUnitProperty( ConfigKey configkey, ConfigValue<?> configValue, @Nonnull ConfigStructureSettings settings, String critical, int order )
    {
        // Each factor is the size of one pixel in that unit at 96 pixels per inch: 1/96 inch,
        // 25.4/96 ≈ 0.264583 mm and 2.54/96 ≈ 0.0264583 cm. For example, 600 px equals 6.25 inch
        // or about 158.75 mm.
        ArrayList<Unit> units = new ArrayList<>();
        units.add( new Unit( 1.0, "px" ) );
        units.add( new Unit( 1.0 / 96.0, "inch" ) );
        units.add( new Unit( 0.264583333, "mm" ) );
        units.add( new Unit( 0.026458333, "cm" ) );
        // Both the label and the tooltip are translated from the property key; the tooltip uses
        // the key plus ".tooltip".
        return new UnitConfigProperty( order, configkey.getKey(), getDefaultType( configkey ),
                                       translate( settings, configkey.getKey() ),
                                       configValue.get(),
                                       translate( settings, configkey.getKey() + ".tooltip" ),
                                       units, critical );
    }

    /**
     * Creates a plain property without units.
     */
    private ConfigProperty createProperty( ConfigKey configkey, ConfigValue<?> configValue, @Nonnull ConfigStructureSettings settings, String critical, int order )
    {
        // Same label, tooltip and current-value lookup as createUnitProperty, without a unit list.
        return new ConfigProperty( order, configkey.getKey(), getDefaultType( configkey ),
                                   translate( settings, configkey.getKey() ),
                                   configValue.get(),
                                   translate( settings, configkey.getKey() + ".tooltip" ),
                                   critical );    }

    @Override
    public void validate( @Nullable String categoryID, @Nonnull ArrayList<ConfigValidationMsg> validationMessages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions,       // not used
                          @Nonnull ConfigStructureSettings settings )
    {
        // The validator adds its messages to validationMessages, so the caller sees every range
        // failure from one pass.
        ConfigValidator validator = new ConfigValidator( validationMessages, settings );

        // A null category validates all text settings, for example when every category is checked
        // at once.
        if( categoryID == null || categoryID.equals( "categorie.txt" ) )
        {
            // Page sizes must lie between 200 and 10000, margins between 0 and 50, font size
            // between 8 and 100, tab size between 1 and 10, and line distance between 0 and 100.
            validator.validateNumberRange( TextParserPlugin.PAGE_SIZE_WIDTH, 200, 10000 );
            validator.validateNumberRange( TextParserPlugin.PAGE_SIZE_HEIGHT, 200, 10000 );
            validator.validateNumberRange( TextParserPlugin.MARGIN_NORTH, 0, 50 );
            validator.validateNumberRange( TextParserPlugin.MARGIN_EAST, 0, 50 );
            validator.validateNumberRange( TextParserPlugin.MARGIN_SOUTH, 0, 50 );
            validator.validateNumberRange( TextParserPlugin.MARGIN_WEST, 0, 50 );
            validator.validateNumberRange( TextParserPlugin.FONT_SIZE, 8, 100 );
            validator.validateNumberRange( TextParserPlugin.TAB_SIZE, 1, 10 );
            validator.validateNumberRange( TextParserPlugin.LINE_DISTANCE, 0, 100 );
        }
    }

    @Override
    public ConfigStructure.SaveState save( String propertyKey, String configValue, @Nonnull ConfigStructureSettings settings )
    {
        // These literals must equal the keys the properties were built with; a key with no case
        // here goes to the superclass save.
        switch( propertyKey )
        {
            case "page.size.width":
                // An empty entry is saved as null rather than as an empty string, so the stored
                // value is cleared; the same rule holds in every case below.
                settings.save( TextParserPlugin.PAGE_SIZE_WIDTH, configValue.isEmpty() ? null : configValue );
                return ConfigStructure.SaveState.SAVE;
            case "page.size.height":
                settings.save( TextParserPlugin.PAGE_SIZE_HEIGHT, configValue.isEmpty() ? null : configValue );
                return ConfigStructure.SaveState.SAVE;
            case "margin.north":
                settings.save( TextParserPlugin.MARGIN_NORTH, configValue.isEmpty() ? null : configValue );
                return ConfigStructure.SaveState.SAVE;
            case "margin.east":
                settings.save( TextParserPlugin.MARGIN_EAST, configValue.isEmpty() ? null : configValue );
                return ConfigStructure.SaveState.SAVE;
            case "margin.south":
                settings.save( TextParserPlugin.MARGIN_SOUTH, configValue.isEmpty() ? null : configValue );
                return ConfigStructure.SaveState.SAVE;
            case "margin.west":
                settings.save( TextParserPlugin.MARGIN_WEST, configValue.isEmpty() ? null : configValue );
                return ConfigStructure.SaveState.SAVE;
            case "font.size":
                settings.save( TextParserPlugin.FONT_SIZE, configValue.isEmpty() ? null : configValue );
                return ConfigStructure.SaveState.SAVE;
            case "tab.size":
                settings.save( TextParserPlugin.TAB_SIZE, configValue.isEmpty() ? null : configValue );
                return ConfigStructure.SaveState.SAVE;
            case "line.distance":
                settings.save( TextParserPlugin.LINE_DISTANCE, configValue.isEmpty() ? null : configValue );
                return ConfigStructure.SaveState.SAVE;
            default:
                return super.save( propertyKey, configValue, settings );
        }
    }
}
