package com.inet.lib.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted hashes of passwords and tokens with PBKDF2. A hash has the form {@code pbkdf2$<iterations>$<salt>$<hash>} with Base64
 * salt and hash.
 */
public class PasswordHashing
{
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";

    private static final String PREFIX = "pbkdf2";

    private static final int ITERATIONS = 10000;

    private static final int SALT_LENGTH = 16;

    private static final int HASH_BITS = 256;

    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHashing()
    {
    }

    /**
     * Create a salted hash of a password.
     *
     * @param password the password
     * @return the hash with algorithm data and salt
     */
    @Nonnull
    public static String hash( @Nonnull char[] password )
    {
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes( salt );
        Base64.Encoder encoder = Base64.getEncoder();
        return PREFIX + '$' + ITERATIONS + '$' + encoder.encodeToString( salt ) + '$' + encoder.encodeToString( pbkdf2( password, salt, ITERATIONS ) );
    }

    /**
     * Check a password against a hash from {@link #hash(char[])}.
     *
     * @param hash the stored hash or null
     * @param password the password to check
     * @return true, if the password matches
     */
    public static boolean isMatching( @Nullable String hash, @Nonnull char[] password )
    {
        if( hash == null )
        {
            return false;
        }
        String[] parts = hash.split( "\\$" );
        if( parts.length != 4 || !PREFIX.equals( parts[0] ) )
        {
            return false;
        }
        try
        {
            int iterations = Integer.parseInt( parts[1] );
            byte[] salt = Base64.getDecoder().decode( parts[2] );
            byte[] expected = Base64.getDecoder().decode( parts[3] );
            // constant time compare
            return MessageDigest.isEqual( expected, pbkdf2( password, salt, iterations ) );
        }
        catch( IllegalArgumentException e )
        {
            return false;
        }
    }

    private static byte[] pbkdf2( char[] password, byte[] salt, int iterations )
    {
        PBEKeySpec spec = new PBEKeySpec( password, salt, iterations, HASH_BITS );
        try
        {
            return SecretKeyFactory.getInstance( ALGORITHM ).generateSecret( spec ).getEncoded();
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
        finally
        {
            spec.clearPassword();
        }
    }
}
