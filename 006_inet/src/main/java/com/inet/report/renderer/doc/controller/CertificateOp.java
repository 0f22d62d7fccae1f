package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.PaintingRenderer;

/**
 * The {@link PaintingRenderer} operation for a certificate signature.
 */
public class CertificateOp extends PaintingOp
{
    /**
     * All values are fixed at construction.
     */
    private final int  x;
    private final int  width;
    private final int  height;
    private final int  y;
    private final CertificateInfo signature;
    private final Adornment                 context;

    /**
     * Creates a new instance.
     *
     * @param x x offset
     * @param y y offset
     * @param width width
     * @param height height
     * @param context style
     * @param signature the info
     */
    public CertificateOp( int x, int y, int width, int height, Adornment context, CertificateInfo signature )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.context = context;
        this.signature = signature;
    }

    @Override
    void render( PaintingRenderer pr ) throws ReportException
    {
        // The signature is drawn in the box given at construction, using the context style.
        pr.drawSignature( x, y, width, height, context, signature );
    }
}
