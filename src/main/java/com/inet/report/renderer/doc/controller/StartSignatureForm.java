package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * Starts a new signature form in a fixed layout
 */
public class StartSignatureForm extends FixedLayoutOperation {

    private final int x;

    private final int width;

    private final int height;

    private final int y;

    private final CertificateInfo certificateInfo;

    private final Adornment adornment;

    /**
     * Creates a new starting signature form operation.
     *
     * @param x             the x start position
     * @param y             the y start position
     * @param width         the width of the signature form
     * @param height        the height of the signature form
     * @param adornment     adornment
     * @param certificateInfo  the certificate info of the signature form
     */
    public StartSignatureForm( int x, int y, int width, int height, Adornment adornment, CertificateInfo certificateInfo ) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.certificateInfo = certificateInfo;
    }

    @Override
    void draw( FixedLayout layout ) throws ReportException {
        // All values are kept as given and passed on when drawn. Note that the constructor takes y
        // before width, while this call takes x, y, width, height.
        layout.startSignature( x, y, width, height, adornment, certificateInfo );
    }
}
