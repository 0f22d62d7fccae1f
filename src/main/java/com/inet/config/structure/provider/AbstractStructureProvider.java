package com.inet.config.structure.provider;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.FileConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.SliderConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.TreeConfigProperty;
import com.inet.config.structure.model.TreeConfigPropertyNode;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.lib.list.PairList;
import com.inet.logging.LogManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A abstract class that make it easy to write {@link ConfigStructureProvider}
 */
@InternalApi
public abstract class AbstractStructureProvider implements ConfigStructureProvider
{

    /**
     * Define if the client runs in design mode,
     */
    public static boolean IS_DESIGNER = false;

    protected static final String CATEGORY_GROUP_SYSTEM = "categorygroup.system";

    protected static final String CATEGORY_GROUP_COMMUNICATION = "categorygroup.communication";

    protected static final String CATEGORY_GROUP_SECURITY = "categorygroup.security";

    protected static final String CATEGORY_GROUP_COMPONENTS = "categorygroup.components";

    private final String bundleName;

    /**
     * Create a instance of a {@link AbstractStructureProvider}
     */
    protected AbstractStructureProvider()
    {
        // A null bundle name makes the constructor derive the bundle from the subclass's package.
        this(null);
    }

    /**
     * Create a instance of a {@link AbstractStructureProvider}
     *
     * @param bundleName translation resource bundle
     */
    protected AbstractStructureProvider( @Nullable String bundleName )
    {
        if( bundleName == null )
        {
            bundleName = getClass().getName();
            // When no bundle name is given, the bundle is looked up in an "i18n" subpackage next
            // to the provider class. For example, a.b.MyProvider uses "a.b.i18n.ConfigStructure".
            // For a class in the default package, lastIndexOf yields -1, so the name is just
            // "i18n.ConfigStructure".
            bundleName = bundleName.substring( 0, bundleName.lastIndexOf( '.' ) + 1 ) + "i18n.ConfigStructure";
        }
        this.bundleName = bundleName;
    }

    /**
     * returns if this instance is running in design mode.
     *
     * @return true if running in design mode
     */
    public static boolean isDesigner()
    {
        // The flag is static, so it is shared by all providers in the class loader.
        return IS_DESIGNER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditionActions, @Nonnull String configCategory,
                                 boolean isMainProvider, @Nonnull ConfigStructureSettings settings )
    {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void action( @Nonnull String name, @Nonnull ArrayList<ConfigValidationMsg> errors,
                        @Nonnull ConfigStructureSettings settings )
    {
        // do nothing by default
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        // no change by default
        return ConfigStructure.SaveState.NONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public List<LocalizedKey> getSelectValues( @Nonnull String key, String curValue,
                                               ConfigStructureSettings settings )
    {
        // this are fix values.
        return null;
    }

    /**
     * Translate key into the selected locale. The method is mainly for the uses of {@link ConfigStructureProvider}
     * because the resource bundle is only for the {@link ConfigStructureProvider} bundle.
     *
     * @param settings to get the locale from
     * @param key for translation
     * @param args for translated message
     * @return the translated string or "$key$" if the key is not set
     */
    @Nonnull
    public String translate( @Nonnull ConfigStructureSettings settings, String key, Object... args )
    {
        // The locale is taken from the settings, so the text follows the current user's locale.
        return translate( settings.getLocale(), key, args );
    }

    /**
     * Translate key into the selected locale. The method is mainly for the uses of {@link ConfigStructureProvider}
     * because the resource bundle is only for the {@link ConfigStructureProvider} bundle.
     *
     * @param locale to be use
     * @param key for translation
     * @param args for translated message
     * @return the translated string or "$key$" if the key is not set
     */
    @Nonnull
    public String translate( @Nonnull Locale locale, String key, Object... args )
    {
        // The bundle is fetched on every call with the given locale, so one provider instance can
        // translate for different users' locales.
        try
        {
            ResourceBundle bundle = LoaderUtils.getBundle( bundleName, locale, this );

            // MessageFormat is applied even without arguments, so a single quote in a translation
            // is treated as quoting and must be doubled to appear. A malformed pattern throws
            // IllegalArgumentException and ends in the same "$key$" fallback as a missing key.
            return MessageFormat.format( bundle.getString( key ), args );
        }
        catch( MissingResourceException | IllegalArgumentException ignore )
        {
            // Same fallback format as missing labels in createProperty, e.g. "$key$".
            return "$" + key + "$";
        }
    }

    /**
     * Return a type for the ConfigKey. Can be used to add a custom type to a ConfigKey.
     *
     * @param configKey to get the default type from
     * @return a configKey type as String
     */
    @Nonnull
    protected String getDefaultType( ConfigKey configKey )
    {
        // Integer and Long both map to "FixNumber". Any other type passes its fully qualified
        // class name through as the type string.
        switch( configKey.getType().getName() )
        {
            case "java.lang.String":
                return "SimpleText";
            case "java.lang.Integer":
                return "FixNumber";
            case "java.lang.Long":
                return "FixNumber";
            case "java.lang.Double":
                return "FloatNumber";
            case "java.lang.Boolean":
                return "Boolean";
            default:
                return configKey.getType().getName();
        }
    }

    /**
     * Add a ConfigKey to the configProperties. The type will be taken from the ConfigKey.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param settings the settings to lookup values for translation
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull ConfigKey configKey,
                          @Nonnull ConfigStructureSettings settings )
    {
        // The value is read from settings for the key, and neither units nor select values are
        // given, so this never yields a Unit or Select property.
        addProperty( configProperties, configKey, getDefaultType( configKey ), settings, null, null );
    }

    /**
     * Add a configKey as BitMask.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param settings the settings to lookup values for translation
     * @param bitMask the bit mask of this key.
     */
    protected void addBitMaskTo( @Nonnull Collection<ConfigProperty> configProperties,
                                 @Nonnull ConfigKey configKey, @Nonnull ConfigStructureSettings settings,
                                 int bitMask )
    {
        String strValue = settings.getValue( configKey );
        try
        {
            // Tests whether any bit of the mask is set in the stored integer. For a value 6 and
            // mask 4, 6 & 4 = 4 gives "true"; with mask 1, 6 & 1 = 0 gives "false". A null or
            // non-numeric value throws NumberFormatException. That is logged, and the raw stored
            // string is kept as the Boolean value.
            strValue = "" + ( ( Integer.parseInt( strValue ) & bitMask ) > 0 );
        }
        catch( NumberFormatException e )
        {
            LogManager.getConfigLogger().error( e );
        }
        // The mask is appended to the key, e.g. "flags.4". Each bit of one config key therefore
        // becomes its own Boolean entry with its own translation and tooltip keys.
        addPropertyWithDetails( configProperties, configKey.getKey() + '.' + bitMask, strValue, "Boolean",
                                settings, null, null, null, null, null, null, null );
    }

    /**
     * Add a configKey as BitMask.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param settings the settings to lookup values for translation
     * @param bitMask the bit mask of this key.
     */
    protected void addFlippedBitMaskTo( @Nonnull Collection<ConfigProperty> configProperties,
                                        @Nonnull ConfigKey configKey, @Nonnull ConfigStructureSettings settings,
                                        int bitMask )
    {
        String strValue = settings.getValue( configKey );
        try
        {
            // Inverse of addBitMaskTo: "true" when none of the mask bits are set. For a value 6,
            // mask 1 gives "true" and mask 2 gives "false". A null or non-numeric value is logged
            // and passed on as it is.
            strValue = "" + ( ( Integer.valueOf( strValue ) & bitMask ) == 0 );
        }
        catch( NumberFormatException e )
        {
            LogManager.getConfigLogger().error( e );
        }
        addPropertyWithDetails( configProperties, configKey.getKey() + '.' + bitMask, strValue, "Boolean",
                                settings, null, null, null, null, null, null, null );
    }

    /**
     * Add a ConfigKey to the configProperties. The type will be taken from the ConfigKey and the placeholder can be
     * used to add more details for the complex types.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param settings the settings to lookup values for translation
     * @param placeholder to add the ConfigProperty
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull ConfigKey configKey,
                          @Nonnull ConfigStructureSettings settings, String placeholder )
    {
        String type = getDefaultType( configKey );
        // Like the plain addTo, but passes the placeholder through. A non-null placeholder also
        // skips the bundle's "<key>.placeholder" lookup.
        addPropertyWithDetails( configProperties, configKey.getKey(), settings.getValue( configKey ), type, settings,
                                null, null, null, null, null, placeholder, null );
    }

    /**
     * Add a ConfigKey to the configProperties with the given type. The value will be taken from the ConfigKey.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param settings the settings to lookup values for translation
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull ConfigKey configKey,
                          @Nonnull String type, @Nonnull ConfigStructureSettings settings )
    {
        // The value is read from settings, and the caller's type is used instead of the key's
        // default type.
        addProperty( configProperties, configKey, type, settings, null, null );
    }

    /**
     * Add a ConfigKey to the configProperties with the given type and placeholder. The value will be taken from the
     * ConfigKey. The placeholder can be used to add more details for the complex types.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param settings the settings to lookup values for translation
     * @param placeholder to add the ConfigProperty
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull ConfigKey configKey,
                          @Nonnull String type, @Nonnull ConfigStructureSettings settings, String placeholder )
    {
        // The caller's type and placeholder are used, with the value read from settings.
        addPropertyWithDetails( configProperties, configKey.getKey(), settings.getValue( configKey ), type, settings,
                                null, null, null, null, null, placeholder, null );
    }

    /**
     * Add a configKey to the configProperties with the given type.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param settings the settings to lookup values for translation
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull String configKey,
                          @Nonnull String type, @Nonnull ConfigStructureSettings settings )
    {
        // No value is passed, so the property starts with a null value.
        addTo( configProperties, configKey, type, null, settings, null );
    }

    /**
     * Add a configKey to the configProperties with the given type.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param value the value to use
     * @param settings the settings to lookup values for translation
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull String configKey,
                          @Nonnull String type, String value, @Nonnull ConfigStructureSettings settings )
    {
        // The value is taken from the caller, not from settings.
        addPropertyWithDetails( configProperties, configKey, value, type, settings, null, null, null, null, null, null,
                                null );
    }

    /**
     * Add a configKey to the configProperties and the placeholder value can be used to add more details for the complex
     * types.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param value the value to use
     * @param settings the settings to lookup values for translation
     * @param placeholder to add the ConfigProperty
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull String configKey,
                          @Nonnull String type, String value, @Nonnull ConfigStructureSettings settings,
                          String placeholder )
    {
        // Value and placeholder both come from the caller.
        addPropertyWithDetails( configProperties, configKey, value, type, settings, null, null, null, null, null,
                                placeholder, null );
    }

    /**
     * Add a configKey to the configProperties as password field.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param value the current value
     * @param settings the settings to lookup values for translation
     */
    protected void addPasswordTo( @Nonnull Collection<ConfigProperty> configProperties,
                                  @Nonnull ConfigKey configKey, @Nonnull String value,
                                  @Nonnull ConfigStructureSettings settings )
    {
        // The password value comes from the caller, not from settings.
        addPropertyWithDetails( configProperties, configKey.getKey(), value, "Password", settings,
                                null, null, null, null, null, null, null );
    }

    /**
     * Add a number to the configProperties. The List tells the order of the units.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param settings the settings to lookup values for translation
     * @param units a list with units for transformation.
     */
    protected void addUnitTo( @Nonnull Collection<ConfigProperty> configProperties,
                              @Nonnull ConfigKey configKey,
                              @Nonnull ConfigStructureSettings settings,
                              @Nonnull List<UnitConfigProperty.Unit> units )
    {
        // A null placeholder lets createProperty look up "<key>.placeholder" in the bundle.
        addUnitTo( configProperties, configKey, settings, units, null );
    }

    /**
     * Add a number to the configProperties. The List tells the order of the units.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param settings the settings to lookup values for translation
     * @param units a list with units for transformation.
     * @param placeholder to add the ConfigProperty
     */
    protected void addUnitTo( @Nonnull Collection<ConfigProperty> configProperties,
                              @Nonnull ConfigKey configKey,
                              @Nonnull ConfigStructureSettings settings,
                              @Nonnull List<UnitConfigProperty.Unit> units, String placeholder )
    {
        String type = getDefaultType( configKey );
        // Goes straight to createProperty with the value read from settings. The result is the
        // same as the addPropertyWithDetails path, since both pass null column sizes and tooltip.
        createProperty( configProperties, configKey.getKey(), settings.getValue( configKey ), type, settings,
                        units, null, null, null, null, null, placeholder, null, null );
    }

    /**
     * Add a number with units to the configProperties with the given type. The List tells the order of the units.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param value the value to use
     * @param settings the settings to lookup values for translation
     * @param units a list with units for transformation.
     */
    protected void addUnitTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull String configKey,
                              String value, @Nonnull String type, @Nonnull ConfigStructureSettings settings,
                              @Nonnull List<UnitConfigProperty.Unit> units )
    {
        // A non-null units list makes this a UnitConfigProperty regardless of the type string.
        addPropertyWithDetails( configProperties, configKey, value, type, settings, units, null, null, null, null, null,
                                null );
    }

    /**
     * Add a number with units to the configProperties with the given type. The List tells the order of the units.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param value the value to use
     * @param settings the settings to lookup values for translation
     * @param units a list with units for transformation.
     * @param placeholder to add the ConfigProperty
     */
    protected void addUnitTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull String configKey,
                              String value, @Nonnull String type, @Nonnull ConfigStructureSettings settings,
                              @Nonnull List<UnitConfigProperty.Unit> units, String placeholder )
    {
        // Same as above, with the caller's placeholder passed through.
        addPropertyWithDetails( configProperties, configKey, value, type, settings, units, null, null, null, null,
                                placeholder, null );
    }

    /**
     * Add a configKey to the configProperties with the given type and the List of values.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param value the current value
     * @param settings the settings to lookup values for translation
     * @param listBoxValues the entries used in the drop down
     */
    protected void addSelectTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull ConfigKey configKey,
                                String value, @Nonnull ConfigStructureSettings settings,
                                @Nonnull List<LocalizedKey> listBoxValues )
    {
        String type = getDefaultType( configKey );
        // The type comes from the key but the value comes from the caller. A non-null list makes
        // this a SelectConfigProperty, unless units are also given.
        addPropertyWithDetails( configProperties, configKey.getKey(), value, type, settings, null, listBoxValues, null,
                                null, null, null, null );
    }

    /**
     * Add a configKey to the configProperties with the given type and the List of values.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param value the value to use
     * @param settings the settings to lookup values for translation
     * @param listBoxValues the possible values of the select
     */
    protected void addSelectTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull String configKey,
                                String value, @Nonnull String type, @Nonnull ConfigStructureSettings settings,
                                @Nonnull List<LocalizedKey> listBoxValues )
    {
        // Value and type both come from the caller.
        addPropertyWithDetails( configProperties, configKey, value, type, settings, null, listBoxValues, null, null,
                                null, null, null );
    }

    /**
     * Add a configKey to the configProperties with the given type and the list of values.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param listBoxValues the entries used in the drop down
     * @param settings the settings to lookup values for translation
     */
    protected void addSelectTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull ConfigKey configKey,
                                @Nonnull ConfigStructureSettings settings, @Nonnull List<LocalizedKey> listBoxValues )
    {
        // The value is read from settings for the key.
        addProperty( configProperties, configKey, getDefaultType( configKey ), settings, null, listBoxValues );
    }

    /**
     * Add a configKey to the configProperties as file selection.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param settings the settings to lookup values for translation
     * @param defaultPath the default path
     * @param root the base path
     * @param extensions the list of extensions
     */
    protected void addFileTo( @Nonnull Collection<ConfigProperty> configProperties,
                              @Nonnull ConfigKey configKey, @Nonnull ConfigStructureSettings settings,
                              String defaultPath, String root, String[] extensions )
    {
        // Delegates with the key's string form, so the value is read from settings.
        addFileTo( configProperties, configKey.getKey(), settings, defaultPath, root, extensions );
    }

    /**
     * Add a configKey to the configProperties as file selection.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param settings the settings to lookup values for translation
     * @param defaultPath the default path
     * @param root the base path
     * @param extensions the list of extensions
     */
    protected void addFileTo( @Nonnull Collection<ConfigProperty> configProperties,
                              @Nonnull String configKey, @Nonnull ConfigStructureSettings settings,
                              String defaultPath, String root, String[] extensions )
    {
        // The stored value for the string key becomes the current file value.
        addFileTo( configProperties, configKey, settings, defaultPath, root, extensions, settings.getValue(
            configKey ) );
    }

    /**
     * Add a configKey to the configProperties as file selection with the given value.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param settings the settings to lookup values for translation
     * @param defaultPath the default path
     * @param root the base path
     * @param extensions the list of extensions
     * @param value the value of the file
     */
    protected void addFileTo( @Nonnull Collection<ConfigProperty> configProperties,
                              @Nonnull String configKey, @Nonnull ConfigStructureSettings settings,
                              String defaultPath, String root, String[] extensions, String value )
    {
        // The position follows the same size times 100 spacing as createProperty, and false means
        // files can be picked. The tooltip goes through translate, so a missing tooltip shows as
        // "$key.tooltip$" rather than null.
        configProperties.add( new FileConfigProperty( configProperties.size() * 100, configKey, false,
                                                      translate( settings, configKey ),
                                                      value, translate( settings, configKey + ".tooltip" ), null,
                                                      extensions, defaultPath, root ) );
    }

    /**
     * Add a configKey to the configProperties with the given value. only directories are shown.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param settings the settings to lookup values for translation
     * @param defaultPath the default path
     * @param root the base path
     * @param value the value of the directory
     */
    protected void addDirectoryTo( @Nonnull Collection<ConfigProperty> configProperties,
                                   @Nonnull String configKey, @Nonnull ConfigStructureSettings settings,
                                   String defaultPath, String root, String value )
    {
        // true restricts the selection to directories, which is why no extensions are passed.
        configProperties.add( new FileConfigProperty( configProperties.size() * 100, configKey, true,
                                                      translate( settings, configKey ),
                                                      value, translate( settings, configKey + ".tooltip" ), null,
                                                      null, defaultPath, root ) );
    }

    /**
     * Adds a new quadruple key-value-valueSet-labels to manage them in a table.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param settings the settings to lookup values for translation
     * @param values the content of the table
     * @param defaultValues the actions of the table
     * @param columns describing the columns in the table
     */
    protected void addTableTo( @Nonnull Collection<ConfigProperty> configProperties,
                               @Nonnull ConfigKey configKey,
                               @Nonnull String type, @Nonnull ConfigStructureSettings settings,
                               List<String[]> values, ConfigAction[] defaultValues,
                               ConfigProperty... columns )
    {
        // The cast selects the overload taking int[] column sizes rather than the one taking a
        // String actions label. A bare null would match both. This passes null sizes through to
        // createProperty, unlike the String-key overload without sizes, which computes equal
        // widths.
        addTableTo( configProperties, configKey.getKey(), type, settings, values, defaultValues, (int[])null, columns );
    }

    /**
     * Adds a new quadruple key-value-valueSet-labels to manage them in a table.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param settings the settings to lookup values for translation
     * @param values the content of the table
     * @param defaultValues the actions of the table
     * @param columnSizes list with column sizes in percentage
     * @param columns describing the columns in the table
     */
    protected void addTableTo( @Nonnull Collection<ConfigProperty> configProperties,
                               @Nonnull ConfigKey configKey,
                               @Nonnull String type, @Nonnull ConfigStructureSettings settings,
                               List<String[]> values, ConfigAction[] defaultValues,
                               int[] columnSizes, ConfigProperty... columns )
    {
        // Column sizes are handed on unchanged and may be null.
        addTableTo( configProperties, configKey.getKey(), type, settings, values, defaultValues, columnSizes, columns );
    }

    /**
     * Adds a new quadruple key-value-valueSet-labels to manage them in a table. All columns get the same width.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param settings the settings to lookup values for translation
     * @param values the content of the table
     * @param defaultValues the actions of the table
     * @param columns describing the columns in the table
     */
    protected void addTableTo( @Nonnull Collection<ConfigProperty> configProperties,
                               @Nonnull String configKey,
                               @Nonnull String type, @Nonnull ConfigStructureSettings settings,
                               List<String[]> values, ConfigAction[] defaultValues,
                               ConfigProperty... columns )
    {
        int[] columnSizes = new int[columns.length];
        for( int i = 0; i < columnSizes.length; i++ )
        {
            // Integer division gives each column an equal share that can sum to less than 100.
            // With 3 columns each gets 33, so the total is 99. With no columns the loop never
            // runs, so there is no division by zero and the array stays empty.
            columnSizes[i] = 100 / columnSizes.length;
        }
        createProperty( configProperties, configKey, null, type, settings, null, null, values, columns, columnSizes,
                        defaultValues, null, null, null );
    }

    /**
     * Adds a new quadruple key-value-valueSet-labels to manage them in a table.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param settings the settings to lookup values for translation
     * @param values the content of the table
     * @param defaultValues the actions of the table
     * @param columnSizes list with column sizes in percentage
     * @param columns describing the columns in the table
     */
    protected void addTableTo( @Nonnull Collection<ConfigProperty> configProperties,
                               @Nonnull String configKey,
                               @Nonnull String type, @Nonnull ConfigStructureSettings settings,
                               List<String[]> values, ConfigAction[] defaultValues, int[] columnSizes,
                               ConfigProperty... columns )
    {
        createProperty( configProperties, configKey, null, type, settings, null, null, values, columns, columnSizes,
                        defaultValues, null, null, null );
    }

    /**
     * Adds a new quadruple key-value-valueSet-labels to manage them in a table.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param settings the settings to lookup values for translation
     * @param values the content of the table
     * @param defaultValues the actions of the table
     * @param configActionsLabel a label for the table actions
     * @param columns describing the columns in the table
     */
    protected void addTableTo( @Nonnull Collection<ConfigProperty> configProperties,
                               @Nonnull String configKey,
                               @Nonnull String type, @Nonnull ConfigStructureSettings settings,
                               List<String[]> values, ConfigAction[] defaultValues,
                               String configActionsLabel, ConfigProperty... columns )
    {
        // The actions label is carried to the table in the placeholder slot. Column sizes end up
        // null on this path.
        addPropertyWithDetails( configProperties, configKey, null, type, settings, null, null, values, columns,
                                defaultValues, configActionsLabel, null );
    }

    /**
     * Adds a new quadruple key-value-valueSet-labels to manage them in a hierarchic tree structure.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param settings the settings to lookup values for translation
     * @param root the root node of the tree.
     */
    protected void addTreeTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull ConfigKey configKey,
                              @Nonnull String type, @Nonnull ConfigStructureSettings settings,
                              TreeConfigPropertyNode root )
    {
        // A non-null root makes this a TreeConfigProperty. No value is passed.
        addPropertyWithDetails( configProperties, configKey.getKey(), null, type, settings, null, null, null, null,
                                null, null, root );
    }

    /**
     * Adds a new quadruple key-value-valueSet-labels to manage them as list. The value-field is used then to store the
     * list.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the List ConfigProperty
     * @param settings the settings to lookup values for translation
     * @param value the value
     */
    protected void addListTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull ConfigKey configKey,
                              @Nonnull String type, @Nonnull ConfigStructureSettings settings, Object value )
    {
        // The value may be any object and is handed to the property unchanged.
        addPropertyWithDetails( configProperties, configKey.getKey(), value, type, settings, null, null, null, null,
                                null, null, null );
    }

    /**
     * Adds a {@link Boolean} quadruple key-value-valueSet-labels.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param settings the settings to lookup values for translation
     */
    protected void addBooleanTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull ConfigKey configKey,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // The empty placeholder is not null, so createProperty skips the placeholder lookup. It
        // also builds the BooleanConfigProperty with the label in its second text argument.
        createProperty( configProperties, configKey.getKey(), settings.getValue( configKey ), "Boolean",
                        settings,
                        null, null, null, null, null, null, "", null, null );
    }

    /**
     * Adds a {@link Number} quadruple key-value-valueSet-labels with a slider to select the number.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param settings the settings to lookup values for translation
     * @param lowerBound bound
     * @param upperBound bound
     * @param showValue if value between the bounds should be shown
     */
    protected void addSliderTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull ConfigKey configKey,
                                @Nonnull ConfigStructureSettings settings,
                                SliderConfigProperty.SliderBound lowerBound,
                                SliderConfigProperty.SliderBound upperBound, boolean showValue )
    {
        // The value is read from settings. A missing tooltip translation shows as "$key.tooltip$",
        // unlike properties built by createProperty.
        configProperties.add( new SliderConfigProperty( configProperties.size() * 100, configKey.getKey(),
                                                        translate( settings, configKey.getKey() ),
                                                        settings.getValue( configKey ),
                                                        translate( settings, configKey.getKey() + ".tooltip" ),
                                                        lowerBound, upperBound, showValue ) );
    }

    /**
     * Adds a {@link Number} quadruple key-value-valueSet-labels with a slider to select the number.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param currentValue the current value
     * @param settings the settings to lookup values for translation
     * @param lowerBound bound
     * @param upperBound bound
     * @param showValue if value between the bounds should be shown
     */
    protected void addSliderTo( @Nonnull Collection<ConfigProperty> configProperties,
                                @Nonnull ConfigKey configKey, String currentValue,
                                @Nonnull ConfigStructureSettings settings,
                                SliderConfigProperty.SliderBound lowerBound,
                                SliderConfigProperty.SliderBound upperBound, boolean showValue )
    {
        // The caller's value is used instead of the stored one.
        configProperties.add( new SliderConfigProperty( configProperties.size() * 100, configKey.getKey(),
                                                        translate( settings, configKey.getKey() ), currentValue,
                                                        translate( settings, configKey.getKey() + ".tooltip" ),
                                                        lowerBound, upperBound, showValue ) );
    }

    /**
     * Adds a {@link Number} quadruple key-value-valueSet-labels with a slider to select the number.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param settings the settings to lookup values for translation
     * @param lowerBound bound
     * @param upperBound bound
     * @param showValue if value between the bounds should be shown
     * @param tooltip to show
     */
    protected void addSliderTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull ConfigKey configKey,
                                @Nonnull ConfigStructureSettings settings,
                                SliderConfigProperty.SliderBound lowerBound,
                                SliderConfigProperty.SliderBound upperBound, boolean showValue, String tooltip )
    {
        // The given tooltip is used as it is, including null, without any bundle lookup.
        configProperties.add( new SliderConfigProperty( configProperties.size() * 100, configKey.getKey(),
                                                        translate( settings, configKey.getKey() ),
                                                        settings.getValue( configKey ), tooltip,
                                                        lowerBound, upperBound, showValue ) );
    }

    /**
     * Adds a new quadruple key-value-valueSet-labels
     *
     * @param configurations the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param settings the settings to lookup values for translation
     * @param units a list with units for transformation
     * @param values the values of the select
     */
    private void addProperty( @Nonnull Collection<ConfigProperty> configurations, @Nonnull ConfigKey configKey,
                              @Nonnull String type, @Nonnull ConfigStructureSettings settings,
                              List<UnitConfigProperty.Unit> units, List<LocalizedKey> values )
    {
        addPropertyWithDetails( configurations, configKey.getKey(), settings.getValue( configKey ), type, settings,
                                units, values, null, null, null, null, null );
    }

    /**
     * Adds a new quadruple key-value-valueSet-labels
     *
     * @param configurations the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param type the type of the ConfigProperty
     * @param value the value of the ConfigProperty
     * @param units a list with units for transformation.
     * @param values the values of the select
     * @param rows the values of the table
     * @param columns the definitions of the table
     * @param defaultValues the actions of the table
     * @param placeholder to add the ConfigProperty
     * @param root the tree structure of the tree.
     */
    private void addPropertyWithDetails( @Nonnull Collection<ConfigProperty> configurations,
                                         @Nonnull String configKey, Object value, @Nonnull String type,
                                         @Nonnull ConfigStructureSettings settings, List<UnitConfigProperty.Unit> units,
                                         List<LocalizedKey> values, List<String[]> rows, ConfigProperty[] columns,
                                         ConfigAction[] defaultValues, String placeholder,
                                         TreeConfigPropertyNode root )
    {
        // Column sizes and tooltip are always null on this path, so tooltips come only from the
        // bundle and tables get no sizes.
        createProperty( configurations, configKey, value, type, settings, units, values, rows, columns, null,
                        defaultValues, placeholder, root, null );
    }

    /**
     * Add a ConfigKey to the configProperties with a tooltip. The type will be taken from the ConfigKey and the
     * placeholder can be used to add more details for the complex types.
     *
     * @param configProperties the collection to add the ConfigProperty
     * @param configKey the key to add
     * @param settings the settings to lookup values for translation
     * @param placeholder to add the ConfigProperty
     * @param tooltip to show
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull ConfigKey configKey,
                          @Nonnull ConfigStructureSettings settings, String placeholder, String tooltip )
    {
        String type = getDefaultType( configKey );
        // A null tooltip here still falls back to the bundle's "<key>.tooltip" entry in
        // createProperty.
        createProperty( configProperties, configKey.getKey(), settings.getValue( configKey ), type, settings, null,
                        null, null, null, null, null, placeholder, null, tooltip );
    }

    private void createProperty( @Nonnull Collection<ConfigProperty> properties, @Nonnull String configKey,
                                 Object value, @Nonnull String type, @Nonnull ConfigStructureSettings settings,
                                 List<UnitConfigProperty.Unit> units, List<LocalizedKey> values, List<String[]> rows,
                                 ConfigProperty[] columns, int[] columnSizes,
                                 ConfigAction[] defaultValues, String placeholder,
                                 TreeConfigPropertyNode root, String tooltip )
    {
        // The position is taken from the collection size before the new property is added. Entries
        // are therefore spaced by 100 in insertion order: with two entries already present, the
        // next gets 200. It must stay ahead of properties.add at the end.
        int pos = properties.size() * 100;

        ResourceBundle rb = null;
        String translation;
        try
        {
            rb = LoaderUtils.getBundle( bundleName, settings.getLocale(), this );
            // Any type other than "Hidden" gets a label looked up in this provider's bundle. A
            // missing key is reported through the catch below, not through a null label.
            translation = ( type == "Hidden" ) ? null : rb.getString( configKey );
        }
        catch( MissingResourceException ignore )
        {
            // A missing label shows as "$key$", e.g. "$mail.host$", so untranslated entries stand
            // out in the dialog. Tooltips and placeholders below fall back to null instead.
            translation = "$" + configKey + "$";
        }
        // An explicit tooltip from the caller is kept. Otherwise the bundle key
        // "<configKey>.tooltip" is tried, and a missing key leaves the tooltip null, not "$...$".
        if( tooltip == null && rb != null )
        {
            try
            {
                tooltip = rb.getString( configKey + ".tooltip" );
            }
            catch( MissingResourceException ignore )
            {
                tooltip = null;
            }
        }
        // The placeholder is only looked up when the caller passed null. An empty string counts as
        // set and skips the lookup.
        if( placeholder == null && rb != null )
        {
            try
            {
                placeholder = rb.getString( configKey + ".placeholder" );
            }
            catch( MissingResourceException ignore )
            {
                // keep null to show it is not set
            }
        }

        ConfigProperty configProperty;
        // The order of these checks decides the property class. Units win over select values, then
        // table rows, then a tree root, and only then the "Boolean" type. A "Boolean" key passed
        // with units becomes a UnitConfigProperty.
        if( units != null )
        {
            configProperty = new UnitConfigProperty( pos, configKey, type, translation, value, tooltip, units,
                                                     placeholder );
        }
        else if( values != null )
        {
            configProperty = new SelectConfigProperty( pos, configKey, type, translation, value, tooltip, values );
        }
        else if( rows != null )
        {
            // Tables carry no value. columnSizes may be null here, because every path through
            // addPropertyWithDetails passes null for it.
            configProperty = new TableConfigProperty( pos, configKey, type, translation, tooltip, rows, columns,
                                                      columnSizes, defaultValues, placeholder );
        }
        else if( root != null )
        {
            configProperty = new TreeConfigProperty( pos, configKey, type, translation, tooltip, root );
        }
        else if( "Boolean".equals( type ) )
        {
            // With no placeholder, the translated text goes into the first label argument. With
            // any placeholder, including the empty string that addBooleanTo passes, it goes into
            // the second one and the first stays null.
            if( placeholder == null )
            {
                configProperty = new BooleanConfigProperty( pos, configKey, type, translation, null, tooltip,
                                                            value );
            }
            else
            {
                configProperty = new BooleanConfigProperty( pos, configKey, type, null, translation, tooltip,
                                                            value );
            }
        }
        else
        {
            configProperty = new ConfigProperty( pos, configKey, type, translation, value, tooltip, placeholder );
        }
        // The property is added only after its position was computed from the old size, so the
        // position matches the entry's index times 100.
        properties.add( configProperty );
    }

    /**
     * Collect all conditions for this category.
     *
     * @param configCategory the category name
     * @param settings the settings to lookup values for translation
     * @return the list with logic
     */
    protected List<ConfigConditionAction> getConditions( @Nonnull String configCategory,
                                                         @Nonnull ConfigStructureSettings settings )
    {
        List<ConfigConditionAction> logics = new ArrayList<>();
        // The request is always treated as coming from the main provider. The inherited
        // addConditionsTo adds nothing, so the list stays empty unless a subclass overrides it.
        addConditionsTo( logics, configCategory, true, settings );
        return logics;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PairList<String, String> getCategoryVetoes( boolean isAdvancedMode,
                                                       ConfigStructureSettings configStructureSettings )
    {
        // A new empty list is returned on each call, meaning no vetoes by default.
        return new PairList<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getApplicationKey()
    {
        // By default no application key is reported.
        return null;
    }

    /**
     * Returns the default communication group.
     *
     * @param settings of the current user
     * @return the group object
     */
    @Nonnull
    protected ConfigGroup getCommunicationGroup( @Nonnull ConfigStructureSettings settings )
    {
        // The label comes from the core system provider's bundle, not from this provider's bundle,
        // so every provider shows the same group text.
        return new ConfigGroup( 140, CATEGORY_GROUP_COMMUNICATION,
                                CoreSystemStructureProvider.INSTANCE.translate( settings, CATEGORY_GROUP_COMMUNICATION ) );
    }
}
