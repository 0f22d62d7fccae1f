/*
 * Holds a text result as a string, with a MIME type fixed at construction. The text is returned as
 * is. The stream form encodes it to UTF-8 on each call, as TextResult requires.
 */
package com.inet.taskplanner.server.api.result;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A text result held in a string.
 */
public class StringTextResult implements TextResult
{
    private final String text;

    private final String contentType;

    /**
     * @param text the text
     * @param contentType the MIME type, e.g. "text/plain"
     */
    public StringTextResult( @Nonnull String text, @Nullable String contentType )
    {
        this.text = text;
        this.contentType = contentType;
    }

    @Override
    public @Nonnull List<ResultFlavor> getFlavors()
    {
        return Collections.singletonList( ResultFlavor.TEXT );
    }

    @Override
    public String getText()
    {
        return text;
    }

    @Override
    public InputStream getTextContent()
    {
        // Encoding on every call gives each caller an independent stream starting at the first
        // byte.
        return new ByteArrayInputStream( text.getBytes( StandardCharsets.UTF_8 ) );
    }

    @Override
    public String getTextContentType() throws Exception
    {
        // Returns the type as given. A null type means plain text to TextResult users.
        return contentType;
    }
}
