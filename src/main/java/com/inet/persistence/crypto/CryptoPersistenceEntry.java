/*
 * Wraps another persistence entry so that content is encrypted on write and decrypted on read,
 * while path, navigation, existence and delete calls go straight to the wrapped entry. Crypto
 * setup is lazy: the first read or write, while the password is still held, builds the algorithm
 * through initCrypto and then drops the password and salt. A read inspects the stored bytes for an
 * encryption header to decide whether decryption is needed. A write always emits a header followed
 * by encrypted content. The algorithm and encrypted flag are shared state that every later read,
 * write and size call depends on, so the first call fixes the mode.
 */
package com.inet.persistence.crypto;

import com.inet.error.ErrorCode;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

/**
 * A {@link PersistenceEntry} that can be used to encrypt and decrypt another {@link PersistenceEntry}.
 */
public class CryptoPersistenceEntry extends PersistenceEntry {

    private PersistenceEntry wrapped;

    /**
     * Built once by initCrypto; later writes only reset it, and reads reuse it together with its
     * header size.
     */
    private CryptoAlgorithm  algorithm;

    /**
     * True when the content read had a valid header, or once any write has started; it chooses
     * between pass-through and decryption.
     */
    private boolean          encrypted = false;

    /**
     * Non-null only until the first initCrypto call, so it doubles as the marker that header
     * detection has not run yet.
     */
    private char[]           password;

    private byte[]           salt;

    /**
     * @param wrapped persistence element that should be encrpyted or dencrypted.
     * @param password to generate the secret key
     * @param salt to generate the secret key
     */
    public CryptoPersistenceEntry( PersistenceEntry wrapped, char[] password, byte[] salt ) {
        this.wrapped = wrapped;
        this.password = password;
        this.salt = salt;
    }

    /**
     * The finally block clears the password and salt even when creation fails, so each entry runs
     * initCrypto at most once. A null data argument, as used for writes, selects the default
     * algorithm with no custom data.
     */
    private void initCrypto( EncryptionData data ) {
        try {
            algorithm = Crypto.create( password, salt, data );
            // Reading decides the mode from the header itself: a plain file gives isEncrypted
            // false and its bytes pass through unchanged.
            encrypted = data != null && data.isEncrypted();
        } catch( GeneralSecurityException ex ) {
            ErrorCode.throwAny( ex );
            return;
        } finally {
            this.password = null;
            this.salt = null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#getPath()
     */
    @Override
    public String getPath() {
        return wrapped.getPath();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#resolve(java.lang.String)
     */
    @Override
    public PersistenceEntry resolve( String subpath ) throws NullPointerException, IllegalArgumentException {
        return wrapped.resolve( subpath );
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#getParent()
     */
    @Override
    public PersistenceEntry getParent() {
        return wrapped.getParent();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#exists()
     */
    @Override
    public boolean exists() {
        return wrapped.exists();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#getChildren()
     */
    @Override
    public List<PersistenceEntry> getChildren() {
        return wrapped.getChildren();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#getString()
     */
    @Override
    public String getString() {
        // Decodes through getBytes, so encrypted content is decrypted before being turned into
        // UTF-8 text.
        byte[] bytes = getBytes();
        return bytes != null ? new String( bytes, StandardCharsets.UTF_8 ) : null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#setString(java.lang.String)
     */
    @Override
    public void setString( String value ) throws NullPointerException {
        // Routes through setBytes and getOutputStream, so text is always stored encrypted.
        setBytes( value.getBytes( StandardCharsets.UTF_8 ) );
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#getBytes()
     */
    @Override
    public byte[] getBytes() {
        byte[] bytes = wrapped.getBytes();
        if( bytes == null ) {
            return null;
        }
        // Only the first call parses the header; later calls rely on the encrypted flag set back
        // then.
        if( password != null ) {
            // try to detect encryption from original value
            EncryptionData encryptionData = null;
            try (InputStream in = new ByteArrayInputStream( bytes );) {
                encryptionData = EncryptionData.get( in );
            } catch( IOException ex ) {
                // That should not happen with a byte array
                ErrorCode.throwAny( ex );
            } finally {
                // Runs in finally so the password is cleared even when header parsing fails.
                initCrypto( encryptionData );
            }
        }

        if( !encrypted ) {
            return bytes;
        }
        // The header length comes from the algorithm's own encryption data, which matches the
        // parsed header on the first read.
        int headerSize = algorithm.getEncryptionData().getHeaderSize();
        try {
            // Strips the header and decrypts the rest as one block starting at stream position 0.
            // For example, with a 30-byte header and 1030 stored bytes, bytes 30 to 1029 are
            // handed to decryptBlock.
            return algorithm.decryptBlock( 0, Arrays.copyOfRange( bytes, headerSize, bytes.length ), true );
        } catch( GeneralSecurityException ex ) {
            LogManager.getConfigLogger().error( ex );
            return null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#getRandomAccessRead()
     */
    @Override
    public RandomAccessRead getRandomAccessRead() {
        RandomAccessRead wrappedRA = wrapped.getRandomAccessRead();
        if( wrappedRA == null ) {
            return null;
        }
        if( password != null ) {
            // try to detect encryption from original value
            EncryptionData encryptionData = null;
            // resetOnClose makes closing this stream seek the source back to 0 instead of closing
            // it, so wrappedRA stays usable after header detection.
            try (InputStream in = new RandomAccessReadInputStream( wrappedRA, true );) {
                encryptionData = EncryptionData.get( in );
            } catch( IOException ex ) {
                try {
                    // The source is closed here because it will not be returned to the caller.
                    wrappedRA.close();
                } catch( IOException ex1 ) {
                    // ignore if the close fails
                }
                throw ErrorCode.throwAny( ex );
            }
            initCrypto( encryptionData );
            try {
                // Rewinds again, because a successful header parse does not reset, and
                // pass-through readers expect to start at byte 0.
                wrappedRA.seek( 0 );
            } catch( IOException ex ) {
                // try to continue, the content will be decrypted with wrong options
            }
        }

        if( !encrypted ) {
            return wrappedRA;
        }

        // The offset wrapper hides the header, so the decryptor sees position 0 as the first
        // encrypted byte.
        return algorithm.getDecryptRA( new OffsetRandomAccessRead( wrappedRA, algorithm.getEncryptionData().getHeaderSize() ) );
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#setBytes(byte[])
     */
    @Override
    public void setBytes( byte[] value ) throws NullPointerException {
        if( value == null ) {
            throw new NullPointerException();
        }

        try (OutputStream out = getOutputStream();) {
            out.write( value );
        } catch( IOException ex ) {
            ErrorCode.throwAny( ex );
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#getInputStream()
     */
    @Override
    public InputStream getInputStream() {
        InputStream wrappedIn = wrapped.getInputStream();
        if( wrappedIn == null ) {
            return null;
        }
        // After a successful header parse the stream already sits past the header. On later calls
        // no parse happens, so the header has to be skipped by hand.
        boolean skipHeader = true;
        if( password != null ) {
            // try to detect encryption from original value
            EncryptionData encryptionData = null;
            try {
                // EncryptionData.get uses mark and reset to rewind when no header is found, so a
                // stream without mark support is buffered first.
                if( !wrappedIn.markSupported() ) {
                    wrappedIn = new BufferedInputStream( wrappedIn );
                }
                encryptionData = EncryptionData.get( wrappedIn );
                skipHeader = false;
            } catch( IOException ex ) {
                ErrorCode.throwAny( ex );
            } finally {
                initCrypto( encryptionData );
            }
        }

        if( !encrypted ) {
            return wrappedIn;
        }

        try {
            if( skipHeader ) {
                int headerSize = algorithm.getEncryptionData().getHeaderSize();
                long streamSkipSize = wrappedIn.skip( headerSize );
                // A short skip means the stream ended inside the header. For example, a 30-byte
                // header with only 20 bytes stored makes skip return 20 and raises this error.
                if( streamSkipSize < headerSize ) {
                    throw new IOException( "Decryption error: Cannot skip header data" );
                }
            }
        } catch( IOException ex ) {
            ErrorCode.throwAny( ex );
        }

        // The returned stream decrypts lazily as the caller reads.
        return algorithm.getDecryptingStream( wrappedIn );
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#setInputStream(java.io.InputStream)
     */
    @Override
    public void setInputStream( InputStream value ) throws NullPointerException {
        // Copies through the encrypting stream; closing it with try-with-resources finishes the
        // encrypted output.
        try (OutputStream out = getOutputStream();) {
            IOFunctions.copyData( value, out );
        } catch( IOException ex ) {
            ErrorCode.throwAny( ex );
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#getOutputStream()
     */
    @Override
    public OutputStream getOutputStream() {
        try {
            // The first write creates the algorithm with default settings. Any later write resets
            // it so each file starts fresh encryption state.
            if( password != null ) {
                initCrypto( null );
            } else {
                algorithm.reset();
            }
            encrypted = true;
            OutputStream out = wrapped.getOutputStream();
            // The header must go out unencrypted, before the stream is wrapped, because readers
            // parse it from the raw bytes.
            out.write( algorithm.getEncryptionData().getFileHeader() );
            return algorithm.getEncryptingStream( out );
        } catch( Exception ex ) {
            ErrorCode.throwAny( ex );
            return null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#size()
     */
    @Override
    public long size() {
        if( wrapped.exists() && encrypted ) {
            EncryptionData encryptionData = algorithm.getEncryptionData();
            // Reports the plaintext-side size by removing the header. For example, 1030 stored
            // bytes with a 30-byte header gives 1000. A missing entry or a plain one returns the
            // wrapped size unchanged.
            return wrapped.size() - ( encryptionData.isEncrypted() ? encryptionData.getHeaderSize() : 0 );
        } else {
            return wrapped.size();
        }
    }

    @Override
    public void deleteTree() {
        wrapped.deleteTree();
    }

    @Override
    public void deleteValue() {
        wrapped.deleteValue();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#lastModified()
     */
    @Override
    public long lastModified() {
        return wrapped.lastModified();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.persistence.PersistenceEntry#moveTo(java.lang.String)
     */
    @Override
    public void moveTo( String pathTarget ) throws IllegalStateException, IllegalArgumentException {
        wrapped.moveTo( pathTarget );
    }

    /**
     * Wraps a {@link RandomAccessRead} and hides the first bytes up to the given offset
     */
    private static class OffsetRandomAccessRead extends RandomAccessRead {

        private RandomAccessRead source;

        /**
         * Number of leading source bytes to hide, normally the encryption header size.
         */
        private long             offset;

        /**
         * @param source the length is the source length minus the offset.
         * @param offset number of leading bytes of the source to hide
         */
        public OffsetRandomAccessRead( RandomAccessRead source, long offset ) {
            this.source = source;
            this.offset = offset;
            try {
                // Positions the source right after the hidden bytes so the first read returns the
                // first byte past them.
                source.seek( offset );
            } catch( IOException ex ) {
                ErrorCode.throwAny( ex );
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.persistence.RandomAccessRead#close()
         */
        @Override
        public void close() throws IOException {
            source.close();
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.persistence.RandomAccessRead#length()
         */
        @Override
        public long length() throws IOException {
            return source.length() - offset;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.persistence.RandomAccessRead#read(byte[], int, int)
         */
        @Override
        public int read( byte[] b, int off, int len ) throws IOException {
            // Reads pass through unchanged, because the source position already includes the
            // offset from the constructor or from seek.
            return source.read( b, off, len );
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.persistence.RandomAccessRead#read()
         */
        @Override
        public int read() throws IOException {
            return source.read();
        }

        /*
         * (non-Javadoc)
         *
         * @see com.inet.persistence.RandomAccessRead#seek(long)
         */
        @Override
        public void seek( long position ) throws IOException {
            // A negative position is rejected, since it would land inside the hidden header.
            if( position < 0 ) {
                throw new IOException( "Negative seek offset" );
            }
            // Maps the visible position to the source position. With an offset of 30, seek(10)
            // moves the source to 40.
            source.seek( offset + position );
        }
    }

}
