package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.lib.ui.UIBuilder;
import com.inet.report.exportwebui.data.ExportFormatDescription;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * An {@link ExportFormatDescription} with an added boolean to determine
 * whether the settings option should be displayed in freedesign mode
 */
@JsonData
public class AdHocExportFormatDescription extends ExportFormatDescription
{
    private boolean skipInFreedesign;
    
    public AdHocExportFormatDescription(String key, String label, boolean asyncWithProgress, Set<String> filters,
                                        UIBuilder destinationOptionUI, @Nullable String help,
                                        boolean skipInFreedesign)
    {
        // The key is also passed as the super constructor's last argument.
        super(key, label, asyncWithProgress, filters, destinationOptionUI, help, key);
        this.skipInFreedesign = skipInFreedesign;
    }
}
