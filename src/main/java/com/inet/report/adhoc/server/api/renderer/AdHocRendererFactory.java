package com.inet.report.adhoc.server.api.renderer;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.adhoc.server.api.common.AbstractExtensionFactory;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.dataview.DataViewManager;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.report.adhoc.webgui.controls.DataFilterControl;
import com.inet.report.adhoc.webgui.controls.DataSelectControl;
import com.inet.report.adhoc.webgui.handler.data.ColumnSelectOption;
import com.inet.shared.utils.MemoryStream;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base for the renderer extension factories. It validates the data source, maps renderer
 * properties between the UI model (plain string keys) and the server model (typed property keys),
 * and maps the shared theme settings. Subclasses add their own properties and theme keys.
 */
@InternalApi
public abstract class AdHocRendererFactory<RENDERER extends AdHocRenderer> extends AbstractExtensionFactory<RENDERER, AdHocDefinition> {

    /**
     * An empty string array as default.
     */
    protected static final String[] DEFAULT_STRINGS = new String[0];

    /**
     * The unique key for the data source definition.
     */
    @Nonnull
    public static final RendererPropertyKey<DataViewDefinition> DATA_DEFINITION =
        new RendererPropertyKey<>("source", DataViewDefinition.class);

    /**
     * The unique key for the data filter definition.
     */
    @Nonnull
    public static final RendererPropertyKey<DataFilter> FILTER_DEFINITION =
        new RendererPropertyKey<>("filter", DataFilter.class);

    /**
     * Creates the factory.
     *
     * @param extensionName the name of the extension
     */
    public AdHocRendererFactory( @Nonnull String extensionName ) {
        // The extension name is passed to the base factory unchanged.
        super( extensionName );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nonnull AdHocDefinition adhocDefinition ) throws ValidationException {
        // The data source is held as a JSON string under the "source" key. A missing or empty
        // string fails before any parsing is tried.
        final String dataDefinition = adhocDefinition.getProperties().get( DATA_DEFINITION );
        if( StringFunctions.isEmpty( dataDefinition ) ) {
            throw new ValidationException( "source", RendererHelper.messages.getMsg( "err.noDataSource" ) );
        }
        // JSON can parse to null, for example for the literal "null". That case reports the same
        // "no data source" error as an empty property.
        final DataViewDefinition dataViewDefinition =
            new Json().fromJson( dataDefinition, DataViewDefinition.class, Json.NULL_MAP );
        if( dataViewDefinition == null ) {
            throw new ValidationException( "source", RendererHelper.messages.getMsg( "err.noDataSource" ) );
        }
        // Checks that the data view itself is valid. Any errors are raised by the data view
        // manager.
        DataViewManager.getInstance().validate( dataViewDefinition );
    }

    /**
     * Creates a new renderer instance based on the given definition.
     *
     * @param adhocDefinition a client side AdHoc definition
     * @return a new renderer instance
     */
    @Nonnull
    public abstract AdHocRenderer createInstanceFrom( @Nonnull AdHocDefinition adhocDefinition);

    /**
     * Gets the component settings of this extensions.
     *
     * @param complexity the complexity level of the UI
     * @return the component settings
     */
    @Nonnull
    public abstract ComponentSettings getComponentSettings( @Nonnull ComponentComplexity complexity );

    /**
     * Gets the default settings of this extensions.
     *
     * @return the component settings
     */
    @Nonnull
    public abstract ComponentSettings getDefaultSettings();

    /**
     * Gets the theme specific component settings of this extensions.
     *
     * @return the component settings or <code>null</code>
     */
    @Nullable
    public abstract ComponentSettings getThemeSettings();

    /**
     * Appends extension-specific custom CSS.
     *
     * @param theme the currently used theme
     * @param out   the stream containing the CSS
     */
    public abstract void appendCSS( @Nonnull AdHocTheme theme, @Nonnull MemoryStream out );

    /**
     * Converts the properties of the UI model to the server model.
     *
     * @param uiModel     the UI model
     * @param serverModel the server model
     */
    public void convertUiModeltoServerModel( @Nonnull Map<String, String> uiModel,
                                             @Nonnull Map<RendererPropertyKey<?>, String> serverModel ) {
        // Only the data selection and filter properties that all renderers share are converted
        // here. Subclasses overriding this should call super so those properties are kept.
        DataSelectControl.convertUiModeltoServerModel( uiModel, serverModel );
        DataFilterControl.convertUiModeltoServerModel( uiModel, serverModel );
    }

    /**
     * Copy a string property from the UI model to the server model.
     *
     * @param serverModelProperty The key of the server model
     * @param uiModel             the UI model
     * @param serverModel         the server model
     */
    protected void transferUiProperty( @Nonnull RendererPropertyKey<?> serverModelProperty,
                                       @Nonnull Map<String, String> uiModel,
                                       @Nonnull Map<RendererPropertyKey<?>, String> serverModel ) {
        // The UI key is the name of the server key, so both models use the same name for this
        // property.
        String value = uiModel.get( serverModelProperty.getName() );
        // Null and empty values are skipped, so the server model never holds an empty string for
        // this key.
        if( !StringFunctions.isEmpty( value ) ) {
            serverModel.put( serverModelProperty, value );
        }
    }

    /**
     * Convert a {@link ColumnSelectOption}-property to a property without the array object containing the option.
     *
     * @param uiModelProperty the key in the UI model
     * @param serverModelProperty  the key that should be set in the server model
     * @param getValue        gets the value from the applied options
     * @param uiModel         the UI model
     * @param serverModel     the server model
     */
    protected void convertUiPropertyThatIsNotListBased( @Nonnull String uiModelProperty,
                                                        @Nonnull RendererPropertyKey<?> serverModelProperty,
                                                        @Nonnull Function<ColumnSelectOption, Object> getValue,
                                                        @Nonnull Map<String, String> uiModel,
                                                        @Nonnull Map<RendererPropertyKey<?>, String> serverModel ){
        // The UI value is a JSON object of the form {name: [options]}, and only the list under
        // this property's name is read. Unparseable JSON, or JSON that parses to null, throws
        // instead of being ignored.
        final String uiOptions = uiModel.get( uiModelProperty );
        if( uiOptions != null ) {
            final Json json = new Json();
            final List<ColumnSelectOption> options =
                    Objects.requireNonNull( (Map<String, List<ColumnSelectOption>>) json.fromJson( uiOptions,
                            new JsonParameterizedType( Map.class, String.class,
                                    new JsonParameterizedType( List.class, ColumnSelectOption.class ) ) ) )
                            .get( serverModelProperty.getName() );
            // A missing or empty list leaves the server model unchanged.
            if( options != null && !options.isEmpty() ) {
                // Any further options are ignored. The stored value is the JSON of a single
                // object, not of an array.
                final ColumnSelectOption option = options.get( 0 ); //only the first option is used
                // An option without a value, or a getValue that returns null, throws a
                // NullPointerException.
                Objects.requireNonNull( option.getValue() );
                final Object value = getValue.apply( option );
                serverModel.put( serverModelProperty, json.toJson( Objects.requireNonNull( value ) ) );
            }
        }
    }


    /**
     * Converts a property. Simplifies creating the list to pass to the conversion method.
     *
     * @param uiModelProperty the key in the UI model
     * @param serverModelProperty  the key that should be set in the server model
     * @param getValue        gets the value from the applied options
     * @param uiModel         the UI model
     * @param serverModel     the server model
     */
    protected void convertUiProperty( @Nonnull String uiModelProperty,
                                      @Nonnull RendererPropertyKey<?> serverModelProperty,
                                      @Nonnull Function<ColumnSelectOption, Object> getValue,
                                      @Nonnull Map<String, String> uiModel,
                                      @Nonnull Map<RendererPropertyKey<?>, String> serverModel ) {
        // Same JSON layout as in convertUiPropertyThatIsNotListBased, but every option is kept and
        // the result is stored as a JSON array.
        final String uiOptions = uiModel.get( uiModelProperty );
        if( uiOptions != null ) {
            final Json json = new Json();
            final List<ColumnSelectOption> options =
                Objects.requireNonNull( (Map<String, List<ColumnSelectOption>>) json.fromJson( uiOptions,
                    new JsonParameterizedType( Map.class, String.class,
                        new JsonParameterizedType( List.class, ColumnSelectOption.class ) ) ) )
                    .get( serverModelProperty.getName() );
            if( options != null ) {
                final List<Object> values = new ArrayList<>();
                for( ColumnSelectOption option : options ) {
                    // A single option without a value, or with a null mapped value, aborts the
                    // whole conversion with a NullPointerException.
                    Objects.requireNonNull( option.getValue() );
                    values.add( Objects.requireNonNull( getValue.apply( option ) ) );
                }
                // An empty option list stores nothing, so the server model never holds "[]".
                if( !values.isEmpty() ) {
                    serverModel.put( serverModelProperty, json.toJson( values ) );
                }
            }
        }
    }

    /**
     * Converts the properties of the server model to the UI model.
     *
     * @param serverModel the server model
     * @param uiModel     the UI model
     */
    public void convertServerModeltoUiModel( @Nonnull Map<RendererPropertyKey<?>, String> serverModel,
                                             @Nonnull Map<String, String> uiModel ) {
        // This is the reverse of convertUiModeltoServerModel. Subclasses should keep both
        // directions in sync.
        DataSelectControl.convertServerModeltoUiModel( serverModel, uiModel );
        DataFilterControl.convertServerModeltoUiModel( serverModel, uiModel );
    }

    /**
     * Copy a string property from the server model to the UI model.
     *
     * @param serverModelProperty The key of the server model
     * @param serverModel         the server model
     * @param uiModel             the UI model
     */
    protected void transferServerProperty( @Nonnull RendererPropertyKey<?> serverModelProperty,
                                           @Nonnull Map<RendererPropertyKey<?>, String> serverModel,
                                           @Nonnull Map<String, String> uiModel ) {
        String value = serverModel.get( serverModelProperty );
        // Null and empty values are skipped, so the UI key stays absent rather than being set to
        // an empty string.
        if( !StringFunctions.isEmpty( value ) ) {
            uiModel.put( serverModelProperty.getName(), value );
        }
    }

    /**
     * Copy a string property from the server model to the UI model. In case it is not set use the default.
     *
     * @param serverModelProperty The key of the server model
     * @param serverModel         the server model
     * @param uiModel             the UI model
     * @param defaultValue        the default value
     */
    protected void transferServerPropertyOrDefault( @Nonnull RendererPropertyKey<?> serverModelProperty,
                                                    @Nonnull Map<RendererPropertyKey<?>, String> serverModel,
                                                    @Nonnull Map<String, String> uiModel,
                                                    @Nonnull String defaultValue ) {
        String value = serverModel.get( serverModelProperty );
        // An empty string also falls back to the default, so the UI key is always set after this
        // call.
        if( StringFunctions.isEmpty( value ) ) {
            value = defaultValue;
        }
        uiModel.put( serverModelProperty.getName(), value );
    }

    /**
     * Convert a property JSON string to a {@link ColumnSelectOption}-array.
     *
     * @param serverModelProperty The key that should be converted in the server model
     * @param uiModelProperty     the key in the UI model
     * @param setValue            fills the option list from the server value
     * @param serverModel         the server model
     * @param uiModel             the UI model
     */
    protected void convertServerProperty( @Nonnull RendererPropertyKey<?> serverModelProperty,
                                          @Nonnull String uiModelProperty,
                                          @Nonnull BiConsumer<String, List<ColumnSelectOption>> setValue,
                                          @Nonnull Map<RendererPropertyKey<?>, String> serverModel,
                                          @Nonnull Map<String, String> uiModel ) {
        // The server value is only read here; setValue turns it into options.
        final String value = serverModel.get( serverModelProperty );
        if( value != null ) {
            final Json json = new Json();
            // Other properties already stored under the same UI key are kept. This property's list
            // is added or replaced inside that JSON object. For example, {"a":[..]} becomes
            // {"a":[..],"b":[..]}.
            final String resultString = uiModel.get( uiModelProperty );
            @Nonnull
            final Map<String, List<ColumnSelectOption>> clientValues = resultString == null ? new HashMap<>() : json.fromJson( resultString,
                new JsonParameterizedType( Map.class, String.class,
                    new JsonParameterizedType( List.class, ColumnSelectOption.class ) ) );
            List<ColumnSelectOption> values = new ArrayList<>();
            setValue.accept( value, values );
            // Even if setValue adds no options, an empty list is written for this name.
            clientValues.put( serverModelProperty.getName(), values );
            uiModel.put( uiModelProperty, json.toJson( clientValues ) );
        }
    }

    /**
     * Return the icon of this extension.
     *
     * @return the URL to the icon
     */
    @Nonnull
    public abstract URL getIconURL();

    /**
     * Converts the extension-specific theme settings from the UI model to the server model.
     *
     * @param uiModel     the UI model
     * @param serverModel the server model
     */
    protected abstract void convertThemeSettingsFromUiModelToServerModel( @Nonnull Map<String, String> uiModel,
                                                                          @Nonnull Map<ThemePropertyKey<?>, String> serverModel );

    /**
     * Converts the theme settings specific to the extension from the server model to the UI model.
     *
     * @param serverModel the server model
     * @param uiModel     the UI model
     */
    protected abstract void convertThemeSettingsFromServerModelToUiModel( @Nonnull Map<ThemePropertyKey<?>, String> serverModel,
                                                                          @Nonnull Map<String, String> uiModel );

    /**
     * Converts the theme settings from the UI model to the server model.
     *
     * @param uiModel the UI model
     * @return the server model
     */
    @Nonnull
    public static Map<ThemePropertyKey<?>, String> convertThemeSettingsFromUiModelToServerModel( @Nonnull Map<String, String> uiModel ) {
        // Each mandatory key gets a value, either from the UI or its default, so the resulting
        // server model is always complete for these keys.
        Map<ThemePropertyKey<?>, String> serverModel = new HashMap<>();
        // these themeKeys are mandatory for all extensions
        transferUnconvertedValueOrDefaultToServerModel( AdHocTheme.DEFAULT_FONT_FAMILY, uiModel, serverModel );
        // Font sizes go in as points and are stored as twips. Colors go in as HTML colors and are
        // stored as ABGR integers.
        transferConvertedPointsToTwipsOrDefaultToServerModel( AdHocTheme.DEFAULT_FONT_SIZE, uiModel, serverModel );
        transferConvertedHtmlColorToAbgrOrDefaultToServerModel( AdHocTheme.DEFAULT_FONT_COLOR, uiModel, serverModel );
        transferConvertedHtmlColorToAbgrOrDefaultToServerModel( AdHocTheme.BACKGROUND_COLOR, uiModel, serverModel );
        transferConvertedHtmlColorToAbgrOrDefaultToServerModel( AdHocTheme.SUMMARY_FONT_COLOR, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( AdHocTheme.SUMMARY_FONT_STYLE_BOLD, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( AdHocTheme.SUMMARY_FONT_STYLE_ITALIC, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( AdHocTheme.SUMMARY_FONT_STYLE_UNDERLINE, uiModel, serverModel );
        transferConvertedPointsToTwipsOrDefaultToServerModel( AdHocTheme.GROUPS_FONT_SIZE, uiModel, serverModel );
        transferConvertedHtmlColorToAbgrOrDefaultToServerModel( AdHocTheme.GROUPS_FONT_COLOR, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( AdHocTheme.GROUPS_FONT_STYLE_BOLD, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( AdHocTheme.GROUPS_FONT_STYLE_ITALIC, uiModel, serverModel );
        transferUnconvertedValueOrDefaultToServerModel( AdHocTheme.GROUPS_FONT_STYLE_UNDERLINE, uiModel, serverModel );

        // conversion for extension-dependent values
        List<AdHocRendererFactory> factories = ServerPluginManager.getInstance().get( AdHocRendererFactory.class );
        // Every registered factory adds its own theme keys, not only the one in use. Keys shared
        // by several factories are overwritten by whichever runs last.
        for( AdHocRendererFactory factory : factories ) {
            factory.convertThemeSettingsFromUiModelToServerModel( uiModel, serverModel );
        }
        return serverModel;
    }

    /**
     * Transfers a value identified by a {@link ThemePropertyKey} from the UI model to the server model. If the key is
     * missing, the default value of {@code key} is set in the server model.
     *
     * @param key         the theme key of the property.
     * @param uiModel     the UI model
     * @param serverModel the server model
     */
    protected static void transferUnconvertedValueOrDefaultToServerModel( @Nonnull ThemePropertyKey<?> key,
                                                                          @Nonnull Map<String, String> uiModel,
                                                                          @Nonnull Map<ThemePropertyKey<?>, String> serverModel ) {
        // The default is applied only when the key is absent. An empty UI value is copied as it
        // is.
        serverModel.put( key, uiModel.getOrDefault( key.getName(), String.valueOf( key.getDefaultValue() ) ) );
    }

    /**
     * Transfers an array of values identified by an array-typed {@link ThemePropertyKey} from the UI model to the
     * server model. If the key is missing, the JSON of the default value of {@code key} is set in the server model.
     *
     * @param key         the theme key of the property.
     * @param uiModel     the UI model
     * @param serverModel the server model
     * @param <T>         the element type of the array
     */
    protected static <T> void transferArrayOrDefaultToServerModel( @Nonnull ThemePropertyKey<T[]> key,
                                                                   @Nonnull Map<String, String> uiModel,
                                                                   @Nonnull Map<ThemePropertyKey<?>, String> serverModel ) {
        String array = uiModel.get( key.getName() );
        if( array == null ) {
            //use the default value of the key
            array = new Json().toJson( key.getDefaultValue() );
        }
        serverModel.put( key, array );
    }

    /**
     * Transfers an {@link Integer} value identified by an {@link ThemePropertyKey}<code>&lt;{@link Integer}&gt;</code>
     * from the UI model to the server model. Before that, the value is multiplied by 20,
     * to convert it from points to twips. If the key is missing, the default value of {@code key} is set in the server
     * model.
     *
     * @param key         the theme key of the property
     * @param uiModel     the UI model
     * @param serverModel the server model
     */
    protected static void transferConvertedPointsToTwipsOrDefaultToServerModel( @Nonnull ThemePropertyKey<Integer> key,
                                                                                         @Nonnull Map<String, String> uiModel,
                                                                                         @Nonnull Map<ThemePropertyKey<?>, String> serverModel ) {
        String stringValue = uiModel.get( key.getName() );
        int intValueInTwips;
        try {
            // An absent value, or one that is not an integer, throws here, and the key's default
            // is then used. That default is already in twips and is not multiplied.
            int pointSize = Integer.parseInt( stringValue );
            // For example, 12 pt becomes 240 twips.
            intValueInTwips = pointSize * 20;
        } catch( Exception e ) {
            intValueInTwips = key.getDefaultValue();
        }
        serverModel.put( key, String.valueOf( intValueInTwips ) );
    }

    /**
     * Transfers an {@link Integer} value identified by an {@link ThemePropertyKey}<code>&lt;{@link Integer}&gt;</code>
     * from the UI model to the server model, converting an HTML color value to an ABGR integer value.
     * If the key is missing, the default value of {@code key} is set in the server model.
     *
     * @param key         the theme key of the property
     * @param uiModel     the UI model
     * @param serverModel the server model
     */
    protected static void transferConvertedHtmlColorToAbgrOrDefaultToServerModel( @Nonnull ThemePropertyKey<Integer> key,
                                                                                  @Nonnull Map<String, String> uiModel,
                                                                                  @Nonnull Map<ThemePropertyKey<?>, String> serverModel ) {
        String stringValue = uiModel.get( key.getName() );
        int intValue;
        try {
            // Any failure during conversion, including an absent value, falls back to the key's
            // default, which is already ABGR.
            intValue = ColorUtils.convertHtmlColorToAbgr( stringValue );
        } catch( Exception e ) {
            intValue = key.getDefaultValue();
        }
        serverModel.put( key, String.valueOf( intValue ) );

    }

    /**
     * Converts the theme settings from the server model to the UI model.
     *
     * @param serverModel the server model
     * @return the UI model
     */
    @Nonnull
    public static Map<String, String> convertThemeSettingsFromServerModelToUiModel( @Nonnull Map<ThemePropertyKey<?>, String> serverModel ) {
        // This mirrors the UI-to-server direction key by key. The two lists should be changed
        // together.
        Map<String, String> uiModel = new HashMap<>();
        // these themeKeys are mandatory for all extensions
        transferUnconvertedValueOrDefaultToUiModel( AdHocTheme.DEFAULT_FONT_FAMILY, serverModel, uiModel );
        transferConvertedTwipsToPointsOrDefaultToUiModel( AdHocTheme.DEFAULT_FONT_SIZE, serverModel, uiModel );
        transferConvertedAbgrToHtmlColorOrDefaultToUiModel( AdHocTheme.DEFAULT_FONT_COLOR, serverModel, uiModel );
        transferConvertedAbgrToHtmlColorOrDefaultToUiModel( AdHocTheme.BACKGROUND_COLOR, serverModel, uiModel );
        transferConvertedAbgrToHtmlColorOrDefaultToUiModel( AdHocTheme.SUMMARY_FONT_COLOR, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( AdHocTheme.SUMMARY_FONT_STYLE_BOLD, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( AdHocTheme.SUMMARY_FONT_STYLE_ITALIC, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( AdHocTheme.SUMMARY_FONT_STYLE_UNDERLINE, serverModel, uiModel );
        transferConvertedTwipsToPointsOrDefaultToUiModel( AdHocTheme.GROUPS_FONT_SIZE, serverModel, uiModel );
        transferConvertedAbgrToHtmlColorOrDefaultToUiModel( AdHocTheme.GROUPS_FONT_COLOR, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( AdHocTheme.GROUPS_FONT_STYLE_BOLD, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( AdHocTheme.GROUPS_FONT_STYLE_ITALIC, serverModel, uiModel );
        transferUnconvertedValueOrDefaultToUiModel( AdHocTheme.GROUPS_FONT_STYLE_UNDERLINE, serverModel, uiModel );

        // conversion for extension-dependent values
        List<AdHocRendererFactory> factories = ServerPluginManager.getInstance().get( AdHocRendererFactory.class );
        // Every registered factory contributes its UI keys, as in the opposite direction.
        for( AdHocRendererFactory factory : factories ) {
            factory.convertThemeSettingsFromServerModelToUiModel( serverModel, uiModel );
        }
        return uiModel;
    }

    /**
     * Transfers a value identified by a {@link ThemePropertyKey} from the server model to the UI model. If the key is
     * missing, the default value of {@code key} is set in the UI model.
     *
     * @param key         the theme key of the property.
     * @param serverModel the server model
     * @param uiModel     the UI model
     */
    protected static void transferUnconvertedValueOrDefaultToUiModel( @Nonnull ThemePropertyKey<?> key,
                                                                      @Nonnull Map<ThemePropertyKey<?>, String> serverModel,
                                                                      @Nonnull Map<String, String> uiModel ) {
        // Only an absent key falls back to the default. A value that is present is copied without
        // checking.
        String value = serverModel.getOrDefault( key, String.valueOf( key.getDefaultValue() ) );
        uiModel.put( key.getName(), value );
    }

    /**
     * Transfers an array of values identified by an array-typed {@link ThemePropertyKey} from the server model to the
     * UI model. If the key is missing, the JSON of the default value of {@code key} is set in the UI model.
     *
     * @param key         the theme key of the property.
     * @param serverModel the server model
     * @param uiModel     the UI model
     * @param <T>         the element type of the array
     */
    protected static <T> void transferArrayOrDefaultToUiModel( @Nonnull ThemePropertyKey<T[]> key,
                                                               @Nonnull Map<ThemePropertyKey<?>, String> serverModel,
                                                               @Nonnull Map<String, String> uiModel ) {
        String array = serverModel.get( key );
        if( array == null ) {
            //use the default value of the key
            array = new Json().toJson( key.getDefaultValue() );
        }
        uiModel.put( key.getName(), array );
    }

    /**
     * Transfers an {@link Integer} value identified by an {@link ThemePropertyKey}<code>&lt;{@link Integer}&gt;</code>
     * from the server model to the UI model, converting it from twips to points by dividing by 20.
     * If the key is missing, the default value of {@code key} is set in the UI model.
     *
     * @param key         the theme key of the property.
     * @param serverModel the server model
     * @param uiModel     the ui model
     */
    protected static void transferConvertedTwipsToPointsOrDefaultToUiModel( @Nonnull ThemePropertyKey<Integer> key,
                                                                            @Nonnull Map<ThemePropertyKey<?>, String> serverModel,
                                                                            @Nonnull Map<String, String> uiModel ) {
        String stringValueInTwips = serverModel.get( key );
        int valueInPoints;
        try {
            int valueInTwips = Integer.parseInt( stringValueInTwips );
            // Integer division drops fractions, so 250 twips gives 12 pt, and a round trip is
            // lossy for values that are not multiples of 20.
            valueInPoints = valueInTwips / 20;
        } catch( Exception e ) {
            // Defaults are stored in twips, so they are divided here as well. For example, a
            // default of 240 shows as 12.
            valueInPoints = key.getDefaultValue() / 20;
        }
        uiModel.put( key.getName(), String.valueOf( valueInPoints ) );
    }

    /**
     * Transfers an {@link Integer} value identified by an {@link ThemePropertyKey}<code>&lt;{@link Integer}&gt;</code>
     * from the server model to the UI model, converting an ABGR integer value to an HTML color.
     * If the key is missing, the default value of {@code key} is set in the UI model.
     *
     * @param key         the theme key of the property.
     * @param serverModel the server model
     * @param uiModel     the ui model
     */
    protected static void transferConvertedAbgrToHtmlColorOrDefaultToUiModel( @Nonnull ThemePropertyKey<Integer> key,
                                                                              @Nonnull Map<ThemePropertyKey<?>, String> serverModel,
                                                                              @Nonnull Map<String, String> uiModel ) {
        String stringValueInAbgr = serverModel.get( key );
        String htmlValue;
        try {
            // An absent or non-numeric value makes parseInt throw, and the key's default color is
            // then shown.
            int abgrValue = Integer.parseInt( stringValueInAbgr );
            htmlValue = ColorUtils.convertAbgrToHtmlColor( abgrValue );
        } catch( Exception e ) {
            htmlValue = ColorUtils.convertAbgrToHtmlColor( key.getDefaultValue() );
        }
        uiModel.put( key.getName(), htmlValue );
    }

    /**
     * Gets the data for the preview.
     * 
     * @param referenceGUID the GUID of the referenced resource
     * @return the preview data or null
     */
    @Nullable
    public abstract PreviewData getPreviewData( @Nullable GUID referenceGUID );
}
