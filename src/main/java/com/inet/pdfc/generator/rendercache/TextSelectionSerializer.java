/*
 * Converts TextSelectionData to and from the binary form of the Bon JSON library, using a new Bon
 * instance for each call.
 */
package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializer;
import com.inet.lib.json.Bon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serializer for {@link TextSelectionData}.
 *
 */
@JsonData
public class TextSelectionSerializer implements InetSerializer<TextSelectionData, TextSelectionSerializer>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( OutputStream out, TextSelectionData textSelectionData ) throws IOException
    {
        Bon bon = new Bon();
        bon.toBinary( textSelectionData, out );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TextSelectionData read( InputStream in ) throws IOException
    {
        Bon bon = new Bon();
        // Reading must mirror write: the stream is expected to hold exactly what toBinary produced
        // for a TextSelectionData.
        return (TextSelectionData)bon.fromBinary( in, TextSelectionData.class,
                                                  Bon.NULL_MAP, null );
    }

}
