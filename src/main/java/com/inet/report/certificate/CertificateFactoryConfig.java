package com.inet.report.certificate;

import com.inet.config.Configuration;
import com.inet.report.Engine;
import com.inet.config.ConfigKey;

/**
 * Factory that provides the certificate info defined in the configuration
 * 
 */
public class CertificateFactoryConfig implements CertificateInfoFactory
{
    /**
     * Read by a plain key that has no configured default value.
     */
    private static final String SIGN_DIGEST_NAME = "sign.digest.name";
    
    private final CertificateInfo certInfoConfig;
    
    /**
     * Creates the certificate info from the signing settings of the configuration. 
     * @param configuration
     */
    public CertificateFactoryConfig(Configuration configuration)
    {
        // Built once here, so invalid signing settings throw IllegalArgumentException from this
        // constructor rather than at signing time.
        certInfoConfig = CertificateInfo.getInstance(
                                        configuration.get(ConfigKey.SIGN_KEYSTORE_TYPE.getKey(), 
                                                          ConfigKey.SIGN_KEYSTORE_TYPE.getDefault()), 
                                        configuration.get(ConfigKey.SIGN_KEYSTORE_FILE.getKey()), 
                                        configuration.get(ConfigKey.SIGN_KEYSTORE_PASSWORD.getKey()), 
                                        configuration.get(ConfigKey.SIGN_KEY_NAME.getKey()), 
                                        configuration.get(ConfigKey.SIGN_KEY_PASSWORD.getKey()), 
                                        //if not set, the default value for digestAlgorithmName will be used (SHA1)
                                        configuration.get(SIGN_DIGEST_NAME));
    }

    /**
     * @see com.inet.report.certificate.CertificateInfoFactory#getCertificateInfo(com.inet.report.Engine)
     */
    public CertificateInfo getCertificateInfo(Engine engine)
    {
        // The engine is ignored; every report gets the same instance.
        return certInfoConfig;
    }
}
