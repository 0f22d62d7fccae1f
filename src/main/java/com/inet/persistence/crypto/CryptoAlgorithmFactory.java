package com.inet.persistence.crypto;

import com.inet.annotations.InternalApi;
import com.inet.plugin.NamedExtension;

import java.security.GeneralSecurityException;

/**
 * Factory to create a {@link CryptoAlgorithm} for given name and password
 */
@InternalApi
public interface CryptoAlgorithmFactory extends NamedExtension {

    /**
     * Checks if the given algoithm is the same as given by this implementation.
     *
     * @param algorithm to check this encryption for
     * @return true if fitting {@link CryptoAlgorithm} can be created by this factory
     */
    boolean supports( String algorithm );

    /**
     * Checks if the given algoithm is the same as given by this implementation.
     *
     * @param data encryption data that an algorithm is necessary
     * @return true if fitting {@link CryptoAlgorithm} can be created by this factory
     */
    boolean supports( EncryptionData data );

    /**
     * Create a new {@link CryptoAlgorithm} object with the given password. If this factory does not suport the
     * algorithm the result can be null.
     *
     * @param password password that should be used for the internal {@link KeyGenerator}
     * @param salt a salt that may used to extend the files salt
     * @param customData custom data of the stored object that need to be read for decryption. Can be null
     * @return a new object or null
     * @throws GeneralSecurityException
     */
    CryptoAlgorithm create( char[] password, byte[] salt, byte[] customData ) throws GeneralSecurityException;
}
