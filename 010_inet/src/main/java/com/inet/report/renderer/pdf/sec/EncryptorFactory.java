/*
 * Builds a ready encryptor for a named algorithm, matched case-insensitively. A fresh dictionary
 * gets the permission bits and metadata encryption, then the version, revision and crypt-filter
 * settings of the chosen cipher. The matching encryptor is then created and initialized.
 */
package com.inet.report.renderer.pdf.sec;

import com.inet.font.FontUtils;

import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

public class EncryptorFactory {

    public static Encryptor createEncryptor( String algorithm, String ownerPassword, String userPassword, int permission, boolean isPrivate, Date creationDate, byte[] documentId )    {
        EncryptionDictionary encDict = new EncryptionDictionary();
        encDict.setPermissions( permission );
        encDict.setEncryptMetadata( true );

        // for default security RC4 will be used
        if( "DEFAULT_ALG".equalsIgnoreCase( algorithm ) )
        {
            // DEFAULT_ALG is handled by the ARC4 branch below.
            algorithm = "ARC4";
        }
        // Stays null for any other name, so an unknown algorithm returns null with no
        // initialization.
        Encryptor standEnc = null;

        if( "ARC4".equalsIgnoreCase( algorithm ) )
        {
            //Set Version to 2 and Revision to 3
            encDict.setVersion( 2 );
            encDict.setRevision( 3 );
            encDict.setKeyLength( 128 );
            standEnc = new Rc4Encryptor( encDict, ownerPassword, userPassword, creationDate, documentId );
        }
        else if( "aes-128".equalsIgnoreCase( algorithm ) )
        {
            //Set Version to 4 and Revision to 4
            encDict.setVersion( 4 );
            encDict.setRevision( 4 );
            encDict.setKeyLength( 128 );
            // AES-128 uses the /DocOpen auth event and an /AESV2 filter with 16-byte keys for both
            // streams and strings.
            encDict.setAuthEvent( FontUtils.getBytes( "/DocOpen" ) );
            encDict.setStdCfCfm( FontUtils.getBytes( "/AESV2" ) );
            encDict.setCfLength( 16 );
            encDict.setStmF( FontUtils.getBytes( "/StdCF " ) );
            encDict.setStrF( FontUtils.getBytes( "/StdCF " ) );
            standEnc = new Aes128Encryptor( encDict, ownerPassword, userPassword, creationDate, documentId );
        }
        else if( "aes-256".equalsIgnoreCase( algorithm ) )
        {
            // This random key goes to the constructor, but Aes256Encryptor.init replaces it with a
            // new random key.
            byte[] fileId = PdfEncryptionUtils.secureRandomBytes( 32 );
            SecretKeySpec fk = new SecretKeySpec( fileId, "AES" );
            encDict.setVersion( 5 );
            encDict.setRevision( 5 );
            encDict.setAuthEvent( FontUtils.getBytes( "/DocOpen" ) );
            encDict.setStdCfCfm( FontUtils.getBytes( "/AESV3" ) );
            // /AESV3 uses 32-byte keys; this branch sets no key length.
            encDict.setCfLength( 32 );
            encDict.setStmF( FontUtils.getBytes( "/StdCF " ) );
            encDict.setStrF( FontUtils.getBytes( "/StdCF " ) );
            standEnc = new Aes256Encryptor( fk, encDict, ownerPassword, userPassword );
        }

        if( standEnc != null )
        {
            // init fills the owner, user and related dictionary entries, so the returned encryptor
            // can encrypt and write its dictionary right away.
            standEnc.init();
        }
        return standEnc;
    }

}
