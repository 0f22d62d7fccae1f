package com.inet.report.renderer.pdf.sec;

import com.inet.report.util.MemoryStream;

/**
 * Common interface for various encrypter that encrypts the stream objects.
 */
public interface Encrypter {
    
    /**
     * ALGORITHM_NAME is the JCE key algorithm name. AES128, AES256 and ARC4 are the values
     * returned by CryptUtils.getEncryptionAlgorithm.
     */
    final static String ALGORITHM_NAME = "AES";
    final static String DEF_ALG = "DEFAULT_ALG";
    final static String ARC4 = "ARC4";
    final static String AES128 = "aes-128";
    final static String AES256 = "aes-256";

    /**
     * Encrypts the array of bytes.                             
     * @param  raw the bytes to encrypt.
     * @return the encrypted stream.
     */
    MemoryStream encrypt(byte[] raw);
    
    /**
     * Sets the object number and the object version of the inderect document object.
     */
    void updateKeyParams(int objectNumber, int objectVersion);
    
    /**
     * Initializes and generates the encryption entries.
     */
    void init();
    
    /**
     * Writes the encryption dictionary entries to a PDF stream.
     */    
    void writeDictionary(MemoryStream os);
}
