package com.inet.report.plugins.drive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An output stream for UTF-8 text that replaces placeholders: every occurrence of a key of the map is written as its
 * value. The text is collected and written to the target stream when this stream is closed.
 */
public class ReplaceOutputStream extends OutputStream {

    private final OutputStream target;

    private final Map<String, String> replacements;

    private final ByteArrayOutputStream text = new ByteArrayOutputStream();

    private boolean closed;

    /**
     * Creates the stream.
     *
     * @param target the stream that receives the replaced text
     * @param replacements the placeholders and their values
     */
    public ReplaceOutputStream( @Nonnull OutputStream target, @Nonnull Map<String, String> replacements ) {
        this.target = target;
        this.replacements = replacements;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int b ) throws IOException {
        text.write( b );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( byte[] b, int off, int len ) throws IOException {
        text.write( b, off, len );
    }

    /**
     * Replaces the placeholders in the collected text, writes it to the target stream and closes the target.
     */
    @Override
    public void close() throws IOException {
        if( closed ) {
            return;
        }
        closed = true;
        String content = text.toString( StandardCharsets.UTF_8 );
        for( Map.Entry<String, String> entry : replacements.entrySet() ) {
            content = content.replace( entry.getKey(), entry.getValue() );
        }
        target.write( content.getBytes( StandardCharsets.UTF_8 ) );
        target.close();
    }
}
