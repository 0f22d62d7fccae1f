package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;

import javax.annotation.Nonnull;

/**
 * Cache that is responsible for storing images.
 *
 */
@InternalApi
public interface SerializableImageCache
{

    /**
     * Store the image in the Cache.
     *
     * @param image the image
     * @return the key under which the image is stored
     */
    @Nonnull
    PersistenceKey putImage( @Nonnull SerializableImage image );

    /**
     * Retrieves the image.
     *
     * @param key the key
     * @return {@link SerializableImage} or null if not available
     */
    SerializableImage getImage( @Nonnull PersistenceKey key );

    /**
     * Retrieves the image in case the image is currently in-memory.
     * If it is not available it will return null as well.
     *
     * @param key the key
     * @return {@link SerializableImage} or null if not available
     */
    SerializableImage getImageIfInMemory( @Nonnull PersistenceKey key );
}
