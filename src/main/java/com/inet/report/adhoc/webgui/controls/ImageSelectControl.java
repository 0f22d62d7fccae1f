package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Optin field to choose between alternative images.
 *
 *
 */
@JsonData
public class ImageSelectControl extends BaseControl
{
    
    /**
     * Options keep the order they were added in. Duplicates are not rejected.
     */
    private List<@Nonnull LocalizedKey> options = new ArrayList<>();
    
    /**
     * Create Control
     * 
     * @param key the key to get language dependent label and help text
     */
    public ImageSelectControl( @Nonnull String key )
    {
        // The control type is "image.select". The key is used for the label and help text.
        super( "image.select", key ); //$NON-NLS-1$
    }
    
    /**
     * add additional option
     * 
     * @param option the option label key
     */
    public void addOption( @Nonnull LocalizedKey option )
    {
        options.add( option );
    }

}
