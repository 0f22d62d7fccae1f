/*
 * Checks the renderer properties of a chart and reports each problem as a ValidationException. The
 * exception names the property key and carries a localized message. All methods are static and
 * independent, so a caller runs only the checks its chart type needs; the scatter renderer, for
 * example, runs the value-field check once each for X, Y and size. The JSON checks only parse the
 * stored strings to prove they are well formed. The parsed objects are discarded, and the
 * renderers parse the same strings again later.
 */
package com.inet.report.adhoc.server.renderer.chart;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.renderer.RendererHelper;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Validator for the chart renderer.
 *
 */
public abstract class ChartValidator
{

  /**
   * Determines the grouping type and checks (lightly) if the chart type requires this type of grouping.
   * 
   * @param type
   *          the chart type.
   * @param renderProperties
   *          the renderer properties.
   * @return the chart group type.
   */
  public static GroupingType resolveGroupingType( @Nonnull ChartType type,
                                                  @Nonnull Map<RendererPropertyKey<?>, String> renderProperties )
  {
    // The grouping type is stored as the name of an enum constant. A string that is not an exact
    // constant name is reported as invalid data on the grouping key, not as a raw enum error.
    String groupTypeStr = ChartRenderer.getGroupType( renderProperties );
    GroupingType groupType;
    try
    {
      groupType = GroupingType.valueOf( groupTypeStr );
    }
    catch( IllegalArgumentException e )
    {
      throw new ValidationException( ChartRendererFactory.groupingKey.getName(),
              RendererHelper.messages.getMsg( "err.invalidData" ) );
    }
    // Even a valid grouping type may not fit the chart type, so it is checked against the set that
    // GroupingType allows for that type.
    if( !GroupingType.getAllowedTypes( type ).contains( groupType ) )
    {
      throw new ValidationException( ChartRendererFactory.groupingKey.getName(),
              RendererHelper.messages.getMsg( "err.unsupportedChartGroupingType" ) );
    }
    return groupType;
  }

  /**
   * Check if a category is set.
   * 
   * @param renderProperties
   *          the renderer parameters.
   */
  public static void validateCategory( @Nonnull Map<RendererPropertyKey<?>, String> renderProperties )
  {
    // A missing category is reported with its own message, so the user sees "no category" rather
    // than a parse error.
    @Nullable
    String groupData = renderProperties.get( ChartRendererFactory.categoryKey );
    String key = ChartRendererFactory.categoryKey.getName();
    if( groupData == null )
    {
      throw new ValidationException( key, RendererHelper.messages.getMsg( "err.noCategory" ) );
    }
    try
    {
      // Parsing only proves that the JSON maps to GroupData; the result is discarded.
      new Json().fromJson( groupData, GroupData.class );
    }
    catch( JsonException e )
    {
      throw new ValidationException( key, RendererHelper.messages.getMsg( "err.invalidData" ), e );
    }
  }

  /**
   * Check if a second category is set.
   * 
   * @param renderProperties
   *          the renderer parameters.
   */
  public static void validateSecondCategory( @Nonnull Map<RendererPropertyKey<?>, String> renderProperties )
  {
    @Nullable
    String groupData = renderProperties.get( ChartRendererFactory.secondCategoryKey );
    String key = ChartRendererFactory.categoryKey.getName();
    if( groupData == null )
    {
      throw new ValidationException( key, RendererHelper.messages.getMsg( "err.noSecondCategory" ) );
    }
    try
    {
      // This is the same parse-only check as for the first category, applied to the second
      // category's JSON.
      new Json().fromJson( groupData, GroupData.class );
    }
    catch( JsonException e )
    {
      throw new ValidationException( key, RendererHelper.messages.getMsg( "err.invalidData" ), e );
    }
  }

  /**
   * Check if at least one value series is set.
   * 
   * @param renderProperties
   *          the renderer parameters.
   */
  public static void validateSeries( @Nonnull Map<RendererPropertyKey<?>, String> renderProperties )
  {
    String key = ChartRendererFactory.dataFieldsKey.getName();
    // The series are stored as a single JSON array of DataField objects.
    String serieDataString = renderProperties.get( ChartRendererFactory.dataFieldsKey );
    if( serieDataString == null )
    {
      throw new ValidationException( key, RendererHelper.messages.getMsg( "err.noSeries" ) );
    }

    try
    {
      DataField[] seriesFields = new Json().fromJson( serieDataString, DataField[].class );
      // An absent property and an empty array such as "[]" both count as no series. An array with
      // a null element, such as "[null]", is reported as invalid data instead.
      if( seriesFields.length == 0 )
      {
        throw new ValidationException( key, RendererHelper.messages.getMsg( "err.noSeries" ) );
      }
      for( DataField field : seriesFields )
      {
        if( field == null )
        {
          throw new ValidationException( key, RendererHelper.messages.getMsg( "err.invalidData" ) );
        }
      }
    }
    catch( JsonException e )
    {
      throw new ValidationException( key, RendererHelper.messages.getMsg( "err.invalidData" ), e );
    }
  }

  /**
   * Check if a value field is set.
   *
   * @param key
   *          the renderer property
   * @param renderProperties
   *          the renderer parameters.
   */
  public static void validateValueField( @Nonnull RendererPropertyKey<DataField> key,
                                         @Nonnull Map<RendererPropertyKey<?>, String> renderProperties )
  {
    // The key is passed in, so one method serves several properties; the scatter renderer uses it
    // for the X, Y and size fields.
    String name = key.getName();
    String dataField = renderProperties.get( key );
    if( dataField == null )
    {
      throw new ValidationException( name, RendererHelper.messages.getMsg( "err.noValueField" ) );
    }
    try
    {
      // This only checks that the JSON parses; the scatter renderer's constructor later builds the
      // DataField again from the same string.
      new Json().fromJson( dataField, DataField.class );
    }
    catch( JsonException e )
    {
      throw new ValidationException( name, RendererHelper.messages.getMsg( "err.invalidData" ), e );
    }
  }

}
