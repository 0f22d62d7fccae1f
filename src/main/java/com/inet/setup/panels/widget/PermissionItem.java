/*
 * Immutable entry pairing a stored permission value with the display text that toString returns,
 * plus a login flag that enableLoginField reports as given.
 */
package com.inet.setup.panels.widget;

public class PermissionItem {
    private final String  value;

    private final String  showValue;

    private final boolean logLogin;

    public PermissionItem( String value, String showValue, boolean logLogin )
    {
        this.value = value;
        this.showValue = showValue;
        this.logLogin = logLogin;
    }

    public String getValue()
    {
        return value;
    }

    public boolean enableLoginField()
    {
        return logLogin;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return showValue;
    }
}
