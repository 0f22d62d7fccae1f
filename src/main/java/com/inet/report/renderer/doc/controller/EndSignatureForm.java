package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * A cached action for {@link FixedLayout#endSignature()}.
 *
 */
class EndSignatureForm extends FixedLayoutOperation {

    /** The singleton instance. */
    static final EndSignatureForm INSTANCE = new EndSignatureForm();

    /**
     * {@inheritDoc}
     */
    @Override
    void draw( FixedLayout layout ) throws ReportException {
        // Ends the signature form region. The class has no private constructor, so new instances
        // can still be made here.
        layout.endSignature();
    }
}
