/*
 * Builds the report engine's part of the configuration UI and handles its validation, button
 * actions and saving. The framework walks a chain of keys: addGroupsTo gives the top-level group,
 * addCategoriesTo the categories of a group key, addPropertyGroupsTo the property groups of a
 * category key, addPropertiesTo the fields of a property-group key, and addConditionsTo the enable
 * or visibility rules of a category. The string keys must therefore match across these methods.
 * validate, action and save work on the same keys, and getSelectValues feeds font names to
 * SelectEdit fields. List settings are saved as comma-joined text and read back through
 * splitToRows.
 */
package com.inet.report.plugins.structure;

import com.inet.annotations.InternalApi;
import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.font.FontFamily;
import com.inet.font.JavaFontProvider;
import com.inet.lib.json.Json;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.config.util.RepoDatabaseValidator;
import com.inet.report.renderer.pdf.PdfReplacementFonts;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.Filter;

/**
 * Declares no fields of its own. Every method gets what it needs from its arguments or from
 * singletons such as ConfigurationManager, ServerPluginManager, Cache and JavaFontProvider, so the
 * only link between calls is the set of shared string keys.
 */
@InternalApi
public class ReportingStructureProvider extends AbstractStructureProvider
{

    /**
     * Contributes one group with weight 300 whatever the advanced flag is. Its key
     * "categorygroup.report" is what addCategoriesTo later receives as groupKey.
     */
    @Override
    public void addGroupsTo(@Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings)
    {
        groups.add( new ConfigGroup( 300, "categorygroup.report", translate( settings, "categorygroup.report" ) ) );
    }

    /**
     * The fall-through is deliberate. With "categorygroup.report" and advanced false, control
     * drops into the security case and, since advanced is still false, on to default. The simple
     * view of the report group therefore gets only the font and behavior categories.
     */
    @SuppressWarnings("fallthrough")
    @Override
    public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories, String groupKey, boolean advanced,
                                @Nonnull ConfigStructureSettings settings)
    {
        switch( groupKey )
        {
            // For the report group, font (100) and behavior (200) are always added. The weights
            // 300 to 1100 follow only in advanced mode, and the last argument is a distinct string
            // per category.
            case "categorygroup.report" :
                {
                    categories.add( new ConfigCategory( 100, "category.font", translate( settings, "category.font" ), "report-font" ) );
                    categories.add( new ConfigCategory( 200, "category.behavior", translate( settings, "category.behavior" ), "report-behavior" ) );

                    // When advanced is true, all nine extra categories are added and the break
                    // inside this block ends the switch, so the security categories are never
                    // added to the report group.
                    if( advanced )
                    {
                        categories.add(
                            new ConfigCategory( 300, "category.layout", translate( settings, "category.layout" ), "report-layout" ) );
                        categories.add( new ConfigCategory( 400, "category.performance", translate( settings, "category.performance" ),
                                                            "report-performance" ) );
                        categories.add(
                            new ConfigCategory( 500, "category.custom", translate( settings, "category.custom" ), "report-customization" ) );
                        categories.add(
                            new ConfigCategory( 600, "category.cache", translate( settings, "category.cache" ), "report-cache-index" ) );
                        categories.add( new ConfigCategory( 700, "category.pdfExport", translate( settings, "category.pdfExport" ),
                                                            "report-export-pdf" ) );
                        categories.add( new ConfigCategory( 800, "category.postScriptExport",
                                                            translate( settings, "category.postScriptExport" ), "report-export-ps" ) );
                        categories.add( new ConfigCategory( 900, "category.richTextFormatExport",
                                                            translate( settings, "category.richTextFormatExport" ), "report-export-rtf" ) );
                        categories.add(
                            new ConfigCategory( 1000, "category.msExcel", translate( settings, "category.msExcel" ),
                                                "report-export-xls" ) );
                        categories.add( new ConfigCategory( 1100, "category.textExport", translate( settings, "category.textExport" ),
                                                            "report-export-txt" ) );
                        // This break sits inside the if, which is why a non-advanced call skips it
                        // and falls through to the next case.
                        break;
                    }
                }
            // Reached directly for the security group or by fall-through from the report group. In
            // the second case advanced is false, so nothing is added. Both security categories
            // exist only in advanced mode.
            case "categorygroup.security" :
                if( advanced )
                {
                    categories.add( new ConfigCategory( 400, "category.reportLocations", translate( settings, "category.reportLocations" ),
                                                        "security-report-locations" ) );
                    categories.add( new ConfigCategory( 500, "category.urlParameter", translate( settings, "category.urlParameter" ),
                                                        "security-report-url-parameter" ) );
                    break;
                }
            // Any other group key, including groups owned by other providers, adds nothing.
            default :
                break;
        }

    }

    /**
     * Maps each category key produced by addCategoriesTo to a 48-pixel icon. getResource resolves
     * the file name against this class's package.
     */
    @Override
    public URL getCategoryIcon(@Nonnull String categoryKey)
    {
        switch( categoryKey )
        {
            case "category.font" :
                return getClass().getResource( "font_48.png" );

            case "category.layout" :
                return getClass().getResource( "layout_48.png" );

            case "category.behavior" :
                return getClass().getResource( "behavior_48.png" );

            case "category.performance" :
                return getClass().getResource( "performance_48.png" );

            case "category.custom" :
                return getClass().getResource( "custom_48.png" );

            case "category.cache" :
                return getClass().getResource( "cache_48.png" );

            case "category.pdfExport" :
                return getClass().getResource( "export_pdf_48.png" );

            case "category.postScriptExport" :
                return getClass().getResource( "export_ps_48.png" );

            case "category.richTextFormatExport" :
                return getClass().getResource( "export_rtf_48.png" );

            case "category.msExcel" :
                return getClass().getResource( "export_xls_48.png" );

            case "category.textExport" :
                return getClass().getResource( "export_txt_48.png" );
                
            case "category.reportLocations" :
                return getClass().getResource( "reportLocation_48.png" );

            case "category.urlParameter" :
                return getClass().getResource( "urlparam_48.png" );

        }
        // Unknown category keys, for example those of other providers, get no icon.
        return null;
    }

    /**
     * Fills the property groups of one category. The group keys added here are the
     * propertyGroupKey values that addPropertiesTo switches on, and the weights order the groups
     * within the category.
     */
    @Override
    public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean advanced,
                                    @Nonnull ConfigStructureSettings settings)
    {
        switch( categoryKey )
        {
            case "category.font" :
                {
                    // Created with the two-argument constructor, so no translated title is passed,
                    // unlike the groups that call translate.
                    propertyGroups.add( new ConfigPropertyGroup( 100, "group.font" ) );
                    break;
                }
            case "category.layout" :
                {
                    propertyGroups.add( new ConfigPropertyGroup( 200, "group.layout" ) );
                    break;
                }
            case "category.behavior" :
                {
                    propertyGroups.add(
                        new ConfigPropertyGroup( 100, "group.generalBehavior", translate( settings, "group.generalBehavior" ) ) );
                    // The compatibility and error-handling groups, and so all properties below
                    // them, exist only in advanced mode.
                    if( advanced )
                    {
                        propertyGroups.add( new ConfigPropertyGroup( 200, "group.CompatibilitySettings",
                                                                    translate( settings, "group.CompatibilitySettings" ) ) );
                        propertyGroups.add(
                            new ConfigPropertyGroup( 300, "group.ErrorHandling", translate( settings, "group.ErrorHandling" ) ) );
                    }
                    break;
                }
            case "category.performance" :
                {
                    propertyGroups.add( new ConfigPropertyGroup( 300, "group.performance.database",
                                                                translate( settings, "group.performance.database" ) ) );
                    propertyGroups.add( new ConfigPropertyGroup( 400, "group.performance.report",
                                                                translate( settings, "group.performance.report" ) ) );
                    break;
                }
            case "category.custom" :
                {
                    propertyGroups.add( new ConfigPropertyGroup( 100, "group.custom" ) );
                    // The collation group is offered only when the plugin manager has no Collator
                    // registered. Its three properties come from the "group.collation" case of
                    // addPropertiesTo.
                    if( ServerPluginManager.getInstance().get( Collator.class ).size() == 0 )
                    {
                        propertyGroups.add( new ConfigPropertyGroup( 200, "group.collation", translate( settings, "group.collation" ) ) );
                    }
                    break;
                }
            case "category.cache" :
                {
                    // Stays null unless the settings edit the live configuration. The == identity
                    // test means an edited copy of a configuration never gets the clear-cache
                    // button.
                    ConfigAction action = null;
                    if( settings.getConfiguration() == ConfigurationManager.getInstance().getCurrent() )
                    {
                        action = new ConfigAction( "action.clear.cache", translate( settings, "action.clear.cache" ) );
                    }
                    // The report cache, DB cache and hard-disk cache groups are hidden in the
                    // designer. The row-source group at weight 400 is added in both modes.
                    if( !isDesigner() )
                    {
                        propertyGroups.add(
                            new ConfigPropertyGroup( 100, "group.cache.report", translate( settings, "group.cache.report" ), action ) );
                        // Carries the "action.db.validate" button. Its key is the one action()
                        // switches on to test the cache database connection.
                        propertyGroups.add( new ConfigPropertyGroup( 200, "group.cache.db", translate( settings, "group.cache.db" ),
                                                                    new ConfigAction( "action.db.validate",
                                                                                      translate( settings, "validate" ) ) ) );
                        propertyGroups.add( new ConfigPropertyGroup( 300, "group.cache.hd", translate( settings, "group.cache.hd" ) ) );
                    }
                    // Row-source caching is outside the designer check, so this group is the only
                    // cache group a designer sees.
                    propertyGroups.add(
                        new ConfigPropertyGroup( 400, "group.cache.rowsource", translate( settings, "group.cache.rowsource" ) ) );
                    break;
                }
            case "category.pdfExport" :
                {
                    propertyGroups.add( new ConfigPropertyGroup( 100, "group.pdfExport" ) );
                    propertyGroups.add(
                        new ConfigPropertyGroup( 200, "group.pdf.fontReplace", translate( settings, "group.pdf.fontReplace" ) ) );
                    // The signing group and its "action.pdf.keystroke" button appear only for
                    // settings.isPlus(). addConditionsTo and validate apply the same check before
                    // touching signing keys.
                    if( settings.isPlus() )
                    {
                        propertyGroups.add( new ConfigPropertyGroup( 300, "group.pdfSigning", translate( settings, "group.pdfSigning" ),
                                                                    new ConfigAction( "action.pdf.keystroke",
                                                                                      translate( settings, "validate" ) ) ) );
                    }
                    break;
                }
            case "category.postScriptExport" :
                {
                    propertyGroups.add( new ConfigPropertyGroup( 100, "group.ps" ) );
                    propertyGroups.add(
                        new ConfigPropertyGroup( 200, "group.fontmapping.ps", translate( settings, "group.fontmapping.ps" ) ) );
                    break;
                }
            case "category.richTextFormatExport" :
                {
                    propertyGroups.add(
                        new ConfigPropertyGroup( 100, "group.fontmapping.rtf", translate( settings, "group.fontmapping.rtf" ) ) );
                    break;
                }
            case "category.msExcel" :
                {
                    propertyGroups.add(
                        new ConfigPropertyGroup( 100, "group.fontmapping.xls", translate( settings, "group.fontmapping.xls" ) ) );
                    // The title comes from the "xls.cells" resource while the group key stays
                    // "group.xls", which is what addPropertiesTo matches on.
                    propertyGroups.add( new ConfigPropertyGroup( 200, "group.xls", translate( settings, "xls.cells" ) ) );
                    break;
                }
            case "category.textExport" :
                {
                    propertyGroups.add( new ConfigPropertyGroup( 100, "group.textExport" ) );
                    break;
                }
            case "category.reportLocations" :
                {
                    propertyGroups.add( new ConfigPropertyGroup( 100, "group.reportLocations" ) );
                    // Its key lacks the "group." prefix used elsewhere. addPropertiesTo matches on
                    // the literal "reportlocations.group.permitted", so both strings must change
                    // together.
                    propertyGroups.add( new ConfigPropertyGroup( 200, "reportlocations.group.permitted", translate( settings, "reportlocations.group.permitted" ) ) );
                    break;
                }
            case "category.urlParameter" :
                {
                    // The URL-parameter flags are split across two groups, both set to the
                    // two-column layout. addPropertiesTo puts four flags in column1 and three in
                    // column2.
                    final ConfigPropertyGroup propertyGroup1 = new ConfigPropertyGroup( 100, "group.urlParameter.column1" );
                    propertyGroup1.setColumnSet( ConfigPropertyGroup.COLUMN_SET.twoColumns );
                    propertyGroups.add( propertyGroup1 );
                    final ConfigPropertyGroup propertyGroup2 = new ConfigPropertyGroup( 200, "group.urlParameter.column2" );
                    propertyGroup2.setColumnSet( ConfigPropertyGroup.COLUMN_SET.twoColumns );
                    propertyGroups.add( propertyGroup2 );
                    break;
                }

        }
    }

    /**
     * Adds the dynamic rules for one category. Each rule ties a target field, group or action key
     * to a condition on another property's value. The keys must equal the ones emitted by
     * addPropertyGroupsTo and addPropertiesTo.
     */
    @Override
    public void addConditionsTo(@Nonnull List<ConfigConditionAction> actions, @Nonnull String categoryKey, boolean advanced,
                                @Nonnull ConfigStructureSettings settings)
    {
        // A new generator per call. Conditions are built fluently: property, then comparison, then
        // value.
        ConditionGenerator generator = new ConditionGenerator();
        switch( categoryKey )
        {

            case "category.behavior" :
                if( advanced )
                {
                    // MAXIMUM_ERRORS is editable only while TOLERATE_ERRORS is false. validate
                    // checks its range only in the same case, so the UI rule and the check stay
                    // aligned.
                    actions.add( generator.enableActionFor( generator.createCondition().property( ConfigKey.TOLERATE_ERRORS ).equals()
                                                                    .value( Boolean.FALSE ), ConfigKey.MAXIMUM_ERRORS ) );
                }
                break;
            case "category.performance" :
                // The metadata cache timeout becomes editable only once the metadata cache is
                // enabled.
                actions.add( generator.enableActionFor( generator.createCondition().property( ConfigKey.METADATACACHE_ENABLED ).equals()
                                                                .value( Boolean.TRUE ), ConfigKey.METADATACACHE_TIMEOUT ) );
                break;

            case "category.custom" :
                {
                    // One condition object is reused for both targets. Locale and strength are
                    // editable only when the default collation is turned off.
                    ConfigCondition condition = generator.createCondition().property( ConfigKey.COLLATION_DEFAULTCOLLATION ).equals()
                        .value( Boolean.FALSE );
                    actions.add( generator.enableActionFor( condition, ConfigKey.COLLATION_LOCALE ) );
                    actions.add( generator.enableActionFor( condition, ConfigKey.COLLATION_STRENGTH ) );
                    break;
                }

            case "category.cache" :
                {
                    // These rules switch visibility of whole property groups by CACHE_TYPE. "1"
                    // shows the DB cache group and "2" the hard-disk group; "0" and "3" show
                    // neither. The values match the option keys built for "group.cache.report".
                    actions.add( generator.visibleActionFor( generator.createCondition().property( ConfigKey.CACHE_TYPE ).equals().value(
                        "1" ), "group.cache.db" ) );
                    actions.add( generator.visibleActionFor( generator.createCondition().property( ConfigKey.CACHE_TYPE ).equals().value(
                        "2" ), "group.cache.hd" ) );
                    actions.add( generator.enableActionFor( generator.createCondition().property( ConfigKey.ROWSOURCE_CACHE_ENABLED ).equals()
                                                                    .value( Boolean.TRUE ), ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE ) );
                    break;
                }
            case "category.pdfExport" :
                {
                    // Mirrors addPropertyGroupsTo: without isPlus the signing group does not
                    // exist, so no rule is emitted for its fields.
                    if( settings.isPlus() )
                    {
                        ConfigCondition condition = generator.createCondition().property( ConfigKey.SIGN_PDF_ENABLED ).equals()
                            .value( Boolean.TRUE );

                        actions.add( generator.enableActionFor( condition, ConfigKey.SIGN_KEYSTORE_TYPE ) );
                        actions.add( generator.enableActionFor( condition, ConfigKey.SIGN_KEYSTORE_FILE ) );
                        actions.add( generator.enableActionFor( condition, ConfigKey.SIGN_KEYSTORE_PASSWORD ) );
                        actions.add( generator.enableActionFor( condition, ConfigKey.SIGN_KEY_NAME ) );
                        actions.add( generator.enableActionFor( condition, ConfigKey.SIGN_KEY_PASSWORD ) );
                        // The target here is an action key, not a property. The validate button of
                        // the signing group is enabled only while signing is on.
                        actions.add( generator.enableActionFor( condition, "action.pdf.keystroke" ) );
                    }

                    // Declared in an outer scope from the signing condition, so the name can be
                    // reused. The three replacement font lists become editable only when replacing
                    // non-embedded fonts is switched on.
                    ConfigCondition condition = generator.createCondition()
                            .property( ConfigKey.PDF_REPLACE_NOT_EMBEDDED_FONTS ).equals().value( Boolean.TRUE );
                    actions.add( generator.enableActionFor( condition, ConfigKey.PDF_SANSSERIF_FONT_LIST ) );
                    actions.add( generator.enableActionFor( condition, ConfigKey.PDF_SERIF_FONT_LIST ) );
                    actions.add( generator.enableActionFor( condition, ConfigKey.PDF_MONOSPACED_FONT_LIST ) );

                    break;
                }
            case "category.reportLocations" :
                {
                    // With the repository switch off, every permitted-location flag and the
                    // REPOSITORY table are disabled. validate likewise checks repository entries
                    // only while REPOSITORY_ENABLED is true.
                    ConfigCondition condition = generator.createCondition().property( ConfigKey.REPOSITORY_ENABLED ).equals()
                        .value( Boolean.TRUE );
                    actions.add( generator.enableActionFor( condition, ConfigKey.FILELOCATION_ENABLED ) );
                    actions.add( generator.enableActionFor( condition, ConfigKey.JNDILOCATION_ENABLED ) );
                    actions.add( generator.enableActionFor( condition, ConfigKey.REPOLOCATION_ENABLED ) );
                    actions.add( generator.enableActionFor( condition, ConfigKey.LOCALHOST_ENABLED ) );
                    actions.add( generator.enableActionFor( condition, ConfigKey.REPOSITORY ) );
                    break;
                }
        }
    }

    /**
     * Emits the fields of one property group. addTo, addSelectTo, addUnitTo and addPasswordTo come
     * from the base class, and the editor type strings ("Directory", "SelectEdit", "File",
     * "Password", "SimpleText") choose the input widget.
     */
    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advanced,
                                @Nonnull ConfigStructureSettings settings)
    {
        switch( propertyGroupKey )
        {
            case "group.font" :
                {
                    addTo( configProperties, ConfigKey.USE_NATIVE_FONTS, settings );
                    addTo( configProperties, ConfigKey.FONT_AUTO_SCALING, settings );
                    if( advanced )
                    {
                        // Font compression in the viewer is offered only in advanced mode. The
                        // table of font paths below is always shown.
                        addTo( configProperties, ConfigKey.COMPRESS_FONT_VIEWER, settings );
                    }

                    // The only action of the table carries just a translated label, built from the
                    // key plus ".add". The placeholder text is built the same way from the key
                    // plus ".placeholder".
                    ConfigAction[] actions = new ConfigAction[]{new ConfigAction(
                        translate( settings, ConfigKey.FONT_PATH.getKey() + ".add" ) )};
                    // The table's rows come from the stored comma or semicolon separated string
                    // via splitToRows. save turns the edited JSON table back into that form.
                    addTableFromSettingsTo( configProperties, settings, ConfigKey.FONT_PATH, "Directory",
                                            translate( settings, ConfigKey.FONT_PATH.getKey() + ".placeholder" ), actions );
                    break;
                }
            case "group.layout" :
                {
                    // The stored values are "1" and "2". Only the labels are translated, so stored
                    // settings stay independent of the UI language.
                    List<LocalizedKey> values = new ArrayList<>();
                    values.add( new LocalizedKey( "1", translate( settings, "Portrait" ) ) );
                    values.add( new LocalizedKey( "2", translate( settings, "Landscape" ) ) );
                    addSelectTo( configProperties, ConfigKey.DEFAULT_ORIENTATION, settings, values );

                    List<LocalizedKey> papers = new ArrayList<>();
                    // Prefix of the resource keys for the paper-size labels. The stored value for
                    // each paper size is its position number, "1" to "13".
                    String NAME_PATTERN = "default_PaperSize.";
                    papers.add( new LocalizedKey( "1", translate( settings, NAME_PATTERN + "Letter_8_1/2_x_11_in" ) ) );
                    papers.add( new LocalizedKey( "2", translate( settings, NAME_PATTERN + "Letter_Small_8_1/2_x_11_in" ) ) );
                    papers.add( new LocalizedKey( "3", translate( settings, NAME_PATTERN + "Tabloid_11_x_17_in" ) ) );
                    papers.add( new LocalizedKey( "4", translate( settings, NAME_PATTERN + "Ledger_17_x_11_in" ) ) );
                    papers.add( new LocalizedKey( "5", translate( settings, NAME_PATTERN + "Legal_8_1/2_x_14_in" ) ) );
                    papers.add( new LocalizedKey( "6", translate( settings, NAME_PATTERN + "Statement_5_1/2_x_8_1/2_in" ) ) );
                    papers.add( new LocalizedKey( "7", translate( settings, NAME_PATTERN + "Executive_7_1/4_x_10_1/2_in" ) ) );
                    papers.add( new LocalizedKey( "8", translate( settings, NAME_PATTERN + "A3_297_x_420_mm" ) ) );
                    papers.add( new LocalizedKey( "9", translate( settings, NAME_PATTERN + "A4_210_x_297_mm" ) ) );
                    papers.add( new LocalizedKey( "10", translate( settings, NAME_PATTERN + "A4_Small_210_x_297_mm" ) ) );
                    papers.add( new LocalizedKey( "11", translate( settings, NAME_PATTERN + "A5_148_x_210_mm" ) ) );
                    papers.add( new LocalizedKey( "12", translate( settings, NAME_PATTERN + "B4_(JIS)_257_x_364_mm" ) ) );
                    papers.add( new LocalizedKey( "13", translate( settings, NAME_PATTERN + "B5_(JIS)_182_x_257_mm" ) ) );
                    addSelectTo( configProperties, ConfigKey.DEFAULT_PAPERSIZE, settings, papers );
                    break;
                }
            case "group.generalBehavior" :
                {
                    // The default rendering format, client-locale and client-timezone fields are
                    // hidden in the designer. The unknown-datasource permission is shown in both
                    // modes.
                    if( !isDesigner() )
                    {
                        List<LocalizedKey> formats = new ArrayList<>();
                        formats.add( new LocalizedKey( "htm", "HTML" ) );
                        formats.add( new LocalizedKey( "java", "Java" ) );
                        formats.add( new LocalizedKey( "pdf", "PDF" ) );
                        addSelectTo( configProperties, ConfigKey.DEFAULT_RENDERING_FORMAT, settings, formats );
                    }
                    addTo( configProperties, ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE, settings );
                    if( !isDesigner() )
                    {
                        addTo( configProperties, ConfigKey.USE_CLIENT_LOCALE, settings );
                    }
                    if( advanced )
                    {
                        if( !isDesigner() )
                        {
                            addTo( configProperties, ConfigKey.USE_CLIENT_TIMEZONE, settings );
                        }
                        addTo( configProperties, ConfigKey.HAS_GROUP_TREE, settings );
                        addTo( configProperties, ConfigKey.ONERROR_EXECUTESQL_WITHOUTSF, settings );
                    }
                    break;
                }
            case "group.CompatibilitySettings" :
                {
                    List<LocalizedKey> values = new ArrayList<>();
                    // The option keys are stored verbatim and also serve as the resource keys of
                    // their labels.
                    values.add( new LocalizedKey( "VALUES_MUST_BE_EXPLICITLY_SET",
                                                  translate( settings, "VALUES_MUST_BE_EXPLICITLY_SET" ) ) );
                    values.add( new LocalizedKey( "TAKE_VALUE_FROM_DEFAULT_VALUES",
                                                  translate( settings, "TAKE_VALUE_FROM_DEFAULT_VALUES" ) ) );
                    values.add( new LocalizedKey( "NEVER_PROMPT", translate( settings, "NEVER_PROMPT" ) ) );
                    addSelectTo( configProperties, ConfigKey.PROMPT_BEHAVIOR, settings, values );

                    List<LocalizedKey> catVal = new ArrayList<>();
                    // The default compatibility level is stored as the text "2147483647". The
                    // other levels are stored as plain numbers from "12" down to "7".
                    catVal.add( new LocalizedKey( String.valueOf( Integer.MAX_VALUE ),
                                                  translate( settings, "compatibilityLevel.default" ) ) );
                    catVal.add( new LocalizedKey( "12", translate( settings, "compatibilityLevel.12_x_compliant" ) ) );
                    catVal.add( new LocalizedKey( "9", translate( settings, "compatibilityLevel.9_x_compliant" ) ) );
                    catVal.add( new LocalizedKey( "8", translate( settings, "compatibilityLevel.8_x_compliant" ) ) );
                    catVal.add( new LocalizedKey( "7", translate( settings, "compatibilityLevel.7_x_compliant" ) ) );
                    addSelectTo( configProperties, ConfigKey.COMPATIBILITY_LEVEL, settings, catVal );
                    break;
                }
            case "group.ErrorHandling" :
                addTo( configProperties, ConfigKey.TOLERATE_ERRORS, settings );
                addTo( configProperties, ConfigKey.MAXIMUM_ERRORS, settings );
                break;
            case "group.performance.database" :
                addTo( configProperties, ConfigKey.MAX_CONNECTIONS, settings );
                // Minute-based units for the pool timeout and second-based units for login and
                // query timeouts. The units chosen here must agree with the unit names that
                // validate passes for the same keys.
                addUnitTo( configProperties, ConfigKey.CONNECTION_POOL_TIMEOUT, settings, createMinuteUnits( settings ) );
                addUnitTo( configProperties, ConfigKey.LOGIN_TIMEOUT, settings, createSecondUnits( settings ) );
                addUnitTo( configProperties, ConfigKey.QUERY_TIMEOUT, settings, createSecondUnits( settings ) );
                addTo( configProperties, ConfigKey.METADATACACHE_ENABLED, settings );
                addUnitTo( configProperties, ConfigKey.METADATACACHE_TIMEOUT, settings, createMinuteUnits( settings ) );
                break;
            case "group.performance.report" :
                addTo( configProperties, ConfigKey.STOP_AFTER_PAGE, settings );
                addTo( configProperties, ConfigKey.ROW_LIMIT, settings );
                addTo( configProperties, ConfigKey.CROSSTAB_CELL_LIMIT, settings );
                break;
            case "group.custom" :
                {
                    if( !isDesigner() )
                    {
                        ConfigAction[] actions = new ConfigAction[]{new ConfigAction(
                            translate( settings, ConfigKey.LIB_DIRECTORY.getKey() + ".add" ) )};
                        addTableFromSettingsTo( configProperties, settings, ConfigKey.LIB_DIRECTORY, "Directory",
                                                translate( settings, ConfigKey.LIB_DIRECTORY.getKey() + ".placeholder" ), actions );
                    }

                    ConfigAction[] actions = new ConfigAction[]{new ConfigAction(
                        translate( settings, ConfigKey.FORMULA_EXPANDER_CLASS.getKey() + ".add" ) )};
                    addTableFromSettingsTo( configProperties, settings, ConfigKey.FORMULA_EXPANDER_CLASS, "SimpleText",
                                            translate( settings, ConfigKey.FORMULA_EXPANDER_CLASS.getKey() + ".placeholder" ), actions );
                    if( !isDesigner() )
                    {
                        addTo( configProperties, ConfigKey.PROPERTY_CHECKER, settings );
                    }
                    if( !isDesigner() )
                    {
                        ConfigAction[] filterActions = new ConfigAction[]{new ConfigAction(
                            translate( settings, ConfigKey.SERVLET_FILTER.getKey() + ".add" ) )};
                        addTableFromSettingsTo( configProperties, settings, ConfigKey.SERVLET_FILTER, "SimpleText",
                                                translate( settings, ConfigKey.SERVLET_FILTER.getKey() + ".placeholder" ), filterActions );
                    }
                    addTo( configProperties, ConfigKey.LANGUAGE_RESOURCE, settings );
                    break;
                }
            case "group.collation" :
                {
                    addTo( configProperties, ConfigKey.COLLATION_DEFAULTCOLLATION, settings );
                    addTo( configProperties, ConfigKey.COLLATION_LOCALE, settings );
                    List<LocalizedKey> values = new ArrayList<>();
                    values.add( new LocalizedKey( "PRIMARY", "Primary" ) );
                    values.add( new LocalizedKey( "SECONDARY", "Secondary" ) );
                    values.add( new LocalizedKey( "TERTIARY", "Tertiary" ) );
                    values.add( new LocalizedKey( "IDENTICAL", "Identical" ) );
                    addSelectTo( configProperties, ConfigKey.COLLATION_STRENGTH, settings, values );
                    break;
                }
            case "group.cache.report" :
                {
                    List<LocalizedKey> catVal = new ArrayList<>();
                    catVal.add( new LocalizedKey( "0", translate( settings, "MemoryCache" ) ) );

                    // Starts as the current CACHE_TYPE and may be overridden below before it is
                    // handed to addSelectTo.
                    String selectedValue = settings.getValue( ConfigKey.CACHE_TYPE );
                    // For Plus outside the designer, all four cache types "0" to "3" are offered.
                    // Otherwise only memory cache "0" is a regular option.
                    if( settings.isPlus() && !isDesigner() )
                    {
                        catVal.add( new LocalizedKey( "1", translate( settings, "DBCache" ) ) );
                        catVal.add( new LocalizedKey( "2", translate( settings, "HDCache" ) ) );
                        catVal.add( new LocalizedKey( "3", translate( settings, "ExtDBCache" ) ) );
                    }
                    else if( !selectedValue.equals( "0" ) && !settings.keySet().contains( ConfigKey.CACHE_TYPE.getKey() ) )
                    {
                        // Reached when Plus cache types are unavailable, the value is not "0", and
                        // CACHE_TYPE is not among settings.keySet(). The select then shows memory
                        // cache as chosen. For example, a value of "2" from outside the key set is
                        // displayed as "0".
                        selectedValue = "0";
                    }
                    else
                    {
                        // Reached when the value is "0" or CACHE_TYPE is in the key set. A stored
                        // Plus-only value is listed once more with the "disabledNeedPlus" suffix,
                        // so the current choice stays visible.
                        String text = ", " + translate( settings, "disabledNeedPlus" );
                        // For "0" no case matches and only memory cache is listed. An unexpected
                        // value also adds nothing here.
                        switch( selectedValue )
                        {
                            case "1" :
                                catVal.add( new LocalizedKey( "1", translate( settings, "DBCache" ) + text ) );
                                break;
                            case "2" :
                                catVal.add( new LocalizedKey( "2", translate( settings, "HDCache" ) + text ) );
                                break;
                            case "3" :
                                catVal.add( new LocalizedKey( "3", translate( settings, "ExtDBCache" ) + text ) );
                                break;
                        }
                    }
                    // Uses the overload that takes an explicit selected value, so the replacement
                    // "0" from above is what the select shows.
                    addSelectTo( configProperties, ConfigKey.CACHE_TYPE, selectedValue, settings, catVal );

                    addUnitTo( configProperties, ConfigKey.ENGINE_CACHE_TIMEOUT, settings, createMinuteUnits( settings ) );

                    addTo( configProperties, ConfigKey.RELOAD_ON_NEW_REQUEST, settings );
                    break;
                }
            case "group.cache.db" :
                addTo( configProperties, ConfigKey.CACHE_DB_URL, settings );
                addTo( configProperties, ConfigKey.CACHE_DB_USERNAME, settings );
                // Shown with the "Password" editor. save encrypts only the two signing passwords,
                // so this value is stored and later read in action() as entered.
                addTo( configProperties, ConfigKey.CACHE_DB_PASSWORD, "Password", settings );
                addTo( configProperties, ConfigKey.CACHE_DB_DRIVERCLASS, settings );
                break;
            case "group.cache.hd" :
                // The last argument is the hard-disk cache's default directory, taken from
                // HardDiskExternalDataWriterFactory.
                addTo( configProperties, ConfigKey.CACHE_HD_ROOT_DIRECTORY, "Directory", settings,
                       HardDiskExternalDataWriterFactory.getDefaultDir().toString() );
                break;
            case "group.cache.rowsource" :
                addTo( configProperties, ConfigKey.ROWSOURCE_CACHE_ENABLED, settings );
                addUnitTo( configProperties, ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE, settings, createSecondUnits( settings ) );
                break;
            case "group.pdfExport" :
                // Stored values are the numeric strings; only the labels are translated.
                List<LocalizedKey> values = new ArrayList<>();
                values.add( new LocalizedKey( "932", translate( settings, "japanese" ) ) );
                values.add( new LocalizedKey( "936", translate( settings, "simplifiedChinese" ) ) );
                values.add( new LocalizedKey( "950", translate( settings, "traditionalChinese" ) ) );
                addSelectTo( configProperties, ConfigKey.PDF_ASIAN_FONT_ENCODING, settings, values );
                addTo( configProperties, ConfigKey.MAP_TO_ADOBE_FONTS, settings );
                addTo( configProperties, ConfigKey.PDF_REPLACE_MISSING_CHAR, settings );
                addTo( configProperties, ConfigKey.COMPRESSED_PDF, settings );
                addTo( configProperties, ConfigKey.TAGGED_PDF, settings );
                break;
            case "group.pdf.fontReplace" :
                addTo( configProperties, ConfigKey.PDF_REPLACE_NOT_EMBEDDED_FONTS, settings);
                // Each list gets its default rows from a fresh PdfReplacementFonts.
                // addStringTableTo turns every default font name into one table row.
                addStringTableTo( configProperties, settings, ConfigKey.PDF_SANSSERIF_FONT_LIST, new PdfReplacementFonts().getSansSerifFonts() );
                addStringTableTo( configProperties, settings, ConfigKey.PDF_SERIF_FONT_LIST, new PdfReplacementFonts().getSerifFonts() );
                addStringTableTo( configProperties, settings, ConfigKey.PDF_MONOSPACED_FONT_LIST, new PdfReplacementFonts().getMonospacedFonts() );
                break;
            case "group.pdfSigning" :
                {
                    addTo( configProperties, ConfigKey.SIGN_PDF_ENABLED, settings );
                    List<LocalizedKey> formats = new ArrayList<>();
                    // The keystore types have a null label, so the raw key is the only text
                    // offered.
                    formats.add( new LocalizedKey( "JKS", null ) );
                    formats.add( new LocalizedKey( "JCEKS", null ) );
                    formats.add( new LocalizedKey( "PKCS12", null ) );
                    addSelectTo( configProperties, ConfigKey.SIGN_KEYSTORE_TYPE, settings, formats );
                    addTo( configProperties, ConfigKey.SIGN_KEYSTORE_FILE, "File", settings );
                    // The stored signing passwords are encrypted by save, so they are decrypted
                    // here before being placed into the password fields.
                    addPasswordTo( configProperties, ConfigKey.SIGN_KEYSTORE_PASSWORD,
                                   Encryption.decrypt( settings.getValue( ConfigKey.SIGN_KEYSTORE_PASSWORD ) ), settings );
                    addTo( configProperties, ConfigKey.SIGN_KEY_NAME, settings );
                    addPasswordTo( configProperties, ConfigKey.SIGN_KEY_PASSWORD, Encryption.decrypt( settings.getValue( ConfigKey.SIGN_KEY_PASSWORD ) ), settings );
                    break;
                }
            case "group.ps" :
                addTo( configProperties, ConfigKey.USE_SET_PAGE_DEVICE, settings );
                addTo( configProperties, ConfigKey.USE_IMAGE_COMPRESSION, settings );
                break;
            case "group.fontmapping.ps" :
                // Editable selects whose suggestions come from getSelectValues for the same key.
                // The key's own default is passed as the fifth argument.
                addTo( configProperties, ConfigKey.FONTMAPPING_PS_SERIF, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_PS_SERIF.getDefault() );
                addTo( configProperties, ConfigKey.FONTMAPPING_PS_SANSSERIF, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_PS_SANSSERIF.getDefault() );
                addTo( configProperties, ConfigKey.FONTMAPPING_PS_MONOSPACED, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_PS_MONOSPACED.getDefault() );
                break;
            case "group.fontmapping.rtf" :
                addTo( configProperties, ConfigKey.FONTMAPPING_RTF_SERIF, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_RTF_SERIF.getDefault() );
                addTo( configProperties, ConfigKey.FONTMAPPING_RTF_SANSSERIF, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_RTF_SANSSERIF.getDefault() );
                addTo( configProperties, ConfigKey.FONTMAPPING_RTF_MONOSPACED, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_RTF_MONOSPACED.getDefault() );
                break;
            case "group.fontmapping.xls" :
                addTo( configProperties, ConfigKey.FONTMAPPING_XLS_SERIF, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_XLS_SERIF.getDefault() );
                addTo( configProperties, ConfigKey.FONTMAPPING_XLS_SANSSERIF, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_XLS_SANSSERIF.getDefault() );
                addTo( configProperties, ConfigKey.FONTMAPPING_XLS_MONOSPACED, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_XLS_MONOSPACED.getDefault() );
                break;
            case "group.xls" :
                {
                    List<LocalizedKey> formats = new ArrayList<>();
                    // Resource keys for the options are the setting key plus a dot plus the option
                    // value, e.g. the key followed by ".oneline".
                    String key = ConfigKey.XLS_CELLDISTRIBUTION.getKey() + '.';
                    formats.add( new LocalizedKey( "staticlayout", translate( settings, key + "staticlayout" ) ) );
                    formats.add( new LocalizedKey( "oneline", translate( settings, key + "oneline" ) ) );
                    formats.add( new LocalizedKey( "linebreak", translate( settings, key + "linebreak" ) ) );
                    formats.add( new LocalizedKey( "multicells", translate( settings, key + "multicells" ) ) );
                    formats.add( new LocalizedKey( "mergecells", translate( settings, key + "mergecells" ) ) );
                    formats.add( new LocalizedKey( "singlecell", translate( settings, key + "singlecell" ) ) );
                    addSelectTo( configProperties, ConfigKey.XLS_CELLDISTRIBUTION, settings, formats );
                    addTo( configProperties, ConfigKey.XLS_CELLTRUNCATE, settings );
                    break;
                }
            case "group.textExport" :
                {
                    addTo( configProperties, ConfigKey.TXT_FONTNAME, "SelectEdit", settings, ConfigKey.TXT_FONTNAME.getDefault() );
                    // The units for the text export font size. Pixel has factor 1, points 72/96 =
                    // 0.75 and twips 15, while the other factors are fixed literals. validate
                    // checks this size with the "pixel" label.
                    List<UnitConfigProperty.Unit> units = new ArrayList<>();
                    units.add( new UnitConfigProperty.Unit( 72. / 6912., translate( settings, "inch" ) ) );
                    units.add( new UnitConfigProperty.Unit( 0.026455026455026454, translate( settings, "cm" ) ) );
                    units.add( new UnitConfigProperty.Unit( 0.26455026455026454, translate( settings, "mm" ) ) );
                    units.add( new UnitConfigProperty.Unit( 72. / 96., translate( settings, "points" ) ) );
                    units.add( new UnitConfigProperty.Unit( 1., translate( settings, "pixel" ) ) );
                    units.add( new UnitConfigProperty.Unit( 15., translate( settings, "twips" ) ) );
                    addUnitTo( configProperties, ConfigKey.TXT_FONTSIZE, settings, units );
                    break;
                }
            case "group.reportLocations" :
                addTo( configProperties, ConfigKey.REPOSITORY_ENABLED, settings );
                break;
            case "reportlocations.group.permitted" :
                {
                    addTo( configProperties, ConfigKey.FILELOCATION_ENABLED, settings );
                    addTo( configProperties, ConfigKey.JNDILOCATION_ENABLED, settings );
                    // Repository locations can be permitted only for Plus and only when the
                    // "repository" plugin is loaded. addConditionsTo still adds a rule for
                    // REPOLOCATION_ENABLED without that check.
                    if( settings.isPlus() && ServerPluginManager.getInstance().isPluginLoaded( "repository" ) )
                    {
                        addTo( configProperties, ConfigKey.REPOLOCATION_ENABLED, settings );
                    }
                    addTo( configProperties, ConfigKey.LOCALHOST_ENABLED, settings );
                    // The table's add-button label and placeholder use the "repository."
                    // resources, not ones derived from ConfigKey.REPOSITORY.
                    ConfigAction[] actions = new ConfigAction[]{new ConfigAction( translate( settings, "repository.add" ) )};
                    addTableFromSettingsTo( configProperties, settings, ConfigKey.REPOSITORY, "SimpleText",
                                            translate( settings, "repository.placeholder" ), actions );
                    break;
                }
            case "group.urlParameter.column1" :
                {
                    // These flags use addBooleanPropertyTo, which derives each weight from the set
                    // size, so the call order fixes the display order.
                    addBooleanPropertyTo( configProperties, ConfigKey.ALLOW_PARAM_DATASOURCE, settings );
                    addBooleanPropertyTo( configProperties, ConfigKey.ALLOW_PARAM_PASSWORD, settings );
                    addBooleanPropertyTo( configProperties, ConfigKey.ALLOW_PARAM_PROMPT, settings );
                    addBooleanPropertyTo( configProperties, ConfigKey.ALLOW_PARAM_INIT, settings );
                    break;
                }
            case "group.urlParameter.column2" :
                {
                    addBooleanPropertyTo( configProperties, ConfigKey.ALLOW_PARAM_SF, settings );
                    addBooleanPropertyTo( configProperties, ConfigKey.ALLOW_PARAM_GF, settings );
                    addBooleanPropertyTo( configProperties, ConfigKey.ALLOW_PARAM_STOPAFTERPAGE, settings );
                    break;
                }
        }
    }

    /**
     * Builds a Boolean field directly instead of via addTo. The label comes from the key and the
     * tooltip from the key plus ".tooltip". The current value is passed as the stored string from
     * settings.
     */
    private void addBooleanPropertyTo(Set<ConfigProperty> configProperties, ConfigKey key, ConfigStructureSettings settings) {
        String type = "Boolean";
        // Derives the weight from how many properties are already in the set. Starting with an
        // empty set, the four column1 flags get weights 0, 100, 200 and 300.
        int weight = configProperties.size() * 100;
        configProperties.add( new BooleanConfigProperty( weight, key.getKey(), type, translate( settings, key.getKey() ),
                                                         null, translate( settings, key.getKey() + ".tooltip" ),
                                                         settings.getValue( key ) ) );
    }

    /**
     * Adds a one column table whose rows are filled with the given default strings.
     */
    private void addStringTableTo( Set<ConfigProperty> configProperties, ConfigStructureSettings settings, ConfigKey fontPath, List<String> dflt )
    {
        // A null default list gives a table with no rows. Otherwise each default string becomes a
        // one-column row, e.g. ["A","B"] becomes [["A"],["B"]].
        List<String[]> value = new ArrayList<>();
        if( dflt != null )
        {
            for( String string : dflt )
            {
                value.add( new String[]{string} );
            }
        }

        // The row descriptor uses the "SelectEdit" editor, so each cell can use the font
        // suggestions that getSelectValues returns for this key.
        ConfigProperty descriptor = new ConfigProperty( 100, fontPath.getKey(), "SelectEdit", null, "", null, null );
        ConfigAction[] actions = new ConfigAction[]{new ConfigAction( translate( settings, fontPath.getKey() + ".add" ) )};
        // The table itself is "SimpleText", and its add-button label is the key plus ".add".
        addTableTo( configProperties, fontPath.getKey(), "SimpleText", settings, value, actions, descriptor );
    }

    /**
     * A null categoryKey runs the checks of every category below. A specific key runs only the
     * matching block. Messages accumulate in the passed list; nothing is thrown.
     */
    @Override
    public void validate(@Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                         ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings)
    {

        // Wraps the messages list and settings. Every validator call appends its findings to that
        // same list.
        ConfigValidator validator = new ConfigValidator( messages, settings );

        // The ranges are inclusive bounds. ROW_LIMIT's upper bound of 2147483647 equals
        // Integer.MAX_VALUE, so any non-negative int passes.
        if( categoryKey == null || categoryKey.equals( "category.performance" ) )
        {
            String minutes = translate( settings, "Minutes" );
            String seconds = translate( settings, "Seconds" );
            validator.validateNumberRange( ConfigKey.MAX_CONNECTIONS, 0, 1000 );
            // The unit name is only passed to the validator alongside the bounds. It must name the
            // same unit as the factor-1 unit of the field's unit list.
            validator.validateUnitNumberRange( ConfigKey.CONNECTION_POOL_TIMEOUT, 0, 1000, minutes );
            validator.validateUnitNumberRange( ConfigKey.LOGIN_TIMEOUT, 0, 10000, seconds );
            validator.validateUnitNumberRange( ConfigKey.QUERY_TIMEOUT, 0, 10000, seconds );
            validator.validateUnitNumberRange( ConfigKey.METADATACACHE_TIMEOUT, 0, 10000, minutes );
            validator.validateNumberRange( ConfigKey.STOP_AFTER_PAGE, 0, 100000 );
            validator.validateNumberRange( ConfigKey.ROW_LIMIT, 0, 2147483647 );
            validator.validateNumberRange( ConfigKey.CROSSTAB_CELL_LIMIT, 0, 10000 );
        }

        if( categoryKey == null || categoryKey.equals( "category.font" ) )
        {
            // Only a font path table changed in this edit is checked. An unchanged stored value is
            // not re-examined.
            String[][] value = (String[][])settings.getChangedValue( ConfigKey.FONT_PATH, String[][].class );
            if( value != null )
            {
                for( String[] column : value )
                {
                    // Only the first column of each row holds the directory, and it is trimmed
                    // before the existence check.
                    validator.checkDirectoryExists( ConfigKey.FONT_PATH, column[0].trim() );
                }
            }
        }

        if( categoryKey == null || categoryKey.equals( "category.behavior" ) )
        {
            // Compared as the string "false", matching the condition that enables MAXIMUM_ERRORS
            // only then.
            String bool = settings.getValue( ConfigKey.TOLERATE_ERRORS );
            if( "false".equals( bool ) )
            {
                validator.validateNumberRange( ConfigKey.MAXIMUM_ERRORS, 0, 10000 );
            }
        }

        if( categoryKey == null || categoryKey.equals( "category.custom" ) )
        {
            // Library directories are checked only outside the designer, as in addPropertiesTo.
            // checkNeedRestart flags LIB_DIRECTORY before its entries are examined.
            if( !isDesigner() )
            {
                validator.checkNeedRestart( ConfigKey.LIB_DIRECTORY );
                validateLibDirectories( messages, settings );
            }

            // The property checker must name a PropertiesChecker and the servlet filter a
            // javax.servlet.Filter. The formula expander class is checked without a required type.
            validator.validateClassName( ConfigKey.FORMULA_EXPANDER_CLASS, true );
            if( !isDesigner() )
            {
                validator.validateClassName( ConfigKey.PROPERTY_CHECKER, false, PropertiesChecker.class );
                validator.validateClassName( ConfigKey.SERVLET_FILTER, true, Filter.class );
            }

            // An empty bundle name skips the check.
            String bundleName = settings.getValue( ConfigKey.LANGUAGE_RESOURCE );
            if( !bundleName.isEmpty() )
            {
                try
                {
                    // Tries to load the bundle for the default locale. Any Throwable, including
                    // linkage errors, becomes one Invalid message on LANGUAGE_RESOURCE.
                    LoaderUtils.getBundle( bundleName, Locale.getDefault(), this );
                }
                catch( Throwable ex )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                           translate( settings, "error.validator.resourcebundle.notfound",
                                                                      bundleName ),
                                                           ConfigKey.LANGUAGE_RESOURCE ) );
                }
            }
            // Checked only when isValidatable says so for the passed conditions. addConditionsTo
            // makes COLLATION_LOCALE editable only while the default collation is off.
            if( settings.isValidatable( ConfigKey.COLLATION_LOCALE, conditions  ) )
            {
                validator.validateLocale( ConfigKey.COLLATION_LOCALE );
            }
        }

        if( categoryKey == null || categoryKey.equals( "category.cache" ) )
        {
            if( !isDesigner() )
            {
                // The hard-disk directory is checked only outside the designer and only when
                // isValidatable allows it for the passed conditions. addConditionsTo shows that
                // group only for CACHE_TYPE "2".
                if( settings.isValidatable( ConfigKey.CACHE_HD_ROOT_DIRECTORY, conditions  ) )
                {
                    validator.checkDirectoryExists( ConfigKey.CACHE_HD_ROOT_DIRECTORY );
                }
            }
            String minutes = translate( settings, "Minutes" );
            validator.validateUnitNumberRange( ConfigKey.ENGINE_CACHE_TIMEOUT, 0, 10000, minutes );
            // The row-source TTL has no upper limit below Integer.MAX_VALUE and is checked only
            // when its enabling condition allows validation.
            if( settings.isValidatable( ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE, conditions  ) )
            {
                String seconds = translate( settings, "Seconds" );
                validator.validateUnitNumberRange( ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE, 0, Integer.MAX_VALUE, seconds );
            }
        }

        if( categoryKey == null || categoryKey.equals( "category.pdfExport" ) )
        {
            // The keystore location may be a file or an HTTP URL. It is checked only for Plus and
            // only while signing allows validation.
            if( settings.isPlus() )
            {
                if( settings.isValidatable( ConfigKey.SIGN_KEYSTORE_FILE, conditions  ) )
                {
                    validator.validateFileOrHttpURL( ConfigKey.SIGN_KEYSTORE_FILE );
                }
            }
        }
        if( categoryKey == null || categoryKey.equals( "category.textExport" ) )
        {
            // Checks the text export font name against installed fonts, then its size within 3 to
            // 600 in the pixel unit.
            validateFontName( ConfigKey.TXT_FONTNAME, messages, settings );
            validator.validateUnitNumberRange( ConfigKey.TXT_FONTSIZE, 3, 600, translate( settings, "pixel" ) );
        }
        if( categoryKey == null || categoryKey.equals( "category.reportLocations" ) )
        {
            // parseBoolean yields false for null or any text other than "true", so entries are
            // checked only when the switch is clearly on.
            boolean isEnabled = Boolean.parseBoolean( settings.getValue( ConfigKey.REPOSITORY_ENABLED ) );
            if( isEnabled )
            {
                // Prefers the edited table. Otherwise the saved string, comma or semicolon
                // separated, is split into the same one-column row shape.
                String[][] repValue = (String[][])settings.getChangedValue( ConfigKey.REPOSITORY, String[][].class );
                if( repValue == null )
                {
                    repValue = splitToRows( settings.getOriginalValue( ConfigKey.REPOSITORY ) ).toArray( new String[0][0] );
                }
                for( String[] column : repValue )
                {
                    String repo = column[0];
                    // An entry naming an existing local file or directory passes. Anything else
                    // must be a valid URL. For example, "reports/a" passes only if it exists on
                    // disk.
                    if( !new File( repo ).exists() )
                    {
                        validator.validateURL( repo, ConfigKey.REPOSITORY );
                    }
                }
            }
        }
    }

    /**
     * Validates the additional lib directories
     * 
     * @param messages a messages list
     * @param settings the settings object
     */
    private void validateLibDirectories(@Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings)
    {
        // list contains the additional lib directories
        HashSet<String> jars = new HashSet<>();
        // Reads the edited table if there is one, else the stored string. Both paths keep trimmed,
        // non-blank first columns in a HashSet, so duplicates collapse and the iteration order is
        // not the input order.
        String[][] configJars = (String[][])settings.getChangedValue( ConfigKey.LIB_DIRECTORY, String[][].class );
        if( configJars != null )
        {
            // get the additional directories from the array
            for( String[] configJar : configJars )
            {
                // Trimming first means an entry of only spaces is dropped, not reported.
                String dir = configJar[0].trim();
                if( dir.length() > 0 )
                {
                    jars.add( dir );
                }
            }
        }
        else
        {
            // get the additional directories from the list of value
            for( String[] configJar : splitToRows( settings.getValue( ConfigKey.LIB_DIRECTORY ) ) )
            {
                // Same filtering as above, applied to the rows that splitToRows built from the
                // saved value.
                String dir = configJar[0].trim();
                if( dir.length() > 0 )
                {
                    jars.add( dir );
                }
            }
        }


        // validates all jars and directories
        StringBuilder notFoundFiles = new StringBuilder();
        // The entries are validated in three steps: separators, then existing files, then entries
        // that are neither file nor directory. All unfound names are collected and reported
        // together in a single message.
        for( String lib : jars )
        {
            // save joins entries with ',' and splitToRows splits on ',' and ';', so an entry
            // containing either would come back as several entries.
            if( lib.contains( "," ) )
            {
                // comma not allowed
                messages.add(
                    new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                             translate( settings, "error.validator.libDirectories.invalidChar", ",", lib ),
                                             ConfigKey.LIB_DIRECTORY ) );
                // The first entry with a forbidden separator ends validation with that one
                // message. No not-found message is added in that case.
                return;
            }
            if( lib.contains( ";" ) )
            {
                // semicolon neither
                messages.add(
                    new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                             translate( settings, "error.validator.libDirectories.invalidChar", ";", lib ),
                                             ConfigKey.LIB_DIRECTORY ) );
                return;
            }
            // An existing directory passes without further checks.
            File file = new File( lib );
            // An existing file passes only with a .jar, .zip, .dll or .exe ending. Otherwise its
            // name is added to the not-found list.
            if( file.isFile() )
            {
                // only jar, zip, dll and exe files are allowed as files
                if( !lib.endsWith( ".jar" ) && !lib.endsWith( ".zip" ) && !lib.endsWith( ".dll" ) && !lib.endsWith( ".exe" ) )
                {
                    if( notFoundFiles.length() > 0 )
                    {
                        notFoundFiles.append( ", " );
                    }
                    notFoundFiles.append( lib );
                }
            }
            else if( !file.isDirectory() )
            {
                if( lib.endsWith( ".jar" ) || lib.endsWith( ".zip" ) || lib.endsWith( ".dll" ) || lib.endsWith( ".exe" ) )
                {
                    try
                    {
                        // may be a URL
                        new URL( lib );
                        // Skips the reporting below for an entry that parses as a URL.
                        continue;
                    }
                    catch( MalformedURLException e )
                    {
                        // not a valid URL, ignore the exception and show a message
                    }
                }
                // Names are joined with ", ". For example, missing entries "a" and "b" produce "a,
                // b" in one message.
                if( notFoundFiles.length() > 0 )
                {
                    notFoundFiles.append( ", " );
                }
                notFoundFiles.append( lib );
            }
        }
        // The message is added only if at least one entry could not be found.
        if( notFoundFiles.length() > 0 )
        {
            messages.add(
                new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                         translate( settings, "error.validator.libDirectories.notfound", notFoundFiles ),
                                         ConfigKey.LIB_DIRECTORY ) );
        }
    }

    /**
     * Runs the buttons declared by the property groups and conditions. The result is always
     * reported as a message; unknown keys do nothing.
     */
    @Override
    public void action(String actionKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings)
    {
        switch( actionKey )
        {
            case "action.pdf.keystroke" :
                {
                    // Reads the keystore type, file and key name as stored, and decrypts both
                    // passwords, since save stores them encrypted. A null result from
                    // validateKeyStore means the keystore and key checked out.
                    String errorMsg = BaseUtils.validateKeyStore( settings.getValue( ConfigKey.SIGN_KEYSTORE_TYPE ),
                                                                  settings.getValue( ConfigKey.SIGN_KEYSTORE_FILE ),
                                                                  Encryption.decrypt( settings.getValue( ConfigKey.SIGN_KEYSTORE_PASSWORD ) ),
                                                                  settings.getValue( ConfigKey.SIGN_KEY_NAME ),
                                                                  Encryption.decrypt( settings.getValue( ConfigKey.SIGN_KEY_PASSWORD ) ) );

                    if( errorMsg != null )
                    {
                        // The null key attaches the message to no particular field.
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, errorMsg, (String)null ) );
                    }
                    else
                    {
                        messages.add(
                            new ConfigValidationMsg( ConfigValidationMsg.Type.Valid, translate( settings, "pdfKeystoreValidateValid" ),
                                                     (String)null ) );
                    }
                    break;
                }
            case "action.clear.cache" :
                {
                    // Clears the global cache. This button exists only when the settings edit the
                    // current configuration, see addPropertyGroupsTo.
                    Cache cache = Cache.getCache();
                    try
                    {
                        cache.clear();
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid, translate( settings, "action.clear.cache.ok" ),
                                                               "action.clear.cache" ) );
                    }
                    catch( ReportException e )
                    {
                        // A ReportException is logged and also shown to the user in readable form.
                        // The message is attached to the action key, not to a field.
                        LogManager.getConfigLogger().error( e );
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, StringFunctions.getUserFriendlyErrorMessage( e ),
                                                               "action.clear.cache" ) );
                    }
                    break;
                }
            case "action.db.validate" :
                {
                    // The four connection values are read as stored. The password is passed
                    // unchanged because save does not encrypt it.
                    String url = settings.getValue( ConfigKey.CACHE_DB_URL );
                    String user = settings.getValue( ConfigKey.CACHE_DB_USERNAME );
                    String password = settings.getValue( ConfigKey.CACHE_DB_PASSWORD );
                    String driver = settings.getValue( ConfigKey.CACHE_DB_DRIVERCLASS );

                    // validateSettings returns null on success or an error text, which is shown as
                    // the Invalid message.
                    RepoDatabaseValidator validator = new RepoDatabaseValidator( url, user, password, driver, null );
                    String msg = validator.validateSettings();
                    if( msg == null )
                    {
                        messages.add(
                            new ConfigValidationMsg( ConfigValidationMsg.Type.Valid, translate( settings, "cacheDbValidateValid" ),
                                                     "action.db.validate" ) );
                    }
                    else
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, msg, "action.db.validate" ) );
                    }
                    break;
                }
        }
    }

    /**
     * Converts UI values before storing, for the listed keys only. It returns SAVE when it stored
     * the value itself and NONE for every other key.
     */
    @Override
    public ConfigStructure.SaveState save(String key, String value, @Nonnull ConfigStructureSettings settings)
    {
        switch( key )
        {
            case "FontPath" :
            case "libDirectory" :
            case "formulaExpanderClass" :
            case "servlet.filter" :
                // The table arrives as JSON rows and is stored as the first columns joined by
                // commas, the form splitToRows reads back.
                settings.save( key, toStoredValue( value, false ) );
                return ConfigStructure.SaveState.SAVE;
            case "repository" :
                // Repository entries that exist as local paths are turned into file URLs before
                // joining.
                settings.save( key, toStoredValue( value, true ) );
                return ConfigStructure.SaveState.SAVE;
            case "sign.keystore.password" :
            case "sign.key.password" :
                // Stored encrypted. addPropertiesTo and action() decrypt these two values before
                // use.
                settings.save( key, Encryption.encrypt( value ) );
                return ConfigStructure.SaveState.SAVE;
            case "fontmapping.pdf.sansserifFontList" :
            case "fontmapping.pdf.serifFontList" :
            case "fontmapping.pdf.monospacedFontList" :
                // The replacement font lists are kept as a JSON array of names, not as
                // comma-joined text.
                settings.save( key, extractFirstColumnJson( value ) );
                return ConfigStructure.SaveState.SAVE;
            default :
                return ConfigStructure.SaveState.NONE;
        }
    }

    /**
     * The parameter named key holds the JSON table text. For example, [["a"],["b"]] yields "a,b",
     * and an empty table yields "".
     */
    private String toStoredValue( String key, boolean isUrl )
    {
        String[][] value1 = new Json().fromJson( key, String[][].class );
        StringBuilder buffer = new StringBuilder();
        for( String[] strings : value1 )
        {
            String entry = strings[0];
            if( isUrl )
            {
                // Only entries that exist on disk are converted. If getFileURL fails, the error is
                // logged and the plain path is kept.
                if( new File( entry ).exists() )
                {
                    try
                    {
                        entry = IOFunctions.getFileURL( entry ).toString();
                    }
                    catch( MalformedURLException e )
                    {
                        LogManager.getConfigLogger().error( e );
                    }
                }
            }
            // A comma is placed only between entries, so there is never a leading or trailing
            // separator.
            if( buffer.length() > 0 )
            {
                buffer.append( ',' );
            }
            buffer.append( entry );
        }
        return buffer.toString();
    }

    /**
     * Keeps only the first column of each JSON row. For example, [["Arial"],["Courier"]] becomes
     * ["Arial","Courier"].
     */
    private String extractFirstColumnJson( String key )
    {
        String[][] value1 = new Json().fromJson( key, String[][].class );
        List<String> entries = new ArrayList<>();
        for( String[] strings : value1 )
        {
            entries.add( strings[0] );
        }
        return new Json().toJson( entries );
    }

    /**
     * Creates all possible units for a minute
     *
     * @param settings the settings
     * @return all units
     */
    private List<UnitConfigProperty.Unit> createMinuteUnits(@Nonnull ConfigStructureSettings settings)
    {
        // The factors are relative to minutes, which has factor 1. Scaling by the factor makes 30
        // minutes appear as 0.5 hours or 1800 seconds.
        List<UnitConfigProperty.Unit> units = new ArrayList<>();
        units.add( new UnitConfigProperty.Unit( 1 / 60., translate( settings, "Hours" ) ) );
        units.add( new UnitConfigProperty.Unit( 1., translate( settings, "Minutes" ) ) );
        units.add( new UnitConfigProperty.Unit( 60., translate( settings, "Seconds" ) ) );
        return units;
    }

    /**
     * Creates all possible units for a second
     *
     * @param settings the settings
     * @return all units
     */
    private List<UnitConfigProperty.Unit> createSecondUnits(@Nonnull ConfigStructureSettings settings)
    {
        // The factors are relative to seconds, which has factor 1. Scaling by the factor makes 120
        // seconds appear as 2 minutes or 1/30 of an hour.
        List<UnitConfigProperty.Unit> units = new ArrayList<>();
        units.add( new UnitConfigProperty.Unit( 1 / 3600., translate( settings, "Hours" ) ) );
        units.add( new UnitConfigProperty.Unit( 1 / 60., translate( settings, "Minutes" ) ) );
        units.add( new UnitConfigProperty.Unit( 1., translate( settings, "Seconds" ) ) );
        return units;
    }

    /**
     * Split a string to the rows for addTableTo
     * 
     * @param str the string with ',' and ';' separator
     * @return list of all parts
     */
    private List<String[]> splitToRows(String str)
    {
        List<String[]> list = new ArrayList<>();
        // Both ',' and ';' separate rows, and StringTokenizer drops empty tokens. For example,
        // "a,,b;c" gives three rows and "" gives none; tokens are not trimmed.
        StringTokenizer st = new StringTokenizer( str, ",;" );
        while( st.hasMoreTokens() )
        {
            list.add( new String[]{st.nextToken()} );
        }
        return list;
    }

    /**
     * Adds a table whose rows are read from the value of the setting.
     *
     * @param configProperties the property list
     * @param settings the setting.
     * @param key the property key
     * @param type the editor type
     * @param placeholder the place holder
     * @param actions the actions
     */
    private void addTableFromSettingsTo(@Nonnull Set<ConfigProperty> configProperties, @Nonnull ConfigStructureSettings settings,
                                        @Nonnull ConfigKey key, String type, String placeholder, ConfigAction[] actions)
    {
        // The rows come from the current stored string, so a table shows the value as last saved.
        List<String[]> value = splitToRows( settings.getValue( key ) );
        // The descriptor carries the editor type and placeholder that the table uses for new rows.
        ConfigProperty descriptor = new ConfigProperty( 0, "", type, null, null, null, placeholder );
        addTableTo( configProperties, key.getKey(), type, settings, value, actions, descriptor );
    }

    /**
     * Adds a message only when the name is non-empty, a font list is available, and no installed
     * family matches it ignoring case.
     */
    private void validateFontName(@Nullable ConfigKey key, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings)
    {
        String fontName = settings.getValue( key );
        if( !fontName.isEmpty() )
        {
            // is font available?
            List<FontFamily> fontFamilies = JavaFontProvider.getJavaInstance().getAvailableFonts();
            // When the provider returns no list, the name cannot be checked and no message is
            // added.
            if( fontFamilies != null )
            {
                for( FontFamily name : fontFamilies )
                {
                    if( fontName.equalsIgnoreCase( name.getName() ) )
                    {
                        return;
                    }
                }
                // font not found
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "fontmapping.unknown", fontName ), key ) );
            }
        }
    }

    /**
     * Supplies suggestions for the SelectEdit font fields. Families whose name contains the
     * filter, ignoring case, are listed; an empty filter lists them all.
     */
    @Override
    @Nullable
    public List<LocalizedKey> getSelectValues(@Nonnull String key, String filter, ConfigStructureSettings set)
    {
        switch( key )
        {
            case "txt.fontname" :
            case "fontmapping.ps.serif" :
            case "fontmapping.ps.sansserif" :
            case "fontmapping.ps.monospaced" :
            case "fontmapping.rtf.serif" :
            case "fontmapping.rtf.sansserif" :
            case "fontmapping.rtf.monospaced" :
            case "fontmapping.xls.serif" :
            case "fontmapping.xls.sansserif" :
            case "fontmapping.xls.monospaced" :
            case "fontmapping.pdf.sansserifFontList" :
            case "fontmapping.pdf.serifFontList" :
            case "fontmapping.pdf.monospacedFontList" :
                {
                    JavaFontProvider fontProvider = JavaFontProvider.getJavaInstance();
                    List<FontFamily> fontFamilies = fontProvider.getAvailableFonts();
                    List<LocalizedKey> list = new ArrayList<>();
                    // Lowercasing both the filter and each family name makes the contains test
                    // case-insensitive.
                    filter = filter.toLowerCase();
                    if( fontFamilies != null )
                    {
                        for( FontFamily fontFamily : fontFamilies )
                        {
                            if( fontFamily.getName().toLowerCase().contains( filter ) )
                            {
                                // for pdf export show only embedded fonts
                                if( (!"fontmapping.pdf.sansserifFontList".equals( key ) && !"fontmapping.pdf.serifFontList".equals( key ) && !"fontmapping.pdf.monospacedFontList".equals( key ))
                                    || fontProvider.isEmbeddedFont( fontFamily ) )
                                {
                                    // For the three PDF replacement lists, only embedded fonts
                                    // pass; other keys accept any matching family. The label is
                                    // the localized name when one exists, otherwise null.
                                    list.add( new LocalizedKey( fontFamily.getName(), fontFamily.hasLocalizedName() ? fontFamily.getLocalizedName() : null ) );
                                }
                            }
                        }
                    }
                    return list;
                }
        }
        // Keys other than the font fields get null, not an empty list.
        return null;
    }
}
