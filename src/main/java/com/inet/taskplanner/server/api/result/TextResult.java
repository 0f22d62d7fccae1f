package com.inet.taskplanner.server.api.result;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

/**
 * A result of the flavor {@link ResultFlavor#TEXT}, e.g. the body of an email.
 */
public interface TextResult extends Result
{
    /**
     * @return the text
     * @throws IOException if the text can't be read
     */
    String getText() throws IOException;

    /**
     * @return the text as UTF-8 stream
     * @throws IOException if the text can't be read
     */
    InputStream getTextContent() throws IOException;

    /**
     * @return the MIME type of the text, e.g. "text/html", or null for plain text
     * @throws Exception if the type can't be determined
     */
    @Nullable
    String getTextContentType() throws Exception;
}
