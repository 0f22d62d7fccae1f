package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

/**
 * Model to represent Text Control Changes between formfields in two files.
 */
@JsonData
public class TextControlContentDiff extends AttributeDifference<String>
{

  /**
   * New instance.
   * 
   * @param value1 left
   * @param value2 right
   */
  public TextControlContentDiff( String value1, String value2 )
  {
    // Both values may be any strings; the key names the text field content change message.
    super( TYPE.TEXT_CONTROL, value1, value2, "PostDiff.TextControlContent" );
  }

}
