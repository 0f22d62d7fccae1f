/*
 * A control of type "logo" whose action and reset button labels are read from the renderer
 * messages under the key plus ".action" and ".reset".
 */
package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.renderer.RendererHelper;

import javax.annotation.Nonnull;

@JsonData
public class LogoControl extends BaseControl
{

    private String actionLabel;

    private String resetLabel;


    /**
     * @param key
     */
    public LogoControl(@Nonnull String key)
    {
        // Passes no explicit label, unlike the two-argument constructor.
        super("logo", key);
        actionLabel = RendererHelper.messages.getMsg(key + ".action");
        resetLabel = RendererHelper.messages.getMsg(key + ".reset");
    }

    /**
     * @param key
     * @param label
     */
    public LogoControl(@Nonnull String key, String label)
    {
        super("logo", key, label);
        // The button labels depend only on the key, not on the given label.
        actionLabel = RendererHelper.messages.getMsg(key + ".action");
        resetLabel = RendererHelper.messages.getMsg(key + ".reset");
    }
}
