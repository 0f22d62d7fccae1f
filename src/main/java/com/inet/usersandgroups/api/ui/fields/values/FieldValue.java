package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;

/**
 * All field variables are represented by either one of the sub classes of this class or directly with the
 * class.
 */
@JsonData
public class FieldValue
{
  /**
   * The string value
   */
  protected String value;
  /**
   * Both flags default to true, so a value is visible in previews and enabled unless a caller
   * turns that off.
   */
  private boolean visibleInPreview = true;

  private boolean enabled = true;

  /**
   * @param value the string value of the field
   */
  public FieldValue( String value )
  {
    // The value is held as a string; subclasses encode other types, such as JSON lists, into this
    // one field.
    this.value = value;
  }

  /**
   * This entry should be visible in the preview of structures
   *
   * @param visibleInPreview true if visible, false otherwise
   */
  public void setVisibleInPreview( boolean visibleInPreview )
  {
    this.visibleInPreview = visibleInPreview;
  }

  /**
   * Is this entry visible in a preview.
   *
   * @return true if visible, false otherwise
   */
  public boolean isVisibleInPreview()
  {
    return visibleInPreview;
  }

  /**
   * Set the flag if this entry is enabled in the UI
   *
   * @param enabled true if enabled, false if it should be disabled
   */
  public void setEnabled( boolean enabled )
  {
    this.enabled = enabled;
  }

  /**
   * Should this entry be shown as disabled in the UI
   *
   * @return true if enabled, false otherwise
   */
  public boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Get the String value of this field
   *
   * @return the string value or null if none is save
   */
  public String getValue()
  {
    return value;
  }

  /**
   * @param value The String value
   */
  public void setValue( String value )
  {
    this.value = value;
  }
}
