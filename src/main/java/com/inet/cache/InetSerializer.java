package com.inet.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A serializer for special object on external data. All objects which
 * implement the {@link InetSerializable} interface are serialized with these functions.
 * <p><b>Important:</b> 
 * Be careful of {@link GUID} data. Each {@link GUID} is stored as a guid pool entry.
 *
 * @param <V> the object class
 * @param <S> the serializer class
 * @see InetSerializable
 */
public interface InetSerializer<V extends InetSerializable<V, S>, S extends InetSerializer<V, S>>
{

    /**
     * The charset used for serializer class names.
     */
    public static final Charset SERIALIZER_CLASS_NAME_CHARSET = StandardCharsets.UTF_8;

    /**
     * Write a object to a stream.
     * 
     * @param out the output stream
     * @param data the data to write
     * @throws IOException if a exception occurs while writing
     */
    public void write( OutputStream out, V data ) throws IOException;

    /**
     * Read the data from the stream.
     * 
     * @param in input stream
     * @return the object.
     * @throws IOException if a exception occurs while reading
     */
    public V read( InputStream in ) throws IOException;

}
