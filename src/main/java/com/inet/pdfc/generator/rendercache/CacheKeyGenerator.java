package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.cache.PersistenceKey;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * An interface that is used to generate keys for the different caches incase the cache persists the
 * values.
 */
@InternalApi
public interface CacheKeyGenerator
{
    /**
     * Caches can have specialized results. These results are bound to a type. This is only
     * necessary for persisted caches to create separate results. For example: graphics for first
     * render pass and second render pass.
     */
    @InternalApi
    static enum CONTENT_TYPE
    {
        /**
         * getKeyForPage uses the name of page, so renaming that constant changes every page key.
         */
        first, // the first result in the renderPipe
        second, // the second result in the renderPipe
        graphics, // graphics data as a base for image data
        font, // a font
        image, // an image from pdf
        any, // a default type thats used to adjust the generated key
        page, // a page result
        textSelection;// text selection within the text cache;
    }

    /**
     * initialize the generator with already existing keys.
     * 
     * @param existingKeys all other existing keys, that are not allowed to be used again.
     */
    public void init( @Nonnull Set<@Nonnull PersistenceKey> existingKeys );

    /**
     * Generate the next key for the given type. The hashcode of the key will try to point to the
     * closest hashtable position of the generation request. The key is defined only by the type and
     * not the order inside the renderpipe
     * 
     * @param type the type of the content thats being cached.
     * @return a key that can be used exactly once in for the caches.
     */
    public @Nonnull PersistenceKey nextKey( @Nonnull CONTENT_TYPE type );

    /**
     * Generate the next key. But does not increment state
     * 
     * @param type the type of the content thats being cached.
     * @return a key that can be used exactly once in the caches.
     */
    public @Nonnull PersistenceKey peekKey( @Nonnull CONTENT_TYPE type );

    /**
     * @return true if this is the first result.
     */
    public boolean isFirst();

    /**
     * Get the page key based on the first/second result.
     * 
     * @param pageIndex the page to get the key for.
     * @return the key to use for the page.
     */
    public default @Nonnull PersistenceKey getKeyForPage( int pageIndex )
    {
        // The key value is "page" followed by the index, so page 3 gives "page3". isFirst() is
        // passed along with it, so the first and second result for a page are asked for with
        // different arguments.
        return PersistenceKey.create( CONTENT_TYPE.page.name() + pageIndex, Boolean.valueOf( isFirst() ) );
    }

    /**
     * reset all counters and values in the generator and get the generator into it's original state.
     */
    public void reset();

    /**
     * Create a copy of this generator with the same counters and the same position within the
     * renderPipe.
     * 
     * @return a copy of the generator with all values/states copied.
     */
    public @Nonnull CacheKeyGenerator createCopy();
}
