package com.inet.cache.font;

import com.inet.cache.InetSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds a {@link SerializableSystemFont} respectively persists this
 * {@link SerializableSystemFont} to a stream
 *
 */
public class SystemFontSerializer implements InetSerializer<SerializableSystemFont, SystemFontSerializer>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( OutputStream outputStream, SerializableSystemFont data ) throws IOException
    {
        // Layout is the length and UTF-8 name, then style as an int, then size as an int. getSize
        // is the integer point size, so a fractional size is truncated.
        DataOutputStream dataOutputStream = new DataOutputStream( outputStream );
        String name = data.getName();
        byte[] nameBytes = name.getBytes( StandardCharsets.UTF_8 );
        dataOutputStream.writeInt( nameBytes.length );
        dataOutputStream.write( nameBytes );
        dataOutputStream.writeInt( data.getStyle() );
        dataOutputStream.writeInt( data.getSize() );
        // Flushing pushes the bytes through to the underlying stream before the caller continues.
        dataOutputStream.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SerializableSystemFont read( InputStream inputStream ) throws IOException
    {
        DataInputStream dataInputStream = new DataInputStream( inputStream );
        int nameLength = dataInputStream.readInt();
        byte[] nameBytes = new byte[nameLength];
        dataInputStream.read( nameBytes, 0, nameLength );
        String name = new String( nameBytes, StandardCharsets.UTF_8);
        int style = dataInputStream.readInt();
        int size = dataInputStream.readInt();
        // The font is recreated by name on the reading machine, so the font has to be available
        // there to render the same way.
        return new SerializableSystemFont( name, style, size );
    }
}
