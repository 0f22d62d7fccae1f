/*
 * Validates key store settings, loads the key store once and caches the loaded instance under
 * those settings. getInstance checks and defaults the arguments, then looks up the six-value list
 * from hashKey. On a miss it decrypts the passwords, builds an instance and runs loadKeyStore,
 * which creates the signature processor from the private key. Instances are cached only after
 * loading succeeds, so a failing configuration is retried on every call. getSignatureProcessor
 * then binds the processor to a digest for each request.
 */
package com.inet.report.certificate;

import com.inet.annotations.PublicApi;
import com.inet.lib.util.Encryption;
import com.inet.report.BaseUtils;
import com.inet.report.SignatureCredentials;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the key store settings and the signature processor that is used for signing PDF files.
 *
 */
@PublicApi
public class CertificateInfo {

    private String keyStoreType;

    private String keyStorePath;

    /**
     * Holds the decrypted password, since getInstance decrypts before constructing.
     */
    private String keyStorePassword;

    private String keyAlias;

    private String keyPassword;

    private String digestAlgorithmName;

    /**
     * Set only by loadKeyStore when the key length is non-zero; while null, getSignatureProcessor
     * throws and getCertificate returns null.
     */
    private SignatureCertificate processor;

    /**
     * Shared cache of instances, keyed by all settings including the passwords.
     */
    private static HashMap<List<String>, CertificateInfo> instances = new HashMap<List<String>, CertificateInfo>();

    private CertificateInfo( String keyStoreType, String keyStorePath, String keyStorePassword, String keyAlias, String keyPassword, String digestAlgorithmName ) {
        this.keyStoreType = keyStoreType;
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
        this.keyAlias = keyAlias;
        this.keyPassword = keyPassword;
        this.digestAlgorithmName = digestAlgorithmName;
    }

    /**
     * Requires type, path and keystore password. A missing key password falls back to the keystore
     * password, and a missing digest becomes SHA256.
     */
    public static synchronized CertificateInfo getInstance( String keyStoreType, String keyStorePath, String keyStorePassword, String keyAlias, String keyPassword, String digestAlgorithmName )
                    throws IllegalArgumentException {
        // The checks run in order and only the first missing value is reported; a missing key
        // password is not an error and takes the keystore password instead.
        String error = null;
        if( keyStoreType == null || keyStoreType.length() == 0 ) {
            error = "keystore type is not defined"; //$NON-NLS-1$
        } else if( keyStorePath == null || keyStorePath.length() == 0 ) {
            error = "keystore file is not defined"; //$NON-NLS-1$
        } else if( keyStorePassword == null || keyStorePassword.length() == 0 ) {
            error = "keystore password is not defined"; //$NON-NLS-1$
        } else if( keyPassword == null || keyPassword.length() == 0 ) {
            keyPassword = keyStorePassword;
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "key password is not defined: keystore password will be used" ); //$NON-NLS-1$
            }
        }
        if( error != null ) {
            throw new IllegalArgumentException( "sign pdf failed: " + error ); //$NON-NLS-1$
        }
        // Defaulting before hashKey lets a missing digest and an explicit SHA256 share one cache
        // entry.
        if( digestAlgorithmName == null || digestAlgorithmName.length() == 0 ) {
            digestAlgorithmName = "SHA256"; //$NON-NLS-1$
        }
        // Built from the still-encrypted passwords, so a cache hit needs no decryption.
        List<String> key = hashKey( keyStoreType, keyStorePath, keyStorePassword, keyAlias, keyPassword, digestAlgorithmName );
        CertificateInfo result = instances.get( key );
        if( result == null ) {
            List<String> key2 = null;
            if( keyPassword == null || keyPassword.length() == 0 ) {
                keyPassword = keyStorePassword;
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "key password is not defined: keystore password will be used" ); //$NON-NLS-1$
                }
                key2 = hashKey( keyStoreType, keyStorePath, keyStorePassword, keyAlias, keyPassword, digestAlgorithmName );
            }
            try {
                // If the key password decrypts to an empty string, the decrypted keystore password
                // is used for the key as well.
                keyStorePassword = Encryption.decrypt( keyStorePassword );
                keyPassword = Encryption.decrypt( keyPassword );
                if( keyPassword.length() == 0 ) {
                    keyPassword = keyStorePassword;
                }
                result = new CertificateInfo( keyStoreType, keyStorePath, keyStorePassword, keyAlias, keyPassword, digestAlgorithmName );
                // Loading runs before the put, so a failure leaves the cache unchanged; any
                // Throwable from decrypting or loading becomes an IllegalArgumentException with
                // the cause attached.
                result.loadKeyStore();
                instances.put( key, result );
                if( key2 != null ) {
                    instances.put( key2, result );
                }
            } catch( Throwable t ) {
                error = t.getMessage();
                throw new IllegalArgumentException( "sign pdf failed: " + error, t );
            }
        }
        return result;
    }

    private void loadKeyStore() {
        KeyStore keyStore = null;
        try {
            // An unknown type fails here with its own message before the file is opened.
            keyStore = KeyStore.getInstance( this.keyStoreType );
        } catch( KeyStoreException ex ) {
            throw new RuntimeException( "invalid or unknown type of keyStore: " + this.keyStoreType, ex ); //$NON-NLS-1$
        }
        try {
            char[] charPassword = this.keyStorePassword.toCharArray();
            try( FileInputStream fis = new FileInputStream( this.keyStorePath ) ) {
                keyStore.load( fis, charPassword );
            }
            // A key store without any alias is rejected even though it loaded.
            if( !keyStore.aliases().hasMoreElements() ) {
                throw new RuntimeException( "Key store has no entries" );
            }
        } catch( RuntimeException e2 ) {
            throw e2;
        } catch( FileNotFoundException ex ) {
            throw new RuntimeException( "file " + this.keyStorePath + " not found", ex ); //$NON-NLS-1$ //$NON-NLS-2$
        } catch( Exception ex ) {
            throw new RuntimeException( "key store loading from  " + this.keyStorePath + " failed:" + ex.getMessage(), ex ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        SignatureCredentials cr = BaseUtils.getSignatureCredentials( keyStore, this.keyStorePassword, this.keyAlias, this.keyPassword, this.keyStorePath, this.keyStoreType, false );
        PrivateKey key = cr.getPrivateKey();
        try {
            String keyAlgorithm = key.getAlgorithm();
            // Bit length of the RSA modulus or of the DSA prime p, so a 2048-bit RSA modulus gives
            // 2048.
            int keyLength = 0;
            if( "RSA".equals( keyAlgorithm ) ) { //$NON-NLS-1$
                keyLength = ( (RSAKey)key ).getModulus().bitLength();
            } else if( "DSA".equals( keyAlgorithm ) ) { //$NON-NLS-1$
                keyLength = ( (DSAKey)key ).getParams().getP().bitLength();
            } else {
                // Caught by the surrounding handler, so the caller sees it wrapped with the key
                // size message.
                throw new RuntimeException( "Signature encryption with " + keyAlgorithm + " is not supported" ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // A zero length leaves processor null, and later signing requests then fail with
            // IllegalStateException.
            if( keyLength != 0 ) {
                this.processor = new SignatureCertificate( keyLength, key, cr.getCertificate(), cr.getCertificateChain() );
            } else {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "key string is empty: no signature will be  set" ); //$NON-NLS-1$
                }
            }
        } catch( Throwable t ) {
            throw new RuntimeException( "Key size can not be determned: " + t.getMessage(), t ); //$NON-NLS-1$
        }
    }

    /**
     * Type, path and keystore password must not be null. Alias, key password and digest may be
     * null.
     */
    private static List<String> hashKey( String keyStoreType, String keyStorePath, String keyStorePassword, String keyAlias, String keyPassword, String digestAlgorithmName ) {
        if( keyStoreType == null ) {
            throw new IllegalArgumentException( "keyStoreType is null" );
        }
        if( keyStorePath == null ) {
            throw new IllegalArgumentException( "keyStorePath is null" );
        }
        if( keyStorePassword == null ) {
            throw new IllegalArgumentException( "keyStorePassword is null" );
        }

        // The list's equals and hashCode compare the six values in order, so equal settings from
        // separate calls reach the same map entry.
        return Arrays.asList( digestAlgorithmName, keyAlias, keyPassword, keyStorePassword, keyStorePath, keyStoreType );
    }

    /**
     * Get the signature processor.
     * 
     * @param digestAlgorithmName
     *            null or one of MD2, MD5, ...
     * @return the signature certificate.
     */
    public SignatureCertificate getSignatureProcessor( String digestAlgorithmName ) {
        if( this.processor == null ) {
            throw new IllegalStateException( "processor is not initialized" );
        }
        // A null argument falls back to the digest chosen in getInstance, which is SHA256 unless
        // one was configured.
        if( digestAlgorithmName == null ) {
            digestAlgorithmName = this.digestAlgorithmName;
        }
        // withDigest returns a new instance with its own initialized Signature on each call, or
        // null when the digest name is not one of the supported ones.
        return this.processor.withDigest( digestAlgorithmName );
    }

    public Certificate getCertificate() {
        // Returns null rather than throwing when no processor was created.
        if( this.processor != null ) {
            return this.processor.getCertificate();
        }
        return null;
    }

} // CertificateInfo
