package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An option as serialized to be used in a list of select options. 
 */
@JsonData
public class SourceSelectOption extends SelectOption
{

  /**
   * additional information of an option e.g. tooltip
   */
  @Nullable
  private String description;

  /**
   * No-argument constructor for JSON deserialization only.
   */
  private SourceSelectOption()
  {
  }

  /**
   * Shorthand for an option without a description.
   */
  public SourceSelectOption(String value, @Nonnull String label)
  {
    this(value, label, null);
  }

  public SourceSelectOption(String value, @Nonnull String label, @Nullable String description)
  {
    super(value, label);
    this.description = description;
  }

  @Nullable
  public String getDescription()
  {
    return description;
  }

}
