/*
 * Reads the signing keystore settings from a Configuration once, at construction, and hands the
 * resulting CertificateInfo to every caller, whatever the engine. Only the keystore type has a
 * configured default. A missing keystore file or password makes CertificateInfo.getInstance throw
 * IllegalArgumentException, so construction fails. A missing digest name becomes SHA256 there.
 */
package com.inet.report.certificate;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.report.Engine;

public class ConfiguredCertificateInfoFactory implements CertificateInfoFactory
{

    private final CertificateInfo certificateInfo;

    public ConfiguredCertificateInfoFactory( Configuration configuration )
    {
        certificateInfo = CertificateInfo.getInstance( configuration.get( ConfigKey.SIGN_KEYSTORE_TYPE.getKey(),
                                                                          ConfigKey.SIGN_KEYSTORE_TYPE.getDefault() ),
                                                       configuration.get( ConfigKey.SIGN_KEYSTORE_FILE.getKey() ),
                                                       configuration.get( ConfigKey.SIGN_KEYSTORE_PASSWORD.getKey() ),
                                                       configuration.get( ConfigKey.SIGN_KEY_NAME.getKey() ),
                                                       configuration.get( ConfigKey.SIGN_KEY_PASSWORD.getKey() ),
                                                       configuration.get( "sign.digest.name" ) );
    }

    @Override
    public CertificateInfo getCertificateInfo( Engine eng )
    {
        // Returns the same instance on every call. getInstance also caches by settings, so
        // factories with equal settings share one instance.
        return certificateInfo;
    }
}
