package com.inet.report.certificate;

import com.inet.report.BaseUtils;
import com.inet.report.SignatureData;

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
 * Contains information for an Certificate
 * 
 */
public class CertificateInfo
{

    /** digest name to use, if not defined otherwise*/
    final private static String DEFAULT_DIGEST_ALG_NAME = "SHA256";

    /** type of key store (like JKS or PKCS12)*/
    private String keyStoreType;
    /** path to key store*/
    private String keyStorePath;
    /** password of key store*/
    private String keyStorePassword;
    /** key name of the privat key to be used for signing*/
    private String keyAlias;
    /** password of key for signing */
    private String keyPassword;
    /** the digest name to use, if not defined otherwise*/
    private String digestAlgorithmName;
    /** the sample signatureProcessor */
    private PDFSignatureProcessor sampleProcessor;
    /** the Map with all CertificateInfos */
    private static HashMap<List<String>, CertificateInfo> sampleCertInfos = 
                                                new HashMap<List<String>, CertificateInfo>();
    
    /**
     * Creates an CertificateInfo object
     * @param keyStoreType type of key store (like JKS or PKCS12)
     * @param keyStorePath the path to key store
     * @param keyStorePassword a key store password
     * @param keyAlias the name of the key to be used for signing
     * @param keyPassword the password of the authorization key 
     * @param digestAlgorithmName the digest name to use, if not defined otherwise
     */
    private CertificateInfo(String keyStoreType, String keyStorePath, String keyStorePassword,
                    String keyAlias, String keyPassword, String digestAlgorithmName)
    {
        this.keyStoreType = keyStoreType;
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
        this.keyAlias = keyAlias;
        this.keyPassword = keyPassword;
        this.digestAlgorithmName = digestAlgorithmName;
    }
    
    /**
     * Returns an instance of CertificateInfo or throws an IllegalArgumentException 
     * if values are not valid
     * @param keyStoreType type of key store (like JKS or PKCS12)
     * @param keyStorePath the path to key store
     * @param keyStorePassword a key store password
     * @param keyAlias the name of the key to be used for signing
     * @param keyPassword the password of the key 
     * @param digestAlgorithmName digest name to use, if is not defined otherwise
     * @return CertificateInfo
     * @throws IllegalArgumentException if values are not valid
     */
    public static synchronized CertificateInfo getInstance(
                                String keyStoreType, String keyStorePath, String keyStorePassword, 
                                String keyAlias, String keyPassword, String digestAlgorithmName) 
                                                    throws IllegalArgumentException
    {
        // Checks run in order and only the first missing setting is reported. keyAlias may be
        // null.
        String en = null;
        if(keyStoreType == null || keyStoreType.length() == 0)
        {
            en = "keystore type is not defined"; 
        }
        else if( keyStorePath == null || keyStorePath.length() == 0)
        {
            en = "keystore file is not defined"; 
        }
        else if(keyStorePassword == null || keyStorePassword.length() == 0)
        {
            en = "keystore password is not defined"; 
        }
        else if(keyPassword == null || keyPassword.length() == 0)
        {
            // default: key password = keystore password
            keyPassword = keyStorePassword;
            if(BaseUtils.isDebug()) BaseUtils.debug("key password is not defined: " +
                        "keystore password will be used");
        }
        // An empty key password has already been replaced by the keystore password, so both forms
        // produce the same cache key.
        if(en != null)
        {
            throw new IllegalArgumentException("sign pdf failed: "+en); 
        }

        //check signature algorithm name for null, if null: set default DEFAULT_DIGEST_ALG_NAME
        if(digestAlgorithmName == null || digestAlgorithmName.length() == 0)
        {
            // A null or empty digest name becomes "SHA256" before hashing, so it maps to the same
            // cached instance as an explicit "SHA256".
            digestAlgorithmName = DEFAULT_DIGEST_ALG_NAME;
        }
        List<String> hashValue = getHashValue(keyStoreType, keyStorePath, 
                                         keyStorePassword,keyAlias, 
                                         keyPassword, digestAlgorithmName);
        // Instances are cached in a static map keyed by all six settings and never
        // removed; repeated calls with the same settings reuse the loaded keystore.
        CertificateInfo certInfo = sampleCertInfos.get(hashValue);
        if(certInfo == null) 
        {
            List<String> additionalKey = null;
            // default: key password = keystore password
            if(keyPassword == null || keyPassword.length() == 0)
            {
                keyPassword = keyStorePassword;
                if(BaseUtils.isDebug()) BaseUtils.debug("key password is not defined: " +
                							"keystore password will be used");
                additionalKey = getHashValue(keyStoreType, keyStorePath, 
                                             keyStorePassword,keyAlias, 
                                             keyPassword, digestAlgorithmName);
            }
            
            try
            {
                // The passwords are decrypted only here; the cache key uses the values as passed
                // in.
                String img = BaseUtils.decrypt(keyStorePassword);
                String kpassw = BaseUtils.decrypt(keyPassword);
                // An empty result for the key password falls back to the decrypted keystore
                // password.
                if(kpassw.length() == 0) //perhaps the password was not encrypted
                {
                    kpassw = img;
                }
                // create certInfo and create Signature Processor for digestAlgorithmName 
                certInfo = new CertificateInfo(keyStoreType, keyStorePath, 
                				                img, keyAlias, 
                				                kpassw, digestAlgorithmName);
                // Loads the keystore and key before caching, so a failed load is not cached and
                // the next call tries again.
                certInfo.loadSecurityParams();
                sampleCertInfos.put(hashValue, certInfo);
                if(additionalKey != null)
                {
                    sampleCertInfos.put(additionalKey, certInfo);
                }
            }
            catch(Throwable e)
            {
                // Every failure, including runtime ones from loading, reaches the caller as
                // IllegalArgumentException prefixed "sign pdf failed: ".
                throw new IllegalArgumentException("sign pdf failed: "+e.getMessage(), e); 
            }
        }
        return certInfo;
    }

    /**
     * Loads all security parameters from key store
     */
    private void loadSecurityParams()
    {
        KeyStore keyStore = null;
        SignatureData signatureData = null;
        // Loads the key store from its file.
        try
        {
		    // An unknown or misspelt type throws KeyStoreException.
		    keyStore = KeyStore.getInstance(keyStoreType);
        }
        catch (KeyStoreException e) {
            throw new RuntimeException("invalid or unknown type of keyStore: "+keyStoreType, e);
        }

        try
        {
            char[] key = keyStorePassword.toCharArray();
            // try-with-resources closes the file even when load fails.
            try( FileInputStream in = new FileInputStream(keyStorePath) )
            {
                keyStore.load( in, key );
            }
            
            // A keystore without any alias is rejected.
            if ( !keyStore.aliases().hasMoreElements())
            {
                throw new RuntimeException("Key store has no entries");
            }
        }
        catch(RuntimeException e)
        {
            // Rethrown unchanged so the generic catch below does not wrap it a second time.
            throw e;
        }
        catch (FileNotFoundException ee)
        {
            throw new RuntimeException("file "+keyStorePath+" not found", ee);
        }
        catch (Exception e)
        {
            throw new RuntimeException("key store loading from  "
                                                        +keyStorePath+" failed:"+e.getMessage(), e);
        }
        
        //read key from kestore
        signatureData = BaseUtils.getSignatureData(keyStore, keyStorePassword, keyAlias, 
                                                   keyPassword, keyStorePath, keyStoreType, false);

        //get key size to create PDFSignatureProcessor
        int keySize = 0;
        PrivateKey key = signatureData.getKey();
        try
        {
            String encryptionAlgorithmName = key.getAlgorithm();
            //parse key string and obtaint key size
            if ("RSA".equals(encryptionAlgorithmName))
            {
                // Key size is the bit length of the RSA modulus, e.g. 2048 for a 2048-bit key; for
                // DSA it is the bit length of the prime p.
                keySize = ((RSAKey)key).getModulus().bitLength();
            } 
            else if ("DSA".equals(encryptionAlgorithmName)) 
            {
                keySize = ((DSAKey)key).getParams().getP().bitLength();
            } 
            else 
            {
                // Any other key algorithm is rejected; this exception and a failed cast are both
                // rewrapped by the catch below.
                throw new RuntimeException("Signature encryption with " 
                                + encryptionAlgorithmName + " is not supported");
            }
        }
        catch (Throwable e)
        {
            throw new RuntimeException("Key size can not be determned: "+e.getMessage(), e);
        }

        // Without a processor, getSignatureProcessor throws IllegalStateException and
        // getCertificate returns null.
        if(keySize != 0)
        {
            // create signatureProcessor 
            sampleProcessor = new PDFSignatureProcessor(keySize, key, 
                                                      signatureData.getCertificate(), 
                                                      signatureData.getCertificateChain());
        }
        else
        {
            if(BaseUtils.isDebug()) BaseUtils.debug("key string is empty: no signature will be  set");
        }
    }

    /**
     * Creates a unique cache key by the given parameters
     * 
     * @param keyStoreType
     * @param keyStorePath
     * @param keyStorePassword
     * @param keyAlias
     * @param keyPassword
     * @param digestAlgorithmName
     * @return cache key
     */
	private static List<String> getHashValue(	String keyStoreType, String keyStorePath, 
											String keyStorePassword, String keyAlias, 
											String keyPassword, String digestAlgorithmName) 
	{
		// These three are required; the other three may be null.
		if(keyStoreType == null)
		{
			throw new IllegalArgumentException("keyStoreType is null");
		}
		if(keyStorePath == null)
		{
			throw new IllegalArgumentException("keyStorePath is null");
		}
		if(keyStorePassword == null)
		{
			throw new IllegalArgumentException("keyStorePassword is null");
		}
		
		// The key holds the values themselves, so two different settings never share an instance
		// as they could share a hash.
		return Arrays.asList(digestAlgorithmName, keyAlias, keyPassword, keyStorePassword, keyStorePath, keyStoreType);
	}

	/**
     * Returns a signatureProcessor by given SignatureAlgorithmName
     * @param digestAlgorithmName the algorithms name for key encryption
     * @return signatureProcessor
     */
    public PDFSignatureProcessor getSignatureProcessor(String digestAlgorithmName)
    {
        if(sampleProcessor == null)
        {
            throw new IllegalStateException("processor is not initialized");
        }
        // Null falls back to the digest chosen when this instance was created.
        if(digestAlgorithmName == null)
        {
            digestAlgorithmName = this.digestAlgorithmName;
        }
        // A fresh processor per call, since each Signature carries the state of one signing run;
        // the result is null if the algorithm or key is rejected.
        return sampleProcessor.createSignatureProcessor(digestAlgorithmName);
    }

    /**
     * @return Certificate
     */
    public Certificate getCertificate()
    {
        if(sampleProcessor != null)
        {
            return sampleProcessor.getCertificate();
        }
        return null;
    }

}
