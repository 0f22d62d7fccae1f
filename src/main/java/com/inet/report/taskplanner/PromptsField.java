package com.inet.report.taskplanner;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.taskplanner.server.api.field.Field;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Field to describe an array of prompts.
 */
@JsonData
public class PromptsField extends Field
{

  /**
   * @param key {@link Field}
   * @param name {@link Field}
   */
  public PromptsField( String key, String name )
  {
    super( "PROMPTS", key, name, true );
  }

  /**
   * Patch all prompt values with the associated series properties. Values of prompts with type 11 get the series
   * properties with duplicated apostrophes.
   *
   * @param value the prompts field value with the values
   * @param seriesProperties the properties to be used for replace.
   * @return the prompts field value with the series parameters applied.
   */
  public String patchSeriesPlaceholderInValue( @Nullable String value,
                                               @Nonnull Map<String, String> seriesProperties )
  {
    if( value == null )
    {
      // A null value is passed through unchanged, so no JSON parsing happens and the series
      // placeholders are never applied.
      return value;
    }
    //protect apostrophe
    Map<String, String> quotedSeriesProperties = new HashMap<>();
    for( Map.Entry<String, String> entry : seriesProperties.entrySet() )
    {
      quotedSeriesProperties.put( entry.getKey(), duplicateQuote( entry.getValue() ) );
    }
    Json json = new Json();
    PromptDescription[] prompts = json.fromJson( value, PromptDescription[].class, new HashMap<>() );
    if( prompts != null )
    {
      for( PromptDescription description : prompts )
      {
        // Type 11 prompts get values with doubled apostrophes, e.g. O'Neil becomes O''Neil; every
        // other type gets the raw series value.
        description.setValue( replaceSeriesPlaceholders( description.getValue(), description.getType() == 11 ? quotedSeriesProperties : seriesProperties ) );
      }
    }
    // If parsing yielded null, null is serialized as is rather than an empty array.
    return new Json().toJson( prompts );
  }

  /**
   * Doubles each apostrophe, so a'b'c becomes a''b''c. Null stays null, and a value without
   * apostrophes is returned as the same instance.
   */
  static String duplicateQuote( String val )
  {
    if( val == null )
    {
      return null;
    }

    if( val.indexOf( '\'' ) < 0 )
    {
      return val;
    }

    StringBuilder ret = new StringBuilder();
    for( int n = 0; n < val.length(); n++ )
    {
      char c = val.charAt( n );
      if( c == '\'' )
      {
        ret.append( '\'' );
      }
      ret.append( c );
    }
    return ret.toString();
  }
}
