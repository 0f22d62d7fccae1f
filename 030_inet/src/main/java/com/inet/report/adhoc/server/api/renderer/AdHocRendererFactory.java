package com.inet.report.adhoc.server.api.renderer;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.adhoc.server.api.common.AbstractRendererFactory;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataViewBuilder;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;
import com.inet.report.adhoc.server.renderer.RendererMessages;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.webgui.controls.ComponentContext;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.controls.DataFilterControl;
import com.inet.report.adhoc.webgui.controls.DataSelectControl;
import com.inet.report.adhoc.webgui.handler.data.ColumnSelectOption;
import com.inet.shared.utils.MemoryStream;

import java.lang.reflect.Type;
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
 * This class offers methods to interface with the Ad Hoc webgui.
 *
 * @param <RENDERER> the subclass of the {@link Renderer}
 */
@InternalApi
public abstract class AdHocRendererFactory<RENDERER extends Renderer>
        extends AbstractRendererFactory<RENDERER, AdHocDefinition>
{

  /**
   * Shared empty array for subclasses; being zero-length it cannot be modified through this
   * reference.
   */
  protected static final String[] DEFAULT_STRINGS = new String[0];

  @Nonnull
  public static final RendererPropertyKey<DataViewDefinition> DATA_DEFINITION = new RendererPropertyKey<>( "source",
                                                                                                          DataViewDefinition.class );
  @Nonnull
  public static final RendererPropertyKey<DataFilter> FILTER_DEFINITION = new RendererPropertyKey<>( "filter",
                                                                                                     DataFilter.class );

  public AdHocRendererFactory( @Nonnull String extensionName )
  {
    super( extensionName );
  }


  @Override
  public void validate( @Nonnull AdHocDefinition definition ) throws ValidationException
  {
    // The source property holds the data view as a JSON string; an empty or unparsable value is
    // reported under the same "source" key.
    String dataDefinition = definition.getProperties().get( DATA_DEFINITION );
    if( StringFunctions.isEmpty( dataDefinition ) )
    {
      throw new ValidationException( "source", RendererMessages.mr.getMsg( "err.noDataSource" ) );
    }
    // Unknown JSON members are ignored through Json.NULL_MAP, so only a null result counts as a
    // missing data source.
    DataViewDefinition dataViewDefinition = new Json().fromJson( dataDefinition, DataViewDefinition.class, Json.NULL_MAP );
    if( dataViewDefinition == null )
    {
      throw new ValidationException( "source", RendererMessages.mr.getMsg( "err.noDataSource" ) );
    }
    // Structural checks of the data view itself are left to the builder, which may throw its own
    // ValidationException.
    DataViewBuilder.getInstance().validate( dataViewDefinition );
  }

  @Nonnull
  public abstract Renderer createInstanceFrom( @Nonnull AdHocDefinition definition );

  /**
   * @param context export id and other context dependent settings
   * @return settings and properties required to setup a new instance of this component in the webgui.
   */
  @Nonnull
  public abstract ComponentSettings getComponentSettings( @Nonnull ComponentContext context );

  @Nonnull
  public abstract ComponentSettings getDefaultSettings();

  @Nullable
  public abstract ComponentSettings getThemeSettings();

  /**
   * Append the CSS required to style the HTML for the Ad Hoc component.
   *
   * @param theme your theme
   * @param stream the stream to which the CSS that styles your HTML is written.
   */
  public abstract void appendCSS( @Nonnull AdHocTheme theme, @Nonnull MemoryStream stream );

  /**
   * Method used to transform a UI model of an ad hoc component back into a server model of the ad hoc component.
   *
   * @param uiModel      the incoming UI model of the ad hoc component
   * @param serverModel  the internal server model of the ad hoc component
   */
  public void convertUiModeltoServerModel( @Nonnull Map<String, String> uiModel, @Nonnull Map<RendererPropertyKey<?>, String> serverModel )
  {
    // The data selection runs before the filter; subclasses that override this should call super
    // to keep both conversions.
    DataSelectControl.convertUiModeltoServerModel( uiModel, serverModel );
    DataFilterControl.convertUiModeltoServerModel( uiModel, serverModel );
  }

  /**
   * Copies a specified property directly to the Ad Hoc definition if it is not empty.
   *
   * @param key          the name of the UI model property
   * @param uiModel      the incoming UI model of the ad hoc component
   * @param serverModel  the internal server model of the ad hoc component
   */
  protected void transferUiProperty( @Nonnull RendererPropertyKey<?> key,
                                     @Nonnull Map<String, String> uiModel,
                                     @Nonnull Map<RendererPropertyKey<?>, String> serverModel )
  {
    String value = uiModel.get( key.getName() );
    // Empty UI values are skipped, so an existing server value for the key is kept rather than
    // cleared.
    if( !StringFunctions.isEmpty( value ) )
    {
      serverModel.put( key, value );
    }
  }

  /**
   * Convenience method to convert the first dragged and dropped item in Select components to a server property.
   *
   * @param uiKey                   the name of the UI model property
   * @param serverKey               the name of the server model property
   * @param webguiSelectionConsumer a mapping function to transform a {@link ColumnSelectOption the item selected by the user} to the server model
   * @param uiModel                 the incoming UI model of the ad hoc component
   * @param serverModel             the internal server model of the ad hoc component
   */
  protected void convertUiPropertyThatIsNotListBased( @Nonnull String uiKey,
                                                      @Nonnull RendererPropertyKey<?> serverKey,
                                                      @Nonnull Function<ColumnSelectOption, Object> webguiSelectionConsumer,
                                                      @Nonnull Map<String, String> uiModel,
                                                      @Nonnull Map<RendererPropertyKey<?>, String> serverModel )
  {
    String selectionPropertyJson = uiModel.get( uiKey );

    // The UI property is a JSON map from server key name to a list of selected options; an absent
    // property leaves the server model untouched.
    if( selectionPropertyJson != null )
    {
      Json json = new Json();
      Map<String, List<ColumnSelectOption>> selectedProperty = json.fromJson( selectionPropertyJson,
                                                                              new JsonParameterizedType( Map.class, new Type[]{ String.class, new JsonParameterizedType( List.class, new Type[]{ ColumnSelectOption.class } ) } ) );
      // Fails with NullPointerException if the JSON parses to null, for example the literal
      // "null".
      List<ColumnSelectOption> options = Objects.requireNonNull( selectedProperty ).get( serverKey.getName() );
      if( options != null && !options.isEmpty() )
      {
        // Only the first dropped item is used; any further items in the list are ignored.
        ColumnSelectOption option = options.get( 0 );
        Objects.requireNonNull( option.getValue() );
        // The mapper must return non-null; its result is stored as JSON under the server key.
        Object newOption = Objects.requireNonNull( webguiSelectionConsumer.apply( option ) );
        serverModel.put( serverKey, json.toJson( newOption ) );
      }
    }
  }

  /**
   * Convenience method to convert dragged and dropped items in Select components to a server property.
   *
   * @param uiKey                 the name of the UI model property
   * @param serverKey             the name of the server model property
   * @param webguiSelectionMapper a mapping function to transform a {@link ColumnSelectOption the item selected by the user} to the server model
   * @param uiModel               the incoming UI model of the ad hoc component
   * @param serverModel           the internal server model of the ad hoc component
   */
  protected void convertUiProperty( @Nonnull String uiKey,
                                    @Nonnull RendererPropertyKey<?> serverKey,
                                    @Nonnull Function<ColumnSelectOption, Object> webguiSelectionMapper,
                                    @Nonnull Map<String, String> uiModel,
                                    @Nonnull Map<RendererPropertyKey<?>, String> serverModel )
  {
    String selectionPropertyJson = uiModel.get( uiKey );

    if( selectionPropertyJson != null )
    {
      Json json = new Json();
      Map<String, List<ColumnSelectOption>> selectedProperty = json.fromJson( selectionPropertyJson,
                                                                              new JsonParameterizedType( Map.class, new Type[]{ String.class, new JsonParameterizedType( List.class, new Type[]{ ColumnSelectOption.class } ) } ) );
      List<ColumnSelectOption> options = Objects.requireNonNull( selectedProperty ).get( serverKey.getName() );
      // Each option needs a value and a non-null mapping result, otherwise the whole conversion
      // aborts with NullPointerException.
      if( options != null )
      {
        List<Object> newOptions = new ArrayList<>();
        for( ColumnSelectOption option : options )
        {
          Objects.requireNonNull( option.getValue() );
          Object newOption = Objects.requireNonNull( webguiSelectionMapper.apply( option ) );
          newOptions.add( newOption );
        }

        // An empty selection writes nothing, so a prior server value is not cleared by an empty
        // drop list.
        if( !newOptions.isEmpty() )
        {
          serverModel.put( serverKey, json.toJson( newOptions ) );
        }
      }
    }
  }

  /**
   * Method used to transform the server model of an ad hoc component into a UI model sent back to the webgui.
   *
   * @param serverModel  the internal server model of the ad hoc component
   * @param uiModel      the outgoing UI model of the ad hoc component
   */
  public void convertServerModeltoUiModel( @Nonnull Map<RendererPropertyKey<?>, String> serverModel, @Nonnull Map<String, String> uiModel )
  {
    DataSelectControl.convertServerModeltoUiModel( serverModel, uiModel );
    DataFilterControl.convertServerModeltoUiModel( serverModel, uiModel );
  }

  /**
   * Copies a specified property directly to the UI model if it is not empty.
   *
   * @param key          the name of the server model property
   * @param serverModel  the internal server model of the ad hoc component
   * @param uiModel      the outgoing UI model of the ad hoc component
   */
  protected void transferServerProperty( @Nonnull RendererPropertyKey<?> key,
                                         @Nonnull Map<RendererPropertyKey<?>, String> serverModel,
                                         @Nonnull Map<String, String> uiModel )
  {
    String value = serverModel.get( key );

    if( !StringFunctions.isEmpty( value ) )
    {
      uiModel.put( key.getName(), value );
    }
  }

  /**
   * Copies a specified property directly to the UI model. If the server property is null or empty, the default value is used instead.
   *
   * @param key          the name of the server model property
   * @param serverModel  the internal server model of the ad hoc component
   * @param uiModel      the outgoing UI model of the ad hoc component
   * @param defaultValue the default value to use if the server property value is null or empty.
   */
  protected void transferServerPropertyOrDefault( @Nonnull RendererPropertyKey<?> key,
                                                  @Nonnull Map<RendererPropertyKey<?>, String> serverModel,
                                                  @Nonnull Map<String, String> uiModel,
                                                  @Nonnull String defaultValue )
  {
    String value = serverModel.get( key );

    // Unlike transferServerProperty, the UI key is always written, falling back to the default for
    // null or empty values.
    if( StringFunctions.isEmpty( value ) )
    {
      value = defaultValue;
    }

    uiModel.put( key.getName(), value );
  }

  /**
   * Convenience method to convert a server property to a dragged and dropped item in the Select components
   *
   * @param serverKey    the name of the server model property
   * @param uiKey        the name of the UI model property
   * @param serverToUi   the mapping function to convert the server property value into the list of items that are available in the UI model
   * @param serverModel  the internal server model of the ad hoc component
   * @param uiModel      the outgoing UI model of the ad hoc component
   */
  protected void convertServerProperty( @Nonnull RendererPropertyKey<?> serverKey, @Nonnull String uiKey,
                                        @Nonnull BiConsumer<String, List<ColumnSelectOption>> serverToUi,
                                        @Nonnull Map<RendererPropertyKey<?>, String> serverModel, @Nonnull Map<String, String> uiModel )
  {
    String serverProperty = serverModel.get( serverKey );

    // Merges into the existing UI JSON map: other entries in it survive and only the entry for
    // this server key is replaced.
    if( serverProperty != null )
    {
      Json json = new Json();
      String webguiSelectionJson = uiModel.get( uiKey );
      Map<String, List<ColumnSelectOption>> uiModelProperty = webguiSelectionJson == null
                                                              ? new HashMap<>()
                                                              : json.fromJson( webguiSelectionJson, new JsonParameterizedType( Map.class, new Type[]{ String.class, new JsonParameterizedType( List.class, new Type[]{ ColumnSelectOption.class } ) } ) );

      List<ColumnSelectOption> selectOptions = new ArrayList<>();
      // The consumer fills the passed list in place; it is written even if it stays empty.
      serverToUi.accept( serverProperty, selectOptions );
      uiModelProperty.put( serverKey.getName(), selectOptions );

      uiModel.put( uiKey, json.toJson( uiModelProperty ) );
    }
  }

  /**
   * The URL to the icon to use for the webgui preview.
   * The icon should be present in the jar of the plugin, and reachable via the classloader of the plugin.
   *
   * @return the URL of your icon
   */
  @Nonnull
  public abstract URL getIconURL();

  /**
   * Method used to transform a UI model of a theme into the server model of the theme.
   *
   * @param uiModel      the incoming UI model of the theme
   * @param serverModel  the server model of the theme.
   */
  protected abstract void convertThemeSettingsFromUiModelToServerModel( @Nonnull Map<String, String> uiModel,
                                                                        @Nonnull Map<ThemePropertyKey<?>, String> serverModel );

  /**
   * Method used to transform the server model of an theme into a UI model sent back to the webgui.
   *
   * @param serverModel  the server model of the theme.
   * @param uiModel      the outgoing UI model of the theme
   */
  protected abstract void convertThemeSettingsFromServerModelToUiModel( @Nonnull Map<ThemePropertyKey<?>, String> serverModel,
                                                                        @Nonnull Map<String, String> uiModel );

  /**
   * Method used to transform a UI model of a theme into a server model of a theme.
   *
   * @param uiModel      the incoming UI model of a theme
   */
  @Nonnull
  public static Map<ThemePropertyKey<?>, String> convertThemeSettingsFromUiModelToServerModel( @Nonnull Map<String, String> uiModel )
  {
    Map<ThemePropertyKey<?>, String> serverModel = new HashMap<>();

    // Core theme keys are handled here first; each registered factory then adds its own keys into
    // the same map and may overwrite these.
    transferUnconvertedValueOrDefaultToServerModel( AdHocTheme.DEFAULT_FONT_FAMILY, uiModel, serverModel );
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

    // Raw type because the plugin manager returns factories of any renderer type.
    for( AdHocRendererFactory factory : ServerPluginManager.getInstance().get( AdHocRendererFactory.class ) )
    {
      factory.convertThemeSettingsFromUiModelToServerModel( uiModel, serverModel );
    }

    return serverModel;
  }

  /**
   * Copies a specified property directly to the Ad Hoc theme.
   *
   * @param key          the name of the UI model property
   * @param uiModel      the incoming UI model of the theme
   * @param serverModel  the server model of the theme
   */
  protected static void transferUnconvertedValueOrDefaultToServerModel(
          @Nonnull ThemePropertyKey<?> key,
          @Nonnull Map<String, String> uiModel,
          @Nonnull Map<ThemePropertyKey<?>, String> serverModel )
  {
    // A missing UI key falls back to the default rendered by String.valueOf, so a null default
    // becomes the text "null".
    serverModel.put( key, uiModel.getOrDefault( key.getName(), String.valueOf( key.getDefaultValue() ) ) );
  }

  /**
   * Copies a property (array format) directly to the Ad Hoc theme. If the property does not exist,
   * the property is set to its default value.
   *
   * @param key          the name of the UI model property
   * @param uiModel      the incoming UI model of the theme
   * @param serverModel  the server model of the theme
   */
  protected static <T> void transferArrayOrDefaultToServerModel(
          @Nonnull ThemePropertyKey<T[]> key,
          @Nonnull Map<String, String> uiModel,
          @Nonnull Map<ThemePropertyKey<?>, String> serverModel )
  {
    // Array values are passed through as JSON text; only a missing key triggers serializing the
    // default.
    String value = uiModel.get( key.getName() );
    if( value == null )
    {
      value = new Json().toJson( key.getDefaultValue() );
    }
    serverModel.put( key, value );
  }

  /**
   * Copies a converted property (from points to twips) directly to the Ad Hoc theme.
   * If the property does not exist, the property is set to its default value.
   *
   * @param key          the name of the UI model property
   * @param uiModel      the incoming UI model of the theme
   * @param serverModel  the server model of the theme
   */
  protected static void transferConvertedPointsToTwipsOrDefaultToServerModel(
          @Nonnull ThemePropertyKey<Integer> key,
          @Nonnull Map<String, String> uiModel,
          @Nonnull Map<ThemePropertyKey<?>, String> serverModel )
  {
    String value = uiModel.get( key.getName() );
    int newValue;
    try
    {
      // Points to twips: 12 pt becomes 240. A missing or non-numeric value, including null, falls
      // back to the default, which is already in twips and is not multiplied.
      newValue = Integer.parseInt( value ) * 20;
    }
    catch( Exception e )
    {
      newValue = key.getDefaultValue();
    }
    serverModel.put( key, String.valueOf( newValue ) );
  }

  /**
   * Copies a converted property (from HTML color to color-int) directly to the Ad Hoc theme.
   * If the property does not exist, the property is set to its default value.
   *
   * @param key          the name of the UI model property
   * @param uiModel      the incoming UI model of the theme
   * @param serverModel  the server model of the theme
   */
  protected static void transferConvertedHtmlColorToAbgrOrDefaultToServerModel(
          @Nonnull ThemePropertyKey<Integer> key,
          @Nonnull Map<String, String> uiModel,
          @Nonnull Map<ThemePropertyKey<?>, String> serverModel )
  {
    String value = uiModel.get( key.getName() );
    int newValue;
    try
    {
      // Any conversion failure, including a null or malformed color, falls back to the key's
      // default ABGR integer.
      newValue = ColorUtils.convertHtmlColorToAbgr( value );
    }
    catch( Exception e )
    {
      newValue = key.getDefaultValue();
    }
    serverModel.put( key, String.valueOf( newValue ) );
  }

  /**
   * Method used to transform a server theme model into a UI model of a theme.
   *
   * @param serverModel      the server model of a theme
   */
  @Nonnull
  public static Map<String, String> convertThemeSettingsFromServerModelToUiModel( @Nonnull Map<ThemePropertyKey<?>, String> serverModel )
  {
    Map<String, String> uiModel = new HashMap<>();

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

    // Plugin factories run after the core keys, mirroring the UI-to-server direction.
    for( AdHocRendererFactory factory : ServerPluginManager.getInstance().get( AdHocRendererFactory.class ) )
    {
      factory.convertThemeSettingsFromServerModelToUiModel( serverModel, uiModel );
    }

    return uiModel;
  }

  /**
   * Copies a specified property directly to the UI model.
   *
   * @param key          the name of the UI model property
   * @param serverModel  the server model of the theme
   * @param uiModel      the outgoing UI model of the theme
   */
  protected static void transferUnconvertedValueOrDefaultToUiModel(
          @Nonnull ThemePropertyKey<?> key,
          @Nonnull Map<ThemePropertyKey<?>, String> serverModel,
          @Nonnull Map<String, String> uiModel )
  {
    // Unlike the converting variants, a present but empty server value is passed through
    // unchanged.
    String value = serverModel.getOrDefault( key, String.valueOf( key.getDefaultValue() ) );
    uiModel.put( key.getName(), value );
  }

  /**
   * Copies a property (array format) directly to the UI model. If the property does not exist,
   * the property is set to its default value.
   *
   * @param key          the name of the UI model property
   * @param serverModel  the server model of the theme
   * @param uiModel      the outgoing UI model of the theme
   */
  protected static <T> void transferArrayOrDefaultToUiModel(
          @Nonnull ThemePropertyKey<T[]> key,
          @Nonnull Map<ThemePropertyKey<?>, String> serverModel,
          @Nonnull Map<String, String> uiModel )
  {
    String value = serverModel.get( key );
    if( value == null )
    {
      value = new Json().toJson( key.getDefaultValue() );
    }
    uiModel.put( key.getName(), value );
  }

  /**
   * Copies a converted property (from twips to points) directly to the UI model.
   * If the property does not exist, the property is set to its default value.
   *
   * @param key          the name of the UI model property
   * @param serverModel  the server model of the theme
   * @param uiModel      the outgoing UI model of the theme
   */
  protected static void transferConvertedTwipsToPointsOrDefaultToUiModel(
          @Nonnull ThemePropertyKey<Integer> key,
          @Nonnull Map<ThemePropertyKey<?>, String> serverModel,
          @Nonnull Map<String, String> uiModel )
  {
    String value = serverModel.get( key );
    int newValue;
    try
    {
      // Twips to points with integer division: 250 twips becomes 12, so fractional points are lost
      // on the round trip.
      newValue = Integer.parseInt( value ) / 20;
    }
    catch( Exception e )
    {
      // The default is stored in twips, hence divided here as well.
      newValue = key.getDefaultValue() / 20;
    }
    uiModel.put( key.getName(), String.valueOf( newValue ) );
  }

  /**
   * Copies a converted property (from color-int to HTML color) directly to the UI model.
   * If the property does not exist, the property is set to its default value.
   *
   * @param key          the name of the UI model property
   * @param serverModel  the server model of the theme
   * @param uiModel      the outgoing UI model of the theme
   */
  protected static void transferConvertedAbgrToHtmlColorOrDefaultToUiModel(
          @Nonnull ThemePropertyKey<Integer> key,
          @Nonnull Map<ThemePropertyKey<?>, String> serverModel,
          @Nonnull Map<String, String> uiModel )
  {
    String value = serverModel.get( key );
    String newValue;
    try
    {
      // Parse failures and a missing value both fall back to the default color.
      newValue = ColorUtils.convertAbgrToHtmlColor( Integer.parseInt( value ) );
    }
    catch( Exception e )
    {
      newValue = ColorUtils.convertAbgrToHtmlColor( key.getDefaultValue() );
    }
    uiModel.put( key.getName(), newValue );
  }

  /**
   * Returns data to display a preview of the result of this component.
   *
   * @param componentId The component id propagated by the UI when an instance of a component is created.
   * @return The data to display a preview of the result of this component. May be {@code null} if no
   *         preview should be offered.
   */
  @Nullable
  public abstract PreviewData getPreviewData( @Nullable GUID componentId );

}
