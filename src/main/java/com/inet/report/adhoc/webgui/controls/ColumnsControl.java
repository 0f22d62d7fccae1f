package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A fancy control for assigning columns to different parts of the report.
 */
@JsonData
public class ColumnsControl extends BaseControl {

    public static final String COLUMNS = "columns";

    public static final String GROUP = "group";

    public static final String SORT = "sort";

    private final ColumnsSection[] sections;

    private String previewImageKey;

    /**
     * Creates a control for editing columns.
     * Creates a fancy control for editing columns.
     * The key under which the result will be stored in the resulting map will be {@value #COLUMNS}.
     * For more on the {@link ColumnsSection} see their javadoc.
     *
     * @param previewImageKey the key for the preview image
     * @param sections the sections of the column
     */
    public ColumnsControl( String previewImageKey, ColumnsSection ...sections )
    {
        // Without an explicit key the result is stored under COLUMNS.
        this( COLUMNS, previewImageKey, sections );
    }

    /**
     * Creates a control for editing columns.
     * Creates a fancy control for editing columns.
     * For more on the {@link ColumnsSection} see their javadoc.
     * <p>
     * If there is no preview the previewImageKey may be null.
     *
     * @param key the key for the control
     * @param previewImageKey the key for the preview image
     * @param sections the sections of the column
     */
    public ColumnsControl( @Nonnull String key, @Nullable String previewImageKey, ColumnsSection ...sections )
    {
        // The label comes from the renderer messages by key, since no label is passed.
        super( "columns", key );
        this.previewImageKey = previewImageKey;
        // The varargs array is stored as is, so changes to it by the caller also change this
        // control.
        this.sections = sections;
    }

}
