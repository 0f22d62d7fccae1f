package com.inet.pdfc.generator;

import com.inet.annotations.InternalApi;

/**
 * The set of properties of a comparison you can configure.
 */
@InternalApi
public enum ComparatorProperty
{
    /**
     * If {@link Boolean#TRUE} the created data may contains images, otherwise the
     * images are not rendered. This means that visual differences cannot be
     * detected. The images are required for the highlight data.
     */
    createImages(Boolean.TRUE.toString()),
    /**
     * If {@link Boolean#TRUE} the created data may contains text selection for a
     * page or word, otherwise the text selection is not computed. The
     * application is not able to connect text changes with the selection on
     * the page image.
     */
    createTextSelectionData(Boolean.TRUE.toString()),
    /**
     * If {@link Boolean#TRUE} the created data contains images for highlighting
     * specific areas. Otherwise these data are not created.
     */
    createHighlightData(Boolean.TRUE.toString()),
    /**
     * If {@link Boolean#TRUE} the internal cache was reduced and an OutOfMemoryException was thrown, the compare is restartet with an empty cache.
     */
    retryOnLowMemory(Boolean.FALSE.toString());

    private String defaultValue;

    private ComparatorProperty(String defaultValue)
    {
        // Every constant must have a non-null default, which getProperty relies on to never return
        // null.
        if (defaultValue == null)
        {
            throw new IllegalArgumentException("The default of a " + ComparatorProperty.class.getSimpleName() + " must not be null");
        }
        this.defaultValue = defaultValue;
    }

    /**
     * The default value.
     * @return the value, never null
     */
    public String getDefault()
    {
        return defaultValue;
    }
}
