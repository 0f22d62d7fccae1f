package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Baseclass for every control in the config UI.
 */
@JsonData
public abstract class BaseControl extends ConditionalLocalizedKey
{

    /**
     * This value tells the client which UI component renders the control.
     */
    private final String type;

    /**
     * Creates a new {@link BaseControl} with a key to use in the model. The configured label is retrieved from the translation
     * object.
     * 
     * @param type the type internally used to identify the ui component to use.
     * @param key the key to use in the model.
     */
    public BaseControl( @Nonnull String type, @Nonnull String key )
    {
        // With no label given, the label is looked up in the renderer messages by this key.
        super( key );
        this.type = type;
    }

    /**
     * Creates a new {@link BaseControl} with a key to use in the model and a configured label.
     * 
     * @param type the type internally used to identify the ui component to use.
     * @param key the key to use in the model.
     * @param label label to display
     */
    public BaseControl( @Nonnull String type, @Nonnull String key, String label )
    {
        super( key, label );
        this.type = type;
    }

}
