/*
 * Shared contract of the RC4 and AES encryptors that the factory builds and initializes.
 */
package com.inet.report.renderer.pdf.sec;

import com.inet.shared.utils.MemoryStream;

public interface Encryptor {

    public void setObjectIds( int objId, int objGen );

    MemoryStream encrypt( byte[] objData );

    public void writeTo( MemoryStream mainStream );

    public void init();

}
