package com.inet.persistence;

import com.inet.annotations.InternalApi;
import com.inet.persistence.file.FileRandomAccessRead;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A wrapper to allow random access reading from different sources
 */
@InternalApi
public abstract class RandomAccessRead implements Closeable {

        /**
         * Get the length of the data.
         *
         * @return the number of bytes in the stream
         * @throws IOException if there was an error obtaining the length
         */
        public abstract long length() throws IOException;

        /**
         * Reads up to the specified number of bytes, from a given position within a file, and
         * writes them to the given buffer. It additionally advances the file position
         * with the number of read bytes available.
         * @see #read(byte[], int, int)
         * @param b the buffer to read bytes into
         * @return the number of bytes which were read or -1 if no more data was available
         * @throws IOException if an I/O error occurs
         */
        public int read( byte[] b ) throws IOException {
            return read( b, 0, b.length );
        }

        /**
         * Read buffer.length bytes into the buffer. Unlike {@link RandomAccessRead#read(byte[])} this
         * does not return any partial results. It reads as much bytes as needed to fill the buffer.
         *
         * @param b The buffer to read bytes into.
         * @return The number of bytes read or -1 if end of stream.
         * @throws IOException if there was an error reading the bytes.
         */
        public int readCompletely( byte[] b ) throws IOException {
            return readCompletely( b, 0, b.length );
        }

        /**
         * Reads up to {@code len} bytes into an array starting at {@code off}, from a given position
         * within a file. It additionally advances the file position with the number of read
         * bytes available.
         * @see #read()
         * @param b the array to read bytes into
         * @param off the offset to begin reading at
         * @param len the requested number of bytes to read
         * @return the number of bytes which were read or -1 if no more data was available
         * @throws IOException if some other I/O error occurs.
         */
        public abstract int read( byte[] b, int off, int len ) throws IOException;

        /**
         * Reads up to {@code len} bytes into an array starting at {@code off}. Unlike
         * {@link #read(byte[], int, int)} this does not return any partial results. It reads as much bytes as
         * needed to fill the array.
         *
         * @param b The buffer to read bytes into.
         * @param off The offset to begin reading at.
         * @param len The length to read.
         *
         * @return The number of bytes read or -1 if end of stream
         *
         * @throws IOException if there was error reading the bytes
         */
        public int readCompletely( byte[] b, int off, int len ) throws IOException {
            // Loops because a single read may return fewer bytes than asked for. It stops once len
            // bytes are in the buffer or the source reports end of data.
            int totalBytesRead = 0;
            int bytesRead = 0;
            while( totalBytesRead < len ) {
                bytesRead = read( b, off + totalBytesRead, len - totalBytesRead );
                // A negative result means end of data, so the bytes gathered so far are returned.
                // For example, asking for 10 bytes when only 6 remain gives two reads of 6 and -1,
                // and the method returns 6.
                if( bytesRead < 0 ) {
                    break;
                }
                totalBytesRead += bytesRead;
            }

            // if there has been success and zero bytes have been read, return the same
            // as the return value of sun.io.InputStream that is -1
            return totalBytesRead > 0 ? totalBytesRead : bytesRead;
        }

        /**
         * Reads a character.
         *
         * @return The character read.
         * @throws IOException If there is an error reading the data.
         */
        public char readChar() throws IOException {
            // Reads two bytes in big-endian order. For bytes 0x12 and 0x34 the result is the char
            // 0x1234.
            int ch1 = read();
            int ch2 = read();
            // If either read returned -1, the OR of the two values is negative, so a single test
            // catches end of data on either byte.
            if ( ( ch1 | ch2 ) < 0 ) {
                throw new EOFException();
            }
            return (char) ( ( ch1 << 8 ) + ( ch2 << 0 ) );
        }

        /**
         * Read a single byte.
         *
         * @return The byte that was read or -1 if EOF is reached.
         *
         * @throws IOException If there is an error while reading the byte.
         */
        public abstract int read() throws IOException;

        /**
         * Seek to the given byte offset.
         *
         * @throws IOException If there is an error seeking.
         */
        public abstract void seek( long offset ) throws IOException;

        /**
         * Wraps a byte array into a RandomAccessRead object.
         *
         * @param data the bytes to wrap
         * @return a new RandomAccessRead for the bytes
         */
        public static RandomAccessRead wrap( byte[] data ) {
            return new ByteArrayRandomAccessRead( data );
        }

        /**
         * creates a random access instance for the given file
         *
         * @param file the file to read
         * @return a new RandomAccessRead for the file
         */
        public static RandomAccessRead wrap( File file ) {
            try {
                // The checked FileNotFoundException is rethrown unchecked, so callers of wrap
                // never have to declare it.
                return new FileRandomAccessRead( file );
            } catch( FileNotFoundException ex ) {
                throw new IllegalArgumentException( ex );
            }
        }

        /**
         * An in-memory source whose positions are array indices, starting at 0. Closing it does
         * nothing.
         */
        private static class ByteArrayRandomAccessRead extends RandomAccessRead {

            private byte[] data;

            private int    position;

            public ByteArrayRandomAccessRead( byte[] data ) {
                this.data = data;
            }

            @Override
            public void close() throws IOException {
            }

            @Override
            public long length() throws IOException {
                return data.length;
            }

            @Override
            public int read( byte[] b, int off, int len ) throws IOException {
                if( position >= data.length ) {
                    return -1;
                }
                // Clamps the copy to the bytes that remain. With 10 bytes at position 7 and len 5,
                // only 3 bytes are copied and returned.
                len = Math.min( len, data.length - position );
                System.arraycopy( data, position, b, off, len );
                position += len;
                return len;
            }

            @Override
            public int read() throws IOException {
                // The mask turns a signed byte into the range 0..255, so -1 can only mean end of
                // data.
                return position >= data.length ? -1 : data[position++] & 0xFF;
            }

            @Override
            public void seek( long offset ) throws IOException {
                // The offset is narrowed to int. A seek past the end is accepted, and every later
                // read then returns -1.
                position = (int) offset;
            }
        }
    }
