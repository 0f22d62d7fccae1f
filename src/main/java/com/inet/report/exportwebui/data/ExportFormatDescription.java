package com.inet.report.exportwebui.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.ui.UIBuilder;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes an export format for the export dialog of a web client: its key and label, the file filters of its target
 * files, the options the user can set and the engine format that writes it.
 */
@JsonData
public class ExportFormatDescription extends LocalizedKey {

    private boolean asyncWithProgress;

    private Set<String> filters;

    private UIBuilder destinationOptionUI;

    private String help;

    private String format;

    /**
     * Creates a description.
     *
     * @param key the key of the format as the client sends it back
     * @param label the display name
     * @param asyncWithProgress true if the export runs in the background and shows its progress
     * @param filters the file name patterns of the target files, like "*.pdf"
     * @param destinationOptionUI the options of the format, can be null
     * @param help the help key of the format, can be null
     * @param format the engine export format that writes this format
     */
    public ExportFormatDescription( @Nonnull String key, @Nullable String label, boolean asyncWithProgress, @Nonnull Set<String> filters,
                                    @Nullable UIBuilder destinationOptionUI, @Nullable String help, @Nonnull String format ) {
        super( key, label );
        this.asyncWithProgress = asyncWithProgress;
        this.filters = filters;
        this.destinationOptionUI = destinationOptionUI;
        this.help = help;
        this.format = format;
    }

    /**
     * @return the engine export format that writes this format
     */
    @Nonnull
    public String getFormat() {
        return format;
    }
}
