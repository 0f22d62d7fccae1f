package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.PageRenderer;

/**
 * Page operation that draws a signature box at a fixed position and size. It passes the border
 * format and certificate data through to the renderer unchanged.
 */
public class SignatureLayout extends PageOperation
{
    private final CertificateInfo certificate;

    private final int x;

    private final int width;

    private final BorderStyle format;

    private final int height;

    private final int y;

    /**
     * @param x the top left x position
     * @param y the top left y position
     * @param width the width of the box
     * @param height the height of the box
     * @param textBorder the border format
     * @param certificate may contains the information about a Certificate
     */
    public SignatureLayout( int x, int y, int width, int height, BorderStyle textBorder, CertificateInfo certificate )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.format = textBorder;
        this.certificate = certificate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void applyToPage( PageRenderer renderer ) throws ReportException
    {
        // Geometry, format and certificate all go to drawSignature in one call.
        renderer.drawSignature( this.x, this.y, this.width, this.height, this.format, this.certificate );
    }
}
