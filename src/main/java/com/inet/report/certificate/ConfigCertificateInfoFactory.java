package com.inet.report.certificate;

import com.inet.config.Configuration;
import com.inet.report.Engine;
import com.inet.config.ConfigKey;

/**
 * Default CertificateInfoFactory, the used values for the certificates are defined in the configuration.
 * 
 */
public class ConfigCertificateInfoFactory implements CertificateInfoFactory {

    /**
     * Resolved once in the constructor. Later configuration changes are not seen, and missing
     * settings make construction throw IllegalArgumentException.
     */
    private final CertificateInfo info;

    /**
     * The default constructor for creating the ConfigCertificateInfoFactory
     * 
     * @param config
     *            the configuration with the required information.
     */
    public ConfigCertificateInfoFactory( Configuration config ) {
        // Only the keystore type has a default. A missing digest name becomes SHA1 in getInstance.
        info = CertificateInfo.getInstance( config.get( ConfigKey.SIGN_KEYSTORE_TYPE.getKey(), ConfigKey.SIGN_KEYSTORE_TYPE.getDefault() ), config.get( ConfigKey.SIGN_KEYSTORE_FILE.getKey() ), config.get( ConfigKey.SIGN_KEYSTORE_PASSWORD.getKey() ), config.get( ConfigKey.SIGN_KEY_NAME.getKey() ), config.get( ConfigKey.SIGN_KEY_PASSWORD.getKey() ), config.get( "sign.digest.name" ));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CertificateInfo getCertificateInfo( Engine eng ) {
        // The engine is ignored; every engine gets the same instance.
        return info;
    }

}
