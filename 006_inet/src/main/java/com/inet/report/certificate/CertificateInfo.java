package com.inet.report.certificate;

import com.inet.annotations.PublicApi;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.SigningCredentials;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Handling of certificate information for signing.
 */
@PublicApi
public class CertificateInfo
{

    /**
     * Passed unchanged to KeyStore.getInstance, so it must be a type name the installed security
     * providers know, for example JKS or PKCS12.
     */
    private String keyStoreType;

    @Nonnull
    private String keyStorePath;

    private String keyStorePassword;

    private String keyAlias;

    private String keyPassword;

    private String digestAlgorithmName;

    private CertificateSigner signer;

    /**
     * Shared cache of initialized instances, keyed by computeCacheKey over the parameters as
     * given, with passwords not yet decrypted. One instance can be stored under two keys.
     */
    private static HashMap<List<String>, CertificateInfo> instances = new HashMap<>();

    private CertificateInfo( String keyStoreType, @Nonnull String keyStorePathOrUrl, String keyStorePassword, String keyAlias,
                             String keyPassword, String digestAlgorithmName )
    {
        this.keyStoreType = keyStoreType;
        this.keyStorePath = keyStorePathOrUrl;
        this.keyStorePassword = keyStorePassword;
        this.keyAlias = keyAlias;
        this.keyPassword = keyPassword;
        this.digestAlgorithmName = digestAlgorithmName;
    }

    /**
     * Returns a certificate info object for the given keystore parameters. If the keyPassword is not provided then the
     * keystorePassword will be used for key password. If {@code digestAlgorithmName} is {@code null} then SHA256 will be
     * used as default.
     *
     * @param keyStoreType       the type of the keystore file, for example JKS (Java Key Store) or PKCS12
     * @param keyStorePathOrUrl  the path of the keystore file or an url to a keystore file
     * @param keyStorePassword   the password for the keystore file
     * @param keyAlias           the alias for the private key
     * @param keyPassword        the password of private key that should be used. If the password is {@code null} or
     *                           empty then the {@code keyStorePassword} is used.
     * @param digestAlgorithmName the name of the digest algorithm of the signature, this may be MD2, MD5, SHA1, SHA256,
     *                           SHA384 or SHA512. If null the default is (SHA256)
     * @return a certificate info object
     * @throws IllegalArgumentException if a parameter is not valid
     */
    public static synchronized CertificateInfo getInstance( @Nonnull String keyStoreType, @Nonnull String keyStorePathOrUrl, @Nonnull String keyStorePassword,
                                               String keyAlias, String keyPassword, String digestAlgorithmName ) throws IllegalArgumentException
    {
        String error = null;
        // Only the first missing item of type, path and store password is reported. The checks run
        // in that order.
        if( keyStoreType == null || keyStoreType.length() == 0 )
        {
            // the key store type must be provided
            error = "keystore type is not defined";
        }
        else if( keyStorePathOrUrl == null || keyStorePathOrUrl.length() == 0 )
        {
            // the key store path must be provided
            error = "keystore file is not defined";
        }
        else if( keyStorePassword == null || keyStorePassword.length() == 0 )
        {
            // the key store password must be provided
            error = "keystore password is not defined";
        }
        else if( keyPassword == null || keyPassword.length() == 0 )
        {
            // the key password falls back to the key store password
            keyPassword = keyStorePassword;
            // This fallback runs before the cache key is computed. A null or empty key password
            // therefore gets the same key as one equal to the store password.
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "key password is not defined: keystore password will be used" );
        }

        if( error != null )
        {
            // the information is not sufficient
            throw new IllegalArgumentException( "sign pdf failed: " + error );
        }

        // Defaulting before the cache key is computed makes null, empty and "SHA256" share one
        // cached instance.
        if( digestAlgorithmName == null || digestAlgorithmName.length() == 0 )
        {
            // use SHA256 as default hash algorithm
            digestAlgorithmName = "SHA256";
        }

        /*
         * key for the instance cache
         */
        List<String> key = computeCacheKey( keyStoreType, keyStorePathOrUrl, keyStorePassword, keyAlias, keyPassword, digestAlgorithmName );

        /*
         * if there is an instance with these values already then return it back
         */
        CertificateInfo result = instances.get( key );
        // A cache miss creates and initializes a new instance. A hit returns the shared one
        // without touching the keystore again.
        if( result == null )
        {
            List<String> key2 = null;
            if( keyPassword == null || keyPassword.length() == 0 )
            {
                /*
                 * key was not defined so keystore password must be used: so there is an alternate key that must be
                 * handled too
                 */
                keyPassword = keyStorePassword;
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( "key password is not defined: keystore password will be used" );

                key2 = computeCacheKey( keyStoreType, keyStorePathOrUrl, keyStorePassword, keyAlias, keyPassword, digestAlgorithmName );
            }

            try
            {
                // Both passwords may arrive encrypted. Only the decrypted values reach the
                // keystore, while the cache keys above use the values as given.
                keyStorePassword = Encryption.decrypt( keyStorePassword );
                keyPassword = Encryption.decrypt( keyPassword );

                // An empty decrypted key password falls back to the decrypted store password, not
                // the encrypted one.
                if( keyPassword.length() == 0 )
                    keyPassword = keyStorePassword;

                /*
                 * create a private key instance
                 */
                result = new CertificateInfo( keyStoreType, keyStorePathOrUrl, keyStorePassword, keyAlias, keyPassword, digestAlgorithmName );
                // Initialization happens before the instance is cached. A keystore that fails to
                // load is never cached, and the next call tries again.
                result.initialize();

                // store the instance in cache
                instances.put( key, result );
                if( key2 != null )
                    instances.put( key2, result );
            }
            catch( Throwable t )
            {
                // Every failure, including the RuntimeExceptions from initialize, reaches the
                // caller as IllegalArgumentException with the "sign pdf failed" prefix.
                throw new IllegalArgumentException( "sign pdf failed: " + t.getMessage(), t );
            }
        }
        // The returned object is shared by all callers that pass the same parameters.
        return result;
    }

    private void initialize()
    {
        KeyStore keyStore = null;
        /*
         * get the keystore
         */
        try
        {
            // An unknown keystore type raises KeyStoreException here. It is rethrown unchecked
            // with the type name.
            keyStore = KeyStore.getInstance( keyStoreType );
        }
        catch( KeyStoreException e1 )
        {
            throw new RuntimeException( "invalid or unknown type of keyStore: " + keyStoreType, e1 );
        }

        /*
         * load all certificates from the given URL
         */
        try( InputStream iStream = IOFunctions.getURLFromString( keyStorePath ).openStream() )
        {
            // A wrong store password makes load throw. That failure is reported by the generic
            // handler below with the path.
            keyStore.load( iStream, keyStorePassword.toCharArray() );

            // A keystore that loads but holds no aliases is rejected here, not later when the key
            // is looked up.
            if( !keyStore.aliases().hasMoreElements() )
            {
                throw new RuntimeException( "Key store has no entries" );
            }
        }
        catch( RuntimeException t )
        {
            // The exception is rethrown unchanged so the generic Exception handler below does not
            // wrap it a second time.
            throw t;
        }
        catch( FileNotFoundException t )
        {
            throw new RuntimeException( "file " + keyStorePath + " not found", t );
        }
        catch( Exception t )
        {
            throw new RuntimeException( "key store loading from  " + keyStorePath + " failed:" + t.getMessage(), t );
        }

        SigningCredentials signingCredentials = BaseUtils.getSignatureData( keyStore, keyStorePassword, keyAlias, keyPassword, keyStorePath,
                                                                            keyStoreType, false );

        /*
         * get the private key from the signature data
         */
        PrivateKey privateKey = signingCredentials.getPrivateKey();

        /*
         * determine the bit length of private key (RSA and DSA are supported)
         */
        int bitLength = 0;
        // Only RSA and DSA keys are accepted. The size comes from the RSA modulus or the DSA prime
        // P; a 2048-bit RSA modulus gives 2048.
        try
        {
            String algorithm = privateKey.getAlgorithm();
            if( "RSA".equals( algorithm ) )
                bitLength = ( (RSAKey)privateKey ).getModulus().bitLength();
            else if( "DSA".equals( algorithm ) )
                bitLength = ( (DSAKey)privateKey ).getParams().getP().bitLength();
            else
            {
                // This is thrown inside the try, so the handler below wraps it with the "Key size"
                // message.
                throw new RuntimeException( "Signature encryption with " + algorithm + " is not supported" );
            }

            // A zero length leaves signer null. getSignatureProcessor then throws
            // IllegalStateException, and getCertificate returns null.
            if( bitLength == 0 )
            {
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( "key string is empty: no signature will be  set" );
            }
            else
            {
                signer = new CertificateSigner( bitLength, privateKey, signingCredentials.getCertificate(),
                                                signingCredentials.getCertificateChain() );
            }
        }
        catch( Throwable t )
        {
            throw new RuntimeException( "Key size can not be determned: " + t.getMessage(), t );
        }
    }

    /**
     * Creates a key to to cache a private key instance created for the given parameters.
     *
     * @param keyStoreType       jks, pkcs12 ect
     * @param keyStorePath       an url or a local path to a keystore file
     * @param keyStorePassword   the password for keystore that the keys are located in
     * @param keyAlias           the alias for the key inside key store
     * @param keyPassword        the password that is used to protect the key
     * @param digestAlgorithmName digest algorithm of the signature
     * @return an key for the instance cache
     * @throws IllegalArgumentException if keyStorePath is {@code null} or keyStorePassword is {@code null} or
     *                                  keyStoreType is {@code null}
     */
    private static List<String> computeCacheKey( String keyStoreType, String keyStorePath, String keyStorePassword, String keyAlias,
                                                 String keyPassword, String digestAlgorithmName )
    {
        // Only these three are required. A null alias, key password or digest is kept as null.
        if( keyStoreType == null )
            throw new IllegalArgumentException( "keyStoreType is null" );
        if( keyStorePath == null )
            throw new IllegalArgumentException( "keyStorePath is null" );
        if( keyStorePassword == null )
            throw new IllegalArgumentException( "keyStorePassword is null" );

        // The key holds the values themselves, so two different parameter sets never share an
        // instance as they could share a hash.
        return Arrays.asList( digestAlgorithmName, keyAlias, keyPassword, keyStorePassword, keyStorePath, keyStoreType );
    }

    /**
     * Gets the signature processor for this certificate info with the given digest algorithm.
     *
     * @param digestAlgorithm the name of the digest algorithm of the signature, this may be MD2, MD5, SHA1, SHA256,
     *                        SHA384 or SHA512. If null the digest algorithm of this certificate info is used
     * @return a signature processor
     * @throws IllegalStateException an illegal state exception if this info has not been initialized
     */
    public CertificateSigner getSignatureProcessor( String digestAlgorithm )
    {
        // signer stays null when initialize found a key length of 0.
        if( signer == null )
            throw new IllegalStateException( "processor is not initialized" );

        // A null argument uses this info's digest, which is SHA256 unless getInstance was given
        // another.
        if( digestAlgorithm == null )
            digestAlgorithm = digestAlgorithmName;

        // Each call returns a new signer with its own Signature state. The result is null when the
        // digest/key algorithm pair is not supported.
        return signer.withDigestAlgorithm( digestAlgorithm );
    }

    public Certificate getCertificate()
    {
        // This is null when initialize created no signer.
        if( signer != null )
            return signer.getCertificate();
        else
            return null;
    }
}
