package com.inet.report;

import com.inet.report.asn1.Asn1SignatureEncoder;
import com.inet.report.util.ByteWriter;

import java.security.Signature;
import java.security.SignatureException;

/**
 * Signer for exports.
 */
public final class Signer {

    /**
     * Only a getter is shown for this field.
     */
    private int version;

    private Signature signature;

    public final int getVersion() {
        return version;
    }

    /**
     * Adds all bytes of the array to the signature.
     *
     * @param bs bytes for the signature
     */
    final void update(final byte[] bs) {
        updateRange(bs, 0, bs.length);
    }

    /**
     * Adds a new range of bytes to the signature.
     * @param bs byte array 
     * @param off specifies how much of the data should be ignored from the beginning
     * @param length length of the data that should be added to the signature
     */
    final void updateRange(final byte[] bs, final int off, final int length) {
        try {
            // Errors are logged and not thrown, so a failed update leaves a signature without
            // those bytes.
            signature.update(bs, off, length);
        } catch (Throwable e) {
            ReportViewerSupport.logWarning("signing failed : " + e.getMessage());
        }
    }

    /**
     * Creates the signature of the data added so far and encodes it.
     *
     * @param asPEM true, if the signature should be additionally encoded
     * @return the signature as an array of bytes, or null if signing failed
     */
    final byte[] sign(boolean asPEM) {
        byte[] signatureValue = null;
        try {
            signatureValue = signature.sign();
            // The raw signature is re-encoded using this signer before it is returned.
            signatureValue = Asn1SignatureEncoder.encode(this, signatureValue);
            if (asPEM) {
                ByteWriter buffer = new ByteWriter();
                // With asPEM, the bytes are copied one by one through a ByteWriter.
                for (int i = 0; i < signatureValue.length; i++) {
                    buffer.writeByte(signatureValue[i]);
                }
                signatureValue = buffer.toByteArray();
            }
        } catch (SignatureException e) {
            ReportViewerSupport.logWarning("signing failed : " + e.getMessage());
        }
        return signatureValue;
    }

}
