package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.sec.PdfSecuritySettings;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Encryption properties at the document level.
 */
public class EncryptionObject extends PdfAnnotationKind
{

    private PdfSecuritySettings security;

    /**
     * @param document not null
     * @param security the security settings that write the encryption entries
     */
    protected EncryptionObject( PdfDocument document, @Nonnull PdfSecuritySettings security )
    {
        super( document, ObjectType.DIRECT );
        this.security = security;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent( MemoryStream sb )
    {
        // The whole content comes from the security settings. This object adds no entries of its
        // own.
        security.writeTo( sb );
    }
}
