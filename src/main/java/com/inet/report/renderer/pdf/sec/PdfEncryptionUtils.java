package com.inet.report.renderer.pdf.sec;

import com.inet.font.FontUtils;
import com.inet.lib.util.Encryption;
import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;
import com.inet.viewer.exportdlg.check.PasswordChecker;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * The {@link PdfEncryptionUtils} contains common utils and methods.
 *
 */
public class PdfEncryptionUtils {

    // static variables
    private static Boolean aesSupportFlag;

    /** 32 byte long constant */
    final static byte passwordPadding[] = {
            (byte) 0x28, (byte) 0xbf, (byte) 0x4e, (byte) 0x5e, (byte) 0x4e, (byte) 0x75, (byte) 0x8a, (byte) 0x41,
            (byte) 0x64, (byte) 0x00, (byte) 0x4e, (byte) 0x56, (byte) 0xff, (byte) 0xfa, (byte) 0x01, (byte) 0x08,
            (byte) 0x2e, (byte) 0x2e, (byte) 0x00, (byte) 0xb6, (byte) 0xd0, (byte) 0x68, (byte) 0x3e, (byte) 0x80,
            (byte) 0x2f, (byte) 0x0c, (byte) 0xa9, (byte) 0xfe, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7a
    };

    /**
     * Generates a salt of length count.
     *
     * @param count of random bytes
     * @return new byte array with random salt
     */
    static byte[] secureRandomBytes( int count )
    {
        byte[] b = new byte[count];
        try
        {
            SecureRandom.getInstance( "SHA1PRNG" ).nextBytes( b );
        }
        catch( NoSuchAlgorithmException e )
        {
            BaseUtils.error( "Algorithm SHA1PRNG not found" );
            new SecureRandom().nextBytes( b );
        }
        return b;
    }

    static byte[] randomBytes( int count )
    {
        byte[] b = new byte[count];
        new Random().nextBytes( b );
        return b;
    }

    /**
     * Converts a password string to a byte array
     *
     * @param pass The password string
     * @param encoding The encoding to use, or null for the default conversion
     * @return The password byte array
     */
    static byte[] passwordToBytes( String pass, String encoding ) {
        if( pass == null || pass.length() == 0 ) {
            return null;
        }
        byte[] out = null;
        if( encoding != null ) {
            try {
                out = pass.getBytes( encoding );
            } catch ( Throwable e ) {
                BaseUtils.error( "Error during password converting with encoding: " + encoding );
            }
        }
        if( out == null ) {
            out = FontUtils.getBytes( pass );
        }
        return out;
    }

    /**
     * Pads the password with the predefined padding string
     *
     * @param passwordBytes The password as byte array
     * @return The padded password
     */
    static byte[] padPassword( byte[] passwordBytes ) {
        byte[] out = new byte[passwordPadding.length];
        int pass = 0;

        if( passwordBytes != null ) {
            pass = Math.min( 32, passwordBytes.length );
            System.arraycopy( passwordBytes, 0, out, 0, pass );
        }
        int remaining = passwordPadding.length - pass;
        if( remaining > 0 ) {
            System.arraycopy( passwordPadding, 0, out, pass, remaining );
        }

        return out;
    }

    /**
     * converts an int to a Byte Array, without losing data
     *
     * @param value
     * @return Byte Array
     */
    static byte[] intToByteArray( int value )
    {
        byte[] b = new byte[4];
        b[0] = (byte) value;
        b[1] = (byte) (value >> 8);
        b[2] = (byte) (value >> 16);
        b[3] = (byte) (value >> 24);
        return b;
    }

    /**
     * Converts byte array data to PDF-formatted hex string
     * Example:
     *  In:  byte[] {10, 11, 15}
     *  Out: byte[] {'<','0','a','0','b','0','f','>'}
     *
     * @param data Source data
     * @param length Source data length (maybe < data.length)
     * @return PDF-formatted hex string data
     */
    public static byte[] toPdfHexString( byte[] data, int length )
    {
        byte[] out = null;

        if( data != null ) {
            MemoryStream mbuf = new MemoryStream();

            mbuf.write( '<' );

            for( int i = 0; i < length; i++ ){
                mbuf.writeByteAsHexString( data[i] );
            }

            mbuf.write( '>' );

            out = mbuf.toByteArray();
            try
            {
                mbuf.close();
            }
            catch( Throwable consumed )
            {
            }
        }

        return out;
    }

    /**
     * Generates the ID for the PDF document by concatenating several values
     * and creating the MD-5 hash of it.
     *
     * @param initialDocId
     * @return The document ID
     */
    public static byte[] computeDocumentId( long initialDocId ) {
        byte[] out = null;

        String id = new StringBuilder()
                .append( "PDF Export document identifier: " )
                .append( 176 )
                .append( ":" )
                .append( initialDocId )
                .toString();
        try {
            final MessageDigest digest = MessageDigest.getInstance( "MD5" );
            out = digest.digest( FontUtils.getBytes( id ) );
        } catch ( Throwable t ) {
            BaseUtils.error( "DocID calculation failed: default will be used" );
            out = randomBytes( 16 );
        }

        return ( out );
    }

    /**
     * Computes the key used to encrypt the contents of a given object or stream
     *
     * @param encryptionKey The file key
     * @param md5 Digest
     * @param objectNumber The number of the object
     * @param generation The generation of the object
     * @param aesSalt adds AES salt if true
     * @return The key
     */
    static byte[] computeObjectKey( byte[] encryptionKey, MessageDigest md5, int objectNumber, int generation, boolean aesSalt ) {
        byte[] key = null;
        if( encryptionKey != null ) {
            //Compute object key
            int l = encryptionKey.length;
            //A more memory-efficient way to get this byte array:
            byte[] encryptionKeyWithObjectNumber = new byte[aesSalt ? l + 9 : l + 5];
            System.arraycopy( encryptionKey, 0, encryptionKeyWithObjectNumber, 0, l );
            encryptionKeyWithObjectNumber[l] = (byte) objectNumber;
            encryptionKeyWithObjectNumber[l + 1] = (byte) (objectNumber >> 8);
            encryptionKeyWithObjectNumber[l + 2] = (byte) (objectNumber >> 16);
            encryptionKeyWithObjectNumber[l + 3] = (byte) generation;
            encryptionKeyWithObjectNumber[l + 4] = (byte) (generation >> 8);
            if( aesSalt ) //sAlT
            {
                encryptionKeyWithObjectNumber[l + 5] = 0x73;
                encryptionKeyWithObjectNumber[l + 6] = 0x41;
                encryptionKeyWithObjectNumber[l + 7] = 0x6C;
                encryptionKeyWithObjectNumber[l + 8] = 0x54;
            }
            key = md5.digest( encryptionKeyWithObjectNumber );
            if( key.length > 16 ) {
                byte[] shortKey = new byte[16];
                System.arraycopy( key, 0, shortKey, 0, 16 );
                key = shortKey;
            }
        }
        return ( key );
    }

    /**
     * Returns the owner and user password from the {@link Properties}.
     * The first element of the return array contains the algorithm, which depends on the AES_256 support status
     * the second element is the owner password and the third the user password.
     *
     * @param props with password value
     * @return String array with &lt;algorithm, owner-pass, user-pass&gt;
     */
    public static String[] getEncryptionPasswords(Properties props) {
        String ownerPass = null;
        String userPass = null;
        String algorithm = null;
        if(props != null) {
          ownerPass = props.getProperty( "opass" );
          userPass = props.getProperty( "upass" );
          boolean prepare = props.getProperty( "init" ) != null;
          if( userPass != null && userPass.length() == 0 ) {
            BaseUtils.error( "Invalid user password: length=0" );
            userPass = null;
          }
          if( ownerPass != null && ownerPass.length() == 0 ) {
            BaseUtils.error( "Invalid owner password: length=0" );
            ownerPass = null;
          }
          if( ownerPass != null || userPass != null ) {
            algorithm = PdfEncryptionUtils.isAes256Supported() ? "aes-256" : "aes-128";
            if( ownerPass != null ) {
              if( prepare ) {
                ownerPass = PasswordChecker.prepareString( ownerPass, algorithm );
              } else {
                ownerPass = Encryption.decrypt( ownerPass );
              }
            }
            if( userPass == null ) {
              userPass = ownerPass;
            } else {
              if( prepare ) {
                userPass = PasswordChecker.prepareString( userPass, algorithm );
              } else {
                userPass = Encryption.decrypt( userPass );
              }
            }
          }
        }
        return new String[] { algorithm, ownerPass, userPass };
    }

    /**
     * Creates the permissions int of the {@link PermissionFlags} for the given values.
     * @param modifiable if should be modifiable
     * @param edit the document
     * @return the permissions bit flag as int
     */
    public static int getPermissionFlags( boolean modifiable, boolean edit ) {
        return PermissionFlags.buildPermissions( edit, modifiable, edit, modifiable, false, false, false, false );
    }

    /**
     * Checks internally if AES_256 is supported.
     */
    private static void checkAesSupport() {
        aesSupportFlag = Boolean.FALSE;
        // placeholder test key, only its length of 32 bytes matters for the check
        byte[] key = new byte[32];
        byte[] enc = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        try {
            SecretKeySpec theKey = new SecretKeySpec( key, "AES" );
            Cipher aesCipher = Cipher.getInstance( "AES/ECB/NoPadding" );
            aesCipher.init( Cipher.ENCRYPT_MODE, theKey );
            byte encrypted[] = aesCipher.doFinal( enc );
            if( encrypted != null && aesCipher.getExemptionMechanism() != null ) {
                return;
            }
            aesSupportFlag = Boolean.TRUE;
        } catch ( InvalidKeyException invalidKey ) {
            // if the invalid key exception is thrown, the AES-256 is not supported
        } catch ( Exception e ) {
            // something went wrong during the check, the AES-256 is not supported
            BaseUtils.printStackTrace( e );
        }
        String info = aesSupportFlag.booleanValue() ? "256" : "128";
        BaseUtils.info("PDF encryption with AES-" + info + " is possible");
    }

    public static synchronized boolean isAes256Supported() {
        if(aesSupportFlag == null) {
            checkAesSupport();
        }
        return aesSupportFlag;
    }
}
