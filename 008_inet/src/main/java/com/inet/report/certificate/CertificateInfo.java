package com.inet.report.certificate;

import com.inet.report.BaseUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Class for access certificate object.
 */
public class CertificateInfo
{

    private String                   keyStoreType;

    private String                   keyStorePath;

    private String                   keyStorePassword;

    private String                   keyName;

    private String                   keyPassword;

    private String                   digestName;

    private SignatureProcessor       signatureProcessor;

    private static HashMap           instanceCache = new HashMap( );

    /**
     * Instances come only from getInstance, which validates and caches them.
     */
    private CertificateInfo( String keyStoreType, String keyStorePath, String keyStorePassword, String keyName, String keyPassword, String digestName )
    {
        this.keyStoreType = keyStoreType;
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
        this.keyName = keyName;
        this.keyPassword = keyPassword;
        this.digestName = digestName;
    }

    /**
     * Returns certificate instance by format id, path to key store file,
     * key-store password, name of key in the key storage and key password.
     * 
     * @param keyStoreType the format id that will be passed to KeyStore.getInstance.
     * @param keyStorePath path to key store file.
     * @param keyStorePassword key-store password (also used as key password
     *            if no key password is given).
     * @param keyName name of the key in key store. If name is <code>null</code>,
     *            then the first alias in the key store will be used.
     * @param keyPassword password for the key.
     * @param digestName name or message digest algorithm.
     *            Allowed values are: "MD2", "MD5", "SHA1", "SHA256", "SHA384", "SHA512"
     * @return the certificate info
     * @throws IllegalArgumentException if a parameter is missing or the key store can not be loaded
     */
    public static synchronized CertificateInfo getInstance( String keyStoreType, String keyStorePath, String keyStorePassword, String keyName, String keyPassword, String digestName )
                    throws IllegalArgumentException
    {
        String error = null;
        // Only the first missing required parameter is reported.
        if( keyStoreType == null || keyStoreType.length( ) == 0 )
        {
            error = "keystore type is not defined";
        }
        else if( keyStorePath == null || keyStorePath.length( ) == 0 )
        {
            error = "keystore file is not defined";
        }
        else if( keyStorePassword == null || keyStorePassword.length( ) == 0 )
        {
            error = "keystore password is not defined";
        }
        else
        {
            // An empty key password falls back to the keystore password before the cache key is
            // computed.
            if( keyPassword == null || keyPassword.length( ) == 0 )
            {
                keyPassword = keyStorePassword;
                if( BaseUtils.isDebug( ) )
                {
                    BaseUtils.debug( "key password is not defined: keystore password will be used" );
                }
            }
        }
        if( error != null )
        {
            throw new IllegalArgumentException( "sign pdf failed: " + error );
        }
        // No digest name means "SHA256".
        if( digestName == null || digestName.length( ) == 0 )
        {
            digestName = "SHA256";
        }
        // The cache key holds all parameters, so only equal parameter sets share one entry.
        List<String> key = computeCacheKey( keyStoreType, keyStorePath, keyStorePassword, keyName, keyPassword, digestName );
        CertificateInfo certificate = (CertificateInfo)instanceCache.get( key );
        if( certificate == null )
        {
            List<String> aliasKey = null;
            // By this point the key password was already replaced above, so this branch does not
            // run and aliasKey stays null.
            if( keyPassword == null || keyPassword.length( ) == 0 )
            {
                keyPassword = keyStorePassword;
                if( BaseUtils.isDebug( ) )
                {
                    BaseUtils.debug( "key password is not defined: keystore password will be used" );
                }
                aliasKey = computeCacheKey( keyStoreType, keyStorePath, keyStorePassword, keyName, keyPassword, digestName );
            }
            try
            {
                // Passwords are decoded only after the cache key is built, so the key is based on
                // the encoded form.
                keyStorePassword = BaseUtils.decodePassword( keyStorePassword );
                keyPassword = BaseUtils.decodePassword( keyPassword );
                certificate = new CertificateInfo( keyStoreType, keyStorePath, keyStorePassword, keyName, keyPassword, digestName );
                // A failing load throws, so nothing is put into the cache and the next call
                // retries.
                certificate.load( );
                instanceCache.put( key, certificate );
                if( aliasKey != null )
                {
                    instanceCache.put( aliasKey, certificate );
                }
            }
            catch( Throwable t )
            {
                // Any failure, including from load, becomes an IllegalArgumentException carrying
                // only the message.
                throw new IllegalArgumentException( "sign pdf failed: " + t.getMessage( ) );
            }
        }
        return certificate;
    }

    /**
     * Load data from existing key-store file.
     */
    private void load( )
    {
        char[] passwordChars = keyStorePassword.toCharArray( );
        KeyStore keystore = null;
        String error = null;
        try
        {
            keystore = KeyStore.getInstance( keyStoreType );
        }
        catch( KeyStoreException e )
        {
            error = "invalid or unknown type of keyStore: " + keyStoreType + ": " + e.getMessage( );
        }
        if( keystore != null )
        {
            try
            {
                // The input stream is not closed here.
                keystore.load( new FileInputStream( keyStorePath ), passwordChars );
            }
            catch( FileNotFoundException fnf )
            {
                error = "file " + keyStorePath + " not found";
            }
            catch( IOException ioe )
            {
                error = ioe.getMessage( );
            }
            catch( NoSuchAlgorithmException nsae )
            {
                error = nsae.getMessage( );
            }
            catch( CertificateException ce )
            {
                error = ce.getMessage( );
            }
        }
        // Reached with a null keystore only when error is set, so the keystore is non-null inside.
        if( error == null )
        {
            try
            {
                if( keyName == null || keyName.length( ) == 0 )
                {
                    // Without a key name the first alias is used; an empty keystore throws
                    // NoSuchElementException, which getInstance wraps.
                    keyName = (String)keystore.aliases( ).nextElement( );
                }
                char[] password = this.keyPassword.toCharArray( );
                PrivateKey key = null;
                key = (PrivateKey)keystore.getKey( keyName, password );
                Certificate[] chain = keystore.getCertificateChain( keyName );
                Certificate certificate = keystore.getCertificate( keyName );
                String sigAlgorithm = key.getAlgorithm( );
                int keySize = -1;
                // Only RSA keys are accepted; the key size is the modulus bit length, e.g. 2048
                // for a 2048-bit key.
                if( "RSA".equals( sigAlgorithm ) )
                {
                    RSAKey rsa = (RSAKey)key;
                    keySize = rsa.getModulus( ).bitLength( );
                    signatureProcessor = new SignatureProcessor( keySize, key, certificate, chain );
                }
                else
                {
                    error = "signature encryption " + sigAlgorithm + " is not supported";
                }
            }
            catch( KeyStoreException kse )
            {
                error = "cannot access keys: " + kse.getMessage( );
            }
            catch( UnrecoverableKeyException uke )
            {
                error = "cannot get key: " + uke.getMessage( );
            }
            catch( NoSuchAlgorithmException nsae )
            {
                error = "the algorithm for this key is not available: " + nsae.getMessage( );
            }
        }
        if( error != null )
        {
            throw new RuntimeException( "sign pdf error: " + error );
        }
    }

    /**
     * Return key for a parameters set.
     * 
     * @param keyStoreType the format id that will be passed to KeyStore.getInstance.
     * @param keyStorePath path to key store file.
     * @param keyStorePassword key-store password.
     * @param keyName name of the key in key store.
     * @param keyPassword password for the key.
     * @param digestName name or message digest algorithm.
     * @return key for a parameters set
     */
    private static List<String> computeCacheKey( String keyStoreType, String keyStorePath, String keyStorePassword, String keyName, String keyPassword, String digestName )
    {
        if( keyStoreType == null )
        {
            throw new IllegalArgumentException( "keyStoreType is null" );
        }
        if( keyStorePath == null )
        {
            throw new IllegalArgumentException( "keyStorePath is null" );
        }
        if( keyStorePassword == null )
        {
            throw new IllegalArgumentException( "keyStorePassword is null" );
        }
        // The key holds the values themselves, so different parameter sets never share an instance.
        return Arrays.asList( digestName, keyName, keyPassword, keyStorePassword, keyStorePath, keyStoreType );
    }

    /**
     * Get processor of the signature. For each call a new signature processor is created
     * with a new instance of {@link java.security.Signature}.
     * 
     * @param name name or message digest algorithm.
     * @return signature processor for given digest type.
     */
    public SignatureProcessor getSignatureProcessor( String name )
    {
        SignatureProcessor result = null;
        // Set only by a successful load, so a cached instance always has it.
        if( signatureProcessor == null )
        {
            throw new IllegalStateException( "processor is not initialized" );
        }
        // Null selects the digest from construction; the result is null if the digest is unknown
        // or the algorithm unavailable.
        if( name == null )
        {
            name = digestName;
        }
        result = signatureProcessor.forDigest( name );
        return result;
    }

    /**
     * @return the signing certificate.
     */
    public Certificate getCertificate( )
    {
        Certificate certificate = null;
        if( signatureProcessor != null )
        {
            certificate = signatureProcessor.getCertificate( );
        }
        return certificate;
    }

}
