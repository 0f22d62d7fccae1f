package com.inet.setup.panels.widget;

/**
 * Selectable permission entry; toString returns the display text.
 */
public class PermissionItem
{

  private final String value;

  private final String showValue;

  private final boolean logLogin;

  /**
   * All fields are final, so an item cannot change after it is built.
   */
  public PermissionItem( String value, String showValue, boolean logLogin )
  {
    this.value = value;
    this.showValue = showValue;
    this.logLogin = logLogin;
  }

  /** @return the value */
  public String getValue()
  {
    return value;
  }

  /** @return the logLogin */
  public boolean isLogLogin()
  {
    return logLogin;
  }

  @Override
  public String toString()
  {
    return showValue;
  }
}
