package com.inet.persistence.crypto.aes;

import com.inet.annotations.InternalApi;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.crypto.CryptoAlgorithm;
import com.inet.persistence.crypto.CryptoAlgorithmFactory;
import com.inet.persistence.crypto.EncryptionData;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The default encryption of the persistence: AES with 256 bit keys in counter mode. Counter mode encrypts each byte
 * independently of its neighbours, so the encrypted data has the size of the plain data and every position can be
 * decrypted without reading the data before it.
 * <p>
 * The key is derived with PBKDF2 from the password and from the salt of the caller together with a random salt of the
 * file. The file salt and the initial counter are stored as the custom data of the {@link EncryptionData}.
 */
@InternalApi
public class AESAlgorithmFactory implements CryptoAlgorithmFactory {

    /** The name of the algorithm, as stored in the header of encrypted files. */
    private static final String NAME           = "AES";

    private static final String TRANSFORMATION = "AES/CTR/NoPadding";

    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";

    private static final int    ITERATIONS     = 10_000;

    private static final int    KEY_BITS       = 256;

    /** Size of the file salt and of the initial counter, one AES block each. */
    private static final int    BLOCK_SIZE     = 16;

    private static final SecureRandom RANDOM   = new SecureRandom();

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supports( String algorithm ) {
        return NAME.equalsIgnoreCase( algorithm ) || TRANSFORMATION.equalsIgnoreCase( algorithm );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supports( EncryptionData data ) {
        return data != null && supports( data.getAlgorithm() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CryptoAlgorithm create( char[] password, byte[] salt, byte[] customData ) throws GeneralSecurityException {
        byte[] fileSalt;
        byte[] iv;
        if( customData == null || customData.length == 0 ) {
            // new content: random file salt and initial counter
            fileSalt = randomBlock();
            iv = randomBlock();
        } else {
            if( customData.length != 2 * BLOCK_SIZE ) {
                throw new GeneralSecurityException( "Invalid AES encryption data with " + customData.length + " bytes" );
            }
            fileSalt = Arrays.copyOfRange( customData, 0, BLOCK_SIZE );
            iv = Arrays.copyOfRange( customData, BLOCK_SIZE, 2 * BLOCK_SIZE );
        }
        byte[] keySalt = fileSalt;
        if( salt != null && salt.length > 0 ) {
            keySalt = Arrays.copyOf( salt, salt.length + fileSalt.length );
            System.arraycopy( fileSalt, 0, keySalt, salt.length, fileSalt.length );
        }
        PBEKeySpec spec = new PBEKeySpec( password, keySalt, ITERATIONS, KEY_BITS );
        try {
            byte[] key = SecretKeyFactory.getInstance( KEY_DERIVATION ).generateSecret( spec ).getEncoded();
            return new AESAlgorithm( new SecretKeySpec( key, "AES" ), fileSalt, iv );
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * @return a new random block
     */
    private static byte[] randomBlock() {
        byte[] block = new byte[BLOCK_SIZE];
        RANDOM.nextBytes( block );
        return block;
    }

    /**
     * AES in counter mode with a fixed key and file salt.
     */
    private static class AESAlgorithm extends CryptoAlgorithm {

        private final SecretKeySpec key;

        private final byte[]        fileSalt;

        private byte[]              iv;

        private EncryptionData      encryptionData;

        AESAlgorithm( SecretKeySpec key, byte[] fileSalt, byte[] iv ) {
            this.key = key;
            this.fileSalt = fileSalt;
            setIV( iv );
        }

        private void setIV( byte[] iv ) {
            this.iv = iv;
            byte[] customData = Arrays.copyOf( fileSalt, 2 * BLOCK_SIZE );
            System.arraycopy( iv, 0, customData, BLOCK_SIZE, BLOCK_SIZE );
            encryptionData = EncryptionData.create( NAME, customData );
        }

        /**
         * Create a cipher whose next byte is the byte at the given position of the data.
         *
         * @param mode encrypt or decrypt mode
         * @param position position in the data
         * @return the cipher
         * @throws GeneralSecurityException if AES is not available
         */
        private Cipher createCipher( int mode, long position ) throws GeneralSecurityException {
            // the counter of the block is the initial counter plus the block number, modulo 2^128
            BigInteger counter = new BigInteger( 1, iv ).add( BigInteger.valueOf( position / BLOCK_SIZE ) );
            byte[] counterBytes = counter.toByteArray();
            byte[] block = new byte[BLOCK_SIZE];
            int length = Math.min( counterBytes.length, BLOCK_SIZE );
            System.arraycopy( counterBytes, counterBytes.length - length, block, BLOCK_SIZE - length, length );
            Cipher cipher = Cipher.getInstance( TRANSFORMATION );
            cipher.init( mode, key, new IvParameterSpec( block ) );
            int skip = (int)(position % BLOCK_SIZE);
            if( skip > 0 ) {
                cipher.update( new byte[skip] );
            }
            return cipher;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void reset() throws GeneralSecurityException {
            // a counter must never be used twice with the same key, so each file gets a new one
            setIV( randomBlock() );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public OutputStream getEncryptingStream( OutputStream source ) {
            try {
                return new CipherOutputStream( source, createCipher( Cipher.ENCRYPT_MODE, 0 ) );
            } catch( GeneralSecurityException ex ) {
                throw new IllegalStateException( ex );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public RandomAccessRead getDecryptRA( RandomAccessRead source ) {
            return new DecryptingRandomAccessRead( source );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public EncryptionData getEncryptionData() {
            return encryptionData;
        }

        /**
         * Decrypts the bytes of the source at the positions where they are read.
         */
        private class DecryptingRandomAccessRead extends RandomAccessRead {

            private final RandomAccessRead source;

            private long                   position;

            private Cipher                 cipher;

            DecryptingRandomAccessRead( RandomAccessRead source ) {
                this.source = source;
            }

            private Cipher getCipher() throws IOException {
                if( cipher == null ) {
                    try {
                        cipher = createCipher( Cipher.DECRYPT_MODE, position );
                    } catch( GeneralSecurityException ex ) {
                        throw new IOException( ex );
                    }
                }
                return cipher;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void close() throws IOException {
                source.close();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public long length() throws IOException {
                return source.length();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int read( byte[] b, int off, int len ) throws IOException {
                int count = source.read( b, off, len );
                if( count > 0 ) {
                    byte[] plain = getCipher().update( b, off, count );
                    System.arraycopy( plain, 0, b, off, count );
                    position += count;
                }
                return count;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int read() throws IOException {
                int value = source.read();
                if( value < 0 ) {
                    return value;
                }
                byte[] plain = getCipher().update( new byte[] { (byte)value } );
                position++;
                return plain[0] & 0xFF;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void seek( long offset ) throws IOException {
                source.seek( offset );
                position = offset;
                cipher = null;
            }
        }
    }
}
