/*
 * Turns derived font data into bytes and back. The data is the key of the general font, as UTF-8
 * with an int length in front, followed by the attribute map, written with Java object
 * serialization and also given an int length in front. read takes the fields back in the same
 * order as write, so both methods must change together.
 */
package com.inet.cache.font;

import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.classloader.ObjectStreams;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;

import java.awt.font.TextAttribute;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Builds a {@link SerializableDerivedFontData} respectively persists this
 * {@link SerializableDerivedFontData} to a stream
 *
 */
public class DerivedFontDataSerializer implements InetSerializer<SerializableDerivedFontData, DerivedFontDataSerializer>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( OutputStream outputStream, SerializableDerivedFontData data ) throws IOException
    {
        DataOutputStream dataOutputStream = new DataOutputStream( outputStream );
        String key = data.getGeneralFontPersistenceKey().keyValue();
        // The length prefix counts UTF-8 bytes, not characters. For example, the key "ä" has
        // length 1 but is written as 2 bytes, so the prefix is 2.
        byte[] keyBytes = key.getBytes( StandardCharsets.UTF_8 );
        dataOutputStream.writeInt( keyBytes.length );
        dataOutputStream.write( keyBytes );

        // The map is written to a buffer first so its byte count is known and can go before it;
        // read then takes exactly that many bytes and the stream stays aligned for whatever
        // follows.
        FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( baos );
        oos.writeObject( data.getFontAttributes() );
        byte[] attributes = baos.toByteArray();
        dataOutputStream.writeInt( attributes.length );
        dataOutputStream.write( attributes );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public SerializableDerivedFontData read( InputStream inputStream ) throws IOException
    {
        DataInputStream dataInputStream = new DataInputStream( inputStream );
        int keyLength = dataInputStream.readInt();
        byte[] keyBytes = new byte[keyLength];
        // readFully waits until all keyLength bytes are there, or throws EOFException if the
        // stream ends before that.
        dataInputStream.readFully( keyBytes, 0, keyLength );
        String key = new String( keyBytes, StandardCharsets.UTF_8 );

        int attributesLength = dataInputStream.readInt();
        byte[] attributeBytes = new byte[attributesLength];
        dataInputStream.readFully( attributeBytes, 0, attributesLength );
        // Both streams work only on the copied attribute bytes, so closing them here does not
        // close the caller's inputStream.
        try (FastByteArrayInputStream fastByteArrayInputStream = new FastByteArrayInputStream( attributeBytes );
             ObjectInputStream ois = new ObjectStreams.CacheObjectInputStream( fastByteArrayInputStream );)
        {
            // The cast is unchecked; the entry types are not checked at this point.
            HashMap<TextAttribute, Object> fontAttributes = (HashMap<TextAttribute, Object>)ois.readObject();
            return new SerializableDerivedFontData( PersistenceKey.create( key ), fontAttributes );
        }
        catch( ClassNotFoundException e )
        {
            // A class that cannot be found while reading the map is wrapped into an IOException,
            // since the method only declares IOException.
            throw new IOException( e );
        }
    }

}
