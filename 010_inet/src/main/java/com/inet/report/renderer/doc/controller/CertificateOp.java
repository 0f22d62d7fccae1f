/*
 * Holds the placement, page style and certificate info for one signature box, and when the fixed
 * layout is written it hands all of them unchanged to the sink's signature drawing call.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.FixedSink;

/**
 * Draw a certificate
 */
public class CertificateOp extends FixedLayoutOperation
{

    private final int x;

    private final int width;

    private final int height;

    private final int y;

    private final DocStyle pageStyle;

    private final CertificateInfo certificate;


    public CertificateOp( int x, int y, int width, int height, DocStyle pageStyle, CertificateInfo certificate )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.pageStyle = pageStyle;
        this.certificate = certificate;
    }

    @Override
    void write( FixedSink writer ) throws ReportException
    {
        writer.drawSignature( x, y, width, height, pageStyle, certificate );
    }
}
