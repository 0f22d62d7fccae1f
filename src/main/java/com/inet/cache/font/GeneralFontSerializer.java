/*
 * Writes a general font as its raw font bytes followed by its key, each with an int length in
 * front, and read takes them back in that order. Note that the font bytes come first here, while
 * the derived-data format starts with the key. Reading builds the font again from the bytes, so
 * bad font data shows up as an IOException.
 */
package com.inet.cache.font;

import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;

import java.awt.FontFormatException;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds a {@link SerializableGeneralFont} respectively persists this
 * {@link SerializableGeneralFont} to a stream
 *
 */
public class GeneralFontSerializer implements InetSerializer<SerializableGeneralFont, GeneralFontSerializer>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( OutputStream outputStream, SerializableGeneralFont data ) throws IOException
    {
        DataOutputStream dataOutputStream = new DataOutputStream( outputStream );
        byte[] fontData = data.getFontData();
        dataOutputStream.writeInt( fontData.length );
        dataOutputStream.write( fontData );
        String key = data.getPersistenceKey().keyValue();
        // The length is the UTF-8 byte count of the key, which read needs to slice the key back
        // out exactly.
        byte[] keyBytes = key.getBytes( StandardCharsets.UTF_8 );
        dataOutputStream.writeInt( keyBytes.length );
        dataOutputStream.write( keyBytes );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SerializableGeneralFont read( InputStream inputStream ) throws IOException
    {
        DataInputStream dataInputStream = new DataInputStream( inputStream );
        int fontDataLength = dataInputStream.readInt();
        byte[] fontData = new byte[fontDataLength];
        // readFully reads the whole font block or throws EOFException, so a stream cut short never
        // gives a partial font.
        dataInputStream.readFully( fontData, 0, fontDataLength );
        int keyLength = dataInputStream.readInt();
        byte[] keyBytes = new byte[keyLength];
        dataInputStream.readFully( keyBytes, 0, keyLength );
        String key = new String( keyBytes, StandardCharsets.UTF_8 );
        try
        {
            // The constructor reads the bytes as a TrueType font, and a FontFormatException from
            // it is wrapped into an IOException below.
            return new SerializableGeneralFont( fontData, PersistenceKey.create( key ) );
        }
        catch( FontFormatException e )
        {
            throw new IOException( e );
        }
    }

}
