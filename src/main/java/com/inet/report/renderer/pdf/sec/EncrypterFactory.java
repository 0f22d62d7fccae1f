/*
 * Maps an algorithm name, matched case-insensitively, to a ready Encrypter for PDF output.
 * getEncrypter fills a new EncryptionDict with the permission flags and the version, revision and
 * filter entries for that algorithm, then passes it to the matching encrypter. init then runs, so
 * the encrypter can derive its keys and store its password entries in that shared dictionary.
 */
package com.inet.report.renderer.pdf.sec;

import com.inet.report.config.font.FontUtils;

import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

public class EncrypterFactory {

    public static Encrypter
    getEncrypter( String encryptionAlgorithm, String ownerPassword, String userPassword, int permissions, boolean encryptMetaData, Date currentDate, byte[] docId ) {

        Encrypter encrypter = null;

        EncryptionDict dict = new EncryptionDict();
        dict.setPermFlag(permissions);
        dict.setEncryptMetaData(true);

        // Rewriting the name lets "DEFAULT_ALG" fall into the ARC4 branch below.
        if( "DEFAULT_ALG".equalsIgnoreCase(encryptionAlgorithm) )
        {
            encryptionAlgorithm = "ARC4";
        }

        if( "ARC4".equalsIgnoreCase(encryptionAlgorithm) )
        {

            dict.setAlgVersion(2);
            dict.setHandlerRevision(3);
            // EncryptionDict.write emits /Length only when this is nonzero.
            dict.setKeyLength(128);

            encrypter = new EncrypterARC4(dict, ownerPassword, userPassword, currentDate, docId);

        }
        else if( "aes-128".equalsIgnoreCase(encryptionAlgorithm) )
        {
            dict.setAlgVersion(4);
            dict.setHandlerRevision(4);
            dict.setKeyLength(128);
            dict.setAuthEvent(FontUtils.getBytes("/DocOpen"));
            dict.setCfmEntry(FontUtils.getBytes("/AESV2"));
            dict.setLengthBytesEntry(16);
            dict.setStmFEntry(FontUtils.getBytes("/StdCF "));
            dict.setStrFEntry(FontUtils.getBytes("/StdCF "));
            encrypter = new EncrypterAES128(dict, ownerPassword, userPassword, currentDate, docId);

        }
        else if( "aes-256".equalsIgnoreCase(encryptionAlgorithm) )
        {
            // The file key is 32 random bytes. No keyLength is set here, because write emits
            // "/Length 256" for version 5.
            byte[] key = CryptUtils.generateStrongRandom(32);
            SecretKeySpec encryptKey = new SecretKeySpec(key, "AES");

            dict.setAlgVersion(5);
            dict.setHandlerRevision(5);
            dict.setAuthEvent(FontUtils.getBytes("/DocOpen"));
            dict.setCfmEntry(FontUtils.getBytes("/AESV3"));
            dict.setLengthBytesEntry(32);
            dict.setStmFEntry(FontUtils.getBytes("/StdCF "));
            dict.setStrFEntry(FontUtils.getBytes("/StdCF "));

            encrypter = new EncrypterAES256(encryptKey, dict, ownerPassword, userPassword);
        }

        // An unknown name leaves encrypter null, so null is returned and init is skipped.
        if( encrypter != null )
        {
            encrypter.init();
        }
        return encrypter;
    }

}
