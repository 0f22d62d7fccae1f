/*
 * Builds the report part of a configuration editor and handles what that editor sends back. It
 * adds a group, categories, icons, property groups, enable and visibility conditions, and
 * properties, each selected by a string key. The keys produced by one method are the keys matched
 * by the next: group, then category, then property group, then property. After editing, validate
 * checks the values, action runs the buttons attached to property groups, and save converts
 * certain values before writing them. Table settings are stored as one comma-separated string:
 * splitToRows turns that string into rows for display, and toStoredValue joins the edited JSON
 * rows back on save. The signing passwords are encrypted by save and decrypted for display and for
 * the keystore check.
 */
package com.inet.report.plugins.structure;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ConfigValidationMsg.Type;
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
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.config.ConfigKey;
import com.inet.report.config.util.RepoDatabaseValidator;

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

/**
 * Configuration structure provider for the report settings.
 */
public class ReportStructureProvider extends AbstractStructureProvider
{

    /**
     * Adds the single top-level group, with the number 300 and key "categorygroup.report".
     * addCategoriesTo matches this key, and the label is the translation of the same key.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groupSet, boolean isAdvancedActivated,
                             @Nonnull ConfigStructureSettings settings )
    {
        groupSet.add( new ConfigGroup( 300, "categorygroup.report", translate( settings, "categorygroup.report" ) ) );
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categorieSet, String groupKey,
                                 boolean isAdvancedActivated, @Nonnull ConfigStructureSettings settings )
    {
        // The switch has no default case, so any group key not listed here adds no categories.
        // Each category carries a number, its key, a translated label and a fourth string such as
        // "report-font".
        switch( groupKey )
        {
            case "categorygroup.report":
                // The font and behavior categories are added whether or not advanced mode is on.
                // The rest of the report categories need advanced mode.
                categorieSet.add( new ConfigCategory( 100, "category.font", translate( settings, "category.font" ),
                                                      "report-font" ) );
                categorieSet.add( new ConfigCategory( 200, "category.behavior",
                                                      translate( settings, "category.behavior" ), "report-behavior" ) );

                // Every key added in this block is also matched by getCategoryIcon,
                // addPropertyGroupsTo and validate. Renaming a key here means renaming it in all
                // of those switches too.
                if( isAdvancedActivated )
                {
                    categorieSet.add( new ConfigCategory( 300, "category.layout",
                                                          translate( settings, "category.layout" ), "report-layout" ) );
                    categorieSet.add( new ConfigCategory( 400, "category.performance",
                                                          translate( settings, "category.performance" ),
                                                          "report-performance" ) );
                    categorieSet.add( new ConfigCategory( 500, "category.custom",
                                                          translate( settings, "category.custom" ),
                                                          "report-customization" ) );
                    categorieSet.add( new ConfigCategory( 600, "category.cache",
                                                          translate( settings, "category.cache" ), "report-cache-index" ) );
                    categorieSet.add( new ConfigCategory( 700, "category.pdfExport",
                                                          translate( settings, "category.pdfExport" ),
                                                          "report-export-pdf" ) );
                    categorieSet.add( new ConfigCategory( 800, "category.postScriptExport",
                                                          translate( settings, "category.postScriptExport" ),
                                                          "report-export-ps" ) );
                    categorieSet.add( new ConfigCategory( 900, "category.richTextFormatExport",
                                                          translate( settings, "category.richTextFormatExport" ),
                                                          "report-export-rtf" ) );
                    categorieSet.add( new ConfigCategory( 1000, "category.msExcel",
                                                          translate( settings, "category.msExcel" ),
                                                          "report-export-xls" ) );
                    categorieSet.add( new ConfigCategory( 1100, "category.textExport",
                                                          translate( settings, "category.textExport" ),
                                                          "report-export-txt" ) );
                }
                break;
            // This group is not created in addGroupsTo. This provider only adds two categories to
            // it, and only in advanced mode.
            case "categorygroup.security":
                if( isAdvancedActivated )
                {
                    categorieSet.add( new ConfigCategory( 400, "category.reportLocations",
                                                          translate( settings, "category.reportLocations" ),
                                                          "security-report-locations" ) );
                    categorieSet.add( new ConfigCategory( 500, "category.urlParameter",
                                                          translate( settings, "category.urlParameter" ),
                                                          "security-report-url-parameter" ) );
                }
                break;
        }
    }

    /**
     * Looks up a 48-pixel PNG next to this class, using a path relative to its package. It returns
     * null for unknown keys, and Class.getResource also returns null if the named file cannot be
     * found.
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        switch( categoryKey )
        {
            case "category.font":
                return getClass().getResource( "font_48.png" );
            case "category.layout":
                return getClass().getResource( "layout_48.png" );
            case "category.behavior":
                return getClass().getResource( "behavior_48.png" );
            case "category.performance":
                return getClass().getResource( "performance_48.png" );
            case "category.custom":
                return getClass().getResource( "custom_48.png" );
            case "category.cache":
                return getClass().getResource( "cache_48.png" );
            case "category.pdfExport":
                return getClass().getResource( "export_pdf_48.png" );
            case "category.postScriptExport":
                return getClass().getResource( "export_ps_48.png" );
            case "category.richTextFormatExport":
                return getClass().getResource( "export_rtf_48.png" );
            case "category.msExcel":
                return getClass().getResource( "export_xls_48.png" );
            case "category.textExport":
                return getClass().getResource( "export_txt_48.png" );
            case "category.reportLocations":
                return getClass().getResource( "reportLocation_48.png" );
            case "category.urlParameter":
                return getClass().getResource( "urlparam_48.png" );
        }
        // Reached for every category key not listed above, including keys contributed by other
        // providers.
        return null;
    }

    /**
     * Maps each category to its property groups. Groups built with two arguments get no translated
     * label. Some groups also carry a ConfigAction, whose key is what action() later dispatches
     * on.
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> groupSet, @Nonnull String categoryKey,
                                     boolean isAdvancedActivated, @Nonnull ConfigStructureSettings settings )
    {
        switch( categoryKey )
        {
            case "category.font":
                groupSet.add( new ConfigPropertyGroup( 100, "group.font" ) );
                break;
            case "category.layout":
                groupSet.add( new ConfigPropertyGroup( 200, "group.layout" ) );
                break;
            case "category.behavior":
                // The general behavior group is added in every mode. The compatibility and
                // error-handling groups below need advanced mode.
                groupSet.add(
                    new ConfigPropertyGroup( 100, "group.generalBehavior", translate( settings, "group.generalBehavior" ) ) );
                if( isAdvancedActivated )
                {
                    groupSet.add( new ConfigPropertyGroup( 200, "group.CompatibilitySettings",
                                                           translate( settings, "group.CompatibilitySettings" ) ) );
                    groupSet.add(
                        new ConfigPropertyGroup( 300, "group.ErrorHandling", translate( settings, "group.ErrorHandling" ) ) );
                }
                break;
            case "category.performance":
                groupSet.add( new ConfigPropertyGroup( 300, "group.performance.database",
                                                       translate( settings, "group.performance.database" ) ) );
                groupSet.add( new ConfigPropertyGroup( 400, "group.performance.report",
                                                       translate( settings, "group.performance.report" ) ) );
                break;
            case "category.custom":
                groupSet.add( new ConfigPropertyGroup( 100, "group.custom" ) );
                // The collation settings group is offered only when ServerPluginManager has no
                // Collator implementations registered.
                if( ServerPluginManager.getInstance().get( Collator.class ).size() == 0 )
                {
                    groupSet.add(
                        new ConfigPropertyGroup( 200, "group.collation", translate( settings, "group.collation" ) ) );
                }
                break;
            case "category.cache":
                ConfigAction actionClearCache;
                // The clear-cache button is attached only when the settings being edited are the
                // configuration ConfigurationManager reports as current. The action clears the
                // global Cache.getCache() instance, which has nothing to do with any other
                // configuration. In every other case the report cache group gets a null action.
                if( settings.getConfiguration() == ConfigurationManager.getInstance().getCurrent() )
                {
                    actionClearCache = new ConfigAction( "action.clear.cache",
                                                         translate( settings, "action.clear.cache" ) );
                }
                else
                {
                    actionClearCache = null;
                }
                // In the designer only the row source cache group is created. The report, database
                // and hard disk cache groups, along with their actions, are left out.
                if( !isDesigner() )
                {
                    groupSet.add( new ConfigPropertyGroup( 100, "group.cache.report",
                                                           translate( settings, "group.cache.report" ), actionClearCache ) );
                    // The button key "action.db.validate" is handled in action(). It tests the
                    // cache database settings read from settings.
                    groupSet.add( new ConfigPropertyGroup( 200, "group.cache.db",
                                                           translate( settings, "group.cache.db" ),
                                                           new ConfigAction( "action.db.validate",
                                                                             translate( settings, "validate" ) ) ) );
                    // addConditionsTo makes this group and the database group visible only for
                    // cache types "2" and "1" respectively.
                    groupSet.add( new ConfigPropertyGroup( 300, "group.cache.hd",
                                                           translate( settings, "group.cache.hd" ) ) );
                }
                groupSet.add( new ConfigPropertyGroup( 400, "group.cache.rowsource",
                                                       translate( settings, "group.cache.rowsource" ) ) );
                break;
            case "category.pdfExport":
                groupSet.add( new ConfigPropertyGroup( 100, "group.pdfExport" ) );
                // PDF signing is offered only when settings.isPlus() is true. Its button key
                // "action.pdf.keystroke" is handled in action() and is enabled by a condition in
                // addConditionsTo.
                if( settings.isPlus() )
                {
                    groupSet.add( new ConfigPropertyGroup( 200, "group.pdfSigning",
                                                           translate( settings, "group.pdfSigning" ),
                                                           new ConfigAction( "action.pdf.keystroke",
                                                                             translate( settings, "validate" ) ) ) );
                }
                break;
            case "category.postScriptExport":
                groupSet.add( new ConfigPropertyGroup( 100, "group.ps" ) );
                groupSet.add( new ConfigPropertyGroup( 200, "group.fontmapping.ps",
                                                       translate( settings, "group.fontmapping.ps" ) ) );
                break;
            case "category.richTextFormatExport":
                groupSet.add( new ConfigPropertyGroup( 100, "group.fontmapping.rtf",
                                                       translate( settings, "group.fontmapping.rtf" ) ) );
                break;
            case "category.msExcel":
                groupSet.add( new ConfigPropertyGroup( 100, "group.fontmapping.xls",
                                                       translate( settings, "group.fontmapping.xls" ) ) );
                // The group key is "group.xls", but the label is the translation of "xls.cells".
                // addPropertiesTo matches the key "group.xls".
                groupSet.add( new ConfigPropertyGroup( 200, "group.xls", translate( settings, "xls.cells" ) ) );
                break;
            case "category.textExport":
                groupSet.add( new ConfigPropertyGroup( 100, "group.textExport" ) );
                break;
            case "category.reportLocations":
                groupSet.add( new ConfigPropertyGroup( 100, "group.reportLocations" ) );
                groupSet.add( new ConfigPropertyGroup( 200, "reportlocations.group.permitted",
                                                       translate( settings, "reportlocations.group.permitted" ) ) );
                break;
            case "category.urlParameter":
                // The URL parameter checkboxes are split into two groups, each set to twoColumns.
                // The properties of each group are listed under its own key in addPropertiesTo.
                ConfigPropertyGroup urlparam = new ConfigPropertyGroup( 100, "group.urlParameter.column1" );
                urlparam.setColumnSet( ConfigPropertyGroup.COLUMN_SET.twoColumns );
                groupSet.add( urlparam );
                urlparam = new ConfigPropertyGroup( 200, "group.urlParameter.column2" );
                urlparam.setColumnSet( ConfigPropertyGroup.COLUMN_SET.twoColumns );
                groupSet.add( urlparam );
                break;
        }
    }

    /**
     * Each condition links one property's value to another element being enabled or made visible.
     * The target is a property key, a group key or an action key. A new ConditionGenerator is
     * built on every call, and unknown categories add nothing.
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditionActionList, @Nonnull String categoryKey,
                                 boolean isAdvancedActivated, @Nonnull ConfigStructureSettings settings )
    {

        ConditionGenerator conditionGenerator = new ConditionGenerator();
        switch( categoryKey )
        {
            case "category.behavior":
                if( isAdvancedActivated )
                {
                    // MAXIMUM_ERRORS can be edited only while TOLERATE_ERRORS is false. validate
                    // applies the same rule: it range-checks MAXIMUM_ERRORS only when the stored
                    // value is the string "false".
                    conditionActionList.add( conditionGenerator.enableActionFor(
                        conditionGenerator.createCondition().property( ConfigKey.TOLERATE_ERRORS ).equals().value( false ),
                        ConfigKey.MAXIMUM_ERRORS ) );
                }
                break;
            case "category.performance":
                // The metadata cache timeout can be edited only while the metadata cache is turned
                // on.
                conditionActionList.add( conditionGenerator.enableActionFor(
                    conditionGenerator.createCondition().property( ConfigKey.METADATACACHE_ENABLED ).equals().value( true ),
                    ConfigKey.METADATACACHE_TIMEOUT ) );
                break;
            case "category.custom":
                // One condition object is shared by the locale and strength properties. Both can
                // be edited only when default collation is switched off.
                ConfigCondition bCondition = conditionGenerator.createCondition()
                                                               .property( ConfigKey.COLLATION_DEFAULTCOLLATION ).equals()
                                                               .value( false );
                conditionActionList.add( conditionGenerator.enableActionFor( bCondition, ConfigKey.COLLATION_LOCALE ) );
                conditionActionList.add( conditionGenerator.enableActionFor( bCondition, ConfigKey.COLLATION_STRENGTH ) );
                break;
            case "category.cache":
                // visibleActionFor targets group keys, not properties. The values "1" and "2" are
                // the DBCache and HDCache keys from the cache type select in addPropertiesTo. For
                // "0" and "3", neither of these conditions shows a group.
                conditionActionList.add( conditionGenerator.visibleActionFor( conditionGenerator.createCondition()
                                                                                                .property(
                                                                                                    ConfigKey.CACHE_TYPE )
                                                                                                .equals().value( "1" ),
                                                                              "group.cache.db" ) );
                conditionActionList.add( conditionGenerator.visibleActionFor( conditionGenerator.createCondition()
                                                                                                .property(
                                                                                                    ConfigKey.CACHE_TYPE )
                                                                                                .equals().value( "2" ),
                                                                              "group.cache.hd" ) );
                // The row source time to live can be edited only while the row source cache is
                // turned on. validate skips its range check when isValidatable says it is not
                // active.
                conditionActionList.add( conditionGenerator.enableActionFor( conditionGenerator.createCondition()
                                                                                               .property( ConfigKey.ROWSOURCE_CACHE_ENABLED )
                                                                                               .equals().value( true ),
                                                                             ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE ) );
                break;
            case "category.pdfExport":
                // Five signing properties and the "action.pdf.keystroke" button all depend on
                // SIGN_PDF_ENABLED being true. The button is targeted by its action key.
                ConfigCondition condition = conditionGenerator.createCondition()
                                                              .property( ConfigKey.SIGN_PDF_ENABLED ).equals().value( true );
                conditionActionList.add( conditionGenerator.enableActionFor( condition, ConfigKey.SIGN_KEYSTORE_TYPE ) );
                conditionActionList.add( conditionGenerator.enableActionFor( condition, ConfigKey.SIGN_KEYSTORE_FILE ) );
                conditionActionList.add( conditionGenerator.enableActionFor( condition, ConfigKey.SIGN_KEYSTORE_PASSWORD ) );
                conditionActionList.add( conditionGenerator.enableActionFor( condition, ConfigKey.SIGN_KEY_NAME ) );
                conditionActionList.add( conditionGenerator.enableActionFor( condition, ConfigKey.SIGN_KEY_PASSWORD ) );
                conditionActionList.add( conditionGenerator.enableActionFor( condition, "action.pdf.keystroke" ) );
                break;
            case "category.reportLocations":
                // This reuses the variable `condition` declared in the pdfExport case, which works
                // because a switch shares one scope. Every location checkbox and the repository
                // table depend on REPOSITORY_ENABLED.
                condition = conditionGenerator.createCondition().property( ConfigKey.REPOSITORY_ENABLED ).equals().value(
                    true );
                conditionActionList.add( conditionGenerator.enableActionFor( condition, ConfigKey.FILELOCATION_ENABLED ) );
                conditionActionList.add( conditionGenerator.enableActionFor( condition, ConfigKey.JNDILOCATION_ENABLED ) );
                conditionActionList.add( conditionGenerator.enableActionFor( condition, ConfigKey.REPOLOCATION_ENABLED ) );
                conditionActionList.add( conditionGenerator.enableActionFor( condition, ConfigKey.LOCALHOST_ENABLED ) );
                conditionActionList.add( conditionGenerator.enableActionFor( condition, ConfigKey.REPOSITORY ) );
                break;
        }
    }

    /**
     * Adds the properties of one property group through helpers inherited from
     * AbstractStructureProvider. Each helper reads its current value from settings. Unknown group
     * keys add nothing.
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configPropertiesList, @Nonnull String propertyGroupKey,
                                 boolean isAdvancedActivated, @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case "group.font":
                addTo( configPropertiesList, ConfigKey.USE_NATIVE_FONTS, settings );
                addTo( configPropertiesList, ConfigKey.FONT_AUTO_SCALING, settings );
                if( isAdvancedActivated )
                {
                    addTo( configPropertiesList, ConfigKey.COMPRESS_FONT_VIEWER, settings );
                }
                // Every table property gets exactly one action. Its label is translated from the
                // key plus ".add", and the placeholder is translated from the key plus
                // ".placeholder".
                ConfigAction[] actions = new ConfigAction[]{
                                                             new ConfigAction(
                                                                 translate( settings, ConfigKey.FONT_PATH.getKey() + ".add" ) ) };
                // FONT_PATH is shown as a one-column table of type "Directory". addTableProperty
                // fills its rows by splitting the stored string.
                addTableProperty( configPropertiesList, settings, ConfigKey.FONT_PATH, "Directory",
                                  translate( settings, ConfigKey.FONT_PATH.getKey() + ".placeholder" ), actions );

                break;
            case "group.layout":
                // The select stores the string key ("1" or "2") and shows the translated label.
                List<LocalizedKey> selectValues = new ArrayList<>( 5 );
                selectValues.add( new LocalizedKey( "1", translate( settings, "Portrait" ) ) );
                selectValues.add( new LocalizedKey( "2", translate( settings, "Landscape" ) ) );
                addSelectTo( configPropertiesList, ConfigKey.DEFAULT_ORIENTATION, settings, selectValues );

                selectValues = new ArrayList<>();
                // Paper sizes get keys "1" to "13" in list order. Each label is translated from
                // the prefix plus a size description, for example "default_PaperSize." +
                // "A4_210_x_297_mm" for key "9".
                String prefixPapersize = "default_PaperSize.";
                selectValues.add(
                    new LocalizedKey( "1", translate( settings, prefixPapersize + "Letter_8_1/2_x_11_in" ) ) );
                selectValues.add( new LocalizedKey( "2",
                                                    translate( settings, prefixPapersize + "Letter_Small_8_1/2_x_11_in" ) ) );
                selectValues.add( new LocalizedKey( "3", translate( settings, prefixPapersize + "Tabloid_11_x_17_in" ) ) );
                selectValues.add( new LocalizedKey( "4", translate( settings, prefixPapersize + "Ledger_17_x_11_in" ) ) );
                selectValues.add( new LocalizedKey( "5",
                                                    translate( settings, prefixPapersize + "Legal_8_1/2_x_14_in" ) ) );
                selectValues.add( new LocalizedKey( "6",
                                                    translate( settings, prefixPapersize + "Statement_5_1/2_x_8_1/2_in" ) ) );
                selectValues.add( new LocalizedKey( "7",
                                                    translate( settings, prefixPapersize + "Executive_7_1/4_x_10_1/2_in" ) ) );
                selectValues.add( new LocalizedKey( "8", translate( settings, prefixPapersize + "A3_297_x_420_mm" ) ) );
                selectValues.add( new LocalizedKey( "9", translate( settings, prefixPapersize + "A4_210_x_297_mm" ) ) );
                selectValues.add( new LocalizedKey( "10",
                                                    translate( settings, prefixPapersize + "A4_Small_210_x_297_mm" ) ) );
                selectValues.add( new LocalizedKey( "11", translate( settings, prefixPapersize + "A5_148_x_210_mm" ) ) );
                selectValues.add( new LocalizedKey( "12",
                                                    translate( settings, prefixPapersize + "B4_(JIS)_257_x_364_mm" ) ) );
                selectValues.add( new LocalizedKey( "13",
                                                    translate( settings, prefixPapersize + "B5_(JIS)_182_x_257_mm" ) ) );

                addSelectTo( configPropertiesList, ConfigKey.DEFAULT_PAPERSIZE, settings, selectValues );
                break;
            case "group.generalBehavior":
                if( !isDesigner() )
                {
                    // The rendering format select is left out in the designer. Its labels are
                    // literal strings, not translation keys.
                    selectValues = new ArrayList<>( 3 );
                    selectValues.add( new LocalizedKey( "htm", "HTML" ) );
                    selectValues.add( new LocalizedKey( "java", "Java" ) );
                    selectValues.add( new LocalizedKey( "pdf", "PDF" ) );
                    addSelectTo( configPropertiesList, ConfigKey.DEFAULT_RENDERING_FORMAT, settings, selectValues );
                }
                addTo( configPropertiesList, ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE, settings );
                if( !isDesigner() )
                {
                    addTo( configPropertiesList, ConfigKey.USE_CLIENT_LOCALE, settings );
                }
                // Advanced mode adds the group tree and SQL error properties. In advanced mode the
                // client timezone is also added, except in the designer.
                if( isAdvancedActivated )
                {
                    if( !isDesigner() )
                    {
                        addTo( configPropertiesList, ConfigKey.USE_CLIENT_TIMEZONE, settings );
                    }
                    addTo( configPropertiesList, ConfigKey.HAS_GROUP_TREE, settings );
                    addTo( configPropertiesList, ConfigKey.ONERROR_EXECUTESQL_WITHOUTSF, settings );
                }
                break;
            case "group.CompatibilitySettings":
                selectValues = new ArrayList<>( 3 );
                selectValues.add( new LocalizedKey( "VALUES_MUST_BE_EXPLICITLY_SET",
                                                    translate( settings, "VALUES_MUST_BE_EXPLICITLY_SET" ) ) );
                selectValues.add( new LocalizedKey( "TAKE_VALUE_FROM_DEFAULT_VALUES",
                                                    translate( settings, "TAKE_VALUE_FROM_DEFAULT_VALUES" ) ) );
                selectValues.add(
                    new LocalizedKey( "NEVER_PROMPT", translate( settings, "NEVER_PROMPT" ) ) );
                addSelectTo( configPropertiesList, ConfigKey.PROMPT_BEHAVIOR, settings, selectValues );

                selectValues = new ArrayList<>( 6 );
                // The default compatibility level is stored as String.valueOf(Integer.MAX_VALUE),
                // which is "2147483647", and is listed first. Explicit levels "12", "9", "8" and
                // "7" follow.
                selectValues.add( new LocalizedKey( String.valueOf( Integer.MAX_VALUE ),
                                                    translate( settings, "compatibilityLevel.default" ) ) );
                selectValues.add(
                    new LocalizedKey( "12", translate( settings, "compatibilityLevel.12_x_compliant" ) ) );
                selectValues.add( new LocalizedKey( "9", translate( settings, "compatibilityLevel.9_x_compliant" ) ) );
                selectValues.add( new LocalizedKey( "8", translate( settings, "compatibilityLevel.8_x_compliant" ) ) );
                selectValues.add( new LocalizedKey( "7", translate( settings, "compatibilityLevel.7_x_compliant" ) ) );
                addSelectTo( configPropertiesList, ConfigKey.COMPATIBILITY_LEVEL, settings, selectValues );
                break;
            case "group.ErrorHandling":
                addTo( configPropertiesList, ConfigKey.TOLERATE_ERRORS, settings );
                addTo( configPropertiesList, ConfigKey.MAXIMUM_ERRORS, settings );
                break;
            case "group.performance.database":
                addTo( configPropertiesList, ConfigKey.MAX_CONNECTIONS, settings );
                // Connection pool and metadata cache timeouts use minute-based units, while login
                // and query timeouts use second-based units. The matching unit names are passed to
                // validate's range checks.
                addUnitTo( configPropertiesList, ConfigKey.CONNECTION_POOL_TIMEOUT, settings, getMinuteUnits( settings ) );
                addUnitTo( configPropertiesList, ConfigKey.LOGIN_TIMEOUT, settings, getSecondUnits( settings ) );
                addUnitTo( configPropertiesList, ConfigKey.QUERY_TIMEOUT, settings, getSecondUnits( settings ) );
                addTo( configPropertiesList, ConfigKey.METADATACACHE_ENABLED, settings );
                addUnitTo( configPropertiesList, ConfigKey.METADATACACHE_TIMEOUT, settings, getMinuteUnits( settings ) );
                break;
            case "group.performance.report":
                addTo( configPropertiesList, ConfigKey.MAX_ACTIVE_REQUESTS, settings );
                addTo( configPropertiesList, ConfigKey.STOP_AFTER_PAGE, settings );
                addTo( configPropertiesList, ConfigKey.ROW_LIMIT, settings );
                addTo( configPropertiesList, ConfigKey.CROSSTAB_CELL_LIMIT, settings );
                break;
            case "group.custom":
                // In the designer the lib directory table, property checker and servlet filter are
                // left out. validate skips their checks in the same mode.
                if( !isDesigner() )
                {
                    actions = new ConfigAction[]{
                                                  new ConfigAction(
                                                      translate( settings, ConfigKey.LIB_DIRECTORY.getKey() + ".add" ) ) };
                    addTableProperty( configPropertiesList, settings, ConfigKey.LIB_DIRECTORY, "Directory",
                                      translate( settings, ConfigKey.LIB_DIRECTORY.getKey() + ".placeholder" ), actions );
                }
                actions = new ConfigAction[]{
                                              new ConfigAction(
                                                  translate( settings, ConfigKey.FORMULA_EXPANDER_CLASS.getKey() + ".add" ) ) };
                // The formula expander class list is a "SimpleText" table and is added in the
                // designer too.
                addTableProperty( configPropertiesList, settings, ConfigKey.FORMULA_EXPANDER_CLASS, "SimpleText",
                                  translate( settings, ConfigKey.FORMULA_EXPANDER_CLASS.getKey() + ".placeholder" ),
                                  actions );
                if( !isDesigner() )
                {
                    addTo( configPropertiesList, ConfigKey.PROPERTY_CHECKER, settings );
                }
                if( !isDesigner() )
                {
                    actions = new ConfigAction[]{
                                                  new ConfigAction(
                                                      translate( settings, ConfigKey.SERVLET_FILTER.getKey() + ".add" ) ) };
                    addTableProperty( configPropertiesList, settings, ConfigKey.SERVLET_FILTER, "SimpleText",
                                      translate( settings, ConfigKey.SERVLET_FILTER.getKey() + ".placeholder" ), actions );
                }
                addTo( configPropertiesList, ConfigKey.LANGUAGE_RESOURCE, settings );
                break;
            case "group.collation":
                addTo( configPropertiesList, ConfigKey.COLLATION_DEFAULTCOLLATION, settings );
                addTo( configPropertiesList, ConfigKey.COLLATION_LOCALE, settings );

                // The keys are the names of the strength constants of java.text.Collator, and the
                // labels are fixed English words.
                selectValues = new ArrayList<>( 4 );
                selectValues.add( new LocalizedKey( "PRIMARY", "Primary" ) );
                selectValues.add( new LocalizedKey( "SECONDARY", "Secondary" ) );
                selectValues.add( new LocalizedKey( "TERTIARY", "Tertiary" ) );
                selectValues.add( new LocalizedKey( "IDENTICAL", "Identical" ) );
                addSelectTo( configPropertiesList, ConfigKey.COLLATION_STRENGTH, settings, selectValues );
                break;
            case "group.cache.report":
                selectValues = new ArrayList<>( 4 );
                // Memory cache, key "0", is the first entry in every case.
                selectValues.add( new LocalizedKey( "0", translate( settings, "MemoryCache" ) ) );

                // Without plus or in the designer, another cache type is only listed (marked as disabled) if it was set explicitly, else the memory cache is used
                String currentCacheParameter = settings.getValue( ConfigKey.CACHE_TYPE );
                // With plus and outside the designer, all four cache types are selectable under
                // their normal labels.
                if( settings.isPlus() & !isDesigner() )
                {
                    selectValues.add( new LocalizedKey( "1", translate( settings, "DBCache" ) ) );
                    selectValues.add( new LocalizedKey( "2", translate( settings, "HDCache" ) ) );
                    selectValues.add( new LocalizedKey( "3", translate( settings, "ExtDBCache" ) ) );
                }
                else if( currentCacheParameter.equals( "0" ) || settings.keySet().contains( ConfigKey.CACHE_TYPE.getKey() ) )
                {
                    // The suffix is a comma and a space followed by the translated
                    // "disabledNeedPlus" text. It is appended to the label of the one listed cache
                    // type.
                    String disabled = ", " + translate( settings, "disabledNeedPlus" );
                    switch( currentCacheParameter )
                    {
                        case "1":
                            selectValues.add(
                                new LocalizedKey( "1", translate( settings, "DBCache" ) + disabled ) );
                            break;
                        case "2":
                            selectValues.add(
                                new LocalizedKey( "2", translate( settings, "HDCache" ) + disabled ) );
                            break;
                        case "3":
                            selectValues.add(
                                new LocalizedKey( "3", translate( settings, "ExtDBCache" ) + disabled ) );
                            break;
                    }
                }
                else
                {
                    // Reached when the key is not in settings.keySet() and the value is not "0".
                    // The select then shows memory cache as selected.
                    currentCacheParameter = "0";
                }
                // This overload takes the adjusted currentCacheParameter, so the selected value
                // matches the reduced list built above, not the raw stored value.
                addSelectTo( configPropertiesList, ConfigKey.CACHE_TYPE, currentCacheParameter, settings, selectValues );
                addUnitTo( configPropertiesList, ConfigKey.ENGINE_CACHE_TIMEOUT, settings, getMinuteUnits( settings ) );
                addTo( configPropertiesList, ConfigKey.RELOAD_ON_NEW_REQUEST, settings );
                break;
            case "group.cache.db":
                addTo( configPropertiesList, ConfigKey.CACHE_DB_URL, settings );
                addTo( configPropertiesList, ConfigKey.CACHE_DB_USERNAME, settings );
                // The cache database password is shown with type "Password". Unlike the signing
                // passwords, save returns NONE for it and does not encrypt it, and action() passes
                // it on as read.
                addTo( configPropertiesList, ConfigKey.CACHE_DB_PASSWORD, "Password", settings );
                addTo( configPropertiesList, ConfigKey.CACHE_DB_DRIVERCLASS, settings );
                break;
            case "group.cache.hd":
                // The hard disk cache root uses a "Directory" input. The subdirectory mode select
                // stores "0", "1" or "2".
                addTo( configPropertiesList, ConfigKey.CACHE_HD_ROOT_DIRECTORY, "Directory", settings );

                selectValues = new ArrayList<>( 3 );
                selectValues.add(
                    new LocalizedKey( "0", translate( settings, "SubDirPerReport" ) ) );
                selectValues.add( new LocalizedKey( "1", translate( settings, "SubDirPerReportAndAllParameters" ) ) );
                selectValues.add( new LocalizedKey( "2", translate( settings, "SubDirPerReportAndEachParameters" ) ) );
                addSelectTo( configPropertiesList, ConfigKey.CACHE_HD_SUB_DIRECTORY, settings, selectValues );
                break;
            case "group.cache.rowsource":
                addTo( configPropertiesList, ConfigKey.ROWSOURCE_CACHE_ENABLED, settings );
                addUnitTo( configPropertiesList, ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE, settings,
                           getSecondUnits( settings ) );
                break;
            case "group.pdfExport":
                selectValues = new ArrayList<>( 3 );
                // The stored values are the numeric strings "932", "936" and "950", each labelled
                // with a translated language name.
                selectValues.add( new LocalizedKey( "932", translate( settings, "japanese" ) ) );
                selectValues.add( new LocalizedKey( "936", translate( settings, "simplifiedChinese" ) ) );
                selectValues.add( new LocalizedKey( "950", translate( settings, "traditionalChinese" ) ) );
                addSelectTo( configPropertiesList, ConfigKey.PDF_ASIAN_FONT_ENCODING, settings, selectValues );
                addTo( configPropertiesList, ConfigKey.MAP_TO_ADOBE_FONTS, settings );
                addTo( configPropertiesList, ConfigKey.PDF_REPLACE_MISSING_CHAR, settings );
                addTo( configPropertiesList, ConfigKey.COMPRESSED_PDF, settings );
                addTo( configPropertiesList, ConfigKey.TAGGED_PDF, settings );
                break;
            case "group.pdfSigning":
                addTo( configPropertiesList, ConfigKey.SIGN_PDF_ENABLED, settings );
                selectValues = new ArrayList<>( 3 );
                // These entries are created with a null label. JKS, JCEKS and PKCS12 are standard
                // java.security.KeyStore type names.
                selectValues.add( new LocalizedKey( "JKS", null ) );
                selectValues.add( new LocalizedKey( "JCEKS", null ) );
                selectValues.add( new LocalizedKey( "PKCS12", null ) );
                addSelectTo( configPropertiesList, ConfigKey.SIGN_KEYSTORE_TYPE, settings, selectValues );
                addTo( configPropertiesList, ConfigKey.SIGN_KEYSTORE_FILE, "File", settings );
                // The stored keystore password is encrypted, so it is decrypted here for display.
                // save encrypts the edited value again before writing it.
                String val = Encryption.decrypt( settings.getValue( ConfigKey.SIGN_KEYSTORE_PASSWORD ) );
                addPasswordTo( configPropertiesList, ConfigKey.SIGN_KEYSTORE_PASSWORD, val, settings );
                addTo( configPropertiesList, ConfigKey.SIGN_KEY_NAME, settings );
                val = Encryption.decrypt( settings.getValue( ConfigKey.SIGN_KEY_PASSWORD ) );
                addPasswordTo( configPropertiesList, ConfigKey.SIGN_KEY_PASSWORD, val, settings );
                break;
            case "group.ps":
                addTo( configPropertiesList, ConfigKey.USE_SET_PAGE_DEVICE, settings );
                addTo( configPropertiesList, ConfigKey.USE_IMAGE_COMPRESSION, settings );
                break;
            case "group.fontmapping.ps":
                // "SelectEdit" fields take their default from the ConfigKey. getSelectValues gives
                // suggestions only for the literal keys it lists, such as "fontmapping.ps.serif",
                // so those must be the getKey() values of these constants.
                addTo( configPropertiesList, ConfigKey.FONTMAPPING_PS_SERIF, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_PS_SERIF.getDefault() );
                addTo( configPropertiesList, ConfigKey.FONTMAPPING_PS_SANSSERIF, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_PS_SANSSERIF.getDefault() );
                addTo( configPropertiesList, ConfigKey.FONTMAPPING_PS_MONOSPACED, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_PS_MONOSPACED.getDefault() );
                break;
            case "group.fontmapping.rtf":
                addTo( configPropertiesList, ConfigKey.FONTMAPPING_RTF_SERIF, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_RTF_SERIF.getDefault() );
                addTo( configPropertiesList, ConfigKey.FONTMAPPING_RTF_SANSSERIF, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_RTF_SANSSERIF.getDefault() );
                addTo( configPropertiesList, ConfigKey.FONTMAPPING_RTF_MONOSPACED, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_RTF_MONOSPACED.getDefault() );
                break;
            case "group.fontmapping.xls":
                addTo( configPropertiesList, ConfigKey.FONTMAPPING_XLS_SERIF, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_XLS_SERIF.getDefault() );
                addTo( configPropertiesList, ConfigKey.FONTMAPPING_XLS_SANSSERIF, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_XLS_SANSSERIF.getDefault() );
                addTo( configPropertiesList, ConfigKey.FONTMAPPING_XLS_MONOSPACED, "SelectEdit", settings,
                       ConfigKey.FONTMAPPING_XLS_MONOSPACED.getDefault() );
                break;
            case "group.xls":
                selectValues = new ArrayList<>( 6 );
                // The label keys are built from the property key plus a dot and the stored value.
                // For example, "oneline" is labelled by translating getKey() + ".oneline".
                String prefix = ConfigKey.XLS_CELLDISTRIBUTION.getKey() + '.';
                selectValues.add( new LocalizedKey( "staticlayout", translate( settings, prefix + "staticlayout" ) ) );
                selectValues.add( new LocalizedKey( "oneline", translate( settings, prefix + "oneline" ) ) );
                selectValues.add( new LocalizedKey( "linebreak", translate( settings, prefix + "linebreak" ) ) );
                selectValues.add( new LocalizedKey( "multicells", translate( settings, prefix + "multicells" ) ) );
                selectValues.add( new LocalizedKey( "mergecells", translate( settings, prefix + "mergecells" ) ) );
                selectValues.add( new LocalizedKey( "singlecell", translate( settings, prefix + "singlecell" ) ) );
                addSelectTo( configPropertiesList, ConfigKey.XLS_CELLDISTRIBUTION, settings, selectValues );
                addTo( configPropertiesList, ConfigKey.XLS_CELLTRUNCATE, settings );
                break;
            case "group.textExport":
                addTo( configPropertiesList, ConfigKey.TXT_FONTNAME, "SelectEdit", settings,
                       ConfigKey.TXT_FONTNAME.getDefault() );
                // Each unit's factor is its size relative to one pixel. The numbers are 1/96 inch,
                // 1/37.8 cm, 1/3.78 mm, 15/20 = 0.75 points, 1 pixel and 15 twips. So 96 pixels
                // make one inch and 1440 twips. validate checks this value from 3 to 600 under the
                // "pixel" label.
                List<UnitConfigProperty.Unit> units = new ArrayList<>( 5 );
                units.add( new UnitConfigProperty.Unit( 0.0104166666666666666666666666666667d,
                                                        translate( settings, "inch" ) ) );
                units.add( new UnitConfigProperty.Unit( 0.026455026455026455026455026455026d,
                                                        translate( settings, "cm" ) ) );
                units.add( new UnitConfigProperty.Unit( 0.26455026455026455026455026455026d,
                                                        translate( settings, "mm" ) ) );
                units.add( new UnitConfigProperty.Unit( 15 / 20d,
                                                        translate( settings, "points" ) ) );
                units.add( new UnitConfigProperty.Unit( 1, translate( settings, "pixel" ) ) );
                units.add( new UnitConfigProperty.Unit( 15, translate( settings, "twips" ) ) );
                addUnitTo( configPropertiesList, ConfigKey.TXT_FONTSIZE, settings, units );
                break;
            case "group.reportLocations":
                addTo( configPropertiesList, ConfigKey.REPOSITORY_ENABLED, settings );
                break;
            case "reportlocations.group.permitted":

                addTo( configPropertiesList, ConfigKey.FILELOCATION_ENABLED, settings );
                addTo( configPropertiesList, ConfigKey.JNDILOCATION_ENABLED, settings );
                // The repository location checkbox appears only with plus and only when the plugin
                // named "repository" is loaded.
                if( settings.isPlus() && ServerPluginManager.getInstance().isPluginLoaded( "repository" ) )
                {
                    addTo( configPropertiesList, ConfigKey.REPOLOCATION_ENABLED, settings );
                }
                addTo( configPropertiesList, ConfigKey.LOCALHOST_ENABLED, settings );

                // This table uses the fixed translation keys "repository.add" and
                // "repository.placeholder" instead of keys built from ConfigKey.getKey(). save
                // stores it through toStoredValue with file-URL conversion.
                actions = new ConfigAction[]{
                                              new ConfigAction( translate( settings, "repository.add" ) ) };
                addTableProperty( configPropertiesList, settings, ConfigKey.REPOSITORY, "SimpleText",
                                  translate( settings, "repository.placeholder" ), actions );
                break;
            case "group.urlParameter.column1":
                // The URL parameter permissions are plain checkboxes, split across the two column
                // groups set up in addPropertyGroupsTo.
                addBooleanTo( configPropertiesList, ConfigKey.ALLOW_PARAM_DATASOURCE, settings );
                addBooleanTo( configPropertiesList, ConfigKey.ALLOW_PARAM_PASSWORD, settings );
                addBooleanTo( configPropertiesList, ConfigKey.ALLOW_PARAM_PROMPT, settings );
                addBooleanTo( configPropertiesList, ConfigKey.ALLOW_PARAM_INIT, settings );
                break;
            case "group.urlParameter.column2":
                addBooleanTo( configPropertiesList, ConfigKey.ALLOW_PARAM_SF, settings );
                addBooleanTo( configPropertiesList, ConfigKey.ALLOW_PARAM_GF, settings );
                addBooleanTo( configPropertiesList, ConfigKey.ALLOW_PARAM_STOPAFTERPAGE, settings );
                break;
        }
    }

    /**
     * A null categoryKey runs every block below, while a category key runs only its own block.
     * Messages are added to errorMsg, directly or through the ConfigValidator that wraps it.
     * Checks on properties that conditions can disable are gated by isValidatable with
     * activeConditions.
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> errorMsg,
                          ArrayList<ConfigConditionAction> activeConditions, @Nonnull ConfigStructureSettings settings )
    {
        ConfigValidator validator = new ConfigValidator( errorMsg, settings );
        // Each numeric check gives a lower and upper bound. The unit checks also pass the
        // translated unit name that matches the units used in addPropertiesTo.
        if( categoryKey == null || categoryKey.equals( "category.performance" ) )
        {
            String mins = translate( settings, "Minutes" );
            String secs = translate( settings, "Seconds" );
            // "group.performance.database"
            validator.validateNumberRange( ConfigKey.MAX_CONNECTIONS, 0L, 1000L );
            validator.validateUnitNumberRange( ConfigKey.CONNECTION_POOL_TIMEOUT, 0L, 1000L, mins );
            validator.validateUnitNumberRange( ConfigKey.LOGIN_TIMEOUT, 0L, 10000L, secs );
            validator.validateUnitNumberRange( ConfigKey.QUERY_TIMEOUT, 0L, 10000L, secs );
            validator.validateUnitNumberRange( ConfigKey.METADATACACHE_TIMEOUT, 0L, 10000L, mins );
            // "group.performance.report",
            validator.validateNumberRange( ConfigKey.STOP_AFTER_PAGE, 0L, 100000L );
            // The upper bound 2147483647 equals Integer.MAX_VALUE.
            validator.validateNumberRange( ConfigKey.ROW_LIMIT, 0L, 2147483647L );
            validator.validateNumberRange( ConfigKey.CROSSTAB_CELL_LIMIT, 0L, 10000L );
        }
        if( categoryKey == null || categoryKey.equals( "category.font" ) )
        {
            // "group.font",
            String[][] fontDirectory = settings.getChangedValue( ConfigKey.FONT_PATH, String[][].class );
            // getChangedValue gives null when FONT_PATH was not edited, so stored font paths are
            // not checked. When it was edited, the trimmed first cell of each edited row is
            // checked as a directory.
            if( fontDirectory != null )
            {
                for( String[] rows : fontDirectory )
                {
                    String path = rows[0].trim();
                    validator.checkDirectoryExists( ConfigKey.FONT_PATH, path );
                }
            }
        }
        if( categoryKey == null || categoryKey.equals( "category.behavior" ) )
        {
            // MAXIMUM_ERRORS is checked only when TOLERATE_ERRORS is the exact string "false", the
            // same state in which the enable condition allows editing it.
            if( "false".equals( settings.getValue( ConfigKey.TOLERATE_ERRORS ) ) )
            {
                validator.validateNumberRange( ConfigKey.MAXIMUM_ERRORS, 0L, 10000L );
            }
        }
        if( categoryKey == null || categoryKey.equals( "category.custom" ) )
        {
            // "group.custom",
            if( !isDesigner() )
            {
                // The lib directory checks run only outside the designer, matching
                // addPropertiesTo. validateLibDirectories adds its own messages to errorMsg.
                validator.checkNeedRestart( ConfigKey.LIB_DIRECTORY );
                validateLibDirectories( errorMsg, settings );
            }
            // The formula expander class is checked in every mode, but the property checker and
            // servlet filter only outside the designer. The boolean argument differs: false only
            // for PROPERTY_CHECKER.
            validator.validateClassName( ConfigKey.FORMULA_EXPANDER_CLASS, true );
            if( !isDesigner() )
            {
                validator.validateClassName( ConfigKey.PROPERTY_CHECKER, false );
                validator.validateClassName( ConfigKey.SERVLET_FILTER, true );
            }
            String resURL = settings.getValue( ConfigKey.LANGUAGE_RESOURCE );
            // An empty resource value is skipped. Otherwise the bundle is loaded for the default
            // locale, and any Throwable, not only exceptions, becomes one Invalid message that
            // names the value.
            if( !resURL.isEmpty() )
            {
                try
                {
                    LoaderUtils.getBundle( resURL, Locale.getDefault(), this );
                }
                catch( Throwable e )
                {
                    errorMsg.add( new ConfigValidationMsg( Type.Invalid,
                                                           translate( settings,
                                                                      "error.validator.resourcebundle.notfound", resURL ),
                                                           ConfigKey.LANGUAGE_RESOURCE ) );
                }
            }
            // "group.collation",
            if( settings.isValidatable( ConfigKey.COLLATION_LOCALE, activeConditions ) )
            {
                validator.validateLocale( ConfigKey.COLLATION_LOCALE );
            }

        }

        if( categoryKey == null || categoryKey.equals( "category.cache" ) )
        {
            // "group.cache.report",
            if( !isDesigner() && settings.isValidatable( ConfigKey.CACHE_HD_ROOT_DIRECTORY, activeConditions ) )
            {
                validator.checkDirectoryExists( ConfigKey.CACHE_HD_ROOT_DIRECTORY );
            }
            validator.validateUnitNumberRange( ConfigKey.ENGINE_CACHE_TIMEOUT, 0L, 10000L,
                                               translate( settings, "Minutes" ) );
            if( settings.isValidatable( ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE, activeConditions ) )
            {
                // The time to live is checked against an upper bound of Integer.MAX_VALUE, given
                // in seconds to match its second-based units.
                validator.validateUnitNumberRange( ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE, 0L, Integer.MAX_VALUE,
                                                   translate( settings, "Seconds" ) );
            }
        }
        if( categoryKey == null || categoryKey.equals( "category.pdfExport" ) )
        {
            // "group.pdfSigning",
            if( settings.isValidatable( ConfigKey.SIGN_KEYSTORE_FILE, activeConditions ) )
            {
                // The keystore file must exist only while signing is enabled.
                validator.checkFileExists( ConfigKey.SIGN_KEYSTORE_FILE );
            }

        }
        if( categoryKey == null || categoryKey.equals( "category.postScriptExport" ) )
        {
            // "group.fontmapping.ps",
            validateFontMapping( ConfigKey.FONTMAPPING_PS_MONOSPACED, errorMsg, settings );
            validateFontMapping( ConfigKey.FONTMAPPING_PS_SANSSERIF, errorMsg, settings );
            validateFontMapping( ConfigKey.FONTMAPPING_PS_SERIF, errorMsg, settings );
        }
        if( categoryKey == null || categoryKey.equals( "category.richTextFormatExport" ) )
        {
            // "group.fontmapping.rtf",
            validateFontMapping( ConfigKey.FONTMAPPING_RTF_MONOSPACED, errorMsg, settings );
            validateFontMapping( ConfigKey.FONTMAPPING_RTF_SANSSERIF, errorMsg, settings );
            validateFontMapping( ConfigKey.FONTMAPPING_RTF_SERIF, errorMsg, settings );
        }
        if( categoryKey == null || categoryKey.equals( "category.msExcel" ) )
        {
            // "group.fontmapping.xls",
            validateFontMapping( ConfigKey.FONTMAPPING_XLS_MONOSPACED, errorMsg, settings );
            validateFontMapping( ConfigKey.FONTMAPPING_XLS_SANSSERIF, errorMsg, settings );
            validateFontMapping( ConfigKey.FONTMAPPING_XLS_SERIF, errorMsg, settings );
        }
        if( categoryKey == null || categoryKey.equals( "category.textExport" ) )
        {
            // "group.textExport",
            validateFontMapping( ConfigKey.TXT_FONTNAME, errorMsg, settings );
            // The text font size must lie between 3 and 600, given in pixels, the base unit of its
            // unit list.
            validator.validateUnitNumberRange( ConfigKey.TXT_FONTSIZE, 3, 600, translate( settings, "pixel" ) );
        }
        if( categoryKey == null || categoryKey.equals( "category.reportLocations" ) )
        {
            // "reportlocations.group.permitted",
            if( Boolean.parseBoolean( settings.getValue( ConfigKey.REPOSITORY_ENABLED ) ) )
            {
                String[][] repositories = settings.getChangedValue( ConfigKey.REPOSITORY, String[][].class );
                // When the table was not edited, the rows come from the original stored string,
                // split on commas and semicolons.
                if( repositories == null )
                {
                    repositories = splitToRows( settings.getOriginalValue( ConfigKey.REPOSITORY ) ).toArray(
                        new String[0][0] );
                }
                for( String[] rows : repositories )
                {
                    String path = rows[0];
                    // An entry that does not exist as a local file or directory is checked as a
                    // URL. After save, existing local paths are stored as file URLs, so they may
                    // also end up in this URL check.
                    if( !new File( path ).exists() )
                    {
                        validator.validateURL( path, ConfigKey.REPOSITORY );
                    }
                }
            }
        }
    }

    /**
     * Collects the lib directory entries from the edited table, or if it was not edited from the
     * stored string. Each entry is trimmed and empty ones are dropped. Because a HashSet is used,
     * duplicates count once and the order of checking and of names in the message is not defined.
     */
    private void validateLibDirectories( @Nonnull ArrayList<ConfigValidationMsg> errors,
                                         @Nonnull ConfigStructureSettings settings )
    {
        HashSet<String> libDirectories = new HashSet<>();
        String[][] changed = settings.getChangedValue( ConfigKey.LIB_DIRECTORY, String[][].class );
        if( changed != null )
        {
            for( String[] rows : changed )
            {
                String path = rows[0].trim();
                if( path.length() > 0 )
                {
                    libDirectories.add( path );
                }
            }
        }
        else
        {
            // The stored form is split on both "," and ";", so entries read here cannot contain
            // either character. Only entries from an edited table can reach the separator checks
            // below.
            List<String[]> splitToRows = splitToRows( settings.getValue( ConfigKey.LIB_DIRECTORY ) );
            for( String[] rows : splitToRows )
            {
                String path = rows[0].trim();
                if( path.length() > 0 )
                {
                    libDirectories.add( path );
                }
            }
        }

        StringBuilder paths = new StringBuilder();
        for( String path : libDirectories )
        {
            // A comma or semicolon inside an entry would split it into several entries once stored
            // and read back. So the method reports that single entry and stops without checking
            // the others.
            if( path.contains( "," ) )
            {
                errors.add( new ConfigValidationMsg( Type.Invalid,
                                                     translate( settings,
                                                                "error.validator.libDirectories.invalidChar", ",", path ),
                                                     ConfigKey.LIB_DIRECTORY ) );
                return;
            }
            if( path.contains( ";" ) )
            {
                errors.add( new ConfigValidationMsg( Type.Invalid,
                                                     translate( settings,
                                                                "error.validator.libDirectories.invalidChar", ";", path ),
                                                     ConfigKey.LIB_DIRECTORY ) );
                return;
            }
            File file = new File( path );
            // An existing file is accepted only with a .jar, .zip, .dll or .exe ending, and other
            // existing files are listed. Existing directories are accepted. Example: an existing
            // "notes.txt" is listed, but "lib.jar" is not.
            if( file.isFile() )
            {
                if( !path.endsWith( ".jar" ) && !path.endsWith( ".zip" ) && !path.endsWith( ".dll" )
                    && !path.endsWith( ".exe" ) )
                {
                    if( paths.length() > 0 )
                    {
                        paths.append( ", " );
                    }
                    paths.append( path );
                }
            }
            else if( file.isDirectory() )
            {
                // directories are valid
            }
            else
            {
                // A path that is not on disk but has one of the four endings is skipped if new URL
                // accepts it. Every other missing path is listed as not found.
                if( path.endsWith( ".jar" ) || path.endsWith( ".zip" ) || path.endsWith( ".dll" )
                    || path.endsWith( ".exe" ) )
                {
                    try
                    {
                        new URL( path ); // ignore this entry
                        continue;
                    }
                    catch( MalformedURLException e )
                    {
                        // not a URL, reported as not found below
                    }
                }
                if( paths.length() > 0 )
                {
                    paths.append( ", " );
                }
                paths.append( path );
            }
        }
        // All rejected entries go into one message, joined with ", ". Example: "notes.txt" and
        // "gone" give a single notfound message with both names, in HashSet order.
        if( paths.length() > 0 )
        {
            errors.add( new ConfigValidationMsg( Type.Invalid,
                                                 translate( settings, "error.validator.libDirectories.notfound",
                                                            paths ),
                                                 ConfigKey.LIB_DIRECTORY ) );
        }
    }

    /**
     * Runs the button actions attached to property groups, using the values currently held in
     * settings. It adds one Valid or Invalid message per known action key and ignores unknown
     * keys.
     */
    @Override
    public void action( String action, @Nonnull ArrayList<ConfigValidationMsg> messages,
                        @Nonnull ConfigStructureSettings settings )
    {
        switch( action )
        {
            case "action.pdf.keystroke":
                String keystoreType = settings.getValue( ConfigKey.SIGN_KEYSTORE_TYPE );
                String fileStr = settings.getValue( ConfigKey.SIGN_KEYSTORE_FILE );
                // Both signing passwords are stored encrypted and must be decrypted before the
                // keystore is opened. checkKeystore returns null on success, or an error text that
                // is passed on as is.
                String pw = Encryption.decrypt( settings.getValue( ConfigKey.SIGN_KEYSTORE_PASSWORD ) );
                String keyName = settings.getValue( ConfigKey.SIGN_KEY_NAME );
                String keyPw = Encryption.decrypt( settings.getValue( ConfigKey.SIGN_KEY_PASSWORD ) );
                String res = BaseUtils.checkKeystore( keystoreType, fileStr, pw, keyName, keyPw );
                if( res != null )
                {
                    // The (String) cast selects the constructor whose last argument is a String
                    // key. Here that key is null, so the message is not tied to a property.
                    messages.add( new ConfigValidationMsg( Type.Invalid, res, (String)null ) );
                }
                else
                {
                    messages.add( new ConfigValidationMsg( Type.Valid,
                                                           translate( settings, "pdfKeystoreValidateValid" ), (String)null ) );
                }
                break;
            case "action.clear.cache":
                // This clears the global cache instance, regardless of which configuration is
                // being edited. That is why addPropertyGroupsTo offers the button only for the
                // current configuration.
                Cache cache = Cache.getCache();
                try
                {
                    cache.clear();
                    messages.add( new ConfigValidationMsg( Type.Valid,
                                                           translate( settings, "action.clear.cache.ok" ),
                                                           "action.clear.cache" ) );
                }
                catch( ReportException e )
                {
                    // A failed clear is logged to the config logger and reported with a
                    // user-friendly message. Both success and failure messages are tied to the
                    // action key.
                    LogManager.getConfigLogger().error( e );
                    messages.add(
                        new ConfigValidationMsg( Type.Invalid, StringFunctions.getUserFriendlyErrorMessage( e ),
                                                 "action.clear.cache" ) );
                }
                break;
            case "action.db.validate":
                String url = settings.getValue( ConfigKey.CACHE_DB_URL );
                String name = settings.getValue( ConfigKey.CACHE_DB_USERNAME );
                // The cache database password is passed on as read, since save does not encrypt
                // it. validateSettings returns null for valid settings, or an error text.
                String password = settings.getValue( ConfigKey.CACHE_DB_PASSWORD );
                String driverclass = settings.getValue( ConfigKey.CACHE_DB_DRIVERCLASS );
                RepoDatabaseValidator dbValidator = new RepoDatabaseValidator( url, name, password, driverclass, null );
                String validated = dbValidator.validateSettings();
                if( validated == null )
                {
                    messages.add( new ConfigValidationMsg( Type.Valid,
                                                           translate( settings, "cacheDbValidateValid" ),
                                                           "action.db.validate" ) );
                }
                else
                {
                    messages.add(
                        new ConfigValidationMsg( Type.Invalid, validated, "action.db.validate" ) );
                }
                break;
        }
    }

    /**
     * Converts edited values for a few literal keys, writes them through settings.save and returns
     * SAVE. Any other key returns NONE without writing. The four table keys become comma-joined
     * strings, repository entries also have local paths turned into file URLs, and the two signing
     * passwords are encrypted.
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        switch( key )
        {
            case "FontPath":
            case "libDirectory":
            case "formulaExpanderClass":
            case "servlet.filter":
                settings.save( key, toStoredValue( value, false ) );
                return ConfigStructure.SaveState.SAVE;
            case "repository":
                settings.save( key, toStoredValue( value, true ) );
                return ConfigStructure.SaveState.SAVE;
            case "sign.keystore.password":
            case "sign.key.password":
                settings.save( key, Encryption.encrypt( value ) );
                return ConfigStructure.SaveState.SAVE;
            default:
                return ConfigStructure.SaveState.NONE;
        }
    }

    /**
     * Joins the first column of a JSON table with commas; existing local files are optionally converted to file URLs.
     */
    private String toStoredValue( String data, boolean convertLocal )
    {
        // The value arrives as a JSON array of rows, and only the first cell of each row is kept.
        // Example: [["a"],["b"]] becomes "a,b", and an empty array becomes an empty string.
        String[][] table = new Json().fromJson( data, String[][].class );
        StringBuilder value = new StringBuilder();
        for( String[] row : table )
        {
            String cell = row[0];
            // With convertLocal set, a cell naming an existing local file or directory is replaced
            // by its file URL from IOFunctions.getFileURL. If that fails, the error is logged and
            // the original text is kept.
            if( convertLocal && new File( cell ).exists() )
            {
                try
                {
                    cell = IOFunctions.getFileURL( cell ).toString();
                }
                catch( MalformedURLException e )
                {
                    LogManager.getConfigLogger().error( e );
                }
            }
            // Commas go only between cells, so there is no leading or trailing separator.
            // splitToRows reverses this when the value is read back.
            if( value.length() > 0 )
            {
                value.append( ',' );
            }
            value.append( cell );
        }
        return value.toString();
    }

    /**
     * The base unit is minutes, so each factor is the size of one minute in that unit. One minute
     * is 1/60 hour and 60 seconds, so 90 minutes correspond to 1.5 hours or 5400 seconds.
     */
    private List<UnitConfigProperty.Unit> getMinuteUnits( @Nonnull ConfigStructureSettings settings )
    {
        List<UnitConfigProperty.Unit> units = new ArrayList<>( 3 );
        units.add( new UnitConfigProperty.Unit( 1 / 60d, translate( settings, "Hours" ) ) );
        units.add( new UnitConfigProperty.Unit( 1, translate( settings, "Minutes" ) ) );
        units.add( new UnitConfigProperty.Unit( 60, translate( settings, "Seconds" ) ) );
        return units;
    }

    /**
     * The base unit is seconds. One second is 1/3600 hour and 1/60 minute, so 7200 seconds
     * correspond to 2 hours or 120 minutes.
     */
    private List<UnitConfigProperty.Unit> getSecondUnits( @Nonnull ConfigStructureSettings settings )
    {
        List<UnitConfigProperty.Unit> units = new ArrayList<>( 3 );
        units.add( new UnitConfigProperty.Unit( 1 / 3600d, translate( settings, "Hours" ) ) );
        units.add( new UnitConfigProperty.Unit( 1 / 60d, translate( settings, "Minutes" ) ) );
        units.add( new UnitConfigProperty.Unit( 1, translate( settings, "Seconds" ) ) );
        return units;
    }

    /**
     * Splits a stored list on every "," and ";" and turns each piece into a one-cell row.
     * StringTokenizer drops empty pieces and does not trim, so "a;b,,c" gives three rows and an
     * empty string gives none. A null value throws NullPointerException.
     */
    private List<String[]> splitToRows( String value )
    {
        List<String[]> rows = new ArrayList<>();
        StringTokenizer st = new StringTokenizer( value, ",;" );
        while( st.hasMoreTokens() )
        {
            rows.add( new String[]{st.nextToken()} );
        }
        return rows;
    }


    /**
     * Builds a one-column table from the stored string value of key. The column is described by an
     * unnamed ConfigProperty carrying the cell type and placeholder, and the property is added
     * through the inherited addTableTo.
     */
    private void addTableProperty( @Nonnull Set<ConfigProperty> properties,
                                   @Nonnull ConfigStructureSettings settings, @Nonnull ConfigKey key, String type,
                                   String placeholder, ConfigAction[] actions )
    {
        List<String[]> values = splitToRows( settings.getValue( key ) );
        ConfigProperty column = new ConfigProperty( 0, "", type, null, null, null, placeholder );
        addTableTo( properties, key.getKey(), type, settings, values, actions, column );
    }


    /**
     * Reports a font name that matches no available font family, comparing case-insensitively. An
     * empty value is accepted, and if the font provider returns a null list no message is
     * produced.
     */
    private void validateFontMapping( @Nullable ConfigKey key, @Nonnull ArrayList<ConfigValidationMsg> errorMsg,
                                      @Nonnull ConfigStructureSettings settings )
    {
        String val = settings.getValue( key );
        if( !val.isEmpty() )
        {
            List<FontFamily> availableFonts = JavaFontProvider.getSharedInstance().getAvailableFonts();
            if( availableFonts != null )
            {
                for( FontFamily fontFamily : availableFonts )
                {
                    if( val.equalsIgnoreCase( fontFamily.getName() ) )
                    {
                        // The first match is enough, so the method returns without a message.
                        return;
                    }
                }
                errorMsg.add( new ConfigValidationMsg( Type.Invalid,
                                                       translate( settings, "fontmapping.unknown", val ), key ) );
            }
        }
    }

    /**
     * For the ten font keys, returns the available fonts whose names contain text, ignoring case.
     * Each entry's label is the localized name when there is one, otherwise null. An empty text
     * matches every font, and text must not be null for these keys. Other keys return null, while
     * a null font list gives an empty list.
     */
    @Override
    @Nullable
    public List<LocalizedKey> getSelectValues( @Nonnull String key, String text,
                                               ConfigStructureSettings configSettings )
    {
        switch( key )
        {
            case "txt.fontname":
            case "fontmapping.ps.serif":
            case "fontmapping.ps.sansserif":
            case "fontmapping.ps.monospaced":
            case "fontmapping.rtf.serif":
            case "fontmapping.rtf.sansserif":
            case "fontmapping.rtf.monospaced":
            case "fontmapping.xls.serif":
            case "fontmapping.xls.sansserif":
            case "fontmapping.xls.monospaced":
                List<FontFamily> availableFonts = JavaFontProvider.getSharedInstance().getAvailableFonts();
                List<LocalizedKey> fonts = new ArrayList<>();
                text = text.toLowerCase();
                if( availableFonts != null )
                {
                    for( FontFamily fnt : availableFonts )
                    {
                        if( fnt.getName().toLowerCase().contains( text ) )
                        {
                            fonts.add( new LocalizedKey( fnt.getName(),
                                                         fnt.hasLocalizedName() ? fnt.getLocalizedName() : null ) );
                        }
                    }
                }
                return fonts;
        }
        return null;
    }
}
