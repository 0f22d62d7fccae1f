/*
 * Writes and reads a render-cache graphics object together with its width and height as one binary
 * stream: width and height as two 4-byte ints, then the graphics' own encoding. Reading follows
 * the same order and attaches the rebuilt graphics to the document cache of the current session,
 * so read needs an active session.
 */
package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializer;
import com.inet.pdfc.thread.PdfcSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of an {@link InetSerializer} to handle both, the graphics
 * and its width and height.
 *
 */
@JsonData
public class RenderCacheBufferedGraphicsWithSizeSerializer
        implements InetSerializer<RenderCacheBufferedGraphicsWithSize, RenderCacheBufferedGraphicsWithSizeSerializer>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( OutputStream out, RenderCacheBufferedGraphicsWithSize serializable ) throws IOException
    {
        DataOutputStream dataOut = new DataOutputStream( out );
        // The order width, height, graphics must match the reads in read(), or the sizes and
        // graphics bytes get mixed up.
        dataOut.writeInt( serializable.getWidth() );
        dataOut.writeInt( serializable.getHeight() );
        serializable.getGraphics().writeTo( dataOut );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenderCacheBufferedGraphicsWithSize read( InputStream in ) throws IOException
    {
        // Closing this wrapper through try-with-resources also closes the caller's input stream.
        try (DataInputStream dataIn = new DataInputStream( in ))
        {
            int width = dataIn.readInt();
            int height = dataIn.readInt();
            // The document cache comes from the session active on this thread at read time, not
            // from the written data.
            DocumentCache documentCache = PdfcSession.getSession().getDocumentCache();
            RenderCacheBufferedGraphics graphics = new RenderCacheBufferedGraphics( documentCache );
            graphics.readFrom( new DataInputStream( dataIn ) );
            return new RenderCacheBufferedGraphicsWithSize( graphics, width, height );
        }
    }

}
