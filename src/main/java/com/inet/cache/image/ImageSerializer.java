/*
 * Serializes SerializableImage objects for the cache through InetSerializer. write emits standard
 * Java object serialization, and read tries that first with ObjectStreams.CacheObjectInputStream.
 * If that fails and the input supports mark, read rewinds and parses a legacy layout: a four-byte
 * length, then that many bytes of encoded image data decoded with ImageIO.
 */
package com.inet.cache.image;

import com.inet.cache.InetSerializer;
import com.inet.classloader.ObjectStreams;
import com.inet.logging.LogManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * BufferedImages serializer
 */
public class ImageSerializer implements InetSerializer<SerializableImage, ImageSerializer> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(OutputStream outputStream, SerializableImage serializableImage) throws IOException {
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
        objectOutputStream.writeObject(serializableImage);
        // Pushes buffered bytes into outputStream without closing it, so the caller keeps
        // ownership of the stream.
        objectOutputStream.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SerializableImage read(InputStream inputStream) throws IOException {
        if (inputStream.markSupported()) {
            // Marks the start so the legacy path can rewind; the read limit is the byte count
            // available() reports at this moment.
            inputStream.mark(inputStream.available());
        }
        try {
            ObjectStreams.CacheObjectInputStream objectInputStream = new ObjectStreams.CacheObjectInputStream(inputStream);
            return (SerializableImage)objectInputStream.readObject();
        } catch (Throwable th1) {
            // Without mark the stream cannot be rewound, so the first failure is wrapped and no
            // legacy decoding is tried.
            if (!inputStream.markSupported()) {
                LogManager.getApplicationLogger()
                        .debug("Failed to deserialize legacy Image since the input stream does not support mark.");
                throw new IOException(th1); // first error message
            }
            try {
                // legacy format: length-prefixed encoded image data
                inputStream.reset();
                DataInputStream dis = new DataInputStream(inputStream);
                // A negative length makes the allocation throw, and a short stream makes readFully
                // throw EOFException; both reach the handler below.
                int length = dis.readInt();
                byte[] imageData = new byte[length];
                dis.readFully(imageData, 0, length);
                // ImageIO.read returns null when no registered reader recognizes the bytes, and
                // that null is passed on with the raw data.
                BufferedImage img = ImageIO.read(new MemoryCacheImageInputStream(new ByteArrayInputStream(imageData)));
                return new SerializableImage(img, imageData);
            } catch (Throwable th2) {
                // dont hide the orig error message
                if (th1 instanceof RuntimeException) {
                    throw (RuntimeException)th1;
                } else if (th1 instanceof Error) {
                    throw (Error)th1;
                } else if (th1 instanceof IOException) {
                    throw (IOException)th1;
                } else {
                    throw new IOException(th1);
                }
            }
        }
    }
}
