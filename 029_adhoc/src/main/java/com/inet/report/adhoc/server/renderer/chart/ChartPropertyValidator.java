package com.inet.report.adhoc.server.renderer.chart;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.renderer.MessageResources;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains common validation logic for chart renderer properties.
 */
public abstract class ChartPropertyValidator {

  /**
   * Reads the grouping type from the properties and checks if it is a valid value.
   *
   * @param type the chart type
   * @param properties the renderer properties
   * @return the grouping type
   * @throws ValidationException if the grouping value is not a valid value of {@link ChartGrouping} or not supported
   *           for the given chart type
   */
  public static ChartGrouping parseGroupingType( @Nonnull ChartType type,
                                                 @Nonnull Map<RendererPropertyKey<?>, String> properties )
  {
    // The grouping string is read through ChartPropertyReader, so any default it applies is what
    // gets parsed here.
    String val = ChartPropertyReader.getGrouping( properties );
    ChartGrouping grouping;
    try {
      // valueOf is case sensitive and matches the enum constant name exactly; any other spelling
      // fails.
      grouping = ChartGrouping.valueOf( val );
    } catch( IllegalArgumentException e ) {
      // An unknown grouping name is reported against the grouping property rather than passed on
      // as an IllegalArgumentException.
      throw new ValidationException( ChartRendererFactory.CHART_GROUPING.getName(),
                                     MessageResources.messages.getMsg( "err.invalidData" ) );
    }
    // A grouping can be a valid enum constant yet still be unsupported for this chart type; this
    // second check rejects such values.
    if( !ChartGrouping.getSupportedGroupings( type ).contains( grouping ) ) {
      throw new ValidationException( ChartRendererFactory.CHART_GROUPING.getName(),
                                     MessageResources.messages.getMsg( "err.unsupportedChartGroupingType" ) );
    }
    return grouping;
  }

  /**
   * Validates the category groups.
   *
   * @param properties the renderer properties
   */
  public static void validateCategory( @Nonnull Map<RendererPropertyKey<?>, String> properties ) {
    @Nullable
    String categoryValue = properties.get( ChartRendererFactory.CHART_CATEGORY );
    // The error key names the category property, so a failure appears on that field.
    String rendererKey = ChartRendererFactory.CHART_CATEGORY.getName();
    if( categoryValue == null ) {
      throw new ValidationException( rendererKey, MessageResources.messages.getMsg( "err.noCategory" ) );
    }
    // The parse result is discarded; parsing only proves that the value is well-formed GroupData
    // JSON.
    try {
      Json json = new Json();
      json.fromJson( categoryValue, GroupData.class );
    } catch( JsonException e ) {
      throw new ValidationException( rendererKey, MessageResources.messages.getMsg( "err.invalidData" ), e );
    }
  }

  /**
   * Validates the second category groups.
   *
   * @param properties the renderer properties
   */
  public static void validateSecondCategory( @Nonnull Map<RendererPropertyKey<?>, String> properties ) {
    @Nullable
    String categoryValue = properties.get( ChartRendererFactory.CHART_SECOND_CATEGORY );
    // The error is reported under the first category key, not the second category key.
    String rendererKey = ChartRendererFactory.CHART_CATEGORY.getName();
    if( categoryValue == null ) {
      throw new ValidationException( rendererKey, MessageResources.messages.getMsg( "err.noSecondCategory" ) );
    }
    try {
      Json json = new Json();
      json.fromJson( categoryValue, GroupData.class );
    } catch( JsonException e ) {
      throw new ValidationException( rendererKey, MessageResources.messages.getMsg( "err.invalidData" ), e );
    }
  }

  /**
   * Validates the data fields of the series.
   *
   * @param properties the renderer properties
   */
  public static void validateDataFields( @Nonnull Map<RendererPropertyKey<?>, String> properties ) {
    String rendererKey = ChartRendererFactory.CHART_DATA_FIELDS.getName();
    // The value is a JSON array of data fields. A missing entry, an empty array and a null element
    // are all rejected.
    String labelsValue = properties.get( ChartRendererFactory.CHART_DATA_FIELDS );
    if( labelsValue == null ) {
      throw new ValidationException( rendererKey, MessageResources.messages.getMsg( "err.noSeries" ) );
    }
    try {
      Json json = new Json();
      DataField[] fields = json.fromJson( labelsValue, DataField[].class );
      // An empty array fails with the same message as a missing property, so "[]" counts as having
      // no series.
      if( fields.length == 0 ) {
        throw new ValidationException( rendererKey, MessageResources.messages.getMsg( "err.noSeries" ) );
      }
      for( DataField dataField : fields ) {
        // A JSON null inside the array deserializes to a null element, which later field lookups
        // could not use.
        if( dataField == null ) {
          throw new ValidationException( rendererKey, MessageResources.messages.getMsg( "err.invalidData" ) );
        }
      }
    } catch( JsonException e ) {
      throw new ValidationException( rendererKey, MessageResources.messages.getMsg( "err.invalidData" ), e );
    }
  }
  
  /**
   * Validates a value field in a renderer using this validator.
   *
   * @param key the key that refers to the value field in the properties
   * @param properties the renderer properties
   */
  public static void validateValueField( @Nonnull RendererPropertyKey<DataField> key,
                                         @Nonnull Map<RendererPropertyKey<?>, String> properties )
  {
    // The caller's key decides which property is read and which name failures are reported under.
    String rendererKey = key.getName();
    String dataFieldValue = properties.get( key );
    if( dataFieldValue == null ) {
      throw new ValidationException( rendererKey, MessageResources.messages.getMsg( "err.noValueField" ) );
    }
    try {
      Json json = new Json();
      // Only a single DataField object is accepted here, not an array.
      json.fromJson( dataFieldValue, DataField.class );
    } catch( JsonException e ) {
      throw new ValidationException( rendererKey, MessageResources.messages.getMsg( "err.invalidData" ), e );
    }
  }
}
