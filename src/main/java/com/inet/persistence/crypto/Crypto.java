package com.inet.persistence.crypto;

import com.inet.annotations.InternalApi;
import com.inet.persistence.crypto.aes.AESAlgorithmFactory;
import com.inet.plugin.ServerPluginManager;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class for encryption and decryption. This class allow to create {@link CryptoAlgorithm} instances for
 * supported algorithms.
 */
@InternalApi
public class Crypto {

    private final static AESAlgorithmFactory defaultFactory = new AESAlgorithmFactory();

    /**
     * Create a encryption or decryption instance.
     *
     * @param password password that should be used for the internal {@link KeyGenerator}
     * @param salt a salt that can be used to enhance the hash instance
     * @param encryptionData encryption data of the stored object that need to be decrypted. If the
     *            data not available (for encryption) this can be null
     * @return the instance or null if no suitable {@link CryptoAlgorithmFactory} can be found
     * @throws GeneralSecurityException on creation errors
     */
    @Nullable
    public static CryptoAlgorithm create( @Nonnull char[] password, @Nullable byte[] salt, @Nullable EncryptionData encryptionData )
            throws GeneralSecurityException {
        // Plugin factories come first in the list, so a plugin that supports the same name wins
        // over the default.
        List<CryptoAlgorithmFactory> factories = ServerPluginManager.getInstance().get( CryptoAlgorithmFactory.class );
        // The default factory is added only when no plugin factory is registered. If plugins exist
        // but none supports the algorithm, the result is null.
        if( factories.isEmpty() ) {
            // This adds to the list returned by the plugin manager, which therefore has to be
            // modifiable.
            factories.add( defaultFactory );
        }
        // With no encryption data, or data that names no algorithm, the default factory's name is
        // used. This is the case for new content that is being encrypted.
        String algorithm = encryptionData == null || encryptionData.getAlgorithm() == null ? defaultFactory.getExtensionName()
                : encryptionData.getAlgorithm();
        Optional<CryptoAlgorithmFactory> factory = factories.stream() //
                        .filter( f -> f.supports( algorithm ) ) //
                        .findFirst();
        if( factory.isEmpty() ) {
            return null;
        }
        // Only the custom data is passed to the factory. The algorithm name was used only to pick
        // the factory.
        return factory.get().create( password, salt, encryptionData != null ? encryptionData.getCustomData() : null );
    }

    /**
     * Create a encryption or decryption instance.
     *
     * @param password password that should be used for the internal {@link KeyGenerator}
     * @param salt a salt that can be used to enhance the hash instance
     * @param transformation the transformation to be used for the cipher
     * @return the instance or null if no suitable {@link CryptoAlgorithmFactory} can be found
     * @throws GeneralSecurityException on creation errors
     */
    @Nullable
    public static CryptoAlgorithm create( @Nonnull char[] password, @Nullable byte[] salt, @Nonnull String transformation )
            throws GeneralSecurityException {
        // The argument is marked non-null but is still checked at runtime, so a null or empty
        // value fails fast with IllegalArgumentException.
        if( transformation == null || transformation.isEmpty() ) {
            throw new IllegalArgumentException( "Transformation must not ne empty" );
        }
        List<CryptoAlgorithmFactory> factories = ServerPluginManager.getInstance().get( CryptoAlgorithmFactory.class );
        // Unlike the other create method, the default factory is always appended here, after any
        // plugin factories, so it acts as the last fallback.
        factories.add( defaultFactory );
        Optional<CryptoAlgorithmFactory> factory = factories.stream() //
                        .filter( f -> f.supports( transformation ) ) //
                        .findFirst();
        if( factory.isEmpty() ) {
            return null;
        }
        return factory.get().create( password, salt, null );
    }

    /**
     * Get a list of all possible encryption algorithms
     *
     * @return the list
     */
    @Nonnull
    public static List<String> getSupportedAlgorithms() {
        List<CryptoAlgorithmFactory> factories = ServerPluginManager.getInstance().get( CryptoAlgorithmFactory.class );
        // The default factory is always listed last. Its name can appear twice if a plugin reports
        // the same name.
        factories.add( defaultFactory );
        return factories.stream() //
                .map( f -> f.getExtensionName() ) //
                .collect( Collectors.toList() );
    }
}
