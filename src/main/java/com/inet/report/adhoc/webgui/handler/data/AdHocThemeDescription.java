package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.adhoc.server.theming.PageHeaderType;

import javax.annotation.Nonnull;

@JsonData
public class AdHocThemeDescription extends LocalizedKey
{

    @Nonnull
    private PageHeaderType pageHeaderType;

    /**
     * @param key the theme's key
     * @param value the value of the theme, this should be localized
     * @param pageHeaderType Extends the data for this theme with the PageHeaderType.
     */
    public AdHocThemeDescription(@Nonnull String key, @Nonnull String value, @Nonnull PageHeaderType pageHeaderType)
    {
        super(key, value);
        this.pageHeaderType = pageHeaderType;
    }
}
