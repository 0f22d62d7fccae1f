package com.inet.persistence.crypto;

import com.inet.annotations.InternalApi;
import com.inet.persistence.RandomAccessRead;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

/**
 * A implementation of an encryption or decryption algorithm.
 */
@InternalApi
public abstract class CryptoAlgorithm {

    /**
     * Called before encryption of the next file.
     *
     * @throws GeneralSecurityException should not decrypt because of internal problems.
     */
    public abstract void reset() throws GeneralSecurityException;

    /**
     * Create a stream that encrypt data that are read from the source stream. It should not close the source stream.
     *
     * @param source the source stream on which data should be encrypted
     * @return can not be null
     */
    public abstract OutputStream getEncryptingStream( OutputStream source );

    /**
     * Create a stream that decrypt data that are read from the source stream. It should not close the source stream.
     *
     * @param source the source stream on which data should be decrypted
     * @return can not be null
     */
    public InputStream getDecryptingStream( InputStream source ) {
        // The stream wrapper cannot seek, so the RandomAccessRead returned by getDecryptRA must
        // read sequentially when it is built on a stream.
        return new RandomAccessReadInputStream( getDecryptRA( new InputStreamRandomAccessRead( source ) ) );
    }

    /**
     * Create a {@link RandomAccessRead} that decrypt the data. It should not close the source stream.
     *
     * @param source the source suitable for decryption
     * @return can not be null
     */
    public abstract RandomAccessRead getDecryptRA( RandomAccessRead source );

    /**
     * Get additional encryption data,
     *
     * @return instance, can not be null
     */
    public abstract EncryptionData getEncryptionData();

    /**
     * Flag to signal that the {@link #decryptBlock(long, byte[], boolean)} method is supported
     *
     * @see #decryptBlock(long, byte[], boolean)
     */
    public boolean supportsRandomAccess() {
        // The base class supports block decryption because decryptBlock below is built on
        // getDecryptRA.
        return true;
    }

    /**
     * decrypt the complete data block. May return null if the {@link #decryptBlock(long, byte[], boolean)} is not
     * supported
     *
     * @param encrypted encrypted byte array
     * @param position of the first byte in the source stream
     * @param ensureFilledBlock If the stream has its end inside the block and this is true then the result will be null
     * @return can be null
     * @throws GeneralSecurityException if decrytion detect illegale formats
     * @see #supportsRandomAccess()
     */
    public byte[] decryptBlock( long position, byte[] encrypted, boolean ensureFilledBlock ) throws GeneralSecurityException {
        // The array is wrapped so its first byte sits at the given absolute position. This lets
        // the decrypting reader seek using positions from the source stream.
        try (RandomAccessRead ra = new OffsetArrayRandomAccessRead( encrypted, position );
                        RandomAccessRead decrypted = getDecryptRA( ra );) {
            decrypted.seek( position );
            byte[] bytes = new byte[encrypted.length];
            // Reads until the array is full or the data ends. If the data ends inside the block and
            // ensureFilledBlock is set, null is returned.
            int count = 0;
            while( count < bytes.length ) {
                int n = decrypted.read( bytes, count, bytes.length - count );
                if( n <= 0 ) {
                    break;
                }
                count += n;
            }
            if( ensureFilledBlock && count < bytes.length ) {
                return null;
            }
            return bytes;
        } catch( IOException ex ) {
            // The checked IOException is rethrown as unchecked, because the method signature
            // declares only GeneralSecurityException.
            throw new IllegalStateException( ex );
        }
    }

    /**
     * Used to wrap a {@link InputStream} with {@link RandomAccessRead}
     */
    private static class InputStreamRandomAccessRead extends RandomAccessRead {

        private InputStream stream;

        private int         length;

        public InputStreamRandomAccessRead( InputStream stream ) {
            this.stream = stream;
            try {
                // available() only estimates the number of bytes readable without blocking. It is
                // used here as the length, and -1 marks that the estimate failed.
                length = stream.available();
            } catch( IOException ex ) {
                length = -1;
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.persistence.RandomAccessRead#close()
         */
        @Override
        public void close() throws IOException {
            stream.close();
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.persistence.RandomAccessRead#length()
         */
        @Override
        public long length() throws IOException {
            // After a failed estimate, the length is asked for again on every call until the
            // answer is non-negative.
            if( length < 0 ) {
                length = stream.available();
            }
            return length;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.persistence.RandomAccessRead#read(byte[], int, int)
         */
        @Override
        public int read( byte[] b, int off, int len ) throws IOException {
            return stream.read( b, off, len );
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.persistence.RandomAccessRead#read()
         */
        @Override
        public int read() throws IOException {
            return stream.read();
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.persistence.RandomAccessRead#seek(long)
         */
        @Override
        public void seek( long offset ) throws IOException {
            // A stream cannot move backwards, so seeking always fails with an unchecked exception.
            throw new IllegalStateException( "Seek is not available with a stream wrapper" );
        }
    }

    /**
     * Used to wrap a byte[] with {@link RandomAccessRead}
     */
    private static class OffsetArrayRandomAccessRead extends RandomAccessRead {

        private byte[] data;

        private int    position;

        /**
         * The absolute position of data[0]. Seek positions are given in absolute terms and mapped
         * back into the array.
         */
        private long   offset;

        /**
         * @param data the wrapped bytes
         * @param offset position of the first byte in the source stream
         */
        public OffsetArrayRandomAccessRead( byte[] data, long offset ) {
            this.data = data;
            this.offset = offset;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.persistence.RandomAccessRead#close()
         */
        @Override
        public void close() throws IOException {

        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.persistence.RandomAccessRead#length()
         */
        @Override
        public long length() throws IOException {
            // The reported length runs from the start of the source stream. For offset 100 and 16
            // bytes it is 116, not 16.
            return offset + data.length;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.persistence.RandomAccessRead#read(byte[], int, int)
         */
        @Override
        public int read( byte[] b, int off, int len ) throws IOException {
            if( position >= data.length ) {
                return -1;
            }
            len = Math.min( len, data.length - position );
            System.arraycopy( data, position, b, off, len );
            position += len;
            return len;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.persistence.RandomAccessRead#read()
         */
        @Override
        public int read() throws IOException {
            return position >= data.length ? -1 : data[position++] & 0xFF;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.persistence.RandomAccessRead#seek(long)
         */
        @Override
        public void seek( long offset ) throws IOException {
            // Maps an absolute position to an array index. With offset 100, seek(104) sets
            // position to 4.
            position = (int) ( offset - this.offset );
        }
    }
}
