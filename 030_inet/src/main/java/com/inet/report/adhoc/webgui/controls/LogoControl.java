package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.renderer.RendererMessages;

import javax.annotation.Nonnull;

/**
 * A logo control with localized labels for its action and reset functions.
 */
@JsonData
public class LogoControl extends BaseControl
{
    private String actionLabel;
    private String resetLabel;
    
    /**
     * Create without layout functions
     * 
     * @param key the key to get language dependent label
     */
    public LogoControl( @Nonnull String key )
    {
        super( "logo", key ); //$NON-NLS-1$
        // The labels come from key suffixes, so the key "logo" looks up "logo.action" and
        // "logo.reset".
        actionLabel = RendererMessages.MESSAGES.getMsg( key + ".action" );
        resetLabel = RendererMessages.MESSAGES.getMsg( key + ".reset" );
    }

    /**
     * Create without layout functions
     * 
     * @param key the key to get the image source
     * @param label the localized label
     */
    public LogoControl( @Nonnull String key, String label )
    {
        super( "logo", key, label ); //$NON-NLS-1$
        // The key still selects the action and reset labels, even though an explicit label is
        // given.
        actionLabel = RendererMessages.MESSAGES.getMsg( key + ".action" );
        resetLabel = RendererMessages.MESSAGES.getMsg( key + ".reset" );
    }
}
