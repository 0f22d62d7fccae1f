package com.inet.report.certificate;

import com.inet.annotations.PublicApi;
import com.inet.report.Engine;

/**
 * Interface to get certificate information about used keyStore. This is used for signing.
 *
 */
@PublicApi
public interface CertificateInfoFactory {

    /**
     * @param eng
     *            the generation engine, allows to store additional data in the engine.
     * @return an existing instance of the certificate info for the keyStore of the current setup.
     */
    public CertificateInfo getCertificateInfo( Engine eng );
}
