/*
 * Reads the sign.* settings once, when the factory is built, into a single CertificateInfo that is
 * then returned for every engine.
 */
package com.inet.report.certificate;

import com.inet.report.Engine;
import com.inet.report.config.Configuration;

public class ConfiguredCertificateInfoFactory implements CertificateInfoFactory
{
    private final CertificateInfo certificateInfo;

    public ConfiguredCertificateInfoFactory( Configuration configuration )
    {
        // getInstance throws IllegalArgumentException if the keystore type, file or password is
        // empty or the key store fails to load, so the constructor fails too; an empty digest name
        // becomes SHA256.
        certificateInfo = CertificateInfo.getInstance( configuration.get( "sign.keystore.type" ), // keyStoreType
                                                       configuration.get( "sign.keystore.file" ), // keyStorePath
                                                       configuration.get( "sign.keystore.password" ), // keyStorePassword
                                                       configuration.get( "sign.key.name" ), // keyName
                                                       configuration.get( "sign.key.password" ), // keyPassword
                                                       configuration.get( "sign.digest.name" ) // digestName
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CertificateInfo getCertificateInfo( Engine engine )
    {
        // The engine is not consulted, so every document is signed with the same certificate.
        return certificateInfo;
    }
}
