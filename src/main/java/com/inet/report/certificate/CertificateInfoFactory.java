package com.inet.report.certificate;

import com.inet.report.Engine;

/**
 * Supplies the certificate used to sign a document produced by an engine.
 */
public interface CertificateInfoFactory
{

    /**
     * Get a certificate to sign a document.
     * 
     * @param engine the engine of the document
     * @return the certificate info
     */
    CertificateInfo getCertificateInfo( Engine engine );

}
