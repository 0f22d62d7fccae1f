package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Select Group
 */
@JsonData
public class SelectControl extends BaseControl
{

    /**
     * The Options
     */
    @Nonnull
    private List<SelectOption> options;

    /**
     * Create Control
     * 
     * @param key the key to get language dependent label and help text
     * @param options the list with localized options (common usage inline setting).
     */
    public SelectControl( @Nonnull String key, @Nonnull List<SelectOption> options )
    {
        super( "select", key ); //$NON-NLS-1$
        // The list is stored as given, without copying, so later changes by the caller show up in
        // this control.
        this.options = options;
    }

    /**
     * Create Control
     * 
     * @param key the key to get language dependent label and help text
     * @param label override the default language dependent label
     * @param options the list with localized options (common usage inline setting).
     */
    public SelectControl( @Nonnull String key, @Nullable String label, @Nonnull List<SelectOption> options )
    {
        // A null label is passed straight to the base constructor.
        super( "select", key, label ); //$NON-NLS-1$
        this.options = options;
    }
    
    /**
     * Create Control
     * 
     * @param key the key to get language dependent label and help text
     * @param options the list with localized options (common usage inline setting).
     */
    public SelectControl( @Nonnull ThemePropertyKey<?> key, @Nonnull List<SelectOption> options )
    {
        // The theme key constructors delegate by name only, so a theme key and a string key with
        // the same name build identical controls.
        this(key.getName(), options);
    }

    /**
     * Create Control
     * 
     * @param key the key to get language dependent label and help text
     * @param label override the default language dependent label
     * @param options the list with localized options (common usage inline setting).
     */
    public SelectControl( @Nonnull ThemePropertyKey<?> key, @Nullable String label, @Nonnull List<SelectOption> options )
    {
        this(key.getName(), label, options );
    }
}
